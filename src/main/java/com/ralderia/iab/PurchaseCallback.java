/*
 * Single-method callback receiving whether a purchase or entitlement check succeeded.
 */
package com.ralderia.iab;

public interface PurchaseCallback {
    void onResult(boolean result);
}
