/*
 * One-shot gate: awaitLatch blocks until countDown is first called, and an interrupt also ends the
 * wait early.
 */
package app.concurrent;

import java.util.concurrent.CountDownLatch;

public class Latch
{
	public CountDownLatch latch = new CountDownLatch( 1 );
	public void countDown()
	{
		latch.countDown();
	}
	
	public void awaitLatch()
	{
		try
		{
			latch.await();
		}
		catch( InterruptedException e )
		{
		}
	}
}
