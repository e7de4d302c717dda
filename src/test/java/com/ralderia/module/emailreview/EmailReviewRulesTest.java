package com.ralderia.module.emailreview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralderia.app.AppCore;
import com.ralderia.iab.AppSku;
import com.ralderia.iab.BillingFacade;
import com.ralderia.module.ReaderDriver;
import com.readdle.PDFExpert5.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The subscription gate with an account: the app asks the local store server (the url_cloud
 * setting) with the account's token; an account without a subscription gets no review toolbar.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailReviewRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final EmailReviewUser review = new EmailReviewUser();

    @After
    public void stop() {
        if (review.server != null)
            review.server.stop();
    }

    @Test
    public void signedInWithoutSubscriptionStaysBehindTheGate() throws Exception {
        ReaderDriver user = review.signedIn(false);
        user.open(EmailReviewUser.reviewCopy(tmp.newFile("review.pdf"), "R-3"));
        ReaderDriver.settle();

        boolean asked = false;
        for (String request : review.server.requests())
            asked |= request.startsWith("GET /api/appstore/app/my?access-token=");
        assertTrue(review.server.requests().toString(), asked);
        assertFalse(BillingFacade.isEntitled(AppSku.ZALTERO_SUBSCRIBE_ALL));
        assertNull(AppCore.getInstance().findModule("EmailReview"));
        assertNull(user.reader.findViewById(R.id.rv_er_tool_send_iv));
    }
}
