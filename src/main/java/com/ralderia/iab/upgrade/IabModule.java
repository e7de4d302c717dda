/*
 * Tracks an account's subscription state and keeps the upgrade UI in step with it.
 * checkSubscription asks the server, or falls back to the cached flag when the request returns
 * nothing, and caches the flag per account together with VIP level, plan type, expiry and last
 * online time. Results always reach callers on the main thread through notifyResult. loadModule
 * registers a resume listener that refreshes billing and an account listener that reacts to
 * subscription events by adding or removing the email review module and the upgrade menu.
 * unloadModule removes both listeners.
 */
package com.ralderia.iab.upgrade;

import android.app.Activity;
import android.app.ProgressDialog;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.common.AppResult;
import com.ralderia.app.event.ActivityLifecycleAdapter;
import com.ralderia.app.event.BoolListener;
import com.ralderia.app.event.LifecycleListener;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.HttpRequestUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.iab.AppSku;
import com.ralderia.iab.PurchaseCallback;
import com.ralderia.iab.BillingFacade;
import com.ralderia.module.connectpdf.account.ZalteroAccountModule;
import com.ralderia.module.emailreview.EmailReviewModule;
import com.ralderia.view.dialog.base.RateDialog.DialogDismissListener;
import com.ralderia.view.menu.MenuButton;
import com.ralderia.view.menu.MenuGroupItem;
import com.ralderia.view.menu.MenuItemClickListener;
import com.ralderia.view.menu.MenuManager;
import com.readdle.PDFExpert5.R;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class IabModule implements AppModule
{
    /**
     * Created by showProgress while the subscription is checked again after the upgrade dialog
     * closes.
     */
    private ProgressDialog progressDialog;
    /**
     * Cached so that removeUpgradeMenu can find the group by its tag later.
     */
    private MenuGroupItem upgradeMenuGroup;
    private MenuButton upgradeMenuItem;

    @Override
    public boolean loadModule()
    {
        // One refresh runs at load, and another runs on every resume of a home or read activity
        // through the listener below.
        BillingFacade.refresh(AppSku.ZALTERO_SUBSCRIBE_ALL);
        activityListener = new ActivityLifecycleAdapter()
        {
            @Override
            public void onActivityResume(Activity activity)
            {
                BillingFacade.refresh(AppSku.ZALTERO_SUBSCRIBE_ALL);
            }
        };
        AppCore.getInstance().getHomeModule().addLifecycleListener(activityListener);
        AppCore.getInstance().getReadModule().addLifecycleListener(activityListener);
        // accountListener is assigned in its field initializer, so it already exists when it is
        // registered here.
        AppCore.getInstance().getEventManager().addSubscriptionListener(accountListener);
        return true;
    }

    @Override
    public boolean unloadModule()
    {
        // Listeners are removed before their fields are set to null, because removal needs the
        // same instances that were added.
        progressDialog = null;
        AppCore.getInstance().getHomeModule().removeLifecycleListener(activityListener);
        AppCore.getInstance().getReadModule().removeLifecycleListener(activityListener);
        activityListener = null;
        AppCore.getInstance().getEventManager().removeSubscriptionListener(accountListener);
        accountListener = null;
        return true;
    }

    @Override
    public String getName()
    {
        return "Zaltero_IAP";
    }

    /** 以账号区分在线账号的购买状态 **/
    public String accountSkuKey(AppSku sku)
    {
        // An empty user id falls back to the bare SKU name; for example, user id u1 and SKU S give
        // the key u1_S, while no user id gives S.
        String email = ZalteroAccountModule.getInstance().getUserId();
        if (!AppUtil.isEmpty(email))
            return email + "_" + sku.toString();
        return sku.toString();
    }

    public void startPurchase(final Activity activity, final AppSku sku, final PurchaseCallback callback)
    {
        launchPurchaseFlow(activity, sku, callback);
    }

    private void launchPurchaseFlow(final Activity activity, final AppSku sku, final PurchaseCallback callback)
    {
        // The caller's callback is given to the dialog directly, and it is called again after
        // dismissal once the server has been checked.
        UpgradeDialog dialog = new UpgradeDialog(activity, sku);
        dialog.setListener(callback);
        dialog.setCallback(new DialogDismissListener()
        {
            @Override
            public void onDismiss()
            {
                // On dismissal the subscribe-all state is fetched again whichever SKU was shown,
                // and the new state is broadcast before the progress dialog hides and the caller
                // is told.
                showProgress();
                checkSubscription(AppSku.ZALTERO_SUBSCRIBE_ALL, new PurchaseCallback()
                {
                    @Override
                    public void onResult(boolean isPurchased)
                    {
                        updateSubscriptionState(isPurchased);
                        hideProgress();
                        callback.onResult(isPurchased);
                    }
                });
            }
        });
        dialog.show();
    }

    public void checkSubscription(final AppSku sku, final PurchaseCallback callback)
    {
        // Without a token no request is made and the result is always false.
        if (AppUtil.isEmpty(ZalteroAccountModule.getInstance().getAccessToken()))
        {
            notifyResult(false, callback);
            return;
        }

        AppCore.getInstance().getThreadManager().runInBackground(new Runnable()
        {
            public void run()
            {
                final AppResult result = new AppResult();
                // An empty body is handled as a network failure, and the cached flag is used in
                // place of server data.
                String body = HttpRequestUtil.get(null, UrlBuilder.buildAccessTokenUrl(), result);
                if (AppUtil.isEmpty(body))
                {
                    // 网络错误，直接从sp中读取
                    boolean isPurchased = AppCore.getInstance().getSettings().getBooleanSetting(accountSkuKey(sku));
                    if (isPurchased)
                    {
                        // Only a cached true is checked against the grace period; a cached false
                        // is passed on unchanged.
                        String nowtime = AppUtil.formatDateTime(new Date());
                        String lastOnlineTime = AppCore.getInstance().getSettings().getLastOnlineTime();
                        try
                        {
                            DateFormat dateFormat = AppUtil.getDateFormat();
                            Date rMonth = dateFormat.parse(lastOnlineTime);
                            // Adds 30 days in milliseconds, 24 * 60 * 60 * 1000 * 30 =
                            // 2,592,000,000, which is above the int maximum of 2,147,483,647; the
                            // 24L keeps the multiplication in long arithmetic. If parsing fails,
                            // the raw stored string is compared instead.
                            lastOnlineTime = AppUtil.formatTime(rMonth.getTime() + 24L * 60 * 60 * 1000 * 30);
                        }
                        catch (Exception e)
                        {
                            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                        }
                        
                        // 上次联网时间顺延30天后与当前时间比较
                        int temp = AppUtil.compareDateStrings(nowtime, lastOnlineTime);
                        // Any compare result other than 2 clears the cached flag and the account
                        // and reports false; only a result of 2 keeps the cached true.
                        if (temp != 2)
                        {
                            AppCore.getInstance().getSettings().setBooleanSetting(accountSkuKey(sku), false);

                            ZalteroAccountModule.getInstance().clearAccount();

                            isPurchased = false;
                        }
                        notifyResult(isPurchased, callback);
                    }
                    else
                        notifyResult(isPurchased, callback);
                    return;
                }

                try
                { 
                    // The body must parse to a JSON array; any other top-level value throws a
                    // ClassCastException, which the catch below turns into false.
                    JSONArray array = (JSONArray) new JSONTokener(body).nextValue();
                    if (array == null)
                    {
                        notifyResult(false, callback);
                        return;
                    }
                    
                    String app_code = "";
                    String plan_type = "";
                    String updated = "";
                    boolean isPurchased = false;
                    
                    for (int i = 0; i < array.length(); ++i)
                    {
                        JSONObject Object = array.getJSONObject(i);
                        // Entries without a button_id are skipped before any other field is read.
                        if (Object.isNull("button_id"))
                            continue;
                        
                        if (UrlBuilder.isSupportedApp(Object.getString("button_id")))
                        {
                            // Subscriptions are read only when the subscription field is true and
                            // a subscriptions list is present.
                            if (!Object.isNull("subscription") && Object.getBoolean("subscription") == true
                                    && !Object.isNull("subscriptions"))
                            {
                                JSONArray jsonArray = Object.getJSONArray("subscriptions");
                                if (jsonArray == null)
                                    return;
                                
                                for (int j = 0; j < jsonArray.length(); ++j)
                                {
                                    JSONObject obj = jsonArray.getJSONObject(j);
                                    if (obj.isNull("email") || obj.isNull("status"))
                                        continue;
                                    String userEmail = ZalteroAccountModule.getInstance().getUserEmail();
                                    // The emails are compared with surrounding spaces trimmed and
                                    // case ignored; when several entries match, the values of the
                                    // last one are kept.
                                    if (userEmail != null && userEmail.trim().equalsIgnoreCase(obj.getString("email").trim()))
                                    {
                                        // 获取到状态了
                                        app_code = obj.getString("app_code");
                                        plan_type = obj.getString("plan_type");
                                        updated = obj.getString("updated");
                                        isPurchased = true;
                                    }
                                }
                            }
                                
                            // Once an entry for which isPhantomApp is true has been handled, no
                            // later entries are read.
                            if (UrlBuilder.isPhantomApp(Object.getString("button_id")))
                                break;
                        }
                    }
                    
                    // With no matching subscription the cached flag, VIP level and app code are
                    // reset before false is reported.
                    if (!isPurchased)
                    {
                        // 默认为VIP没有，设置为免费用户
                        AppCore.getInstance().getSettings().setBooleanSetting(accountSkuKey(sku), false);
                        AppCore.getInstance().getSettings().setVipLevel("Free");
                        AppCore.getInstance().getSettings().setAppCode("");
                        notifyResult(false, callback);
                        return;
                    }

                    // 设置VIP等级
                    AppCore.getInstance().getSettings().setAppCode(app_code);
                    // Only the two business app codes can reach SVIP, and only with a yearly plan;
                    // every other combination gives VIP.
                    if (app_code.equals("phantom_ga_business") || app_code.equals("phantom_ga_business_org"))
                    {
                        if ("yearly".equals(plan_type))
                            AppCore.getInstance().getSettings().setVipLevel("SVIP");
                        else if ("monthly".equals(plan_type))
                            AppCore.getInstance().getSettings().setVipLevel("VIP");
                        else
                            AppCore.getInstance().getSettings().setVipLevel("VIP");
                    }
                    else
                        AppCore.getInstance().getSettings().setVipLevel("VIP");

                    // 订阅类型 monthly ,yearly
                    if ("yearly".equals(plan_type))
                        AppCore.getInstance().getSettings().setPlanType(1);
                    else
                        AppCore.getInstance().getSettings().setPlanType(0);

                    // 到期时间updated
                    if (!AppUtil.isEmpty(updated))
                    {
                        // 更新到期时间
                        String time = updated.substring(0, updated.indexOf(' '));
                        AppCore.getInstance().getSettings().setExpireDate(time);
                    }
                    // Written only on a successful server check; the offline branch above reads it
                    // to measure the grace period.
                    AppCore.getInstance().getSettings().setLastOnlineTime(AppUtil.formatDateTime(new Date()));
                    AppCore.getInstance().getSettings().setSubscriptionVerified(true);
                    
                    AppCore.getInstance().getSettings().setBooleanSetting(accountSkuKey(sku), true);
                    notifyResult(true, callback);
                }
                catch (Exception e)
                {
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    notifyResult(false, callback);
                }
            }
        });

    }

    private void notifyResult(final boolean isPurchased, final PurchaseCallback callback)
    {
        // Posting to the main handler lets callers touch UI even though checkSubscription reports
        // from a background thread; a null callback is skipped.
        AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                if (callback != null)
                    callback.onResult(isPurchased);
            }
        });
    }

    public boolean isPurchased(AppSku sku)
    {
        // Uses the account-specific key, so the answer changes when the logged-in user changes,
        // with no server call.
        return AppCore.getInstance().getSettings().getBooleanSetting(accountSkuKey(sku));
    }

    public void updateSubscriptionState(boolean isPurchased)
    {
        AppCore.getInstance().getEventManager().notifySubscriptionChanged(isPurchased);
    }

    private BoolListener accountListener = new BoolListener()
    {
        @Override
        public void onBoolEvent(boolean online)
        {
            // The entitlement comes from BillingFacade, not from the flag passed to the event.
            if (BillingFacade.isEntitled(AppSku.ZALTERO_SUBSCRIBE_ALL))
            {
                ensureEmailReviewModule();
                // The upgrade menu is removed only for the edition whose path prefix matches the
                // business prefix; other entitled editions keep it.
                if (UrlBuilder.getAppPathPrefix(AppCore.getInstance().getSettings().getEdition()).equals("PhantomPDF Business/"))
                    removeUpgradeMenu();
            }
            else
            {
                removeEmailReviewModule();
                updateUpgradeMenu();
            }
        }
    };

    private LifecycleListener activityListener;

    private void ensureEmailReviewModule()
    {
        // The check by name keeps a second email review module from being added when the event
        // fires more than once.
        if (AppCore.getInstance().findModule("EmailReview") == null)
        {
            AppModule emailReviewModule = new EmailReviewModule();
            AppCore.getInstance().addModule(emailReviewModule);
            emailReviewModule.loadModule();
        }
    }

    private void removeEmailReviewModule()
    {
        if (AppCore.getInstance().findModule("EmailReview") != null)
        {
            // The module is unregistered before it is unloaded.
            AppModule emailReviewModule = AppCore.getInstance().findModule("EmailReview");
            AppCore.getInstance().removeModule(emailReviewModule);
            emailReviewModule.unloadModule();
        }
    }

    /**
     * 未订阅时更新升级菜单
     */
    private void updateUpgradeMenu()
    {
        MenuManager mm = AppCore.getInstance().getReadModule().getMainFrame().getMenuManager();
        // Group 0 is taken as the upgrade group; the field is replaced by whatever the menu holds
        // at index 0, which may be null.
        upgradeMenuGroup = mm.getGroup(0);
        // A stored access token in the preferences selects the logged-in branch, which adds the
        // menu; without one the menu is taken down below.
        if (com.sohu.snsbridge.StringUtil2.isNotEmpty(AppCore.getInstance().getPreferences()
                .readString("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken", null)))
        {
            if (upgradeMenuGroup == null)
            {
                upgradeMenuGroup = new MenuGroupItem(AppCore.getInstance().getAppContext(), 0,
                        AppResource.getAppStringRes("upgrade_menu_group", R.string.upgrade_menu_group));
                mm.addGroup(upgradeMenuGroup);
            }
            if (upgradeMenuItem == null)
            {
                // The button is built once and reused; its purchase result is ignored, since state
                // changes come back through the subscription event.
                upgradeMenuItem = new MenuButton(AppCore.getInstance().getAppContext(), 0,
                        AppResource.getAppStringRes("upgrade_menu_item", R.string.upgrade_menu_item), null, 0,
                        new MenuItemClickListener()
                        {
                            @Override
                            public void onClick(MenuButton item)
                            {
                                BillingFacade.startPurchase(AppCore.getInstance().getReadModule().getMainFrame().getActivity(),
                                        AppSku.ZALTERO_SUBSCRIBE_ALL, new PurchaseCallback()
                                        {
                                            @Override
                                            public void onResult(boolean isPurchased)
                                            {

                                            }
                                        });
                            }
                        });
            }
            // The button is added on every call to group 0.
            mm.addItem(0, upgradeMenuItem);
            return;
        }
        
        if (upgradeMenuGroup == null)
        {
            // Without a stored token the group is still built if missing, and any group at index 0
            // is removed by its tag.
            upgradeMenuGroup = new MenuGroupItem(AppCore.getInstance().getAppContext(), 0,
                    AppResource.getAppStringRes("upgrade_menu_group", R.string.upgrade_menu_group));
        }
        if (upgradeMenuGroup != null && mm.getGroup(0) != null)
        {
            mm.removeGroup(mm.getGroup(0).getTag());
        }
        if (upgradeMenuItem == null)
        {
            upgradeMenuItem = new MenuButton(AppCore.getInstance().getAppContext(), 0,
                    AppResource.getAppStringRes("upgrade_menu_item", R.string.upgrade_menu_item), null, 0,
                    new MenuItemClickListener()
                    {
                        @Override
                        public void onClick(MenuButton item)
                        {
                            BillingFacade.startPurchase(AppCore.getInstance().getReadModule().getMainFrame().getActivity(),
                                    AppSku.ZALTERO_SUBSCRIBE_ALL, new PurchaseCallback()
                                    {
                                        @Override
                                        public void onResult(boolean isPurchased)
                                        {

                                        }
                                    });
                        }
                    });
        }
        // Also removes the item at index 0 of group 0.
        mm.removeItem(0, 0);
    }

    /**
     * 已订阅的商业版移除升级菜单
     */
    private void removeUpgradeMenu()
    {
        // Nothing is removed unless both the group and the item were created before; both fields
        // are then cleared so a later update builds them again.
        if (upgradeMenuGroup != null && upgradeMenuItem != null)
        {
            AppCore.getInstance().getReadModule().getMainFrame().getMenuManager().removeGroup(upgradeMenuGroup.getTag());
            upgradeMenuGroup.removeItem(upgradeMenuItem.getTag());
            upgradeMenuGroup = null;
            upgradeMenuItem = null;
        }
    }

    void showProgress()
    {
        // A new dialog is made when none exists or the last one is no longer showing, so calls
        // made while a dialog is showing create no second one.
        if (progressDialog == null || (progressDialog != null && !progressDialog.isShowing()))
        {
            Activity context = AppCore.getInstance().getReadModule().getMainFrame().getActivity();
            // Falls back to the home module's activity when the read frame has none.
            if (context == null)
                context = AppCore.getInstance().getHomeModule().getActivity();
            progressDialog = new ProgressDialog(context);
            // Not cancelable, so the dialog stays until hideProgress runs after the subscription
            // check reports.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(AppCore.getInstance().getAppContext().getString(R.string.cloud_confirmauth));
            progressDialog.show();
        }
    }

    void hideProgress()
    {
        // The dialog is dismissed but the field keeps it; showProgress then sees it is not showing
        // and creates a new one.
        if (progressDialog != null)
            progressDialog.dismiss();
    }
}
