/*
 * Records a typewriter annotation's values and replays an add, a delete or a modify against the
 * document. The set*Value methods fill the common fields through DM_UndoItem and add the font and
 * its size. postAdd, postDelete and postModify each wrap this item in an event and dispatch it
 * deferred through the tool manager. In the callback they update the page model, mark the document
 * modified and re-render the area that changed. Every callback does nothing when the dispatch
 * reports failure.
 */
package com.ralderia.annot.ft.typewriter;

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

import java.util.ArrayList;

/**
 * Undo item of a typewriter. Besides the common values it keeps the font, the earlier font, and
 * the text wrapped into lines as the document draws it (mComposedText for the current values,
 * mOldComposedText for the earlier ones).
 */
class TW_UndoItem extends DM_UndoItem {
	/**
	 * This is the handler name sent with every dispatch; it is the same string TypewriterHandler
	 * uses as its name.
	 */
	protected static final String TYPE = "FreeTextTypewriter";

	public String mFont;
	public float mFontSize;
	public String mOldFont;
	public float mOldFontSize;
	public ArrayList<String> mComposedText;
	public ArrayList<String> mOldComposedText;
	/**
	 * Holds the number of entries in mComposedText; TypewriterHandler sets it together with that
	 * list.
	 */
	public int mTextLineCount;

	@Override
	public void setCurrentValue(DM_Annot annot) {
		super.setCurrentValue(annot);
		// Other annotation kinds leave the font fields untouched, so the item keeps whatever
		// values they already had.
		if (annot instanceof TW_Annot) {
			mFont = ((TW_Annot) annot).getFont();
			mFontSize = ((TW_Annot) annot).getFontSize();
		}
	}

	@Override
	public void setOldValue(DM_Annot annot) {
		super.setOldValue(annot);
		if (annot instanceof TW_Annot) {
			mOldFont = ((TW_Annot) annot).getFont();
			mOldFontSize = ((TW_Annot) annot).getFontSize();
		}
	}

	@Override
	public void setCurrentValue(AnnotProperties properties) {
		super.setCurrentValue(properties);
		// Other property types leave the font fields as they were. TypewriterHandler.modify calls
		// setCurrentValue(annot) first, so a font that props does not supply stays the
		// annotation's own.
		if (properties instanceof TypewriterAttributes) {
			mFont = ((TypewriterAttributes) properties).getFontName();
			mFontSize = ((TypewriterAttributes) properties).getFontSize();
		}
	}

	/**
	 * Posts the add of the typewriter this item describes, from its current values, and puts the
	 * new annotation on the page.
	 */
	protected void postAdd() {
		TW_AddAnnotEvent event = new TW_AddAnnotEvent(this);
		AppCore.getInstance().getReadModule().getToolManager().dispatchDeferredEvent(2, TYPE, event,
				AppCore.getInstance().getReadModule().getReaderView().getDocument(), new DM_Event.EventCallback() {
					@Override
					public void onEvent(DM_Event event, boolean success, int error, DM_Page page) {
						if (!success)
							return;
						// The annotation is built from the current box, color and font.
						// setProperties with false then applies the rest of this item's current
						// values.
						TW_Annot annot = new TW_Annot(page, TYPE, mBBox, mColor, mFont, mFontSize);
						annot.setProperties(TW_UndoItem.this, false);
						// The page model receives the annotation before the document is marked
						// modified and the area is redrawn.
						page.addedAnnot(annot, null);
						AppCore.getInstance().getReadModule().getReaderView().getDocument().setModified(true);
						refresh(annot.getBBox());
					}
				});
	}

	/**
	 * Posts the delete of the typewriter mNM and takes it off the page.
	 */
	protected void postDelete() {
		TW_DeleteEvent event = new TW_DeleteEvent(this);
		AppCore.getInstance().getReadModule().getToolManager().dispatchDeferredEvent(2, TYPE, event,
				AppCore.getInstance().getReadModule().getReaderView().getDocument(), new DM_Event.EventCallback() {
					@Override
					public void onEvent(DM_Event event, boolean success, int error, DM_Page page) {
						if (!success)
							return;
						// The lookup is by mNM, so deleting an annotation that is already gone
						// does nothing.
						DM_Annot annot = page.getAnnot(mNM);
						if (annot == null)
							return;
						// The selection is cleared first, so the document does not keep a removed
						// annotation as its current one.
						if (annot == AppCore.getInstance().getReadModule().getReaderView().getDocument().getCurrentAnnot())
							AppCore.getInstance().getReadModule().getReaderView().getDocument().setCurrentAnnot(null, false);
						page.removedAnnot(annot, null);
						AppCore.getInstance().getReadModule().getReaderView().getDocument().setModified(true);
						refresh(annot.getBBox());
					}
				});
	}

	/**
	 * Posts a modify that gives the typewriter mNM the old (useOld) or current values of this item.
	 */
	protected void postModify(final boolean useOld) {
		TW_ModifyEvent event = new TW_ModifyEvent(this);
		event.mUseOldValue = useOld;
		AppCore.getInstance().getReadModule().getToolManager().dispatchDeferredEvent(2, TYPE, event,
				AppCore.getInstance().getReadModule().getReaderView().getDocument(), new DM_Event.EventCallback() {
					@Override
					public void onEvent(DM_Event event, boolean success, int error, DM_Page page) {
						if (!success)
							return;
						DM_Annot annot = page.getAnnot(mNM);
						if (annot == null)
							return;
						// The box is copied before the change. The redraw then covers both the old
						// and the new bounds, so a moved typewriter clears its old spot as well as
						// painting the new one.
						DM_RectF dirty = new DM_RectF(annot.getBBox());
						annot.setProperties(TW_UndoItem.this, useOld);
						page.modifiedAnnot(annot, null);
						AppCore.getInstance().getReadModule().getReaderView().getDocument().setModified(true);
						dirty.union(annot.getBBox());
						refresh(dirty);
					}
				});
	}

	private void refresh(DM_RectF bbox) {
		// Nothing is redrawn when there is no page view for mPageIndex.
		PageView pageView = AppCore.getInstance().getReadModule().getReaderView().getPageView(mPageIndex);
		if (pageView == null)
			return;
		// The page box becomes a RectF, and then an integer Rect for renderRect.
		RectF rect = bbox.toRectF();
		pageView.intersects(rect);
		pageView.renderRect(PdfUtil.rectFToRect(rect), true, false, null);
	}

	@Override
	public String getDescription() {
		return null;
	}

	/**
	 * The base item has no action of its own; each subclass decides which post method its undo and
	 * redo call.
	 */
	@Override
	public boolean undo() {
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
