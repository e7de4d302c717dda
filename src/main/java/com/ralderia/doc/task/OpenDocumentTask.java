/*
 * Opens a document through the engine and, when that succeeds, reads its properties into fields
 * that listeners can read afterwards. execute runs only from state 1 or 4 and marks the task
 * running with state 2 before calling openDocument with the settings and the document's module
 * data. A 702 result parks the task in state 4, where notifyListener stays silent and execute will
 * accept the task again. A 0 result reads the properties, runs a DocInfoTask inline for docInfo,
 * and ends in state 3, or in -1 when the document has no pages; every other result ends in -1.
 */
package com.ralderia.doc.task;

import android.graphics.PointF;

import com.ralderia.app.common.AppParams;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.nativ.IDN_AppProvider;
import com.ralderia.outline.OutlineData;

import java.util.ArrayList;
import java.util.HashMap;

class OpenDocumentTask extends ViewTask
{
	protected DocumentSettings openArgs;
	private IDN_AppProvider appProvider;
	protected OutlineData moduleData;
	
	// document result
	protected int securityType;
	protected boolean isOwner;
	protected int haveForm;
	protected int pageCount;
	protected ArrayList<PointF> pageSizes;
	protected int origPermissions, securityPermissions;

	protected int signType;
	protected ArrayList<byte[]> idArray;
	protected String cpdfVersionId, cpdfDocId, cpdfReviewId, securityName;
	protected DM_Document.DocumentInfo docInfo;
	protected boolean enforceTracking;
	protected boolean forceUpdate;
	protected int signPermissions;
	protected int haveXfaForm;
	protected ArrayList<String> labels;
	protected HashMap<Object, Object> extras = new HashMap<Object, Object>();
	
	// modules
	protected ArrayList<DocumentStub> pendingTasks;
	protected ArrayList<DocumentStub> doneTasks;
	
	protected OpenDocumentTask(DocumentEngine factory, RenderDocument document, DocumentSettings args, IDN_AppProvider provider, OutlineData mData, TaskListener listener)
	{
		super(factory, document, listener);
		openArgs = args;
		appProvider = provider;
		moduleData = mData;
		pendingTasks = new ArrayList<DocumentStub>();
		doneTasks = new ArrayList<DocumentStub>();
	}

	@Override
	protected void prepare() 
	{
	}
	
	@Override
	protected void execute() 
	{
		// State 4 is the state left by a 702 result, so accepting it lets the same task object be
		// executed again.
		if (state != 1 && state != 4)
			return;
		
		state = 2;
		// Every openArgs field is null-guarded, so a null openArgs falls back to defaults.
		result = core.openDocument(
				openArgs!=null?openArgs.page:1,
				null,
				null,
				openArgs!=null?openArgs.displayName:null,
				openArgs!=null?openArgs.fileAccess:null,
				openArgs!=null?openArgs.tag:null,
				openArgs!=null?openArgs.filePath:null,
				openArgs!=null?openArgs.password:null,
				null,
				null,
				null,
				document.getModulesData(),
				appProvider
		);

		// A 702 result is not treated as a failure: the task waits in state 4 instead of reaching
		// -1.
		if (getResultCode() == 702){
			state = 4;
		}else if (getResultCode() == 0){
			AppParams params = new AppParams();
			// Properties are looked up by the same file path that was passed to openDocument.
			core.getDocumentProperties(openArgs!=null?openArgs.filePath:null, params);
			
			// Keys 1 to 16 each fill a fixed field; a value of another type throws
			// ClassCastException, and a null Integer or Boolean throws NullPointerException on
			// unboxing.
			pageCount = (Integer)params.getValue(1);
			origPermissions = (Integer)params.getValue(2);
			securityPermissions = (Integer)params.getValue(3);
			isOwner = (Boolean)params.getValue(4);
			haveXfaForm = (Integer)params.getValue(5);
			pageSizes = (ArrayList<PointF>)params.getValue(6);
			securityName = (String)params.getValue(7);
			securityType = (Integer)params.getValue(8);
			signPermissions = (Integer)params.getValue(9);
			haveForm = (Integer)params.getValue(10);
			idArray = (ArrayList<byte[]>)params.getValue(11);
			cpdfReviewId = (String)params.getValue(12);
			cpdfDocId = (String)params.getValue(13);
			cpdfVersionId = (String)params.getValue(14);
			signType = (Integer)params.getValue(15);
			labels = (ArrayList<String>)params.getValue(16);
			
			// Runs the outline lookup inline on this thread, not through the task queue, so
			// docInfo is set before the state changes.
			DocInfoTask docInfoTask = new DocInfoTask(context, document, null);
			docInfoTask.execute();
			docInfo = docInfoTask.docInfo;
			
			// A document that opens with zero pages still counts as a failure.
			if (pageCount > 0)
				state = 3;
			else
				state = -1;
		}else{
			state = -1;
		}
	}
	
	@Override
	protected void notifyListener() 
	{
		// Only state 4 is kept quiet; success, failure and every other state reach the listeners.
		if (state == 4)
			return;
		super.notifyListener();
	}
		
	@Override
	protected boolean isCancellable() 
	{
		return false;
	}

	@Override
	public String toString() {
		return "DV_OpenDocumentTask";
	}
}
