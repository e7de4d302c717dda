/*
 * Holds the bitmap and pen values in public fields. The caller chooses the event type, which is
 * passed straight to DM_Event.
 */
package com.ralderia.annot.ink;

import android.graphics.Bitmap;

import com.ralderia.doc.model.DM_Event;

/**
 * Hands the bitmap that live pressure-sensitive strokes are drawn into, with the pen color and
 * opacity, to the document.
 */
class IA_InitCanvasEvent extends DM_Event {

	public Bitmap mBitmap;
	public int mColor;
	public int mOpacity;

	public IA_InitCanvasEvent(Bitmap bitmap, int color, int opacity, int type) {
		super(type);
		mBitmap = bitmap;
		mColor = color;
		mOpacity = opacity;
	}

}
