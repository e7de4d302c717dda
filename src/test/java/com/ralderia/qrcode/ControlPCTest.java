/*
 * Runs the PC remote-control screens against a real HTTP server on the loopback interface, so
 * every action the app posts is captured and can be checked. Setup starts the server and teardown
 * stops it. Each test drives the app from the home menu's code item, either into the begin screen
 * of a stored session or into the scanner. Started activities are pulled one by one from the
 * shadow application's queue of started intents. The server's handler thread and the test thread
 * share the action list under its own lock.
 */
package com.ralderia.qrcode;

import static com.ralderia.home.HomeRun.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralderia.app.AppCore;
import com.ralderia.home.HomeRun;
import com.ralderia.start.StartApp;
import com.ralderia.view.webview.WebviewCommonActivity;
import com.readdle.PDFExpert5.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * PC remote control from the home menu's code button: a known session is continued and its actions
 * are posted to the PC's address; a code read from a picture opens its link in the web view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlPCTest {

    /** The PC side: takes the posted actions and answers ret 0. */
    private HttpServer pc;
    /**
     * Each entry is the request method, URI and body joined by spaces. It is filled on the
     * server's thread and read by waitForAction on the test thread, so both sides lock on the
     * list.
     */
    private final List<String> actions = new ArrayList<String>();

    @Before
    public void pc() throws Exception {
        // Paired with give() in stop(), so every take is released once the test ends, whether it
        // passes or fails.
        server.Loopback.take();
        // Port 0 lets the system choose a free port. continueLastSession reads it back from
        // getAddress() to build the address the app posts to.
        pc = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pc.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                InputStream in = ex.getRequestBody();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                int n;
                // Reads until read returns 0 or less, so the whole body is recorded however it was
                // chunked.
                while ((n = in.read(b)) > 0)
                    buf.write(b, 0, n);
                synchronized (actions) {
                    actions.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + new String(buf.toByteArray(), StandardCharsets.UTF_8));
                }
                // Every request gets the same success reply. The length is given up front, so the
                // client receives exactly these bytes.
                byte[] reply = "{\"ret\":0}".getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, reply.length);
                ex.getResponseBody().write(reply);
                ex.close();
            }
        });
        pc.start();
    }

    @After
    public void stop() {
        // A delay of 0 stops at once, without waiting for open exchanges.
        pc.stop(0);
        server.Loopback.give();
    }

    /**
     * Drains started intents in order and discards those for other classes. The first intent for
     * cls is built and set up into a live activity, then the app is let run. If the queue empties
     * first, the assertion message carries the latest toast, which usually says why nothing
     * started.
     */
    private static <T extends Activity> T next(Application app, Class<T> cls) throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                T activity = Robolectric.buildActivity(cls, intent).setup().get();
                StartApp.settle();
                return activity;
            }
        }
        throw new AssertionError("no " + cls.getSimpleName() + " started; toast: " + ShadowToast.getTextOfLatestToast());
    }

    /** from the home screen's QR item, the last session's address (kept by an earlier scan) is continued */
    private void continueLastSession(Application app) throws Exception {
        Activity home = HomeRun.start(app);
        // The stored address embeds the server's chosen port and the id 7, which the tests later
        // find echoed in the request line.
        String address = "http://127.0.0.1:" + pc.getAddress().getPort() + "/sendMessage?id=7";
        // Saving an address under these keys makes the code item offer to continue a session
        // instead of only scanning.
        AppCore.getInstance().getPreferences().saveString("zaltero_pc_control", "zaltero_pc_control_url", address);
        click(home, R.id.sohu_item_menu);
        click(home, R.id.popview_qrcode);
        HomeRun.tapText(HomeRun.dialog().getWindow().getDecorView(), "Continue the last session");
        ControlPCBeginPlayActivity begin = next(app, ControlPCBeginPlayActivity.class);
        // Starting play is what posts the first action to the stored address.
        begin.findViewById(R.id._70000_control_pc_beginplay_bt).performClick();
    }

    /** a picture, code.png on the storage, with the QR code of a web link */
    private static File helpLinkCode() throws Exception {
        // The writer fits the code into a 300 by 300 matrix, and each module is copied into the
        // bitmap as black or white.
        BitMatrix matrix = new QRCodeWriter().encode("https://example.org/help", BarcodeFormat.QR_CODE, 300, 300);
        Bitmap code = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 300; x++)
                code.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        File codePng = new File(Environment.getExternalStorageDirectory(), "code.png");
        try (FileOutputStream out = new FileOutputStream(codePng)) {
            // PNG is lossless, so the quality value of 100 has no effect and the code's pixels
            // stay exact.
            code.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return codePng;
    }

    /**
     * Polls up to 100 times, letting the app run between checks so its posts reach the server. The
     * quotes around the action make the match exact: looking for exit does not match
     * "action":"exitfullscreen", because an f and not a quote follows exit.
     */
    private String waitForAction(String action) throws Exception {
        for (int i = 0; i < 100; i++) {
            synchronized (actions) {
                for (String a : actions)
                    if (a.contains("\"action\":\"" + action + "\""))
                        return a;
            }
            StartApp.settle();
        }
        throw new AssertionError("no " + action + " in " + actions);
    }

    @Test
    public void continuedSessionPostsActions() throws Exception {
        Application app = StartApp.device();
        continueLastSession(app);
        // The first post carries the fullscreen action to the stored path and id, which proves the
        // stored session was reused.
        assertTrue(waitForAction("fullscreen").startsWith("POST /sendMessage?id=7 "));

        ControlPCPostActionActivity remote = next(app, ControlPCPostActionActivity.class);
        // The end button posts exitfullscreen and closes the remote.
        remote.findViewById(R.id._70000_controll_pc_postaction_end_bt).performClick();
        waitForAction("exitfullscreen");
        assertTrue(remote.isFinishing());
    }

    @Test
    public void backKeyAsksBeforeEndingTheSession() throws Exception {
        Application app = StartApp.device();
        continueLastSession(app);
        ControlPCPostActionActivity remote = next(app, ControlPCPostActionActivity.class);

        // back asks first; the remote stays until the user ends the session in the dialog
        remote.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A full key press, down then up, is sent the way a device sends it.
        remote.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        StartApp.settle();
        // After the app has run, the remote is still open, so back only showed the dialog.
        assertFalse(remote.isFinishing());
        HomeRun.tapText(HomeRun.dialog().getWindow().getDecorView(), "End");
        // Only ending the session in the dialog posts exit and closes the remote.
        assertTrue(waitForAction("exit").startsWith("POST /sendMessage?id=7 "));
        assertTrue(remote.isFinishing());
    }

    @Test
    public void pictureIsReadAfterThePickerPausedTheScanner() throws Exception {
        Application app = StartApp.device();
        Activity home = HomeRun.start(app);
        File codePng = helpLinkCode();
        click(home, R.id.sohu_item_menu);
        click(home, R.id.popview_qrcode);
        Intent intent;
        // Skips started intents until the scanner's. The controller is kept, rather than only the
        // activity, so the lifecycle can be driven step by step below.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null
                && !ControlPCScanActivity.class.getName().equals(intent.getComponent().getClassName()))
            ;
        ActivityController<ControlPCScanActivity> scanner = Robolectric.buildActivity(ControlPCScanActivity.class, intent).setup();
        StartApp.settle();
        ControlPCScanActivity scan = scanner.get();
        scan.findViewById(R.id._70000_control_pc_qrcode_scan_photo).performClick();
        Intent pick = shadowOf(scan).getNextStartedActivityForResult().intent;
        // the gallery comes to the front: the scanner pauses and stops, and waits for the picture
        scanner.pause().stop();
        assertFalse(scan.isFinishing());
        // Restart, start, result, then resume is the order the platform uses when an activity
        // comes back with a result, so the picture arrives before onResume.
        scanner.restart().start();
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(codePng)));
        scanner.resume();
        StartApp.settle();
        WebviewCommonActivity page = next(app, WebviewCommonActivity.class);
        // The decoded link reaches the web view as the UMENG_URL extra.
        assertEquals("https://example.org/help", page.getIntent().getStringExtra("UMENG_URL"));
    }

    @Test
    public void pictureCodeOpensLinkOrFails() throws Exception {
        Application app = StartApp.device();
        Activity home = HomeRun.start(app);
        File dir = Environment.getExternalStorageDirectory();

        // a picture with a code of a web link: the link opens in the web view
        File codePng = helpLinkCode();
        click(home, R.id.sohu_item_menu);
        click(home, R.id.popview_qrcode);
        ControlPCScanActivity scan = next(app, ControlPCScanActivity.class);
        scan.findViewById(R.id._70000_control_pc_qrcode_scan_photo).performClick();
        Intent pick = shadowOf(scan).getNextStartedActivityForResult().intent;
        // The photo button asks for a picture with ACTION_PICK. The test answers with a file Uri,
        // as a gallery would.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(codePng)));
        StartApp.settle();
        WebviewCommonActivity page = next(app, WebviewCommonActivity.class);
        assertEquals("https://example.org/help", page.getIntent().getStringExtra("UMENG_URL"));

        // a picture without a code: the scan fails
        Bitmap blank = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        // A plain white picture has no code for the scanner to find.
        blank.eraseColor(Color.WHITE);
        File blankPng = new File(dir, "blank.png");
        try (FileOutputStream out = new FileOutputStream(blankPng)) {
            blank.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The scanner is opened again from the home screen, since the first one handed off to the
        // web view.
        click(home, R.id.sohu_item_menu);
        click(home, R.id.popview_qrcode);
        scan = next(app, ControlPCScanActivity.class);
        scan.findViewById(R.id._70000_control_pc_qrcode_scan_photo).performClick();
        pick = shadowOf(scan).getNextStartedActivityForResult().intent;
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(blankPng)));
        StartApp.settle();
        assertEquals("The code could not be read", ShadowToast.getTextOfLatestToast());
        // A failed read shows the toast and closes the scanner, without starting any other screen.
        assertTrue(scan.isFinishing());
    }
}
