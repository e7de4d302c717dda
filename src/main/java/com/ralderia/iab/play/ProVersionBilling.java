/*
 * A new client is built and connected on each call, and the setup callback drives all later steps.
 * Setup, then the check for owned in-app products, then the purchase flow run in that order. Every
 * exit ends the connection before the callback receives its single boolean. A non-OK code at setup
 * or at launch gives false.
 */
package com.ralderia.iab.play;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.ralderia.iab.AppSku;
import com.ralderia.iab.PurchaseCallback;

import java.util.List;

/**
 * Buys an in-app product through Play billing. A product the user already owns reports true at
 * once; otherwise the purchase flow starts and its outcome is reported. Every failure reports false.
 */
public class ProVersionBilling {
    public static void purchase(final Activity activity, final AppSku sku, final PurchaseCallback listener) {
        // A one-element array lets the listener, created before the client exists, reach the
        // client it belongs to.
        final BillingClient[] client = new BillingClient[1];
        client[0] = BillingClient.newBuilder(activity).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
                client[0].endConnection();
                // True only for an OK response whose purchases include this sku; a cancelled flow,
                // or a list without it, gives false.
                listener.onResult(responseCode == BillingClient.BillingResponse.OK && contains(purchases, sku));
            }
        }).build();
        client[0].startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode != BillingClient.BillingResponse.OK) {
                    client[0].endConnection();
                    listener.onResult(false);
                    return;
                }
                // Checked before launching, so a user who already owns the product is not asked to
                // buy it again.
                Purchase.PurchasesResult owned = client[0].queryPurchases(BillingClient.SkuType.INAPP);
                if (owned.getResponseCode() == BillingClient.BillingResponse.OK && contains(owned.getPurchasesList(), sku)) {
                    client[0].endConnection();
                    listener.onResult(true);
                    return;
                }
                BillingFlowParams params = BillingFlowParams.newBuilder()
                        .setSku(sku.toString()).setType(BillingClient.SkuType.INAPP).build();
                // When the flow starts, its outcome comes to the PurchasesUpdatedListener.
                if (client[0].launchBillingFlow(activity, params) != BillingClient.BillingResponse.OK) {
                    client[0].endConnection();
                    listener.onResult(false);
                }
            }
        });
    }

    private static boolean contains(List<Purchase> purchases, AppSku sku) {
        if (purchases == null)
            return false;
        for (Purchase purchase : purchases) {
            // Matches by comparing the sku's string form with each purchase's sku.
            if (sku.toString().equals(purchase.getSku()))
                return true;
        }
        return false;
    }
}
