/*
 * Drives the reader as a user would under Robolectric: a PDF is written, handed to the app as a
 * file manager's view intent, then touched, tapped and typed into through the real views. Every
 * gesture converts PDF points of page 0 into view coordinates with the doc view, sends motion
 * events to its first child, and ends by settling the app, so a test can assert right after each
 * call. Buttons are found by their bar tag or their shown text, and the tap climbs to the view
 * that listens. After each tool is chosen the author dialog is answered, and the tests check the
 * saved author against that name.
 */
package com.ralderia.annot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.doc.DocView;
import com.ralderia.home.HomeRun;
import com.ralderia.start.StartApp;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.ITB_BaseItem;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the annotation tests do as a user: open a PDF from the start, tap buttons, touch the page. */
class AnnotUi {

	/** a one-page PDF with a line of text at (72, 600), 30 pt: AnnotPdf's page with no annotations */
	static File textPdf(File file) throws Exception {
		return new AnnotPdf().save(file);
	}

	/** the device opens the file as a file manager hands it over */
	static Activity open(File pdf) throws Exception {
		Application app = StartApp.device();
		// the storage has room (a device reports its free blocks)
		org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		return StartApp.launch(app, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf"));
	}

	static DocView docView() {
		return AppCore.getInstance().getReadModule().getReaderView();
	}

	/** the view that takes the touches of the pages */
	static View touchView() {
		ViewGroup dv = (ViewGroup) docView();
		return dv.getChildAt(0);
	}

	/** a PDF point of page 0 in the coordinates of the touch view */
	static PointF at(float x, float y) {
		PointF p = new PointF(x, y);
		// The first step maps the PDF point to page-view pixels and the second places it where
		// page 0 sits in the doc view; the result is then used unchanged for the doc view's first
		// child, so the code treats the two as sharing coordinates.
		docView().convertPdfPtToPageViewPt(0, p);
		docView().convertPageViewPtToDocViewPt(0, p);
		return p;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void settle() throws InterruptedException {
		StartApp.settle();
	}

	static void touch(int action, PointF p, long down) {
		// All events of one gesture carry the same down time and each has a fresh event time; meta
		// state 0 means no modifier keys. The event goes back to its pool after dispatch because
		// obtain took it from there.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p.x, p.y, 0);
		touchView().dispatchTouchEvent(e);
		e.recycle();
	}

	/** the screen is drawn, as after each change on a device: the pages and the tools' overlays */
	static android.graphics.Bitmap draw() {
		View v = (View) docView();
		// The bitmap takes the doc view's current size, so the view must already be laid out: a
		// width or height of 0 makes createBitmap throw.
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(v.getWidth(), v.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		v.draw(new android.graphics.Canvas(b));
		return b;
	}

	/** types into the hidden text field of a tool that writes on the page */
	static void type(String text) throws InterruptedException {
		// Setting the text runs the field's text watchers as typing would; the screen is then
		// drawn once and the queued work settled before returning.
		keyboard().setText(text);
		draw();
		settle();
	}

	/** a tap at a PDF point */
	static void tap(float x, float y) throws InterruptedException {
		PointF p = at(x, y);
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, p, down);
		// 50 ms of looper time pass between down and up, well under the platform's default
		// long-press timeout of 500 ms, so the press stays a tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		touch(MotionEvent.ACTION_UP, p, down);
		settle();
	}

	/** a press held until it is a long press */
	static void longPress(float x, float y) throws InterruptedException {
		PointF p = at(x, y);
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, p, down);
		// 1500 ms of looper time, three times the default 500 ms long-press timeout, let the
		// long-press callback run before the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		touch(MotionEvent.ACTION_UP, p, down);
		settle();
	}

	/** a drag through PDF points */
	static void drag(float[]... pts) throws InterruptedException {
		long down = SystemClock.uptimeMillis();
		// Each point is converted on its own, so a drag is given in PDF points throughout; the up
		// event repeats the last point, so a two-point drag is down, one move, up.
		touch(MotionEvent.ACTION_DOWN, at(pts[0][0], pts[0][1]), down);
		for (int i = 1; i < pts.length; i++) {
			// 20 ms of looper time before each move lets the handlers posted by the previous event
			// run between samples.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			touch(MotionEvent.ACTION_MOVE, at(pts[i][0], pts[i][1]), down);
		}
		touch(MotionEvent.ACTION_UP, at(pts[pts.length - 1][0], pts[pts.length - 1][1]), down);
		settle();
	}

	/** the item of a bar with that tag */
	static ITB_BaseItem item(ITB_BaseBar bar, int tag) throws Exception {
		// The three lists are searched left, centre, right, and the first item with a matching tag
		// wins; null means no list holds one.
		for (String l : new String[] {"leftItems", "centerItems", "rightItems"}) {
			Field f = null;
			// The field may be declared on a superclass of the bar, so the class chain is walked
			// until a class declares it.
			for (Class<?> k = bar.getClass(); k != null && f == null; k = k.getSuperclass())
				try {
					f = k.getDeclaredField(l);
				} catch (NoSuchFieldException e) {
				}
			f.setAccessible(true);
			for (Object it : (List<?>) f.get(bar))
				if (((ITB_BaseItem) it).getTag() == tag)
					return (ITB_BaseItem) it;
		}
		return null;
	}

	/** clicks the shown view with that text under root; false when none shows or it is disabled */
	static boolean click(View root, String text) throws InterruptedException {
		View v = find(root, text);
		if (v == null)
			return false;
		// the tap lands on the view that listens for it: the text, the item around it, or the row
		// of a list
		while (!v.hasOnClickListeners() && v != root && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView))
			v = (View) v.getParent();
		// The climb stops at a view with a click listener, at root, or just below an AdapterView,
		// so a list row reaches tap as the row itself and is handled as the list's item click.
		return tap(v);
	}

	/**
	 * a finger's tap on the view, or on the row of a list that the view is (when it does not listen
	 * itself); false, with nothing run, when the view, the list or its row is disabled: a device runs
	 * no listener then, where performClick would
	 */
	static boolean tap(View v) throws InterruptedException {
		// A view counts as a list row only when it has no click listener of its own and its parent
		// is an AdapterView; its position is then asked of the list, and any other view gets
		// position 0.
		AdapterView<?> list = !v.hasOnClickListeners() && v.getParent() instanceof AdapterView ? (AdapterView<?>) v.getParent() : null;
		int position = list == null ? 0 : list.getPositionForView(v);
		if (!HomeRun.tappable(list, v, position))
			return false;
		HomeRun.tapOn(list, v, position);
		settle();
		return true;
	}

	static View find(View v, String text) {
		// A view that is not VISIBLE hides its whole subtree. The search is depth first and
		// returns the first TextView whose characters equal the string, styled text included,
		// since contentEquals compares characters.
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	static com.ralderia.read.impl.ReadMainFrame frame() {
		return AppCore.getInstance().getReadModule().getMainFrame();
	}

	/** taps the item of that tag in a bar of the reader */
	static void press(ITB_BaseBar bar, int tag) throws Exception {
		ITB_BaseItem it = item(bar, tag);
		// A missing item and a disabled one both fail the test, with the tag in the message.
		if (it == null || !tap(it.getContentView()))
			throw new AssertionError("no item " + tag + " to tap");
	}

	/** the bottom bar's Edit button: the annotation mode with the tools' buttons */
	static void editMode() throws Exception {
		if (!click(frame().getTitleBar().getContentView(), "Edit"))
			throw new AssertionError("no Edit button to tap");
	}

	/** the back arrow of the annotation mode: back to reading */
	static void leaveEditMode() throws Exception {
		// The field is read as declared on TB_DefaultBar, so the reader's tool bar must be that
		// class or a subclass; the back arrow is its first left item.
		Field f = com.ralderia.view.toolbar.imp.TB_DefaultBar.class.getDeclaredField("leftItems");
		f.setAccessible(true);
		if (!tap(((ITB_BaseItem) ((List<?>) f.get(frame().getToolBar())).get(0)).getContentView()))
			throw new AssertionError("the back arrow is disabled");
	}

	/** taps a tool's button in the annotation mode's bar; answers the author dialog */
	static void tool(int tag) throws Exception {
		press(frame().getStatusBar(), tag);
		// author returns at once when no dialog shows, so calling it after every tool does no harm
		// when the tool does not ask.
		author("Tester");
	}

	/** the tool set bar's More button, then the entry of the panel of further tools */
	static void more(String entry) throws Exception {
		press(frame().getNavBar(), com.ralderia.config.ToolbarIds.ACTION_ID_108);
		View panel = frame().getMorePanel().getContentView();
		if (!click(panel, entry))
			throw new AssertionError("no " + entry + " to tap in " + texts(panel));
	}

	/** the done button of the active tool's bar */
	static void done() throws Exception {
		press(frame().getNavBar(), com.ralderia.config.ToolbarIds.ACTION_ID_100);
	}

	static com.ralderia.doc.model.DM_Page page(int index) {
		return docView().getDocument().getPage(index);
	}

	/** the entry of the menu shown by a selected annotation or a text selection */
	static void menuItem(String entry) throws Exception {
		View menu = AppCore.getInstance().getReadModule().getHost().getPropertyBarHelper().getContentView();
		if (!click(menu, entry))
			throw new AssertionError("no " + entry + " to tap in " + texts(menu));
	}

	/** a colour swatch of the property bar */
	static void pickColor(int argb) throws Exception {
		View swatch = swatch(((com.ralderia.view.propertybar.imp.PB_PropertyBar) AppCore.getInstance().getReadModule().getHost().getPropertyBar()).getContentView(), argb);
		// The colour must match the whole ARGB value, alpha included, and only a leaf view counts
		// as a swatch; the tap goes to the swatch's parent.
		if (swatch == null || !tap((View) swatch.getParent()))
			throw new AssertionError("no colour " + Integer.toHexString(argb) + " to tap");
	}

	static View swatch(View v, int argb) {
		if (v.getBackground() instanceof android.graphics.drawable.ColorDrawable
				&& ((android.graphics.drawable.ColorDrawable) v.getBackground()).getColor() == argb && !(v instanceof ViewGroup))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = swatch(((ViewGroup) v).getChildAt(i), argb);
				if (f != null)
					return f;
			}
		return null;
	}

	/** opens the reader's More menu and chooses the entry */
	static void menu(String entry) throws Exception {
		press(frame().getTopToolbar(), com.ralderia.config.ToolbarIds.ACTION_ID_201);
		View panel = ((com.ralderia.view.menu.MenuPanelView) frame().getPopupBar()).getPanelView();
		if (!click(panel, entry))
			throw new AssertionError("no menu entry " + entry + " to tap in " + texts(panel));
	}

	/** answers the author name dialog with a name, when it asks */
	static void author(String name) throws InterruptedException {
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// Only the latest dialog is looked at, and only while it still shows, so a dialog that is
		// already closed is not answered twice.
		if (d == null || !d.isShowing())
			return;
		View root = d.getWindow().getDecorView();
		android.widget.EditText edit = findEdit(root);
		edit.setText(name);
		click(root, "OK");
	}

	static android.widget.EditText findEdit(View v) {
		if (v instanceof android.widget.EditText)
			return (android.widget.EditText) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				android.widget.EditText f = findEdit(((ViewGroup) v).getChildAt(i));
				if (f != null)
					return f;
			}
		return null;
	}

	/** the keyboard's target of a tool that types on the page: the hidden one-pixel text field */
	static android.widget.EditText keyboard() {
		return hiddenEdit(frame().getRootLayout());
	}

	static android.widget.EditText hiddenEdit(View v) {
		// A layout width of exactly 1 pixel is the only thing that tells the hidden field apart
		// from the other text fields.
		if (v instanceof android.widget.EditText && v.getLayoutParams() != null && v.getLayoutParams().width == 1)
			return (android.widget.EditText) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				android.widget.EditText f = hiddenEdit(((ViewGroup) v).getChildAt(i));
				if (f != null)
					return f;
			}
		return null;
	}

	static List<String> texts(View v) {
		return StartApp.texts(v, new ArrayList<String>());
	}
}
