/*
 * Undoes and redoes edits to a file-attachment annotation's color, opacity, contents, bbox, icon
 * type and description. Each Undo/Redo field pair is switched into the inherited current fields
 * before a modify event wrapping this item is posted. The callback finds the annotation by mNM,
 * applies this item through setProperties, sets icon type and description directly, marks the
 * document modified and notifies the page. It then redraws both the annotation's current box and
 * the other side's box, so a move repaints both the old and new areas. redoForOOM executes the
 * event using whichever values the fields last held.
 */
package com.ralderia.annot.fileattachment;

import android.graphics.RectF;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;

class FAT_ModifyUndoItem extends FAT_UndoItem{
    private static final long serialVersionUID = -2906109778318776434L;
	/**
	 * undo copies the mUndo* values into the current fields and redo copies the mRedo* values;
	 * each undo/redo pair must be filled before either method is called.
	 */
	public int mUndoColor;
	public int mRedoColor;
	public int mUndoOpacity;
	public int mRedoOpacity;
	public String mUndoContents;
	public String mRedoContents;
	public DM_RectF mUndoBbox;
	public DM_RectF mRedoBbox;
    public int mUndoIconType;
    public int mRedoIconType;
    public String mUndoDesc;
    public String mRedoDesc;

	 @Override
	public boolean undo() {
		
		 final FAT_ModifyEvent event = new FAT_ModifyEvent(this);
		 event.mUndoItem.mNM = mNM;
		 event.mPageIndex = mPageIndex;
		 // The current fields are overwritten before posting because this same item is handed to
		 // setProperties in the callback.
		 mColor = mUndoColor;
		 mOpacity = mUndoOpacity;
		 mContents = mUndoContents;
         mIconType = mUndoIconType;
         // mBBox now refers to the same object as mUndoBbox, not a copy.
         mBBox = mUndoBbox;
         mFileDesc = mUndoDesc;
		 AppCore.getInstance().getDocumentModule().getToolManager().postEvent(2, "FileAttachment", event, AppCore.getInstance().getDocumentModule().getDocViewer().getDocument(), new DM_Event.EventCallback() {
	            @Override
	            public void onEvent(DM_Event event, boolean async, int type, DM_Page pageModule) {
	                pageModule.retain();
	                if(async) {
	                    DM_Annot annot = pageModule.getAnnot(mNM);
	                    annot.setProperties(FAT_ModifyUndoItem.this, false);
                        // The cast assumes the annotation found by mNM is a FAT_Annot; any other
                        // type throws ClassCastException.
                        FAT_Annot fileAnnot = (FAT_Annot)annot;
                        fileAnnot.setIconType(mUndoIconType);
                        fileAnnot.setDesc(mUndoDesc);
	                    AppCore.getInstance().getDocumentModule().getDocViewer().getDocument().setModified(true);
	                    // modifiedAnnot is called after the properties, icon and description are
	                    // applied, so the page is notified of the final state.
	                    pageModule.modifiedAnnot(annot, null);   
	                    PageView pageView = AppCore.getInstance().getDocumentModule().getDocViewer().getPageView(mPageIndex);  
	                    if(pageView != null) {
	                        RectF annotRect = annot.getBBox().toRectF();
                            // Both boxes are redrawn: annotRect is where the annotation is now,
                            // and mRedoBbox is where it was before this undo.
                            RectF tmpRect = mRedoBbox.toRectF();
	                        pageView.intersects(annotRect);
                            pageView.intersects(tmpRect);
			    			pageView.renderRect(PdfUtil.rectFToRect(tmpRect), true, false, null);
	                        pageView.renderRect(PdfUtil.rectFToRect(annotRect), true, false, null);
	    			
	                    }
	                }
	                pageModule.release();
	            }
	        });

		 return true;
	}

	 @Override
	public boolean redo() {
		 // Mirrors undo, with the mRedo* values written into the current fields instead.
		 final FAT_ModifyEvent event = new FAT_ModifyEvent(this);
		 event.mUndoItem.mNM = mNM;
		 event.mPageIndex = mPageIndex;
		 mColor = mRedoColor;
		 mOpacity = mRedoOpacity;
		 mContents = mRedoContents;
         mIconType = mRedoIconType;
         mBBox = mRedoBbox;
         mFileDesc = mRedoDesc;
		 AppCore.getInstance().getDocumentModule().getToolManager().postEvent(2, "FileAttachment", event, AppCore.getInstance().getDocumentModule().getDocViewer().getDocument(), new DM_Event.EventCallback() {
	            @Override
	            public void onEvent(DM_Event event, boolean async, int type, DM_Page pageModule) {
	                pageModule.retain();
	                if(async) {
	                    DM_Annot annot = pageModule.getAnnot(mNM);
	                    annot.setProperties(FAT_ModifyUndoItem.this, false);
                        FAT_Annot fileAnnot = (FAT_Annot)annot;
	                    fileAnnot.setIconType(mRedoIconType);
	                    // redo also writes mRedoBbox straight onto the annotation after
	                    // setProperties.
	                    fileAnnot.setBBox(mRedoBbox);
                        fileAnnot.setDesc(mRedoDesc);
	                    AppCore.getInstance().getDocumentModule().getDocViewer().getDocument().setModified(true);
	                    pageModule.modifiedAnnot(annot, null);   
	                    PageView pageView = AppCore.getInstance().getDocumentModule().getDocViewer().getPageView(mPageIndex);  
	                    if(pageView != null) {
	                        RectF annotRect = annot.getBBox().toRectF();
	                        // mUndoBbox is the area being left behind; redrawing it along with the
	                        // new box clears the old icon after a move.
	                        RectF tmpRect = mUndoBbox.toRectF();
	                        pageView.intersects(annotRect);
                            pageView.intersects(tmpRect);
			    			pageView.renderRect(PdfUtil.rectFToRect(tmpRect), true, false, null); 
	                        pageView.renderRect(PdfUtil.rectFToRect(annotRect), true, false, null);
	    			
	                    }
	                }
	                pageModule.release();
	            }
	        });

		 return true;
	}

	 @Override
	public boolean redoForOOM() {
		final FAT_ModifyEvent event = new FAT_ModifyEvent(this);
		// No current fields are set first and no callback is passed, so the values last written by
		// undo or redo are used and the redraw steps do not run.
		AppCore.getInstance().getDocumentModule().getToolManager().executeEvent(2, "FileAttachment", event, AppCore.getInstance().getDocumentModule().getDocViewer().getDocument(), null);	
		return false;
	}

	 @Override
	public String getDescription() {
		// No description text is supplied for this item.
		return null;
	}

}
