/*
 * Records a note's values and turns them into document edits: postAdd, postDelete and postModify
 * each wrap the item in an event and hand it to the tool manager for deferred dispatch. When the
 * event succeeds, the callback updates the page's annot list, marks the document modified, pushes
 * the item onto the undo stack only if addUndo is set, and redraws the note's area through
 * refresh. The caller's own callback runs last, on success and failure alike. The base undo and
 * redo do nothing and return false; the subclasses choose which post method each uses.
 */
package com.ralderia.annot.text;

import android.graphics.RectF;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.doc.model.DM_UndoItem;

/**
 * Undo item of a note. Besides the common values it keeps the icon type (mIconType) and the
 * earlier one (mOldIconType), and posts the note's add, modify and delete to the document.
 */
class TA_UndoItem extends DM_UndoItem {
	protected static final String TYPE = "Text";

	/**
	 * Icon type of the current side, numbered as TextIconHelper numbers icons; it stays 0 until a
	 * setCurrentValue call fills it.
	 */
	public int mIconType;
	/**
	 * Icon type of the old side, filled only by setOldValue from a TA_Annot.
	 */
	public int mOldIconType;

	@Override
	public void setCurrentValue(DM_Annot annot) {
		super.setCurrentValue(annot);
		// Other annot kinds leave mIconType as it was; only the common values are copied for them.
		if (annot instanceof TA_Annot)
			mIconType = ((TA_Annot) annot).getIconType();
	}

	@Override
	public void setOldValue(DM_Annot annot) {
		super.setOldValue(annot);
		if (annot instanceof TA_Annot)
			mOldIconType = ((TA_Annot) annot).getIconType();
	}

	@Override
	public void setCurrentValue(AnnotProperties properties) {
		super.setCurrentValue(properties);
		// The name is mapped back to 1..7, with an unknown name giving 3, so mIconType is never 0
		// after this branch.
		if (properties instanceof TextAttributes)
			mIconType = TextIconHelper.getIconType(((TextAttributes) properties).getIconName());
	}

	/**
	 * Posts the add of the note that the current values describe; the callback, if any, gets the
	 * new note as the page's annot with this item's NM.
	 */
	protected void postAdd(final boolean addUndo, final DM_Event.EventCallback callback) {
		TA_AddEvent event = new TA_AddEvent(this);
		AppCore.getInstance().getReadModule().getToolManager().dispatchDeferredEvent(2, TYPE, event,
				AppCore.getInstance().getReadModule().getReaderView().getDocument(), new DM_Event.EventCallback() {
					@Override
					public void onEvent(DM_Event event, boolean success, int error, DM_Page page) {
						if (success) {
							// The note is built on the page from this item's current side (false
							// means not the old side), and only then registered with the page.
							TA_Annot annot = new TA_Annot(page);
							annot.setProperties(TA_UndoItem.this, false);
							page.addedAnnot(annot, null);
							AppCore.getInstance().getReadModule().getReaderView().getDocument().setModified(true);
							// addUndo is false when undo or redo replay the item, so the stack
							// never receives it twice.
							if (addUndo)
								AppCore.getInstance().getReadModule().getReaderView().getDocument().addUndoItem(TA_UndoItem.this);
							refresh(annot.getBBox());
						}
						// The caller's callback runs after the page is updated, and also when the
						// event failed, with success false.
						if (callback != null)
							callback.onEvent(event, success, error, page);
					}
				});
	}

	/**
	 * Posts the delete of the note mNM.
	 */
	protected void postDelete(final boolean addUndo, final DM_Event.EventCallback callback) {
		TA_DeleteEvent event = new TA_DeleteEvent(this);
		AppCore.getInstance().getReadModule().getToolManager().dispatchDeferredEvent(2, TYPE, event,
				AppCore.getInstance().getReadModule().getReaderView().getDocument(), new DM_Event.EventCallback() {
					@Override
					public void onEvent(DM_Event event, boolean success, int error, DM_Page page) {
						// The note is found by NM on the page; if the event failed or the note is
						// gone, nothing changes, but the callback still runs.
						DM_Annot annot = success ? page.getAnnot(mNM) : null;
						if (annot != null) {
							// A selected note is deselected first, so the current annot never
							// refers to a removed note.
							if (annot == AppCore.getInstance().getReadModule().getReaderView().getDocument().getCurrentAnnot())
								AppCore.getInstance().getReadModule().getReaderView().getDocument().setCurrentAnnot(null, false);
							page.removedAnnot(annot, null);
							AppCore.getInstance().getReadModule().getReaderView().getDocument().setModified(true);
							if (addUndo)
								AppCore.getInstance().getReadModule().getReaderView().getDocument().addUndoItem(TA_UndoItem.this);
							refresh(annot.getBBox());
						}
						if (callback != null)
							callback.onEvent(event, success, error, page);
					}
				});
	}

	/**
	 * Posts a modify that gives the note mNM the old (useOld) or current values of this item.
	 */
	protected void postModify(final boolean useOld, final boolean addUndo, final DM_Event.EventCallback callback) {
		TA_ModifyEvent event = new TA_ModifyEvent(this);
		// The event carries the side to apply, matching the useOld passed to setProperties below.
		event.mUseOldValue = useOld;
		AppCore.getInstance().getReadModule().getToolManager().dispatchDeferredEvent(2, TYPE, event,
				AppCore.getInstance().getReadModule().getReaderView().getDocument(), new DM_Event.EventCallback() {
					@Override
					public void onEvent(DM_Event event, boolean success, int error, DM_Page page) {
						DM_Annot annot = success ? page.getAnnot(mNM) : null;
						if (annot != null) {
							// This copy is taken before setProperties, so the old box survives the
							// change. With the union below, a note moved from (100,700,120,680) to
							// (150,700,170,680) redraws x from 100 to 170, which clears the old
							// icon and draws the new one.
							DM_RectF dirty = new DM_RectF(annot.getBBox());
							annot.setProperties(TA_UndoItem.this, useOld);
							page.modifiedAnnot(annot, null);
							AppCore.getInstance().getReadModule().getReaderView().getDocument().setModified(true);
							if (addUndo)
								AppCore.getInstance().getReadModule().getReaderView().getDocument().addUndoItem(TA_UndoItem.this);
							dirty.union(annot.getBBox());
							refresh(dirty);
						}
						if (callback != null)
							callback.onEvent(event, success, error, page);
					}
				});
	}

	private void refresh(DM_RectF bbox) {
		PageView pageView = AppCore.getInstance().getReadModule().getReaderView().getPageView(mPageIndex);
		// Nothing is drawn when the page has no view.
		if (pageView == null)
			return;
		// The page box is turned into view coordinates in place before the margin is added.
		RectF rect = bbox.toRectF();
		AppCore.getInstance().getReadModule().getReaderView().hitTestPageRect(mPageIndex, rect);
		// the selection frame is drawn a little outside the icon
		rect.inset(-10, -10);
		// The grown box, for example 30 by 30 view pixels becoming 50 by 50, is rounded to
		// integers and re-rendered.
		pageView.renderRect(PdfUtil.rectFToRect(rect), true, false, null);
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public boolean undo() {
		// The base item undoes and redoes nothing; TA_ModifyUndoItem and TA_DeleteUndoItem
		// override these methods.
		return false;
	}

	@Override
	public boolean redo() {
		return false;
	}

	@Override
	public boolean redoForOOM() {
		return false;
	}
}
