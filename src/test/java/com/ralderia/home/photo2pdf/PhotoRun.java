/*
 * Helpers act out a user of photo to PDF under Robolectric. Device is a JUnit rule built on
 * TemporaryFolder: it starts a fresh app and writes JPEGs into its folder, and device() then
 * serves them from the Media provider under the media store authority and adds a back camera.
 * Navigation helpers take the intent that the last click recorded on the application's or
 * activity's shadow and build the named activity from it, so each must follow the click that
 * starts it. forResult only peeks at the pending request, so that giveBack can later take it and
 * deliver the started activity's result; StartApp.settle runs after each step before anything is
 * read.
 */
package com.ralderia.home.photo2pdf;

import static com.ralderia.home.HomeRun.click;
import static com.ralderia.home.HomeRun.tapText;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.TextView;

import com.ralderia.home.HomeRun;
import com.ralderia.home.photo2pdf.activity.EditPDFActivity;
import com.ralderia.home.photo2pdf.activity.ScannerCameraActivity;
import com.ralderia.home.photo2pdf.uil.UilLocalAlbum;
import com.ralderia.home.photo2pdf.uil.UilLocalImageHelper;
import com.ralderia.start.StartApp;
import com.readdle.PDFExpert5.R;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What a user does in photo to PDF: the gallery, the camera, the page grid and the save dialogs. */
public class PhotoRun {

    /** The device's media store, holding the pictures of the gallery. */
    public static class Media extends ContentProvider {
        /**
         * The list is static, so the provider instance Robolectric creates reads what device()
         * filled; it is shared by every test in the JVM, which is why device() clears it first.
         */
        static final List<File> pictures = new ArrayList<File>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // uri, selection and order are ignored; each row carries one value, the absolute path,
            // so the projection must have exactly one column or addRow throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (File f : pictures)
                cursor.addRow(new Object[]{f.getAbsolutePath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining provider methods do nothing, so the gallery can only be queried.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A JPEG of the given size, made in the test. */
    public static File picture(File dir, String name, int w, int h) throws Exception {
        // An ARGB_8888 bitmap of w by h is filled with one color and written as JPEG at quality
        // 90; its pixel size is what the tests later read back from the PDF.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(0xff2080c0);
        File file = new File(dir, name);
        try (FileOutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        return file;
    }

    /** The gallery holds these pictures; the device has a back camera; the app's process is new. */
    public static void device(File... pictures) {
        // The album helper's checked items live in a singleton that outlives activities, so they
        // are cleared to keep picks from an earlier test out of this one.
        UilLocalImageHelper.getmInstance().getCheckedItems().clear();
        Media.pictures.clear();
        Media.pictures.addAll(Arrays.asList(pictures));
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // Registering under MediaStore.AUTHORITY sends the app's media store queries to Media.
        Robolectric.buildContentProvider(Media.class).create(info);
        Camera.CameraInfo camera = new Camera.CameraInfo();
        camera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        camera.orientation = 90;
        // Camera id 0 is a back camera mounted at orientation 90.
        ShadowCamera.addCameraInfo(0, camera);
    }

    /**
     * A test's device (a JUnit rule): a new app process whose gallery holds JPEGs of the given sizes
     * (width, height, width, height, ...), made in a folder of the test's own; a back camera.
     */
    public static class Device extends TemporaryFolder {
        private final int[] sizes;
        public Application app;

        public Device(int... sizes) {
            // Sizes are read in pairs; length / 2 rounds down, so an odd final value is dropped,
            // and five values make two pictures.
            this.sizes = sizes;
        }

        @Override
        protected void before() throws Throwable {
            // super.before() creates the temporary folder that getRoot() needs, and the rule
            // deletes that folder after the test.
            super.before();
            app = StartApp.device();
            File[] pictures = new File[sizes.length / 2];
            for (int i = 0; i < pictures.length; i++)
                pictures[i] = picture(getRoot(), "p" + i + ".jpg", sizes[2 * i], sizes[2 * i + 1]);
            device(pictures);
        }
    }

    /** From the launcher to the home screen's Apps tab, "Photo to PDF": the scanner. */
    public static Activity scanner(Application app) throws Exception {
        Activity home = HomeRun.start(app);
        click(home, R.id.sohu_item_application);
        tapText(HomeRun.find(home.getWindow().getDecorView(), GridView.class), "Photo to PDF");
        return start(home, ScannerCameraActivity.class);
    }

    /** Starts the activity that from started last (as Android would) and returns it. */
    public static <T extends Activity> T start(Activity from, Class<T> type) throws Exception {
        // getNextStartedActivity takes the intent off the application's queue, so each call
        // consumes one start; a null intent, or one naming another class, throws an AssertionError
        // that names what was started instead.
        Intent intent = shadowOf(from.getApplication()).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("not started: " + type.getSimpleName() + " but " + intent);
        // setup() takes the activity through create, start and resume, and makes it visible.
        T started = Robolectric.buildActivity(type, intent).setup().get();
        StartApp.settle();
        return started;
    }

    /** Starts the activity that the scanner's fragment asked a result of, and hands its result back. */
    public static <T extends Activity> T forResult(Activity from, Class<T> type) throws Exception {
        // Peeking leaves the request queued on from's shadow for giveBack to take later.
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        T started = Robolectric.buildActivity(type, intent).setup().get();
        StartApp.settle();
        return started;
    }

    public static void giveBack(Activity from, Activity started) throws Exception {
        // giveBack takes the same request off the queue and delivers the started activity's result
        // code and intent to from as that request's result.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        shadowOf(from).receiveResult(intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        StartApp.settle();
    }

    /** Gallery: checks the pictures at the given places of the grid and confirms. */
    public static void pick(Activity scanner, int... positions) throws Exception {
        click(scanner, R.id.scan_choose_image_button);
        Activity album = forResult(scanner, UilLocalAlbum.class);
        GridView grid = album.findViewById(R.id.uil_album_grid);
        for (int i : positions)
            HomeRun.tapOn(grid, grid.getChildAt(i), i);
        StartApp.settle();
        click(album, R.id.uil_album_done);
        giveBack(scanner, album);
    }

    /** The camera's surface comes up, as the window would bring it. */
    public static void cameraOn(Activity scanner) throws Exception {
        SurfaceView view = scanner.findViewById(R.id.scan_camera_surface_view);
        // The callbacks are copied first, so a callback that adds or removes callbacks cannot
        // disturb the loop.
        for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(shadowOf(view).getFakeSurfaceHolder().getCallbacks()))
            cb.surfaceCreated(view.getHolder());
        // The surface then reports a 1080x1920 portrait size.
        shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 1080, 1920);
        StartApp.settle();
    }

    /** The shutter button; waits for the camera's thread and the processing to add the page. */
    public static void shoot(Activity scanner) throws Exception {
        TextView count = scanner.findViewById(R.id.scan_doc_preview_button);
        String before = count.getText().toString();
        click(scanner, R.id.scan_take_picture_button);
        // the lens finishes focusing, as the device reports it
        Camera camera = field(field(scanner.findViewById(R.id.scan_camera_surface_view), "mCameraHandler"), "cameraController", "camera");
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // settle runs up to 20 times and stops as soon as the count text changes; if the text
        // never changes, the loop ends silently and the caller's assertion fails.
        for (int i = 0; i < 20 && before.equals(count.getText().toString()); i++)
            StartApp.settle();
    }

    /** A finger presses on the grid's item from, holds, moves onto the item to and lifts. */
    public static void drag(GridView grid, int from, int to) throws Exception {
        View a = grid.getChildAt(from), b = grid.getChildAt(to);
        // The centers of both children, in the grid's coordinates.
        float ax = a.getLeft() + a.getWidth() / 2f, ay = a.getTop() + a.getHeight() / 2f;
        float bx = b.getLeft() + b.getWidth() / 2f, by = b.getTop() + b.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, ax, ay, 0));
        // The main looper is advanced past the long-press timeout plus 200 ms, so the long press
        // takes hold before the finger moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        t = SystemClock.uptimeMillis();
        // The finger moves halfway, then onto the target, then lifts there, with event times 50 ms
        // apart.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, (ax + bx) / 2, (ay + by) / 2, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bx, by, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bx, by, 0));
        StartApp.settle();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object from, String... names) throws Exception {
        // Each name is looked up with getDeclaredField on the runtime class of the current value,
        // which skips superclasses, so a field declared higher up throws NoSuchFieldException.
        Object value = from;
        for (String name : names) {
            java.lang.reflect.Field f = value.getClass().getDeclaredField(name);
            f.setAccessible(true);
            value = f.get(value);
        }
        return (T) value;
    }

    /** The page count button: the page grid of the session. */
    public static Activity editor(Activity scanner) throws Exception {
        // Tapping the count opens EditPDFActivity, which start checks and builds.
        click(scanner, R.id.scan_doc_preview_button);
        return start(scanner, EditPDFActivity.class);
    }

    /** From the launcher to the scanner, the gallery's first two pictures picked, then the page grid. */
    public static Activity twoPages(Application app) throws Exception {
        Activity scanner = scanner(app);
        pick(scanner, 0, 1);
        return editor(scanner);
    }

    /** The scan's name in the page grid's title bar. */
    public static String title(Activity editor) {
        return ((TextView) editor.findViewById(R.id.scanner_edit_top_bar_title_normal)).getText().toString();
    }

    /** Share, "Save as PDF", OK in the save-as dialog and OK in the file name dialog; returns the reader's intent. */
    public static Intent savePdf(Activity editor) throws Exception {
        // HomeRun.dialog() is read again before each press, since each step brings up the next
        // dialog; the reader's intent comes off the application's queue, and is null if nothing
        // started.
        click(editor, R.id.scanner_edit_share_button);
        tapText(HomeRun.dialog().getWindow().getDecorView(), "Save as PDF");
        HomeRun.press(HomeRun.dialog(), "OK");
        HomeRun.press(HomeRun.dialog(), "OK");
        StartApp.settle();
        return shadowOf(editor.getApplication()).getNextStartedActivity();
    }
}
