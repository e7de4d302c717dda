/*
 * Adds undo and redo buttons to the reader's top toolbar and keeps their image, enabled state and
 * visibility in step with the open document's undo history. loadModule must run first, since it
 * sets the app, reader, document and context fields the listeners use; it creates both buttons
 * disabled, wires their clicks to the document's undo and redo, and registers four listeners. Each
 * of those listeners calls refreshButtons, which reads canUndo and canRedo afresh and hides both
 * buttons while the current tool handler is named InkToolHandler. unloadModule removes the buttons
 * and unregisters the same four listener objects.
 */
package com.ralderia.doc.model;

import android.content.Context;
import android.view.View;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.event.DocChangeListener;
import com.ralderia.app.event.DocumentUndoListener;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppResource.R2;
import com.ralderia.app.util.AppUtil;
import com.ralderia.config.ToolbarIds;
import com.ralderia.doc.DocView;
import com.ralderia.doc.DocView.DocumentListener;
import com.ralderia.doc.Tool;
import com.ralderia.read.ReadStateListener;
import com.ralderia.read.ReaderCore;
import com.ralderia.statistic.Statistics;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.imp.ToolBarImageItem;
import com.readdle.PDFExpert5.R;

public class UndoRedoModule implements AppModule {
	private AppCore app;
	private ReaderCore reader;
	/**
	 * Holds the reader view, not a document; the open document is fetched through getDocument() on
	 * every use, so it is whichever file is open at that moment.
	 */
	private DocView document;
	private InkToolListener inkToolListener;

	@Override
	public boolean loadModule() {
		app = AppCore.getInstance();
		reader = app.getReadModule();
		document = reader.getReaderView();
		context = app.getAppContext();
		
		undoButton = new ToolBarImageItem(context);
		undoButton.setTag(ToolbarIds.UNDO_ID);
		undoButton.setImageResource(AppResource.resolveResourceId(R2.drawable,"annot_undo_pressed", R.drawable._30500_annot_undo_pressed));
		// Both buttons start disabled with the pressed image before any document is checked; the
		// first refreshButtons call then sets their real state.
		undoButton.setEnable(false);
		reader.getHost().getTopToolbar().addItem(undoButton, ITB_BaseBar.TB_Position.Position_LT);
		
		redoButton = new ToolBarImageItem(context);
		redoButton.setTag(ToolbarIds.REDO_ID);
		redoButton.setImageResource(AppResource.resolveResourceId(R2.drawable,"annot_redo_pressed", R.drawable._30500_annot_redo_pressed));
		redoButton.setEnable(false);
		reader.getHost().getTopToolbar().addItem(redoButton, ITB_BaseBar.TB_Position.Position_LT);
		
		undoButton.setOnClickListener(
				new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(),"UNDO_BUTTON");
					// The click is counted in statistics before the repeated-click check, so a
					// double tap is still recorded; the canUndo test keeps undo from running on an
					// empty history.
					if(AppUtil.isRepeatedClick()) return;
					if (!document.getDocument().canUndo()) return;
					document.getDocument().undo();
				}
			});
		
		redoButton.setOnClickListener(
				new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(),"REDO_BUTTON");
					if(AppUtil.isRepeatedClick()) return;
					if (!document.getDocument().canRedo()) return;
					document.getDocument().redo();
				}	
			});
		
		// These registrations are undone in unloadModule with the same instances, which is why the
		// listeners are kept in fields rather than made inline.
		AppCore.getInstance().getEventManager().registerUndoEventListener(undoRedoListener);
		reader.getReaderView().registerDocumentListener(documentListener);
		reader.registerPageListener(readerListener);

		inkToolListener = new InkToolListener();
		reader.getToolManager().registerToolHandlerChangeListener(inkToolListener);
		
		return true;
	}

	@Override
	public boolean unloadModule() {
		reader.getHost().getTopToolbar().removeItem(undoButton);
		reader.getHost().getTopToolbar().removeItem(redoButton);
		AppCore.getInstance().getEventManager().unregisterUndoEventListener(undoRedoListener);
		reader.getReaderView().unregisterDocumentListener(documentListener);
		reader.unregisterPageListener(readerListener);
		reader.getToolManager().unregisterToolHandlerChangeListener(inkToolListener);
		return true;
	}


	/**
	 * Refreshes on open so the buttons show a newly opened document's existing history; a closed
	 * document is handled by undoRedoListener instead.
	 */
	DocumentListener documentListener = new DocumentListener() {
		@Override
		public void onDocumentOpened(DM_Document document){   
			refreshButtons();
		}

		@Override
		public void onDocumentClosed(DM_Document document){}
	};

	private ToolBarImageItem undoButton;

	private ToolBarImageItem redoButton;
	private Context context;
	
	/**
	 * The added, removed, undo, redo and redo-cleared events refresh the buttons.
	 */
	DocumentUndoListener undoRedoListener = new DocumentUndoListener() {

		@Override
		public void onUndoItemAdded(DM_Document doc, IDM_UndoItem undoItem){
			refreshButtons();
		}

		@Override
		public void onUndoItemRemoved(DM_Document doc, IDM_UndoItem undoItem) {
			refreshButtons();
        }

		@Override
		public void onUndoPerformed(DM_Document doc, IDM_UndoItem undoItem) {  
			refreshButtons();
		}

		@Override
		public void onUndoCleared(DM_Document doc, IDM_UndoItem undoItem){
		}
        
		@Override
        public void onRedoPerformed(DM_Document doc, IDM_UndoItem undoItem) {
			refreshButtons();
        }
		
		@Override
		public void onRedoCleared(DM_Document doc, IDM_UndoItem undoItem){
			refreshButtons();
		}

		@Override
		public void onDocumentClosed(DM_Document document){
			refreshButtons();
		}

		@Override
		public void onDocumentOpened(DM_Document document){
			
		}
	};
	
	/**
	 * Follows tool changes, since the buttons are hidden while the ink tool is active.
	 */
	class InkToolListener implements DocChangeListener {
		@Override
		public void onDocChanged(Tool oldTool, Tool newTool) {
			refreshButtons();
		}
	}

	/**
	 * Fires on every reader state change whatever the old and new values are, so the buttons are
	 * checked again on each transition.
	 */
	ReadStateListener readerListener = new ReadStateListener(){
		@Override
		public void onStateChanged(int oldState, int newState){
			refreshButtons();
		}
	};

	/**
	 * Uses document, reader and both buttons, so it works only after loadModule. For example, a
	 * document with one undo step and nothing to redo gets an enabled undo image and a disabled
	 * redo image.
	 */
	void refreshButtons() {
		// A null document counts as nothing to undo, which leaves the button disabled.
		if (document.getDocument() != null && document.getDocument().canUndo()) {
			undoButton.setImageResource(AppResource.resolveResourceId(R2.drawable,"annot_undo_enable", R.drawable._30500_annot_undo_enabled));
			undoButton.setEnable(true);
		} else {
			// The disable key is paired with the same generated id as the pressed image set in
			// loadModule.
			undoButton.setImageResource(AppResource.resolveResourceId(R2.drawable,"annot_undo_disable", R.drawable._30500_annot_undo_pressed));
			undoButton.setEnable(false);
		}
		
		if (document.getDocument() != null && document.getDocument().canRedo()) {
			redoButton.setImageResource(AppResource.resolveResourceId(R2.drawable,"annot_redo_enable", R.drawable._30500_annot_redo_enabled));
			redoButton.setEnable(true);
		} else {
			redoButton.setImageResource(AppResource.resolveResourceId(R2.drawable,"annot_redo_disable", R.drawable._30500_annot_redo_pressed));
			redoButton.setEnable(false);
		}
		// the buttons are hidden while the ink tool is active
		if(reader.getToolManager().getCurrentToolHandler()!=null&&reader.getToolManager().getCurrentToolHandler().getName().equals("InkToolHandler")){
			undoButton.getContentView().setVisibility(View.INVISIBLE);
			redoButton.getContentView().setVisibility(View.INVISIBLE);
		}else{
			undoButton.getContentView().setVisibility(View.VISIBLE);
			redoButton.getContentView().setVisibility(View.VISIBLE);
		}
 	}

	@Override
	public String getName() {
		return "UndoRedo";
	}

}
