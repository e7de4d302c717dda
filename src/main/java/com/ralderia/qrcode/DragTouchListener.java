/*
 * Drags a view inside an AbsoluteLayout with one finger. The view stays hidden until a touch goes
 * down, then follows each move of the captured pointer as this listener writes the caller's layout
 * params and calls requestLayout. On up or cancel it is hidden again and parked by snapToCorner.
 * When a DragCallback is set, it hears onDragStart on every touch event, and onDragEnd with the
 * down and last raw points after a drag.
 */
package com.ralderia.qrcode;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsoluteLayout;

public class DragTouchListener implements View.OnTouchListener {

	private View target;
	private Rect bounds;
	private AbsoluteLayout.LayoutParams params;

	private Interpolator interpolator;

	/**
	 * Subtracted from the clamped top to turn a raw screen y into the layout's y; for example, top
	 * 500 with offset 80 gives params.y 420.
	 */
	private int verticalOffset;
	private int touchSlop;

	private float downRawX;
	private float downRawY;

	private int pointerId;

	private boolean moved;
	private int leftInset, topInset, rightInset, bottomInset;

	public DragTouchListener(Context context, Rect bounds, View target,
			AbsoluteLayout.LayoutParams layoutParams, int verticalOffset, int edgeInset) {
		this.bounds = bounds;
		this.target = target;
		this.params = layoutParams;
		this.verticalOffset = verticalOffset;
		this.interpolator = new DecelerateInterpolator();
		this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		// The bottom margin is four times the others: with edgeInset 10 the target keeps 10 px
		// from the left, top and right edges and 40 px from the bottom.
		bottomInset = 4 * edgeInset;
		leftInset = edgeInset;
		rightInset = edgeInset;
		topInset = edgeInset;

		// Hidden until the first ACTION_DOWN makes it visible.
		target.setVisibility(View.INVISIBLE);
	}

	private boolean moveToTouch(View v, MotionEvent event) {
		final float rawX = event.getRawX();
		final float rawY = event.getRawY();
		final float startRawX = downRawX;
		final float startRawY = downRawY;

		// Centers the target on the finger, then clamps it into the inset bounds. With bounds left
		// 0 and right 1080, inset 10 and width 100, a touch at x 30 gives left -20, which is
		// raised to 10. A touch at x 1070 gives 1020, which is lowered to 970.
		int left = (int) rawX - target.getWidth() / 2;
		int top = (int) rawY - target.getHeight() / 2;

		left = Math.max(left, bounds.left + leftInset);
		left = Math.min(left, bounds.right - rightInset - target.getWidth());

		top = Math.max(top, bounds.top + topInset);
		top = Math.min(top, bounds.bottom - bottomInset - target.getHeight());

		params.x = left;
		params.y = top - verticalOffset;
		return true;
	}

	// Parks the target at the bottom-right corner of the bounds.
	private boolean snapToCorner() {
		int left, top;

		// Unlike moveToTouch, this subtracts neither the target size nor verticalOffset: params.x
		// is bounds.right and params.y is bounds.bottom minus the bottom inset.
		left = bounds.right;
		top = bounds.bottom;
		params.x = left;
		params.y = top - bottomInset;
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean rc = false;
		final int action = MotionEventCompat.getActionMasked(event);
		// Runs before the switch, so onDragStart fires for every action, including each move and
		// the final up.
		if (dragCallback != null) {
			dragCallback.onDragStart();
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			target.setVisibility(View.VISIBLE); 
			pointerId = MotionEventCompat.getPointerId(event, 0);
			downRawX = event.getRawX();
			downRawY = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE: {
			@SuppressWarnings("unused")
			final float rawY = event.getRawY();
		
			// pointerId is -1 after reset until the next down, so moves with no preceding down are
			// ignored.
			if (pointerId < 0) {
				break;
			}
			final int pointerIdx = MotionEventCompat.getActionIndex(event);
			// Only moves whose action pointer is the one captured at down drive the drag.
			if (MotionEventCompat.getPointerId(event, pointerIdx) != pointerId) {
				break;
			}
			if (moveToTouch(v, event)) { 
				target.requestLayout();
				moved = true;
				rc = true; 
			}
			break;
		}
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP: {
			// The end callback fires only after at least one accepted move, and only when a
			// callback is set.
			if (pointerId >= 0 && moved) {
				event.setAction(MotionEvent.ACTION_CANCEL);
				moveToTouch(v, event);
				target.requestLayout();
				int i = (bounds.width() - target.getWidth()) / 2;
				int abs = params.x;
				float rawY = event.getRawY();
				float rawX = event.getRawX();
				if (dragCallback != null) {
					// The stored down point must be read here, because reset sets it to -1 right
					// after.
					dragCallback.onDragEnd(downRawX, downRawY, rawX, rawY);
				}
			}
			reset();
			break;
		}
		default:
			break;
		}
		return rc;
	}

	/**
	 * Returns the listener to idle after each up or cancel: no captured pointer, no move seen, and
	 * the target hidden and parked by snapToCorner.
	 */
	private void reset() {
		pointerId = -1;
		downRawX = downRawY = -1;
		moved = false;
		target.setVisibility(View.INVISIBLE);
		snapToCorner();
		target.requestLayout();
	}

	private DragCallback dragCallback;

	public void setDragCallback(DragCallback dragCallback) {
		this.dragCallback = dragCallback;
	}

	/**
	 * Receives drag events; setDragCallback may pass null to stop them.
	 */
	public interface DragCallback {
		void onDragStart();

		void onDragEnd(float firstX, float firstY, float lastX, float lastY);
	}

}
