/*
 * The rules the scanner, album, page grid and format screens keep are checked here, each test in a
 * new process whose gallery holds six JPEGs, one more than the album's limit of five. Tests reach
 * the scanner from home, through the Apps tab or the Documents plus menu, and read the scan's page
 * count from the preview button's text. Some tests go back to HomeRun.home() after a scanner
 * finishes and start another one, so state kept across scanner sessions, such as DocumentManager's
 * list, is checked within one process. The format tests open FormatActivity for a result and read
 * the chosen PageFormat from its result intent under FormatFragment.RESULT_FORMAT.
 */
package com.ralderia.home.photo2pdf;

import static com.ralderia.home.HomeRun.choose;
import static com.ralderia.home.HomeRun.click;
import static com.ralderia.home.HomeRun.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.pellenia.android.appframework.DocumentManager;
import com.ralderia.home.HomeRun;
import com.ralderia.home.photo2pdf.activity.FormatActivity;
import com.ralderia.home.photo2pdf.activity.ScannerCameraActivity;
import com.ralderia.home.photo2pdf.format.PageFormat;
import com.ralderia.home.photo2pdf.fragment.FormatFragment;
import com.ralderia.home.photo2pdf.uil.UilLocalAlbum;
import com.readdle.PDFExpert5.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The rules the photo to PDF screens keep: the album's limit, closing, adding and deleting pages, custom formats. */
@RunWith(RobolectricTestRunner.class)
public class PhotoRulesTest {

    /** The gallery holds six pictures, 400 high, from 300 to 800 wide. */
    @Rule
    public final PhotoRun.Device device = new PhotoRun.Device(300, 400, 400, 400, 500, 400, 600, 400, 700, 400, 800, 400);

    /**
     * The preview button's text is the current scan's page count, "0" for an empty scan.
     */
    private static String count(Activity scanner) {
        return ((TextView) scanner.findViewById(R.id.scan_doc_preview_button)).getText().toString();
    }

    @Test
    public void plusMenuOfTheDocumentsOpensTheScanner() throws Exception {
        Activity home = HomeRun.start(device.app);
        click(home, R.id.fb_local_item_document);
        // "Recent" is picked in the Documents tab before the plus button; the plus menu's "Photo
        // to PDF" must start ScannerCameraActivity with an empty scan.
        choose("Recent");
        click(home, R.id.fb_local_item_add);
        choose("Photo to PDF");
        assertEquals("0", count(PhotoRun.start(home, ScannerCameraActivity.class)));
    }

    @Test
    public void albumTakesAtMostFivePicturesAndBackTakesNone() throws Exception {
        Activity scanner = PhotoRun.scanner(device.app);
        click(scanner, R.id.scan_choose_image_button);
        Activity album = PhotoRun.forResult(scanner, UilLocalAlbum.class);
        GridView grid = album.findViewById(R.id.uil_album_grid);
        // All six items are clicked in order: the first five are checked, and the sixth is refused
        // with a toast, which leaves the done label at 5/5.
        for (int i = 0; i < 6; i++)
            grid.performItemClick(grid.getChildAt(i), i, i);
        assertEquals("You can choose up to 5 pictures", ShadowToast.getTextOfLatestToast());
        assertEquals("Done (5/5)", ((TextView) album.findViewById(R.id.uil_album_done)).getText().toString());
        // Clicking item 0 again unchecks it, so the label drops to 4/5.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals("Done (4/5)", ((TextView) album.findViewById(R.id.uil_album_done)).getText().toString());

        // Back leaves without confirming, so although four pictures were checked, the scanner's
        // count stays "0".
        click(album, R.id.uil_album_back);
        PhotoRun.giveBack(scanner, album);
        assertEquals("0", count(scanner));
    }

    @Test
    public void closingTheScannerKeepsItsPagesOnlyWhenItHasAny() throws Exception {
        Activity scanner = PhotoRun.scanner(device.app);
        // before counts the kept documents; closing an empty scanner must leave that count
        // unchanged.
        int before = DocumentManager.get().documents().size();
        click(scanner, R.id.scan_close_activity_button);
        assertTrue(scanner.isFinishing());
        assertEquals(before, DocumentManager.get().documents().size());

        // The finished scanner hands back to home, which opens a second scanner in the same
        // process.
        tapText(HomeRun.find(HomeRun.home().getWindow().getDecorView(), GridView.class), "Photo to PDF");
        scanner = PhotoRun.start(HomeRun.home(), ScannerCameraActivity.class);
        PhotoRun.pick(scanner, 0, 1, 2);
        click(scanner, R.id.scan_close_activity_button);
        assertTrue(scanner.isFinishing());
        // Closing with three pages appends exactly one document at index before, holding the three
        // pages under a name starting "Scan ".
        assertEquals(before + 1, DocumentManager.get().documents().size());
        assertEquals(3, DocumentManager.get().documents().get(before).getPageCount());
        assertTrue(DocumentManager.get().documents().get(before).getDocumentName().startsWith("Scan "));
    }

    @Test
    public void chosenPagesAreDeletedAndAnEmptyScanOffersNoSave() throws Exception {
        Activity editor = PhotoRun.twoPages(device.app);
        // Edit mode shows a second grid; tapping the first item's thumbnail selects it, so the
        // selection count reads "1".
        click(editor, R.id.scanner_edit_edit_button_normal);
        GridView grid = editor.findViewById(R.id.scanner_edit_edit_grid_view);
        grid.getChildAt(0).findViewById(R.id.scanner_edit_grid_thumb).performClick();
        assertEquals("1", ((TextView) editor.findViewById(R.id.scanner_edit_select_photo_count)).getText().toString());
        // Delete removes the selected page, and done leaves edit mode before the PDF is saved from
        // the normal grid.
        click(editor, R.id.scanner_edit_delete_button);
        click(editor, R.id.scanner_edit_edit_done_button);
        File pdf = new File(PhotoRun.savePdf(editor).getStringExtra("filePath"));
        try (PDDocument doc = PDDocument.load(pdf)) {
            // Only one page remains after the delete.
            assertEquals(1, doc.getNumberOfPages());
            // the second picture (400 x 400) stays
            assertEquals(doc.getPage(0).getMediaBox().getWidth(), doc.getPage(0).getMediaBox().getHeight(), 0.5);
        }

        // A scanner opened after the save starts empty, and opening its grid with no pages leaves
        // both save and share disabled.
        tapText(HomeRun.find(HomeRun.home().getWindow().getDecorView(), GridView.class), "Photo to PDF");
        Activity scanner = PhotoRun.start(HomeRun.home(), ScannerCameraActivity.class);
        editor = PhotoRun.editor(scanner);
        assertFalse(editor.findViewById(R.id.scanner_edit_save_button).isEnabled());
        assertFalse(editor.findViewById(R.id.scanner_edit_share_button).isEnabled());
    }

    @Test
    public void addPageGoesBackToTheScannerWithTheSameScan() throws Exception {
        Activity editor = PhotoRun.twoPages(device.app);
        String name = PhotoRun.title(editor);
        // Add page finishes the editor and starts a scanner that still holds the two pages;
        // picking position 2 (500x400) makes three, and the grid keeps the same title.
        click(editor, R.id.scan_edit_add_page_button);
        assertTrue(editor.isFinishing());

        Activity scanner = PhotoRun.start(editor, ScannerCameraActivity.class);
        assertEquals("2", count(scanner));
        PhotoRun.pick(scanner, 2);
        assertEquals("3", count(scanner));
        editor = PhotoRun.editor(scanner);
        assertEquals(name, PhotoRun.title(editor));
    }

    @Test
    public void customFormatWithTooLongASideIsRefused() throws Exception {
        Activity scanner = PhotoRun.scanner(device.app);
        click(scanner, R.id.scan_page_size_button);
        Activity format = PhotoRun.forResult(scanner, FormatActivity.class);
        // The sizes are typed into the custom fields, and tapping customView applies them.
        EditText width = format.findViewById(R.id.customWidth), height = format.findViewById(R.id.customHeight);
        width.setText("100");
        height.setText("550");
        click(format, R.id.customView);
        // A 550 side is refused: the width field gets an error and the custom box stays unchecked.
        // A 500 side is then accepted, so the limit lies between those two values.
        assertNotNull(width.getError());
        assertFalse(((CheckBox) format.findViewById(R.id.customFormat)).isChecked());

        height.setText("500");
        click(format, R.id.customView);
        assertTrue(((CheckBox) format.findViewById(R.id.customFormat)).isChecked());
        // The accepted format returns in the activity's result intent as a serializable PageFormat
        // of 100 by 500.
        PageFormat chosen = (PageFormat) shadowOf(format).getResultIntent().getSerializableExtra(FormatFragment.RESULT_FORMAT);
        assertEquals(100, chosen.getWidth());
        assertEquals(500, chosen.getHeight());
    }

    @Test
    public void customFormatTypedWithTooLongASideIsNotChosen() throws Exception {
        Activity scanner = PhotoRun.scanner(device.app);
        click(scanner, R.id.scan_page_size_button);
        Activity format = PhotoRun.forResult(scanner, FormatActivity.class);
        ((EditText) format.findViewById(R.id.customWidth)).setText("100");
        ((EditText) format.findViewById(R.id.customHeight)).setText("550");
        // Typing alone, without tapping customView, does not check the custom format.
        assertFalse(((CheckBox) format.findViewById(R.id.customFormat)).isChecked());
        android.content.Intent result = shadowOf(format).getResultIntent();
        // The result may be absent, or hold a format whose height is not 550; either way the
        // too-long side was not chosen.
        assertTrue(result == null || ((PageFormat) result.getSerializableExtra(FormatFragment.RESULT_FORMAT)).getHeight() != 550);
    }
}
