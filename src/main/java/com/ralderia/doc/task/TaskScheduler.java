/*
 * Keeps seven task queues indexed by task priority and runs at most one task at a time through a
 * TaskExecutor. enqueue adds a task, and scheduleNext takes the head of the highest non-empty
 * queue (only queue 4 while the viewer scrolls), removes it and submits it. When a background run
 * ends, mainHandler handles it on the main thread: it notifies the listener or retries the task,
 * clears current and schedules the next one. dispatchHandler only posts listener calls.
 */
package com.ralderia.doc.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.ralderia.app.AppCore;
import com.ralderia.doc.model.DM_Document;

import java.util.ArrayList;
import java.util.Iterator;

class TaskScheduler
{
	private DocumentEngine docContext;
	/**
	 * Indexes 0 to 6 match ViewTask priorities; a priority outside that range throws in
	 * queues.get.
	 */
	private ArrayList<ArrayList<ViewTask>> queues;
	private TaskExecutor runner;
	private ArrayList<ViewTask> pending;
	private ViewTask current;
	/**
	 * A task being retried after finishing with flag 65536; while it is set, a second flagged task
	 * is not retried.
	 */
	private ViewTask foreground;
	
	private boolean enabled;
	private Handler mainHandler;
	private Handler dispatchHandler;
	
	protected TaskScheduler(DocumentEngine context)
	{
		docContext = context;
		
		runner = new TaskExecutor(context, this);
		enabled = true;
		current = null;
		foreground = null;		
		queues = new ArrayList<ArrayList<ViewTask>>();
		for (int i = 0; i < 7; i++)
		{
			queues.add(new ArrayList<ViewTask>(8));
		}
		pending = new ArrayList<ViewTask>(8);
		
        mainHandler = new Handler (Looper.getMainLooper())
        {
            @Override
            public void handleMessage (Message msg)
            {
                super.handleMessage (msg);
                switch (msg.what)
                {
                case 1:
                case 3:
                {
                	ViewTask taskObj = (ViewTask)msg.obj;
                	// A first flagged task becomes foreground, is reset to state 1 and put back at
                	// the head of its queue (an OomTestTask is not requeued), and
                	// context.release() runs before the retry. A flagged task that arrives during
                	// a retry gets its listener called and triggers the out-of-memory handling
                	// instead.
                	if (taskObj.getResultFlags() == 65536)
                	{
                		if (foreground == null)
                		{
                			foreground = taskObj;
                			taskObj.reset();
                			if (!(taskObj instanceof OomTestTask))
                				enqueueFirst(taskObj);
                			taskObj.context.release();
                		}
                		else
                		{
                			taskObj.notifyListener();
                			
                			AppCore.getInstance().getEventManager().handleOutOfMemory();
                		}
                		
                		runner.setPriority(1);
                	}
                	else
                	{
                		// A foreground task that finishes without the flag ends the retry, so a
                		// later flagged task can be retried.
                		if (taskObj == foreground)
                		{
                			foreground = null;
                		}
                		
                		//-- 转至上层处理
            			taskObj.notifyListener();
                	}
                    
                    //-- 执行下一项任务
                    current = null;
                    scheduleNext();
                    
                    RenderDocument document = (RenderDocument)AppCore.getInstance().getReadModule().getDocViewer().getDocument();
                    // When nothing new started, the document is ready and the viewer is not
                    // scrolling, a cache trim for the current page is queued; the check against
                    // RemoveNotNeededCachesTask stops trims from queuing one another without end.
                    if (current == null && document != null && document.isReady() && !((DocViewImpl)AppCore.getInstance().getReadModule().getDocViewer()).canScroll())
                    {
                    	//-- 启动清理缓存任务
	                    if (!(taskObj instanceof RemoveNotNeededCachesTask))
	                    {
		                    RemoveNotNeededCachesTask task = new RemoveNotNeededCachesTask(
		                            docContext, document, AppCore.getInstance().getReadModule().getDocViewer().getViewState().pageIndex, null);
		                    
		                    enqueue(task);
	                    }
                    }
                    break;
                }
                }
            }
        };
        dispatchHandler = new Handler (Looper.getMainLooper())
        {
            @Override
            public void handleMessage (Message msg)
            {
                super.handleMessage (msg);
                switch (msg.what)
                {
                case 1:
                case 3:
                	((ViewTask)msg.obj).notifyListener();
                	break;
                }
            }
        };
	}
	
	protected void enable()
	{
		enabled = true;
	}
	
	protected void disable()
	{
		enabled = false;
	}
	
	protected void scheduleNext()
	{
		if (current == null)
		{
			current = pickNext();
			if (current != null)
			{
				//-- 提交任务
				removeFromQueue(current);
				runner.submit(current);
			}
		}
	}
	
	/**
	 * Adds at the head and, unlike enqueue, ignores the enabled flag and runner priority, so a
	 * retry is queued even while new work is refused.
	 */
	protected ViewTask enqueueFirst(ViewTask task)
	{
		ArrayList<ViewTask> queue = queues.get(task.getPriority());
		queue.add(0, task);
		scheduleNext();
		return task;
	}
	
	/**
	 * Returns null without queuing when disabled or while the runner priority is 3 or 4; otherwise
	 * the task goes to the tail of its queue.
	 */
	protected ViewTask enqueue(ViewTask task)
	{
		//-- 检测是否允许
		if (!enabled || runner.getPriority() == 3 ||
						runner.getPriority() == 4)
			return null;
		
		ArrayList<ViewTask> queue = queues.get(task.getPriority());
		queue.add(task);
		scheduleNext();
		return task;
	}
	
	protected ViewTask runImmediately(ViewTask task)
	{
		runner.runNow(task);
		return task;
	}
	
	private ViewTask pickNext()
	{
		//-- 滚动时 渲染数据缓存
		boolean scrolling = false;
		// While scrolling, only the head of queue 4 may run, at background thread priority; higher
		// queues wait.
		if (ViewConfig.loaded && ((DocViewImpl)AppCore.getInstance().getReadModule().getDocViewer()).canScroll())
			scrolling = true;
		if (scrolling)
		{
			ArrayList<ViewTask> queue = queues.get(4);
			if (queue.size() > 0)
			{
				ViewTask task = queue.get(0);
				task.setCustomPriority(Process.THREAD_PRIORITY_BACKGROUND);
				return task;
			}
			return null;
		}
		
		for (int i = 6; i >= 0; i--)
		{
			ArrayList<ViewTask> queue = queues.get(i);
			if (queue.size() > 0)
			{
				return queue.get(0);
			}
		}
		
		return null;
	}
	
	private boolean removeFromQueue(ViewTask task)
	{
		ArrayList<ViewTask> queue = queues.get(task.getPriority());
		return queue.remove(task);
	}
	
	/**
	 * Only a task still waiting in a queue can be cancelled, since scheduleNext removed the
	 * running one; the listener call is posted rather than made inline, and true is returned in
	 * every case.
	 */
	protected boolean cancelTask(ViewTask task)
	{
		if (task.isCancellable() && removeFromQueue(task))
		{
			task.cancel();
			
			//-- 转至上层处理
			dispatch(task, true, true);
		}
		
		return true;
	}
	
	protected void cancelAll(boolean tobeResume)
	{
		Iterator<ArrayList<ViewTask>> queueit = queues.iterator();
		while (queueit.hasNext())
		{
			ArrayList<ViewTask> queue = queueit.next();
			Iterator<ViewTask> it = queue.iterator();
			while (it.hasNext())
			{
				ViewTask task = it.next();
				if (task.isCancellable())
				{
					task.cancel();
					//-- 转至上层处理
					dispatch(task, true, true);
					
					// Cancelled tasks are collected and removed after the loop, because removing
					// from the list while its iterator runs throws
					// ConcurrentModificationException.
					pending.add(task);
				}
            }
			queue.removeAll(pending);
			pending.clear();
		}
	}
	
	protected boolean hasPendingFor(DM_Document document)
	{
		ArrayList<ViewTask> resumeQueue = queues.get(6);
		Iterator<ViewTask> resumeit = resumeQueue.iterator();
		while (resumeit.hasNext())
		{
			ViewTask task = resumeit.next();
			if (task.isUrgent() && task.document == document)
				return true;
        }
        
		if (current != null && current.isUrgent() &&
			current.document == document)
			return true;
		
		// Any queued urgent completion message counts, whatever its document.
		if (mainHandler.hasMessages(3))
			return true;
		
		return false;
	}
	
	protected boolean hasTasksFor(DM_Document document)
	{
		ArrayList<ViewTask> queue = queues.get(6);
		Iterator<ViewTask> it = queue.iterator();
		while (it.hasNext())
		{
			ViewTask task = it.next();
			if (task.document == document)
				return true;
        }
		
		return false;
	}
	
	/**
	 * Urgent tasks use message code 3 and others 1. With mainThread set, c chooses a posted
	 * listener call over an immediate one; otherwise mainHandler both notifies and schedules the
	 * next task.
	 */
	protected void dispatch(ViewTask taskObj, boolean mainThread, boolean c)
	{
		Message msg = new Message();
		if (taskObj.isUrgent())
		{
			msg.what = 3;
		}
		else
		{
			msg.what = 1;
		}
		msg.obj = taskObj;
		
		if (mainThread)
		{
			if (c)
				dispatchHandler.sendMessage(msg);
			else
				taskObj.notifyListener();
		}
		else
			mainHandler.sendMessage(msg);
	}
}
