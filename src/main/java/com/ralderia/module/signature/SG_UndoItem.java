/*
 * Stores a signature bitmap and its bounds as an undo entry, keeping a copy with the red and blue
 * channels exchanged. Plain undo and redo do nothing here. The stored copy is replayed only
 * through the out-of-memory redo path, which wraps this item in a sign event and posts it to the
 * signature tool. result() frees the copy.
 */
package com.ralderia.module.signature;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.ralderia.app.AppCore;
import com.ralderia.doc.model.DM_UndoItem;

class SG_UndoItem extends DM_UndoItem {
	private static final long serialVersionUID = 1L;
	public Bitmap mBitmap;
	public int mWidth;
	public int mHeight;
	public RectF mRect;

	public SG_UndoItem(Bitmap bitmap, RectF rect) {
		super();
		mWidth = bitmap.getWidth();
		mHeight = bitmap.getHeight();
		changeColor(bitmap);
		mRect = new RectF(rect.left, rect.bottom, rect.right, rect.top);
	}

	// Swaps the red and blue channels of every non-transparent pixel
	private void changeColor(Bitmap bitmap) {
		// An OutOfMemoryError leaves mBitmap null, so result() and any consumer of this item must
		// handle a missing copy.
		try{
			int[] pixels = new int[mWidth * mHeight];
			int alpha;
			bitmap.getPixels(pixels, 0, mWidth, 0, 0, mWidth, mHeight);
			for (int i = 0; i < pixels.length; i++) {
				// Only the exact value 0 is skipped, so a pixel with zero alpha but non-zero
				// colour bits is still swapped.
				if (pixels[i] != 0) {
					alpha = Color.alpha(pixels[i]);
					pixels[i] = Color.argb(alpha, Color.blue(pixels[i]), Color.green(pixels[i]), Color.red(pixels[i]));
				}
			}
			mBitmap = Bitmap.createBitmap(pixels, mWidth, mHeight, Bitmap.Config.ARGB_8888);
		}catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	/**
	 * Can be called more than once: the null and isRecycled checks skip a bitmap that is already
	 * released.
	 */
	public void result() {
		if(mBitmap != null && !mBitmap.isRecycled())
			mBitmap.recycle();
		mBitmap = null;
	}

	@Override
	public String getDescription() {
		return null;
	}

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
		// The event is built from this item, so it carries the swapped copy, which is null if the
		// copy ran out of memory.
		SG_SignEvent event = new SG_SignEvent(this);
		AppCore.getInstance().getReadModule().getToolManager().postEvent(1, "SignatureTool", event,
		        AppCore.getInstance().getReadModule().getDocManager().getCurrentDocId(), null);	
		return false;
	}

}
