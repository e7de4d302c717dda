/*
 * Turns user gestures in the reader into Robolectric events. Page points in PDF space are
 * converted to view coordinates through the doc view, the page is swiped until the point is inside
 * the view, and each touch is dispatched with the gesture's shared down time. Every gesture ends
 * in settle(), which alternates real sleeps with main-looper time so that both the engine's worker
 * thread and posted callbacks move on. View lookups walk only shown views. Clicks climb from a
 * text or an image to the nearest ancestor that listens, or to its list row. The reader field is
 * set by open() and used by more() and back().
 */
package com.ralderia.module;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.doc.DocView;
import com.ralderia.start.StartApp;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the tests of the editing part do as a user does in the reader: open a file, tap, press, find a button. */
public class ReaderDriver {

	public final Application app;
	/**
	 * Null until open() is called, and both more() and back() need it.
	 */
	public Activity reader;

	public ReaderDriver() throws Exception {
		app = StartApp.device();
		// a device has memory free (Robolectric's reports none)
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 1 GiB free of 2 GiB in total.
		memory.availMem = 1L << 30;
		memory.totalMem = 2L << 30;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
	}

	/** opens the file from the start, as a file manager hands it over */
	public Activity open(File pdf) throws Exception {
		// StartApp.launch returns the activity that the view intent brings to the front, and it is
		// kept for later gestures.
		reader = StartApp.launch(app, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf"));
		return reader;
	}

	public static DocView docView() {
		// Looked up again on each call, so it follows the read module's current view and not one
		// cached here.
		return AppCore.getInstance().getReadModule().getReaderView();
	}

	/** a point of a page (PDF space) where it shows in the page container */
	public static PointF screen(int page, float x, float y) {
		PointF pt = new PointF(x, y);
		// Two conversions change pt in place: PDF page space to the page view, then the page view
		// to the doc view's own coordinates.
		docView().convertPdfPtToPageViewPt(page, pt);
		docView().convertPageViewPtToDocViewPt(page, pt);
		return pt;
	}

	static void touch(View view, int action, PointF at, long down) {
		// Every event of one gesture carries the same down time, so the view reads them as one
		// stream.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at.x, at.y, 0);
		view.dispatchTouchEvent(e);
		// Events from obtain come from a pool, and this one is handed back once dispatched.
		e.recycle();
	}

	/** the page point is brought into the view, as a user swipes the page until it shows */
	static PointF reveal(int page, float x, float y) throws InterruptedException {
		View view = docView().getDisplayView();
		PointF at = screen(page, x, y);
		// A point within 20 px of any edge counts as hidden. After four swipes the point is
		// returned wherever it lies.
		for (int i = 0; i < 4 && (at.y < 20 || at.y > view.getHeight() - 20 || at.x < 20 || at.x > view.getWidth() - 20); i++) {
			PointF from = new PointF(view.getWidth() / 2f, view.getHeight() / 2f);
			// The finger moves from the centre by the centre minus the target, clamped to stay 10
			// px inside the view. For example, at height 1600 with a target y of 2500, from.y is
			// 800 and 800 minus 2500 is -1700, which is clamped to -790, so to.y is 10: a swipe up
			// of 790 px.
			PointF to = new PointF(from.x + Math.max(-from.x + 10, Math.min(from.x - 10, from.x - at.x)),
					from.y + Math.max(-from.y + 10, Math.min(from.y - 10, from.y - at.y)));
			long down = SystemClock.uptimeMillis();
			touch(view, MotionEvent.ACTION_DOWN, from, down);
			// Ten moves 20 ms apart, then a 200 ms rest before the lift.
			for (int step = 1; step <= 10; step++) {
				idle(20);
				touch(view, MotionEvent.ACTION_MOVE, new PointF(from.x + (to.x - from.x) * step / 10, from.y + (to.y - from.y) * step / 10), down);
			}
			idle(200);
			touch(view, MotionEvent.ACTION_UP, to, down);
			settle();
			// Measured again after each swipe, because the scroll moves the point.
			at = screen(page, x, y);
		}
		return at;
	}

	/** a tap on a page point, then the tap is told once the double tap time is over */
	public static void tap(int page, float x, float y) throws InterruptedException {
		// Lifted after 50 ms, well short of the long-press time.
		press(page, x, y, 50);
		idle(400);
		settle();
	}

	/** a finger held on a page point */
	public static void longPress(int page, float x, float y) throws InterruptedException {
		// Held for one second of looper time, past the long-press timeout, before the lift.
		press(page, x, y, 1000);
		settle();
	}

	/** a finger put on a page point and lifted after so many milliseconds */
	private static void press(int page, float x, float y, long ms) throws InterruptedException {
		View view = docView().getDisplayView();
		// reveal may scroll the page first, and the point it returns is where the target now
		// shows.
		PointF at = reveal(page, x, y);
		long down = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, at, down);
		// The finger stays down for looper time rather than wall time, so timed callbacks such as
		// the long-press one fire while it is held.
		idle(ms);
		touch(view, MotionEvent.ACTION_UP, at, down);
	}

	/** a finger drawn from one page point to another in steps */
	public static void drag(int page, float x0, float y0, float x1, float y1) throws InterruptedException {
		View view = docView().getDisplayView();
		long down = SystemClock.uptimeMillis();
		// Unlike press, drag does not reveal its points first, so both ends must already show.
		// Each step is converted anew.
		touch(view, MotionEvent.ACTION_DOWN, screen(page, x0, y0), down);
		for (int i = 1; i <= 10; i++) {
			idle(20);
			touch(view, MotionEvent.ACTION_MOVE, screen(page, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10), down);
		}
		touch(view, MotionEvent.ACTION_UP, screen(page, x1, y1), down);
		settle();
	}

	public static void idle(long ms) {
		// Advances the main looper's clock by ms and runs whatever falls due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** lets the engine's worker and the main looper finish what they were given */
	public static void settle() throws InterruptedException {
		// 15 rounds of a 30 ms real sleep and 100 ms of looper time, which gives about 450 ms for
		// the worker thread and 1.5 s of app time for posted work.
		for (int i = 0; i < 15; i++) {
			Thread.sleep(30);
			idle(100);
		}
	}

	/** the first shown view under root whose text, trimmed, is text */
	public static View findText(View root, String text) {
		// Hidden views never match, and the text is trimmed before the exact comparison.
		if (root.isShown() && root instanceof TextView && text.equals(((TextView) root).getText().toString().trim()))
			return root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				// Depth-first with children in order, so the first match in that order wins.
				View v = findText(((ViewGroup) root).getChildAt(i), text);
				if (v != null)
					return v;
			}
		}
		return null;
	}

	/** a tap on the text: the view that takes the click is the text's own or the nearest around it */
	public static void click(View root, String text) throws InterruptedException {
		View v = findText(root, text);
		if (v == null)
			throw new AssertionError("no " + text + " shown");
		// Climbs to the nearest ancestor that has a click listener. With none on the way, it ends
		// at the root, and tap then clicks that or fails.
		while (!v.hasOnClickListeners() && v.getParent() instanceof View)
			v = (View) v.getParent();
		tap(v);
	}

	/**
	 * a finger's tap on the view, or on the row of a list that the view is (when it does not listen
	 * itself); a disabled view, list or row fails the test: a device runs no listener then, where
	 * performClick would
	 */
	public static void tap(View v) throws InterruptedException {
		// A list row usually has no listener of its own, so the list's item click runs instead.
		if (!v.hasOnClickListeners() && v.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			int position = list.getPositionForView(v);
			// The adapter's own enabled state is checked only when it is a ListAdapter.
			if (!list.isEnabled() || list.getAdapter() instanceof ListAdapter && !((ListAdapter) list.getAdapter()).isEnabled(position))
				throw new AssertionError("the row " + position + " is disabled");
			// Runs the list's item listener with the row's position and id, as a finger on the row
			// would.
			list.performItemClick(v, position, list.getItemIdAtPosition(position));
		} else if (v.isEnabled()) {
			v.performClick();
		} else {
			throw new AssertionError("the view is disabled: " + v);
		}
		settle();
	}

	/** a tap on the shown button whose picture is the drawable res */
	public static void clickImage(View root, int res) throws InterruptedException {
		for (ImageView image : find(root, ImageView.class)) {
			// Matched by the resource the drawable was created from, as Robolectric's shadow
			// records it.
			if (image.getDrawable() != null && shadowOf(image.getDrawable()).getCreatedFromResId() == res) {
				View v = image;
				while (!v.hasOnClickListeners() && v.getParent() instanceof View)
					v = (View) v.getParent();
				tap(v);
				return;
			}
		}
		throw new AssertionError("no button with that picture shown");
	}

	/** the reader's more menu, opened by its button in the top bar */
	public View more() throws InterruptedException {
		clickImage(reader.getWindow().getDecorView(), R.drawable._30500_rd_bar_more_selector);
		// The more menu is a popup window, and its content is taken from the latest popup the
		// application showed.
		return shadowOf(app).getLatestPopupWindow().getContentView();
	}

	/** the button at the right end of the top bar under root */
	public static View topRight(View root) {
		View right = null;
		int[] at = new int[2];
		int x = -1;
		for (View c : find(root, View.class)) {
			c.getLocationOnScreen(at);
			// Only clickable views within 40 px of the top count, and of those the one furthest
			// right wins. The result is null if there is none.
			if (c.hasOnClickListeners() && at[1] < 40 && at[0] > x) {
				x = at[0];
				right = c;
			}
		}
		return right;
	}

	/** a tap on the row of a list that shows the text */
	public static void pick(View root, String text) throws InterruptedException {
		View v = findText(root, text);
		// Climbs to the list's direct child, the row for which the list knows a position.
		while (!(v.getParent() instanceof ListView))
			v = (View) v.getParent();
		tap(v);
	}

	/** ticks the file's row in a file list under root */
	public static void tick(View root, String name) throws InterruptedException {
		View v = findText(root, name);
		while (!(v.getParent() instanceof ListView))
			v = (View) v.getParent();
		// The row's first shown checkbox is tapped, so the tick goes through its own listener.
		tap(find(v, CheckBox.class).get(0));
	}

	/** the shown views of a class under root */
	public static <T extends View> List<T> find(View root, Class<T> type, List<T> out) {
		// A hidden view and its whole subtree are skipped. isShown is also false when any ancestor
		// is hidden.
		if (!root.isShown())
			return out;
		if (type.isInstance(root))
			out.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				find(((ViewGroup) root).getChildAt(i), type, out);
		return out;
	}

	public static <T extends View> List<T> find(View root, Class<T> type) {
		return find(root, type, new ArrayList<T>());
	}

	/** Back pressed in the reader; once it finishes, the system takes it down: the document is saved and closed */
	public void back() throws InterruptedException {
		back(reader);
	}

	/**
	 * Back pressed until the reader is gone, as a user leaves it: each Back first puts away what is
	 * open over the page (a selection, a tool, the annotation mode); the document is saved and closed
	 */
	public static void leave(Activity reader) throws InterruptedException {
		// Up to five presses, since each Back may only put away one layer over the page.
		for (int i = 0; i < 5 && !reader.isDestroyed(); i++)
			back(reader);
		if (!reader.isDestroyed())
			throw new AssertionError("the reader stays open after Back");
	}

	public static void back(Activity reader) throws InterruptedException {
		if (reader.isDestroyed())
			return;
		// Both the down and the up event are sent, as a real key press would send them.
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
		// Finishing alone leaves the activity alive under Robolectric. The pause, stop and destroy
		// calls bring it down so that its saving and closing run.
		if (reader.isFinishing()) {
			Instrumentation system = new Instrumentation();
			system.callActivityOnPause(reader);
			system.callActivityOnStop(reader);
			system.callActivityOnDestroy(reader);
			settle();
		}
	}
}
