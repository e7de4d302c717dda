// Stand-in for the Amazon IAP SDK: the kind of a product.
package com.amazon.device.iap.model;

/**
 * Only ENTITLED exists in this stub; the SDK also has CONSUMABLE and SUBSCRIPTION.
 */
public enum ProductType {
    ENTITLED
}
