package com.ralderia.home.pdftransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.ralderia.home.HomeRun;
import com.ralderia.home.imp.MainActivity;
import com.ralderia.module.connectpdf.AccountUi;
import com.ralderia.read.TestPdfs;
import com.ralderia.start.StartApp;
import com.ralderia.vip.VipManager;
import com.ralderia.view.webview.WebUi;
import com.readdle.PDFExpert5.R;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Another app shares a PDF to "PDF to Word", or opens or shares one with "PDF to Excel": a
 * signed-in VIP's file goes up to the converter and the converter's page of it opens in the web view.
 */
public class SharedPdfConversionTest extends WebUi.ConverterTest {

    @Test
    public void sharedPdfGoesToConverter() throws Exception {
        Intent send = sharedByVip(Pdf365WordActivity.class, "Sha", "sha@example.com", "shared.pdf");
        AccountUi.open(Pdf365WordActivity.class, send);
        AccountUi.waitFor("the converter page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return WebUi.page() != null && WebUi.page().contains("PDF2Word"); // not the page another test left
            }
        });
        assertEquals(Arrays.asList("shared.pdf"), convert.uploadedNames());
        assertTrue(WebUi.page(), WebUi.fetch(WebUi.page()).contains("shared.pdf ("));
    }

    @Test
    public void pdfOpenedOrSharedToExcelGoesToConverter() throws Exception {
        Application app = StartApp.device();
        File viewed = TestPdfs.pages(new File(Environment.getExternalStorageDirectory(), "Download/viewed.pdf"), 1);
        File sent = TestPdfs.pages(new File(Environment.getExternalStorageDirectory(), "Download/sent.pdf"), 1);
        MainActivity main = AccountUi.firstLaunch(app);
        AccountUi.signUpAndIn(main, "Exc", "exc@example.com", "password1");
        server.grantVip("exc@example.com", "2030-01-31 00:00:00");

        // a file manager opens it (MD=adof), another app shares it (MD=adsf)
        toExcel(new Intent(Intent.ACTION_VIEW).setClassName(app, Pdf365ExcelActivity.class.getName())
                .setDataAndType(Uri.fromFile(viewed), "application/pdf"), "adof", "viewed.pdf");
        toExcel(new Intent(Intent.ACTION_SEND).setClassName(app, Pdf365ExcelActivity.class.getName())
                .setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sent)), "adsf", "sent.pdf");
        assertEquals(Arrays.asList("viewed.pdf", "sent.pdf"), convert.uploadedNames());
    }

    @Test
    public void leavingPdfToPptDuringTheUploadCancelsIt() throws Exception {
        Intent send = sharedByVip(Pdf365pptActivity.class, "Ppt", "ppt@example.com", "slides.pdf");
        synchronized (convert) { // the converter serves under its lock: the upload stays under way until the user has left
            Pdf365pptActivity ppt = AccountUi.open(Pdf365pptActivity.class, send);
            AccountUi.waitFor("the upload", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return VipManager.getInstance().getUploadTask() != null;
                }
            });
            HomeRun.back(ppt);
            HomeRun.press(HomeRun.dialog(), ppt.getString(R.string.fx_string_pdf365_transfer_exit_exit));
        }
        AccountUi.waitFor("the upload's end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return VipManager.getInstance().getUploadTask() == null;
            }
        });
        StartApp.settle();
        // the upload was cancelled: the closed screen opens no converter page
        assertEquals(null, WebUi.page());
    }

    /** Opens "PDF to Excel" with the intent; the page it loads for mode shows the result of the named upload. */
    private static void toExcel(Intent intent, final String mode, String name) throws Exception {
        AccountUi.open(Pdf365ExcelActivity.class, intent);
        AccountUi.waitFor("the converter page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return WebUi.page() != null && WebUi.page().contains(mode);
            }
        });
        assertTrue(WebUi.page(), WebUi.fetch(WebUi.page()).contains(name + " ("));
    }

    /** A signed-in VIP's one-page PDF of this name in Download, shared by another app to the screen given. */
    private Intent sharedByVip(Class<?> screen, String name, String email, String file) throws Exception {
        Application app = StartApp.device();
        File pdf = TestPdfs.pages(new File(Environment.getExternalStorageDirectory(), "Download/" + file), 1);
        AccountUi.signUpAndIn(AccountUi.firstLaunch(app), name, email, "password1");
        server.grantVip(email, "2030-01-31 00:00:00");
        return new Intent(Intent.ACTION_SEND).setClassName(app, screen.getName())
                .setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf));
    }
}
