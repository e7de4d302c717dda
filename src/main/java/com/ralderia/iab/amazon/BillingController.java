/*
 * Starts an Amazon purchase flow for one SKU: builds a PurchaseManager and listener, registers it
 * with PurchasingService, then requests product data, user data and purchase updates whose
 * responses drive the outcome. Held as a lazily created singleton; in debug mode its constructor
 * also writes an SDK tester catalog file.
 */
package com.ralderia.iab.amazon;

import android.app.Activity;
import android.os.Environment;

import com.amazon.device.iap.PurchasingService;
import com.ralderia.app.AppCore;
import com.ralderia.iab.AppSku;
import com.ralderia.iab.PurchaseCallback;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

public class BillingController {
    private static BillingController instance = null;
    private PurchaseManager manager;

    private BillingController() {
        // An IOException from writing the file is logged and otherwise ignored, so construction
        // still succeeds.
        if (BillingUtil.debugMode) {
            try {
                writeSandboxConfig();
            } catch (final IOException e) {
                if (e.getMessage() != null) {
                    BillingUtil.log(e.getMessage());
                }
            }
        }
    }

    /**
     * 注册购买监听，并查询商品、用户及购买更新信息<br>
     */
    public void startBilling(Activity activity, AppSku sku, PurchaseCallback callback) {
        // The settings flag under the SKU string records a past purchase; when set, the callback
        // hears true now and the manager runs silently, so the queries below only update the
        // stored flag without calling back again.
        final boolean silent = AppCore.getInstance().getSettings().getBooleanSetting(sku.toString());
        if (silent) {
            callback.onResult(true);
        }
        this.manager = new PurchaseManager(callback, sku, silent);

        final AmazonPurchasingListener purchasingListener = new AmazonPurchasingListener(
                this.manager);
        BillingUtil.log("onCreate: registering PurchasingListener");
        PurchasingService.registerListener(
                AppCore.getInstance().getAppContext(), purchasingListener);

        final Set<String> productSkus = new HashSet<>();
        productSkus.add(sku.toString());
        PurchasingService.getProductData(productSkus);
        // Opens the database between the product and user requests; it does nothing unless the
        // manager uses one.
        this.manager.openDatabase();
        PurchasingService.getUserData();

        // false asks only for updates since the last sync rather than the full purchase history.
        PurchasingService.getPurchaseUpdates(false);
    }

    public static BillingController getInstance() {
        if (instance == null) {
            instance = new BillingController();
        }
        return instance;
    }

    /**
     * Writes a sample configuration file for the Amazon SDK tester.
     *
     * @throws IOException
     */
    private void writeSandboxConfig() throws IOException {
        // Writes a one-product catalog for the SDK tester to the root of external storage,
        // overwriting any earlier file.
        final String testFile = Environment.getExternalStorageDirectory()
                + "/amazon.sdktester.json";
        final OutputStream output = new FileOutputStream(testFile);
        final String json = "{\"password_protect\":{\"description\":\"Encrypt PDF documents with password_protect\",\"smallIconUrl\":\"https://s3-external-1.amazonaws.com/com-amazon-mas-catalog/M24E349565ME9H%2FM1GMX7E2I7HOJN%2Fimages%2F_177ba7a0-77ab-4dc3-8787-168cf42c09a1_db8fc707466bd06987565ceed1380831\",\"itemType\":\"ENTITLED\",\"title\":\"password protect\",\"price\":0.99}}";
        output.write(json.getBytes());
        output.flush();
        output.close();
    }
}
