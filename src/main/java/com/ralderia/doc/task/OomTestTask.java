/*
 * Runs the native oomTest call as a task with no engine, document or listener, ending in state 3
 * or -1.
 */
package com.ralderia.doc.task;

class OomTestTask extends ViewTask 
{
	@Override
	protected void execute()
	{
		if (state != 1) return;
		state = 2;
		result = NativeDocument.oomTest();
		if (getResultCode() == 0)
		{
			state = 3;
		}
		else {
			state = -1;
		}
	}

	protected OomTestTask() {
		super(null, null, null);
	}
}
