/*
 * Highlight annotation holding its area both as rectangles and as quad points, four corners per
 * rectangle. setRectFs and setQuadPoints each rebuild one list from the other, so the two stay
 * matched, and clone copies the rects and rebuilds the points for the copy.
 */
package com.ralderia.annot.tm.highlight;

import android.graphics.PointF;
import android.graphics.RectF;

import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;

import java.util.ArrayList;

public class HLT_Annot extends DM_Annot {

	private final ArrayList<RectF> mRectFs;
	private final ArrayList<PointF> mQuadPoints;

	public HLT_Annot(DM_Page page, String type, DM_RectF rectF, int color) {
		super(page, type);

		this.setBBox(rectF);
		this.setColor(color);
		mRectFs = new ArrayList<RectF>();
		mQuadPoints = new ArrayList<PointF>();
	}

	@Override
	public void setProperties(AnnotProperties properties) {
		super.setProperties(properties);
	}

	public void setRectFs(ArrayList<RectF> rectFs) {
		mRectFs.clear();
		mQuadPoints.clear();
		mRectFs.addAll(rectFs);
		final int size = rectFs.size();
		// Corners go top-left, top-right, bottom-left, bottom-right; e.g. rect (10, 20, 30, 40)
		// gives (10,20), (30,20), (10,40), (30,40).
		for (int i = 0; i < size; i++) {
			final RectF rectF = rectFs.get(i);
			PointF ptl = new PointF(rectF.left, rectF.top);
			PointF ptr = new PointF(rectF.right, rectF.top);
			PointF pbl = new PointF(rectF.left, rectF.bottom);
			PointF pbr = new PointF(rectF.right, rectF.bottom);
			mQuadPoints.add(ptl);
			mQuadPoints.add(ptr);
			mQuadPoints.add(pbl);
			mQuadPoints.add(pbr);
		}
	}

	@Override
	public DM_Annot clone() {
		// The copy shares this annotation's page, type, box and handler.
		HLT_Annot annot = new HLT_Annot(mPage, mType, mRect, mColor);
		cloneAnnot(annot);
		annot.setAnnotHandler(mAnnotHandler);
		return annot;
	}

	/**
	 * Appends to the target's lists without clearing them, so it expects a freshly built
	 * annotation; the RectF objects themselves are shared.
	 */
	public void cloneAnnot(HLT_Annot annot) {
		int size = mRectFs.size();
		annot.mRectFs.addAll(mRectFs);
		for (int i = 0; i < size; i++) {
			final RectF rectF = mRectFs.get(i);
			PointF ptl = new PointF(rectF.left, rectF.top);
			PointF ptr = new PointF(rectF.right, rectF.top);
			PointF pbl = new PointF(rectF.left, rectF.bottom);
			PointF pbr = new PointF(rectF.right, rectF.bottom);
			annot.mQuadPoints.add(ptl);
			annot.mQuadPoints.add(ptr);
			annot.mQuadPoints.add(pbl);
			annot.mQuadPoints.add(pbr);
		}
	}

	public ArrayList<RectF> getRectFs() {
		return mRectFs;
	}

	public ArrayList<PointF> getQuadPoints() {
		return mQuadPoints;
	}

	public void setQuadPoints(ArrayList<PointF> quadPoints) {
		mQuadPoints.clear();
		mQuadPoints.addAll(quadPoints);
		mRectFs.clear();
		final int size = quadPoints.size();
		// Points are read in groups of four in the order setRectFs writes them; a trailing group
		// of fewer than four is ignored, e.g. 10 points give two rects.
		for (int i = 0; i < size / 4; i++) {
			PointF ptl = quadPoints.get(i * 4);
			PointF ptr = quadPoints.get(i * 4 + 1);
			PointF pbl = quadPoints.get(i * 4 + 2);
			PointF pbr = quadPoints.get(i * 4 + 3);
			float left;
			// Each edge takes the outer value of the two corners on that side, so a slanted quad
			// becomes a rect reaching those corners.
			if (ptl.x < pbl.x) {
				left = ptl.x;
			} else {
				left = pbl.x;
			}

			float top;
			if (ptl.y < ptr.y) {
				top = ptl.y;
			} else {
				top = ptr.y;
			}

			float right;
			if (ptr.x > pbr.x) {
				right = ptr.x;
			} else {
				right = pbr.x;
			}

			float bottom;
			if (pbl.y > pbr.y) {
				bottom = pbl.y;
			} else {
				bottom = pbr.y;
			}
			RectF rectF = new RectF(left, top, right, bottom);
			mRectFs.add(rectF);
		}
	}
}
