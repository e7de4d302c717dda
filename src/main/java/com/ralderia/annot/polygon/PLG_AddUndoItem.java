/*
 * Undoes and redoes a polygon, polyline or cloud add by posting deferred create or delete events
 * to the tool manager, then finishing the page work in their callbacks. postAdd and postDelete are
 * static and take any PLG_UndoItem, so the delete undo item reuses them with the roles swapped.
 * Each returns true as soon as the event is posted. The page model, the modified flag and the
 * redraw change only later, and only when the callback reports success. refresh redraws the
 * affected box on the page's view.
 */
package com.ralderia.annot.polygon;

import android.graphics.RectF;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;

/**
 * Undo item of an added polygon, polyline or cloud: undo deletes it, redo creates it again from the
 * current values saved here.
 */
class PLG_AddUndoItem extends PLG_UndoItem
{
	private static final long serialVersionUID = 1L;

	@Override
	public boolean undo()
	{
		return postDelete(this);
	}

	@Override
	public boolean redo()
	{
		return postAdd(this);
	}

	@Override
	public boolean redoForOOM()
	{
		return redo();
	}

	/**
	 * Posts the add of the annotation that the item's current values describe.
	 */
	static boolean postAdd(final PLG_UndoItem item)
	{
		PLG_AddEvent event = new PLG_AddEvent(item);
		AppCore.getInstance().getReadModule().getToolManager().dispatchDeferredEvent(2, item.mType, event,
				AppCore.getInstance().getReadModule().getReaderView().getDocument(), new DM_Event.EventCallback() {
					@Override
					public void onEvent(DM_Event event, boolean success, int errCode, DM_Page page) {
						if (!success)
							return;
						// The new annotation takes its type from item.mType and its values from
						// the item's current set, since false asks for current rather than old
						// values.
						PLG_Annot annot = new PLG_Annot(page, item.mType);
						annot.setProperties(item, false);
						page.addedAnnot(annot, null);
						AppCore.getInstance().getReadModule().getReaderView().getDocument().setModified(true);
						refresh(item.mPageIndex, annot.getBBox());
					}
				});
		return true;
	}

	/**
	 * Posts the delete of the annotation item.mNM.
	 */
	static boolean postDelete(final PLG_UndoItem item)
	{
		PLG_DeleteEvent event = new PLG_DeleteEvent(item);
		AppCore.getInstance().getReadModule().getToolManager().dispatchDeferredEvent(2, item.mType, event,
				AppCore.getInstance().getReadModule().getReaderView().getDocument(), new DM_Event.EventCallback() {
					@Override
					public void onEvent(DM_Event event, boolean success, int errCode, DM_Page page) {
						if (!success)
							return;
						// The annotation is looked up by item.mNM when the callback runs; if it is
						// already gone, nothing is changed or redrawn.
						DM_Annot annot = page.getAnnot(item.mNM);
						if (annot == null)
							return;
						// A selected annotation is deselected before removal, so the document
						// never keeps as current an annotation that has left the page.
						if (annot == AppCore.getInstance().getReadModule().getReaderView().getDocument().getCurrentAnnot())
							AppCore.getInstance().getReadModule().getReaderView().getDocument().setCurrentAnnot(null, false);
						page.removedAnnot(annot, null);
						AppCore.getInstance().getReadModule().getReaderView().getDocument().setModified(true);
						// The removed annotation object still gives the box to redraw.
						refresh(item.mPageIndex, annot.getBBox());
					}
				});
		return true;
	}

	static void refresh(int pageIndex, DM_RectF bbox)
	{
		PageView pageView = AppCore.getInstance().getReadModule().getReaderView().getPageView(pageIndex);
		// A page that has no view has nothing to redraw, so it is skipped.
		if (pageView == null)
			return;
		RectF rectF = bbox.toRectF();
		pageView.intersects(rectF);
		pageView.renderRect(PdfUtil.rectFToRect(rectF), true, false, null);
	}
}
