/*
 * Lists the in-app product identifiers; each constant carries the store SKU string that toString
 * returns for stores and settings keys.
 */
package com.ralderia.iab;

public enum AppSku {
    // Google IAB Test
    TEST("android.test.purchased"),

    // Pdf In-App Purchase
    PUBKEY("certificate_protect"),
    DIGITALSIGNATURE("digital_signature"),
    PASSWORD("password_protect"),
    ZALTERO_SUBSCRIBE_ALL("zaltero_subscribe_all");

    private final String sku;

    AppSku(String sku) {
        this.sku = sku;
    }

    public String toString() {
        return this.sku;
    }
}
