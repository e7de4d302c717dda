/*
 * Reverses and reapplies a polygon, polyline or cloud change by posting one deferred modify event.
 * Its callback applies either the item's old or its current values to the annotation found by mNM.
 * The method returns before the change happens.
 */
package com.ralderia.annot.polygon;

import com.ralderia.app.AppCore;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;

/**
 * Undo item of a changed polygon, polyline or cloud: undo applies the old values, redo the current
 * ones.
 */
class PLG_ModifyUndoItem extends PLG_UndoItem
{
	private static final long serialVersionUID = 1L;

	/**
	 * useOld is true for undo and false for redo. It goes both onto the event and into
	 * setProperties, so the document side and the page model use the same set of values.
	 */
	private boolean post(final boolean useOld)
	{
		PLG_ModifyEvent event = new PLG_ModifyEvent(this);
		event.mUseOldValue = useOld;
		AppCore.getInstance().getReadModule().getToolManager().dispatchDeferredEvent(2, mType, event,
				AppCore.getInstance().getReadModule().getReaderView().getDocument(), new DM_Event.EventCallback() {
					@Override
					public void onEvent(DM_Event event, boolean success, int errCode, DM_Page page) {
						if (!success)
							return;
						DM_Annot annot = page.getAnnot(mNM);
						// If the annotation is no longer on the page, the change is dropped and
						// nothing is redrawn.
						if (annot == null)
							return;
						// The box is copied before the change so the redraw covers both extents.
						// For example, a shape moved from x 10–20 to x 30–40 is redrawn over x
						// 10–40.
						DM_RectF dirty = new DM_RectF(annot.getBBox());
						annot.setProperties(PLG_ModifyUndoItem.this, useOld);
						page.modifiedAnnot(annot, null);
						AppCore.getInstance().getReadModule().getReaderView().getDocument().setModified(true);
						dirty.union(annot.getBBox());
						PLG_AddUndoItem.refresh(mPageIndex, dirty);
					}
				});
		return true;
	}

	@Override
	public boolean undo()
	{
		return post(true);
	}

	@Override
	public boolean redo()
	{
		return post(false);
	}

	@Override
	public boolean redoForOOM()
	{
		return redo();
	}
}
