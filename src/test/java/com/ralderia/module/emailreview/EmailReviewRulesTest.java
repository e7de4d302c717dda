/*
 * Exercises the subscription check for a signed-in account and the tracker list's delete. The
 * first test signs up without a granted subscription and opens a review copy. It then scans the
 * account server's recorded requests for the entitlement query and checks that billing reports no
 * entitlement and that no review module or toolbar appears. The second test opens a review as a
 * subscriber, then ticks and deletes it in the tracker list. It checks that the list shows its
 * empty message and that the records file no longer holds the id.
 */
package com.ralderia.module.emailreview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;

import com.ralderia.app.AppCore;
import com.ralderia.iab.AppSku;
import com.ralderia.iab.BillingFacade;
import com.ralderia.module.ReaderDriver;
import com.readdle.PDFExpert5.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The subscription gate with an account: the app asks the local store server (the url_cloud
 * setting) with the account's token; an account without a subscription gets no review toolbar.
 * A subscriber's tracker list forgets the review that is ticked and deleted there.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailReviewRulesTest {
    @Rule
    public final EmailReviewUser review = new EmailReviewUser();

    @Test
    public void signedInWithoutSubscriptionStaysBehindTheGate() throws Exception {
        ReaderDriver user = review.signedIn(false);
        user.open(EmailReviewUser.reviewCopy(review.newFile("review.pdf"), "R-3"));
        ReaderDriver.settle();

        // Any recorded request that starts with the query path and token parameter counts; the
        // failure message lists every request the server saw.
        boolean asked = false;
        for (String request : review.server.requests())
            asked |= request.startsWith("GET /api/appstore/app/my?access-token=");
        assertTrue(review.server.requests().toString(), asked);
        // BillingFacade reports no entitlement, because the server granted nothing to this
        // account.
        assertFalse(BillingFacade.isEntitled(AppSku.ZALTERO_SUBSCRIBE_ALL));
        assertNull(AppCore.getInstance().findModule("EmailReview"));
        assertNull(user.reader.findViewById(R.id.rv_er_tool_send_iv));
    }

    @Test
    public void trackerListDeletesTheTickedReview() throws Exception {
        ReaderDriver user = review.subscriber();
        EmailReviewUser.openReview(user, EmailReviewUser.reviewCopy(review.newFile("plan.pdf"), "R-5"));
        View list = review.trackerList().getWindow().getDecorView();
        // Edit puts the list into selection mode; the row can only be ticked after that.
        ReaderDriver.click(list, "Edit");
        ReaderDriver.pick(list, "plan");
        list.findViewById(R.id.setting_track_title_delete).performClick();
        ReaderDriver.settle();

        // The deleted row is gone, and with no review left the list shows its empty message.
        assertNull(ReaderDriver.findText(list, "plan"));
        assertNotNull(ReaderDriver.findText(list, "You have not joined any review"));
        File records = new File(Environment.getExternalStorageDirectory(), "Zaltero/ZalteroSharedReview/CollabSyncData.xml");
        // The records file exists here because openReview wrote it; a missing file would throw
        // instead of failing the assertion.
        assertFalse(new String(Files.readAllBytes(records.toPath()), "UTF-8").contains("R-5"));
    }
}
