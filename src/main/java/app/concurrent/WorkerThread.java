/*
 * Runs named tasks on three pools of long-lived threads, each draining its own blocking queue in
 * order. preallocate must be called first: it starts the threads, each start2 waiting until the
 * new thread is running, and fills the shared static lists. submit then hands a task to the
 * immediate-pool worker with the shortest queue. Each worker times every task and logs any that
 * exceed its pool's limit.
 */
package app.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import app.support.log.AppLogger;

public class WorkerThread implements Runnable
{
	public static ArrayList<WorkerThread> idleWorkers = new ArrayList<>();//短任务
	public static ArrayList<WorkerThread> waitWorkers = new ArrayList<>();//长任务
	public static ArrayList<WorkerThread> longWorkers = new ArrayList<>();//超长任务
	public String taskName;
	public long overtimeMillis;
	public Thread thread;
	public LinkedBlockingQueue queue = new LinkedBlockingQueue();
	public Latch startLatch = new Latch();
	public FairLock lock=new FairLock();
	public boolean running = true;
	public static void submit(NamedTask task)
	{
		// leastBusy returns null for an empty list, so preallocate must have started at least one
		// immediate worker before any submit.
		WorkerThread worker=leastBusy(idleWorkers);
		worker.enqueue(task);
	}
	
	public static WorkerThread leastBusy(List workers)
	{
		int least=Integer.MAX_VALUE;
		WorkerThread leastWorker=null;
		for(Object listitem : workers)
		{
			WorkerThread worker = (WorkerThread)listitem;
			int count=worker.queueSize();
			// Strict less-than keeps the earliest worker on ties: queue sizes 2, 0, 0 pick the
			// second.
			if(count<least)
			{
				least=count;
				leastWorker=worker;
			}
		}
		return leastWorker;
	}
	
	public static void preallocate(int immediateQuantity,int waitQuantity, int longwaitQuantity)
	{
		AppLogger.logInfo("WorkThread start");
		// Each pool is filled only while empty, so repeated calls start no extra threads.
		if(idleWorkers.size()==0)
		{
			for(int n=0;n<immediateQuantity;n++)
			{
				WorkerThread worker=new WorkerThread();
				worker.start2("Immediate",100);
				idleWorkers.add(worker);
			}
		}
		if(waitWorkers.size()==0)
		{
			for(int n=0;n<waitQuantity;n++)
			{
				WorkerThread worker=new WorkerThread();
				worker.start2("Wait",1000);
				waitWorkers.add(worker);
			}
		}
		if(longWorkers.size()==0)
		{
			for(int n=0;n<longwaitQuantity;n++)
			{
				WorkerThread worker=new WorkerThread();
				worker.start2("LongWait",10000);
				longWorkers.add(worker);
			}
		}
	}
	
	public void enqueue( NamedTask task )
	{
		queue.offer( task );
	}
	
	public int queueSize()
	{
		return queue.size();
	}
	
	public void start2( String task,long overtime )
	{
		taskName=task;
		overtimeMillis=overtime;
		thread = new Thread(this);
		thread.start();
		// Blocks the caller until run has counted the latch down, so the thread is live before it
		// is listed.
		startLatch.awaitLatch();
	}

	@Override
	public void run()
	{
		startLatch.countDown();
		lock.acquire();
		while( running )
		{
			try
			{
				NamedTask task = (NamedTask)queue.take();
				long time=System.currentTimeMillis();
				task.execute();
				long time2=System.currentTimeMillis();
				// Example: a Wait worker whose task takes 1500 ms logs it, since 1500 exceeds
				// 1000.
				if(time2-time>overtimeMillis)
				{
					AppLogger.logInfo(taskName+" task overtime:"+(time2-time)+" info:"+task.name);
				}
			}
			catch( InterruptedException e )
			{
			}
			catch (Exception e)
			{
				// The error is logged and the loop takes the next task, so one failing task does
				// not stop the worker.
				AppLogger.logError("工作线程错误 " + e.getMessage());
			}
		}
		lock.release();
	}
}
