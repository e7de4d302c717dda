/*
 * Simulates a user at the home screen's cloud screens under Robolectric. It starts the device,
 * walks the menus to add a Dropbox drive or sign in, taps rows, popup menu entries, toolbar icons
 * and dialog buttons, then reads texts, toasts and database rows back. Two JUnit rules, Dropbox
 * and Servers, run local servers on fixed loopback ports for each test. The view searches walk the
 * decor view tree depth-first and fail with the visible texts when a row is missing. settle
 * follows each step that starts background work, so the main looper has handled the answers before
 * the next check.
 */
package com.ralderia.home.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;
import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.home.HomeRun;
import com.ralderia.home.imp.MainActivity;
import com.ralderia.module.connectpdf.AccountUi;
import com.ralderia.read.TestPdfs;
import com.ralderia.start.StartApp;
import com.readdle.PDFExpert5.R;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runner.RunWith;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.account.AccountServer;
import server.cmis.CmisTestServer;
import server.dropbox.DropboxServer;
import server.dropbox.DropboxTrustShadow;

/** A user at the cloud screens of the home screen: taps on rows, menus, toolbar icons and dialogs. */
public final class CloudUi {
    /**
     * The single account used throughout: the Dropbox drive's home, the registration and the
     * sign-in all use it.
     */
    static final String EMAIL = "reader@example.com";

    private CloudUi() {
    }

    /**
     * The device with free storage and memory, started from the launcher to the home screen; the
     * intro pages are paged through and left.
     */
    static Activity start() throws Exception {
        Application app = StartApp.device();
        // Registers 1<<20 = 1,048,576 blocks with 524,288 free and available, so storage checks
        // see the SD path half free. Memory is likewise set to 1 GiB available of 2 GiB.
        ShadowStatFs.registerStats(AppFileUtil.getSDPath(), 1 << 20, 1 << 19, 1 << 19);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 1L << 30;
        memory.totalMem = 2L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        return HomeRun.start(app);
    }

    /** Apps tab, then "Cloud documents": the list of cloud accounts. */
    public static void openCloudDrives(Activity home) throws Exception {
        HomeRun.tapOn(null, home.findViewById(R.id.sohu_item_application), 0);
        StartApp.settle();
        tapRow(home.getWindow().getDecorView(), "Cloud documents");
        StartApp.settle();
    }

    /** Apps tab, "Cloud documents", "+ Add cloud", then the row of the named drive. */
    public static void addCloud(Activity home, String drive) throws Exception {
        openCloudDrives(home);
        tapRow(home.getWindow().getDecorView(), "+ " + home.getString(R.string.cloud_add_server));
        StartApp.settle();
        tapRow(home.getWindow().getDecorView(), drive);
        StartApp.settle();
    }

    /** Dropbox chosen (see addCloud): the Dropbox app hands back a token of the stand-in; the drive's root shows. */
    static void addDropbox(Activity home, String token) throws Exception {
        // Choosing Dropbox started the app's auth activity, so that recorded intent is built into
        // a real activity; setup runs it through create, start and resume.
        Intent signIn = shadowOf(home.getApplication()).getNextStartedActivity();
        ActivityController<HM_CloudDropBoxAuthAct> auth = Robolectric.buildActivity(HM_CloudDropBoxAuthAct.class, signIn).setup();
        // The auth activity must in turn start the Dropbox SDK's authorization, which Robolectric
        // records but does not run.
        assertNotNull("the Dropbox authorization starts", shadowOf(home.getApplication()).getNextStartedActivity());
        // This sets the result the SDK reads when its auth activity returns. The given token
        // travels in ACCESS_SECRET, while ACCESS_TOKEN holds only the prefix "oauth2:".
        AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:").putExtra("ACCESS_SECRET", token).putExtra("UID", "1");
        // Pausing and resuming acts as the return from the Dropbox sign-in, which makes the auth
        // activity read that result and check the token.
        auth.pause().resume();
        settle();
    }

    /**
     * The Dropbox stand-in for each test (a JUnit rule), on its loopback port and trusted by the
     * client; EMAIL's drive holds guide.pdf (2 pages), Reports 2024/q1.pdf (3 pages) and the folders
     * given.
     */
    static final class Dropbox extends TemporaryFolder {
        private final String[] folders;
        DropboxServer server;
        File drive;

        Dropbox(String... folders) {
            this.folders = folders;
        }

        @Override
        protected void before() throws Throwable {
            super.before();
            // The server serves a new temporary folder, so every test starts from the same drive
            // contents.
            server = DropboxServer.start(18088, newFolder("dropbox"));
            try {
                // The server's client context is handed to DropboxTrustShadow so the shadowed
                // Dropbox HTTP code can connect to this server.
                DropboxTrustShadow.trust = server.clientContext();
                drive = server.home(EMAIL);
                pdf(new File(drive, "guide.pdf"), 2);
                pdf(new File(drive, "Reports 2024/q1.pdf"), 3);
                for (String folder : folders) {
                    new File(drive, folder).mkdirs();
                }
            } catch (Throwable e) {
                // JUnit calls after only when before succeeds, so a failed setup stops the server
                // and deletes the folder here before rethrowing.
                after();
                throw e;
            }
        }

        @Override
        protected void after() {
            // The server is stopped before super.after deletes the folder it serves from.
            server.stop();
            super.after();
        }
    }

    /** A test against the Dropbox stand-in (see Dropbox), the Dropbox client trusting it. */
    @RunWith(RobolectricTestRunner.class)
    @Config(instrumentedPackages = "com.dropbox.core.http", shadows = DropboxTrustShadow.class)
    public abstract static class DropboxTest {
        /**
         * The rule field must be public for JUnit. Each test instance builds its own Dropbox rule
         * from the folders its subclass passes in.
         */
        @Rule
        public final Dropbox dropbox;

        DropboxTest(String... folders) {
            dropbox = new Dropbox(folders);
        }
    }

    /** The account stand-in and the CMIS stand-in of the account's cloud, on their loopback ports for each test (a JUnit rule). */
    static final class Servers implements TestRule {
        AccountServer accounts;
        CmisTestServer cmis;

        @Override
        public Statement apply(final Statement test, Description description) {
            return new Statement() {
                @Override
                public void evaluate() throws Throwable {
                    accounts = AccountUi.startServer();
                    try {
                        cmis = AccountUi.bind(() -> CmisTestServer.start(18086, "/cmis", "foxitnet", "/fcp", "fxcld"));
                        try {
                            test.evaluate();
                        } finally {
                            cmis.stop();
                        }
                    } finally {
                        accounts.stop();
                    }
                }
            };
        }
    }

    /** The account of EMAIL made at the account stand-in (its sign-up counts the mail as confirmed). */
    static void register(String password) throws Exception {
        // Signs up with a form POST to the account server's register endpoint on the loopback
        // address. Any answer other than 200 fails the test.
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:18081/sso/register").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            out.write(("username=" + URLEncoder.encode(EMAIL, "UTF-8") + "&password=" + password + "&nickname=Ann").getBytes("UTF-8"));
        }
        assertEquals(200, post.getResponseCode());
    }

    /**
     * The account is made at the account stand-in (its sign-up counts the mail as confirmed), then
     * signed in on the "Me" tab's sign-in screen as a user does.
     */
    static void signIn(Activity home, String password) throws Exception {
        // Registration comes first because the sign-in form needs an existing account.
        register(password);
        AccountUi.SignIn form = AccountUi.openSignIn((MainActivity) home);
        AccountUi.signIn((MainActivity) home, form, EMAIL, password);
        // Success is judged by the sign-in screen finishing.
        assertTrue("signed in", form.screen.isFinishing());
    }

    /** The home screen (see start), Apps > Cloud documents, then Dropbox added with the token given. */
    static Activity startAndAddDropbox(String token) throws Exception {
        Activity home = start();
        addCloud(home, "Dropbox");
        addDropbox(home, token);
        return home;
    }

    static Activity startWithDropbox(DropboxServer dbx) throws Exception {
        // Gets a token the server really issued for EMAIL. The "/DropBox/" path text proves the
        // drive's root listing loaded, so callers start at the root.
        Activity home = startAndAddDropbox(dbx.issueToken(EMAIL));
        assertTrue(texts(home).toString(), texts(home).contains("/DropBox/"));
        return home;
    }

    /** Lets the main looper run until the background transfers and listings have answered. */
    static void settle() throws Exception {
        // Three rounds of draining the main looper, each followed by a 300 ms sleep, give
        // background threads about 900 ms of real time to post their results. The final drain
        // handles anything posted during the last sleep.
        for (int i = 0; i < 3; i++) {
            StartApp.settle();
            Thread.sleep(300);
        }
        StartApp.settle();
    }

    static List<String> texts(Activity activity) {
        return StartApp.texts(activity.getWindow().getDecorView(), new ArrayList<String>());
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so it must also be showing before callers
        // read or tap it.
        assertTrue("a dialog shows", dialog != null && dialog.isShowing());
        return dialog;
    }

    static List<String> dialogTexts() {
        return StartApp.texts(dialog().getWindow().getDecorView(), new ArrayList<String>());
    }

    /** Types into the dialog's field and confirms. */
    static void answer(String text) throws Exception {
        Dialog dialog = dialog();
        // A null text leaves the field as the app filled it, so the offered name is confirmed.
        if (text != null) {
            ((EditText) dialog.findViewById(R.id.dlg_common_input)).setText(text);
        }
        HomeRun.tapOn(null, dialog.findViewById(R.id.dlg_common_ok), 0);
        settle();
    }

    /** Whether a toast with this text showed (since the test began). */
    static boolean toasted(int text) {
        // Matches the resource's text, so any toast with the same wording since the test began
        // counts.
        return ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(text));
    }

    /** The more button of the file list, then an entry of its menu. */
    static void more(Activity home, String entry) throws Exception {
        HomeRun.tapOn(null, home.findViewById(R.id.fb_local_item_more), 0);
        StartApp.settle();
        menu(entry);
    }

    /** "New folder" in the more menu, named in its dialog. */
    static void addFolder(Activity home, String name) throws Exception {
        more(home, home.getString(R.string.fm_new_folder));
        answer(name);
    }

    /** The menu button of a file list entry, then an entry of its menu. */
    static void itemMenu(Activity home, String name, String entry) throws Exception {
        HomeRun.tapOn(null, row(home.getWindow().getDecorView(), name).findViewById(R.id.fb_item_func), 0);
        StartApp.settle();
        menu(entry);
    }

    static void menu(String entry) throws Exception {
        // The menu is the latest PopupWindow the application recorded, and it must still be
        // showing.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("a menu shows", popup != null && popup.isShowing());
        tapRow(popup.getContentView(), entry);
        StartApp.settle();
    }

    /** The transfer list icon of the toolbar. */
    static void openTransfers(Activity home) throws Exception {
        // Either of the two drawables counts as the transfer list icon. The call fails the test if
        // neither is shown and tappable.
        assertTrue("the transfer list icon shows", tapImage(home.getWindow().getDecorView(),
                R.drawable._30500_cloud_tasklist, R.drawable._30500_cloud_tasklistnew));
        StartApp.settle();
    }

    /** "Upload" in the more menu, the local file checked in the picker, then its Upload button. */
    static void upload(Activity home, String fileName) throws Exception {
        more(home, home.getString(R.string.cloud_toolbar_more_upload));
        // The file picker is the latest dialog. The file's row checkbox is ticked, and then the
        // Upload button is tapped by its text.
        View picker = dialog().getWindow().getDecorView();
        HomeRun.tapOn(null, row(picker, fileName).findViewById(R.id.fb_item_checkbox), 0);
        // tapText returns false when the button is missing or disabled, which fails the test here.
        assertTrue(tapText(picker, home.getString(R.string.fx_string_upload)));
        settle();
    }

    /**
     * Collects every shown list, then scans only each list's attached child views, which are its
     * visible rows. The first row whose texts include the text is tapped at its adapter position,
     * the first visible position plus the child index; for example, child 2 with first visible 5
     * gives position 7.
     */
    public static void tapRow(View root, String text) {
        List<AdapterView<?>> lists = new ArrayList<AdapterView<?>>();
        lists(root, lists);
        for (AdapterView<?> list : lists) {
            for (int k = 0; k < list.getChildCount(); k++) {
                View child = list.getChildAt(k);
                if (StartApp.texts(child, new ArrayList<String>()).contains(text)) {
                    HomeRun.tapOn(list, child, list.getFirstVisiblePosition() + k);
                    return;
                }
            }
        }
        throw new AssertionError("no row " + text + " in " + StartApp.texts(root, new ArrayList<String>()));
    }

    /**
     * The same search as tapRow, but it returns the first matching row without tapping it.
     */
    static View row(View root, String text) {
        List<AdapterView<?>> lists = new ArrayList<AdapterView<?>>();
        lists(root, lists);
        for (AdapterView<?> list : lists) {
            for (int k = 0; k < list.getChildCount(); k++) {
                if (StartApp.texts(list.getChildAt(k), new ArrayList<String>()).contains(text)) {
                    return list.getChildAt(k);
                }
            }
        }
        throw new AssertionError("no row " + text + " in " + StartApp.texts(root, new ArrayList<String>()));
    }

    private static void lists(View view, List<AdapterView<?>> out) {
        // Hidden lists are skipped, but recursion still enters every ViewGroup, including lists,
        // so nested lists are found too.
        if (view instanceof AdapterView && view.isShown()) {
            out.add((AdapterView<?>) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lists(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static boolean tapText(View view, String text) {
        // Needs an exact match of the whole text on a shown TextView. The first match in
        // depth-first order is tapped, and the search stops there.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return tapped(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps the shown icon drawn from one of these drawables (its clickable toolbar item). */
    static boolean tapImage(View view, int... drawables) {
        if (view instanceof ImageView && view.isShown()) {
            Drawable drawable = ((ImageView) view).getDrawable();
            // Robolectric records the resource a drawable was created from. A missing drawable
            // gives 0, which matches none of the wanted ids.
            int id = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
            for (int wanted : drawables) {
                if (id == wanted) {
                    View clickable = view;
                    // The icon itself may have no click listener, so the nearest ancestor that has
                    // one is the item tapped.
                    while (!clickable.hasOnClickListeners()) {
                        clickable = (View) clickable.getParent();
                    }
                    return tapped(clickable);
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapImage(((ViewGroup) view).getChildAt(i), drawables)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether a finger's tap on the view ran its listener: a disabled view runs none, as on a device (performClick would). */
    private static boolean tapped(View view) {
        return view.isEnabled() && view.performClick();
    }

    /** The rows of a table of the app's database, each as column name to value. */
    static List<Map<String, String>> rows(String table) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        // Reads all columns and all rows in the table's stored order. Every value is read with
        // getString, so numbers come back as text, for example isFinish "1".
        Cursor cursor = AppCore.getInstance().getDatabaseHelper().query(table, null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            Map<String, String> row = new HashMap<String, String>();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                row.put(cursor.getColumnName(i), cursor.getString(i));
            }
            out.add(row);
        }
        cursor.close();
        return out;
    }

    static File pdf(File file, int pages) throws Exception {
        return TestPdfs.pages(file, pages);
    }

    static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    /** A PDF of so many pages put into the folder of the CMIS stand-in. */
    static Document put(Folder folder, String name, int pages) throws Exception {
        // The temporary file only produces the PDF bytes and is deleted before the document is
        // created. The content stream's length is taken from that byte array.
        File file = File.createTempFile("cloud", ".pdf");
        byte[] data = bytes(pdf(file, pages));
        file.delete();
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("cmis:objectTypeId", "cmis:document");
        properties.put("cmis:name", name);
        // The document is created as a major version in the given folder and returned.
        return folder.createDocument(properties, new ContentStreamImpl(name, BigInteger.valueOf(data.length), "application/pdf",
                new ByteArrayInputStream(data)), VersioningState.MAJOR);
    }

    /**
     * A missing path gives null instead of an exception, so tests can assert absence.
     */
    static CmisObject find(Session session, String path) {
        try {
            return session.getObjectByPath(path);
        } catch (CmisObjectNotFoundException e) {
            return null;
        }
    }

    static byte[] content(Session session, String path) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ((Document) session.getObjectByPath(path)).getContentStream().getStream()) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns no more bytes, so the whole content is
            // returned.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }
}
