/*
 * Answers size, density, theme and layout questions for the screen by reading the context's
 * DisplayMetrics and Configuration. Metrics are cached in a field by refresh, while the pad,
 * orientation and theme checks read the current Configuration on every call. All unit conversions
 * funnel into dp2px, px2dp or pxToSp on the cached metrics, and the many other names only forward
 * to these. Checks that need a window look up the top activity through AppUtil and fall back to
 * screen values, or false, when none is available.
 */
package com.ralderia.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import com.ralderia.app.util.AppUtil;

/**
 * Screen metrics of the device: size, density, dp/sp/px conversions, pad or phone, and the
 * sizes that dialogs and popups take on this screen.
 */
public class AppDisplay {

	private final Context context;
	private DisplayMetrics metrics;

	public AppDisplay(Context context) {
		this.context = context;
		refresh();
	}

	/** Re-reads the metrics, e.g. after a rotation. */
	public void refresh() {
		// Every size and conversion getter uses whatever metrics object this last stored.
		metrics = context.getResources().getDisplayMetrics();
	}

	public DisplayMetrics getDisplayMetrics() {
		return metrics;
	}

	/* ------------------------------ device kind ------------------------------ */

	/** A pad is a device whose screen is at least "large" (about 7 inches or more). */
	public boolean isPad() {
		// Masks the size bits of screenLayout: LARGE and XLARGE count as a pad, while NORMAL,
		// SMALL and UNDEFINED (0) count as a phone.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public boolean isTablet() {
		return isPad();
	}

	public boolean isLargeScreen() {
		return isPad();
	}

	public boolean isPhone() {
		return !isPad();
	}

	/** Multiple document tabs are offered on pads only. */
	public boolean isEnabled() {
		return isPad();
	}

	public boolean isLandscape() {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/* ------------------------------ theme ------------------------------ */

	public boolean isDarkMode() {
		// NIGHT_NO and NIGHT_UNDEFINED both count as light.
		return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
				== Configuration.UI_MODE_NIGHT_YES;
	}

	public boolean isLightTheme() {
		return !isDarkMode();
	}

	public boolean isBlueTheme() {
		return isLightTheme();
	}

	public boolean isBlueThemeEnabled() {
		return isLightTheme();
	}

	public boolean isLightTabStyle() {
		return isLightTheme();
	}

	/* ------------------------------ screen ------------------------------ */

	public int getScreenWidth() {
		return getDisplayMetrics().widthPixels;
	}

	public int getScreenHeight() {
		return getDisplayMetrics().heightPixels;
	}

	public Point getScreenSize() {
		return new Point(getScreenWidth(), getScreenHeight());
	}

	public int getLandscapeWidth() {
		// The longer side whatever the orientation: a 1080 x 2340 portrait screen gives 2340, and
		// getPortraitWidth gives 1080.
		return Math.max(getScreenWidth(), getScreenHeight());
	}

	public int getPortraitWidth() {
		return Math.min(getScreenWidth(), getScreenHeight());
	}

	public int getDpi() {
		return getDisplayMetrics().densityDpi;
	}

	public float getScreenDpi() {
		return getDisplayMetrics().xdpi;
	}

	/**
	 * Icon size level: 1 to 3 for small, medium and large phone screens, 4 to 6 for pads.
	 */
	public int getIconSizeLevel() {
		int dpi = getDpi();
		// Example: 320 dpi is above DENSITY_HIGH (240) but not above DENSITY_XHIGH (320), so level
		// 2; on a pad the same screen gives 5.
		int level = dpi <= DisplayMetrics.DENSITY_HIGH ? 1 : (dpi <= DisplayMetrics.DENSITY_XHIGH ? 2 : 3);
		return isPad() ? level + 3 : level;
	}

	public int getDensityLevel() {
		return getIconSizeLevel();
	}

	public int getSkinType() {
		return getIconSizeLevel();
	}

	/** The height that is visible in the top activity's window (without status bar and keyboard). */
	public int getVisibleHeight() {
		Activity activity = AppUtil.getTopActivity();
		if (activity == null || activity.getWindow() == null)
			return getScreenHeight();
		Rect rect = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		// A zero-height frame, as before the window is laid out, falls back to the full screen
		// height.
		return rect.height() > 0 ? rect.height() : getScreenHeight();
	}

	/** The soft keyboard is taken to be shown when it covers more than a quarter of the screen. */
	public boolean isKeyboardShown() {
		Activity activity = AppUtil.getTopActivity();
		if (activity == null || activity.getWindow() == null)
			return false;
		View root = activity.getWindow().getDecorView();
		Rect rect = new Rect();
		root.getWindowVisibleDisplayFrame(rect);
		// Compares the part of the root view below the visible frame with a quarter of the screen
		// height: at height 2000, more than 500 hidden pixels counts as shown.
		return root.getHeight() - rect.bottom > getScreenHeight() / 4;
	}

	public boolean isFullScreen() {
		Activity activity = AppUtil.getTopActivity();
		if (activity == null || activity.getWindow() == null)
			return false;
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	/* ------------------------------ dialogs and popups ------------------------------ */

	/** Dialog width: a fixed 400dp on pads, 90% of the narrow side on phones. */
	public int getDialogWidth() {
		if (isPad())
			return dp2px(400);
		// Integer arithmetic truncates: a narrow side of 1080 px gives 972, and 1081 gives 972 as
		// well.
		return getPortraitWidth() * 9 / 10;
	}

	public int getMetrics() {
		return getDialogWidth();
	}

	public int getDialogStyle() {
		return getDialogWidth();
	}

	public int getDialogMaxHeight() {
		// Based on the current height, so the limit changes with orientation.
		return getScreenHeight() * 2 / 3;
	}

	public int getPopupOffset() {
		// At density 2.0, dp2px(4) is 8, so the offset is -8 px.
		return -dp2px(4);
	}

	public int getPopupOffsetX() {
		return getPopupOffset();
	}

	public float getTouchTolerance() {
		return dp2px(5);
	}

	/* ------------------------------ conversions ------------------------------ */

	public int dp2px(float dp) {
		// Adding 0.5 before the cast rounds positive values to the nearest pixel: 1.5dp at density
		// 1.5 is 2.25, plus 0.5 gives 2.75, which becomes 2.
		return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getDisplayMetrics()) + 0.5f);
	}

	public int dpToPx(float dp) {
		return dp2px(dp);
	}

	public int toPixels(float dp) {
		return dp2px(dp);
	}

	public int toPx(float dp) {
		return dp2px(dp);
	}

	public int dpToPixel(float dp) {
		return dp2px(dp);
	}

	public int convertDipToPx(float dp) {
		return dp2px(dp);
	}

	public int scale(float dp) {
		return dp2px(dp);
	}

	public float px2dp(float px) {
		return px / getDisplayMetrics().density;
	}

	public float pxToDp(float px) {
		return px2dp(px);
	}

	public float convertPxToDp(float px) {
		return px2dp(px);
	}

	public float toDp(float px) {
		return px2dp(px);
	}

	/** px to sp: the value to give setTextSize for a size measured in pixels. */
	public float pxToSp(float px) {
		// scaledDensity is density times the user's font scale, so 36 px at density 3 and font
		// scale 1.2 gives 36 / 3.6 = 10.
		return px / getDisplayMetrics().scaledDensity;
	}

	public float spToPx(float px) {
		return pxToSp(px);
	}

	public float toSpSize(float px) {
		return pxToSp(px);
	}

	public float scaleTextSize(float px) {
		return pxToSp(px);
	}

	public float scaleSize(float px) {
		return pxToSp(px);
	}

	public float pixelsToTextSize(float px) {
		return pxToSp(px);
	}

	/** Older systems do not tile a bitmap background from its XML; it is tiled in code there. */
	public boolean useTiledBackground() {
		// True only below API level 11.
		return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB;
	}

	public int getStatusBarHeight() {
		// Looks up the platform dimen by name at runtime; getIdentifier returns 0 when it is
		// absent, and the height is then 0.
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	public void refreshView() {
		refresh();
	}
}
