/*
 * Holds the state of one Amazon purchase attempt and decides its outcome. The listener feeds it
 * user records, product availability, receipts and failures; entitlement is kept as a boolean in
 * app settings keyed by SKU string, and in an SQLite store when useDatabase is set. checkPurchase
 * is the decision point: entitled reports true, an available but unowned product launches the
 * store purchase, anything else reports false with a failure toast. In silent mode every outcome
 * updates state but skips the callback and toast.
 */
package com.ralderia.iab.amazon;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.LogUtil;
import com.ralderia.iab.AppSku;
import com.ralderia.iab.PurchaseCallback;
import com.readdle.PDFExpert5.R;

import java.util.Map;
import java.util.Set;

/**
 * 订单分发器，根据接收到的订单状态调整相关的方法<br>
 */
public class PurchaseManager {
    /**
     * Created only when useDatabase is true at construction; otherwise null, and every db access
     * is guarded by the same flag.
     */
    private final EntitlementStore db;
    /**
     * Current user and marketplace; null until a successful user-data or purchase-updates
     * response, and reset to null when user data fails.
     */
    private EntitlementInfo entitlement;
    /**
     * Set true when product data lists the requested SKU; cleared on failure and before fulfilment
     * so checkPurchase does not launch a second purchase.
     */
    private boolean productAvailable = false;
    private AppSku sku = null;
    /**
     * 用于RestoreTransaction时不显示任何界面<br>
     */
    private boolean silent = false;
    /**
     * 是有使用数据库保存订单信息<br>
     */
    private boolean useDatabase = false;
    /**
     * 用于回调得到购买结果 是true还是false<br>
     */
    private PurchaseCallback callback = null;

    public PurchaseManager(PurchaseCallback callback, AppSku sku, boolean silent) {
        // Field initialisers run before this body, so the flag read here is its declared value.
        if (useDatabase) {
            db = new EntitlementStore(AppCore.getInstance().getAppContext());
        } else {
            db = null;
        }
        this.callback = callback;
        this.sku = sku;
        this.silent = silent;
    }

    /**
     * 是否为Restore
     *
     * @return
     */
    public boolean isSilent() {
        return this.silent;
    }

    /**
     * 回调通知结果所需的数据
     *
     * @return
     */
    public AppSku getSku() {
        return sku;
    }

    /**
     * 回调通知结果所需的数据
     *
     * @return
     */
    public PurchaseCallback getCallback() {
        return callback;
    }

    /**
     * 保存用户信息<br>
     *
     * @param userId
     * @param marketplace
     */
    public void saveEntitlement(final String userId, final String marketplace) {
        if (userId == null) {
            if (this.entitlement != null) this.entitlement = null;
        } else {
            // A new record is built only for a different user; the same user keeps the old
            // marketplace. Example: saving u1 with US and then u1 with DE leaves US stored.
            if (this.entitlement == null || !userId.equals(this.entitlement.getUserId())) {
                this.entitlement = new EntitlementInfo(userId, marketplace);
            }
        }
    }

    /**
     * 列表里面道具选择错误时<br>
     *
     * @param skus
     */
    public void onUnavailableSkus(final Set<String> skus) {
        // 选择的道具SKU在已下线列表里面.
        if (skus.contains(this.sku.toString())) {
            // Marking the product unavailable here also stops a later checkPurchase from launching
            // a purchase.
            this.productAvailable = false;
            closeDatabase();
            if (this.silent) {
                return;
            }
            // 已下架的道具如果是已恢复购买时仍可使用相关功能
            if (isEntitled(this.sku.toString())) {
                callback.onResult(true);
            } else {
                callback.onResult(false);
                AppCore.getInstance().getToast().showToast(
                        AppResource.resolveResourceId(AppResource.R2.string, "rv_billing_purchase_failed", R.string.rv_billing_purchase_failed));
            }
        }
    }

    /**
     * 道具为空时<br>
     */
    public void onInvalidSku() {
        this.productAvailable = false;
        closeDatabase();
        if (this.silent) {
            return;
        }
        callback.onResult(false);
        AppCore.getInstance().getToast().showToast(
                AppResource.resolveResourceId(AppResource.R2.string, "rv_billing_purchase_failed", R.string.rv_billing_purchase_failed));
    }

    public void onReceipt(final String requestId, final Receipt receipt, final UserData userData) {
        // Only ENTITLED receipts are processed; other product types are ignored.
        final ProductType type = receipt.getProductType();
        switch (type) {
            case ENTITLED:
                // 这里是正常购买流程，继续服务器及相关流程的处理
                handleReceipt(receipt, userData);
                break;
        }
    }

    public void onPurchaseFailed() {
        // Failure path for the listener's FAILED and NOT_SUPPORTED cases when settings hold no
        // entitlement.
        this.productAvailable = false;
        closeDatabase();
        if (this.silent) {
            return;
        }
        this.callback.onResult(false);
        AppCore.getInstance().getToast().showToast(
                AppResource.resolveResourceId(AppResource.R2.string, "rv_billing_purchase_failed", R.string.rv_billing_purchase_failed));
    }

    public void checkPurchase() {
        // Without a user record the result comes from the settings flag alone; with one, from the
        // database or the settings flag depending on useDatabase.
        if (this.entitlement != null) {
            boolean entitled = false;
            if (useDatabase) {
                entitled = db.query(this.entitlement.getUserId(), this.sku.toString()) != null;
            } else {
                entitled = isEntitled(this.sku.toString());
            }
            // 如果已购买
            if (entitled) {
                closeDatabase();
                if (this.silent) {
                    return;
                }
                callback.onResult(true);
            } else {
                // Example: first run, product listed in product data, no receipt granted, so the
                // store purchase is started; its response later re-enters through
                // onPurchaseResponse.
                if (this.productAvailable) {
                    // The product is available, so start the purchase.
                    if (this.silent) {
                        return;
                    }
                    // Posted to the app's handler thread instead of calling purchase from within
                    // this listener callback.
                    AppCore.getInstance().getThreadManager().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            PurchasingService.purchase(PurchaseManager.this.sku.toString());
                        }
                    });

                } else {
                    if (this.silent) {
                        return;
                    }
                    callback.onResult(false);
                    AppCore.getInstance().getToast().showToast(
                            AppResource.resolveResourceId(AppResource.R2.string, "rv_billing_purchase_failed", R.string.rv_billing_purchase_failed));
                }
            }
        } else {
            // closeDatabase is wrapped only on this path; a failure is logged and the settings
            // check still runs.
            try {
                closeDatabase();
            } catch (Exception e) {
                LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());

                if (e.getMessage() != null) {
                    BillingUtil.log(e.getMessage());
                }
            }
            if (this.silent) {
                return;
            }
            if (isEntitled(this.sku.toString())) {
                callback.onResult(true);
            } else {
                callback.onResult(false);
                AppCore.getInstance().getToast().showToast(
                        AppResource.resolveResourceId(AppResource.R2.string, "rv_billing_purchase_failed", R.string.rv_billing_purchase_failed));
            }
        }

    }

    public void onProductsAvailable(final Map<String, Product> productData) {
        // Only the requested SKU matters; a map without it leaves productAvailable unchanged.
        if (productData.containsKey(this.sku.toString())) {
            this.productAvailable = true;
        }
    }

    // {@ Purchase Manager 数据管理
    public void closeDatabase() {
        if (useDatabase) {
            this.db.close();
        }
    }

    public void openDatabase() {
        if (useDatabase) {
            this.db.open();
        }
    }

    // }@ Purchase Manager 数据管理

    /**
     * Fulfills the receipt if its SKU matches the requested one.
     *
     * @param receipt  the receipt to fulfill
     * @param userData the user data of the response
     */
    private void fulfill(final Receipt receipt, final UserData userData) {
        // Requires entitlement to be set; both listener paths that call onReceipt save it just
        // before. A receipt for another SKU, or with no known marketplace, is reported to Amazon
        // as UNAVAILABLE and grants nothing.
        if (BillingUtil.matchSku(receipt.getSku(), this.sku, this.entitlement.getMarketplace()) != this.sku) {
            BillingUtil.log("The SKU [" + receipt.getSku() + "] in the receipt is not valid anymore ");
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.UNAVAILABLE);
        } else {

            try {
                // Cleared before fulfilment so the following checkPurchase cannot start another
                // purchase even if granting throws.
                this.productAvailable = false;
                // Amazon is told FULFILLED before the settings flag is written; an exception in
                // granting reports false to the callback unless silent.
                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                grantEntitlement(receipt, userData.getUserId());
            } catch (final Throwable e) {
                BillingUtil.log("Failed to grant entitlement purchase, with error " + e.getMessage());
                if (this.silent) {
                    return;
                }
                callback.onResult(false);
                AppCore.getInstance().getToast().showToast(
                        AppResource.resolveResourceId(AppResource.R2.string, "rv_billing_purchase_failed", R.string.rv_billing_purchase_failed));
            }
        }
    }

    private void grantEntitlement(final Receipt receipt, final String userId) {
        // Cancelled receipts grant nothing; handleReceipt already routes them to
        // revokeEntitlement.
        if (!receipt.isCanceled()) {
            setEntitled(receipt.getSku(), true);
            if (useDatabase) {
                db.insert(receipt.getReceiptId(), userId, receipt.getSku());
            }
        }
    }

    /**
     * Check if the receipt is cancelled
     */
    private void handleReceipt(final Receipt receipt, final UserData userData) {
        try {
            // Any exception from revoking or fulfilling reports false unless silent.
            if (receipt.isCanceled()) {
                // cancel the subscription on your side
                revokeEntitlement(receipt, userData.getUserId());
            } else {
                // grant entitlement based on valid receipt
                fulfill(receipt, userData);
            }
        } catch (final Throwable e) {
            if (this.silent) {
                return;
            }
            callback.onResult(false);
            AppCore.getInstance().getToast().showToast(
                    AppResource.resolveResourceId(AppResource.R2.string, "rv_billing_purchase_failed", R.string.rv_billing_purchase_failed));
        }
    }

    private void revokeEntitlement(final Receipt receipt, final String userId) {
        // The settings flag is cleared even when the database has no matching row.
        setEntitled(receipt.getSku(), false);
        if (useDatabase) {
            if (db.query(userId, receipt.getSku()) == null) {
                return;
            }
            try {
                db.remove(userId, receipt.getSku());
            } catch (Exception e) {
                LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());

                if (e.getMessage() != null) {
                    BillingUtil.log(e.getMessage());
                }
            }
        }
    }

    public void recordPurchase(final Receipt receipt, final String userId) {
        this.productAvailable = false;
        // ALREADY_PURCHASED may arrive without a receipt; the requested SKU is then marked
        // entitled and, with the database on, stored under the current time in milliseconds as its
        // receipt id.
        if (receipt == null) {
            // 如果是ALREADY_PURCHASED详情
            try {
                setEntitled(this.sku.toString(), true);
                if (useDatabase) {
                    db.insert(System.currentTimeMillis() + "", userId, this.sku.toString());
                }
            } catch (Exception e) {
                LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                e.printStackTrace();
            }
        } else {
            final String receiptId = receipt.getReceiptId();
            final String sku = receipt.getSku();
            try {
                // Uses the receipt's SKU, which may differ from the requested one.
                setEntitled(sku, true);
                if (useDatabase) {
                    db.insert(receiptId, userId, sku);
                }
            } catch (Exception e) {
                LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * The same settings key is read by BillingController to decide silent mode, so setting it true
     * makes later attempts for this SKU report success at once.
     */
    public void setEntitled(String sku, boolean entitled) {
        AppCore.getInstance().getSettings().setBooleanSetting(sku, entitled);
    }

    public boolean isEntitled(String sku) {
        return AppCore.getInstance().getSettings().getBooleanSetting(sku);
    }

    /**
     * SQLITE保存购买信息<br>
     */
    public static class ReceiptRecord {
        /**
         * Plain holder for a receipt id, user id and SKU; only setters are defined here.
         */
        private String receiptId;
        private String userId;
        private String sku;

        public void setReceiptId(String receiptId) {
            this.receiptId = receiptId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setSku(String sku) {
            this.sku = sku;
        }
    }
}
