/*
 * Static helpers that act on the home screen as a finger would, used by the home, ad, grid and
 * cloud tests. Every tap goes through tapOn, which fails on a disabled view or row. Most actions
 * are then followed by StartApp.settle, so the screen after the tap is what the next step sees.
 * click, choose, press and tap first wait for the thumbnail worker through thumbnailsDone. Finders
 * walk the view tree depth first (all, find, texts) to reach the showing popup menu, the last
 * showing dialog, or the file list whose adapter class name contains "filebrowser". Device is a
 * JUnit rule that gives each test a fresh app and its storage paths.
 */
package com.ralderia.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.read.TestPdfs;
import com.ralderia.start.StartApp;
import com.ralderia.view.filebrowser.list.ThumbnailLoader;
import com.readdle.PDFExpert5.R;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/** What a user does on the home screen: tap buttons, menu rows, list rows and dialog buttons. */
public class HomeRun {

    /** A PDF of the given number of pages. */
    public static File pdf(File file, int pages) throws Exception {
        return TestPdfs.pages(file, pages);
    }

    /**
     * Starts the app from its launcher and returns the home screen, past the intro pages that a
     * first start shows (paged to the last and left with its start button).
     */
    public static Activity start(Application app) throws Exception {
        StartApp.launch(app, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The intro may cover the home screen on a first start, so it is left before the screen is
        // returned.
        leaveIntro(home().getWindow().getDecorView());
        // The activity is read again after the intro, so it is the one in front at that point.
        return home();
    }

    /** The intro pages that a first start shows in the view, when they show: paged to the last and left with its start button. */
    public static void leaveIntro(View root) throws Exception {
        ViewPager intro = root.findViewById(R.id.app_starting_vp);
        if (intro != null && intro.isShown()) {
            // The last page is at count minus one; three pages go to item 2. Only that page holds
            // the start button that is tapped next.
            intro.setCurrentItem(intro.getAdapter().getCount() - 1);
            StartApp.settle();
            // A missing start button gives a NullPointerException inside tappable rather than an
            // AssertionError.
            tapOn(null, root.findViewById(R.id.starting_vp_item_last_tv_in), 0);
            StartApp.settle();
        }
    }

    /** An app on the device whose activity takes what is sent (ACTION_SEND) of that type, as a mail or messaging app does. */
    public static void addSendApp(Application app, ComponentName activity, String type) throws Exception {
        // The activity is added only if absent. The intent filter, however, is added on every
        // call.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter sends = new IntentFilter(Intent.ACTION_SEND);
        // An implicit intent sent with startActivity matches only filters that carry
        // CATEGORY_DEFAULT.
        sends.addCategory(Intent.CATEGORY_DEFAULT);
        sends.addDataType(type);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, sends);
    }

    /** The home screen activity in front. */
    public static Activity home() {
        return AppCore.getInstance().getHomeModule().getActivity();
    }

    /** A test's device (a JUnit rule): a new app process, its shared storage and the app's folder there. */
    public static class Device extends ExternalResource {
        /**
         * These fields are null until before has run for the test.
         */
        public Application app;
        public File sd;
        public File zaltero;

        @Override
        protected void before() throws Throwable {
            app = StartApp.device();
            sd = new File(AppFileUtil.getSDPath());
            // This only names the folder; nothing here creates it.
            zaltero = new File(sd, "Zaltero");
        }
    }

    /** The Documents button, then "All files": the file list of the whole storage. */
    public static void allFiles(Activity home) throws Exception {
        click(home, R.id.fb_local_item_document);
        choose("All files");
    }

    /** The app started to the home screen (see start), then "All files" (see allFiles); returns the home screen. */
    public static Activity startInAllFiles(Application app) throws Exception {
        Activity home = start(app);
        allFiles(home);
        return home;
    }

    /** The file list's more button, "Select", then the check box of the named file. */
    public static void select(Activity home, String name) throws Exception {
        click(home, R.id.fb_local_item_more);
        choose("Select");
        // The row is looked up on home()'s screen, the one in front after the menu, not on the
        // activity passed in.
        tapOn(null, row(home().getWindow().getDecorView(), name).findViewById(R.id.fb_item_checkbox), 0);
        StartApp.settle();
    }

    /** The menu button of the named file's row in the list, then the entry of its menu. */
    public static void fileMenu(View root, String name, String entry) throws Exception {
        tapOn(null, row(root, name).findViewById(R.id.fb_item_func), 0);
        StartApp.settle();
        choose(entry);
    }

    /** The file list's more button, "Sort", then the order; returns the names the list shows then. */
    public static List<String> sort(Activity home, String order) throws Exception {
        click(home, R.id.fb_local_item_more);
        choose("Sort");
        choose(order);
        // The names are read after the order has been chosen and settled, so they show the sorted
        // list.
        return names(home().getWindow().getDecorView());
    }

    /**
     * Lets the file list's thumbnail worker finish: it writes each page picture to a disk cache
     * that the list reads on its next layout, and a half-written one fails to decode here.
     */
    static void thumbnailsDone() throws Exception {
        ThumbnailLoader loader = ThumbnailLoader.getInstance();
        // These are private fields read by reflection. Renaming them makes this throw
        // NoSuchFieldException.
        Field running = ThumbnailLoader.class.getDeclaredField("running");
        Field queue = ThumbnailLoader.class.getDeclaredField("taskQueue");
        running.setAccessible(true);
        queue.setAccessible(true);
        // The loop runs up to 100 rounds of 100 ms, about ten seconds, then goes on without
        // failing. Idling the main looper each round runs the results the worker posted.
        for (int i = 0; i < 100 && (running.getBoolean(loader) || !((Vector<?>) queue.get(loader)).isEmpty()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void click(Activity activity, int id) throws Exception {
        thumbnailsDone();
        View view = activity.findViewById(id);
        if (view == null)
            throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id) + " on screen");
        tapOn(null, view, 0);
        StartApp.settle();
    }

    /**
     * A finger's tap on the view, or, given a list, on its row at that position; whether a listener
     * took it. A disabled view, list or row fails the test: a device runs no listener then, where
     * performClick would.
     */
    public static boolean tapOn(AdapterView<?> list, View view, int position) {
        if (!tappable(list, view, position))
            throw new AssertionError("disabled: " + (list == null ? view : "row " + position + " of " + list));
        // The row's own id is passed along. The return value tells whether a click or item
        // listener took the tap.
        return list == null ? view.performClick() : list.performItemClick(view, position, list.getItemIdAtPosition(position));
    }

    /** Whether a finger's tap would reach the view, or the list's row at that position: neither is disabled. */
    public static boolean tappable(AdapterView<?> list, View view, int position) {
        // Row-level enabling is checked only for a ListAdapter. For other adapters, only the
        // list's own enabled state counts.
        return list == null ? view.isEnabled() : list.isEnabled() && !(list.getAdapter() instanceof ListAdapter && !((ListAdapter) list.getAdapter()).isEnabled(position));
    }

    public static void back(Activity activity) throws Exception {
        // Back is dispatched as a down and up pair, as a real press, so the activity's key
        // handling runs.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        StartApp.settle();
    }

    /** All texts under the view, shown or not. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        if (view instanceof TextView)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** The view tree of the home screen in front. */
    public static View screen() {
        return home().getWindow().getDecorView();
    }

    /**
     * Unlike texts, this goes through StartApp.texts on the activity's decor view.
     */
    public static List<String> screen(Activity activity) {
        return StartApp.texts(activity.getWindow().getDecorView(), new ArrayList<String>());
    }

    public static PopupWindow popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // A popup that was shown but has since been dismissed gives null, not the stale window.
        return popup != null && popup.isShowing() ? popup : null;
    }

    /** The rows of the menu that shows. */
    public static List<String> menu() {
        PopupWindow popup = popup();
        if (popup == null)
            throw new AssertionError("no menu shows");
        // The menu is taken to be the first ListView found depth first in the popup's content.
        ListView list = find(popup.getContentView(), ListView.class);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(String.join(" ", texts(list.getAdapter().getView(i, null, list))).trim());
        return rows;
    }

    /** Chooses the row of the menu that shows with the given text. */
    public static void choose(String text) throws Exception {
        thumbnailsDone();
        PopupWindow popup = popup();
        if (popup == null)
            throw new AssertionError("no menu shows");
        ListView list = find(popup.getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The row's texts must contain an element equal to the text, not a substring. The
            // first such row wins.
            if (texts(row).contains(text)) {
                // The fresh row view is what is handed to performItemClick, along with its
                // position.
                tapOn(list, row, i);
                StartApp.settle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + menu());
    }

    /** The dialog that shows last. */
    public static Dialog dialog() {
        // Dialogs are kept in the order shown. Scanning from the end returns the newest one still
        // showing, or null when all are closed.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing())
                return shown.get(i);
        return null;
    }

    /** Presses the dialog's button with the given text. */
    public static void press(Dialog dialog, String text) throws Exception {
        thumbnailsDone();
        for (Button button : all(dialog.getWindow().getDecorView(), Button.class)) {
            // The match must be exact and the button must be shown, so a hidden button with the
            // same label is passed over.
            if (button.getText().toString().equals(text) && button.isShown()) {
                tapOn(null, button, 0);
                StartApp.settle();
                return;
            }
        }
        throw new AssertionError("no button " + text + " in " + texts(dialog.getWindow().getDecorView()));
    }

    /** The file list that shows in the view. */
    public static ListView fileList(View root) {
        for (ListView list : all(root, ListView.class))
            if (list.isShown() && list.getAdapter() != null && list.getAdapter().getClass().getName().contains("filebrowser"))
                return list;
        return null;
    }

    /** The names the file list shows, top to bottom. */
    public static List<String> names(View root) {
        List<String> names = new ArrayList<String>();
        ListView list = fileList(root);
        // Only child views count, which are the rows laid out now. Rows scrolled off are not
        // listed, and hidden names are skipped.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.fb_item_name);
            if (name != null && name.isShown())
                names.add(name.getText().toString());
        }
        return names;
    }

    public static View row(View root, String name) {
        ListView list = fileList(root);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.fb_item_name);
            // Unlike names, this does not check isShown. The first row whose name matches is
            // returned.
            if (text != null && name.equals(text.getText().toString()))
                return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name + " in " + names(root));
    }

    /** Taps the row of the file list with the given name. */
    public static void tap(View root, String name) throws Exception {
        thumbnailsDone();
        ListView list = fileList(root);
        View row = row(root, name);
        // The position is the laid-out row's adapter position, which performItemClick needs.
        tapOn(list, row, list.getPositionForView(row));
        StartApp.settle();
    }

    /** Taps the view that shows the text (or the list row or clickable parent that holds it). */
    public static void tapText(View root, String text) throws Exception {
        View view = null;
        // The loop keeps overwriting, so the last shown match in depth-first order is the one
        // tapped.
        for (TextView candidate : all(root, TextView.class))
            if (candidate.isShown() && candidate.getText().toString().equals(text))
                view = candidate;
        if (view == null)
            throw new AssertionError("no " + text + " in " + StartApp.texts(root, new ArrayList<String>()));
        // The walk climbs to a clickable ancestor but stops below an AdapterView, so list rows go
        // through performItemClick.
        while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView))
            view = (View) view.getParent();
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            tapOn(list, view, list.getPositionForView(view));
        } else {
            tapOn(null, view, 0);
        }
        StartApp.settle();
    }

    /** Taps the shown image made from the given drawable (or the clickable parent that holds it). */
    public static void tapImage(View root, int drawable) throws Exception {
        for (ImageView image : all(root, ImageView.class)) {
            if (image.isShown() && image.getDrawable() != null
                    && shadowOf(image.getDrawable()).getCreatedFromResId() == drawable) {
                View view = image;
                // If no ancestor is clickable, the walk ends at the root and the root is tapped.
                while (!view.isClickable() && view.getParent() instanceof View)
                    view = (View) view.getParent();
                tapOn(null, view, 0);
                StartApp.settle();
                return;
            }
        }
        throw new AssertionError("no image " + root.getResources().getResourceEntryName(drawable) + " shows");
    }

    public static <T> T find(View view, Class<T> type) {
        List<T> found = all(view, type);
        // The first match comes in preorder, so the view itself wins over its children.
        return found.isEmpty() ? null : found.get(0);
    }

    public static <T> List<T> all(View view, Class<T> type) {
        List<T> out = new ArrayList<T>();
        if (type.isInstance(view))
            out.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(all(((ViewGroup) view).getChildAt(i), type));
        return out;
    }
}
