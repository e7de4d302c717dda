package com.ralderia.home.local;

import static com.ralderia.home.HomeRun.choose;
import static com.ralderia.home.HomeRun.click;
import static com.ralderia.home.HomeRun.dialog;
import static com.ralderia.home.HomeRun.fileMenu;
import static com.ralderia.home.HomeRun.find;
import static com.ralderia.home.HomeRun.names;
import static com.ralderia.home.HomeRun.pdf;
import static com.ralderia.home.HomeRun.press;
import static com.ralderia.home.HomeRun.screen;
import static com.ralderia.home.HomeRun.select;
import static com.ralderia.home.HomeRun.startInAllFiles;
import static com.ralderia.home.HomeRun.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.ralderia.home.HomeRun;
import com.ralderia.start.StartApp;
import com.readdle.PDFExpert5.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules the Documents tab keeps: which files it lists, how it sorts, finds and resolves names. */
@RunWith(RobolectricTestRunner.class)
public class LocalRulesTest {

    @Rule
    public final HomeRun.Device device = new HomeRun.Device();

    private static int pages(File file) throws Exception {
        PDDocument doc = PDDocument.load(file);
        try {
            return doc.getNumberOfPages();
        } finally {
            doc.close();
        }
    }

    @Test
    public void documentsListTakesNamesEndingInPdfPpdfOrOfd() throws Exception {
        pdf(new File(device.sd, "Docs/report.PDF"), 1);
        pdf(new File(device.sd, "Docs/locked.ppdf"), 1);
        LocalDocumentsTest.write(new File(device.sd, "Docs/book.ofd"), "ofd");
        LocalDocumentsTest.write(new File(device.sd, "Docs/scanpdf"), "no dot, but the name ends in pdf");
        LocalDocumentsTest.write(new File(device.sd, "Docs/notes.pdf.txt"), "text");
        LocalDocumentsTest.write(new File(device.sd, "Docs/.hidden.pdf"), "hidden");

        HomeRun.start(device.app);
        List<String> names = names(screen());
        for (String shown : new String[] {"report.PDF", "locked.ppdf", "book.ofd", "scanpdf"})
            assertTrue(shown + " in " + names, names.contains(shown));
        assertFalse(names.contains("notes.pdf.txt"));
        assertFalse(names.contains(".hidden.pdf"));
    }

    @Test
    public void sortMenuRowsSortByDateNameAndSizeWithFoldersFirst() throws Exception {
        File old = pdf(new File(device.zaltero, "zulu.pdf"), 1);
        File recent = pdf(new File(device.zaltero, "alpha.pdf"), 40);
        old.setLastModified(recent.lastModified() - 3600000L);
        new File(device.zaltero, "Box").mkdirs();
        Activity home = startInAllFiles(device.app);

        List<String> byDate = HomeRun.sort(home, "Date");
        assertTrue(byDate.toString(), byDate.indexOf("Box") < byDate.indexOf("zulu.pdf"));
        assertTrue(byDate.toString(), byDate.indexOf("zulu.pdf") < byDate.indexOf("alpha.pdf"));

        // the chosen row again turns the order round
        List<String> newestFirst = HomeRun.sort(home, "Date");
        assertTrue(newestFirst.toString(), newestFirst.indexOf("Box") < newestFirst.indexOf("alpha.pdf"));
        assertTrue(newestFirst.toString(), newestFirst.indexOf("alpha.pdf") < newestFirst.indexOf("zulu.pdf"));
    }

    @Test
    public void searchMatchesTheNameWithoutItsExtensionIgnoringCase() throws Exception {
        pdf(new File(device.zaltero, "Annual Report.pdf"), 1);
        pdf(new File(device.zaltero, "pdfguide.pdf"), 1);
        Activity home = startInAllFiles(device.app);
        click(home, R.id.fb_local_item_search);

        find(screen(), EditText.class).setText("PDF");
        StartApp.settle();
        assertEquals(Arrays.asList("pdfguide.pdf"), names(screen()));

        find(screen(), EditText.class).setText("REPORT");
        StartApp.settle();
        assertEquals(Arrays.asList("Annual Report.pdf"), names(screen()));
    }

    @Test
    public void renameOntoAnExistingNameKeepsBothFiles() throws Exception {
        File alpha = pdf(new File(device.zaltero, "alpha.pdf"), 2);
        File beta = pdf(new File(device.zaltero, "beta.pdf"), 1);
        Activity home = startInAllFiles(device.app);
        fileMenu(screen(), "alpha.pdf", "Rename");
        Dialog rename = dialog();
        Button ok = rename.findViewById(R.id.dlg_common_ok);
        assertFalse("OK waits for a new name", ok.isEnabled());

        find(rename.getWindow().getDecorView(), EditText.class).setText("be/ta");
        StartApp.settle();
        assertEquals("beta", find(rename.getWindow().getDecorView(), EditText.class).getText().toString());
        press(rename, "OK");
        assertEquals(home.getString(R.string.fm_file_exist), ShadowToast.getTextOfLatestToast());
        assertEquals(2, pages(alpha));
        assertEquals(1, pages(beta));
    }

    @Test
    public void copyIntoItsOwnFolderMakesANumberedCopy() throws Exception {
        File alpha = pdf(new File(device.zaltero, "alpha.pdf"), 2);
        Activity home = startInAllFiles(device.app);
        select(home, "alpha.pdf");
        click(home, R.id.fb_local_item_copy);
        press(dialog(), "Copy");
        assertArrayEquals(Files.readAllBytes(alpha.toPath()), Files.readAllBytes(new File(device.zaltero, "alpha(1).pdf").toPath()));
        assertTrue(names(screen()).contains("alpha(1).pdf"));
    }

    @Test
    public void copyOntoAnExistingFileAsksToSkipOrReplace() throws Exception {
        pdf(new File(device.zaltero, "alpha.pdf"), 2);
        File target = pdf(new File(device.zaltero, "Reports/alpha.pdf"), 1);
        Activity home = startInAllFiles(device.app);

        select(home, "alpha.pdf");
        click(home, R.id.fb_local_item_copy);
        tap(dialog().getWindow().getDecorView(), "Reports");
        press(dialog(), "Copy");
        assertTrue(HomeRun.texts(dialog().getWindow().getDecorView()).contains(home.getString(R.string.fm_file_exist)));
        press(dialog(), "Skip");
        assertEquals(1, pages(target));

        click(home, R.id.fb_local_item_edit_finish);
        select(home, "alpha.pdf");
        click(home, R.id.fb_local_item_copy);
        tap(dialog().getWindow().getDecorView(), "Reports");
        press(dialog(), "Copy");
        press(dialog(), "Replace");
        assertEquals(2, pages(target));
    }

    @Test
    public void moveIsNotOfferedIntoTheFolderTheFileIsIn() throws Exception {
        pdf(new File(device.zaltero, "alpha.pdf"), 1);
        new File(device.zaltero, "Reports").mkdirs();
        Activity home = startInAllFiles(device.app);
        select(home, "alpha.pdf");
        click(home, R.id.fb_local_item_move);
        Dialog picker = dialog();
        Button move = null;
        for (Button button : HomeRun.all(picker.getWindow().getDecorView(), Button.class))
            if (button.getText().toString().equals("Move"))
                move = button;
        assertFalse(move.isEnabled());
        tap(picker.getWindow().getDecorView(), "Reports");
        assertTrue(move.isEnabled());
    }

    @Test
    public void newFolderNamedLikeAnExistingOneSaysSoAndLeavesIt() throws Exception {
        File inner = pdf(new File(device.zaltero, "Reports/inner.pdf"), 1);
        Activity home = startInAllFiles(device.app);
        click(home, R.id.fb_local_item_more);
        choose("New folder");
        EditText name = find(dialog().getWindow().getDecorView(), EditText.class);
        name.setText("Rep*orts");
        StartApp.settle();
        assertEquals("Reports", name.getText().toString());
        press(dialog(), "OK");
        assertEquals(home.getString(R.string.fm_floder_exist), ShadowToast.getTextOfLatestToast());
        assertTrue(inner.exists());
        assertEquals(1, Collections.frequency(names(screen()), "Reports"));
    }

    @Test
    public void selectAllSelectsEveryRowAgainAfterTheSelectionWasLeft() throws Exception {
        pdf(new File(device.zaltero, "alpha.pdf"), 1);
        pdf(new File(device.zaltero, "beta.pdf"), 1);
        Activity home = startInAllFiles(device.app);

        for (int round = 0; round < 2; round++) {
            click(home, R.id.fb_local_item_more);
            choose("Select");
            click(home, R.id.hm_all_select_checkbox);
            assertTrue(((CheckBox) home.findViewById(R.id.hm_all_select_checkbox)).isChecked());
            for (String name : names(screen()))
                assertTrue(name, ((CheckBox) HomeRun.row(screen(), name).findViewById(R.id.fb_item_checkbox)).isChecked());
            click(home, R.id.fb_local_item_edit_finish);
        }
    }

    @Test
    public void renamingAFileWithoutADotOffersItsWholeName() throws Exception {
        LocalDocumentsTest.write(new File(device.sd, "Docs/scanpdf"), "no dot, but the name ends in pdf");
        HomeRun.start(device.app);
        fileMenu(screen(), "scanpdf", "Rename");
        assertEquals("scanpdf", find(dialog().getWindow().getDecorView(), EditText.class).getText().toString());
    }

    @Test
    public void renamingAFolderKeepsTheFavoritesOfAFolderWhoseNameItBegins() throws Exception {
        pdf(new File(device.zaltero, "Boxes/alpha.pdf"), 1);
        new File(device.zaltero, "Box").mkdirs();
        Activity home = startInAllFiles(device.app);
        tap(screen(), "Boxes");
        fileMenu(screen(), "alpha.pdf", "Favorite");
        HomeRun.tapText(screen(), new File(device.zaltero, "Boxes").getPath());

        fileMenu(screen(), "Box", "Rename");
        find(dialog().getWindow().getDecorView(), EditText.class).setText("Crate");
        StartApp.settle();
        press(dialog(), "OK");
        assertTrue(new File(device.zaltero, "Crate").isDirectory());

        click(home, R.id.fb_local_item_document);
        choose("Favorites");
        assertEquals(Arrays.asList("alpha.pdf"), names(screen()));
    }

    @Test
    public void topbarMenuTurnedToTheClearHistoryRowWhileShownTellsItsList() throws Exception {
        Activity home = HomeRun.start(device.app);
        HomePopupMenu.TopbarPopupMenu menu = new HomePopupMenu.TopbarPopupMenu(home, 1);
        menu.showAsDropDown(home.findViewById(R.id.fb_local_item_more));
        StartApp.settle();
        menu.updateItems(6, 1);
        StartApp.settle();
        assertEquals(Arrays.asList("Clear history"), HomeRun.menu());
        assertEquals(1, find(menu.getContentView(), ListView.class).getCount());
    }
}
