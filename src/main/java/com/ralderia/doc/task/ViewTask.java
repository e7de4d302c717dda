/*
 * The base for work queued by TaskScheduler. A task carries the native core, its document and a
 * listener, a queue priority from 0 to 6, and a state. The shown code uses state 1 before running,
 * 2 while executing, 3 when done, 4 to run again and -1 on failure. Its result keeps a code in the
 * low 16 bits and flags above them.
 */
package com.ralderia.doc.task;

import android.os.Process;

import com.ralderia.doc.nativ.DN_Core;

import java.util.ArrayList;

abstract class ViewTask 
{
	protected interface TaskListener
	{
		void onFinished(ViewTask task);
	}
			
	protected DocumentEngine context;
	protected DN_Core core;
	protected RenderDocument document;
	protected ArrayList<TaskListener> callbacks;
	
	protected int state;
	protected int priority;
	protected int customPriority;
	protected boolean cancelled;
	protected int result;
	
	protected TaskListener listener;
	
	protected ViewTask(DocumentEngine context, RenderDocument document, TaskListener listener)
	{
		this.context = null;
		this.core = null;
		this.document = null;
		this.state = 1;
		this.priority = 2;
		this.customPriority = -1;
		this.cancelled = false;
		this.result = 0;
		this.listener = null;
		
		this.context = context;
		this.core = context.getNativeCore();
		this.document = document;
		this.listener = listener;
	}
	
	protected void reset()
	{
		state = 1;
		result = 0;
	}
	
	protected int getPriority()
	{
		return priority;
	}
	
	/**
	 * A custom value wins; otherwise queue priority 0 maps to the lowest thread priority, 1 to
	 * background and any other value to default.
	 */
	protected int getThreadPriority()
	{
		if (customPriority >= 0)
		{
			return customPriority;
		}
		
		switch (priority)
		{
		case 0:
			return Process.THREAD_PRIORITY_LOWEST;
		case 1:
			return Process.THREAD_PRIORITY_BACKGROUND;
		default:
			return Process.THREAD_PRIORITY_DEFAULT;
		}
	}
	
	protected void setCustomPriority(int p)
	{
		customPriority = p;
	}
	
	protected void cancel()
	{
		cancelled = true;
	}
	
	protected boolean isCancelled()
	{
		return cancelled;
	}
	
	protected int getState()
	{
		return state;
	}
	
	protected boolean isDone()
	{
		return state == 3;
	}
	
	protected int getResultCode()
	{
		// For result 65656, that is 65536 + 120, the code is 120 and the flags are 65536.
		return result & 0xffff;
	}
	
	protected int getResultFlags()
	{
		return result & ~0xffff;
	}
	
	protected void addCallback(TaskListener callback)
	{
		if (callbacks == null)
		{
			callbacks = new ArrayList<ViewTask.TaskListener>();
		}
		callbacks.add(callback);
	}
	
	/**
	 * Moves the callbacks rather than copying them, leaving this task's list empty; notifyListener
	 * calls only the single listener, not these callbacks.
	 */
	protected void transferCallbacks(ViewTask newTask)
	{
		if (callbacks != null)
		{
			for (TaskListener callback:callbacks)
			{
				newTask.addCallback(callback);
			}
			callbacks.clear();
		}
	}
	
	protected void setPriority(int prio)
	{
		priority = prio;
	}
	
	protected boolean isCancellable()
	{
		return true;
	}
	
	protected boolean isUrgent()
	{
		return false;
	}
	
	protected void prepare()
	{
	}
	
	protected abstract void execute();
	
	protected void notifyListener()
	{
		if (listener != null)
			listener.onFinished(this);
	}
	
	@Override
	public String toString()
	{
		return "DV_Task";
	}
}
