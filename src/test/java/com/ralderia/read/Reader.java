/*
 * Drives the reader the way a user would, for the reader tests: it opens a PDF through a view
 * intent, waits for the document engine, and then finds, taps and measures what is on screen. View
 * lookups walk the live window roots found by reflection, so dialogs and popups in front are
 * searched too. Taps go to the nearest clickable ancestor or list row, and afterwards the app is
 * let run. The pixel counters turn snapshots into numbers that tests compare against thresholds.
 * The static helpers work on any view, while the instance methods need activity to be set to the
 * reader in front.
 */
package com.ralderia.read;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.doc.DocView;
import com.ralderia.read.impl.DocumentReadController;
import com.ralderia.start.StartApp;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Drives the reader as a user does: opens a file from the start, finds and taps views. */
public class Reader {
	public final Application app;
	/**
	 * Set by open, or by tests that launch an activity themselves. otherActivity reads its class
	 * name, so it must be set before roots or find is called.
	 */
	public Activity activity;

	public Reader(Application app) {
		this.app = app;
	}

	/** the app started from the launcher, then the file handed over as a file manager does */
	public static Reader open(File pdf) throws Exception {
		return open(StartApp.device(), pdf);
	}

	public static Reader open(Application app, File pdf) throws Exception {
		Reader r = new Reader(app);
		// The data is a file Uri with the PDF type, as a file manager sends it.
		r.activity = StartApp.launch(r.app, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf"));
		r.waitForDocument();
		return r;
	}

	/** lets the app run until the reader shows a document (the engine works on its own thread) */
	public void waitForDocument() throws Exception {
		// Runs the app at most 20 times until a document appears, then once more so the first
		// layout and drawing after loading take place. It returns even when no document came, and
		// the caller's assertions then fail.
		for (int i = 0; i < 20 && docView().getDocument() == null; i++)
			StartApp.settle();
		StartApp.settle();
	}

	public DocumentReadController controller() {
		return AppCore.getInstance().getReadModule();
	}

	public DocView docView() {
		return controller().getReaderView();
	}

	/** the roots of what is on screen: the activity's window, then the dialogs and popups in front */
	public List<View> roots() {
		List<View> roots = new ArrayList<View>();
		try {
			// Reaches the platform's window registry by reflection. Each entry in mRoots holds one
			// window, and getView gives that window's root view.
			Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
			java.lang.reflect.Field f = global.getClass().getDeclaredField("mRoots");
			f.setAccessible(true);
			// Iterates over a copy, so windows opened or closed while the list is being read do
			// not break the loop.
			for (Object root : new ArrayList<Object>((List<?>) f.get(global))) {
				View v = (View) root.getClass().getMethod("getView").invoke(root);
				// the windows of this activity: its own, then its dialogs and popups
				if (v != null && v.isShown() && !otherActivity(v))
					roots.add(v);
			}
		} catch (Exception e) {
			// Any reflection failure becomes unchecked, so callers need not declare it.
			throw new RuntimeException(e);
		}
		return roots;
	}

	/** the window of an activity behind this one */
	boolean otherActivity(View root) {
		String name = root.toString();
		// Matches root names that end in a bracketed name ending in Activity and differs from the
		// current activity's simple name. For example, "...[FooActivity]" counts as another
		// activity while this one is BarActivity. Roots without such a suffix, such as popups, are
		// kept.
		return name.matches(".*\\[\\w*Activity\\]$") && !name.endsWith("[" + activity.getClass().getSimpleName() + "]");
	}

	/** the shown view whose text is text, on screen or in a popup in front */
	public View find(String text) {
		View found = null;
		// Keeps the last match rather than the first. Later roots are windows opened later, so the
		// one in front wins.
		for (View root : roots()) {
			View v = find(root, text);
			if (v != null)
				found = v;
		}
		return found;
	}

	public static View find(View v, String text) {
		if (!v.isShown())
			return null;
		// The text is trimmed before comparison, so labels with padding spaces still match. Hidden
		// subtrees were rejected above.
		if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()).trim()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	/** the first view of that class under v */
	public static View findInstance(View v, Class<?> cls) {
		if (cls.isInstance(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findInstance(((ViewGroup) v).getChildAt(i), cls);
				if (f != null)
					return f;
			}
		return null;
	}

	/** types the text into the input of the dialog in front and confirms it */
	public static void dialogInput(String text) throws Exception {
		// Casts the latest dialog to AlertDialog and expects an EditText in it; other dialogs fail
		// with a cast or null error.
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((android.widget.EditText) findInstance(dialog.getWindow().getDecorView(), android.widget.EditText.class)).setText(text);
		tap(dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
	}

	/** the shown centre row of a toolbar under v that holds count items */
	public static ViewGroup barWith(View v, int count) {
		if (!v.isShown())
			return null;
		// Only a view with the toolbar's centre-row id and exactly count children matches, which
		// tells bars apart by how many items they hold.
		if (v.getId() == com.readdle.PDFExpert5.R.id.toolbar_center_layout_id && ((ViewGroup) v).getChildCount() == count)
			return (ViewGroup) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ViewGroup f = barWith(((ViewGroup) v).getChildAt(i), count);
				if (f != null)
					return f;
			}
		return null;
	}

	/** taps the view with that text (or the nearest clickable parent) and lets the app run */
	public void tap(String text) throws Exception {
		View v = find(text);
		assertNotNull("no view shows " + text, v);
		tap(v);
	}

	public static void tap(View v) throws Exception {
		// the nearest view that hears taps, or else the list the row is in; a disabled one fails the
		// test: a device runs no listener then, where performClick would
		for (View at = v; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
			// A view counts if it has a click listener or is clickable. performClick would run
			// even on a disabled view, so the enabled check stands in for what a device enforces.
			if (at.hasOnClickListeners() || at.isClickable()) {
				if (!at.isEnabled())
					throw new AssertionError("disabled: " + at);
				at.performClick();
				break;
			}
			if (at.getParent() instanceof android.widget.AdapterView) {
				android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) at.getParent();
				int position = list.getPositionForView(at);
				// A row is refused when the whole list is disabled or, for a ListAdapter, when
				// that position is disabled.
				if (!list.isEnabled() || list.getAdapter() instanceof android.widget.ListAdapter && !((android.widget.ListAdapter) list.getAdapter()).isEnabled(position))
					throw new AssertionError("disabled: row " + position + " of " + list);
				list.performItemClick(at, position, list.getItemIdAtPosition(position));
				break;
			}
		}
		// The app runs even when nothing on the way up took the tap.
		StartApp.settle();
	}

	/** the view of the toolbar item with that tag */
	public static View item(com.ralderia.view.toolbar.ITB_BaseBar bar, int tag) throws Exception {
		for (String list : new String[] {"leftItems", "centerItems", "rightItems"}) {
			// The three item lists are read from TB_DefaultBar's fields, so bar must be that
			// class. Items are searched left, then centre, then right, and the first tag match
			// wins.
			java.lang.reflect.Field f = com.ralderia.view.toolbar.imp.TB_DefaultBar.class.getDeclaredField(list);
			f.setAccessible(true);
			for (Object o : (List<?>) f.get(bar)) {
				com.ralderia.view.toolbar.ITB_BaseItem item = (com.ralderia.view.toolbar.ITB_BaseItem) o;
				if (item.getTag() == tag)
					return item.getContentView();
			}
		}
		return null;
	}

	/** taps the item of the reader's top bar with that tag */
	public void tapTop(int tag) throws Exception {
		View v = item(controller().getMainFrame().getTopToolbar(), tag);
		assertNotNull("no top bar item " + tag, v);
		tap(v);
	}

	/** opens the more menu of the top bar and taps the entry with that text */
	public void menu(String text) throws Exception {
		tapTop(com.ralderia.config.ToolbarIds.ACTION_ID_201);
		tap(text);
	}

	/** the page view as drawn now (by its parent, which applies the view's layer) */
	public android.graphics.Bitmap snapshot() {
		// Sizes the bitmap from the parent's current layout, so this must run after layout. A zero
		// width or height makes createBitmap throw.
		View view = (View) ((View) docView()).getParent();
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		view.draw(new android.graphics.Canvas(bitmap));
		return bitmap;
	}

	/** how many pixels are clearly blue (highlights) */
	public static int blue(android.graphics.Bitmap b) {
		int n = 0;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++) {
				int p = b.getPixel(x, y);
				// Counts pixels whose blue channel exceeds red by more than 40. For example,
				// 0xff3366ff counts, since 255 > 51 + 40, while grey 0xff808080 does not.
				if ((p & 0xff) > ((p >> 16) & 0xff) + 40)
					n++;
			}
		return n;
	}

	/** how many pixels are inked: opaque and clearly darker than white */
	public static int ink(android.graphics.Bitmap b) {
		int n = 0;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++) {
				int p = b.getPixel(x, y);
				// Counts pixels whose channel sum is under 600 and whose alpha is above 0x80.
				// Opaque black counts, white (765) does not, and fully transparent black does not.
				if (((p >> 16) & 0xff) + ((p >> 8) & 0xff) + (p & 0xff) < 3 * 200 && (p >>> 24) > 0x80)
					n++;
			}
		return n;
	}

	/** how many pixels (every 2nd row and column) are close to the colour rgb */
	public static int count(android.graphics.Bitmap b, int rgb) {
		return count(b, rgb, b.getHeight());
	}

	/** the same in the rows above bottom */
	public static int count(android.graphics.Bitmap b, int rgb, int bottom) {
		int n = 0;
		// Samples every second row and column, so a 300 by 300 bitmap gives 150 by 150 = 22500
		// samples.
		for (int y = 0; y < bottom; y += 2)
			for (int x = 0; x < b.getWidth(); x += 2) {
				int p = b.getPixel(x, y);
				// Each channel must be within 24 of rgb, and alpha is ignored. For example,
				// 0xff101010 counts as black (16 < 24), and slightly shifted JPEG colours still
				// count.
				if (Math.abs(((p >> 16) & 0xff) - ((rgb >> 16) & 0xff)) < 24 && Math.abs(((p >> 8) & 0xff) - ((rgb >> 8) & 0xff)) < 24
						&& Math.abs((p & 0xff) - (rgb & 0xff)) < 24)
					n++;
			}
		return n;
	}

	/** two quick taps at one point of the view */
	public static void doubleTap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// The second tap comes 120 ms after the first, close enough for a double tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t + 120, t + 120, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t + 120, t + 160, MotionEvent.ACTION_UP, x, y, 0));
		// Moves the main looper's clock 500 ms ahead, so delayed gesture callbacks such as zoom
		// animations run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** a one-finger gesture on the view: down at the first point, moves, up at the last */
	public static void drag(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// Ten moves, 20 ms apart, on a straight line. Going from y 400 to 60, move 5 is at y 230.
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x1, y1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}
}
