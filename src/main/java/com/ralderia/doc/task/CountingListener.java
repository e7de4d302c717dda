/*
 * Keeps a plain counter beside the task listener callbacks, adjusted by callers.
 */
package com.ralderia.doc.task;

abstract class CountingListener implements ViewTask.TaskListener {
	int	count	= 0;

	int getCount() {
		return count;
	}

	void increment() {
		count++;
	}

	void decrement() {
		count--;
	}
}
