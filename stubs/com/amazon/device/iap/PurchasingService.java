// Stand-in for the Amazon IAP SDK: there is no Appstore here, so every request answers FAILED
// (unpaid); only a test's own call to addTestPurchase makes a product owned.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Answers arrive on the main thread, after the call returns, as the SDK delivers them. With no
 * test purchase every request fails; once a test has added a purchase, the store answers for a
 * local test user who owns those products (and nothing else can be bought).
 */
public final class PurchasingService {
    private static final Set<String> testPurchases = new LinkedHashSet<String>();
    private static PurchasingListener listener;

    private PurchasingService() {
    }

    /** For tests only: the product sku counts as bought by the test user from now on. */
    public static synchronized void addTestPurchase(String sku) {
        testPurchases.add(sku);
    }

    /** For tests only: forgets every test purchase. */
    public static synchronized void clearTestPurchases() {
        testPurchases.clear();
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static synchronized RequestId getUserData() {
        final RequestId id = new RequestId();
        final UserDataResponse response = storeHere()
                ? new UserDataResponse(id, UserDataResponse.RequestStatus.SUCCESSFUL, testUser())
                : new UserDataResponse(id, UserDataResponse.RequestStatus.FAILED, null);
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onUserDataResponse(response);
            }
        });
        return id;
    }

    public static synchronized RequestId getProductData(Set<String> skus) {
        final RequestId id = new RequestId();
        final ProductDataResponse response;
        if (storeHere()) {
            Map<String, Product> products = new HashMap<String, Product>();
            Set<String> unavailable = new HashSet<String>();
            for (String sku : skus) {
                if (testPurchases.contains(sku))
                    products.put(sku, new Product());
                else
                    unavailable.add(sku);
            }
            // Each Product here is empty, so owned skus come back without the title or price the
            // SDK would give.
            response = new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, products, unavailable);
        } else {
            response = new ProductDataResponse(ProductDataResponse.RequestStatus.FAILED, null, null);
        }
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onProductDataResponse(response);
            }
        });
        return id;
    }

    /**
     * The reset flag is ignored, so every test purchase is returned on each call, whereas the SDK
     * with reset false returns only the receipts since the last call.
     */
    public static synchronized RequestId getPurchaseUpdates(boolean reset) {
        final RequestId id = new RequestId();
        final PurchaseUpdatesResponse response;
        if (storeHere()) {
            List<Receipt> receipts = new ArrayList<Receipt>();
            for (String sku : testPurchases)
                receipts.add(new Receipt("test-receipt-" + sku, sku));
            response = new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, testUser(), receipts);
        } else {
            response = new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.FAILED, null, null);
        }
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseUpdatesResponse(response);
            }
        });
        return id;
    }

    /** Nothing can be paid here: an owned product answers ALREADY_PURCHASED, any other FAILED. */
    public static synchronized RequestId purchase(String sku) {
        final RequestId id = new RequestId();
        final PurchaseResponse response = testPurchases.contains(sku)
                ? new PurchaseResponse(id, PurchaseResponse.RequestStatus.ALREADY_PURCHASED, testUser(), null)
                : new PurchaseResponse(id, PurchaseResponse.RequestStatus.FAILED, new UserData(null, null), null);
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResponse(response);
            }
        });
        return id;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        // the store keeps no record of deliveries here
    }

    private static boolean storeHere() {
        return !testPurchases.isEmpty();
    }

    private static UserData testUser() {
        return new UserData("test-user", "US");
    }

    private static void deliver(Runnable answer) {
        if (listener != null)
            new Handler(Looper.getMainLooper()).post(answer);
    }
}
