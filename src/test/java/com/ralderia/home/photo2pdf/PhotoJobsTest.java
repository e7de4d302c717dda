/*
 * Each test gets a new app process from the PhotoRun.Device rule, whose gallery holds a 400x600
 * and a 600x400 JPEG, and drives the scanner through PhotoRun helpers. Pictures are picked or
 * shot, the page grid is opened, and the scan is saved either as a PDF, whose path comes back in
 * the reader's intent, or into DocumentManager's list. Saved PDFs are read back with PDFBox, and
 * images lists each embedded image's pixel size page by page. Because the two pictures differ in
 * shape, these sizes show both which picture each page holds and the page order.
 */
package com.ralderia.home.photo2pdf;

import static com.ralderia.home.HomeRun.click;
import static com.ralderia.home.HomeRun.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.pellenia.android.appframework.Document;
import com.pellenia.android.appframework.DocumentManager;
import com.ralderia.app.AppCore;
import com.ralderia.home.HomeRun;
import com.ralderia.home.photo2pdf.activity.FormatActivity;
import com.ralderia.read.impl.RD_ReadActivity;
import com.ralderia.start.StartApp;
import com.readdle.PDFExpert5.R;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Photo to PDF from the start: gallery and camera pages, page format, reordering, saved as a PDF. */
@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest {

    /** The gallery holds a tall and a wide picture. */
    @Rule
    public final PhotoRun.Device device = new PhotoRun.Device(400, 600, 600, 400);

    /** The size of each page's image, page by page. */
    private static List<String> images(File pdf) throws Exception {
        // Every XObject on a page is cast to PDImageXObject, and a page holding two images adds
        // two entries, so the list's length counts images rather than pages.
        List<String> sizes = new ArrayList<String>();
        // try-with-resources closes the document even when a cast fails.
        try (PDDocument doc = PDDocument.load(pdf)) {
            for (PDPage page : doc.getPages()) {
                for (COSName name : page.getResources().getXObjectNames()) {
                    PDImageXObject image = (PDImageXObject) page.getResources().getXObject(name);
                    sizes.add(image.getWidth() + "x" + image.getHeight());
                }
            }
        }
        return sizes;
    }

    @Test
    public void galleryPicturesSavedAsPdfOpenInTheReader() throws Exception {
        Activity scanner = PhotoRun.scanner(device.app);
        // Positions 0 and 1 are the tall and the wide picture, so the preview button's count reads
        // "2".
        PhotoRun.pick(scanner, 0, 1);
        assertEquals("2", ((TextView) scanner.findViewById(R.id.scan_doc_preview_button)).getText().toString());

        Activity editor = PhotoRun.editor(scanner);
        // The grid's screen text must include both page numbers.
        assertTrue(HomeRun.screen(editor).containsAll(Arrays.asList("1", "2")));
        Intent read = PhotoRun.savePdf(editor);

        assertEquals(RD_ReadActivity.class.getName(), read.getComponent().getClassName());
        File pdf = new File(read.getStringExtra("filePath"));
        // The saved pages keep the pick order and each image keeps its pixel size: 400x600 first,
        // then 600x400.
        assertEquals(Arrays.asList("400x600", "600x400"), images(pdf));
        // Saving as PDF finishes the editor as well as starting the reader.
        assertTrue(editor.isFinishing());
        // Launching the returned intent opens the written file in the app's own reader, which must
        // see both pages.
        StartApp.launch(device.app, read);
        assertEquals(2, AppCore.getInstance().getReadModule().getReaderView().getDocument().getPageCount());
    }

    @Test
    public void cameraPictureFillsTheChosenPageFormat() throws Exception {
        Activity scanner = PhotoRun.scanner(device.app);
        // The page size is chosen in FormatActivity, started for a result; giveBack delivers A4 to
        // the scanner before the camera is used.
        click(scanner, R.id.scan_page_size_button);
        Activity format = PhotoRun.forResult(scanner, FormatActivity.class);
        tapText(format.findViewById(R.id.mainListView), "A4");
        click(format, R.id.photo2pdf_fragment_format_back);
        PhotoRun.giveBack(scanner, format);

        // The surface must be up before shooting; shoot then reaches the camera through the
        // surface view's fields.
        PhotoRun.cameraOn(scanner);
        PhotoRun.shoot(scanner);
        assertEquals("1", ((TextView) scanner.findViewById(R.id.scan_doc_preview_button)).getText().toString());

        File pdf = new File(PhotoRun.savePdf(PhotoRun.editor(scanner)).getStringExtra("filePath"));
        try (PDDocument doc = PDDocument.load(pdf)) {
            assertEquals(1, doc.getNumberOfPages());
            // the camera's square frame keeps its aspect and fills the width of A4 (210 mm: 595 points)
            assertEquals(595, doc.getPage(0).getMediaBox().getWidth(), 6);
            assertEquals(doc.getPage(0).getMediaBox().getWidth(), doc.getPage(0).getMediaBox().getHeight(), 1);
        }
        // The single page holds exactly one image, the camera frame.
        assertEquals(1, images(pdf).size());
    }

    @Test
    public void draggingAPageReordersThePdf() throws Exception {
        Activity editor = PhotoRun.twoPages(device.app);
        // Dragging item 0 onto item 1 swaps the two pages, so the saved order is the reverse of
        // the pick order.
        PhotoRun.drag((GridView) editor.findViewById(R.id.scanner_edit_normal_grid_view), 0, 1);

        File pdf = new File(PhotoRun.savePdf(editor).getStringExtra("filePath"));
        assertEquals(Arrays.asList("600x400", "400x600"), images(pdf));
    }

    @Test
    public void savedScanIsKeptInTheDocumentList() throws Exception {
        Activity editor = PhotoRun.twoPages(device.app);
        String name = PhotoRun.title(editor);
        // The save button, unlike the share route savePdf takes, keeps the scan in DocumentManager
        // under the title the grid showed and finishes the editor.
        click(editor, R.id.scanner_edit_save_button);

        assertTrue(editor.isFinishing());
        // The document is looked up by the title read before saving, and documents() must hold
        // that same instance.
        Document kept = DocumentManager.get().findDocument(name);
        assertEquals(2, kept.getPageCount());
        assertTrue(DocumentManager.get().documents().contains(kept));
    }
}
