/*
 * Renders the home screen, a new-folder dialog, the reader and a property bar under Robolectric's
 * native graphics mode, and checks that each one appears on screen with more than a few colours.
 * picture draws a view into a bitmap, saves it as a PNG and counts the distinct colours on a
 * two-pixel grid. shows scans every pixel for one exact colour. item finds a bar's item in its
 * private left, center and right lists by reflection. The single test walks one session in order:
 * first the home screen, then a dialog from the home list's menu, then a reader opened on the PDF
 * made at the start, whose bars lead to the property bar.
 */
package com.ralderia.view;

import static com.ralderia.home.HomeRun.choose;
import static com.ralderia.home.HomeRun.click;
import static com.ralderia.home.HomeRun.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.config.ToolbarIds;
import com.ralderia.home.HomeRun;
import com.ralderia.read.impl.ReadMainFrame;
import com.ralderia.start.StartApp;
import com.ralderia.view.propertybar.imp.PB_PropertyBar;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.ITB_BaseItem;
import com.readdle.PDFExpert5.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The UI kit on screen from the start: the home screen's bars and file list, a common dialog, the
 * reader's bars and a property bar. Each is drawn into a PNG under target/ to be looked at.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewKitTest {

    /** Draws the view into target/NAME.png and returns the number of colours it shows. */
    static int picture(View view, String name) throws Exception {
        // A view that was never laid out has zero size, and createBitmap throws on a zero
        // dimension. The assert names the failing view instead.
        assertTrue(name + " has a size", view.getWidth() > 0 && view.getHeight() > 0);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The PNG goes into the target folder of the working directory, and try-with-resources
        // closes the stream even if compress fails.
        try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Sampling every second pixel in each direction reads a quarter of the pixels: a 100 by 60
        // view gives 50 times 30 = 1500 samples. A one-pixel detail can be missed, so the count is
        // a lower bound, and callers only assert small minimums such as more than 4.
        Set<Integer> colours = new HashSet<Integer>();
        for (int y = 0; y < bitmap.getHeight(); y += 2)
            for (int x = 0; x < bitmap.getWidth(); x += 2)
                colours.add(bitmap.getPixel(x, y));
        return colours.size();
    }

    /**
     * Unlike picture, this checks every pixel and returns at the first exact ARGB match, so a
     * colour drawn only in a one-pixel line is still found. It needs a laid-out view but makes no
     * size assert of its own.
     */
    static boolean shows(View view, int colour) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if (bitmap.getPixel(x, y) == colour)
                    return true;
        return false;
    }

    /** The item of the reader's bar with the given tag. */
    static ITB_BaseItem item(ITB_BaseBar bar, int tag) throws Exception {
        // The lists are searched left, then center, then right, so if a tag appears in more than
        // one list, the earliest item wins.
        for (String side : new String[] {"leftItems", "centerItems", "rightItems"}) {
            Field field = null;
            // The field may be declared on a superclass of the concrete bar, so each class up the
            // hierarchy is tried until one declares the name. If no class does, field stays null
            // and the next line throws NullPointerException rather than an assertion.
            for (Class<?> k = bar.getClass(); k != null && field == null; k = k.getSuperclass()) {
                try {
                    field = k.getDeclaredField(side);
                } catch (NoSuchFieldException e) {
                }
            }
            // The item lists are not public, so access must be forced before get can read them.
            field.setAccessible(true);
            for (Object it : (List<?>) field.get(bar))
                if (((ITB_BaseItem) it).getTag() == tag)
                    return (ITB_BaseItem) it;
        }
        // Reached only when none of the three lists holds an item with this tag.
        throw new AssertionError("no item " + tag);
    }

    @Test
    public void barsListDialogAndPropertyBarShowOnScreen() throws Exception {
        Application app = StartApp.device();
        // The PDF is written to storage before the home screen starts, so it is already there when
        // the file list is first built.
        File pdf = HomeRun.pdf(new File(AppFileUtil.getSDPath(), "Docs/alpha.pdf"), 1);
        Activity home = HomeRun.start(app);

        // the home screen: its top bar, the file list and the tab bar
        View topBar = AppCore.getInstance().getHomeModule().getHomeLayout().getTopBar();
        View tabs = AppCore.getInstance().getHomeModule().getHomeLayout().getBottomBar();
        View list = HomeRun.fileList(home.getWindow().getDecorView());
        assertTrue(topBar.isShown() && tabs.isShown() && list.isShown());
        assertTrue(HomeRun.names(list).contains("alpha.pdf"));
        // The top bar must contain this exact resource colour somewhere among its pixels.
        assertTrue(shows(topBar, home.getResources().getColor(R.color.ui_color_blue_ff179cd8)));
        // More than 4 sampled colours rules out a blank screen or a single fill.
        assertTrue(picture(home.getWindow().getDecorView(), "view-home") > 4);

        // a common dialog: the new-folder input
        click(home, R.id.fb_local_item_document);
        choose("All files");
        click(home, R.id.fb_local_item_more);
        choose("New folder");
        View dialogView = dialog().getWindow().getDecorView();
        assertTrue(dialog().findViewById(R.id.dlg_common_input) instanceof EditText);
        assertTrue(HomeRun.texts(dialogView).contains("New folder"));
        assertTrue(picture(dialogView, "view-dialog") > 2);
        // The dialog is closed so the home screen has no open dialog when the reader starts.
        dialog().dismiss();

        // the reader's bars, then the property bar of the pencil
        Activity reader = StartApp.launch(app, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf"));
        ReadMainFrame frame = AppCore.getInstance().getReadModule().getMainFrame();
        assertTrue(frame.getTopToolbar().getContentView().isShown());
        assertTrue(frame.getTitleBar().getContentView().isShown());
        assertTrue(picture(reader.getWindow().getDecorView(), "view-reader") > 4);

        // The top toolbar item tagged ACTION_ID_141 opens a dialog with a text field. settle lets
        // the dialog appear before the field is filled and OK is pressed.
        item(frame.getTopToolbar(), ToolbarIds.ACTION_ID_141).getContentView().performClick();
        StartApp.settle();
        HomeRun.find(dialog().getWindow().getDecorView(), EditText.class).setText("Viewer");
        HomeRun.press(dialog(), "OK");
        // Only after that dialog is answered is the nav bar item tagged ACTION_ID_102 clicked. Its
        // property bar is read from the read module's host and must be showing.
        item(frame.getNavBar(), ToolbarIds.ACTION_ID_102).getContentView().performClick();
        StartApp.settle();
        PB_PropertyBar bar = (PB_PropertyBar) AppCore.getInstance().getReadModule().getHost().getPropertyBar();
        assertTrue(bar.isShowing());
        assertTrue(picture(bar.getContentView(), "view-propertybar") > 4);
        // Non-empty text shows that the bar drew labels as well as colours.
        assertFalse(HomeRun.texts(bar.getContentView()).isEmpty());
    }
}
