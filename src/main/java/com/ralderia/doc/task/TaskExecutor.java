/*
 * Runs scheduler tasks on a single background thread: submit prepares the task on the caller's
 * thread and hands this runnable to the executor, and run executes it and reports back through the
 * scheduler's main-thread handler. runNow instead executes on the calling thread and calls the
 * listener directly, with no rescheduling. The scheduler reads the shared priority to refuse new
 * work.
 */
package com.ralderia.doc.task;

import android.os.Process;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class TaskExecutor implements Runnable
{
	private ViewTask currentTask;
	
	private TaskScheduler scheduler;
	private int priority;
	private ExecutorService executor;
	
	protected TaskExecutor(DocumentEngine context, TaskScheduler scheduler)
	{
		this.scheduler = scheduler;
		priority = 1;
		executor = Executors.newSingleThreadExecutor();
	}
	
	protected int getPriority()
	{
		return priority;
	}
	
	protected void setPriority(int prio)
	{
		priority = prio;
	}
	
	protected void submit(ViewTask task)
	{
		this.currentTask = task;
		this.currentTask.prepare();
		executor.execute(this);
	}
	
	protected void runNow(ViewTask task)
	{
		if (task != null)
		{
			if (!task.isCancelled())
			{
		        if (task.getState() == 1)
		        {
					task.execute();
					// A result flag of 65536 raises the executor priority to 2; the scheduler's
					// main handler sets it back to 1.
					if (task.getResultFlags() == 65536)
					{
						setPriority(2);
					}
		        }
			}
			scheduler.dispatch(task, true, false);
		}
	}
	
	public void run()
	{
		ViewTask task = currentTask;
		
		Process.setThreadPriority(task != null ? task.getThreadPriority() : Process.THREAD_PRIORITY_BACKGROUND);
		
		if (task != null)
		{
			//-- 执行任务
			if (!task.isCancelled())				
			{
				if ( task.getState() == 1 )
		        {
		        	task.execute();
					if (task.getResultFlags() == 65536)
					{
						setPriority(2);
					}
		        }
			}
		
        	//-- 等待事件
            while (task.getState() == 4)
            {
            	//-- 等待resume
	        	if (task.context.isWaiting())
	        	{
					// A task left in state 4 is executed again until it leaves that state; while
					// the context reports waiting, the thread sleeps 500 ms between checks.
					try
					{
						Thread.sleep(500);
					}
					catch (Exception ex)
					{
					}
					continue;
				}
            	
            	if (!task.isCancelled() && 
            		(task.getState() == 1 ||
                     task.getState() == 4))
            	{
            		task.execute();
					if (task.getResultFlags() == 65536)
					{
						setPriority(2);
					}
				}
			}
				    		
			scheduler.dispatch(task, false, false);
		}
	}
}
