/*
 * Runs the home screen. It owns the home modules, the toolbar lifecycle listeners and the activity
 * event listeners, and the activity drives it through the lifecycleListener and eventListener
 * objects. When the activity is created it builds the layout and the bottom tab bar, loads every
 * module, forwards the callback to the toolbars and then activates the HM_LOCAL module, which may
 * start a background update check. Tab clicks, refresh and key handling share selectedId and
 * lastClickedId to decide which tab is highlighted and which module is shown. The update check
 * runs on a worker thread and posts its result to a Handler, which shows the update dialogs and
 * then installs or downloads a new package.
 */
package com.ralderia.home.imp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.apk.ApkUpdateService;
import com.ralderia.apk.ApkUtils;
import com.ralderia.apk.UpdateApkRes;
import com.ralderia.apk.UpdateDialogs;
import com.ralderia.app.AppCore;
import com.ralderia.app.common.PreferenceSettings;
import com.ralderia.app.event.ActivityListener;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.event.LifecycleListener;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.HttpRequestUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.util.AppUtil;
import com.ralderia.common.ConfigUtil;
import com.ralderia.home.HomeHost;
import com.ralderia.home.HomeLayoutHost;
import com.ralderia.home.HomeModule;
import com.ralderia.home.application.ApplicationModule;
import com.ralderia.home.cloud.CloudFileBrowser;
import com.ralderia.home.local.LocalModule;
import com.ralderia.home.migu.MiguModule;
import com.ralderia.json.JsonParser;
import com.ralderia.module.connectpdf.account.ZalteroAccountModule;
import com.ralderia.read.impl.RD_ReadActivity;
import com.ralderia.statistic.Statistics;
import com.ralderia.statistic.zaltero.ForceUpdateType;
import com.ralderia.status.Toggle;
import com.readdle.PDFExpert5.R;
import com.sohu.snsbridge.StringUtil2;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Most methods touch homeLayout or the tab views, and those stay null until onActivityCreate has
 * run, so nothing that uses the layout may be called before that.
 */
public class HomePresenter implements HomeHost, HomeTag
{

	private ProgressDialog progressDialog;
	// data
	private final List<HomeModule> modules = new ArrayList<HomeModule>();
	/**
	 * Filled through addToolbar. Every lifecycle callback is forwarded to these listeners in
	 * insertion order, and the same listener may be added twice.
	 */
	private final List<LifecycleListener> lifecycleListeners = new ArrayList<LifecycleListener>();
	/**
	 * addEventListener keeps this list free of duplicates. eventListener asks the listeners in
	 * insertion order, and the first one that consumes a key stops the rest.
	 */
	private final List<ActivityListener> eventListeners = new ArrayList<ActivityListener>();

	// ui
	private HomeLayoutHost homeLayout;
	/**
	 * Set only by setActiveModule. It stays null until the first activation, which initModules
	 * does for the HM_LOCAL module.
	 */
	private HomeModule currentModule;
	/**
	 * Inflated once in initBottomBar. Its child tab views are looked up by id and all bound to
	 * clickListener.
	 */
	private View bottomBarView;
	private LinearLayout docItem; // 文档
	private LinearLayout newsItem; // 新闻
	private RelativeLayout menuItem;
	private LinearLayout bookItem; // 书架
	private LinearLayout accountItem; // 我的
	private LinearLayout applicationItem; // 应用
	private LinearLayout cloudItem; // 云文档
	/**
	 * Id of the tab that is drawn highlighted. highlightItem writes it, and clickListener compares
	 * against it to ignore a second tap on the same tab.
	 */
	private int selectedId;
	/**
	 * The last tab chosen other than the menu button. refresh shows that tab's module again, so
	 * the menu button is never stored here.
	 */
	private int lastClickedId;

	// context
	private FragmentActivity activity;
	private Context context;

	/**
	 * Download URL of the offered update. It is set from the server reply before any update dialog
	 * appears, and handleUpdate and promptInstallApk read it later.
	 */
	private String apkUrl = "";

	/**
	 * Whether the application tab uses its red-dot icons. setApplicationRedDot writes it and
	 * highlightItem reads it on every redraw.
	 */
	private boolean hasAppRedDot;

	/**
	 * Whether the news tab shows its red-dot icon while not selected. onActivityCreate works it
	 * out once from the stored preferences.
	 */
	private boolean newsHasRed;

	@Override
	public boolean addModule(HomeModule module)
	{
		// Registration order matters: initModules scans modules in this order, and on back the
		// modules are asked in this order.
		return modules.add(module);
	}

	@Override
	public boolean removeModule(HomeModule module)
	{
		return modules.remove(module);
	}

	@Override
	public boolean addToolbar(LifecycleListener toolbar)
	{
		// A toolbar is any LifecycleListener. It receives every activity lifecycle callback this
		// presenter forwards.
		return lifecycleListeners.add(toolbar);
	}

	@Override
	public boolean removeToolbar(LifecycleListener toolbar)
	{
		return lifecycleListeners.remove(toolbar);
	}

	@Override
	public HomeLayoutHost getHomeLayout()
	{
		return homeLayout;
	}

	@Override
	public FragmentActivity getActivity()
	{
		return activity;
	}

	@Override
	public Context getContext()
	{
		return context;
	}

	@Override
	public void setActiveModule(HomeModule module)
	{// 切换模块
		LogUtil.log("fx_localmodule", "121当前的状态：++++++++++++++++++++++");
		// Keeps the global local-active flag true only while the LocalModule is the one being
		// shown.
		if (module instanceof LocalModule)
		{
			AppCore.getInstance().getLocalStatus().setLocalActive(true);
		}
		else
		{
			AppCore.getInstance().getLocalStatus().setLocalActive(false);
		}
		// The old module is deactivated before the new one is activated. currentModule already
		// holds the new module while both callbacks run, so a callback that asks for the active
		// module sees the new one.
		HomeModule previous = currentModule;

		currentModule = module;
		if (previous != null)
			previous.onDeactivated();
		if (currentModule != null)
			currentModule.onActivated();

		// do explicit layout reset.
		if (!module.getTag().equals("HM_SOHUSPOT"))
		{
			// The module's content view goes in through setFooterView. Whether the module has a
			// top toolbar decides the top bar's visibility and the content margin.
			View toolbar = module.getTopToolbar(context);
			homeLayout.setFooterView(module.getContentView(context));

			// With no toolbar, the top bar is hidden and the content's top margin is set to 0.
			// Otherwise the content would keep a gap of toolbar height left by an earlier module.
			if (toolbar == null)
			{
				homeLayout.getTopBar().setVisibility(View.GONE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) homeLayout.getContentLayout().getLayoutParams();
				params.topMargin = 0;
				homeLayout.getContentLayout().setLayoutParams(params);
			}
			else
			{
				homeLayout.getTopBar().setVisibility(View.VISIBLE);
				homeLayout.setHeaderView(toolbar);

				// The top margin equals the toolbar height for pad or phone, so the content starts
				// just below the toolbar. The cast requires the content layout's params to be
				// RelativeLayout params.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) homeLayout.getContentLayout().getLayoutParams();
				if (AppCore.getInstance().getDevice().isPad())
					params.topMargin = (int) AppCore.getInstance().getAppContext().getResources()
							.getDimension(R.dimen.ux_toolbar_height_pad);
				else
					params.topMargin = (int) AppCore.getInstance().getAppContext().getResources()
							.getDimension(R.dimen.ux_toolbar_height_phone);
				homeLayout.getContentLayout().setLayoutParams(params);
			}
		}
		// The tags HM_SETTING, HM_HELP, PHOTOTOPDF and HM_WIFI mark pages shown without the bottom
		// tabs. Every other module makes the tab bar visible again.
		if (module.getTag().equals("HM_SETTING") || module.getTag().equals("HM_HELP") || module.getTag().equals("PHOTOTOPDF") || module.getTag().equals("HM_WIFI"))
		{
			homeLayout.getBottomBar().setVisibility(View.GONE);// 隐藏下方 底部tab
			homeLayout.clear();
		}
		else
		{
			homeLayout.getBottomBar().setVisibility(View.VISIBLE);
			homeLayout.removeView(bottomBarView);
			homeLayout.expand();
		}

	}

	@Override
	public HomeModule getActiveModule()
	{
		return currentModule;
	}

	@Override
	public boolean isHomeVisible()
	{
		// Returns true as soon as any registered module reports isNewVersion. An empty module list
		// gives false.
		for (int i = 0; i < modules.size(); ++i)
		{
			if (modules.get(i).isNewVersion() == true)
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public void restoreState()
	{
		AppLog.debug("suyu", "--------- resetUI");
		// The menu button hides itself while the menu is open, and showing it again is all this
		// restore does.
		menuItem.setVisibility(View.VISIBLE);
	}

	@Override
	public LifecycleListener getLifecycleListener()
	{
		return lifecycleListener;
	}

	public HomePresenter()
	{
	}

	@Override
	public boolean openInReader(String path)
	{
		// Returns false without starting anything when no activity is attached. That is the case
		// before onActivityCreate and after onActivityDestroy.
		if (getActivity() == null)
			return false;

		Intent intent = new Intent();
		// RD_ReadActivity is started with the filePath and forceReopen extras. This overload
		// always passes false.
		intent.putExtra("filePath", path);
		intent.putExtra("forceReopen", false);
		intent.setClass(getActivity(), RD_ReadActivity.class);
		getActivity().startActivity(intent);
		return true;
	}

	@Override
	public boolean openInReader(String path, boolean forceReopen)
	{
		// Same launch as the one-argument overload, except that the caller chooses forceReopen.
		Intent intent = new Intent();
		intent.putExtra("filePath", path);
		intent.putExtra("forceReopen", forceReopen);
		intent.setClass(getActivity(), RD_ReadActivity.class);
		getActivity().startActivity(intent);
		return true;
	}

	/**
	 * The single LifecycleListener returned by getLifecycleListener. Whatever calls it drives the
	 * presenter, and every callback is then passed on to the registered toolbars.
	 */
	private LifecycleListener lifecycleListener = new LifecycleListener()
	{

		@Override
		public void onActivityCreate(Activity activity, Bundle savedInstanceState)
		{
			// The activity is kept for launching and dialogs. The layout and the modules get the
			// application context instead.
			HomePresenter.this.activity = (FragmentActivity) activity;
			context = HomePresenter.this.activity.getApplicationContext();
			// homeLayout is created here, so everything that touches the layout depends on this
			// callback having run.
			homeLayout = new HomeLayoutImpl(context);

			Date time = new Date();
			// News red-dot rule. With no stored time (0), the current time is stored and the dot
			// is shown. If AppUtil.daysBetween reports at least 1 day since the stored time, the
			// time is reset and the dot shows again. Otherwise the stored state is kept, and it
			// defaults to shown. For example, a time stored the day before gives days >= 1, so the
			// dot returns.
			Long red_time = AppCore.getInstance().getPreferences().getLong("local", "sohu_red_time", 0L);
			if (red_time == 0)
			{
				AppCore.getInstance().getPreferences().putLong("local", "sohu_red_time", time.getTime());
				AppCore.getInstance().getPreferences().putBoolean("local", "sohu_red_state", true);
				newsHasRed = true;
			}
			else
			{
				int days = AppUtil.daysBetween(new Date(red_time), time);
				if (days >= 1)
				{
					AppCore.getInstance().getPreferences().putLong("local", "sohu_red_time", time.getTime());
					AppCore.getInstance().getPreferences().putBoolean("local", "sohu_red_state", true);
					newsHasRed = true;
				}
				else
				{
					newsHasRed = AppCore.getInstance().getPreferences().getBoolean("local", "sohu_red_state", true);
				}
			}

			// load all bottom item
			initBottomBar();

			// load other module
			for (HomeModule module : modules)
				module.loadHomeModule(context);

			// Order matters here. The bottom bar exists before the modules load, the modules load
			// before the layout gets its host, and the toolbars hear onActivityCreate before any
			// module is activated.
			homeLayout.setHomeHost(HomePresenter.this);

			// lifecycle dispatch
			for (Iterator<LifecycleListener> iterator = lifecycleListeners.iterator(); iterator
					.hasNext();)
				iterator.next().onActivityCreate(activity,
						savedInstanceState);
			// Runs last, because setActiveModule fills the layout's header and footer and needs
			// the modules and toolbars ready.
			initModules();
		}

		@Override
		public void onActivityResume(Activity activity)
		{
			// Resume, stop, restart, pause and start are plain fan-outs to the toolbars in
			// registration order. The presenter keeps no state of its own for them.
			for (Iterator<LifecycleListener> iterator = lifecycleListeners.iterator(); iterator
					.hasNext();)
				iterator.next().onActivityResume(activity);
		}

		@Override
		public void onActivityStop(Activity activity)
		{
			for (Iterator<LifecycleListener> iterator = lifecycleListeners.iterator(); iterator
					.hasNext();)
				iterator.next().onActivityStop(activity);
		}

		@Override
		public void onActivityRestart(Activity activity)
		{
			for (Iterator<LifecycleListener> iterator = lifecycleListeners.iterator(); iterator
					.hasNext();)
				iterator.next().onActivityRestart(activity);
		}

		@Override
		public void onActivityPause(Activity activity)
		{
			for (Iterator<LifecycleListener> iterator = lifecycleListeners.iterator(); iterator
					.hasNext();)
				iterator.next().onActivityPause(activity);
		}

		@Override
		public void onActivityStart(Activity activity)
		{
			for (Iterator<LifecycleListener> iterator = lifecycleListeners.iterator(); iterator
					.hasNext();)
				iterator.next().onActivityStart(activity);
		}

		@Override
		public void onActivityDestroy(Activity activity)
		{
			// The toolbars are told first, then every module is unloaded. Only after that is the
			// activity reference dropped, so those callbacks can still reach getActivity.
			for (Iterator<LifecycleListener> iterator = lifecycleListeners.iterator(); iterator
					.hasNext();)
				iterator.next().onActivityDestroy(activity);

			for (HomeModule module : modules)
				module.unloadHomeModule(context);

			HomePresenter.this.activity = null;
		}
	};

	// init Modules
	public void initModules()
	{
		// At least three modules must be registered. With fewer, no module is activated and no
		// update check starts.
		if (modules.size() > 2)
		{// 至少有三个
			for (int i = 0; i < modules.size(); ++i)
			{
				// Every module tagged HM_LOCAL is activated in turn. With the usual single such
				// module, it becomes the starting page.
				if (modules.get(i).getTag().equals("HM_LOCAL"))
				{
					setActiveModule(modules.get(i));
					// 检测更新

					if (!AppCore.getInstance().getPreferences().getBoolean(PreferenceSettings.prefName, "app_first_open_starting", true))
					{// 非第一次启动
						// The update check runs only once the app_first_open_starting preference
						// is false, and only when ApkUtils.shouldUpdateToday agrees. It runs on
						// the thread manager, off the calling thread.
						if (ApkUtils.shouldUpdateToday())
						{
							AppCore.getInstance().getThreadManager().execute(new UpdateCheckTask(AppCore.getInstance().getVersionName(), AppCore.getInstance().getVersionCode()));
						}
					}
				}
			}
		}
	}

	// 刷新
	@Override
	public void refresh()
	{
		// Shows again the module for lastClickedId. An id that matches none of these tabs only
		// gets re-highlighted.
		if (lastClickedId == docItem.getId())
		{ // 文档
			((LocalModule) AppCore.getInstance().getModule("local")).show();
		}
		else if (lastClickedId == bookItem.getId())
		{ // 书架
			((MiguModule) AppCore.getInstance().getModule("migu")).show();
		}
		else if (lastClickedId == accountItem.getId())
		{ // 我的
			((ZalteroAccountModule) AppCore.getInstance().getModule("foxitaccount")).show();

		}
		else if (lastClickedId == applicationItem.getId())
		{ // 应用
			((ApplicationModule) AppCore.getInstance().getModule("application")).show();
		}
		else if (lastClickedId == cloudItem.getId())
		{ // 云文档
			((CloudFileBrowser) AppCore.getInstance().getModule("zaltero_cloud")).show();
		}
		// This also resets selectedId, so a later tap on the same tab counts as a repeat and is
		// ignored.
		highlightItem(lastClickedId);
	}

	@Override
	public boolean addEventListener(ActivityListener listener)
	{
		// Refuses duplicates and returns false if the listener is already present, so one event
		// never reaches the same listener twice.
		if (!eventListeners.contains(listener))
			return eventListeners.add(listener);
		return false;
	}

	@Override
	public boolean removeEventListener(ActivityListener listener)
	{
		return eventListeners.remove(listener);
	}

	@Override
	public ActivityListener getEventListener()
	{
		return eventListener;
	}

	/**
	 * Passes key and activity events down a fixed chain, in which each stage can consume the event
	 * and stop the rest.
	 */
	private ActivityListener eventListener = new DefaultActivityListener()
	{

		@Override
		public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event)
		{
			// An open tab-bar menu takes any key first. The menu is closed, the menu button
			// reappears and the last tab's module is shown again, unless the active module is
			// HM_CLOUD or HM_WIFI. The key is then consumed.
			if (((HomeLayoutImpl) homeLayout).isMenuShown())
			{
				((HomeLayoutImpl) homeLayout).hideMenu();
				menuItem.setVisibility(View.VISIBLE);
				if (AppCore.getInstance().getHome().getActiveModule().getTag().equals("HM_CLOUD")
						|| AppCore.getInstance().getHome().getActiveModule().getTag().equals("HM_WIFI"))
				{
					// do nothing
				}
				else
					refresh();

				return true;
			}

			// Back goes next to the layout, when it reports something of its own to undo.
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				if (homeLayout.canHandleBack())
				{
					homeLayout.handleBack();
					return true;
				}
			}

			// Then come the registered listeners in order, and the first one that returns true
			// ends the chain.
			for (Iterator<ActivityListener> it = eventListeners.iterator(); it
					.hasNext();)
				if (it.next().onKeyDown(activity, keyCode,
						event))
					return true;

			// On back, the first module whose onWillDestroy returns true consumes the key before
			// the app-wide handler sees it.
			if (keyCode == KeyEvent.KEYCODE_BACK)
				for (int i = 0; i < modules.size(); ++i)
				{
					if (modules.get(i).onWillDestroy())
						return true;
				}

			// The app-wide activity handler is last. A false result means nothing in the chain
			// consumed the key.
			if (AppCore.getInstance().getActivityHandler().onKeyDown(activity, keyCode, event))
				return true;

			return false;
		}

		@Override
		public void onConfigurationChanged(Activity activity,
				Configuration newConfig)
		{
			// Listeners are notified first and the app-wide handler last. The same order holds for
			// each notification-only event below.
			for (Iterator<ActivityListener> it = eventListeners.iterator(); it
					.hasNext();)
				it.next().onConfigurationChanged(activity,
						newConfig);

			AppCore.getInstance().getActivityHandler().onConfigurationChanged(activity, newConfig);
		}

		@Override
		public void onLanguageChanged(Activity activity)
		{
			for (Iterator<ActivityListener> it = eventListeners.iterator(); it
					.hasNext();)
				it.next().onLanguageChanged(activity);

			AppCore.getInstance().getActivityHandler().onLanguageChanged(activity);
		}

		@Override
		public boolean onPrepareOptionsMenu(Activity activity)
		{
			// The first listener that returns false vetoes the menu, and so does the handler. True
			// comes back only when all of them agree.
			for (Iterator<ActivityListener> it = eventListeners.iterator(); it
					.hasNext();)
				if (!it.next()
						.onPrepareOptionsMenu(activity))
					return false;

			if (!AppCore.getInstance().getActivityHandler().onPrepareOptionsMenu(activity))
				return false;

			return true;
		}

		@Override
		public void onUserInteraction(Activity activity)
		{
			for (Iterator<ActivityListener> it = eventListeners.iterator(); it
					.hasNext();)
				it.next().onUserInteraction(activity);

			AppCore.getInstance().getActivityHandler().onUserInteraction(activity);
		}

		@Override
		public void onActivityResult(Activity activity, int requestCode,
				int resultCode, Intent data)
		{
			for (Iterator<ActivityListener> it = eventListeners.iterator(); it
					.hasNext();)
				it.next().onActivityResult(activity,
						requestCode, resultCode, data);

			AppCore.getInstance().getActivityHandler().onActivityResult(activity, requestCode, resultCode, data);
		}

	};

	/**
	 * Chooses the pad or phone layout and binds all seven tab views to one listener. The document
	 * tab starts out selected and remembered.
	 */
	private void initBottomBar()
	{
		if (AppCore.getInstance().getDevice().isPad())
			bottomBarView = View.inflate(context, R.layout.sohu_bottom_ly_pad, null);
		else 
			bottomBarView = View.inflate(context, R.layout.sohu_bottom_ly, null);
		
		docItem = (LinearLayout) bottomBarView.findViewById(R.id.sohu_item_doc);
		newsItem = (LinearLayout) bottomBarView.findViewById(R.id.sohu_item_news);
		menuItem = (RelativeLayout) bottomBarView.findViewById(R.id.sohu_item_menu);
		bookItem = (LinearLayout) bottomBarView.findViewById(R.id.sohu_item_book);
		accountItem = (LinearLayout) bottomBarView.findViewById(R.id.sohu_item_account);
		applicationItem = (LinearLayout) bottomBarView.findViewById(R.id.sohu_item_application);
		cloudItem = (LinearLayout) bottomBarView.findViewById(R.id.sohu_item_fxnet_cloud);

		docItem.setOnClickListener(clickListener);
		newsItem.setOnClickListener(clickListener);
		menuItem.setOnClickListener(clickListener);
		bookItem.setOnClickListener(clickListener);
		accountItem.setOnClickListener(clickListener);
		applicationItem.setOnClickListener(clickListener);
		cloudItem.setOnClickListener(clickListener);
		
		// Both ids start on the document tab, so the first refresh or menu close returns to it.
		selectedId = docItem.getId();
		lastClickedId = selectedId;
		// 文档为第一次进入
		highlightItem(selectedId);
	}
	
	/**
	 * Handles every bottom tab, telling them apart by view id. It shows the matching module
	 * through AppCore, and the module's own show is expected to bring it on screen.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int id = v.getId();

			// Any tab other than documents clears the global local-active flag. The document tab
			// leaves that flag for setActiveModule to set.
			if (id != docItem.getId())
			{
				AppCore.getInstance().getLocalStatus().setLocalActive(false);
			}

			// The menu button is never remembered, so closing the menu can return to the tab that
			// was really chosen.
			if (id != menuItem.getId())
				lastClickedId = id;
			AppLog.debug("suyu", String.format("Botton Listener : view %d -- cur %d", id, selectedId));
			// A repeat tap on the selected tab does nothing. The menu button is exempt, so it can
			// always open the menu.
			if (id == selectedId && id != menuItem.getId())
				return;

			AppLog.debug("suyu", String.format("------ CurId %d, LastId %d", selectedId, lastClickedId));

			// Highlights lastClickedId rather than id. When the menu is tapped, the previous tab
			// therefore stays highlighted.
			highlightItem(lastClickedId);// 点击后设置高亮
			
			if (id == docItem.getId())
			{ // 文档
				// Each tab reports its own event name to Statistics, and the book tab reports
				// none.
				Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "DOC_BUTTON");
				(((LocalModule) AppCore.getInstance().getModule("local"))).show();
			}
			else if (id == menuItem.getId())
			{
				// The menu button hides itself while the menu is open. restoreState, or closing
				// the menu through a key press, shows it again.
				menuItem.setVisibility(View.INVISIBLE);
				((HomeLayoutImpl) homeLayout).showMenu();
			}
			else if (id == bookItem.getId())
			{ // 书架
				((MiguModule) AppCore.getInstance().getModule("migu")).show();
			}
			else if (id == accountItem.getId())
			{// 我的
				((ZalteroAccountModule) AppCore.getInstance().getModule("foxitaccount")).show();
				Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "MINE_BUTTON");
			}
			else if (id == applicationItem.getId())
			{// 应用
				((ApplicationModule) AppCore.getInstance().getModule("application")).show();
				Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "MAINTAP_APP_CLICK");
			}
			else if (id == cloudItem.getId())
			{ // 云文档
				((CloudFileBrowser) AppCore.getInstance().getModule("zaltero_cloud")).show();
				Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "MAINTAP_CLOUDDOC_CLICK");
			}
		}
	};
	
	/**
	 * Redraws every tab. The tab whose id equals curItemId gets its on icon and blue text, and all
	 * others get their off icon and grey text. The menu button is left untouched.
	 */
	private void highlightItem(int curItemId)
	{
		// Writing selectedId here is what makes clickListener ignore repeat taps on this tab.
		selectedId = curItemId;

		ImageView docIcon = (ImageView) docItem.findViewById(R.id.sohu_item_doc_iv);
		TextView docTv = (TextView) docItem.findViewById(R.id.sohu_item_doc_tv);
		if (docItem.getId() == curItemId)
		{
			docIcon.setImageResource(R.drawable._72000_newlogin_bottom_document_on);
			docTv.setTextColor(AppResource.getColor("ui_color_blue_ff3399ff", R.color.ui_color_blue_ff3399ff));
		}
		else
		{
			docIcon.setImageResource(R.drawable._72000_newlogin_bottom_document_off);
			docTv.setTextColor(AppResource.getColor("ui_color_grey_ff808080", R.color.ui_color_grey_ff808080));
		}

		ImageView newsIcon = (ImageView) newsItem.findViewById(R.id.sohu_item_news_iv);
		TextView newsTv = (TextView) newsItem.findViewById(R.id.sohu_item_news_tv);

		if (newsItem.getId() == curItemId)
		{
			newsIcon.setImageResource(R.drawable.sohu_news_p);
			newsTv.setTextColor(AppResource.getColor("ui_color_blue_ff3399ff", R.color.ui_color_blue_ff3399ff));
		}
		else
		{
			// The news red dot shows only while the tab is not selected. Selecting the tab shows
			// the pressed icon, but newsHasRed itself is not cleared here.
			if (newsHasRed)
			{
				newsIcon.setImageResource(R.drawable.sohu_news_red);
			}
			else
			{
				newsIcon.setImageResource(R.drawable.sohu_news);
			}
			newsTv.setTextColor(AppResource.getColor("ui_color_grey_ff808080", R.color.ui_color_grey_ff808080));
		}

		ImageView bookIcon = (ImageView) bookItem.findViewById(R.id.sohu_item_book_iv);
		TextView bookTv = (TextView) bookItem.findViewById(R.id.sohu_item_book_tv);
		if (bookItem.getId() == curItemId)
		{
			bookIcon.setImageResource(R.drawable.sohu_book_p);
			bookTv.setTextColor(AppResource.getColor("ui_color_blue_ff3399ff", R.color.ui_color_blue_ff3399ff));
		}
		else
		{
			bookIcon.setImageResource(R.drawable.sohu_book);
			bookTv.setTextColor(AppResource.getColor("ui_color_grey_ff808080", R.color.ui_color_grey_ff808080));
		}
		
		ImageView cloudIcon = (ImageView) cloudItem.findViewById(R.id.sohu_item_fxnet_cloud_iv);
		TextView cloudTv = (TextView) cloudItem.findViewById(R.id.sohu_item_fxnet_cloud_tv);
		if (cloudItem.getId() == curItemId)
		{
			cloudIcon.setImageResource(R.drawable._82000_bottom_cloud_on_icon);
			cloudTv.setTextColor(AppResource.getColor("ui_color_blue_ff3399ff", R.color.ui_color_blue_ff3399ff));
		}
		else
		{
			cloudIcon.setImageResource(R.drawable._82000_bottom_cloud_off_icon);
			cloudTv.setTextColor(AppResource.getColor("ui_color_grey_ff808080", R.color.ui_color_grey_ff808080));
		}
		
		ImageView applicationIcon = (ImageView) applicationItem.findViewById(R.id.sohu_item_application_iv);
		TextView applicationTv = (TextView) applicationItem.findViewById(R.id.sohu_item_application_tv);

		// The application tab keeps its red-dot variant whether selected or not, driven by
		// hasAppRedDot.
		if (applicationItem.getId() == curItemId)
		{
			if (hasAppRedDot)
			{
				applicationIcon.setImageResource(R.drawable._72000_newlogin_bottom_application_on_red);
			}
			else
			{
				applicationIcon.setImageResource(R.drawable._72000_newlogin_bottom_application_on);
			}
			applicationTv.setTextColor(AppResource.getColor("ui_color_blue_ff3399ff", R.color.ui_color_blue_ff3399ff));
		}
		else
		{
			if (hasAppRedDot)
			{
				applicationIcon.setImageResource(R.drawable._72000_newlogin_bottom_application_off_red);
				applicationTv.setTextColor(AppResource.getColor("ui_color_grey_ff808080", R.color.ui_color_grey_ff808080));
			}
			else
			{
				applicationIcon.setImageResource(R.drawable._72000_newlogin_bottom_application_off);
				applicationTv.setTextColor(AppResource.getColor("ui_color_grey_ff808080", R.color.ui_color_grey_ff808080));
			}
		}

		ImageView accountIcon = (ImageView) accountItem.findViewById(R.id.sohu_item_account_iv);
		TextView accountTv = (TextView) accountItem.findViewById(R.id.sohu_item_account_tv);
		if (accountItem.getId() == curItemId)
		{
			accountIcon.setImageResource(R.drawable._72000_newlogin_bottom_mine_on);
			accountTv.setTextColor(AppResource.getColor("ui_color_blue_ff3399ff", R.color.ui_color_blue_ff3399ff));
		}
		else
		{
			accountIcon.setImageResource(R.drawable._72000_newlogin_bottom_mine_off);
			accountTv.setTextColor(AppResource.getColor("ui_color_grey_ff808080", R.color.ui_color_grey_ff808080));
		}
	}
	
	/**
	 * Does nothing when no dialog is set. The update task calls it when it fails before its result
	 * is posted.
	 */
	void dismissProgress()
	{
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	/**
	 * Starts the download from apkUrl. With no network it only shows a toast, on a non-Wi-Fi
	 * connection it waits for the user to confirm the Wi-Fi dialog, and on Wi-Fi it starts at
	 * once.
	 */
	private void promptInstallApk()
	{
		if (!AppCore.getInstance().isNetworkAvailable())
		{
			AppCore.getInstance().getToast().show(AppResource.getString("fx_string_net_error", R.string.fx_string_net_error));
			return;
		}
		if (!AppCore.getInstance().isWifiConnected())
		{
			UpdateDialogs.showWifiDialog(AppCore.getInstance().getHome().getActivity(), new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// apkUrl is read when the button is clicked, so the download uses whatever URL
					// is stored at that moment.
					ApkUtils.startUpdate(context, apkUrl);
				}
			});
		}
		else
		{
			ApkUtils.startUpdate(context, apkUrl);
		}
	}

	/**
	 * Installs an already downloaded package when it matches the server's MD5, and otherwise
	 * downloads again. A missing directory, file or server MD5, or any exception, also leads to
	 * promptInstallApk.
	 */
	private void handleUpdate(UpdateApkRes apk)
	{
		try
		{
			File apkDir = new File(ApkUpdateService.DOWNLOAD_DIR);
			if (!apkDir.exists())
			{
				promptInstallApk();
			}
			else
			{
				// The file name is the text after the last slash, so a/b/c.apk gives c.apk. A URL
				// with no slash gives the whole string, because lastIndexOf returns -1 and +1
				// makes the start 0.
				String urll = apkUrl.substring(apkUrl.lastIndexOf("/") + 1, apkUrl.length());
				File apkFile = new File(apkDir, urll);
				if (apkFile.exists())
				{
					// Only an exact string match between the computed MD5 and apk.getMd5Str()
					// opens the file. Any other value falls back to a fresh download.
					String md5 = ApkUtils.getFileMd5(apkFile);
					if (!StringUtil2.isEmpty(apk.getMd5Str()))
					{
						if (apk.getMd5Str().equals(md5))
						{
							ApkUpdateService.openApkFile(context, apkFile);
						}
						else
						{
							promptInstallApk();
						}
					}
					else
					{
						promptInstallApk();
					}
				}
				else
				{
					promptInstallApk();
				}
			}
		}
		catch (Exception e)
		{
			LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
			e.printStackTrace();
			promptInstallApk();
		}
	}
	
	/**
	 * The thread manager runs this task. run() asks the server and sends the outcome to
	 * resultHandler, whose handleMessage runs on the thread that built the task, here the one that
	 * ran initModules.
	 */
	class UpdateCheckTask extends Handler implements Runnable
	{
		/**
		 * The version values sent to the server, captured when the task is built.
		 */
		private String versionName;
		private int versionCode;

		public UpdateCheckTask(String version,int code)
		{
			this.versionName = version;
			this.versionCode = code;
		}

		Handler resultHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// what 0 carries an UpdateApkRes. Any other value, which run sets as -1, means the
				// check failed and shows a failure toast.
				if (msg.what == 0){
					final UpdateApkRes apk = (UpdateApkRes) msg.obj;
					if(apk != null)
					{
						// Only a strictly higher server versionCode offers an update. An equal or
						// lower code, or a null result, does nothing.
						if(AppCore.getInstance().getVersionCode() < apk.getVersionCode()){
							// OPTIONAL and FORCED differ only in the dialog shown. Both store
							// apkUrl first because handleUpdate reads that field, and an empty URL
							// shows an error toast instead of a dialog.
							if( ForceUpdateType.OPTIONAL == apk.getIsForceUpdate() ){
								apkUrl = apk.getDownurl();
								if( !StringUtil2.isEmpty(apkUrl)){
									UpdateDialogs.showOptionalUpdateDialog(AppCore.getInstance().getHome().getActivity(), apk.getUpdateLog(),
											new View.OnClickListener(){
										@Override
										public void onClick(View v)
										{
											handleUpdate(apk);
										}
									});
								}else{
									AppCore.getInstance().getToast().show(AppResource.getString("fx_string_apk_errror_url",R.string.fx_string_apk_errror_url));
								}
							}
							else if ( ForceUpdateType.FORCED == apk.getIsForceUpdate())
							{
								apkUrl = apk.getDownurl();
								if( !StringUtil2.isEmpty(apkUrl))
								{
									UpdateDialogs.showForcedUpdateDialog(AppCore.getInstance().getHome().getActivity(), apk.getUpdateLog(),
											new View.OnClickListener(){
										@Override
										public void onClick(View v)
										{
											handleUpdate(apk);
										}
									});
								}
								else
								{
									AppCore.getInstance().getToast().show(AppResource.getString("fx_string_apk_errror_url",R.string.fx_string_apk_errror_url));
								}
							}
							else
							{
								// Any other update type is reported as a failed update.
								AppCore.getInstance().getToast().show(AppCore.getInstance().getAppContext().getString(R.string.fx_string_apk_update_failed));
							}
						}
					}
				}
				else
				{
					AppCore.getInstance().getToast().show(AppCore.getInstance().getAppContext().getString(R.string.fx_string_apk_update_failed));
				}
			}
		};

		@Override
		public void run()
		{
			try
			{
				// msg is built outside the inner try, so every path ends with one message: what 0
				// with the parsed result, or -1 with null.
				Message msg = new Message();
				try
				{
					JSONObject json = new JSONObject();
					json.put("versionName", versionName);
					json.put("versionCode", versionCode);
					String result = HttpRequestUtil.post("fcp_update_apk", ConfigUtil.getValue("url_ip_protocol") 
							+ "://" + ConfigUtil.getValue("url_ip") + "/" + ConfigUtil.getValue("url_apk_version_path"), json.toString(), null);
					if (!AppUtil.isEmpty(result))
					{
						JSONObject j = (JSONObject) new JSONTokener(result).nextValue();
						// A null from JsonParser is handled like an empty reply, with what -1.
						UpdateApkRes apk = JsonParser.fromJson(result, UpdateApkRes.class);

						if (apk != null)
						{
							msg.what = 0;
							msg.obj =apk;
						}
						else
						{
							msg.what = -1;
							msg.obj = null;
						}

					}
					else
					{
						msg.what = -1;
						msg.obj = null;
					}

				}
				catch (Exception e)
				{
					LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
					e.printStackTrace();
					msg.what = -1;
					msg.obj = null;
				}
				// The dialogs and toasts are raised by resultHandler, not on this worker thread.
				resultHandler.sendMessage(msg);
			}
			catch (Exception e)
			{
				LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
				e.printStackTrace();
				// Reached only if building or sending the message, or the inner error handling,
				// throws. Then no result is shown and any progress dialog is dismissed.
				dismissProgress();
			}
		}
	}
	
	@Override
	public void setApplicationRedDot(Toggle toggle)
	{
		// Stores the toggle state, then redraws only the application tab. It uses lastClickedId,
		// not selectedId, to decide whether that tab counts as selected.
		if (toggle.getEnabled())
		{
			hasAppRedDot = true;
		}
		else
		{
			hasAppRedDot = false;
		}

		ImageView applicationIcon = (ImageView) applicationItem.findViewById(R.id.sohu_item_application_iv);
		TextView applicationTv = (TextView) applicationItem.findViewById(R.id.sohu_item_application_tv);

		if (applicationItem.getId() == lastClickedId)
		{
			if (toggle.getEnabled())
			{
				hasAppRedDot = true;
				applicationIcon.setImageResource(R.drawable._72000_newlogin_bottom_application_on_red);
				applicationTv.setTextColor(AppResource.getColor("ui_color_blue_ff3399ff", R.color.ui_color_blue_ff3399ff));
			}
			else
			{
				hasAppRedDot = false;
				applicationIcon.setImageResource(R.drawable._72000_newlogin_bottom_application_on);
				applicationTv.setTextColor(AppResource.getColor("ui_color_blue_ff3399ff", R.color.ui_color_blue_ff3399ff));
			}
		}
		else
		{
			if (hasAppRedDot)
			{
				applicationIcon.setImageResource(R.drawable._72000_newlogin_bottom_application_off_red);
				applicationTv.setTextColor(AppResource.getColor("ui_color_grey_ff808080", R.color.ui_color_grey_ff808080));
			}
			else
			{
				applicationIcon.setImageResource(R.drawable._72000_newlogin_bottom_application_off);
				applicationTv.setTextColor(AppResource.getColor("ui_color_grey_ff808080", R.color.ui_color_grey_ff808080));
			}
		}
	}

	private Handler handler = new Handler();

	/* ------------------------------------------------------------------------------------------
	 * The same host under the names the home modules use.
	 * ------------------------------------------------------------------------------------------ */

	public FragmentActivity getAttachedActivity() { return getActivity(); }

	public FragmentActivity getCurrentActivity() { return getActivity(); }

	public FragmentActivity getMainActivity() { return getActivity(); }

	public FragmentActivity getTopActivity() { return getActivity(); }

	public HomeModule getCurrentModule() { return getActiveModule(); }

	public HomeModule getCurrentHomeModule() { return getActiveModule(); }

	public HomeModule getCurrentFragment() { return getActiveModule(); }

	public HomeModule getCurrentBrowser() { return getActiveModule(); }

	public HomeModule getCurrentPage() { return getActiveModule(); }

	/**
	 * Unlike refresh and the tab listener, which use getModule, this looks up the local module
	 * with findModule and casts the result.
	 */
	public LocalModule getLocalModule() { return (LocalModule) AppCore.getInstance().findModule("local"); }

	public void showModule(HomeModule module) { setActiveModule(module); }

	public void switchToModule(HomeModule module) { setActiveModule(module); }

	public void showHomeModule(HomeModule module) { setActiveModule(module); }

	public void activateModule(HomeModule module) { setActiveModule(module); }

	public void activateHomeModule(HomeModule module) { setActiveModule(module); }

	public void setCurrentModule(HomeModule module) { setActiveModule(module); }

	/**
	 * These registration aliases behave exactly like addModule and removeModule, so registering
	 * the same module twice adds it twice.
	 */
	public boolean registerModule(HomeModule module) { return addModule(module); }

	public boolean registerHomeModule(HomeModule module) { return addModule(module); }

	public boolean unregisterModule(HomeModule module) { return removeModule(module); }

	public boolean unregisterHomeModule(HomeModule module) { return removeModule(module); }

	/**
	 * All of these go to the event list, so they share its no-duplicate rule.
	 */
	public boolean registerActivityListener(ActivityListener listener) { return addEventListener(listener); }

	public boolean unregisterActivityListener(ActivityListener listener) { return removeEventListener(listener); }

	public boolean addActivityListener(ActivityListener listener) { return addEventListener(listener); }

	public boolean removeActivityListener(ActivityListener listener) { return removeEventListener(listener); }

	public boolean registerKeyListener(ActivityListener listener) { return addEventListener(listener); }

	public boolean unregisterKeyListener(ActivityListener listener) { return removeEventListener(listener); }

	public boolean addListener(ActivityListener listener) { return addEventListener(listener); }

	public boolean removeListener(ActivityListener listener) { return removeEventListener(listener); }

	/**
	 * These overload by parameter type. A LifecycleListener goes to the toolbar list and an
	 * ActivityListener to the event list, so the static type at the call site picks the list.
	 */
	public boolean registerActivityListener(LifecycleListener listener) { return addToolbar(listener); }

	public boolean unregisterActivityListener(LifecycleListener listener) { return removeToolbar(listener); }

	public boolean registerLifecycleListener(LifecycleListener listener) { return addToolbar(listener); }

	public boolean unregisterLifecycleListener(LifecycleListener listener) { return removeToolbar(listener); }

	public boolean addLifecycleListener(LifecycleListener listener) { return addToolbar(listener); }

	public boolean removeLifecycleListener(LifecycleListener listener) { return removeToolbar(listener); }

	/** Opens the document in the reader. */
	public boolean openDocument(String path) { return openInReader(path); }

	/**
	 * Always passes false for forceReopen.
	 */
	public boolean openFile(String path) { return openInReader(path); }

	public boolean openDocument(String path, boolean reopen) { return openInReader(path, reopen); }

	public HomeLayoutHost getMainFrame() { return getHomeLayout(); }

	public HomeLayoutHost getHomeFrame() { return getHomeLayout(); }

	public HomeLayoutHost getFrame() { return getHomeLayout(); }

	/**
	 * Returns the whole home layout, not only the bottom bar.
	 */
	public HomeLayoutHost getTabBar() { return getHomeLayout(); }

	public HomePresenter getNavigator() { return this; }

	/** Back from a page without tabs: the page of the last chosen tab shows again. */
	public void goBack() { refresh(); }

	/**
	 * Same as goBack: it shows the module of the last chosen tab again and re-highlights that tab.
	 */
	public void refreshCurrentModule() { refresh(); }

	/** The menu of the tab bar was closed. */
	public void onPopViewHidden() { restoreState(); }

	/**
	 * No stack is popped. It only shows the last chosen tab's module again through refresh.
	 */
	public void popModule() { goBack(); }

	/** A file chosen in a list (e.g. the recent files) opens in the reader. */
	public boolean switchToPath(String path) { return openDocument(path); }
}
