// Stand-in for the Play billing library: told when the connection to the store is set up.
package com.android.billingclient.api;

/**
 * This stub lacks onBillingServiceDisconnected, which the library's listener also declares.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);
}
