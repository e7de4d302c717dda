/*
 * Reverses and reapplies the creation of a file-attachment annotation. undo copies the identifying
 * fields into a delete item and posts a delete event through the tool manager. Its callback
 * removes the annotation found by mNM, clears the selection if that annotation was selected, marks
 * the document modified and redraws the area it covered. redo posts an add event wrapping this
 * item, and its callback rebuilds a FAT_Annot from the stored fields and adds it to the page.
 * redoForOOM executes the add event directly with no callback and returns false.
 */
package com.ralderia.annot.fileattachment;

import android.graphics.RectF;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;

/**
 * Undo record for an added annotation; all fields are inherited from FAT_UndoItem and carry what
 * is needed to rebuild the annotation.
 */
class FAT_AddUndoItem extends FAT_UndoItem {

    @Override
    public boolean undo() {
        // The delete item gets only NM, page and file identity, because the callback below does
        // the removal itself by looking up mNM.
        FAT_DeleteUndoItem undoItem = new FAT_DeleteUndoItem();
        undoItem.mNM = mNM;
        undoItem.mPageIndex = mPageIndex;
        undoItem.mFileName = mFileName;
        undoItem.mPath = mPath;
        undoItem.mFileDesc = mFileDesc;
		FAT_DeleteEvent event = new FAT_DeleteEvent(undoItem);
        event.mPageIndex = mPageIndex;
        event.mTag = 1;
        // Type code 2 and the "FileAttachment" name are the same in every post and execute call
        // across these undo items.
        AppCore.getInstance().getDocumentModule().getToolManager().postEvent(2, "FileAttachment", event, AppCore.getInstance().getDocumentModule().getDocViewer().getDocument(), new DM_Event.EventCallback() {
            @Override
            public void onEvent(DM_Event event, boolean async, int type, DM_Page pageModule) {
                // The page is retained before any work and released at the end whether or not
                // async is true, so each retain has a matching release.
                pageModule.retain();
                // The model and view are changed only when the callback reports async; otherwise
                // it just retains and releases the page.
                if(async) {
                    DM_Annot annot = pageModule.getAnnot(mNM);
                    PageView pageView = AppCore.getInstance().getDocumentModule().getDocViewer().getPageView(mPageIndex);
                    // The selection is cleared before removal so the document does not keep
                    // pointing at an annotation that is no longer on the page.
                    if (annot == AppCore.getInstance().getDocumentModule().getDocViewer().getDocument().getCurrentAnnot()) {
                        AppCore.getInstance().getDocumentModule().getDocViewer().getDocument().setCurrentAnnot(null, false);
                    }
                    pageModule.removedAnnot(annot, null);
                    AppCore.getInstance().getDocumentModule().getDocViewer().getDocument().setModified(true);
            		if (pageView != null) {
            			// The box is read from the removed annotation, passed through intersects,
            			// then converted to an integer Rect so renderRect repaints the area the
            			// icon occupied.
            			RectF rectF = annot.getBBox().toRectF();
            			pageView.intersects(rectF);
            			pageView.renderRect(PdfUtil.rectFToRect(rectF), true, false, null);
            		}
                }
                pageModule.release();    
            }
        });
		return true;
	}
	
	@Override
	public boolean redo() {
        // The event wraps this item, so the callback's addItem and the outer fields describe the
        // same record.
        FAT_AddEvent event = new FAT_AddEvent(this);
        event.mTag = 1;
        event.mPageIndex = event.mUndoItem.mPageIndex;
        FAT_AddUndoItem addItem = (FAT_AddUndoItem)event.mUndoItem;
        AppCore.getInstance().getDocumentModule().getToolManager().postEvent(2, "FileAttachment", event, AppCore.getInstance().getDocumentModule().getDocViewer().getDocument(), new DM_Event.EventCallback() {
            @Override
            public void onEvent(DM_Event event, boolean async, int type, DM_Page pageModule) {
                pageModule.retain();
                if(async) {
                    PageView pageView = AppCore.getInstance().getDocumentModule().getDocViewer().getPageView(mPageIndex);
                    // setProperties runs first with this item; the setters after it then write
                    // their own fields, overwriting anything that call set for the same field.
                    FAT_Annot annot = new FAT_Annot(pageModule, "FileAttachment", addItem.mBBox, addItem.mColor, addItem.mIconType);
                    annot.setProperties(FAT_AddUndoItem.this, false);
                    // Restoring the original NM lets later undo items find this annotation again
                    // through pageModule.getAnnot(mNM).
                    annot.setNM(mNM);
                    annot.setFlags(addItem.mFlags);
                    annot.setCreation(addItem.mFile_creation);
                    annot.setModification(addItem.mFile_modification);
                	annot.setPath(addItem.mPath);
                	annot.setFileName(addItem.mFileName);

                    annot.setAuthor(addItem.mAuthor);
                    annot.setContents(addItem.mContents);
                    annot.setCreationDate(addItem.mCreationDate);
                    annot.setModifiedDate(addItem.mModifiedDate);
                    annot.setOpacity(addItem.mOpacity);
                    annot.setSubject(addItem.mSubject);
                    annot.setDesc(addItem.mFileDesc);

                    pageModule.addedAnnot(annot, null);
                    AppCore.getInstance().getDocumentModule().getDocViewer().getDocument().setModified(true);
            		if (pageView != null) {
            			RectF rectF = annot.getBBox().toRectF();
            			pageView.intersects(rectF);
            			pageView.renderRect(PdfUtil.rectFToRect(rectF), true, false, null);
            		}
                }
                pageModule.release();    
            }
        });
		return true;
	}
	
	@Override
	public boolean redoForOOM() {
        FAT_AddEvent event = new FAT_AddEvent(this);
		// No callback is passed, so the annotation rebuild and redraw in redo do not run on this
		// path; it also reports false where redo reports true.
		AppCore.getInstance().getDocumentModule().getToolManager().executeEvent(2, "FileAttachment", event, AppCore.getInstance().getDocumentModule().getDocViewer().getDocument(), null);
		return false;
	}

	@Override
	public String getDescription() {
		// No description text is supplied for this item.
		return null;		
	}
	
}
