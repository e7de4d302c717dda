/*
 * Immutable pair of a store user id and a marketplace, set once in the constructor and read
 * through getters.
 */
package com.ralderia.iab.amazon;

/**
 * The store user of the current purchase attempt and the marketplace the user buys in.
 */
class EntitlementInfo {
    private final String userId;
    private final String marketplace;

    EntitlementInfo(String userId, String marketplace) {
        this.userId = userId;
        this.marketplace = marketplace;
    }

    public String getUserId() {
        return userId;
    }

    public String getMarketplace() {
        return marketplace;
    }
}
