/*
 * Fetches the script called scriptName from the native layer; on a zero result code execute takes
 * the text from slot 1 of a fresh AppParams and sets state 3, otherwise state becomes -1.
 */
package com.ralderia.doc.task;

import com.ralderia.app.common.AppParams;

class GetJsScriptTask extends ViewTask 
{
	String	jsScript;
	String	fileId;
	String	scriptName;
	
	protected GetJsScriptTask(DocumentEngine docManager, RenderDocument doc, String name, TaskListener listener)
	{
		super(docManager, doc, listener);
		this.fileId = doc.getFileId();
		this.scriptName = name;
	}

	@Override
	protected void execute()
	{
		if (state != 1) return;
		state = 2;
		
		AppParams params = new AppParams();
		result = NativeDocument.getJsScript(fileId, scriptName, params);
		if (getResultCode() == 0)
		{
			jsScript = (String)params.getValue(1);
			state = 3;
		}
		else {
			state = -1;
		}
	}
	
	@Override
	public String toString()
	{
		return "DV_GetJsScriptTask";
	}
}
