package com.ralderia.home.local;

import static com.ralderia.home.HomeRun.choose;
import static com.ralderia.home.HomeRun.click;
import static com.ralderia.home.HomeRun.dialog;
import static com.ralderia.home.HomeRun.fileMenu;
import static com.ralderia.home.HomeRun.find;
import static com.ralderia.home.HomeRun.names;
import static com.ralderia.home.HomeRun.pdf;
import static com.ralderia.home.HomeRun.press;
import static com.ralderia.home.HomeRun.row;
import static com.ralderia.home.HomeRun.screen;
import static com.ralderia.home.HomeRun.select;
import static com.ralderia.home.HomeRun.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.ralderia.app.AppCore;
import com.ralderia.home.HomeRun;
import com.ralderia.read.impl.RD_ReadActivity;
import com.ralderia.start.StartApp;
import com.readdle.PDFExpert5.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowShortcutManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The Documents tab as a new user finds it: the lists, folders, file actions and the reader. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocalDocumentsTest.UndecodableFile.class)
public class LocalDocumentsTest {

    /**
     * A thumbnail the list reads while its worker still writes it: Android's decoder gives null
     * (and the list renders it again), Robolectric's throws.
     */
    @Implements(BitmapFactory.class)
    public static class UndecodableFile extends ShadowBitmapFactory {
        @Implementation
        protected static Bitmap decodeFile(String path) {
            return decodeFile(path, null);
        }

        @Implementation
        protected static Bitmap decodeFile(String path, BitmapFactory.Options options) {
            try {
                return ShadowBitmapFactory.decodeFile(path, options);
            } catch (RuntimeException e) {
                return null;
            }
        }
    }

    /** A launcher that cannot pin shortcuts: the platform turns every pin request down. */
    @Implements(ShortcutManager.class)
    public static class NoPinningLauncher extends ShadowShortcutManager {
        @Implementation
        protected boolean requestPinShortcut(ShortcutInfo shortcut, IntentSender resultIntent) {
            return false;
        }
    }

    private static final ComponentName MAIL = new ComponentName("com.example.mail", "com.example.mail.ComposeActivity");

    @Rule
    public final HomeRun.Device device = new HomeRun.Device();

    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    private void type(Dialog dialog, String text) throws Exception {
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        StartApp.settle();
    }

    @Test
    public void documentsListShowsSupportedFilesAndATapOpensTheReader() throws Exception {
        File alpha = pdf(new File(device.sd, "Docs/alpha.pdf"), 2);
        write(new File(device.sd, "Docs/gamma.ofd"), "ofd");
        write(new File(device.sd, "Docs/notes.txt"), "text");

        HomeRun.start(device.app);
        List<String> names = names(screen());
        assertTrue(names.toString(), names.contains("alpha.pdf"));
        assertTrue(names.toString(), names.contains("gamma.ofd"));
        assertFalse(names.toString(), names.contains("notes.txt"));

        tap(screen(), "alpha.pdf");
        Intent open = shadowOf(device.app).getNextStartedActivity();
        assertEquals(RD_ReadActivity.class.getName(), open.getComponent().getClassName());
        Activity reader = StartApp.launch(device.app, open);
        assertTrue(reader instanceof RD_ReadActivity);
        assertEquals(alpha.getPath(), open.getStringExtra("filePath"));
        assertEquals(2, AppCore.getInstance().getReadModule().getReaderView().getDocument().getPageCount());
    }

    @Test
    public void newFolderSortAndSearch() throws Exception {
        pdf(new File(device.zaltero, "alpha.pdf"), 30);
        pdf(new File(device.zaltero, "beta.pdf"), 1);
        Activity home = HomeRun.startInAllFiles(device.app);

        click(home, R.id.fb_local_item_more);
        choose("New folder");
        type(dialog(), "Reports");
        press(dialog(), "OK");
        assertTrue(new File(device.zaltero, "Reports").isDirectory());
        assertTrue(names(screen()).contains("Reports"));

        List<String> bySize = HomeRun.sort(home, "Size");
        assertTrue(bySize.toString(), bySize.indexOf("Reports") < bySize.indexOf("beta.pdf"));
        assertTrue(bySize.toString(), bySize.indexOf("beta.pdf") < bySize.indexOf("Get Started.pdf"));
        assertTrue(bySize.toString(), bySize.indexOf("Get Started.pdf") < bySize.indexOf("alpha.pdf"));

        List<String> byName = HomeRun.sort(home, "Name");
        assertTrue(byName.toString(), byName.indexOf("alpha.pdf") < byName.indexOf("beta.pdf"));
        assertTrue(byName.toString(), byName.indexOf("beta.pdf") < byName.indexOf("Get Started.pdf"));

        click(home, R.id.fb_local_item_search);
        find(screen(), EditText.class).setText("bet");
        StartApp.settle();
        assertEquals(Arrays.asList("beta.pdf"), names(screen()));
    }

    @Test
    public void browseIntoAFolderAndUpThroughThePathBar() throws Exception {
        pdf(new File(device.zaltero, "Reports/inner.pdf"), 1);
        pdf(new File(device.zaltero, "outer.pdf"), 1);
        Activity home = HomeRun.startInAllFiles(device.app);

        tap(screen(), "Reports");
        assertEquals(Arrays.asList("inner.pdf"), names(screen()));
        assertTrue(HomeRun.screen(home).contains(new File(device.zaltero, "Reports").getPath()));

        HomeRun.tapText(screen(), new File(device.zaltero, "Reports").getPath());
        List<String> up = names(screen());
        assertTrue(up.toString(), up.contains("Reports") && up.contains("outer.pdf"));
        assertFalse(up.contains("inner.pdf"));
    }

    @Test
    public void renameCopyMoveAndDelete() throws Exception {
        pdf(new File(device.zaltero, "alpha.pdf"), 2);
        pdf(new File(device.zaltero, "beta.pdf"), 1);
        File reports = new File(device.zaltero, "Reports");
        reports.mkdirs();
        Activity home = HomeRun.startInAllFiles(device.app);

        // rename from the file's menu
        fileMenu(screen(), "alpha.pdf", "Rename");
        type(dialog(), "first");
        press(dialog(), "OK");
        File first = new File(device.zaltero, "first.pdf");
        assertTrue(first.exists());
        assertFalse(new File(device.zaltero, "alpha.pdf").exists());
        assertTrue(names(screen()).contains("first.pdf"));

        // copy into Reports through the folder picker
        select(home, "first.pdf");
        click(home, R.id.fb_local_item_copy);
        tap(dialog().getWindow().getDecorView(), "Reports");
        press(dialog(), "Copy");
        assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(new File(reports, "first.pdf").toPath()));
        assertTrue(first.exists());

        // move beta.pdf there
        row(screen(), "beta.pdf").findViewById(R.id.fb_item_checkbox).performClick();
        click(home, R.id.fb_local_item_move);
        tap(dialog().getWindow().getDecorView(), "Reports");
        press(dialog(), "Move");
        assertTrue(new File(reports, "beta.pdf").exists());
        assertFalse(new File(device.zaltero, "beta.pdf").exists());
        assertFalse(names(screen()).contains("beta.pdf"));

        // delete from the file's menu
        click(home, R.id.fb_local_item_edit_finish);
        fileMenu(screen(), "first.pdf", "Delete");
        press(dialog(), "OK");
        assertFalse(first.exists());
        assertFalse(names(screen()).contains("first.pdf"));
    }

    @Test
    public void favoriteShortcutShareAndSendToCloud() throws Exception {
        File alpha = pdf(new File(device.zaltero, "alpha.pdf"), 1);
        // a mail app that takes PDFs, as a device has one
        HomeRun.addSendApp(device.app, MAIL, "application/pdf");
        Activity home = HomeRun.startInAllFiles(device.app);

        fileMenu(screen(), "alpha.pdf", "Favorite");
        click(home, R.id.fb_local_item_document);
        choose("Favorites");
        assertEquals(Arrays.asList("alpha.pdf"), names(screen()));

        // the first time only explains the permission; the second adds the shortcut
        HomeRun.allFiles(home);
        for (int i = 0; i < 2; i++) {
            fileMenu(screen(), "alpha.pdf", "Add to home screen");
            if (i == 0)
                press(dialog(), "确定");
        }
        List<ShortcutInfo> pinned = home.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("alpha.pdf", pinned.get(0).getShortLabel().toString());
        assertEquals(RD_ReadActivity.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());

        select(home, "alpha.pdf");
        click(home, R.id.fb_local_item_bottommore);
        choose("Share");
        ListView apps = find(dialog().getWindow().getDecorView(), ListView.class);
        apps.performItemClick(apps.getChildAt(0), 0, 0);
        Intent share = shadowOf(device.app).getNextStartedActivity();
        assertEquals(MAIL, share.getComponent());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(stream);
        assertTrue(stream.toString(), stream.toString().endsWith("alpha.pdf"));

        click(home, R.id.fb_local_item_edit_finish);
        fileMenu(screen(), "alpha.pdf", "Send to cloud");
        assertNotNull("the cloud's upload dialog", dialog());
        assertTrue(HomeRun.texts(dialog().getWindow().getDecorView()).contains("Upload"));
        assertTrue(alpha.exists());
    }

    @Test
    @Config(shadows = NoPinningLauncher.class)
    public void addToHomeScreenOnALauncherThatCannotPinClaimsNoShortcut() throws Exception {
        pdf(new File(device.zaltero, "alpha.pdf"), 1);
        HomeRun.startInAllFiles(device.app);
        fileMenu(screen(), "alpha.pdf", "Add to home screen");
        press(dialog(), "确定");
        fileMenu(screen(), "alpha.pdf", "Add to home screen");
        assertFalse("The shortcut was added to the home screen.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
