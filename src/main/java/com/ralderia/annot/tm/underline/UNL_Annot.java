/*
 * Underline annotation model that keeps three views of the same geometry: a flat list of corner
 * points, quads grouped from every four of those points, and one bounding rectangle per quad.
 * addPoints and setCoords rebuild all three from a flat list. setRectFs and setQuadPoints replace
 * only their own list, so callers that use them set both. mRectCount follows the rectangle list
 * wherever the rectangles are rebuilt.
 */
package com.ralderia.annot.tm.underline;

import com.ralderia.annot.tm.Quad;
import android.graphics.PointF;
import android.graphics.RectF;

import com.ralderia.annot.tm.QuadPointsProvider;
import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;

import java.util.ArrayList;

public class UNL_Annot extends DM_Annot {

	private ArrayList<RectF> mRectFs;
	private ArrayList<Quad> mQuadPoints;
	private ArrayList<PointF> mCoords;

	public int mRectCount;

	/**
	 * This constructor starts with empty rect, quad and coord lists.
	 */
	public UNL_Annot(DM_Page page, String type) {
		super(page, type);
		mRectFs = new ArrayList<RectF>();
		mQuadPoints = new ArrayList<Quad>();
		mCoords = new ArrayList<PointF>();
	}

    @Override
    public void setProperties(AnnotProperties prop) {
        super.setProperties(prop);
        QuadPointsProvider quadPointsProvider = QuadPointsProvider.class.cast(prop);
        ArrayList<PointF> coords = quadPointsProvider.getQuadPoints2();
        addPoints(coords);
    }

    public UNL_Annot(DM_Page page, String type, DM_RectF rect, int color) {
		super(page, type);
		this.setBBox(rect);
		this.setColor(color);
		setSubject(type);
		mRectFs = new ArrayList<RectF>();
		mQuadPoints = new ArrayList<Quad>();
		mCoords = new ArrayList<PointF>();
	}

	public void setRectFs(ArrayList<RectF> rects) {
		mRectFs.clear();

		final int len = rects.size();
		for (int i = 0; i < len; i++) {
			RectF rect = new RectF();
			rect.set(rects.get(i));

			mRectFs.add(rect);
		}
		// Keeps mRectCount equal to the list size so getRectFByIndex bounds correctly.
		mRectCount = mRectFs.size();
	}

	/**
	 * The copy keeps the page, type, bounding box, color, handler and deep-copied rectangles. Its
	 * quads and coords start empty.
	 */
	public DM_Annot clone() {
		UNL_Annot annot = new UNL_Annot(mPage, mType, mRect, mColor);
		annot.mRectFs = cloneRectFs(mRectFs);
		annot.mRectCount = annot.mRectFs.size();
		annot.setAnnotHandler(mAnnotHandler);
		return annot;
	}

	public ArrayList<RectF> cloneRectFs(ArrayList<RectF> rects) {
		ArrayList<RectF> rectFs = new ArrayList<RectF>();
		final int len = rects.size();
		for (int i = 0; i < len; i++) {
			RectF rect = new RectF();
			rect.set(rects.get(i));

			rectFs.add(rect);
		}
		return rectFs;
	}

	public ArrayList<RectF> getRectFs() {
		return mRectFs;
	}

	public RectF getRectFByIndex(int i) {

		// An index at or past mRectCount returns null instead of throwing. A negative index still
		// reaches the list.
		if (i >= mRectCount) {
			return null;
		}

		return mRectFs.get(i);
	}

	/**
	 * Corners map in order to top-left, top-right, bottom-left and bottom-right. The box takes the
	 * outermost x and y of the matching corners. For example, (10,20), (50,20), (10,30) and
	 * (50,30) give RectF(10,20,50,30). mRectCount is not updated here; addPoints does it after the
	 * loop.
	 */
	public void addQuadPoints(PointF t1, PointF b1, PointF t2, PointF b2) {
		Quad quadPoints = new Quad();
		quadPoints.topLeft = t1;
		quadPoints.topRight = b1;
		quadPoints.bottomLeft = t2;
		quadPoints.bottomRight = b2;

		float left = t1.x < t2.x ? t1.x : t2.x;
		float top = t1.y < b1.y ? t1.y : b1.y;
		float right = b1.x > b2.x ? b1.x : b2.x;
		float bottom = t2.y > b2.y ? t2.y : b2.y;

		RectF rect = new RectF(left,top,right,bottom);
		mRectFs.add(rect);
		mQuadPoints.add(quadPoints);
	}

	/**
	 * The list size must be a multiple of four, since each pass reads entries i to i+3. The points
	 * are copied before grouping, so the quads do not share objects with coords.
	 */
	public void addPoints(ArrayList<PointF> coords) {
		mQuadPoints.clear();
		mCoords.clear();
		mRectFs.clear();
		mCoords.addAll(coords);
		final int pointsSize = coords.size();
		for (int i = 0; i < pointsSize; i = i + 4) {
			PointF t1 = new PointF();
			t1.set(coords.get(i));
			PointF b1 = new PointF();
			b1.set(coords.get(i + 1));
			PointF t2 = new PointF();
			t2.set(coords.get(i + 2));
			PointF b2 = new PointF();
			b2.set(coords.get(i + 3));
			addQuadPoints(t1, b1, t2, b2);
		}
		mRectCount = mRectFs.size();
	}

	/**
	 * Only the quad list is replaced, with copied corners. Rectangles, mRectCount and mCoords keep
	 * their old values.
	 */
	public void setQuadPoints(ArrayList<Quad> points) {

		int len = points.size();
		mQuadPoints.clear();
		for (int i = 0; i < len; i++) {
			PointF t0 = new PointF();
			PointF t1 = new PointF();
			PointF t2 = new PointF();
			PointF t3 = new PointF();
			t0.set(points.get(i).topLeft);
			t1.set(points.get(i).topRight);
			t2.set(points.get(i).bottomLeft);
			t3.set(points.get(i).bottomRight);
			Quad quadPoints = new Quad();
			quadPoints.topLeft = t0;
			quadPoints.topRight = t1;
			quadPoints.bottomLeft = t2;
			quadPoints.bottomRight = t3;
			mQuadPoints.add(quadPoints);
		}
	}

	public ArrayList<Quad> getQuadPoints() {
		return mQuadPoints;
	}

	/**
	 * Rebuilds the flat list from the current quads into the same internal list and returns it, so
	 * the caller gets the live list.
	 */
	public ArrayList<PointF> getCoords() {
		mCoords.clear();
		for (Quad item : mQuadPoints) {
			mCoords.add(item.topLeft);
			mCoords.add(item.topRight);
			mCoords.add(item.bottomLeft);
			mCoords.add(item.bottomRight);
		}
		return mCoords;
	}

	/**
	 * The quads and rectangles are rebuilt here. Trailing points that do not make a full group of
	 * four are ignored.
	 */
	public void setCoords(ArrayList<PointF> coords) {
		this.mCoords.clear();
		this.mCoords.addAll(coords);
		mRectFs.clear();
		mQuadPoints.clear();
		final int size = mCoords.size();
		// Integer division drops leftovers. For example, 9 points give 2 quads and rectangles.
		// Unlike addPoints, these quads share PointF objects with mCoords.
		for (int i = 0; i < size / 4; i++) {
			PointF t1 = mCoords.get(i * 4);
			PointF b1 = mCoords.get(i * 4 + 1);
			PointF t2 = mCoords.get(i * 4 + 2);
			PointF b2 = mCoords.get(i * 4 + 3);
			Quad quadPoints = new Quad();
			quadPoints.topLeft = t1;
			quadPoints.topRight = b1;
			quadPoints.bottomLeft = t2;
			quadPoints.bottomRight = b2;
			mQuadPoints.add(quadPoints);

			float left = t1.x < t2.x ? t1.x : t2.x;
			float top = t1.y < b1.y ? t1.y : b1.y;
			float right = b1.x > b2.x ? b1.x : b2.x;
			float bottom = t2.y > b2.y ? t2.y : b2.y;
			RectF rect = new RectF(left,top,right,bottom);
			mRectFs.add(rect);
		}
		mRectCount = mRectFs.size();
	}
}
