/*
 * Holds one page's text geometry in two lists, one of single characters and one of text runs. The
 * ndk-prefixed methods fill the lists, and the lookup methods read them. Each CharInfo carries a
 * character box and two matrices whose product maps text space to page space, and its conversion
 * methods use that product. getCharIndexAtPoint hit-tests the character boxes, with an optional
 * tolerance. getAllRectsAfterCombine joins neighbouring runs through isAdjacent, and ndkClearInfo
 * empties both lists so the page can be refilled.
 */
package com.ralderia.doc.model;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

public class DM_TextPage {
	public static class TextRect {
		public DM_RectF rect;
		public String text;
		/**
		 * Run direction: runs are merged only when their values are equal, and gaps are measured
		 * along x for 0 or 1 and along y for any other value.
		 */
		public int direction;
	}

	public static class TextObject {
		public long mAddr;
		public Matrix mMatrix;
		public boolean mVert;
	}
	
	public static class CharInfo {
		/**
		 * Wraps addr, textMatrix and vert into a new TextObject owned by this character; in every
		 * conversion below, matrix is applied after textMatrix.
		 */
		public CharInfo(int unicode, float originX, float originY,
				DM_RectF charBox, Matrix matrix,
				long addr, Matrix textMatrix, boolean vert)
		{
			mUnicode = unicode;
			mOriginX = originX;
			mOriginY = originY;
			mCharBox = charBox;
			mMatrix = matrix;
			mTextObject = new TextObject();
			mTextObject.mAddr = addr;
			mTextObject.mMatrix = textMatrix;
			mTextObject.mVert = vert;
		}

		/**
		 * Maps two points lying 10 units apart along text-space x. Vertical text answers true when
		 * both land on the same page y (within 0.001), and other text answers true when both land
		 * on the same page x.
		 */
		public boolean originalOnVerticalLine() {
			PointF p1 = new PointF(10.0f, 10.0f);
			PointF p2 = new PointF(20.0f, 10.0f);
			textToPagePoint(p1);
			textToPagePoint(p2);
			if (mTextObject.mVert && Math.abs(p1.y - p2.y) < 0.001f)
				return true;
			if (!mTextObject.mVert && Math.abs(p1.x - p2.x) < 0.001f)
				return true;
			return false;
		}

		public boolean textToPagePoint(PointF p) {
			// postConcat applies the text-object matrix first and the character matrix second; the
			// point is changed in place and true is always returned.
			Matrix m = new Matrix();
			m.postConcat(mTextObject.mMatrix);
			m.postConcat(mMatrix);
			float[] pts = new float[] { p.x, p.y };
			m.mapPoints(pts);
			p.x = pts[0];
			p.y = pts[1];
			return true;
		}

		public boolean textToPageRect(RectF r) {
			Matrix m = new Matrix();
			m.postConcat(mTextObject.mMatrix);
			m.postConcat(mMatrix);
			// mapRect leaves top as the smaller y, so the swap puts the larger y in top, the order
			// getCharIndexAtPoint relies on when it widens top by adding.
			m.mapRect(r);
			float t = r.top;
			r.top = r.bottom;
			r.bottom = t;
			return true;
		}

		public boolean pageToTextPoint(PointF p) {
			Matrix m = new Matrix();
			m.postConcat(mTextObject.mMatrix);
			m.postConcat(mMatrix);
			Matrix inverse = new Matrix();
			// Inverts the same text-then-character product, so this reverses textToPagePoint.
			m.invert(inverse);
			float[] pts = new float[] { p.x, p.y };
			inverse.mapPoints(pts);
			p.x = pts[0];
			p.y = pts[1];
			return true;
		}

		public boolean pageToTextRect(RectF r) {
			Matrix m = new Matrix();
			m.postConcat(mTextObject.mMatrix);
			m.postConcat(mMatrix);
			Matrix inverse = new Matrix();
			m.invert(inverse);
			inverse.mapRect(r);
			float t = r.top;
			r.top = r.bottom;
			r.bottom = t;
			return true;
		}

		public int mUnicode;
		public float mOriginX;
		public float mOriginY;
		public DM_RectF mCharBox;
		public Matrix mMatrix;
		public TextObject mTextObject;
	}

	/**
	 * Indexes follow ndkAddChar order, and getCharInfo and getCharIndexAtPoint return positions in
	 * this list.
	 */
	private ArrayList<CharInfo> mCharList = new ArrayList<CharInfo>();
	private ArrayList<TextRect> mRectList = new ArrayList<TextRect>();

	protected void ndkClearInfo() {
		mCharList.clear();
		mRectList.clear();
	}

	protected void ndkAddChar(CharInfo charInfo) {
		// Whitespace keeps its slot in the list, so later indexes stay aligned, but its origin and
		// box are zeroed in the passed object itself.
		switch (charInfo.mUnicode) {
		case '\r':
		case ' ':
		case '\n':
		case '\t':
			charInfo.mOriginY = 0.0f;
			charInfo.mOriginX = 0.0f;
			charInfo.mCharBox.set(0.0f, 0.0f, 0.0f, 0.0f);
			break;
		}

		mCharList.add(charInfo);
	}

	protected void ndkAddRect(DM_RectF rect, String text, int direction) {
		TextRect r = new TextRect();
		r.rect = rect;
		r.text = text;
		r.direction = direction;
		mRectList.add(r);
	}

	/**
	 * Returns null past the end; a negative index reaches ArrayList.get and throws.
	 */
	public CharInfo getCharInfo(int index) {
		if (index >= mCharList.size())
			return null;

		return mCharList.get(index);
	}

	/**
	 * Returns the first character whose box holds the point. Failing that, it returns the closest
	 * character whose box, widened by half the tolerance on each side, holds it. Returns -1 when
	 * neither exists.
	 */
	public int getCharIndexAtPoint(PointF pageXY, float tolerance_x,
			float tolerance_y) {
		int rtIndex = -1;
		int index = 0;
		float min_left_right = 5000.0f, min_top_bottom = 5000.0f;
		DM_RectF rect0 = new DM_RectF();
		DM_RectF rect1 = new DM_RectF();

		while (index < mCharList.size()) {
			CharInfo charinfo = mCharList.get(index);
			rect0.set(charinfo.mCharBox);

			// An exact hit ends the scan at once, so index names this character and any tolerance
			// candidates are dropped.
			if (rect0.contains(pageXY.x, pageXY.y)) {
				break;
			} else if (tolerance_x > 0.0f || tolerance_y > 0.0f) {
				float l_r, t_b;
				rect1.left = rect0.left - tolerance_x / 2;
				rect1.right = rect0.right + tolerance_x / 2;
				rect1.top = rect0.top + tolerance_y / 2;
				rect1.bottom = rect0.bottom - tolerance_y / 2;
				if (rect1.contains(pageXY.x, pageXY.y)) {
					// Distance to the nearer vertical edge: with a box from 0 to 10, x=12 and
					// tolerance_x 6, the widened right edge is 13, so the point qualifies with l_r
					// = 2.
					l_r = Math.abs(pageXY.x - rect0.left) < Math.abs(pageXY.x
							- rect0.right) ? (pageXY.x - rect0.left) : (pageXY.x - rect0.right);
					l_r = Math.abs(l_r);
					t_b = Math.abs(pageXY.y - rect0.bottom) < Math.abs(pageXY.y
							- rect0.top) ? (pageXY.y - rect0.bottom) : (pageXY.y - rect0.top);
					t_b = Math.abs(t_b);

					// The starting minimums of 5000 mean a candidate is kept only when its summed
					// edge distance is below 10000; on a tie, the earlier character stays.
					if ((l_r + t_b) < (min_left_right + min_top_bottom)) {

						min_left_right = l_r;
						min_top_bottom = t_b;
						rtIndex = index;
					}

				}
			}

			index++;
		}
		
		// The end of the list is reached only without an exact hit, so the best tolerance match
		// (or -1) is returned.
		if (index >= mCharList.size()) {
			return rtIndex;
		} else {
			return index;
		}
	}

	/**
	 * Each entry gets a new TextRect and a new DM_RectF, so the merging done by
	 * getAllRectsAfterCombine never alters mRectList.
	 */
	public ArrayList<TextRect> getAllRects() {
		ArrayList<TextRect> list = new ArrayList<TextRect>();
		int count = mRectList.size();
		for (int i = 0; i < count; i++) {
			TextRect r = new TextRect();
			r.rect = new DM_RectF(mRectList.get(i).rect);
			r.text = mRectList.get(i).text;
			r.direction = mRectList.get(i).direction;
			list.add(r);
		}

		return list;
	}

	/**
	 * Walks the runs in list order and grows r0 over each following run that shares its direction
	 * and passes isAdjacent. It emits r0 when the chain breaks or the list ends.
	 */
	public ArrayList<TextRect> getAllRectsAfterCombine() {
		ArrayList<TextRect> list = getAllRects();
		ArrayList<TextRect> checklist = new ArrayList<TextRect>();
		
		int i = 0;
		while (i < list.size()) {
			TextRect r0 = list.get(i);

			if (i == list.size() - 1) {
				checklist.add(r0);
				break;
			}

			int j = i + 1;
			while (j < list.size()) {
				TextRect r1 = list.get(j);
				DM_RectF rect0 = r0.rect;
				DM_RectF rect1 = r1.rect;

				if (r0.direction != r1.direction) {
					checklist.add(r0);
					break;
				}

				// Directions 0 and 1 are tested along x, all others along y, with a 4-unit
				// alignment tolerance and a gap of at most 15.
				if (!isAdjacent(rect0, rect1, 4.0f, 15.0f,
						r0.direction == 0 || r0.direction == 1 ? 0 : 1)) {
					checklist.add(r0);
					break;
				}

				// Later runs are compared with this grown box, not with the previous run alone.
				rect0.union(rect1);
				r0.rect = rect0;
				r0.text = r0.text + r1.text;
				j++;
			}

			// the group merged up to the end of the list is still pending
			if (j >= list.size())
				checklist.add(r0);

			// The run that broke the chain starts the next group.
			i = j;
		}
		
		return checklist;
	}

	/**
	 * Returns false for null rects, negative limits or a direction other than 0 or 1; containment
	 * counts as adjacent.
	 */
	boolean isAdjacent(DM_RectF rect0, DM_RectF rect1, float tolerance,
			float maxInterval, int direction) {
		if (rect0 == null || rect1 == null || tolerance < 0
				|| maxInterval < 0 || (direction != 0 && direction != 1)) {
			return false;
		}

		if (rect0.contains(rect1) || rect1.contains(rect0))
			return true;
		
		float top0, bottom0, top1, bottom1, height0, height1;
		float left0, right0, left1, right1;
		if (direction == 0) {
			top0 = rect0.top;
			bottom0 = rect0.bottom;
			top1 = rect1.top;
			bottom1 = rect1.bottom;
			height0 = rect0.height();
			height1 = rect1.height();
			left0 = rect0.left;
			left1 = rect1.left;
			right0 = rect0.right;
			right1 = rect1.right;
		} else {
			// direction 1 swaps the axes
			top0 = rect0.left;
			bottom0 = rect0.right;
			top1 = rect1.left;
			bottom1 = rect1.right;
			height0 = rect0.width();
			height1 = rect1.width();
			left0 = rect0.bottom;
			left1 = rect1.bottom;
			right0 = rect0.top;
			right1 = rect1.top;
		}

		// Centres on the cross axis must differ by at most tolerance and sizes by at most twice
		// that: with tolerance 4, heights 10 and 17 fail.
		if (!(Math.abs((top0 + bottom0) / 2 - (top1 + bottom1) / 2) <= tolerance
				&& Math.abs(height0 - height1) <= tolerance * 2))
			return false;

		// right: end of the first rect, left: start of the following one
		float left, right;

		// Whichever rect starts first supplies the end, and the other supplies the start.
		if (left0 <= left1) {
			right = right0;
			left = left1;
		} else {
			right = right1;
			left = left0;
		}

		// overlapping rects have no gap between them
		float mininterval = ((left0 > right1 || left1 > right0) ? left : right)
				- right;

		return Math.abs(mininterval) <= maxInterval;
	}
}
