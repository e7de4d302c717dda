/*
 * Static entry points that forward purchase, subscription refresh and entitlement queries to the
 * IabManager singleton, so callers never hold it themselves.
 */
package com.ralderia.iab;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;

import com.ralderia.app.common.TaggedResultListener;
import com.ralderia.app.util.AppUtil;
import com.ralderia.iab.upgrade.IabManager;

public class BillingFacade {
    public static void purchase(Activity activity, AppSku sku, PurchaseCallback listener) {
        // Rapid repeated taps and a null activity are both ignored; in either case nothing happens
        // and the listener is never called.
        if (!AppUtil.isRepeatedClick() && activity != null) {
            // On every API level the activity is switched to full-sensor orientation before the
            // purchase starts.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            }
            IabManager.getInstance().purchase(activity, sku, listener);
        }
    }

    public static void querySubscription(AppSku sku, TaggedResultListener listener) {
        IabManager.getInstance().refreshSubscription(sku, listener);
    }

    public static void refresh(AppSku sku) {
        IabManager.getInstance().refreshSubscription(sku);
    }

    public static boolean isEntitled(AppSku sku) {
        return IabManager.getInstance().isPurchased(sku);
    }

    /**
     * Unlike purchase, this goes straight to IabManager with no repeated-click guard or
     * orientation change.
     */
    public static void startPurchase(Activity activity, AppSku sku, PurchaseCallback callback) {
        IabManager.getInstance().purchaseWithCallback(activity, sku, callback);
    }
}
