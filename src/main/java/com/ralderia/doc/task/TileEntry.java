/*
 * Holds one rendered tile bitmap and its dirty flag, with two static helpers: one puts a mapped
 * rectangle's edges back in order, the other lets an attached doc view paint over the page view.
 */
package com.ralderia.doc.task;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * A rendered 512 pixel tile of a page view; dirty marks it for rendering again.
 */
class TileEntry {
	protected Bitmap bitmap;
	protected boolean dirty;

	protected TileEntry(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * Puts a rectangle mapped from page space back in order (left below right, top below bottom),
	 * whatever turn the page has.
	 */
	static void rotateRect(int rotation, RectF rect) {
		// RectF.sort swaps reversed edges, so (30, 0, 10, 5) becomes (10, 0, 30, 5); rotation
		// itself is never read.
		rect.sort();
	}

	/**
	 * Lets the doc view's draw listeners paint over a page view after its tiles.
	 */
	static void drawOverlay(PageViewImpl pageView, Canvas canvas) {
		if (pageView.docView != null)
			pageView.docView.drawPageOverlay(pageView, canvas);
	}
}
