/*
 * Holds the touch points, pressures, event type and flag for one touch event, and reports back to
 * a callback once a result rectangle is set.
 */
package com.ralderia.module.signature;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.List;

class SG_TouchEvent extends SG_Event {

	public List<PointF> mPoint;
	public Rect mRect;
	public TouchCallback mCallBack;
	public List<Float> mPressure;
	public int mFlag;

	public SG_TouchEvent(List<PointF> point, int type, TouchCallback callBack, List<Float> pressure, int flag) {
		// The inherited page index starts at -1, and mRect stays empty until result() is called.
		mPageIndex = -1;
		mCallBack = callBack;
		mPoint = point;
		mType = type;
		mRect = new Rect();
		mPressure = pressure;
		mFlag = flag;
	}

	/**
	 * Does nothing when there is no callback; otherwise copies the float rectangle into the
	 * integer mRect and reports success with this event.
	 */
	public void result(RectF rect) {
		if (mCallBack != null) {
			mRect.set((int) rect.left, (int) rect.bottom, (int) (rect.right + .5), (int) (rect.top + .5));
			mCallBack.onResult(this, true);
		}
	}
}
