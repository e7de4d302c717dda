/*
 * Reverses and reapplies the deletion of a file-attachment annotation. undo copies every stored
 * field into a fresh add item and posts an add event. Its callback rebuilds a FAT_Annot with the
 * original NM, adds it to the page, marks the document modified and redraws its box. redo posts a
 * delete event whose callback finds the annotation by mNM, clears the selection if needed, removes
 * it and redraws the area. redoForOOM executes the delete directly with no callback.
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

class FAT_DeleteUndoItem extends FAT_UndoItem {
	private static final long serialVersionUID = 1L;

	@Override
	public boolean undo() {
		FAT_AddUndoItem undoItem = new FAT_AddUndoItem();
		// setCurrentValue runs first, so the explicit assignments after it overwrite anything it
		// copied for the same fields.
		undoItem.setCurrentValue(this);
		undoItem.mAuthor = mAuthor;
		// The add item gets a new DM_RectF built from this box instead of the same reference.
		undoItem.mBBox = new DM_RectF(mBBox);
		undoItem.mColor = mColor;
		undoItem.mContents = mContents;
		undoItem.mCreationDate = mCreationDate;
		undoItem.mModifiedDate = mModifiedDate;
		undoItem.mOpacity = mOpacity;
		undoItem.mPageIndex = mPageIndex;
		undoItem.mType = mType;
		undoItem.mNM = mNM;
		undoItem.mFlags = mFlags;
		undoItem.mSubject = mSubject;
		undoItem.mIconType = mIconType;
		undoItem.mPath = mPath;
		undoItem.mFileName = mFileName;

		undoItem.mFile_creation = mFile_creation;
		undoItem.mFile_modification = mFile_modification;
		undoItem.mFileDesc = mFileDesc;
		FAT_AddEvent event = new FAT_AddEvent(undoItem);
		event.mPageIndex = mPageIndex;
		event.mTag = 1;
		AppCore.getInstance().getDocumentModule().getToolManager().postEvent(2, "FileAttachment", event, AppCore.getInstance().getDocumentModule().getDocViewer().getDocument(),
				new DM_Event.EventCallback() {
					@Override
					public void onEvent(DM_Event event, boolean async, int type, DM_Page pageModule) {
						// Retain and release bracket the callback so each retain is paired with a
						// release even when async is false.
						pageModule.retain();
						if (async) {
							PageView pageView = AppCore.getInstance().getDocumentModule().getDocViewer().getPageView(mPageIndex);
                            // The constructor sets bbox, color and icon type; setIconType below
                            // writes the same icon value again after setProperties.
                            FAT_Annot annot = new FAT_Annot(pageModule, "FileAttachment", undoItem.mBBox, undoItem.mColor, undoItem.mIconType);
                            annot.setProperties(undoItem, false);
                            // Reusing the deleted annotation's NM keeps later undo and modify
                            // items, which look it up by mNM, pointed at the restored annotation.
                            annot.setNM(mNM);
                            annot.setFlags(undoItem.mFlags);
                            annot.setAuthor(undoItem.mAuthor);
                            annot.setContents(undoItem.mContents);
                            annot.setModifiedDate(undoItem.mModifiedDate);
                            annot.setCreationDate(undoItem.mCreationDate);
                            annot.setOpacity(undoItem.mOpacity);
                            annot.setSubject(undoItem.mSubject);
                            annot.setIconType(undoItem.mIconType);
                            annot.setPath(undoItem.mPath);
                            annot.setFileName(undoItem.mFileName);

							annot.setCreation(undoItem.mFile_creation);
							annot.setModification(undoItem.mFile_modification);
							annot.setDesc(undoItem.mFileDesc);

							// The annotation is added before the document is marked modified and
							// before its box is redrawn.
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
	public boolean redo() {
		FAT_DeleteEvent event = new FAT_DeleteEvent(this);
		// Unlike undo, this event gets the NM set directly and no mTag is set.
		event.mNM = mNM;
		event.mPageIndex = mPageIndex;
		AppCore.getInstance().getDocumentModule().getToolManager().postEvent(2, "FileAttachment", event, AppCore.getInstance().getDocumentModule().getDocViewer().getDocument(),
				new DM_Event.EventCallback() {
					@Override
					public void onEvent(DM_Event event, boolean async, int type, DM_Page pageModule) {
						pageModule.retain();
						if (async) {
							DM_Annot annot = pageModule.getAnnot(mNM);
							// Clearing the selection first keeps the document from holding an
							// annotation that is about to leave the page.
							if (annot == AppCore.getInstance().getDocumentModule().getDocViewer().getDocument().getCurrentAnnot()) {
								AppCore.getInstance().getDocumentModule().getDocViewer().getDocument().setCurrentAnnot(null, false);
							}
							pageModule.removedAnnot(annot, null);
							AppCore.getInstance().getDocumentModule().getDocViewer().getDocument().setModified(true);
							// The page view is looked up after removal; a null view skips the
							// redraw, but the model change still stands.
							PageView pageView = AppCore.getInstance().getDocumentModule().getDocViewer().getPageView(mPageIndex);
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
		FAT_DeleteEvent event = new FAT_DeleteEvent(this);
		// Runs the delete directly with no callback, so the selection clearing and redraw in redo
		// do not happen here.
		AppCore.getInstance().getDocumentModule().getToolManager().executeEvent(2, "FileAttachment", event, AppCore.getInstance().getDocumentModule().getDocViewer().getDocument(), null);
		return false;
	}

	@Override
	public String getDescription() {
		// No description text is supplied for this item.
		return null;
	}

}
