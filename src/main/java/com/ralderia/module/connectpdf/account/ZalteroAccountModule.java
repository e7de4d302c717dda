/*
 * Drives the account ("mine") tab of the home screen. It builds the sign-in, sign-up,
 * forgot-password, not-logged-in and logged-in views, and getContentView picks one of them from
 * the loginRequested and showingLoginPage flags and the stored token. Login, sign-up, user-info,
 * online-state, cloud-volume, menu and APK-update requests run on background threads and hand
 * their results to main-thread Handlers that update the views. Account fields mirror the
 * "zaltero_hm_foxitaccout" preference file, with the token and password kept there encrypted
 * through CryptoUtil. The tab menu is rebuilt from a fixed VIP group, a cached server response and
 * a default settings/help group, and each item's red-dot flag is persisted as a JSON map keyed by
 * button id.
 */
package com.ralderia.module.connectpdf.account;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import jp.wasabeef.glide.transformations.CropCircleTransformation;
import com.ralderia.ad.view.InviteActivity;
import com.ralderia.apk.ApkUpdateService;
import com.ralderia.apk.ApkUtils;
import com.ralderia.apk.UpdateApkRes;
import com.ralderia.apk.UpdateDialogs;
import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.app.common.TaggedResultListener;
import com.ralderia.app.event.ActivityLifecycleAdapter;
import com.ralderia.app.event.ActivityListener;
import com.ralderia.app.event.BoolListener;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.event.LifecycleListener;
import com.ralderia.app.event.TripleListener;
import com.ralderia.app.task.SignalLatch;
import com.ralderia.app.util.ApiUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.HttpRequestUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.common.ConfigUtil;
import com.ralderia.config.AppConfig;
import com.ralderia.doc.Tool;
import com.ralderia.event.AccountEvent;
import com.ralderia.home.HomeModule;
import com.ralderia.home.HomeStateKeys;
import com.ralderia.home.application.HomeItem;
import com.ralderia.home.application.HomeSection;
import com.ralderia.home.application.ItemHolder;
import com.ralderia.home.help.HelpModule;
import com.ralderia.home.vip.VipService;
import com.ralderia.home.setting.SettingModule;
import com.ralderia.home.view.CommonListView;
import com.ralderia.home.view.ObserveScrollView;
import com.ralderia.iab.AppSku;
import com.ralderia.iab.BillingFacade;
import com.ralderia.iab.PurchaseCallback;
import com.ralderia.iab.upgrade.UrlBuilder;
import com.ralderia.json.JsonParser;
import com.ralderia.module.connectpdf.CTP_ToolHandler;
import com.ralderia.module.connectpdf.ConnectPdfConfig;
import com.ralderia.module.connectpdf.ConnectPdfHelper;
import com.ralderia.module.connectpdf.CryptoUtil;
import com.ralderia.module.connectpdf.ServiceConfig;
import com.ralderia.statistic.Statistics;
import com.ralderia.statistic.zaltero.ForceUpdateType;
import com.ralderia.view.dialog.CommonDialog;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.imp.TB_DefaultBar;
import com.ralderia.view.toolbar.imp.TB_TitleBar;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.ralderia.view.webview.WebViewApplicationActivity;
import com.ralderia.view.webview.WebViewVipActivity;
import com.ralderia.vip.VipManager;
import com.readdle.PDFExpert5.R;
import com.sohu.snsbridge.StringUtil2;

import java.io.File;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Registered with AppCore under the name "foxitaccount" (see getName), which is how getInstance
 * finds it; loadModule sets up listeners and loadHomeModule must build the views before any show,
 * content or refresh method touches them.
 */
public class ZalteroAccountModule implements AppModule, HomeModule {
	/**
	 * What uiHandler is told to do: codes 2, 3 and 6 all end in the same refreshMenu call from
	 * whatever the menu cache holds, while 8 and 9 carry the outcome of fetchVolume.
	 */
	private static final int MSG_LOAD_MENU_USE_CACHE = 2;
	private static final int MSG_LOAD_MENU_USE_DEFAULT = 3;
	private static final int MSG_LOAD_MENU_NO_UPDATE = 6;
	private static final int MSG_LOAD_VOLUME = 8;
	private static final int MSG_LOAD_VOLUME_FAIL = 9;

	/**
	 * These two flags decide the page in getContentView and getTopToolbar: loginRequested is set
	 * at startup when a token is stored, and showingLoginPage when the sign-in form should be
	 * shown instead of the account summary.
	 */
	private boolean showingLoginPage = false;
	private boolean loginRequested = false;
	/**
	 * Set by getContentView to 0 while the login container is the page, otherwise 1; the back-key
	 * handler reads it to decide whether back opens the login activity.
	 */
	private int pageState = 0;
	/**
	 * Filled from the update-check reply before the update dialog appears; installUpdate and
	 * downloadApk read it, and the local file name is the text after its last slash.
	 */
	private String apkDownloadUrl = "";
	private int pendingState = 0;

	private EditText loginEmailInput;
	private EditText loginPasswordInput;
	private EditText signUpEmailInput;
	private EditText signUpPasswordInput;
	private EditText nameInput;
	private TextView signUpErrorText;
	private TextView loginErrorText;
	private ImageView passwordEyeIcon;
	private ObserveScrollView scrollView;
	private View emailBox;
	private View passwordBox;
	private View signUpEmailBox;
	private View signUpPasswordBox;
	private View nameBox;
	private View passwordTips;

	private ImageView avatarImage;
	/**
	 * Current state of the sign-up password eye toggle; every focus change on that field forces it
	 * back to false so the password is masked again.
	 */
	private boolean passwordVisible;
	private boolean autoLoginDone;
	private RelativeLayout signUpView;

	/**
	 * One shared progress dialog for every request; showProgress only creates a new one when none
	 * is showing, so hideProgress always dismisses the latest.
	 */
	private ProgressDialog progressDialog;
	private TB_DefaultBar topToolbar;
	private TB_DefaultBar dialogToolbar;

	private ToolbarItem titleBar;

	private RelativeLayout loginContainer;
	private RelativeLayout accountRoot;
	private RelativeLayout notLoginRoot;
	private ViewGroup webLoginView;
	private Dialog loginDialog;
	private RelativeLayout dialogRoot;
	private RelativeLayout signInView;

	private ViewGroup loggedInView;
	/**
	 * In-memory copy of the account; initAccountData loads it from preferences, loginRequest and
	 * fetchUserInfo update it, and clearAccount wipes the token, email, id and name.
	 */
	private String accessToken;
	private String userId;
	private String userEmail;
	private String userName;
	private String firstName;
	private String lastName;
	private String avatarUrl;
	private String fullName;
	private ViewGroup notLoginInfoView;
	/**
	 * Byte counts written by the fetchVolume callback and read by uiHandler to format the usage
	 * text; logout and the failure message reset both to zero.
	 */
	long totalSize;
	long usedSize;
	/**
	 * The activity used for Glide loads and APK installs; updated by the lifecycle listener on
	 * each activity start and by the show methods, so it can be null before any activity exists.
	 */
	private Context activityContext;

	private CommonListView menuList;
	/**
	 * Sections of the tab menu; buildVipMenu and buildDefaultMenu append to it and buildMenu
	 * clears it, so it is rebuilt from scratch on every refreshMenu.
	 */
	private List<HomeSection> groupList = new ArrayList<HomeSection>();

	/**
	 * Flat list the adapter shows: for each non-empty section a header holder whose button name is
	 * "isgroup", followed by the section's items with the last one flagged.
	 */
	List<ItemHolder> menuItems = new ArrayList<ItemHolder>();//菜单数据

	private AppGridAdapter menuAdapter;
	/**
	 * Set on the worker thread when a menu request starts and cleared by uiHandler after the
	 * rebuild, so initMenuView and getContentView do not start a second request meanwhile;
	 * isLoadingVolume plays the same role for fetchVolume.
	 */
	private boolean isLoadingMenu = false;
	private boolean isLoadingVolume = false;
	private String vipInfo = "";
	private boolean unusedFlag = false;
	private boolean isCheckingVip = false;

	/**
	 * Returns the module registered as "foxitaccount", or null when it has not been loaded.
	 */
	public static ZalteroAccountModule getInstance() {
		AppModule module = AppCore.getInstance().findModule("foxitaccount");
		if (module != null)
			return (ZalteroAccountModule) module;
		return null;
	}

	/**
	 * EventBus delivers AccountEvent here on the main thread once loadModule has registered this
	 * object; refreshProfile either switches to the logged-in view or resets to the guest look,
	 * and any failure is only logged.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMoonEvent(AccountEvent event) {
		try {
			refreshProfile();
		}
		catch (Exception e){
			LogUtil.log("Exception", "报错啦33！！！"+this.getClass() + e.getMessage());
			LogUtil.log("AppAccount", e.getMessage());
		}
	}

	@Override
	public boolean loadModule() {
		try {
			EventBus.getDefault().register(this);
		}catch (Exception e){
			LogUtil.log("Exception", "报错啦39！！！"+this.getClass() + e.getMessage());
		}

		initAccountData();
		AppCore.getInstance().getHomeModule().registerActivityListener(activityListener);
		AppCore.getInstance().getHomeModule().registerLifecycleListener(lifecycleListener);
		AppCore.getInstance().getHomeModule().registerHomeModule(this);
		AppCore.getInstance().getEventManager().registerLoginListener(loginResultListener);
		AppCore.getInstance().getEventManager().registerAccountListener(accountListener);
		if (!AppCore.getInstance().getConnectAccount().needsLogin()) {
			AppCore.getInstance().getAppContext().startService(new Intent(AppCore.getInstance().getAppContext(), VipService.class));
		}

		return true;
	}

	/**
	 * Binds the menu list to menuItems through AppGridAdapter and dispatches clicks by button id;
	 * called once from initAccountView, and it also starts the first menu and volume loads.
	 */
	private void initMenuView(View view,Context context) {
		menuList = (CommonListView) view.findViewById(R.id.fragment_mine_menu_listview);
		menuList.setFocusable(false);

		menuAdapter = new AppGridAdapter(context, menuItems);
		menuList.setAdapter(menuAdapter);
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int pos, long id) {
				Object o = menuList.getItemAtPosition(pos);
				if (o != null && o instanceof ItemHolder) {
					ItemHolder holder = (ItemHolder) o;
					try {
						// A clicked item loses its red dot; saving right away matters because
						// refreshMenu reapplies the stored flags over fresh data, so without the
						// save the dot would come back on the next rebuild.
						if (holder.getItem().isHot()) {
							holder.getItem().setHot(false);
							menuItems.set(pos,holder);
							menuAdapter.setItems(menuItems);
							saveMenuState();
							menuAdapter.notifyDataSetChanged();
							// Changing the list's contents can change its height inside the scroll
							// view, so the outer view is sent back to the top; the same three
							// calls follow every list change in this class.
							scrollView.scrollTo(0,0);
							scrollView.scrollBy(0,0);
							scrollView.smoothScrollTo(0,0);
						}
					} catch (Exception e) {
						LogUtil.log("Exception", "报错啦2！！！"+this.getClass() + e.getMessage());
						e.printStackTrace();
					}
					try {
						// The statistics event name comes from the item's action id, which the
						// fixed items set and cached items take from the server's "actionId"
						// field.
						Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), holder.getItem().getActionId());
					}catch (Exception e){
						LogUtil.log("Exception", "报错啦3！！！"+this.getClass() + e.getMessage());
					}
					// Dispatch by button id: settings and help open their modules, VIP and cloud
					// office open web pages, invite needs a login, the conversion record opens a
					// fixed page, and any other item opens its own URL with its own showNav flag.
					if (ForceUpdateType.BUTTON_SETTING == holder.getItem().getButtonId()) {
						SettingModule settingModule = (SettingModule) AppCore.getInstance().findModule("setting");
						settingModule.open();
					} else if (ForceUpdateType.BUTTON_HELP == holder.getItem().getButtonId()) {
						HelpModule helpModule = (HelpModule) AppCore.getInstance().findModule("help");
						helpModule.open();
					} else if (ForceUpdateType.BUTTON_VIP == holder.getItem().getButtonId()) {
						openVipPage();
					} else if (ForceUpdateType.BUTTON_INVITE == holder.getItem().getButtonId()) {
						//邀请好友领现金
						//判断是否登录
						if (StringUtil2.isEmpty(AppCore.getInstance().getConnectAccount().getToken())){
							Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), VipLoginActivity.class);
							intent.putExtra("ACTIVITYFORRESULT_REQUESTCODE", 6000);
							AppCore.getInstance().getHomeModule().getActivity().startActivityForResult(intent, 6000);
						}else {
							Statistics.getInstance().onEvent(AppCore.getInstance().getHomeModule().getActivity(), "MINE_INVATE");
							Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), InviteActivity.class);
							AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
						}
					} else if (ForceUpdateType.BUTTON_CLOUD_OFFICE == holder.getItem().getButtonId()) {
						openWorkPage();
					} else if (ForceUpdateType.BUTTON_CONVERT_RECORD == holder.getItem().getButtonId()) {
						Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewApplicationActivity.class);
						intent.putExtra("UMENG_URL",  "http://wap.pdf-reader.example/pdfio/ioOrders");
						intent.putExtra("WEBVIEW_SHOW_HEAD", true);
						AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
					} else {
						Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewApplicationActivity.class);
						intent.putExtra("UMENG_URL", holder.getItem().getUrl());
						intent.putExtra("WEBVIEW_SHOW_HEAD", holder.getItem().showNav);
						AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
					}

				}
			}
		});
		// Any relayout of the list, for instance when rows are added after a menu load, resets the
		// outer scroll position to the top.
		menuList.addOnLayoutChangeListener(new View.OnLayoutChangeListener(){
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				scrollView.scrollTo(0,0);
				scrollView.scrollBy(0,0);
				scrollView.smoothScrollTo(0,0);
			}
		});
		// Guards keep one menu request and one volume request in flight; guests have no cloud
		// volume, so none is fetched for them.
		if (!isLoadingMenu) {
			loadMenuAsync();
		}
		if (!isLoadingVolume && !AppCore.getInstance().getConnectAccount().isGuest()){
			fetchVolume();
		}
	}

	@Override
	public boolean unloadModule() {
		saveMenuState();
		try {
			EventBus.getDefault().unregister(this);
		}catch (Exception e){
			LogUtil.log("Exception", "报错啦7！！！"+this.getClass() + e.getMessage());
		}
		AppCore.getInstance().getHomeModule().unregisterActivityListener(activityListener);
		AppCore.getInstance().getHomeModule().unregisterLifecycleListener(lifecycleListener);
		AppCore.getInstance().getHomeModule().unregisterHomeModule(this);
		AppCore.getInstance().getEventManager().unregisterLoginListener(loginResultListener);
		AppCore.getInstance().getEventManager().unregisterAccountListener(accountListener);

		return true;
	}

	/**
	 * Missing preference keys give empty strings, except the token, which loadToken returns as
	 * null when nothing is stored.
	 */
	private void initAccountData() {
		accessToken = loadToken();
		userName = AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout", "zaltero_hm_username", "");
		userId = AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout", "zaltero_hm_user_id", "");
		userEmail = AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout", "zaltero_hm_email", "");
		firstName = AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout", "zaltero_hm_firstname", "");
		lastName = AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout", "zaltero_hm_lastname", "");
		avatarUrl = AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout", "zaltero_hm_avatar", "");
		fullName = AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout", "zaltero_hm_fullname", "");
	}

	/**
	 * On the main thread returns the token at once; on any other thread it polls every 100 ms
	 * until loginState is 2, which checkLoginStatus sets immediately when no token exists or after
	 * the first online-state report comes back.
	 */
	public String getAccessToken() {
		if (AppCore.getInstance().getThreadManager().isMainThread())
			return accessToken;
		while (loginState != 2) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				LogUtil.log("Exception", "报错啦8！！！"+this.getClass() + e.getMessage());
			}
		}
		return accessToken;
	}

	// 0 未开始， 1登录中， 2 完成
	volatile int loginState = 0;
	/**
	 * With a stored token, the same listener is registered on both the home and read modules;
	 * whichever activity is created first moves the state from 0 to 1 and reports online state 1,
	 * any later call returns at once, and the report's result of either kind sets 2.
	 */
	void checkLoginStatus() {
		if (AppUtil.isEmpty(accessToken)) {
			loginState = 2;
			return;
		}
		ActivityLifecycleAdapter l = new ActivityLifecycleAdapter() {
			@Override
			public void onActivityCreate(Activity activity, Bundle savedInstanceState) {
				if (loginState != 0)
					return;
				loginState = 1;
				reportOnlineState(accessToken, 1, new TaggedResultAdapter<Integer, Void, Void>() {
					@Override
					public void onResult(boolean success, Integer msg, Void tag1, Void tag2) {
						loginState = 2;
					}
				});
			}
		};
		AppCore.getInstance().getHomeModule().registerLifecycleListener(l);
		AppCore.getInstance().getReadModule().registerLifecycleListener(l);
	}

	public String getUserId() {
		return userId;
	}
	public String getAvatarUrl() {
		return avatarUrl;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public String getUserName() {
		// A stored name of a single space is reported as empty; for example " " gives "" while
		// "Ann" is returned as is.
		if (!AppUtil.isEmpty(userName) && " ".equals(userName)){
			return "";
		}
		return userName;
	}

	public String getFullName() {
		return fullName;
	}

	@Override
	public View getTopToolbar(Context context) {
		if (topToolbar == null) {
			topToolbar = new TB_DefaultBar(AppCore.getInstance().getAppContext());
			topToolbar.setBackgroundColor(AppCore.getInstance().getAppContext().getResources().getColor(R.color.ui_color_blue_ff179cd8));
			topToolbar.setup();
			topToolbar.addItem(titleBar, ITB_BaseBar.TB_Position.Position_LT);
		}
		if (loginRequested) {
			if (AppUtil.isEmpty(accessToken) && showingLoginPage)
				return topToolbar.getContentView();
			else
				return null;
		}
		return topToolbar.getContentView();
	}

	@Override
	public View getContentView(Context context) {
		if (loginRequested) {
			if (!AppUtil.isEmpty(accessToken)) {
				pageState = 1;
				loginEntry.setVisibility(View.GONE);
				notLoginLayout.setVisibility(View.VISIBLE);
				logoutButton.setVisibility(View.VISIBLE);
				return notLoginRoot;
			} else if (showingLoginPage) {
				pageState = 0;
				return loginContainer;
			} else {
				pageState = 0;
				loginEntry.setVisibility(View.VISIBLE);
				notLoginLayout.setVisibility(View.GONE);
				logoutButton.setVisibility(View.GONE);
				return notLoginRoot;
			}
		} else {
			if (StringUtil2.isNotEmpty(accessToken)) {
				pageState = 1;
				loginEntry.setVisibility(View.GONE);
				notLoginLayout.setVisibility(View.VISIBLE);
				logoutButton.setVisibility(View.VISIBLE);
				return notLoginRoot;
			} else {
				pageState = 1;
				loginEntry.setVisibility(View.VISIBLE);
				notLoginLayout.setVisibility(View.GONE);
				logoutButton.setVisibility(View.GONE);
				titleBar.setText(AppResource.getString(AppCore.getInstance().getAppContext(), "fx_string_account_mine", R.string.fx_string_account_mine));

				// Snapshots each item's red-dot flag by button id before loadMenuAsync rebuilds
				// menuItems, so refreshMenu can reapply them; if serializing fails the stored
				// state is emptied, and refreshMenu then rebuilds it from the current flags.
				try {
					Map<Long,Boolean> jsonMenuList = new HashMap<>();
					for (int i = 0; i<menuItems.size(); i++){
						Boolean newRed = menuItems.get(i).getItem().isHot();
						jsonMenuList.put(menuItems.get(i).getItem().getButtonId(),newRed) ;
					}
					String newRedString = JSON.toJSONString(jsonMenuList, true);
					AppCore.getInstance().getAppInfoPrefs().saveMenuRedState(newRedString);
				}catch (Exception e){
					LogUtil.log("Exception", "报错啦9！！！"+this.getClass() + e.getMessage());
					AppCore.getInstance().getAppInfoPrefs().saveMenuRedState("");
				}
				if (!isLoadingMenu) {
					loadMenuAsync();
				}
				if (!isLoadingVolume && !AppCore.getInstance().getConnectAccount().isGuest()) {
					fetchVolume();
				}
				refreshProfile();

				return accountRoot;
			}

		}
	}

	/**
	 * When the connect account has a token and is not a guest, this module's own login is ended
	 * (online state 0, stored account cleared) and the logged-in view with nickname and round
	 * avatar is shown; otherwise logout(1) resets to the guest look without a statistics event.
	 */
	private void refreshProfile(){
		if (StringUtil2.isNotEmpty(AppCore.getInstance().getConnectAccount().getToken())&&!AppCore.getInstance().getConnectAccount().isGuest()){
			showingLoginPage = false;
			reportLoginResult(0, null);
			clearAccount();
			showingLoginPage = false;
			loginRequested = false;
			accountRoot.removeAllViews();
			accountRoot.addView(loggedInView);
			nickNameText.setText(AppCore.getInstance().getConnectAccount().getNickName());
			if (activityContext!=null) {
				// Glide needs an activity context here; with none yet the previous avatar stays
				// until the next refresh.
				Glide.with(activityContext).load(AppCore.getInstance().getConnectAccount().getAvatarUrl()).placeholder(R.drawable._72000_newlogin_head_default).error(R.drawable._72000_newlogin_head_default).bitmapTransform(new CropCircleTransformation(activityContext)).crossFade(1000).into(avatarImage);
			}
		}else {
			logout(1);
		}
	}

	@Override
	public void loadHomeModule(Context context) {
		loginContainer = new RelativeLayout(AppCore.getInstance().getAppContext());
		loginContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		loginContainer.setGravity(1);

		initNotLoginView(AppCore.getInstance().getAppContext());
		initSignInView();
		initSignUpView();
		initAccountView(AppCore.getInstance().getAppContext());
		initTitleBar();

		checkLoginStatus();

		// Tests the raw stored value, so loginRequested is true whenever any encrypted token is
		// stored, even one that later fails to decrypt.
		if (StringUtil2.isNotEmpty(AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken", null))) {
			loginRequested = true;
		} else {
			loginRequested  = false;
		}

		refreshUserEmail();
	}

	@Override
	public void unloadHomeModule(Context context) {
		try {
			Map<Long,Boolean> jsonMenuList = new HashMap<>();
			for (int i = 0; i<menuItems.size(); i++){
				Boolean newRed = menuItems.get(i).getItem().isHot();
				jsonMenuList.put(menuItems.get(i).getItem().getButtonId(),newRed) ;
			}
			String newRedString = JSON.toJSONString(jsonMenuList, true);
			AppCore.getInstance().getAppInfoPrefs().saveMenuRedState(newRedString);
		}catch (Exception e){
			LogUtil.log("Exception", "报错啦10！！！"+this.getClass() + e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void onActivated() {
		loginContainer.removeAllViews();
		titleBar.setText(AppResource.getString(AppCore.getInstance().getAppContext(), "connected_pdf_login_title_text", R.string.connected_pdf_login_title_text));
		loginContainer.addView(signInView);
		resetSignInFields();

		Activity activity = AppCore.getInstance().getHomeModule().getActivity();
		activityContext = activity != null ? activity : AppCore.getInstance().getReadModule().getActivityProvider().getActivity();

		if (StringUtil2.isNotEmpty(AppCore.getInstance().getConnectAccount().getToken())) {
			nickNameText.setText(AppCore.getInstance().getConnectAccount().getNickName());
			if (activityContext!=null) {
				Glide.with(activityContext).load(AppCore.getInstance().getConnectAccount().getAvatarUrl()).placeholder(R.drawable._72000_newlogin_head_default).error(R.drawable._72000_newlogin_head_default).bitmapTransform(new CropCircleTransformation(activityContext)).crossFade(1000).into(avatarImage);
			}
		}

		saveMenuState();

		if (! AppCore.getInstance().getConnectAccount().isGuest()) {
			checkVip();
		}
		refreshVipView();
	}

	/**
	 * The "mine" tab: the home frame shows this page, whose content view picks the login entry or the account.
	 */
	public void show() {
		AppCore.getInstance().getHomeModule().showModule(this);
	}

	/**
	 * Prefers the reading activity over the home activity, unlike onActivated; the flags are set
	 * before showModule so that getContentView returns the login container when no token is
	 * stored.
	 */
	public void showLoginPage(boolean fromEntry) {
		Activity activity = AppCore.getInstance().getReadModule().getActivityProvider().getActivity();
		activityContext = activity != null ? activity : AppCore.getInstance().getHomeModule().getActivity();

		loginRequested = fromEntry;
		showingLoginPage = true;
		AppCore.getInstance().getHomeModule().showModule(this);
		loginContainer.removeAllViews();
		titleBar.setText(AppResource.getString(AppCore.getInstance().getAppContext(), "connected_pdf_login_title_text", R.string.connected_pdf_login_title_text));
		loginContainer.addView(signInView);
		resetSignInFields();
	}

	/**
	 * Clears both flags so getContentView returns the account page, puts the logged-in view back
	 * into accountRoot and refreshes profile, menu and VIP state.
	 */
	public void showAccountInfo() {
		Activity activity = AppCore.getInstance().getReadModule().getActivityProvider().getActivity();
		activityContext = activity != null ? activity : AppCore.getInstance().getHomeModule().getActivity();

		loginRequested = false;
		showingLoginPage = false;
		AppCore.getInstance().getHomeModule().showModule(this);
		accountRoot.removeAllViews();
		accountRoot.addView(loggedInView);
		if (StringUtil2.isNotEmpty(AppCore.getInstance().getConnectAccount().getToken())) {
			nickNameText.setText(AppCore.getInstance().getConnectAccount().getNickName());
			if (activityContext!=null) {
				Glide.with(activityContext).load(AppCore.getInstance().getConnectAccount().getAvatarUrl()).placeholder(R.drawable._72000_newlogin_head_default).error(R.drawable._72000_newlogin_head_default).bitmapTransform(new CropCircleTransformation(activityContext)).crossFade(1000).into(avatarImage);
			}
		}
		refreshVipView();
		if (! AppCore.getInstance().getConnectAccount().isGuest()) {
			checkVip();
		}
	}

	/**
	 * Same as showAccountInfo but without reloading the nickname and avatar or starting a VIP
	 * check.
	 */
	public void resetToAccountInfo() {
		Activity activity = AppCore.getInstance().getReadModule().getActivityProvider().getActivity();
		activityContext = activity != null ? activity : AppCore.getInstance().getHomeModule().getActivity();

		loginRequested = false;
		showingLoginPage = false;
		AppCore.getInstance().getHomeModule().showModule(this);
		accountRoot.removeAllViews();
		accountRoot.addView(loggedInView);
		refreshVipView();
	}

	/**
	 * type 0 is a user-initiated logout and logs the LOGOUT event; 1 is silent. Volume numbers,
	 * the connect account, avatar and nickname go back to guest defaults before refreshVipView
	 * rebuilds the menu for a guest.
	 */
	public void logout(int type) {
		Log.i("account_","退出了");
		usedSize = 0;
		totalSize = 0;
		volumeText.setText("云文档空间使用情况（0/0）");
		volumeProgress.setProgress(0);
		avatarImage.requestFocus();
		nickNameText.requestFocus();
		AppCore.getInstance().getConnectAccount().reset();
		avatarImage.setImageDrawable(AppCore.getInstance().getAppContext().getResources().getDrawable(R.drawable._72000_newlogin_head_default));
		nickNameText.setText(AppResource.getString("fx_string_account_vip_tip",R.string.fx_string_account_vip_tip));
		nickNameText.invalidate();
		avatarImage.invalidate();
		showingLoginPage = false;
		loginRequested = false;
		if (type==0){
			Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "LOGOUT");
		}
		refreshVipView();
	}

	@Override
	public void onDeactivated() {
		saveMenuState();
	}

	/**
	 * Drops the reference to the login dialog so the next showLoginDialog builds a fresh one for
	 * the new activity; returning false does not block destruction.
	 */
	@Override
	public boolean onWillDestroy() {
		saveMenuState();
		loginDialog = null;

		return false;
	}

	/**
	 * The title item is created once and reused; its text size is the title dimension converted
	 * from pixels to dp.
	 */
	private void initTitleBar() {
		if (titleBar == null)
			titleBar = new ToolbarItem(AppCore.getInstance().getAppContext());

		titleBar.setText(AppResource.getString(AppCore.getInstance().getAppContext(),"connected_pdf_login_title_text", R.string.connected_pdf_login_title_text));
		titleBar.setTextColor(0xFFFFFFFF);
		titleBar.setTextSize(AppCore.getInstance().getDisplay().convertPxToDp(AppCore.getInstance().getAppContext().getResources().getDimensionPixelOffset(AppResource.getResId(AppResource.R2.dimen, "ux_text_height_title", R.dimen.ux_text_height_title))));
	}

	/**
	 * A new dialog is only made when none is showing, so nested calls do not stack dialogs; it
	 * needs an activity, prefers the reading one, uses the default message when title is null, and
	 * is shown only while that activity is not finishing.
	 */
	void showProgress(String title) {
		try {
			if (progressDialog == null || (progressDialog != null && !progressDialog.isShowing())) {
				Activity activity = AppCore.getInstance().getReadModule().getActivityProvider().getActivity();
				if (activity == null)
					activity = AppCore.getInstance().getHomeModule().getActivity();
				progressDialog = new ProgressDialog(activity);
				progressDialog.setCancelable(false);
				progressDialog.setIndeterminate(false);

				if (title == null)
					progressDialog.setMessage(AppCore.getInstance().getAppContext().getString(R.string.cloud_confirmauth));
				else
					progressDialog.setMessage(title);

				if (activity != null && !activity.isFinishing()) {
					progressDialog.show();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Failures such as a dialog whose window is already gone are swallowed so callers on any path
	 * can call this freely.
	 */
	void hideProgress() {
		try {
			if (progressDialog != null)
				progressDialog.dismiss();
		} catch (Exception e) {
		}
	}

	/**
	 * The keyboard request is deferred 100 ms on a Timer thread, after the caller's requestFocus
	 * has run.
	 */
	private void showKeyboard(final EditText input) {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(input, 0);
			}
		}, 100);
	}

	/**
	 * Only hides when some view has focus, since its window token is needed; activity must not be
	 * null.
	 */
	void hideKeyboard(Activity activity) {
		if (activity.getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		}
	}

	/**
	 * Inflates the pad or phone sign-in layout; each input's box turns blue and its hint clears
	 * while focused, and the hint text returns on blur.
	 */
	private void initSignInView() {

		if (AppCore.getInstance().getDisplay().isPad()) {
			signInView = (RelativeLayout) View.inflate(AppCore.getInstance().getAppContext(), R.layout._50000_cpdf_signin_pad, null);
		} else {
			signInView = (RelativeLayout) View.inflate(AppCore.getInstance().getAppContext(), R.layout._50000_cpdf_signin_phone, null);
		}
		loginEmailInput = (EditText) signInView.findViewById(R.id.zaltero_cpdf_email_input);
		loginPasswordInput = (EditText) signInView.findViewById(R.id.zaltero_cpdf_password_input);
		loginErrorText = (TextView) signInView.findViewById(R.id.zaltero_cpdf_password_err);
		emailBox = signInView.findViewById(R.id.zaltero_cloud_email);
		passwordBox = signInView.findViewById(R.id.zaltero_cloud_password);

		loginEmailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText e = (EditText)v;
				if (hasFocus) {
					emailBox.setBackgroundResource(AppResource.getResId(AppResource.R2.drawable, "_9_50000_cpdf_focus_inputbox_blue",R.drawable._9_50000_cpdf_focus_inputbox_blue));
					e.setHint("");
				} else {
					emailBox.setBackgroundResource(AppResource.getResId(AppResource.R2.drawable, "_9_50000_cpdf_no_focus_inputbox",R.drawable._9_50000_cpdf_no_focus_inputbox));
					e.setHint(AppResource.getString("cpdf_email_title",R.string.cpdf_email_title));
				}
			}
		});

		loginPasswordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText e = (EditText)v;
				if (hasFocus) {
					passwordBox.setBackgroundResource(AppResource.getResId(AppResource.R2.drawable, "_9_50000_cpdf_focus_inputbox_blue",R.drawable._9_50000_cpdf_focus_inputbox_blue));
					e.setHint("");
				} else {
					passwordBox.setBackgroundResource(AppResource.getResId(AppResource.R2.drawable, "_9_50000_cpdf_no_focus_inputbox",R.drawable._9_50000_cpdf_no_focus_inputbox));
					e.setHint(AppResource.getString("rv_password_dialog_title",R.string.rv_password_dialog_title));
				}
			}
		});

		((TextView) signInView.findViewById(R.id.zaltero_cloud_signin_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard(ConnectPdfHelper.getCurrentActivity());
				String email = loginEmailInput.getText().toString();
				String password = loginPasswordInput.getText().toString();
				// The email is trimmed but the password is taken exactly as typed; an empty value
				// in either shows the inline error, otherwise the email is remembered as the last
				// one and OldLoginTask runs on the thread manager.
				if (email != null)
					email = email.trim();
				if (email == null || password == null || email.length() == 0 || password.length() == 0) {
					loginErrorText.setText(AppCore.getInstance().getAppContext().getString(R.string.cloud_foxitcloud_password_err));
					loginErrorText.setVisibility(View.VISIBLE);
				} else {
					AppCore.getInstance().getPreferences().putString(HomeStateKeys.getAccountFileName(), HomeStateKeys.KEY_LAST_EMAIL, email);
					showProgress(null);
					AppCore.getInstance().getThreadManager().execute(new OldLoginTask(email, password));
				}
			}
		});

		((TextView) signInView.findViewById(R.id.zaltero_cloud_sign_up)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard(ConnectPdfHelper.getCurrentActivity());
				showSignUpView();
			}
		});

		((TextView) signInView.findViewById(R.id.zaltero_cloud_forgot_password)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard(ConnectPdfHelper.getCurrentActivity());
				showForgotPassword();
			}
		});
	}

	/**
	 * Does nothing if the dialog is already showing. dialogRoot is built once and reused, so it
	 * and loginContainer must first be detached from their current parents, since a view can
	 * belong to only one parent.
	 */
	public void showLoginDialog(Activity activity, final TaggedResultAdapter<Void, Void, Void> callback) {
		if (loginDialog != null && loginDialog.isShowing())
			return;

		loginDialog = new Dialog(activity, R.style.rd_dialog_fullscreen_style);
		loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loginDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		loginDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (dialogRoot == null)
			initDialogRoot();
		else {
			if (dialogRoot.getParent() != null) {
				((ViewGroup) dialogRoot.getParent()).removeView(dialogRoot);
			}
		}
		loginDialog.setContentView(dialogRoot);
		if (loginContainer.getParent() != null) {
			((ViewGroup) loginContainer.getParent()).removeView(loginContainer);
		}
		RelativeLayout contentLayout = (RelativeLayout) dialogRoot.findViewById(R.id.contentview);
		contentLayout.removeAllViews();
		contentLayout.addView(loginContainer);

		// On dismissal the callback learns whether login succeeded, judged only by this module's
		// token being non-empty at that moment.
		loginDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (callback != null) {
					callback.onResult(!AppUtil.isEmpty(accessToken), null, null, null);
				}
			}
		});
		loginDialog.setCanceledOnTouchOutside(false);
		loginDialog.show();

		loginContainer.removeAllViews();
		titleBar.setText(AppResource.getString(AppCore.getInstance().getAppContext(),"connected_pdf_login_title_text", R.string.connected_pdf_login_title_text));
		loginContainer.addView(signInView);
		resetSignInFields();

		// Back on the sign-up or forgot-password page (sign-in view not attached) returns to the
		// sign-in form and consumes the key; on the sign-in form the dialog handles back normally.
		loginDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && signInView.getParent() == null) {
					loginContainer.removeAllViews();
					titleBar.setText(AppResource.getString(AppCore.getInstance().getAppContext(),"connected_pdf_login_title_text", R.string.connected_pdf_login_title_text));
					loginContainer.addView(signInView);
					return true;
				} else {
					return false;
				}
			}
		});
	}

	/**
	 * Builds the dialog frame with its own toolbar; the close item hides the keyboard and
	 * dismisses the dialog, which fires the dismiss callback.
	 */
	private void initDialogRoot() {
		if (AppCore.getInstance().getDisplay().isPad()) {
			dialogRoot = (RelativeLayout) View.inflate(AppCore.getInstance().getAppContext(), R.layout._30500_hf_home_right_pad, null);
		} else {
			dialogRoot = (RelativeLayout) View.inflate(AppCore.getInstance().getAppContext(), R.layout._30500_hf_home_right_phone, null);
		}

		RelativeLayout topBar = (RelativeLayout) dialogRoot.findViewById(R.id.toptoolbar);
		dialogToolbar = new TB_TitleBar(AppCore.getInstance().getAppContext());
		dialogToolbar.setBackgroundColor(AppCore.getInstance().getAppContext().getResources().getColor(R.color.ui_color_blue_ff179cd8));

		ToolbarItem leftBarItem = new ToolbarItem(AppCore.getInstance().getAppContext());
		leftBarItem.setImageResource(AppResource.getResId(AppResource.R2.drawable, "_30500_panel_topbar_close_selector",R.drawable._30500_panel_topbar_close_selector));
		leftBarItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideKeyboard(ConnectPdfHelper.getCurrentActivity());
				loginDialog.dismiss();
			}
		});

		ToolbarItem titleItem = new ToolbarItem(AppCore.getInstance().getAppContext());
		titleItem.setText(AppResource.getString(AppCore.getInstance().getAppContext(),"connected_pdf_login_title_text", R.string.connected_pdf_login_title_text));
		titleItem.setTextColor(0xFFFFFFFF);
		titleItem.setTextSize(AppCore.getInstance().getDisplay().convertPxToDp(AppCore.getInstance().getAppContext().getResources().getDimensionPixelOffset(AppResource.getResId(AppResource.R2.dimen, "ux_text_height_title", R.dimen.ux_text_height_title))));
		dialogToolbar.addItem(leftBarItem, ITB_BaseBar.TB_Position.Position_LT);
		dialogToolbar.addItem(titleItem, ITB_BaseBar.TB_Position.Position_LT);
		topBar.addView(dialogToolbar.getContentView());
	}

	/**
	 * Prefills the last remembered email and clears the password, focuses the email field with the
	 * keyboard, hides both error texts and empties the sign-up fields.
	 */
	private void resetSignInFields() {
		String emailInput = AppCore.getInstance().getPreferences().getString(HomeStateKeys.getAccountFileName(), HomeStateKeys.KEY_LAST_EMAIL, null);
		if (emailInput != null) {
			loginEmailInput.setText(emailInput);
			AppCore.getInstance().getPreferences().getString(HomeStateKeys.getEmailFileName(), emailInput, null);
			loginPasswordInput.setText("");
		}
		loginEmailInput.requestFocus();
		showKeyboard(loginEmailInput);
		loginErrorText.setVisibility(View.INVISIBLE);
		signUpErrorText.setVisibility(View.INVISIBLE);
		signUpEmailInput.setText("");
		signUpPasswordInput.setText("");
		nameInput.setText("");
	}

	/**
	 * Inflates the pad or phone sign-up layout; the eye icon starts hidden and the password
	 * masked, and only appears while the password field has focus.
	 */
	private void initSignUpView() {
		if (AppCore.getInstance().getDisplay().isPad()) {
			signUpView = (RelativeLayout)View.inflate( AppCore.getInstance().getAppContext(), R.layout._50000_cpdf_signup_pad, null );
		} else {
			signUpView = (RelativeLayout)View.inflate( AppCore.getInstance().getAppContext(), R.layout._50000_cpdf_signup_phone, null );
		}
		signUpEmailInput = (EditText) signUpView.findViewById(R.id.zaltero_cpdf_email_input);
		signUpPasswordInput = (EditText) signUpView.findViewById(R.id.zaltero_cpdf_password_input);
		nameInput = (EditText) signUpView.findViewById(R.id.zaltero_cpdf_name_input);
		passwordTips = signUpView.findViewById(R.id.zaltero_cpdf_password_input_tips);
		passwordEyeIcon = (ImageView) signUpView.findViewById(R.id.zaltero_cpdf_password_eye);
		signUpEmailBox = signUpView.findViewById(R.id.zaltero_cloud_email);
		signUpPasswordBox = signUpView.findViewById(R.id.zaltero_cloud_password);
		nameBox = signUpView.findViewById(R.id.zaltero_cloud_name);
		signUpErrorText = (TextView) signUpView.findViewById(R.id.zaltero_cpdf_password_err);
		signUpView.findViewById(R.id.zaltero_cpdf_name_star);

		passwordEyeIcon.setVisibility(View.GONE);
		setPasswordVisible(false);

		signUpEmailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText e = (EditText)v;
				if (hasFocus) {
					signUpEmailBox.setBackgroundResource(R.drawable._9_50000_cpdf_focus_inputbox_blue);
					e.setHint("");
				} else {
					signUpEmailBox.setBackgroundResource(R.drawable._9_50000_cpdf_no_focus_inputbox);
					e.setHint(AppResource.getString("cpdf_email_title",R.string.cpdf_email_title));
				}
			}
		});

		signUpPasswordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Any focus change re-masks the password; while focused the tips are hidden and
				// the eye is shown, on blur the reverse.
				passwordVisible = false;
				setPasswordVisible(passwordVisible);
				EditText e = (EditText)v;
				if (hasFocus) {
					passwordTips.setVisibility(View.GONE);
					passwordEyeIcon.setVisibility(View.VISIBLE);
					signUpPasswordBox.setBackgroundResource(R.drawable._9_50000_cpdf_focus_inputbox_blue);
					e.setHint("");
				} else {
					passwordTips.setVisibility(View.VISIBLE);
					passwordEyeIcon.setVisibility(View.GONE);
					signUpPasswordBox.setBackgroundResource(R.drawable._9_50000_cpdf_no_focus_inputbox);
					e.setHint(AppResource.getString("rv_password_dialog_title",R.string.rv_password_dialog_title));
				}
			}
		});

		// Rejects the whole inserted chunk when it contains a space, not just the space: pasting
		// "ab c" inserts nothing, typing "abc" keeps it (null means accept as is).
		InputFilter inputFilter = new InputFilter() {
			Pattern blank = Pattern.compile(" ", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				Matcher m = blank.matcher(source);
				if (m.find())
					return "";
				else
					return null;
			}
		};
		signUpPasswordInput.setFilters(new InputFilter[] {inputFilter});

		nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText e = (EditText)v;
				if (hasFocus) {
					nameBox.setBackgroundResource(R.drawable._9_50000_cpdf_focus_inputbox_blue);
					e.setHint("");
				} else {
					nameBox.setBackgroundResource(R.drawable._9_50000_cpdf_no_focus_inputbox);
					e.setHint(AppResource.getString("fx_string_account_nick_hint",R.string.fx_string_account_nick_hint));
				}
			}
		});

		// Rejects any inserted chunk holding a character in U+2600 to U+27FF or a surrogate pair
		// whose high half is U+D83C or U+D83D, so names are kept free of these symbols.
		InputFilter emojiFilter = new InputFilter(){
			Pattern emoji = Pattern.compile("[\uD83C\uDC00-\uD83C\uDFFF]|[\uD83D\uDC00-\uD83D\uDFFF]|[\u2600-\u27ff]", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
									   int dend) {
				Matcher matcher = emoji.matcher(source);
				if (matcher.find()){
					return "";
				}
				return null;
			}
		};
		nameInput.setFilters(new InputFilter[]{emojiFilter});


		passwordEyeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isRepeatedClick debounces quick taps so a double tap does not toggle twice.
				if (AppUtil.isRepeatedClick()){
					return;
				}
				passwordVisible = !passwordVisible;
				setPasswordVisible(passwordVisible);
			}
		});

		((TextView)signUpView.findViewById(R.id.zaltero_cloud_signup_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard(ConnectPdfHelper.getCurrentActivity());
				String email = signUpEmailInput.getText().toString();
				// The email is trimmed only when non-empty; after the email and password checks,
				// the name must be non-empty once trimmed before SignUpTask starts with the
				// current activity.
				if (!AppUtil.isEmpty(email))
					email = email.trim();
				String password = signUpPasswordInput.getText().toString();
				if (email == null || password == null || email.length() == 0 || password.length() == 0) {
					signUpErrorText.setText(AppCore.getInstance().getAppContext().getString(R.string.cloud_foxitcloud_password_err));
					signUpErrorText.setVisibility(View.VISIBLE);
				} else {
					String username = nameInput.getText().toString().trim();
					if (AppUtil.isEmpty(username)) {
						signUpErrorText.setText(AppCore.getInstance().getAppContext().getString(R.string.cpdf_signup_name_empty));
						signUpErrorText.setVisibility(View.VISIBLE);
						return;
					}
					showProgress(null);
					AppCore.getInstance().getThreadManager().execute(new SignUpTask(ConnectPdfHelper.getCurrentActivity(), email, password, username));
				}
			}
		});

		((TextView)signUpView.findViewById(R.id.zaltero_cloud_sign_in)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard(ConnectPdfHelper.getCurrentActivity());
				loginContainer.removeAllViews();
				titleBar.setText(AppResource.getString(AppCore.getInstance().getAppContext(),"connected_pdf_login_title_text", R.string.connected_pdf_login_title_text));
				loginContainer.addView(signInView);
				loginEmailInput.requestFocus();
				showKeyboard(loginEmailInput);
			}
		});
	}

	/**
	 * Changing the input type moves the cursor, so the selection start is saved first and restored
	 * afterwards; visible mode uses the visible-password variation, hidden mode a masked text
	 * password.
	 */
	private void setPasswordVisible(boolean visible) {
		if (visible) {
			passwordEyeIcon.setImageResource(R.drawable._50200_cpdf_signup_eye_open);
			int index = signUpPasswordInput.getSelectionStart();
			signUpPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			Editable editable = signUpPasswordInput.getText();
			if (editable instanceof Spannable) {
				Spannable spanText = editable;
				Selection.setSelection(spanText, index);
			}
		} else {
			passwordEyeIcon.setImageResource(R.drawable._50200_cpdf_signup_eye_close);
			int index = signUpPasswordInput.getSelectionStart();
			signUpPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			Editable editable = signUpPasswordInput.getText();
			if (editable instanceof Spannable) {
				Spannable spanText = editable;
				Selection.setSelection(spanText, index);
			}
		}
	}

	/**
	 * Every visit starts the sign-up form empty with focus and keyboard on the email field.
	 */
	void showSignUpView() {
		loginContainer.removeAllViews();
		titleBar.setText(AppResource.getString(AppCore.getInstance().getAppContext(),"connected_pdf_login_title_text", R.string.connected_pdf_login_title_text));
		signUpEmailInput.setText("");
		signUpEmailInput.requestFocus();
		showKeyboard(signUpEmailInput);
		signUpPasswordInput.setText("");
		nameInput.setText("");
		signUpErrorText.setText("");
		loginContainer.addView(signUpView);
	}


	/**
	 * Outside the login dialog the home activity's soft input mode is changed before showing the
	 * page; the back-key handler sets it again when leaving. The web view is only swapped into the
	 * login container after the page URL arrives.
	 */
	void showForgotPassword() {
		if (loginDialog == null || !loginDialog.isShowing()) {
			Activity activity = AppCore.getInstance().getHomeModule().getActivity();
			if (activity != null)
				activity.getWindow().setSoftInputMode(18);
		}
		webLoginView = (ViewGroup)View.inflate( AppCore.getInstance().getAppContext(), R.layout._30500_cloud_weblogin, null );
		final WebView webView = (WebView)webLoginView.findViewById(R.id.webview);
		webView.requestFocus();
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
			}
		});
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setJavaScriptEnabled(true);
		AppUtil.disableZoomControls(webView);

		showProgress(null);
		ServiceConfig.getInstance().getUrlAsync("fcp_forget_password", new ServiceConfig.ServiceCallback() {
			@Override
			public void onResult(int state, String url) {
				// An empty URL leaves the current form in place; otherwise the shared query
				// parameters are appended after "?" and the loaded web view replaces the
				// container's contents, which the back handler detects through webLoginView's
				// parent.
				hideProgress();
				if (AppUtil.isEmpty(url))
					return;
				String fullUrl = url + "?" + ConnectPdfConfig.getQueryParams();
				webView.loadUrl(fullUrl);
				WebViewClient client = new WebViewClient() {};
				webView.setWebViewClient(client);
				webView.setWebChromeClient(new WebChromeClient());
				loginContainer.removeAllViews();
				loginContainer.addView(webLoginView);
				titleBar.setText(AppResource.getString(AppCore.getInstance().getAppContext(), "cpdf_forgot_password_title", R.string.cpdf_forgot_password_title));
			}
		}, true);
	}

	/**
	 * Views of the logged-in layout, found in initAccountView and updated by the volume messages,
	 * logout and refreshVipView.
	 */
	private ProgressBar volumeProgress;
	private TextView volumeText;
	private LinearLayout volumeLayout;
	private ImageView vipBadge;
	private TextView vipOpenText;
	private ImageView arrowIcon;
	private TextView nickNameText;

	/**
	 * Builds accountRoot with the pad or phone logged-in layout, wires the header and VIP entry,
	 * shows the nickname or the guest prompt, loads the avatar when possible and finally sets up
	 * the menu list.
	 */
	public void initAccountView(Context context) {
		accountRoot = new RelativeLayout(context);

		if (AppCore.getInstance().getDisplay().isPad()) {
			loggedInView = (RelativeLayout) View.inflate(AppCore.getInstance().getAppContext(), R.layout._71000_hm_zaltero_account_info_pad, null);
		} else {
			loggedInView = (RelativeLayout) View.inflate(AppCore.getInstance().getAppContext(), R.layout._71000_hm_zaltero_account_info, null);
		}
		scrollView = (ObserveScrollView) loggedInView.findViewById(R.id._71000_hm_zaltero_account_info_scroll);
		scrollView.scrollTo(0,0);
		scrollView.scrollBy(0,0);
		scrollView.smoothScrollTo(0,0);
		scrollView.setScrollListener(new ObserveScrollView.ScrollListener() {
			@Override
			public void scrollOritention(int l, int t, int oldl, int oldt) {

			}
		});
		headLayout = (LinearLayout) loggedInView.findViewById(R.id._71000_hm_zaltero_account_info_head_ll);
		headLayout.setFocusable(true);
		headLayout.setFocusableInTouchMode(true);
		// The header takes focus when the page is built; onLoginCompleted requests it again.
		headLayout.requestFocus();
		avatarImage = (ImageView) loggedInView.findViewById(R.id._71000_hm_zaltero_account_info_head_iv);
		nickNameText = (TextView) loggedInView.findViewById(R.id._71000_hm_zaltero_account_info_head_tv);
		vipBadge = (ImageView) loggedInView.findViewById(R.id._71000_hm_zaltero_account_info_head_vip_tv);
		vipOpenText = (TextView) loggedInView.findViewById(R.id._71000_hm_zaltero_account_info_head_vip_open_tv);
		arrowIcon = (ImageView) loggedInView.findViewById(R.id._71000_hm_zaltero_account_info_head_arrow_right_iv);
		volumeLayout = (LinearLayout) loggedInView.findViewById(R.id._71000_hm_zaltero_account_info_cloud_volume_ll);
		volumeProgress = (ProgressBar) loggedInView.findViewById(R.id._71000_hm_zaltero_account_info_volume_progress);
		volumeText = (TextView) loggedInView.findViewById(R.id._71000_hm_zaltero_account_info_volume_txt);

		headLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPersonalPage();
			}
		});
		refreshVipView();

		// Marks the VIP entry point as 1 and opens the VIP web page with "&MD=wd" appended, the
		// same path openVipPage takes from the menu.
		vipOpenText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "MINE_OPENVIP_CLICK");
				AppCore.getInstance().setVipEntry(1);
				Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewVipActivity.class);
				intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=wd");
				intent.putExtra("WEBVIEW_SHOW_HEAD", true);
				AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
			}
		});

		if (StringUtil2.isNotEmpty(AppCore.getInstance().getConnectAccount().getToken())) {
			nickNameText.setText(AppCore.getInstance().getConnectAccount().getNickName());
		} else {
			nickNameText.setText(AppResource.getString("fx_string_account_vip_tip",R.string.fx_string_account_vip_tip));
		}
		if (StringUtil2.isNotEmpty(AppCore.getInstance().getConnectAccount().getAvatarUrl())) {
			try {
                // The avatar is only loaded when a context is known and the home activity is not
                // finishing; any failure here is logged and the default image stays.
                if (activityContext != null && ! AppCore.getInstance().getHomeModule().getActivity().isFinishing()) {
                    Glide.with(AppCore.getInstance().getHomeModule().getActivity()).load(AppCore.getInstance().getConnectAccount().getAvatarUrl()).placeholder(R.drawable._72000_newlogin_head_default).error(R.drawable._72000_newlogin_head_default).bitmapTransform(
                            new CropCircleTransformation(context)).crossFade(1000).into(avatarImage);
                }
			}
			catch (Exception e){
				LogUtil.log("Exception", "报错啦11111！！！"+this.getClass() + e.getMessage());
				e.printStackTrace();
			}

		}

		initMenuView(loggedInView, context);
		accountRoot.addView(loggedInView);
	}

	/**
	 * Views of the not-logged-in layout that getContentView toggles: headLayout belongs to the
	 * logged-in layout, loginEntry shows without a token, notLoginLayout and logoutButton with
	 * one.
	 */
	LinearLayout headLayout;
	TextView loginEntry;
	LinearLayout notLoginLayout;
	TextView logoutButton;

	/**
	 * Builds notLoginRoot: the back arrow navigates back, upgrade starts the subscription purchase
	 * and is hidden when no "Zaltero_IAP" module is loaded, and the personal homepage row appears
	 * only in beta builds.
	 */
	private void initNotLoginView(Context context) {
		notLoginRoot = new RelativeLayout(context);
		notLoginInfoView = (RelativeLayout) View.inflate(AppCore.getInstance().getAppContext(),R.layout._50400_hm_zaltero_account_notlogin_info, null);
		RelativeLayout toolbar = (RelativeLayout)notLoginInfoView.findViewById(R.id.title);
		if (AppCore.getInstance().getDisplay().isPad()) {
			toolbar.setBackgroundResource(AppResource.getResId(AppResource.R2.drawable, "_50000_zaltero_account_profile_bg_pad", R.drawable._50000_zaltero_account_profile_bg_pad_h));
		} else {
			toolbar.setBackgroundResource(AppResource.getResId(AppResource.R2.drawable, "_50000_zaltero_account_profile_bg_phone",R.drawable._50000_zaltero_account_profile_bg_phone_h));
		}
		ImageView backButton = (ImageView) notLoginInfoView.findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppCore.getInstance().getHomeModule().getNavigator().goBack();
			}
		});
		TextView upgradeView = (TextView) notLoginInfoView.findViewById(R.id.user_email_account_upgrade);
		if (!AppCore.getInstance().getDisplay().isPad()) {
			upgradeView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		upgradeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppUtil.isRepeatedClick()) {
					return;
				}
				BillingFacade.purchase(AppCore.getInstance().getHomeModule().getActivity(), AppSku.ZALTERO_SUBSCRIBE_ALL, new PurchaseCallback() {
					@Override
					public void onResult(boolean result) {

					}
				});
			}
		});

		if (AppCore.getInstance().findModule("Zaltero_IAP") == null) {
			upgradeView.setVisibility(View.GONE);
		}

		TextView personalView = (TextView) notLoginInfoView.findViewById(R.id.personal_homepage);
		personalView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppUtil.isRepeatedClick()) {
					return;
				}
				Tool tool = AppCore.getInstance().getReadModule().getToolManager().getTool("ConnectPdfTool");
				if (tool != null) {
                    Activity a = AppCore.getInstance().getReadModule().getActivityProvider().getActivity();
                    a = a != null ? a : AppCore.getInstance().getHomeModule().getActivity();
					((CTP_ToolHandler)tool).showMessageCenter(a);
				}
			}
		});
		if (AppConfig.IS_BETA) {
			personalView.setVisibility(View.VISIBLE);
			notLoginInfoView.findViewById(R.id.personal_homepage_boundary).setVisibility(View.VISIBLE);
		} else {
			personalView.setVisibility(View.GONE);
			notLoginInfoView.findViewById(R.id.personal_homepage_boundary).setVisibility(View.GONE);
		}
		logoutButton = (TextView) notLoginInfoView.findViewById(R.id.logout);
		// Ends this module's login: reports online state 0, clears the stored account, tells the
		// event manager the user is logged out and shows the account page again.
		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showingLoginPage = false;
				reportLoginResult(0, null);
				clearAccount();
				AppCore.getInstance().getEventManager().setLoginState(false);
				showingLoginPage = false;
				loginRequested = false;
				AppCore.getInstance().getHomeModule().showModule(ZalteroAccountModule.this);
				accountRoot.removeAllViews();
				accountRoot.addView(loggedInView);
				Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "LOGOUT");
			}
		});

		TextView settingView = (TextView) notLoginInfoView.findViewById(R.id.setting);
		settingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingModule settingModule = (SettingModule) AppCore.getInstance().findModule("setting");
				settingModule.open();
			}
		});

		TextView checkApkView = (TextView) notLoginInfoView.findViewById(R.id.apk_check);
		checkApkView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The update check runs off the main thread with a progress message;
				// ApkUpdateChecker's result handler hides it.
				showProgress(AppCore.getInstance().getAppContext().getString(R.string.fx_string_apk_update_progress_msg));
				AppCore.getInstance().getThreadManager().execute(new ApkUpdateChecker(AppCore.getInstance().getVersionName(), AppCore.getInstance().getVersionCode()));
			}
		});

		TextView helpView = (TextView) notLoginInfoView.findViewById(R.id.help);
		helpView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HelpModule helpModule = (HelpModule) AppCore.getInstance().findModule("help");
				helpModule.open();
			}
		});

		loginEntry = (TextView) notLoginInfoView.findViewById(R.id.user_account_login_tv);
		loginEntry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sets the login flag and re-shows the module so getContentView can choose the
				// login container.
				showingLoginPage = true;
				AppCore.getInstance().getHomeModule().showModule(ZalteroAccountModule.this);
			}
		});
		notLoginLayout = (LinearLayout) notLoginInfoView.findViewById(R.id.zaltero_account_notlogin_ll);
		notLoginRoot.addView(notLoginInfoView);
	}

	/**
	 * A first request (isRetry false) refreshes the email label before fetching; a retry shows the
	 * progress dialog instead, since UserInfoTask shows it when that flag is true. The token is
	 * taken from the field at call time.
	 */
	public void requestUserInfo(boolean isRetry) {
		if (!isRetry)
			refreshUserEmail();
		UserInfoTask task = new UserInfoTask(accessToken, isRetry);
		AppCore.getInstance().getThreadManager().execute(task);
	}

	public void login(Activity activity, TaggedResultAdapter callback) {
		showLoginDialog(activity, callback);
	}

	public void refreshAccount(boolean isRetry) {
		requestUserInfo(isRetry);
	}

	public void onResume() {
		AppCore.getInstance().getHomeModule().showModule(this);
	}

	/**
	 * Wipes the stored token, email, id and username, their fields and the plan info; the first,
	 * last and full name and avatar keys are left as stored. Listeners hear of the change only if
	 * an email was set, and the label refresh is posted to the main thread because login tasks
	 * call this on worker threads.
	 */
	public void clearAccount() {
		String oldEmail = userEmail;

		saveToken(null);
		AppCore.getInstance().getPreferences().putString("zaltero_hm_foxitaccout", "zaltero_hm_email", null);
		AppCore.getInstance().getPreferences().putString("zaltero_hm_foxitaccout", "zaltero_hm_user_id", null);
		AppCore.getInstance().getPreferences().putString("zaltero_hm_foxitaccout", "zaltero_hm_username", null);
		AppCore.getInstance().getPreferences().putString(HomeStateKeys.getEmailFileName(), userEmail, null);
		accessToken = null;
		userEmail = null;
		userId = null;
		userName = null;
		userSku = "";
		userTag = "";
		expireDate="";
		planType = 1;

		if (!AppUtil.isEmpty(oldEmail))
			AppCore.getInstance().getEventManager().notifyAccountChanged("", "", "");

		AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				refreshUserEmail();
			}
		});
	}

	/**
	 * Puts the current email on the not-logged-in page, reloads plan info from settings and
	 * redraws the plan summary.
	 */
	public void refreshUserEmail() {
		if (notLoginInfoView != null)
			((TextView) notLoginInfoView.findViewById(R.id.user_email)).setText(userEmail);
		loadVipInfo();
		updateSummary();
	}

	/**
	 * Skipped until both the view and a user tag exist. Tag "Free" shows the free text with no
	 * date; any other tag shows the SKU prefix plus "month" for planType 0 or "year" for 1
	 * (nothing else), and the expiry date.
	 */
	private void updateSummary() {
		if (notLoginInfoView == null || AppUtil.isEmpty(userTag))
			return;
		View summaryView = notLoginInfoView.findViewById(R.id.user_summary);
		if (AppUtil.isEmpty(userEmail)) {
			summaryView.setVisibility(View.GONE);
		} else {
			summaryView.setVisibility(View.VISIBLE);
			TextView upgradeView = (TextView) notLoginInfoView.findViewById(R.id.user_email_account_upgrade);
			TextView userTag = (TextView) notLoginInfoView.findViewById(R.id.user_tag);
			TextView userApp = (TextView) notLoginInfoView.findViewById(R.id.user_app);
			TextView userDate = (TextView) notLoginInfoView.findViewById(R.id.user_date);
			userTag.setText(this.userTag);
			if (this.userTag.equals("Free")) {
				userApp.setText(AppResource.getString("connected_pdf_user_free_meg", R.string.connected_pdf_user_free_meg));
				userDate.setVisibility(View.GONE);
				upgradeView.setText(R.string.connected_pdf_account_upgrade);
			} else {
				String appString = "";

				upgradeView.setText(R.string.connected_pdf_account_upgrade_vip);

				if (planType == 0) {
					appString = AppResource.getString("connected_pdf_user_month", R.string.connected_pdf_user_month);
				} else if (planType == 1) {
					appString = AppResource.getString("connected_pdf_user_year", R.string.connected_pdf_user_year);
				}

				userApp.setText(UrlBuilder.getAppPathPrefix(this.userSku) + appString);

				userDate.setText(AppResource.getString("connected_pdf_user_date", R.string.connected_pdf_user_date) + " " + expireDate);
				userDate.setVisibility(View.VISIBLE);
			}


		}
	}

	private String userSku;
	private String userTag;
	private int planType;
	private String expireDate;

	private void loadVipInfo() {
		userSku = AppCore.getInstance().getSettings().getUserSku();
		userTag = AppCore.getInstance().getSettings().getUserTag();
		planType = AppCore.getInstance().getSettings().getPlanType();
		expireDate = AppCore.getInstance().getSettings().getExpireDate();
	}

	/**
	 * Sends the given online state with the current token; no completion callback is passed on.
	 */
	public void reportLoginResult(int state, TaggedResultListener<Integer, Void, Void> callback) {
		reportOnlineState(null, state, null);
	}

	/**
	 * On a worker thread: takes the given token or waits for one through getAccessToken, then
	 * makes sure an app id exists, launching the tool and blocking on a latch until it reports
	 * when none is stored, and posts cAppID and cState to the online-state URL.
	 */
	void reportOnlineState(final String token, final int state, final TaggedResultListener<Integer, Void, Void> callback) {
		final String accessToken = this.accessToken;
		AppCore.getInstance().getThreadManager().execute(new Runnable() {
			@Override
			public void run() {
				String currentToken = token;
				if (currentToken == null) {
					currentToken = getAccessToken();
				}

				try {
					JSONObject json = new JSONObject();
					final String[] appId = {ConnectPdfHelper.loadCredentials()};
					if (AppUtil.isEmpty(appId[0])) {
						final SignalLatch latch = new SignalLatch();
						CTP_ToolHandler.launchTool(new CTP_ToolHandler.ResultCallback() {
							@Override
							public void onResult() {
								appId[0] = ConnectPdfHelper.loadCredentials();
								latch.countDown();
							}
						});
						latch.await();
					}
					json.put("cAppID", appId[0]);
					json.put("cState", state);
					String url = new URL(ServiceConfig.getInstance().getUrlInternal("fcp_users_online_state", false, false) + "?access-token=" + currentToken).toString();
					String msg = HttpRequestUtil.post("fcp_users_online_state", url, json.toString(), null);

					// Results reach the callback on the main thread: TOKEN_ERROR is failure,
					// anything else success; APP_IS_NOT_EXIST also erases the stored app id and
					// relaunches the tool on a worker so the next report gets a new id. An empty
					// reply or any exception is failure.
					if (callback != null && !AppUtil.isEmpty(msg)) {
						JSONTokener jsonParser = new JSONTokener(msg);
						final JSONObject res = (JSONObject) jsonParser.nextValue();
						AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
							@Override
							public void run() {
								try {
									if ("TOKEN_ERROR".equals(res.getString("message"))) {
										callback.onResult(false, null, null, null);
									} else {
										callback.onResult(true, null, null, null);
										if ("APP_IS_NOT_EXIST".equals(res.getString("message"))) {
											AppCore.getInstance().getPreferences().putString(ConnectPdfConfig.getModuleName(), ConnectPdfConfig.appIdKey, null);
											AppCore.getInstance().getThreadManager().execute(new Runnable() {
												@Override
												public void run() {
													CTP_ToolHandler.launchTool(null);
												}
											});
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
									callback.onResult(false, null, null, null);
								}
							}
						});
					} else if (callback != null) {
						callback.onResult(false, null, null, null);
					}

				} catch (Exception e) {
					LogUtil.log("Exception", "报错啦12！！！"+this.getClass() + e.getMessage());
					e.printStackTrace();
					if (callback != null)
						callback.onResult(false, null, null, null);
				}
			}
		});
	}

	/**
	 * Returns 0 on success, 15 for a wrong password (ret "100001" or "110004", compared as
	 * strings) and 8 for any other failure. On ret "0" the token, email and encrypted password are
	 * saved before fetchUserInfo runs, and its result becomes this result.
	 */
	int loginRequest(String email, String password) {
		try {
			JSONObject json = new JSONObject();
			json.put("email", email);
			json.put("password", password);
			ServiceConfig.getInstance().getUrl("fcp_users_access_token", true);
			String msg = HttpRequestUtil.post("fcp_users_access_token", ServiceConfig.getInstance().getUrl("fcp_users_access_token", true), json.toString(), null);

			if (!AppUtil.isEmpty(msg)) {
				JSONTokener jsonParser = new JSONTokener(msg);
				JSONObject res = (JSONObject) jsonParser.nextValue();
				String ret = res.getString("ret");
				if ("100001".equals(ret)) {
					return 15;// wrong password
				} else if ("110004".equals(ret)) {
					return 15;// wrong password
				} else if ("0".equals(ret)) {
					accessToken = res.getJSONObject("data").getString("access_token");
					LogUtil.log("fx_cloud", "登录成功");
					userEmail = email;
					saveToken(accessToken);
					AppCore.getInstance().getPreferences().putString("zaltero_hm_foxitaccout", "zaltero_hm_email", userEmail);
					saveEncryptedPassword(password);

					int result = fetchUserInfo(accessToken);
					// After the profile and subscription are loaded, the connect account is reset,
					// so the two login systems do not both stay signed in.
					if (result == 0) {
						AppCore.getInstance().getConnectAccount().reset();
					}
					return result;

				} else {
					return 8;
				}
			} else {
				return 8;
			}
		} catch (Exception e) {
			LogUtil.log("Exception", "报错啦14！！！"+this.getClass() + e.getMessage());
			e.printStackTrace();
			return 8;
		}
	}

	public String getToken(){
		return accessToken;
	}

	/**
	 * Fetches the profile with the token in the query and returns 0 or 8. The display name is the
	 * username, else the full name, else first and last joined by a space, else whichever of them
	 * exists; for example first "Ann", last "Lee" and no other names give "Ann Lee".
	 */
	int fetchUserInfo(String token) {
		try {
			String userInfoUrl = ServiceConfig.getInstance().getUrl("fcp_users") + "?access-token=" + token;
			LogUtil.log("fx_cloud", "获取用户信息");
			String msg = HttpRequestUtil.get("fcp_users", userInfoUrl, null);
			LogUtil.log("fx_cloud", "获取用户信息返回的reply是" + msg);
			if (AppUtil.isEmpty(msg)) {
				hideProgress();
				return 8;
			}
			JSONTokener jsonParser = new JSONTokener(msg);
			JSONObject res = (JSONObject) jsonParser.nextValue();
			if (res.getInt("ret") == 0) {
				res = res.getJSONArray("data").getJSONObject(0);
				userName = "";
				firstName = "";
				lastName = "";
				if (!res.isNull("firstname"))
					firstName = res.getString("firstname");
				if (!res.isNull("lastname"))
					lastName = res.getString("lastname");
				if (!res.isNull("username"))
					userName = res.getString("username");
				else {
					if (!res.isNull("fullname"))
						userName = res.getString("fullname");
					else if (!AppUtil.isEmpty(firstName) && !AppUtil.isEmpty(lastName))
						userName = firstName + " " + lastName;
					else if (!AppUtil.isEmpty(firstName))
						userName = firstName;
					else if (!AppUtil.isEmpty(lastName))
						userName = lastName;
					else
						userName = "";
				}
				// Avatar, full name, id and email are only replaced when the reply has them; all
				// values are then written back to preferences.
				if (!res.isNull("avatar"))
					avatarUrl = res.getString("avatar");
				if (!res.isNull("fullname"))
					fullName = res.getString("fullname");
				if (!res.isNull("cUserID"))
					userId = res.getString("cUserID");
				if (!res.isNull("userEmail")){
					userEmail = res.getString("userEmail");
					AppCore.getInstance().getPreferences().putString("zaltero_hm_foxitaccout", "zaltero_hm_email", userEmail);
				}

				AppCore.getInstance().getPreferences().putString("zaltero_hm_foxitaccout", "zaltero_hm_username", userName);
				AppCore.getInstance().getPreferences().putString("zaltero_hm_foxitaccout", "zaltero_hm_firstname", firstName);
				AppCore.getInstance().getPreferences().putString("zaltero_hm_foxitaccout", "zaltero_hm_lastname", lastName);
				AppCore.getInstance().getPreferences().putString("zaltero_hm_foxitaccout", "zaltero_hm_avatar", avatarUrl);
				AppCore.getInstance().getPreferences().putString("zaltero_hm_foxitaccout", "zaltero_hm_fullname", fullName);
				AppCore.getInstance().getPreferences().putString("zaltero_hm_foxitaccout", "zaltero_hm_user_id", userId);
				LogUtil.log("--cpdf", "userId:" + userId);

				// Blocks this worker until the subscription query reports, so callers' handlers
				// see the subscription state that goes with the new account.
				final SignalLatch latch = new SignalLatch();
				BillingFacade.querySubscription(AppSku.ZALTERO_SUBSCRIBE_ALL, new TaggedResultAdapter() {
					@Override
					public void onResult(boolean success, Object msg, Object tag1, Object tag2) {
						latch.countDown();
					}
				});
				latch.await();

				return 0;
			}
		} catch (Exception e) {
			LogUtil.log("Exception", "报错啦15！！！"+this.getClass() + e.getMessage());
			hideProgress();
			e.printStackTrace();
		}

		return 8;
	}

	/**
	 * Text shown under the sign-up form; set by signUpRequest on each reported failure and read by
	 * SignUpTask's handler.
	 */
	String errorMessage;

	/**
	 * Returns 0 on success, storing last email, token, email and encrypted password, and 8
	 * otherwise. ret 100005 and unknown codes show the server message, 100006 a too-short-password
	 * text, 2100012 a too-long-name text, an empty reply a service error; an exception leaves the
	 * previous message in place.
	 */
	int signUpRequest(String email, String password, String firstname) {
		try {
			JSONObject json = new JSONObject();
			json.put("email", email);
			json.put("password", password);
			json.put("name", firstname);
			String content = json.toString();

			String msg = HttpRequestUtil.post("fcp_users_new_user", ServiceConfig.getInstance().getUrl("fcp_users_new_user"), content, null);

			if (!AppUtil.isEmpty(msg)) {
				JSONTokener jsonParser = new JSONTokener(msg);
				JSONObject res = (JSONObject) jsonParser.nextValue();
				if (res.getInt("ret") == 0) {
					AppCore.getInstance().getPreferences().putString(HomeStateKeys.getAccountFileName(), HomeStateKeys.KEY_LAST_EMAIL, email);
					accessToken = res.getJSONObject("data").getString("access_token");
					userEmail = email;
					saveToken(accessToken);
					AppCore.getInstance().getPreferences().putString("zaltero_hm_foxitaccout", "zaltero_hm_email", userEmail);
					saveEncryptedPassword(password);
					return 0;
				} else if (res.getInt("ret") == 100005) {
					errorMessage = res.getString("message");
					return 8;
				}
				else if (res.getInt("ret") == 100006) {
					errorMessage = AppResource.getString("cloud_foxitcloud_signup_password_too_less", R.string.cloud_foxitcloud_signup_password_too_less);
					return 8;
				}
				else if (res.getInt("ret") == 2100012){
					errorMessage = AppResource.getString("cpdf_user_name_too_long", R.string.cpdf_user_name_too_long);
					return 8;
				}
				else {
					errorMessage = res.getString("message");
					return 8;
				}
			}
			else {
				errorMessage = AppResource.getString("cpdf_user_name_service_err", R.string.cpdf_user_name_service_err);
				return 8;
			}
		} catch (Exception e) {
			LogUtil.log("Exception", "报错啦18！！！"+this.getClass() + e.getMessage());
			e.printStackTrace();
			return 8;
		}
	}

	/**
	 * Shown when the token is rejected: the email (from the field or the last remembered one) and
	 * the saved password are read before clearAccount empties the field, and the OK button signs
	 * in again with them through LoginTask; cancel reports failure to the callback.
	 */
	public void promptLogin(final TaggedResultListener<String, String, String> callback) {
		final String email = !AppUtil.isEmpty(userEmail) ? new String(userEmail)
				: AppCore.getInstance().getPreferences().getString(HomeStateKeys.getAccountFileName(), HomeStateKeys.KEY_LAST_EMAIL, "");
		final String password = loadSavedPassword();
		getInstance().clearAccount();

		Activity activity = AppCore.getInstance().getReadModule().getActivityProvider().getActivity();
		activity = activity != null ? activity : AppCore.getInstance().getHomeModule().getActivity();
		final CommonDialog dialog = new CommonDialog(activity);
		dialog.getDialog().setCanceledOnTouchOutside(false);
		dialog.setTitle(AppResource.getString("connected_pdf_account_token_err_title", R.string.connected_pdf_account_token_err_title));
		dialog.getMessageView().setText(AppResource.getString("connected_pdf_token_err", R.string.connected_pdf_token_err));
		dialog.getExtraView().setVisibility(View.GONE);
		dialog.getOkButton().setText(AppResource.getString("connected_pdf_account_login", R.string.connected_pdf_account_login));

		dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppUtil.isRepeatedClick()) {
					return;
				}
				showProgress(null);
				AppCore.getInstance().getThreadManager().execute(new LoginTask(email, password, dialog, callback));
			}
		});

		dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (callback != null)
					callback.onResult(false, null, null, null);
			}
		});

		dialog.show();
	}

	/**
	 * An encryption failure stores null, so loadSavedPassword later returns an empty string.
	 */
	private void saveEncryptedPassword(String password) {
		String encryptedPassword;
		try {
			encryptedPassword = CryptoUtil.encrypt("USER_PS_KEY_PLACEHOLDER", password);
		} catch (Exception e) {
			LogUtil.log("Exception", "报错啦19！！！"+this.getClass() + e.getMessage());
			e.printStackTrace();
			encryptedPassword = null;
		}
		AppCore.getInstance().getPreferences().putString("zaltero_hm_foxitaccout", "ps", encryptedPassword);
	}

	/**
	 * Returns "" both when nothing is stored and when decryption fails.
	 */
	public String loadSavedPassword() {
		String encryptedPassword = AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout", "ps", null);
		if (encryptedPassword == null) {
			return "";
		}
		String password;
		try {
			password = CryptoUtil.decrypt("USER_PS_KEY_PLACEHOLDER", encryptedPassword);
		} catch (Exception e) {
			LogUtil.log("Exception", "报错啦20！！！"+this.getClass() + e.getMessage());
			e.printStackTrace();
			password = "";
		}
		return password;
	}

	/**
	 * A null token removes the stored value; an encryption failure stores null, which loadToken
	 * then treats as no token.
	 */
	private void saveToken(String token) {
		if (token == null) {
			AppCore.getInstance().getPreferences().putString("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken", null);
			return;
		}
		String encryptedToken;
		try {
			encryptedToken = CryptoUtil.encrypt("TOKEN_KEY_PLACEHOLDER", token);
		} catch (Exception e) {
			LogUtil.log("Exception", "报错啦21！！！"+this.getClass() + e.getMessage());
			e.printStackTrace();
			encryptedToken = null;
		}
		AppCore.getInstance().getPreferences().putString("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken", encryptedToken);
	}

	/**
	 * Returns null when nothing is stored but "" when decryption fails, so callers test with
	 * isEmpty rather than a null check.
	 */
	private String loadToken() {
		String encryptedToken = AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken", null);
		if (encryptedToken == null) {
			return null;
		}
		String token;
		try {
			token = CryptoUtil.decrypt("TOKEN_KEY_PLACEHOLDER", encryptedToken);
		} catch (Exception e) {
			LogUtil.log("Exception", "报错啦22！！！"+this.getClass() + e.getMessage());
			e.printStackTrace();
			token = "";
		}
		return token;
	}

	/**
	 * Puts the tab back on screen, refreshes the profile without a progress dialog when both token
	 * and email are set, saves the red dots and gives the header focus.
	 */
	public void onLoginCompleted() {
		Activity activity = AppCore.getInstance().getHomeModule().getActivity();
		if (activity != null) {
			activity.getWindow().setSoftInputMode(32);
		}
		AppCore.getInstance().getHomeModule().showModule(this);
		if (!AppUtil.isEmpty(accessToken) && !AppUtil.isEmpty(userEmail)) {
			requestUserInfo(false);
		}
		AppCore.getInstance().getConnectAccount().isGuest();
		saveMenuState();
		headLayout.setFocusable(true);
		headLayout.setFocusableInTouchMode(true);
		headLayout.requestFocus();
	}

	/**
	 * No network gives an error toast; on mobile data a confirmation dialog comes first; on Wi-Fi
	 * the download starts at once.
	 */
	private void downloadApk() {
		if (AppCore.getInstance().isNetworkAvailable()) {//有网
			if (!AppCore.getInstance().isWifiConnected()) {
				UpdateDialogs.showNetworkDialog(AppCore.getInstance().getHomeModule().getActivity(), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ApkUtils.startUpdate(activityContext, apkDownloadUrl);
					}
				});
			} else {
				ApkUtils.startUpdate(activityContext, apkDownloadUrl);
			}
		} else {
			AppCore.getInstance().getToast().showToast(AppResource.getString("fx_string_net_error", R.string.fx_string_net_error));
		}
	}

	/**
	 * Reuses an earlier download only if the download folder and the file named after the URL's
	 * last segment exist and its MD5 equals the server's; a URL ending in "/app.apk" looks for
	 * "app.apk". Any other case, or any exception, downloads again.
	 */
	private void installUpdate(UpdateApkRes resData) {
		try {
			File downloadDir = new File(ApkUpdateService.DOWNLOAD_DIR);
			if (!downloadDir.exists()) {
				downloadApk();
			} else {
				String fileName = apkDownloadUrl.substring(apkDownloadUrl.lastIndexOf("/") + 1, apkDownloadUrl.length());
				File apkFile = new File(downloadDir, fileName);
				if (apkFile.exists()) {
					String apkMd5 = ApkUtils.getFileMd5(apkFile);
					if (!StringUtil2.isBlank(resData.getMd5Str())) {
						if (resData.getMd5Str().equals(apkMd5)) {
							ApkUpdateService.openApkFile(activityContext, apkFile);
						} else {
							downloadApk();
						}
					} else {
						downloadApk();
					}
				} else {
					downloadApk();
				}
			}
		}catch (Exception e){
			LogUtil.log("Exception", "报错啦25！！！"+this.getClass() + e.getMessage());
			e.printStackTrace();
			downloadApk();
		}
	}

	//刷新菜单
	public void refreshMenu(Context context){
		try {
			groupList.clear();
			groupList = buildMenu();
			menuItems.clear();
			if (menuAdapter != null) {
				menuAdapter.notifyDataSetChanged();
				scrollView.scrollTo(0,0);
				scrollView.scrollBy(0,0);
				scrollView.smoothScrollTo(0,0);
			}

			// buildMenu returns the VIP group even with no cache, so this list is empty only when
			// buildMenu failed and cleared it.
			if (groupList != null && groupList.size() > 0) {
				buildDefaultMenu();
				for (int g = 0; g < groupList.size(); g++) {
					if (groupList.get(g) != null) {
						ItemHolder sectionHolder = new ItemHolder();
						HomeItem sectionItem = new HomeItem();
						sectionItem.setButtonName("isgroup");
						sectionHolder.setLast(false);
						sectionHolder.setItem(sectionItem);
						if (groupList.get(g) != null && groupList.get(g).getItems() != null && groupList.get(g).getItems().size() > 0) {
							menuItems.add(sectionHolder);
							for (int i = 0; i < groupList.get(g).getItems().size(); i++) {
								ItemHolder itemHolder = new ItemHolder();
								itemHolder.setItem((HomeItem) groupList.get(g).getItems().get(i));
								if (i == groupList.get(g).getItems().size() - 1) {
									itemHolder.setLast(true);
								} else {
									itemHolder.setLast(false);
								}
								menuItems.add(itemHolder);
							}
						}
					}
				}
			}else {
				groupList.clear();
				buildDefaultMenu();
                for (int g = 0; g < groupList.size(); g++) {
                    if (groupList.get(g) != null) {
                        ItemHolder sectionHolder = new ItemHolder();
                        HomeItem sectionItem = new HomeItem();
                        sectionItem.setButtonName("isgroup");
                        sectionHolder.setLast(false);
                        sectionHolder.setItem(sectionItem);
                        if (groupList.get(g) != null && groupList.get(g).getItems() != null && groupList.get(g).getItems().size() > 0) {
                            menuItems.add(sectionHolder);
                            for (int i = 0; i < groupList.get(g).getItems().size(); i++) {
                                ItemHolder itemHolder = new ItemHolder();
                                itemHolder.setItem((HomeItem) groupList.get(g).getItems().get(i));
                                if (i == groupList.get(g).getItems().size() - 1) {
                                    itemHolder.setLast(true);
                                } else {
                                    itemHolder.setLast(false);
                                }
                                menuItems.add(itemHolder);
                            }
                        }
                    }
                }
            }
			menuAdapter.setItems(menuItems);
			menuAdapter.notifyDataSetChanged();
			scrollView.scrollTo(0,0);
			scrollView.scrollBy(0,0);
			scrollView.smoothScrollTo(0,0);
		}catch (Exception e){
			LogUtil.log("Exception", "报错啦26！！！"+this.getClass() + e.getMessage());
			groupList.clear();
			buildDefaultMenu();
			for (int g = 0; g < groupList.size(); g++) {
				if (groupList.get(g) != null) {
					ItemHolder sectionHolder = new ItemHolder();
					HomeItem sectionItem = new HomeItem();
					sectionItem.setButtonName("isgroup");
					sectionHolder.setLast(false);
					sectionHolder.setItem(sectionItem);
					if (groupList.get(g) != null && groupList.get(g).getItems() != null && groupList.get(g).getItems().size() > 0) {
						menuItems.add(sectionHolder);
						for (int i = 0; i < groupList.get(g).getItems().size(); i++) {
							ItemHolder itemHolder = new ItemHolder();
							itemHolder.setItem((HomeItem) groupList.get(g).getItems().get(i));
							if (i == groupList.get(g).getItems().size() - 1) {
								itemHolder.setLast(true);
							} else {
								itemHolder.setLast(false);
							}
							menuItems.add(itemHolder);
						}
					}
				}
			}

		}

		try {
			// Stored flags win over server data: stored {"5": false} keeps button 5 unmarked even
			// if the server marks it hot, while a new button 7 sent hot shows its dot and is saved
			// as true by the write-back below. An empty store is first seeded from the current
			// flags.
			String menuState = AppCore.getInstance().getAppInfoPrefs().getMenuRedState();
			Map<Long,Boolean> jsonMenuList = new HashMap<>();
			if (StringUtil2.isEmpty(menuState)){
				for (int i = 0; i<menuItems.size(); i++){
					Boolean newRed = menuItems.get(i).getItem().isHot();
					jsonMenuList.put(menuItems.get(i).getItem().getButtonId(),newRed) ;
				}
				menuState = JSON.toJSONString(jsonMenuList, true);
				AppCore.getInstance().getAppInfoPrefs().saveMenuRedState(menuState);
			}
			for (Map.Entry<String, Object> m : JSON.parseObject(menuState).entrySet()) {
				String menusId = m.getKey();
				if (!StringUtil2.isEmpty(menusId))
				{
					long textSectionId = Long.valueOf(menusId);
					for (int i =0; i<menuItems.size(); i++){
						//对比菜单Id，存在就设置红点
						if (menuItems.get(i).getItem().getButtonId() !=null && textSectionId == menuItems.get(i).getItem().getButtonId().longValue())
						{
							menuItems.get(i).getItem().setHot(((Boolean) m.getValue()).booleanValue());
						}
					}
				}
			}
			for (int i = 0; i<menuItems.size(); i++){
				Boolean newRed = menuItems.get(i).getItem().isHot();
				jsonMenuList.put(menuItems.get(i).getItem().getButtonId(),newRed) ;
			}
			String newRedString = JSON.toJSONString(jsonMenuList, true);
			AppCore.getInstance().getAppInfoPrefs().saveMenuRedState(newRedString);
		}catch (Exception e){
			LogUtil.log("Exception", "报错啦27！！！"+this.getClass() + e.getMessage());
			AppCore.getInstance().getAppInfoPrefs().saveMenuRedState("");
		}
		menuAdapter.setItems(menuItems);
		menuAdapter.notifyDataSetChanged();
		scrollView.scrollTo(0,0);
		scrollView.scrollBy(0,0);
		scrollView.smoothScrollTo(0,0);
	}

	//构建默认菜单
	public List<HomeSection> buildDefaultMenu(){
		HomeSection group = new HomeSection();
		group.setGroupId(Long.valueOf(1L));
		List<HomeItem> appButtons = new ArrayList<HomeItem>();
		HomeItem buttonSetting = new HomeItem();
		buttonSetting.setButtonName("设置");
		buttonSetting.setShowNav(Boolean.valueOf(false));
		buttonSetting.setButtonId(ForceUpdateType.BUTTON_SETTING);
		HomeItem buttonHelp = new HomeItem();
		buttonHelp.setButtonName("帮助");
		buttonHelp.setShowNav(Boolean.valueOf(false));
		buttonHelp.setButtonId(ForceUpdateType.BUTTON_HELP);

		appButtons.add(buttonSetting);//设置按钮
		appButtons.add(buttonHelp);//帮助按钮

		group.setItems(appButtons);
		groupList.add(group);
		return groupList;
	}

	//从缓存构建菜单
	public List<HomeSection> buildMenu() {
		try {
			groupList.clear();
			buildVipMenu();
			String menus = AppCore.getInstance().getAppInfoPrefs().getMenuCache();

			if (StringUtil2.isNotEmpty(menus)){
				JSONTokener jsonParser = new JSONTokener(menus);
				JSONObject result = (JSONObject) jsonParser.nextValue();
				if (result != null)
				{
					result.getString("ret");
					result.getString("hash");
					result.getString("msg");

					JSONArray data = result.getJSONArray("data");
					List<HomeSection> list = new ArrayList<HomeSection>();
					list.clear();

					for (int g = 0; g < data.length(); g++) {
						JSONObject groups = (JSONObject) data.get(g);
						HomeSection group = new HomeSection();
						group.setGroupId(Long.valueOf(groups.optLong("groupId", 0)));
						group.setButtonIds(groups.optString("buttonIds"));
						group.setGroupName(groups.optString("groupName"));
						group.setWeight(Integer.valueOf(groups.optInt("weight", 0)));
						List<HomeItem> appButtons = new ArrayList<HomeItem>();
						appButtons.clear();
						// A group with no buttons is skipped; a bad button entry drops only that
						// group, since the inner catch covers just its button loop.
						JSONArray appButtonList = groups.getJSONArray("appButtons");
						try {
							if (appButtonList.length() > 0) {
								for (int i = 0; i < appButtonList.length(); i++) {
									JSONObject item = (JSONObject) appButtonList.get(i);
									HomeItem buttons = new HomeItem();
									buttons.setActionId(item.optString("actionId", ""));
									buttons.setButtonId(Long.valueOf(item.optLong("buttonId", 0l)));
									buttons.setButtonName(item.optString("buttonName", ""));
									buttons.setUrl(item.optString("url", ""));
									buttons.setUrlTitle(item.optString("urlTitle", ""));
									buttons.setWeight(Integer.valueOf(item.optInt("weight", 0)));
									buttons.setPadImageLarge(item.optString("padImageLarge", ""));
									buttons.setPadImageMedium(item.optString("padImageMedium", ""));
									buttons.setPadImageSmall(item.optString("padImageSmall", ""));
									buttons.setPhoneImageLarge(item.optString("phoneImageLarge", ""));
									buttons.setPhoneImageMedium(item.optString("phoneImageMedium", ""));
									buttons.setPhoneImageSmall(item.optString("phoneImageSmall", ""));
									buttons.setShowNav(Boolean.valueOf(item.optBoolean("isShowNav", false)));
									buttons.setHot(item.optBoolean("isHot", false));
									buttons.setSubTitle(item.optString("subTitle", ""));
									appButtons.add(buttons);
								}
								group.setItems(appButtons);
								list.add(group);
							}
						}catch (Exception e){
							LogUtil.log("Exception", "报错啦28！！！"+this.getClass() + e.getMessage());
							e.printStackTrace();
						}
					}

					for (int g = 0; g < list.size(); g++) {
						if (list.get(g) != null && list.get(g).getItems() != null && list.get(g).getItems().size() > 0) {
							groupList.add(list.get(g));
						}
					}
				}
			}
		}catch (Exception e){
			LogUtil.log("Exception", "报错啦29！！！"+this.getClass() + e.getMessage());
			AppCore.getInstance().getAppInfoPrefs().saveMenuCache("");
			groupList.clear();
			e.printStackTrace();
		}
		return groupList;
	}

	/**
	 * Offline, the default path is taken at once. Online, a worker sends the cached hash (only
	 * after the cache parses with ret, msg and data) so the reply can be compared against it; a
	 * non-empty reply replaces the cache, an empty one counts as no update, and errors or
	 * cancellation use the default path.
	 */
	private void loadMenuAsync() {
		try {
			if (AppCore.getInstance().isNetworkAvailable()) {
				Thread t = new Thread() {
					@Override
					public synchronized void run() {
						try {
							isLoadingMenu = true;
							RequestParams paramsCache = ApiUtil.buildRequestParams(ConfigUtil.get("url_ip_protocol") + "://" + ConfigUtil.get("url_ip") + "/" + ConfigUtil.get("url_mine_menu_path"));
							String menusInfo = AppCore.getInstance().getAppInfoPrefs().getMenuCache();
							if (StringUtil2.isNotEmpty(menusInfo)) {
								try {
									JSONTokener jsonParser = new JSONTokener(menusInfo);
									JSONObject res = (JSONObject) jsonParser.nextValue();
									res.getString("ret");
									res.getString("msg");
									res.getJSONArray("data");
									paramsCache.addParameter("hash", res.getString("hash"));
								}catch (JSONException e){
									e.printStackTrace();
									paramsCache.addParameter("hash","");
								}
							}else {
								paramsCache.addParameter("hash","");
							}
							paramsCache.setConnectTimeout(10000);
							x.http().get(paramsCache, new Callback.CommonCallback<String>() {
								@Override
								public void onCancelled(Callback.CancelledException arg0) {
									uiHandler.sendEmptyMessage(MSG_LOAD_MENU_USE_DEFAULT);
								}

								@Override
								public void onError(Throwable arg0, boolean arg1) {
									uiHandler.sendEmptyMessage(MSG_LOAD_MENU_USE_DEFAULT);
								}

								@Override
								public void onFinished() {
								}

								@Override
								public void onSuccess(String arg0) {
									try {
										if (!AppUtil.isEmpty(arg0)) {
											AppCore.getInstance().getAppInfoPrefs().saveMenuCache(arg0);
											uiHandler.sendEmptyMessage(MSG_LOAD_MENU_USE_CACHE);
										} else {
											uiHandler.sendEmptyMessage(MSG_LOAD_MENU_NO_UPDATE);
										}
									}catch (Exception e){
										LogUtil.log("Exception", "报错啦30！！！"+this.getClass() + e.getMessage());
										e.printStackTrace();
										uiHandler.sendEmptyMessage(MSG_LOAD_MENU_USE_DEFAULT);
									}
								}
							});
						} catch (Exception e) {
							LogUtil.log("Exception", "报错啦31！！！"+this.getClass() + e.getMessage());
							e.printStackTrace();
							uiHandler.sendEmptyMessage(MSG_LOAD_MENU_USE_DEFAULT);
						}
					}
				};
				t.start();
			} else {
				uiHandler.sendEmptyMessage(MSG_LOAD_MENU_USE_DEFAULT);
			}
		}catch (Exception e){
			LogUtil.log("Exception", "报错啦32！！！"+this.getClass() + e.getMessage());
			e.printStackTrace();
			uiHandler.sendEmptyMessage(MSG_LOAD_MENU_USE_DEFAULT);
		}
	}

	/**
	 * Created with the looper of the thread that builds the module, and every message here touches
	 * views; all three menu codes rebuild the same way, and the volume code formats the byte
	 * counts written by fetchVolume.
	 */
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_LOAD_MENU_USE_CACHE:
					refreshMenu(activityContext);
					menuAdapter.setItems(menuItems);
					menuAdapter.notifyDataSetChanged();
					scrollView.scrollTo(0,0);
					scrollView.scrollBy(0,0);
					scrollView.smoothScrollTo(0,0);
					isLoadingMenu = false;
					break;
				case MSG_LOAD_MENU_USE_DEFAULT:
					refreshMenu(activityContext);
					menuAdapter.setItems(menuItems);
					menuAdapter.notifyDataSetChanged();
					scrollView.scrollTo(0,0);
					scrollView.scrollBy(0,0);
					scrollView.smoothScrollTo(0,0);
					isLoadingMenu = false;
					break;
				case MSG_LOAD_MENU_NO_UPDATE:
					refreshMenu(activityContext);
					menuAdapter.setItems(menuItems);
					menuAdapter.notifyDataSetChanged();
					scrollView.scrollTo(0,0);
					scrollView.scrollBy(0,0);
					scrollView.smoothScrollTo(0,0);
					isLoadingMenu = false;
					break;
				case MSG_LOAD_VOLUME:
					DecimalFormat df = new DecimalFormat("0.00");
					isLoadingVolume = false;

					// Percentage of used space, guarded against a zero total: 512 MB used of 2 GB
					// gives 25.
					volumeProgress.setProgress(totalSize > 0 ? (int)(usedSize*100/totalSize) : 0);

					String cloudValue = "";
					String totalValue = "";
					// Units step at 1024: 536870912 bytes show as "512.00M" and 2147483648 as
					// "2.00G"; anything under 1 MB is shown in KB with two decimals.
					if (usedSize >= (1024 * 1024 * 1024))
						cloudValue = df.format(usedSize / (1024F * 1024 * 1024)) + "G";
					else if (usedSize >= (1024 * 1024))
						cloudValue = df.format(usedSize / (1024F * 1024)) + "M";
					else
						cloudValue = df.format(usedSize / (1024F)) + "KB";
					if (totalSize >= (1024 * 1024 * 1024))
						totalValue = df.format(totalSize / (1024F * 1024 * 1024)) + "G";
					else if (totalSize >= (1024 * 1024))
						totalValue = df.format(totalSize / (1024F * 1024)) + "M";
					else
						totalValue = df.format(totalSize / (1024F)) + "KB";

					volumeText.setText("云文档空间使用情况（" + cloudValue +"/"+ totalValue + "）");
					break;
				case MSG_LOAD_VOLUME_FAIL:
					usedSize = 0;
					totalSize = 0;
					volumeProgress.setProgress(0);
					isLoadingVolume = false;
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Sign-in run from promptLogin's dialog: loginRequest runs on a worker, failure clears the
	 * account, and the code goes to a Handler built on the creating thread, the main thread here.
	 */
	class LoginTask extends Handler implements Runnable {
		String email;
		String password;
		CommonDialog dialog;
		TaggedResultListener<String, String, String> callback;

		LoginTask(String email, String password, CommonDialog dialog, TaggedResultListener<String, String, String> callback) {
			this.email = email;
			this.password = password;
			this.dialog = dialog;
			this.callback = callback;
		}

		@Override
		public void run() {
			int msg = loginRequest(email, password);
			if (msg == 0) {
				boolean autoLogin = autoLoginDone;
			} else {
				clearAccount();
			}
			Message message = new Message();
			message.what = msg;
			handler.sendMessage(message);
		}

		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				progressDialog.dismiss();
				// On success it reports online state 1, refreshes the profile with progress,
				// closes the prompt and hands email, id and token to the callback; on failure it
				// re-enables OK and tells the callback.
				if (msg.what == 0) {
					reportLoginResult(1, null);
					AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.cloud_confirmauthsuccess));
					requestUserInfo(true);
					if (dialog != null) {
						dialog.getOkButton().setEnabled(true);
						dialog.dismiss();
						dialog = null;
					}
					if (callback != null) {
						callback.onResult(true, userEmail, userId, accessToken);
					}
					Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "SIGNIN_SUCCESS");
				} else {
					if (dialog != null) {
						dialog.getOkButton().setEnabled(true);
					}
					if (callback != null) {
						callback.onResult(false, null, null, null);
					}
					AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.cpdf_internet_connection_err));
				}
			}
		};
	}

	/**
	 * Sign-up from the form: on success the sign-in form returns with fields reset, online state 1
	 * is reported, the profile is refreshed and the tab is shown unless the login dialog is up; on
	 * failure errorMessage appears under the form.
	 */
	class SignUpTask implements Runnable {
		Activity activity;
		String email;
		String password;
		String name;

		SignUpTask(Activity activity, String email, String password, String name) {
			this.activity = activity;
			this.email = email;
			this.password = password;
			this.name = name;
		}

		@Override
		public void run() {
			int msg = signUpRequest(email, password, name);

			Message message = new Message();
			message.what = msg;
			handler.sendMessage(message);
		}

		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					progressDialog.dismiss();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				if (msg.what == 0) {
					loginContainer.removeAllViews();
					titleBar.setText(AppResource.getString(AppCore.getInstance().getAppContext(),"connected_pdf_login_title_text", R.string.connected_pdf_login_title_text));
					loginContainer.addView(signInView);
					resetSignInFields();
					reportLoginResult(1, null);
					AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.cloud_confirmauthsuccess));
					requestUserInfo(true);
					if (loginDialog == null || ! loginDialog.isShowing())
						AppCore.getInstance().getHomeModule().showModule(ZalteroAccountModule.this);
				} else {
					signUpErrorText.setText(errorMessage);
					signUpErrorText.setVisibility(View.VISIBLE);
				}
			}
		};
	}

	/**
	 * Posts the current version name and code to the update URL and turns the reply into an
	 * UpdateApkRes; the result Handler is built on the main thread that creates this task.
	 */
	class ApkUpdateChecker extends Handler implements Runnable {
		private String versionName;
		private int versionCode;

		public ApkUpdateChecker(String versionName, int versionCode) {
			this.versionName = versionName;
			this.versionCode = versionCode;
		}

		@Override
		public void run() {
			try {
				Message message = new Message();
				try {
					JSONObject json = new JSONObject();
					json.put("versionName", this.versionName);
					json.put("versionCode", this.versionCode);
					String msg = HttpRequestUtil.post("fcp_update_apk", ConfigUtil.get("url_ip_protocol") + "://" + ConfigUtil.get("url_ip") + "/" + ConfigUtil.get("url_apk_version_path"), json.toString(), null);
					if (!AppUtil.isEmpty(msg)) {
						JSONTokener jsonParser = new JSONTokener(msg);
						JSONObject res = (JSONObject) jsonParser.nextValue();
						UpdateApkRes apkUpdateRes = JsonParser.parse(msg, UpdateApkRes.class);
						if (apkUpdateRes != null) {
							message.what = 0;
							message.obj = apkUpdateRes;
						} else {
							message.what = -1;
							message.obj = null;
						}
					} else {
						message.what = -1;
						message.obj = null;
					}
				} catch (Exception e) {
					LogUtil.log("Exception", "报错啦23！！！"+this.getClass() + e.getMessage());
					e.printStackTrace();

					message.what = -1;
					message.obj = null;
				}
				resultHandler.sendMessage(message);
			}catch (Exception e){
				LogUtil.log("Exception", "报错啦24！！！"+this.getClass() + e.getMessage());
				e.printStackTrace();
				hideProgress();
			}
		}

		Handler resultHandler = new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				hideProgress();
				if (msg.what == 0) {
					final UpdateApkRes resData = (UpdateApkRes) msg.obj;
					if (resData != null) {
						// Only a higher server version code offers an update: forced and optional
						// types each open their dialog when a download URL exists, a blank URL
						// gives an error toast, any other type a failure toast; an equal or lower
						// code gives the "newest version" toast.
						if (AppCore.getInstance().getVersionCode() < resData.getVersionCode()) {
							if (ForceUpdateType.FORCE_UPDATE == resData.getIsForceUpdate()) {

								apkDownloadUrl = resData.getDownurl();
								if (!StringUtil2.isBlank(apkDownloadUrl)) {
									UpdateDialogs.showForceUpdateDialog(AppCore.getInstance().getHomeModule().getActivity(), resData.getUpdateLog(), new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											installUpdate(resData);
										}
									});
								} else {
									AppCore.getInstance().getToast().showToast(AppResource.getString("fx_string_apk_errror_url", R.string.fx_string_apk_errror_url));
								}

							} else if (ForceUpdateType.OPTIONAL_UPDATE == resData.getIsForceUpdate()) {
								apkDownloadUrl = resData.getDownurl();
								if (!StringUtil2.isBlank(apkDownloadUrl)) {
									UpdateDialogs.showUpdateDialog(AppCore.getInstance().getHomeModule().getActivity(), resData.getUpdateLog(), new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											installUpdate(resData);
										}
									});
								} else {
									AppCore.getInstance().getToast().showToast(AppResource.getString("fx_string_apk_errror_url", R.string.fx_string_apk_errror_url));
								}
							} else {
								AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.fx_string_apk_update_failed));
							}
						} else {
							AppCore.getInstance().getToast().showToast(AppResource.getString("fx_string_apk_newest_version_tip", R.string.fx_string_apk_newest_version_tip), 100);
						}
					}
				} else {
					AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.fx_string_apk_update_failed));
				}
			}
		};
	}

	/**
	 * Sign-in from the form: code 0 reports state 1 and refreshes the profile, 15 shows the inline
	 * wrong-password text, and any other code a toast.
	 */
	class OldLoginTask extends Handler implements Runnable {
		String email;
		String password;

		OldLoginTask(String email, String password) {
			this.email = email;
			this.password = password;
		}

		@Override
		public void run() {
			int msg = loginRequest(email, password);
			if (msg == 0) {
				boolean autoLogin = autoLoginDone;
			} else {
				clearAccount();
			}
			Message message = new Message();
			message.what = msg;
			handler.sendMessage(message);
		}

		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				progressDialog.dismiss();
				hideProgress();
				if (msg.what == 0) {
					LogUtil.log("oldlogin","成功");
					reportLoginResult(1, null);
					AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.cloud_confirmauthsuccess));

					requestUserInfo(true);

					if (loginDialog == null || ! loginDialog.isShowing())
						AppCore.getInstance().getHomeModule().showModule(ZalteroAccountModule.this);
					Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "SIGNIN_SUCCESS");
				} else if (msg.what == 15) {
					LogUtil.log("oldlogin","密码失败");
					loginErrorText.setText(AppCore.getInstance().getAppContext().getString(R.string.cloud_foxitcloud_password_err));
					loginErrorText.setVisibility(View.VISIBLE);
					hideProgress();
				} else {// 其他原因
					LogUtil.log("oldlogin","授权失败");
					AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.cloud_confirmauthfailed));
					hideProgress();
				}
			}
		};
	}

	/**
	 * Constructed on the main thread, where it may show progress; run fetches the profile on a
	 * worker. On success it notifies listeners with email, id and token, closes the login dialog
	 * and refreshes the email label; on failure only progress is hidden.
	 */
	class UserInfoTask implements Runnable {
		String token;
		boolean dismissOnDone;

		UserInfoTask(String accessToken, boolean showProgress) {
			this.token = accessToken;
			this.dismissOnDone = showProgress;
			if (showProgress)
				showProgress(null);
		}

		@Override
		public void run() {
			int msg = fetchUserInfo(token);
			handler.sendEmptyMessage(msg);
		}

		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				hideProgress();
				if (dismissOnDone) {
					try {
						hideProgress();
					} catch (Exception e) {
						LogUtil.log("Exception", "报错啦13！！！"+this.getClass() + e.getMessage());
					}
				}
				if (msg.what == 0) {
					AppCore.getInstance().getEventManager().notifyAccountChanged(userEmail, userId, accessToken);
					if (loginDialog != null && loginDialog.isShowing())
						loginDialog.dismiss();
					refreshUserEmail();
				}
			}
		};
	}

	@Override
	public String getName() {
		return "foxitaccount";
	}

	@Override
	public String getTag() {
		return "HM_FOXITACCOUNT";
	}

	@Override
	public boolean isNewVersion() {
		return false;
	}

	//保存菜单红点状态
	public void saveMenuState(){
		try {
			Map<Long,Boolean> jsonMenuList = new HashMap<>();
			for (int i = 0; i<menuItems.size(); i++){
				Boolean newRed = menuItems.get(i).getItem().isHot();
				jsonMenuList.put(menuItems.get(i).getItem().getButtonId(),newRed) ;
			}
			String newRedString = JSON.toJSONString(jsonMenuList, true);
			AppCore.getInstance().getAppInfoPrefs().saveMenuRedState(newRedString);
		}catch (Exception e){
			LogUtil.log("Exception", "报错啦34！！！"+this.getClass() + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Any account change from the event manager refreshes the email label and plan summary.
	 */
	private BoolListener accountListener = new BoolListener() {
		@Override
		public void onBoolEvent(boolean changed) {
			refreshUserEmail();
		}
	};

	/**
	 * Request and result code 4000 come back from the personal page that openPersonalPage starts
	 * with request code 4000, and lead to a silent logout.
	 */
	private ActivityListener activityListener = new DefaultActivityListener() {
		@Override
		public void onActivityResult(Activity a, int requestCode, int resultCode, Intent data) {
			super.onActivityResult(a, requestCode, resultCode, data);
			if (requestCode == 4000 && resultCode == 4000) {
				logout(1);
			}
		}

		@Override
		public boolean onKeyDown(Activity a, int keyCode, KeyEvent event) {
			// Back is handled only while this tab is current: from the forgot-password page it
			// returns to sign-in and consumes the key; on a login page (pageState 0) it opens the
			// login activity with request code 6000; on the account pages it is left to the
			// activity.
			if (AppCore.getInstance().getHomeModule().getCurrentModule().equals(ZalteroAccountModule.this) && keyCode == KeyEvent.KEYCODE_BACK) {
				if (webLoginView != null) {
					if (webLoginView.getParent() != null) {
						loginContainer.removeAllViews();
						titleBar.setText(AppResource.getString(AppCore.getInstance().getAppContext(),"connected_pdf_login_title_text", R.string.connected_pdf_login_title_text));
						if ( ! (loginDialog != null && loginDialog.isShowing()) && a != null && a == AppCore.getInstance().getHomeModule().getActivity())
							a.getWindow().setSoftInputMode(32);
						loginContainer.addView(signInView);
						resetSignInFields();
						showingLoginPage = true;
						loginRequested = true;
						return true;
					}
					else if(pageState==0){
						showingLoginPage = false;
						loginRequested = false;
						Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), VipLoginActivity.class);
						intent.putExtra("ACTIVITYFORRESULT_REQUESTCODE", 6000);
						AppCore.getInstance().getHomeModule().getActivity().startActivityForResult(intent, 6000);
						return true;
					}else {
						return false;
					}
				}
				if (pageState == 0 && (signInView != null || signUpView != null)) {
					if (signInView.getParent() != null) {
						showingLoginPage = false;
						loginRequested = false;
						Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), VipLoginActivity.class);
						intent.putExtra("ACTIVITYFORRESULT_REQUESTCODE", 6000);
						AppCore.getInstance().getHomeModule().getActivity().startActivityForResult(intent, 6000);
						return true;
					} else if (signUpView.getParent() != null) {
						showingLoginPage = false;
						loginRequested = false;
						Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), VipLoginActivity.class);
						intent.putExtra("ACTIVITYFORRESULT_REQUESTCODE", 6000);
						AppCore.getInstance().getHomeModule().getActivity().startActivityForResult(intent, 6000);
						return true;
					}
				} else if ((!AppUtil.isEmpty(accessToken) && loginRequested && pageState == 1 && notLoginInfoView.getParent() != null) && notLoginInfoView != null) {
					return false;
				} else if ((pageState == 1 && loggedInView.getParent() != null) && loggedInView != null) {
					return false;
				}
				loginRequested = false;
				return false;
			}
			return false;
		}
	};

	/**
	 * The login event supplies email, id and token; this module keeps the id and token and ignores
	 * the email.
	 */
	private TripleListener loginResultListener = new TripleListener() {
		@Override
		public void onTripleEvent(String email, String id, String pw) {
			userId = id;
			accessToken = pw;
		}
	};

	/**
	 * Keeps activityContext on the latest started activity, and on resume, while this tab is
	 * current, refreshes the menu and VIP view and then the profile.
	 */
	private LifecycleListener lifecycleListener = new ActivityLifecycleAdapter() {
		@Override
		public void onActivityStart(Activity activity) {
			activityContext = activity;
		}

		@Override
		public void onActivityResume(Activity activity) {
			try {
				if (AppCore.getInstance().getHomeModule().getCurrentModule() instanceof ZalteroAccountModule) {
					refreshVipView();
					refreshProfile();
				}
			}
			catch (Exception e){
				LogUtil.log("Exception", "报错啦35！！！"+this.getClass() + e.getMessage());
				LogUtil.log("exception0410", e.getMessage());
			}
		}

		@Override
		public void onActivityCreate(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityPause(Activity activity) {
		}

		@Override
		public void onActivityStop(Activity activity) {
		}
	};

	/**
	 * 加载云文档用量信息
	 */
	private void fetchVolume() {
		isLoadingVolume = true;
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					RequestParams params = ApiUtil.buildRequestParams(ConfigUtil.get("url_ip_protocol") + "://" + ConfigUtil.get("url_doc_cloud") + "/api/getCurrentSize");
					params.addParameter("userId", AppCore.getInstance().getConnectAccount().getUserId());
					params.setConnectTimeout(6000);
					x.http().get(params, new Callback.CommonCallback<String>() {
						@Override
						public void onCancelled(Callback.CancelledException arg0) {
						}

						@Override
						public void onError(Throwable arg0, boolean arg1) {
							uiHandler.sendEmptyMessage(MSG_LOAD_VOLUME_FAIL);
						}

						@Override
						public void onFinished() {
						}

						@Override
						public void onSuccess(String arg0) {
							try {
								if (StringUtil2.isNotEmpty(arg0)) {
									JSONTokener jsonParser = new JSONTokener(arg0);
									JSONObject res = (JSONObject) jsonParser.nextValue();
									if (res.getInt("ret") == 0) {
										String dataStr = res.getString("data");
										if (StringUtil2.isNotEmpty(dataStr)) {
											JSONTokener dataParser = new JSONTokener(dataStr);
											JSONObject data = (JSONObject) dataParser.nextValue();
											totalSize = data.optLong("totalSize");
											usedSize = data.optLong("currentSize");
											uiHandler.sendEmptyMessage(MSG_LOAD_VOLUME);
										}
									} else {
										uiHandler.sendEmptyMessage(MSG_LOAD_VOLUME_FAIL);
									}
								} else {
									uiHandler.sendEmptyMessage(MSG_LOAD_VOLUME_FAIL);
								}
							} catch (Exception e) {
								LogUtil.log("Exception", "报错啦37！！！"+this.getClass() + e.getMessage());
								e.printStackTrace();
								uiHandler.sendEmptyMessage(MSG_LOAD_VOLUME_FAIL);
							}
						}
					});
				} catch (Exception e) {
					LogUtil.log("Exception", "报错啦38！！！"+this.getClass() + e.getMessage());
					e.printStackTrace();
					uiHandler.sendEmptyMessage(MSG_LOAD_VOLUME_FAIL);
				}
			}
		};
		t.start();
	}

	/**
	 * Group 0, always first. Guests get VIP and invite; logged-in users whose numeric id is below
	 * 100000000 get cloud office instead, and VIP members also get the conversion record. A
	 * non-numeric id throws, leaving the group empty, and refreshMenu skips empty groups.
	 */
	private void buildVipMenu() {
		HomeSection group = new HomeSection();
		group.setGroupId(Long.valueOf(0L));
		List<HomeItem> appButtons = new ArrayList<HomeItem>();
		HomeItem buttonVip = new HomeItem();
		buttonVip.setButtonName("会员");
		buttonVip.setButtonId(ForceUpdateType.BUTTON_VIP);
		//判断是否购买会员
		if (AppCore.getInstance().getConnectAccount().isVip()) {

			try {
				// The subtitle is the expiry text before its first space followed by the expiry
				// marker; a missing date gives a single space.
				buttonVip.setSubTitle((AppCore.getInstance().getConnectAccount().getVipExpireDate().split(" "))[0] + "到期");
			} catch (Exception e){
				LogUtil.log("Exception", "报错啦36！！！"+this.getClass() + e.getMessage());
				buttonVip.setSubTitle(" ");
			}
		}else{
			buttonVip.setSubTitle(AppCore.getInstance().getAppContext().getString(R.string.string_zaltero_not_vip_tip));
		}
		buttonVip.setShowNav(Boolean.valueOf(true));
		buttonVip.setHot(false);
		buttonVip.setActionId("MINE_VIP_CLICK");
		//邀请按钮
		HomeItem buttonInvite = new HomeItem();
		buttonInvite.setButtonName("邀请好友领现金");
		buttonInvite.setButtonId(ForceUpdateType.BUTTON_INVITE);
		buttonInvite.setShowNav(Boolean.valueOf(true));
		buttonInvite.setHot(false);


		//企业按钮
		HomeItem buttonCompany = new HomeItem();
		buttonCompany.setButtonName("云办公");
		buttonCompany.setButtonId(ForceUpdateType.BUTTON_CLOUD_OFFICE);
		buttonCompany.setShowNav(Boolean.valueOf(true));
		buttonCompany.setHot(false);
		buttonCompany.setActionId("MINE_COMPANY_VIP_CLICK");

		//转换记录按钮
		HomeItem buttonWebRecord = new HomeItem();
		buttonWebRecord.setButtonName("转换记录");
		buttonWebRecord.setUrl("http://wap.pdf-reader.example/pdfio/ioOrders");
		buttonWebRecord.setButtonId(ForceUpdateType.BUTTON_CONVERT_RECORD);
		buttonWebRecord.setShowNav(Boolean.valueOf(true));
		buttonWebRecord.setHot(false);

		if (AppCore.getInstance().getConnectAccount().isGuest()){
			appButtons.add(buttonVip);//会员按钮
			appButtons.add(buttonInvite);//邀请按钮
		} else {
			try {
				if (Integer.valueOf(AppCore.getInstance().getConnectAccount().getUserId()).intValue() < 100000000){
					appButtons.add(buttonCompany);//企业按钮
				}else {
					appButtons.add(buttonVip);//会员按钮
					appButtons.add(buttonInvite);//邀请按钮
				}
				if (AppCore.getInstance().getConnectAccount().isVip()) {
					appButtons.add(buttonWebRecord);//转换记录
				}
			}catch (Exception e){
			}
		}

		group.setItems(appButtons);
		groupList.add(group);
	}

	/**
	 * Rebuilds the menu once the list views exist, then sets the header: guests see only the
	 * arrow, VIP members the arrow and badge, other logged-in users only the open-VIP text. Ids
	 * below 100000000 hide badge and open text, and the volume row is shown only to non-guests.
	 */
	private void refreshVipView() {
		if (menuItems != null && menuAdapter != null && scrollView != null) {
			refreshMenu(activityContext);
			menuAdapter.setItems(menuItems);
			menuAdapter.notifyDataSetChanged();
			scrollView.scrollTo(0,0);
			scrollView.scrollBy(0,0);
			scrollView.smoothScrollTo(0,0);
		}
		if (AppCore.getInstance().getConnectAccount().isGuest()) {
			arrowIcon.setVisibility(View.VISIBLE);
			vipBadge.setVisibility(View.GONE);
			vipOpenText.setVisibility(View.GONE);
		} else if (!AppCore.getInstance().getConnectAccount().isGuest() && AppCore.getInstance().getConnectAccount().isVip()) {
			arrowIcon.setVisibility(View.VISIBLE);
			vipBadge.setVisibility(View.VISIBLE);
			vipOpenText.setVisibility(View.GONE);
		} else if (!AppCore.getInstance().getConnectAccount().isGuest() && !AppCore.getInstance().getConnectAccount().isVip()) {
			arrowIcon.setVisibility(View.GONE);
			vipBadge.setVisibility(View.GONE);
			vipOpenText.setVisibility(View.VISIBLE);
		} else {
			arrowIcon.setVisibility(View.GONE);
			vipBadge.setVisibility(View.VISIBLE);
			vipOpenText.setVisibility(View.VISIBLE);
		}

		if (!AppCore.getInstance().getConnectAccount().isGuest()) {
			try {
				if (Integer.valueOf(AppCore.getInstance().getConnectAccount().getUserId()).intValue() < 100000000){
					vipBadge.setVisibility(View.GONE);
					vipOpenText.setVisibility(View.GONE);
				}
			}catch (Exception e){

			}

		}

		if (AppCore.getInstance().getConnectAccount().isGuest()) {
			volumeLayout.setVisibility(View.GONE);
		} else {
			volumeLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Marks the VIP entry point as 1 and opens the VIP page with "&MD=wd" appended and the web
	 * header shown.
	 */
	private void openVipPage() {
		AppCore.getInstance().setVipEntry(1);
		Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewVipActivity.class);
		intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=wd");
		intent.putExtra("WEBVIEW_SHOW_HEAD", true);
		AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
	}

	//云办公url
	private void openWorkPage() {
		AppCore.getInstance().setVipEntry(1);
		Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewVipActivity.class);
		intent.putExtra("UMENG_URL",  "http://work.cloud-office.example/?agent=ydqadqd&MD=wd");
		intent.putExtra("WEBVIEW_SHOW_HEAD", true);
		AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
	}

	/**
	 * Handler codes: 10000 marks the account VIP with the "expire_time" extra as its info, 10001
	 * marks it non-VIP with the tip text as info, 10002 only redraws; each redraws the menu and
	 * header.
	 */
	private void checkVip() {
		Log.i("ssc_vip","VIP会员鉴权中...");
        VipManager.getInstance().checkVip(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 10000:
                        isCheckingVip = false;
                        AppCore.getInstance().getConnectAccount().setVip(true);
						vipInfo = msg.getData().getString("expire_time", "");
						AppCore.getInstance().getConnectAccount().setVipInfo(vipInfo);
                        refreshVipView();
                        break;
                    case 10001:
                        AppCore.getInstance().getConnectAccount().setVip(false);
                        AppCore.getInstance().getConnectAccount().setVipInfo(AppCore.getInstance().getAppContext().getResources().getString(R.string.string_zaltero_not_vip_tip));
                        refreshVipView();
                        break;
                    case 10002:
                        isCheckingVip = false;
                        refreshVipView();
                        break;
                    default:
                        break;
                }
            }
        },"");
	}

	/**
	 * Without a connect-account token opens the login activity for request 6000; otherwise the
	 * personal page for request 4000, whose matching result logs out.
	 */
	private void openPersonalPage() {

		if (StringUtil2.isEmpty(AppCore.getInstance().getConnectAccount().getToken())) {
			Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), VipLoginActivity.class);
			intent.putExtra("ACTIVITYFORRESULT_REQUESTCODE", 6000);
			AppCore.getInstance().getHomeModule().getActivity().startActivityForResult(intent, 6000);
		} else {
			Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), UserPersonalActivity.class);
			AppCore.getInstance().getHomeModule().getActivity().startActivityForResult(intent, 4000);
		}
	}

	/**
	 * True when either the stored token or the stored user id is missing or empty; reads raw
	 * stored values without decrypting them.
	 */
	public boolean isLoginRequired() {
		return !StringUtil2.isNotEmpty(AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken", null))
				|| !StringUtil2.isNotEmpty(AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout", "zaltero_hm_user_id", null));
	}
}
