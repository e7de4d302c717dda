/*
 * Logging under the IAB tag, a debug switch, and a check that a receipt SKU matches the requested
 * one.
 */
package com.ralderia.iab.amazon;

import com.ralderia.app.logger.AppLog;
import com.ralderia.iab.AppSku;

class BillingUtil {
    protected static boolean debugMode = false;

    protected static void log(final String message) {
        AppLog.info("IAB", message);
    }

    public static AppSku matchSku(String inputSku, AppSku sku, String marketplace) {
        // Returns sku only when its string equals inputSku and a marketplace is known; any null or
        // empty input gives null.
        if (sku == null || inputSku == null || sku.toString() == null || "".equals(sku.toString())) {
            return null;
        } else if (sku.toString().equals(inputSku) && marketplace != null) {
            return sku;
        } else {
            return null;
        }
    }
}
