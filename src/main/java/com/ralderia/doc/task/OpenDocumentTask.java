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
	protected int version;
	protected boolean isEncrypted;
	protected int encryptFlags;
	protected int pageCount;
	protected ArrayList<PointF> pageSizes;
	protected int pageWidth, pageHeight;

	protected int permissions;
	protected ArrayList<byte[]> thumbnails;
	protected String keywords, subject, author, title;
	protected DM_Document.DocumentInfo rootOutline;
	protected boolean isReadOnly;
	protected boolean isModified;
	protected int pageRotation;
	protected int viewMode;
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
		// Runs only from state 1 (new) or 4 (left waiting after a 702 result); any other state is
		// a no-op.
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

		// Result 702 parks the task in state 4 instead of failing, so a later execute() may retry;
		// every other nonzero code ends in -1.
		if (getResultCode() == 702){
			state = 4;
		}else if (getResultCode() == 0){
			AppParams params = new AppParams();
			core.getDocumentProperties(openArgs!=null?openArgs.filePath:null, params);
			
			// The property slots are read by fixed index 1..16; the casts assume each slot holds
			// that exact type, and unboxing throws if a slot is null.
			pageCount = (Integer)params.getValue(1);
			pageWidth = (Integer)params.getValue(2);
			pageHeight = (Integer)params.getValue(3);
			isEncrypted = (Boolean)params.getValue(4);
			viewMode = (Integer)params.getValue(5);
			pageSizes = (ArrayList<PointF>)params.getValue(6);
			title = (String)params.getValue(7);
			version = (Integer)params.getValue(8);
			pageRotation = (Integer)params.getValue(9);
			encryptFlags = (Integer)params.getValue(10);
			thumbnails = (ArrayList<byte[]>)params.getValue(11);
			author = (String)params.getValue(12);
			subject = (String)params.getValue(13);
			keywords = (String)params.getValue(14);
			permissions = (Integer)params.getValue(15);
			labels = (ArrayList<String>)params.getValue(16);
			
			// Runs the outline lookup inline on this thread, not through the task queue, so
			// rootOutline is set before the state changes.
			DocInfoTask docInfoTask = new DocInfoTask(context, document, null);
			docInfoTask.execute();
			rootOutline = docInfoTask.docInfo;
			
			// A document that opens but reports zero pages counts as a failure.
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
		// State 4 stays silent so the listener hears nothing until a final outcome.
		if (state == 4)
			return;
		super.notifyListener();
	}
		
	@Override
	protected boolean isCancellable() 
	{
		// Opening can never be cancelled once queued.
		return false;
	}

	@Override
	public String toString() {
		return "DV_OpenDocumentTask";
	}
}
