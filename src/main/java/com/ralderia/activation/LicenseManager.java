package com.ralderia.activation;

import android.app.Activity;

import com.ralderia.iab.AppSku;
import com.ralderia.iab.BillingFacade;

/**
 * Static entry point that forwards to the single checker chosen once, at class load.
 */
public class LicenseManager {
    /**
     * Built once per process, so a change to AppConfig flags after load has no effect.
     */
    private static LicenseCheckerFactory provider = LicenseCheckerFactory.create();

    public static void activate(Activity activity) {
        provider.getChecker().activate(activity);
    }

    public static boolean isActivated() {
        // True only when the checker reports activation and BillingFacade reports no entitlement
        // to ZALTERO_SUBSCRIBE_ALL.
        return provider.getChecker().isActivated() &&
                !BillingFacade.isEntitled(AppSku.ZALTERO_SUBSCRIBE_ALL);
    }
}
