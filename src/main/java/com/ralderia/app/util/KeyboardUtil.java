/*
 * Shows, hides and measures the soft keyboard, and reports its appearance through a global layout
 * listener on a view's tree. Heights are read from the visible display frame of the reader's main
 * content view. A gap over one fifth of the root view height counts as the keyboard.
 * setKeyboardListener keeps its listener in the view's tag under a resource id, so that
 * clearKeyboardListener can later find and remove it.
 */
package com.ralderia.app.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;

import com.ralderia.app.AppCore;
import com.ralderia.config.AppConfig;
import com.readdle.PDFExpert5.R;

public class KeyboardUtil {
    @TargetApi(16)
    public static void clearKeyboardListener(final View v) {
        // Returns early unless the tag holds a layout listener. Removal and tag reset run only on
        // API 16 or later, which is also the only case where setKeyboardListener stores the tag.
        if(v.getTag(AppResource.resolveResourceId(AppResource.R2.id,"keyboard_util",R.id.keyboard_util)) == null)
            return;

        if (!(v.getTag(AppResource.resolveResourceId(AppResource.R2.id,"keyboard_util",R.id.keyboard_util)) instanceof OnGlobalLayoutListener))
            return;

        if(AppConfig.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            v.getViewTreeObserver().removeOnGlobalLayoutListener((OnGlobalLayoutListener) v.getTag(AppResource.resolveResourceId(AppResource.R2.id,"keyboard_util",R.id.keyboard_util)));
            v.setTag(AppResource.resolveResourceId(AppResource.R2.id,"keyboard_util",R.id.keyboard_util),null);
        }
    }

    public static void showKeyboard(final View v) {
        if (v == null)
            return;

        // The show call is posted to the view's queue, so it runs on the UI thread after the focus
        // request.
        v.requestFocus();
        v.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(v, 0);
            }
        });
    }

    public static void hideKeyboard(final View v) {
        if (v == null)
            return;

        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static int getKeyboardHeight() {
        // Returns 0 when no activity is attached. The height is the root height minus the visible
        // frame height minus the space above the frame. With a 2000-pixel root at screen top and a
        // visible frame from 80 to 1200, it gives 2000 - 1120 - 80 = 800.
        if(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity() == null)
            return 0;

        Rect r = new Rect();
        AppCore.getInstance().getReadModule().getMainFrame().getContentView().getWindowVisibleDisplayFrame(r);
        int screenHeight = AppCore.getInstance().getReadModule().getMainFrame().getContentView().getRootView().getHeight();

        int[] contentViewLoc = new int[2];
        int[] rootViewLoc = new int[2];
        contentViewLoc[0] = contentViewLoc[1] = 0;
        AppCore.getInstance().getReadModule().getMainFrame().getContentView().getLocationOnScreen(contentViewLoc);
        AppCore.getInstance().getReadModule().getMainFrame().getContentView().getRootView().getLocationOnScreen(rootViewLoc);

        return screenHeight - (r.bottom - r.top) - (r.top - rootViewLoc[1]);
    }

    public static void setKeyboardListener(final View v, final KeyboardListener listener) {
        // One-element arrays let the anonymous listener keep the last and current heights between
        // layout passes.
        final int[] lastHeight = new int[1];
        final int[] currentHeight = new int[1];
        lastHeight[0] = 0;
        OnGlobalLayoutListener globalListener = new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                AppCore.getInstance().getReadModule().getMainFrame().getContentView().getWindowVisibleDisplayFrame(r);

                int screenHeight = AppCore.getInstance().getReadModule().getMainFrame().getContentView().getRootView().getHeight();

                // Only a change in the gap below the visible frame is acted on. With a 2000-pixel
                // root the threshold is 400, so a gap of 800 schedules a show check, and a later
                // drop to 0 from above 400 reports hidden.
                currentHeight[0] = screenHeight - r.bottom;
                if (lastHeight[0] != currentHeight[0]) {
                    if (lastHeight[0] > AppCore.getInstance().getReadModule().getMainFrame().getContentView().getRootView().getHeight() / 5.0
                            && currentHeight[0] == 0) {
                        listener.onKeyboardHidden();
                    }
                    lastHeight[0] = currentHeight[0];
                    if (currentHeight[0] > AppCore.getInstance().getReadModule().getMainFrame().getContentView().getRootView().getHeight() / 5.0) {
                        // After 300 ms the gap is measured again. Shown is reported, with the
                        // fresh height, only if the gap is still above one fifth of the root
                        // height.
                        AppCore.getInstance().getThreadManager().getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Rect r = new Rect();
                                AppCore.getInstance().getReadModule().getMainFrame().getContentView().getWindowVisibleDisplayFrame(r);
                                int keyboardHeight = AppCore.getInstance().getReadModule().getMainFrame().getContentView().getRootView().getHeight() - r.bottom;
                                if(keyboardHeight > AppCore.getInstance().getReadModule().getMainFrame().getContentView().getRootView().getHeight() / 5.0)
                                    listener.onKeyboardShown(keyboardHeight);
                            }
                        }, 300);
                    }
                }
            }
        };
        if(AppConfig.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            v.setTag(AppResource.resolveResourceId(AppResource.R2.id,"keyboard_util",R.id.keyboard_util), globalListener);
        }
        v.getViewTreeObserver().addOnGlobalLayoutListener(globalListener);
    }

    public interface KeyboardListener {
        public void onKeyboardShown(int height);

        public void onKeyboardHidden();
    }
}
