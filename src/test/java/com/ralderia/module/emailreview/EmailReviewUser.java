package com.ralderia.module.emailreview;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.ralderia.module.ReaderDriver;
import com.ralderia.module.connectpdf.AccountUi;
import com.ralderia.module.connectpdf.account.ZalteroAccountModule;
import com.ralderia.start.StartApp;
import com.readdle.PDFExpert5.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDJavascriptNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.Callable;

import server.account.AccountServer;

/** A subscriber at the email review: signs up from the start, opens review copies, gives the reviewer's identity. */
public class EmailReviewUser {
    public AccountServer server;
    public ReaderDriver user;

    /** a copy sent for review: its review script names the review and the sender */
    static File reviewCopy(File pdf, String reviewId) throws Exception {
        PDDocument doc = new PDDocument();
        doc.addPage(new PDPage());
        PDJavascriptNameTreeNode scripts = new PDJavascriptNameTreeNode();
        scripts.setNames(Collections.singletonMap("___RDPHEMAILS___", new PDActionJavaScript(
                "var review = \"<regeister><reviewID>" + reviewId + "</reviewID><initiator>boss@example.com</initiator>"
                        + "<invitees>rita@example.com</invitees><cc></cc><sentDate>20261214</sentDate></regeister>\";")));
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
        server = AccountUi.startServer();
        if (subscribed)
            server.grantSubscription("rita@example.com", "2027-12-14");
        ReaderDriver user = new ReaderDriver();
        Activity main = AccountUi.firstLaunch(user.app);
        ZalteroAccountModule.getInstance().showLoginDialog(main, null);
        StartApp.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.zaltero_cloud_sign_up).performClick();
        StartApp.settle();
        ((EditText) dialog.findViewById(R.id.zaltero_cpdf_name_input)).setText("Rita");
        ((EditText) dialog.findViewById(R.id.zaltero_cpdf_email_input)).setText("rita@example.com");
        ((EditText) dialog.findViewById(R.id.zaltero_cpdf_password_input)).setText("secret123");
        dialog.findViewById(R.id.zaltero_cloud_signup_btn).performClick();
        AccountUi.waitFor("signed in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ZalteroAccountModule.getInstance().getToken() != null && ZalteroAccountModule.getInstance().getUserId() != null;
            }
        });
        this.user = user;
        return user;
    }

    /** opens the copy; the reviewer gives name and address once; returns the review toolbar's button */
    static View openReview(final ReaderDriver user, File pdf) throws Exception {
        user.open(pdf);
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
        ReaderDriver.click(identity.getWindow().getDecorView(), "OK");
        View send = user.reader.findViewById(R.id.rv_er_tool_send_iv);
        assertNotNull("review toolbar", send);
        return send;
    }

}
