/*
 * A JUnit rule built on TemporaryFolder that walks a user through email review. signedIn or
 * subscriber starts the account server, optionally grants the subscription, signs the user up
 * through the first-launch dialog and keeps both server and driver in fields. reviewCopy writes a
 * PDF whose named JavaScript carries the review register. openReview opens such a copy and fills
 * the identity dialog, and trackerList reaches the settings' tracker list. after() stops the
 * server before the folder is removed.
 */
package com.ralderia.module.emailreview;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.ralderia.home.HomeRun;
import com.ralderia.module.ReaderDriver;
import com.ralderia.module.connectpdf.AccountUi;
import com.ralderia.start.StartApp;
import com.readdle.PDFExpert5.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDJavascriptNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.Callable;

import server.account.AccountServer;

/**
 * A subscriber at the email review: signs up from the start, opens review copies, gives the reviewer's identity.
 * As a test's rule it holds the test's files and stops the account server after the test.
 */
public class EmailReviewUser extends TemporaryFolder {
    /**
     * Set by signedIn and null until then; after() stops it only when it was started.
     */
    public AccountServer server;
    /**
     * Set by signedIn. trackerList backs out through this driver, so one of the sign-up methods
     * must run first.
     */
    public ReaderDriver user;

    @Override
    protected void after() {
        // Only a started server is stopped, so tests that never sign in still tear down.
        if (server != null)
            server.stop();
        // The temporary files are deleted after the server has stopped.
        super.after();
    }

    /** a copy sent for review: its review script names the review and the sender */
    static File reviewCopy(File pdf, String reviewId) throws Exception {
        // Writes a fresh one-page document over the given file, so any earlier content of that
        // file is lost.
        PDDocument doc = new PDDocument();
        doc.addPage(new PDPage());
        PDJavascriptNameTreeNode scripts = new PDJavascriptNameTreeNode();
        // The script's string holds a regeister element with the review id, initiator, invitees,
        // cc and sent date. Copies that share a reviewId belong to the same review.
        scripts.setNames(Collections.singletonMap("___RDPHEMAILS___", new PDActionJavaScript(
                "var review = \"<regeister><reviewID>" + reviewId + "</reviewID><initiator>boss@example.com</initiator>"
                        + "<invitees>rita@example.com</invitees><cc></cc><sentDate>20261214</sentDate></regeister>\";")));
        // The names dictionary is hung on the catalog; without setNames the script would not be
        // saved.
        PDDocumentNameDictionary names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
        names.setJavascript(scripts);
        doc.getDocumentCatalog().setNames(names);
        doc.save(pdf);
        doc.close();
        return pdf;
    }

    /** from the start: the user signs up in the app's account dialog; the server has granted the subscription */
    ReaderDriver subscriber() throws Exception {
        return signedIn(true);
    }

    /** from the start: the user signs up in the app's account dialog; the server grants the subscription or not */
    ReaderDriver signedIn(boolean subscribed) throws Exception {
        // The server is started and the subscription granted before sign-up, so the account
        // already has its grant when the app first asks.
        server = AccountUi.startServer();
        if (subscribed)
            server.grantSubscription("rita@example.com", "2027-12-14");
        ReaderDriver user = new ReaderDriver();
        // The first launch shows the home screen; the login dialog is then taken from it and used
        // to create the account.
        Activity main = AccountUi.firstLaunch(user.app);
        AccountUi.signUpInDialog(AccountUi.loginDialog(main), "Rita", "rita@example.com", "secret123");
        this.user = user;
        return user;
    }

    /** opens the copy; the reviewer gives name and address once; returns the review toolbar's button */
    static View openReview(final ReaderDriver user, File pdf) throws Exception {
        user.open(pdf);
        // The identity dialog may appear after other dialogs, so the test waits until the latest
        // one is showing and has the email field.
        AccountUi.waitFor("identity dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && d.findViewById(R.id.rv_emailreview_identity_editText_email) != null;
            }
        });
        Dialog identity = ShadowDialog.getLatestDialog();
        ((EditText) identity.findViewById(R.id.rv_emailreview_identity_editText_name)).setText("Rita");
        ((EditText) identity.findViewById(R.id.rv_emailreview_identity_editText_email)).setText("rita@example.com");
        // OK stores the reviewer's identity and enters review mode.
        ReaderDriver.click(identity.getWindow().getDecorView(), "OK");
        // The send button exists only in review mode, so a null here means the copy opened as a
        // plain document.
        View send = user.reader.findViewById(R.id.rv_er_tool_send_iv);
        assertNotNull("review toolbar", send);
        return send;
    }

    /** from the reader back to the home, the Me tab, its settings, the tracker row: returns the tracker list */
    Activity trackerList() throws Exception {
        // Two backs leave review mode and close the reader, which returns to the home screen.
        user.back();
        user.back();
        Activity home = HomeRun.home();
        HomeRun.click(home, R.id.sohu_item_account);
        HomeRun.tapText(home.getWindow().getDecorView(), "Settings");
        HomeRun.click(home, R.id.setting_tracker_llayout);
        // Settings starts the tracker list as a new activity; Robolectric records it, and
        // StartApp.launch builds and returns it.
        return StartApp.launch(user.app, shadowOf(user.app).getNextStartedActivity());
    }

}
