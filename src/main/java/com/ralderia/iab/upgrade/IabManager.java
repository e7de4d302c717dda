/*
 * Routes a purchase request for an AppSku to the right billing path and reports the outcome
 * through a PurchaseCallback. A login dialog is offered first when there is no access token and
 * the login prompt setting is on. Store products go through PurchaseLauncher, other single items
 * go to the module's upgrade dialog, and the subscribe-all SKU is checked against the server
 * before any dialog opens. The IabModule is looked up once by name when the single instance is
 * built, and every other call delegates to it.
 */
package com.ralderia.iab.upgrade;

import android.app.Activity;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.app.common.TaggedResultListener;
import com.ralderia.app.util.AppUtil;
import com.ralderia.iab.AppSku;
import com.ralderia.iab.PurchaseLauncher;
import com.ralderia.iab.PurchaseCallback;
import com.ralderia.module.connectpdf.account.ZalteroAccountModule;

public class IabManager
{
    /**
     * Found by the name that IabModule.getName returns; it is null when no module with that name
     * is registered, and only the refresh methods and purchaseWithCallback check for that.
     */
    private IabModule iabModule;

    private IabManager()
    {
        iabModule = (IabModule) AppCore.getInstance().findModule("Zaltero_IAP");
    }

    public void purchase(final Activity activity, final AppSku sku, final PurchaseCallback callback)
    {
        // Both conditions must hold for the login dialog to appear; with a token present, or with
        // the prompt disabled, the purchase check starts at once.
        if (AppUtil.isEmpty(ZalteroAccountModule.getInstance().getAccessToken())
                && AppCore.getInstance().getSettings().isLoginPromptEnabled())
        {
            ZalteroAccountModule.getInstance().showLoginDialog(activity, new TaggedResultAdapter<Void, Void, Void>()
            {
                @Override
                public void onResult(boolean ok, Void afterData, Void result, Void tag)
                {
                    // The ok flag is not read, so the purchase check runs after the dialog closes
                    // whether or not a login happened.
                    checkAndPurchase(activity, sku, callback);
                }
            });
        }
        else
            checkAndPurchase(activity, sku, callback);
    }

    private void checkAndPurchase(final Activity activity, final AppSku sku, final PurchaseCallback callback)
    {
        // Counts as subscribed only when the cached flag under the account-specific key is true
        // and a token exists; for example, the cached flag is true but the user is logged out, so
        // this is false.
        final boolean wasSubscribed = AppCore.getInstance().getSettings().getBooleanSetting(iabModule.accountSkuKey(AppSku.ZALTERO_SUBSCRIBE_ALL))
                && !AppUtil.isEmpty(ZalteroAccountModule.getInstance().getAccessToken());
        if (wasSubscribed)
            callback.onResult(true);

        if (!sku.equals(AppSku.ZALTERO_SUBSCRIBE_ALL))
        {
            if (!wasSubscribed)
            {
                // Store products report through PurchaseLauncher and their result is passed
                // straight on; any other SKU opens the module's upgrade dialog, which reports to
                // the same callback.
                if (AppCore.getInstance().getSettings().isStoreProduct(sku.toString()))
                    PurchaseLauncher.purchase(activity, sku, new PurchaseCallback()
                    {
                        @Override
                        public void onResult(boolean isPurchased)
                        {
                            callback.onResult(isPurchased);
                        }
                    });
                else
                    iabModule.startPurchase(activity, sku, callback);
            }
            return;
        }

        // 当前购买订阅
        iabModule.checkSubscription(AppSku.ZALTERO_SUBSCRIBE_ALL, new PurchaseCallback()
        {
            @Override
            public void onResult(boolean isPurchased)
            {
                // If the cache already said subscribed, the caller has had true above, so a server
                // result of true sends nothing more here.
                if (isPurchased && !wasSubscribed)
                    // 同步后购买状态由未购买变为购买
                    callback.onResult(true);
                else if (!isPurchased)
                    iabModule.startPurchase(activity, sku, callback);
            }
        });
    }

    public void refreshSubscription(AppSku sku)
    {
        if (iabModule != null)
        {
            // The result is only broadcast as a subscription change; nothing comes back to the
            // caller.
            iabModule.checkSubscription(sku, new PurchaseCallback()
            {
                @Override
                public void onResult(boolean isPurchased)
                {
                    // 刷新订阅状态
                    iabModule.updateSubscriptionState(isPurchased);
                }
            });
        }
    }

    public void refreshSubscription(AppSku sku, final TaggedResultListener listener)
    {
        if (iabModule != null)
        {
            iabModule.checkSubscription(sku, new PurchaseCallback()
            {
                @Override
                public void onResult(boolean isPurchased)
                {
                    // 刷新订阅状态
                    iabModule.updateSubscriptionState(isPurchased);
                    // The listener is called after the broadcast, with isPurchased as its ok flag
                    // and null for every other argument.
                    listener.onResult(isPurchased, null, null, null);
                }
            });
        }
    }

    public boolean isPurchased(AppSku sku)
    {
        // Answers from the cached setting only, without asking the server.
        return iabModule.isPurchased(sku);
    }

    public void purchaseWithCallback(Activity activity, AppSku sku, PurchaseCallback callback)
    {
        if (iabModule != null)
            iabModule.startPurchase(activity, sku, callback);
    }

    private static IabManager s_ins;

    /**
     * The instance is created on the first call and reused by every later call.
     */
    public static IabManager getInstance()
    {
        return s_ins != null ? s_ins : (s_ins = new IabManager());
    }
}
