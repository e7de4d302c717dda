/*
 * Specializes LineAnnotHandler for drawing on the view. For the current "Line" annotation it
 * recomputes the on-page rectangle, moved by the drag offset from the down point to the last point
 * and shaped by the current hit mode and index. It then pushes that rectangle to the property bar
 * helper and, while the bar is showing, to the bar itself.
 */
package com.ralderia.annot.line;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.view.annot.AnnotRectUtil;

/**
 * <b>NOTE:</b> Handles DimensionLine annotations: keeps the property bar<br>
 *  in step with the selected annotation while it is being changed.
 */
class LineDimensionHandler extends LineAnnotHandler {

	public LineDimensionHandler(LineArrowGeometry helper) {
		super(helper);
	}

	@Override
	public void drawOnView(DocView docView, Canvas canvas) {
		DM_Annot annot = docView.getDocument().getCurrentAnnot();

		if (annot == null || !annot.getType().equals("Line"))
			return;
		
		int pageIndex = annot.getPage().getPageIndex();
		PageView pv = docView.getPageView(pageIndex);
		
		// A page without a view gets no update.
		if (pv == null)
			return;
		
		// The single case of hit mode 1 with hit index -1 leaves the rectangle and property bar
		// untouched.
		if (!(mHitMode == 1 && mHitIndex == -1)) {
			// The offset is the last point minus the down point, so a down point of (10,10) and a
			// last point of (25,4) move by (15,-6).
			RectF rf = AnnotRectUtil.getTransformedAnnotRect(pv,
					annot,
					mHitMode,
					mHitIndex,
					mLastPoint.x - mDownPoint.x,
					mLastPoint.y - mDownPoint.y);
			
			docView.isRectInPage(pv.getPageIndex(), rf);
			mPropertyBarHelper.updateRect(rf);
			
			// The helper always gets the new rectangle, but the bar is moved only while it is
			// visible.
			if( mPropertyBar.isShowing())
				mPropertyBar.setRect(rf);
		}
	}

}
