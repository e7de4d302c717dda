/*
 * Reports soft-keyboard show and hide changes to the read module by watching global layout passes
 * on the activity's first content child. After each pass it reads the bottom of the visible window
 * frame and compares it with the last value seen. When that value changes, it counts the keyboard
 * as shown if the root view height minus that bottom is more than a quarter of the root height.
 */
package com.ralderia.read.impl;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.ralderia.app.AppCore;

class KeyboardVisibilityWatcher {
	
	/**
	 * The new watcher is not stored anywhere; it stays reachable through the layout listener it
	 * registers on the content view.
	 */
	public static void attach(Activity activity) {
		new KeyboardVisibilityWatcher(activity);
	}
	
	private FrameLayout.LayoutParams contentParams;
	private View contentView;
	private KeyboardVisibilityWatcher(Activity activity) {
		FrameLayout view = (FrameLayout) activity.findViewById(android.R.id.content);
		contentView = view.getChildAt(0);
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				checkKeyboardState();
			}
		});
		contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
	}
	
	private int lastBottom;
	private void checkKeyboardState() {
		if(contentView==null) return;
		
		int currBottom = getVisibleBottom();
		// lastBottom starts at 0, so the first layout pass always reports a state; later passes
		// report only when the visible bottom moves.
		if(currBottom==lastBottom) return;
		
		int heightDiff = contentView.getRootView().getHeight()-currBottom;
		// Example: root height 2000 and visible bottom 1200 give a difference of 800, which is
		// above 500, so the keyboard is reported as shown with 800.
		if (heightDiff > contentView.getRootView().getHeight()/4) {
			DocumentReadController controller = (DocumentReadController) AppCore.getInstance().getReadModule();
			controller.activityCallbacks.onKeyboardChange(true, heightDiff);
        } else {
        	DocumentReadController controller = (DocumentReadController) AppCore.getInstance().getReadModule();
			controller.activityCallbacks.onKeyboardChange(false, heightDiff);
        }
		lastBottom = currBottom;
	}
	
    private int getVisibleBottom() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        return r.bottom;
    }
}
