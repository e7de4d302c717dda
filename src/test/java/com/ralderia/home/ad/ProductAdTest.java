/*
 * Checks the product ad that the Recent list shows. A messaging app is registered on the device so
 * that the ad's share chooser has something to pick. The test starts to the home screen and opens
 * Recent. It waits for the first banner, opens the ad dialog, shares through the messaging app and
 * checks the link it received. Last, it advances the main looper's clock by ten seconds to see the
 * two banners swap.
 */
package com.ralderia.home.ad;

import static com.ralderia.home.HomeRun.choose;
import static com.ralderia.home.HomeRun.click;
import static com.ralderia.home.HomeRun.dialog;
import static com.ralderia.home.HomeRun.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.ralderia.home.HomeRun;
import com.ralderia.start.StartApp;
import com.readdle.PDFExpert5.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The product ad under the Recent list: its two banners take turns and open the ad. */
@RunWith(RobolectricTestRunner.class)
public class ProductAdTest {

    @Test
    public void recentBannerOpensTheAdAndSharesItsLink() throws Exception {
        Application app = StartApp.device();
        // a messaging app that takes text, as a device has one
        ComponentName messages = new ComponentName("com.example.messages", "com.example.messages.SendActivity");
        // Without an activity that takes text/plain sends, the share list would have no row to
        // tap.
        HomeRun.addSendApp(app, messages, "text/plain");

        Activity home = HomeRun.start(app);
        click(home, R.id.fb_local_item_document);
        choose("Recent");
        // one banner shows at a time, and they take turns every ten seconds
        for (int i = 0; i < 4 && !home.findViewById(R.id.ad_zaltero_recent_phantom_sdk_ly).isShown(); i++)
            StartApp.settle();
        assertTrue("the first banner shows", home.findViewById(R.id.ad_zaltero_recent_phantom_sdk_ly).isShown());
        assertFalse(home.findViewById(R.id.ad_zaltero_recent_sdk_phantom_ly).isShown());

        click(home, R.id.ad_zaltero_recent_phantom_sdk_ly);
        // dialog() returns the newest showing dialog, which is the ad opened by the tap.
        assertTrue(dialog().findViewById(R.id.ad_zaltero_mabile_qr).isShown());
        dialog().findViewById(R.id.ad_zaltero_mobile_share).performClick();
        StartApp.settle();
        ListView apps = find(dialog().getWindow().getDecorView(), ListView.class);
        // Row 0 is expected to be the only registered messaging app. The assertion on the started
        // component confirms it.
        apps.performItemClick(apps.getChildAt(0), 0, 0);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(messages, share.getComponent());
        // The exact link text handed to the messaging app is compared here.
        assertEquals("https://www.vendor.example/products/pdf-reader/mobile/", share.getStringExtra(Intent.EXTRA_TEXT));

        // ten seconds on, the other banner takes the place of the one that shows
        boolean first = home.findViewById(R.id.ad_zaltero_recent_phantom_sdk_ly).isShown();
        // idleFor moves the main looper's clock forward ten seconds and runs the delayed tasks
        // that fall due, including the banner swap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Whichever banner showed before is now hidden, and the other shows.
        assertEquals(!first, home.findViewById(R.id.ad_zaltero_recent_phantom_sdk_ly).isShown());
        assertEquals(first, home.findViewById(R.id.ad_zaltero_recent_sdk_phantom_ly).isShown());
    }
}
