/*
 * Receives Amazon in-app purchasing responses and turns each into calls on one PurchaseManager,
 * which holds the requested SKU, the callback and the silent flag. User-data, purchase-updates and
 * successful purchase responses save the user's record first, receipts are then handed over for
 * fulfilment or revocation, and checkPurchase decides the final outcome. The failure statuses
 * share one rule: if settings already mark the SKU as entitled the callback hears true, otherwise
 * onPurchaseFailed runs; in silent mode nothing is reported.
 */
package com.ralderia.iab.amazon;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

public class AmazonPurchasingListener implements PurchasingListener {
    /**
     * Shared by all four handlers; every state change goes through it.
     */
    private final PurchaseManager dispatcher;

    public AmazonPurchasingListener(PurchaseManager dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onUserDataResponse(final UserDataResponse response) {
        final UserDataResponse.RequestStatus status = response.getRequestStatus();
        BillingUtil.log("onGetUserDataResponse: requestId (" + response.getRequestId() +
                ") userIdRequestStatus: " + status +
                ")");

        // SUCCESSFUL stores the user and marketplace; FAILED and NOT_SUPPORTED clear the stored
        // record, which later makes checkPurchase fall back to the settings flag alone.
        switch (status) {
            case SUCCESSFUL:
                BillingUtil.log("onUserDataResponse: get user id (" + response.getUserData().getUserId()
                        + ", marketplace ("
                        + response.getUserData().getMarketplace() + ") ");

                dispatcher.saveEntitlement(response.getUserData().getUserId(), response.getUserData()
                        .getMarketplace());
                break;

            case FAILED:
            case NOT_SUPPORTED:
                BillingUtil.log("onUserDataResponse failed, status code is " + status);
                dispatcher.saveEntitlement((String) null, (String) null);
                break;
            default:
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onProductDataResponse(final ProductDataResponse response) {
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        BillingUtil.log("onProductDataResponse: RequestStatus (" + status + ")");

        switch (status) {
            case SUCCESSFUL:
                BillingUtil.log("onProductDataResponse: successful.  The item data map in this response includes the valid SKUs");

                // Marks the product available only if the requested SKU is in the returned map;
                // the unavailable set is checked afterwards and can report failure at once.
                dispatcher.onProductsAvailable(response.getProductData());
                dispatcher.onUnavailableSkus(response.getUnavailableSkus());
                break;

            case NOT_SUPPORTED:
                BillingUtil.log("onProductDataResponse: failed, should retry request");
                String sku = dispatcher.getSku().toString();
                // A store that cannot answer still honours an entitlement already recorded in
                // settings. Example: settings hold password_protect as true, so the callback gets
                // true; silent mode returns without calling it because startBilling already
                // reported true.
                if (dispatcher.isEntitled(sku)) {
                    if (dispatcher.isSilent()) {
                        return;
                    }
                    dispatcher.getCallback().onResult(true);
                    break;
                }
                dispatcher.onPurchaseFailed();
                break;
            default:
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {

        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                // Saved before the receipts so fulfill can read the marketplace from the
                // entitlement record.
                dispatcher.saveEntitlement(response.getUserData().getUserId(), response.getUserData()
                        .getMarketplace());

                // Each receipt is granted, or revoked if cancelled, by PurchaseManager.onReceipt
                // before checkPurchase looks at the result.
                for (final Receipt receipt : response.getReceipts()) {
                    dispatcher.onReceipt(response.getRequestId().toString(), receipt, response.getUserData());
                }

                if (response.hasMore()) {
                    // Requests the next page; it arrives as another call to this method, which
                    // runs checkPurchase again.
                    PurchasingService.getPurchaseUpdates(false);
                }

                // Runs after the receipts so a granted SKU is already marked entitled in settings.
                dispatcher.checkPurchase();
                break;

            case FAILED:
            case NOT_SUPPORTED:
                BillingUtil.log("onProductDataResponse: failed, should retry request");
                String sku = dispatcher.getSku().toString();
                // Same settings fallback as the product-data case.
                if (dispatcher.isEntitled(sku)) {
                    if (dispatcher.isSilent()) {
                        return;
                    }
                    dispatcher.getCallback().onResult(true);
                    break;
                }
                dispatcher.onPurchaseFailed();
                break;
            default:
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPurchaseResponse(final PurchaseResponse response) {
        final String requestId = response.getRequestId().toString();
        final String userId = response.getUserData().getUserId();
        final PurchaseResponse.RequestStatus status = response.getRequestStatus();
        BillingUtil.log("onPurchaseResponse: requestId (" + requestId
                + ") userId (" + userId
                + ") purchaseRequestStatus (" + status + ")");

        switch (status) {
            case SUCCESSFUL:
                final Receipt receipt = response.getReceipt();
                // save entitlement
                dispatcher.saveEntitlement(response.getUserData().getUserId(),
                        response.getUserData().getMarketplace());
                BillingUtil.log("onPurchaseResponse: receipt json:" + receipt.toJSON());

                // onReceipt fulfils and grants the SKU; checkPurchase then finds it entitled and
                // reports true unless silent.
                dispatcher.onReceipt(response.getRequestId().toString(), receipt, response.getUserData());
                dispatcher.checkPurchase();
                break;

            case ALREADY_PURCHASED:
                BillingUtil.log("onPurchaseResponse: already purchased, you should verify the entitlement purchase on your side and make sure the purchase was granted to customer");

                // The receipt may be null here; recordPurchase then marks the requested SKU as
                // entitled, so the following checkPurchase reports true. No user record is saved
                // in this case, but checkPurchase reaches the same settings check either way.
                dispatcher.recordPurchase(response.getReceipt(), userId);
                dispatcher.checkPurchase();
                break;

            case INVALID_SKU:
                BillingUtil.log("onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already.");

                // Reports failure with a toast unless silent.
                dispatcher.onInvalidSku();
                break;

            case FAILED:
            case NOT_SUPPORTED:
                BillingUtil.log("onPurchaseResponse: failed so remove purchase request from local storage");

                String sku = dispatcher.getSku().toString();
                // Same fallback: a failed purchase still counts as success when settings already
                // hold the entitlement.
                if (dispatcher.isEntitled(sku)) {
                    if (dispatcher.isSilent()) {
                        return;
                    }
                    dispatcher.getCallback().onResult(true);
                    break;
                }
                dispatcher.onPurchaseFailed();
                break;
            default:
                break;
        }
    }
}
