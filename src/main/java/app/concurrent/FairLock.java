/*
 * Wraps a fair ReentrantLock, so waiting threads acquire it roughly in arrival order.
 */
package app.concurrent;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FairLock
{
	public Lock lock = new ReentrantLock( true );
	
	public void release()
	{
		lock.unlock();
	}
	
	public void acquire()
	{
		lock.lock();
	}
}
