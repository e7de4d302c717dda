/*
 * Routes a purchase to the Play or Amazon billing code according to the build's store flags.
 */
package com.ralderia.iab;

import android.app.Activity;

import com.ralderia.config.AppConfig;
import com.ralderia.iab.amazon.BillingController;
import com.ralderia.iab.play.ProVersionBilling;

public class PurchaseLauncher {
    public static void purchase(Activity activity, AppSku sku, PurchaseCallback listener) {
        if (listener == null)
            throw new IllegalArgumentException();

        // Play wins when both flags are set; with neither set, the listener hears false at once.
        if (AppConfig.IS_PLAY_STORE)
            ProVersionBilling.purchase(activity, sku, listener);
        else if (AppConfig.IS_AMAZON)
            BillingController.getInstance().startBilling(activity, sku, listener);
        else
            listener.onResult(false);
    }
}
