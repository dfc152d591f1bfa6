package app.concurrent;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.support.log.AppLogger;

public class ThreadSignal
{
	public final Lock lock = new ReentrantLock();
	public final Condition condition = lock.newCondition();
	public volatile boolean done = false;
	public static ThreadSignal instance;
	public static ThreadSignal getInstance()
	{
		if( instance == null )
		{
			instance = new ThreadSignal();
		}
		return instance;
	}
    public void runAsync(Runnable r)
	{
		// Cleared before the thread starts, so awaitDone waits for this run and not a previous
		// one.
		done = false;
		new Thread(()->runAndSignal(r)).start();
    }

    // 等待任务完成
    public void awaitDone()
	{
		lock.lock();
		try
		{
			// Rechecked in a loop because await can return early, and interrupts are ignored.
			while (!done)
			try
			{
				AppLogger.logInfo("await");
				condition.await();
			}
			catch (InterruptedException e)
			{
			}
		}
		finally
		{
			lock.unlock();
		}
    }

    // 执行任务并发出信号
    public final void runAndSignal(Runnable r) 
	{
      lock.lock();
		
		
		try
		{
			r.run();
		}
		finally
		{
			// Set while holding the lock, so a waiter that checks it under the same lock cannot
			// miss the signal, and set even when the task throws, so the waiter is not left
			// waiting.
			done = true;
			AppLogger.logInfo("signal");
			condition.signal(); // 通知等待线程
			lock.unlock();
		}
    }
}
