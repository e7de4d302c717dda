/*
 * Gives the app two places to run work: the main thread, through one shared handler, and a cached
 * pool of worker threads for Runnables and BackgroundTasks. Most public methods are other names
 * that forward to post, runOnMainThread or execute. runAndWait adds a latch so that the caller
 * blocks until the worker job ends.
 */
package com.ralderia.app;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ralderia.app.task.BackgroundTask;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's threads: one handler on the main thread and a pool of workers for background jobs.
 */
public class AppThreadManager {

	/** Runs a Runnable sent as a message's obj (callers send them so, with no callback). */
	private final Handler mainHandler = new Handler(Looper.getMainLooper()) {
		// Handler.post delivers a Runnable as the message callback, which runs without reaching
		// handleMessage, so this branch only serves messages sent with the Runnable in obj.
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj instanceof Runnable)
				((Runnable) msg.obj).run();
		}
	};
	/**
	 * A cached pool starts a thread when none is idle and reuses idle ones, so jobs do not queue
	 * behind each other.
	 */
	private final ExecutorService workers = Executors.newCachedThreadPool();

	public Handler getMainHandler() {
		return mainHandler;
	}

	public Handler getHandler() {
		return getMainHandler();
	}

	public boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public boolean isUiThread() {
		return isMainThread();
	}

	/** Network calls may not run on the main thread. */
	public boolean isNetworkThread() {
		return isMainThread();
	}

	/* ------------------------------ main thread ------------------------------ */

	public void post(Runnable runnable) {
		mainHandler.post(runnable);
	}

	public void postToMain(Runnable runnable) {
		post(runnable);
	}

	/** Runs at once when called on the main thread, else posts to it. */
	public void runOnMainThread(Runnable runnable) {
		// On the main thread the job runs before this method returns; from any other thread it
		// runs later, in posting order.
		if (isMainThread())
			runnable.run();
		else
			post(runnable);
	}

	public void runOnUiThread(Runnable runnable) {
		runOnMainThread(runnable);
	}

	/* ------------------------------ workers ------------------------------ */

	public void execute(Runnable runnable) {
		workers.execute(runnable);
	}

	public void runInBackground(Runnable runnable) {
		execute(runnable);
	}

	public void runOnWorker(Runnable runnable) {
		execute(runnable);
	}

	public void runAsync(Runnable runnable) {
		execute(runnable);
	}

	public void executeAsync(Runnable runnable) {
		execute(runnable);
	}

	public void submit(Runnable runnable) {
		execute(runnable);
	}

	public void submitTask(Runnable runnable) {
		execute(runnable);
	}

	public void runTask(Runnable runnable) {
		execute(runnable);
	}

	/** Runs the job on a worker and blocks the caller until it has finished. */
	public void runAndWait(final Runnable runnable) {
		final CountDownLatch done = new CountDownLatch(1);
		execute(new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} finally {
					// Counting down in finally releases the waiting caller even when the job
					// throws.
					done.countDown();
				}
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			// An interrupt ends the wait early with the interrupt flag set again, and the job may
			// still be running at that point.
			Thread.currentThread().interrupt();
		}
	}

	/* ------------------------------ background tasks ------------------------------ */

	public void execute(BackgroundTask task, Object... params) {
		// executeOnExecutor with the pool runs tasks side by side instead of on AsyncTask's
		// default serial executor. An AsyncTask instance can be executed only once; a second call
		// throws IllegalStateException.
		task.executeOnExecutor(workers, params);
	}

	public void startTask(BackgroundTask task) {
		execute(task);
	}

	public void addTask(BackgroundTask task) {
		execute(task);
	}

	public void record(BackgroundTask task) {
		execute(task);
	}
}
