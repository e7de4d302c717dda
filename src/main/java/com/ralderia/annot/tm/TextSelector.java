/*
 * Turns a range of character indices on a page into a selection: the chosen indices, one merged
 * rectangle and span per text line, and the overall bounds. selectChar and extendSelection set the
 * hit rectangle and call selectRange, which rebuilds that state from the page's char boxes.
 * getSelectedText reads the indices back into a string and caches it for getText.
 */
package com.ralderia.annot.tm;

import android.graphics.RectF;

import com.ralderia.app.logger.AppLog;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_TextPage;

import java.util.ArrayList;

public class TextSelector {
	private RectF rect = new RectF();
	private float tolerance = 10f;
	private int endIndex = -1;
	private int startIndex = -1;
	private final RectF bounds = new RectF();
	private final ArrayList<RectF> rects = new ArrayList<>();
	private ArrayList<Integer> charIndices = new ArrayList<>();
	private String text;
	public ArrayList<TextSpan> spans = new ArrayList<>();

	public void reset() {
		startIndex = endIndex = -1;
		bounds.setEmpty();
		rects.clear();
		charIndices.clear();
		spans.clear();
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}

	public void setRect(RectF mRect) {
		rect.set(mRect);
	}

	public RectF getRect() {
		return rect;
	}

	public void selectChar(DM_Page page, int charIndex, RectF rect) {
		this.rect.set(rect);
		selectRange(page, charIndex, charIndex);
	}

	/**
	 * The existing start index is the anchor, and this char becomes the anchor only when none is
	 * set, so dragging grows the range from a fixed point.
	 */
	public void extendSelection(DM_Page page, int charIndex,RectF rect) {
		this.rect.set(rect);

		if (startIndex < 0) {
			startIndex = charIndex;
		}

		selectRange(page, startIndex, charIndex);
	}

	public String getSelectedText(DM_Page page) {
		if (page == null) {
			return "";
		}
		StringBuffer buffer = new StringBuffer();

		final int size = charIndices.size();
		for (int i = 0; i < size; i++) {
			DM_TextPage.CharInfo charInfo =  page.getTextPage().getCharInfo(charIndices.get(i));
			if (charInfo != null) {
				buffer.append((char) charInfo.mUnicode);
			}
		}
		text =  buffer.toString();
		return text;
	}

	public RectF getBounds() {
		return bounds;
	}

	public ArrayList<RectF> getRects() {
		return rects;
	}

	public void selectRange(DM_Page page, int start, int end) {
		if (page == null) {
			return;
		}

		if (start == end && start == -1) {
			return;
		}

		if (start == -1) {
			return;
		}

		// The indices are stored before the swap below, so they keep the drag order while the loop
		// runs from low to high.
		this.startIndex = start;
		this.endIndex = end;


		int mIndex;
		float x0, y0;
		if (end < start) {
			mIndex = end;
			end = start;
			start = mIndex;
		}

		rects.clear();
		spans.clear();

		charIndices.clear();

		// rectangle of the line currently being collected
		RectF lineRect = null;
		boolean isVertical = false;
		x0 = 0;
		y0 = 0;

		for ( mIndex = start; mIndex <= end; mIndex++ ) {

			DM_TextPage.CharInfo charInfo = page.getTextPage().getCharInfo(mIndex);

			if (charInfo == null) {
				continue;
			}

			RectF bInfo = charInfo.mCharBox.toRectF();
			isVertical = charInfo.originalOnVerticalLine();

			// The first char found opens the first line and resets the bounds to its box, and a
			// one-char selection also stores its line at once.
			if (mIndex == start || lineRect == null) {
				charIndices.add(mIndex);
				bounds.set(bInfo);

				if (start == end) {
					rects.add(bInfo);

					TextSpan span = new TextSpan();
					span.start = start;
					span.end = end;
					span.vertical = isVertical;
					spans.add(span);

				}

				lineRect = bInfo;

				x0 = charInfo.mOriginX;
				y0 = charInfo.mOriginY;

				continue;
			}

			// chars with a zero box coordinate, or lying on the selection rect, are taken
			if ((bInfo.left == 0 || bInfo.right == 0 || bInfo.top == 0 || bInfo.bottom == 0)
					|| intersects(rect, bInfo) || overlaps(bInfo, rect, isVertical)) {

				charIndices.add(mIndex);

				// A zero-width or zero-height box is kept as an index but adds no area, and if it
				// is the last char the open line is closed here.
				if (bInfo.left == bInfo.right || bInfo.top == bInfo.bottom) {
					if (mIndex == end) {
						addLine(lineRect, start, end, isVertical);

						break;
					} else {
						continue;
					}
				}

				// a changed origin means the char starts a new line
				if ((isVertical && charInfo.mOriginX != x0)
						|| (!isVertical && charInfo.mOriginY != y0)) {
					addLine(lineRect, start, end, isVertical);

					lineRect = bInfo;
				} else {
					mergeRect(lineRect, bInfo);
				}

				// E.g. chars 5 to 7 on one line: 5 opens the line, 6 and 7 are merged, and 7
				// closes it, giving one rect and one span.
				if (mIndex == end) {
					mergeRect(lineRect, bInfo);

					addLine(lineRect, start, end, isVertical);
				}

				x0 = charInfo.mOriginX;
				y0 = charInfo.mOriginY;

			} else {
				AppLog.debug("suyu", "TextSelector: out of rect , index "+mIndex);
			}
		}

		// Closes a line left open, such as when the last char was skipped; the identity check
		// stops a line already stored last from being added twice.
		if (lineRect != null && (rects.isEmpty() || rects.get(rects.size() - 1) != lineRect)) {
			addLine(lineRect, start, end, isVertical);
		}
	}

	/** Stores a finished line's rect and its span, and grows the bounds to cover it. */
	private void addLine(RectF lineRect, int start, int end, boolean isVertical) {
		rects.add(lineRect);
		mergeRect(bounds, lineRect);

		TextSpan span = new TextSpan();
		span.start = start;
		span.end = end;
		span.vertical = isVertical;
		spans.add(span);
	}

	/**
	 * Grows bounds to cover rect, taking top as the larger y and bottom as the smaller, as in page
	 * space where y rises upward.
	 */
	private void mergeRect(RectF bounds, RectF rect) {
		if(rect.left < bounds.left) {
			bounds.left = rect.left;
		}

		if(rect.right > bounds.right) {
			bounds.right = rect.right;
		}

		if(rect.bottom < bounds.bottom) {
			bounds.bottom = rect.bottom;
		}

		if(rect.top > bounds.top) {
			bounds.top = rect.top;
		}
	}

	public class TextSpan {
		int start;
		int end;
		boolean vertical;

		public int getStart() {
			return start;
		}

		public int getCharIndex() {
			return getStart();
		}

	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	private boolean intersects(final RectF a, final RectF b) {
		// Compares doubled centre distances with summed sizes on each axis; e.g. x ranges 0..10
		// and 8..20 give 18 < 22, so they overlap.
		return Math.abs((a.left + a.right) - (b.left + b.right)) < (a.right - a.left + b.right - b.left)
				&& Math.abs((a.top + a.bottom) - (b.top + b.bottom)) < (a.top - a.bottom + b.top - b.bottom);
	}

	private boolean overlaps(final RectF a, final RectF b, boolean originalOnVerticalLine) {
		// Vertical text needs only its x range to overlap; horizontal text needs its y range to
		// overlap the rect, with the rect's top raised by tolerance.
		if (originalOnVerticalLine) {
			return a.right > b.left && a.left < b.right;
		} else {
			return a.bottom < b.top + tolerance && a.top > b.bottom;
		}
	}
}
