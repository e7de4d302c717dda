/*
 * Narrows AsyncTask to Object parameters, progress and result, and leaves only doInBackground to
 * be written; the other callbacks do nothing by default.
 */
package com.ralderia.app.task;

import android.os.AsyncTask;

/**
 * An AsyncTask over plain objects: doInBackground runs on a worker thread and its result goes to
 * onPostExecute on the main thread. Run it through AppCore.getInstance().getThreadManager().execute.
 */
public abstract class BackgroundTask extends AsyncTask<Object, Object, Object> {

	@Override
	public abstract Object doInBackground(Object... params);

	@Override
	public void onPostExecute(Object result) {
	}

	@Override
	public void onProgressUpdate(Object... values) {
	}

	/**
	 * When the task is cancelled, this runs in place of onPostExecute.
	 */
	@Override
	protected void onCancelled() {
	}
}
