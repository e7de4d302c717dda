// Stand-in for the Play billing library: it connects, but nothing can be paid here (the purchase
// flow answers BILLING_UNAVAILABLE); only a test's own call to addTestPurchase makes a product owned.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {
    public @interface BillingResponse {
        int OK = 0;
        int BILLING_UNAVAILABLE = 3;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    private static final Set<String> testPurchases = new LinkedHashSet<String>();

    /** For tests only: the product sku counts as owned from now on. */
    public static synchronized void addTestPurchase(String sku) {
        testPurchases.add(sku);
    }

    /** For tests only: forgets every test purchase. */
    public static synchronized void clearTestPurchases() {
        testPurchases.clear();
    }

    /**
     * The context is ignored in this stub, while the library keeps it to bind to the Play billing
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null)
                throw new IllegalArgumentException("a PurchasesUpdatedListener is required");
            return new BillingClient();
        }
    }

    private boolean connected;

    private BillingClient() {
    }

    /** The answer comes on the main thread after the call returns. */
    public void startConnection(final BillingClientStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        connected = false;
    }

    /** The purchases the user owns: only those a test has added. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        // Before setup finishes, this stub answers BILLING_UNAVAILABLE, where the library answers
        // SERVICE_DISCONNECTED.
        if (!connected)
            return new Purchase.PurchasesResult(BillingResponse.BILLING_UNAVAILABLE, null);
        // skuType is ignored, so every test purchase is listed for any type, while the library
        // lists only purchases of the requested type.
        List<Purchase> owned = new ArrayList<Purchase>();
        synchronized (BillingClient.class) {
            for (String sku : testPurchases)
                owned.add(new Purchase(sku));
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, owned);
    }

    /** No purchase screen can be shown here, so the flow never starts and nothing is bought. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        return BillingResponse.BILLING_UNAVAILABLE;
    }
}
