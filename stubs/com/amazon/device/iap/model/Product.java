// Stand-in for the Amazon IAP SDK: a product that the store offers.
package com.amazon.device.iap.model;

/**
 * Empty in this stub, whereas the SDK's Product carries sku, title, price and product type.
 */
public final class Product {
}
