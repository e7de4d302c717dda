/*
 * Supplies the dialog theme's style id and applies an activity's window settings.
 * applyScreenSettings must run before the activity sets its content.
 */
package com.ralderia.app.util;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import com.ralderia.app.AppCore;
import com.readdle.PDFExpert5.R;

/**
 * The theme of the app's dialogs, and the screen settings of an activity.
 */
public class ScreenUtil {

	/** A dialog theme without title and with a clear window, for dialogs that draw their own. */
	public static int getDialogTheme() {
		return R.style.core_dialog_theme;
	}

	public static int getScreenSize() {
		// Returns the dialog theme's style id, the same value as getScreenInfo.
		return getDialogTheme();
	}

	public static int getScreenInfo() {
		return getDialogTheme();
	}

	/** Before the window is made: no title bar, and the screen stays on when the user wants it. */
	public static void applyScreenSettings(Activity activity) {
		// requestWindowFeature throws once the content has been set, so this method must be called
		// before setContentView.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The setting is read again on every call, so a changed preference takes effect the next
		// time an activity starts.
		if (AppCore.getInstance().getSettings().isKeepScreenOn())
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public static void initScreen(Activity activity) {
		applyScreenSettings(activity);
	}
}
