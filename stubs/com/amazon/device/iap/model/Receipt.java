// Stand-in for the Amazon IAP SDK: the receipt of an entitlement purchase.
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class Receipt {
    private final String receiptId;
    private final String sku;

    public Receipt(String receiptId, String sku) {
        this.receiptId = receiptId;
        this.sku = sku;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return ProductType.ENTITLED;
    }

    /**
     * Fixed to false in this stub; the SDK's receipt answers true once the purchase has been
     * cancelled.
     */
    public boolean isCanceled() {
        return false;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("receiptId", receiptId);
            json.put("sku", sku);
            json.put("itemType", getProductType().name());
        } catch (JSONException e) {
            // the values are plain strings
        }
        return json;
    }
}
