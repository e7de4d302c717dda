/*
 * Checks for plugin updates, downloads them and installs them once a download finishes. One shared
 * instance listens for network changes and for download broadcasts, and runs delayed checks on the
 * plugin handler thread as message 1, whose object is a plugin name or null for all plugins.
 * requestUpdate and fetchUpdateInfo send each plugin's name and version to the update service. For
 * a normal update, collectUpdates enqueues downloads and records the host's depends list, target
 * version, download id and md5 in PluginPreferences. When a success broadcast arrives,
 * installDownloadedPlugin reads those records back, so the preferences link the download half to
 * the install half. Every step reports progress by calling notifyUpdateStateChanged with a numeric
 * state on each affected plugin loader.
 */
package com.sohu.android.plugin.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.sohu.android.plugin.STeamerConfiguration;
import com.sohu.android.plugin.content.PluginDeployInfo;
import com.sohu.android.plugin.download.DownloadManager;
import com.sohu.android.plugin.helper.PluginHostHelper;
import com.sohu.android.plugin.helper.PluginPreferences;
import com.sohu.android.plugin.keyvalue.KVManager;
import com.sohu.android.plugin.network.BaseHttpClient;
import com.sohu.android.plugin.network.PluginHttpClient;
import com.sohu.android.plugin.utils.LogUploadHelper;
import com.sohu.android.plugin.utils.NetWorkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginUpdateManager implements NetWorkMonitor.NetChangeListener {
    /**
     * Created on the first getInstance call; the same instance stays registered as the network
     * listener and owns the broadcast receiver.
     */
    private static PluginUpdateManager instance;
    private SHPluginMananger pluginManager;
    private PluginPreferences configStore;
    private Context context;
    private Handler handler;

    /**
     * Only the context from the first call is used; later calls get the existing instance whatever
     * context they pass.
     */
    public static PluginUpdateManager getInstance(Context context) {
        if (instance == null) {
            synchronized (PluginUpdateManager.class) {
                if (instance == null) {
                    instance = new PluginUpdateManager(context);
                }
            }
        }
        return instance;
    }

    private PluginUpdateManager(Context context) {
        // The receiver below is registered on this stored context, and the later getSystemService
        // calls also go through it.
        this.context = PluginHostHelper.getApplicationContext(context);
        pluginManager = SHPluginMananger.sharedInstance(context);
        configStore = PluginPreferences.getInstance(context);
        NetWorkMonitor.getInstance(context).addListener(this);
        // Checks run on the plugin handler thread's looper, not on the caller's thread, so network
        // and preference work never blocks the caller.
        handler = new Handler(PluginHandlerThread.handlerThread().getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message 1 is the only message this handler sends; its object is the plugin name,
                // or null to check every plugin.
                if(msg.what == 1) {
                    if(msg.obj != null) {
                        checkUpdateNow((String)msg.obj);
                    } else {
                        checkUpdateNow(null);
                    }
                }
            }
        };
        
        // Every action shares the "pluginupgrade" data scheme, so only intents whose data Uri uses
        // that scheme match; the rest of the Uri is the plugin name, matching the "pluginupgrade:"
        // tag set in collectUpdate.
        IntentFilter intentFilter = new IntentFilter("com.sohu.plugin.action.DOWNLOAD_SUCCESS");
        intentFilter.addAction("com.sohu.plugin.action.DOWNLOAD_START");
        intentFilter.addAction("com.sohu.plugin.action.DOWNLOAD_PROGRESS");
        intentFilter.addAction("com.sohu.plugin.action.DOWNLOAD_CLICK");
        intentFilter.addAction("com.sohu.plugin.action.DOWNLOAD_FAILED");
        intentFilter.addAction("com.sohu.plugin.action.DOWNLOAD_MOBILE");
        intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        intentFilter.addDataScheme("pluginupgrade");
        // On API 33 and above the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(updateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(updateReceiver, intentFilter);
        }
    }

    /**
     * Sends each download event to the plugin named in the intent's data Uri.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction().toString();
            // For a Uri such as "pluginupgrade:foo" the scheme-specific part is "foo", the host
            // plugin whose download was tagged.
            final String pluginName = intent.getData().getSchemeSpecificPart();
            SHPluginLoader runtimePlugin = SHPluginMananger.sharedInstance(context).loadPlugin(pluginName);
            if ("com.sohu.plugin.action.DOWNLOAD_FAILED".equals(action)) { // download plugin failed
                String errorCode = intent.getStringExtra("extra_download_err_code");
                // A missing or empty code falls back to "errCode:-1", so the failure report always
                // carries a code.
                errorCode = TextUtils.isEmpty(errorCode) ? "errCode:-1" : errorCode;
                reportUpdateFailure(pluginName, errorCode);
                // notify the plugins as failed
                Collection<String> plugins = configStore.getUpgradingDepends(pluginName);
                boolean isOOS = intent.getBooleanExtra("extra_download_out_of_space", false);
                // An out-of-space failure sends state 10 first, then the same state 5 as any other
                // failure.
                if(isOOS) {
                    notifyPluginsState(plugins, 10);
                }
                notifyPluginsState(plugins, 5);
            } else if ("com.sohu.plugin.action.DOWNLOAD_SUCCESS".equals(action)) { // install plugin after download completed
                // Installation is posted to the default plugin handler so the file work runs off
                // the receiver's thread. The record is cleared afterwards whether or not the
                // install worked, because installDownloadedPlugin catches its own exceptions.
                PluginHandlerThread.defaultHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        installDownloadedPlugin(pluginName);
                        clearDownloadRecord(pluginName);
                    }
                });
            } else if ("com.sohu.plugin.action.DOWNLOAD_PROGRESS".equals(action)) {
                // Total size is passed first, then progress; each defaults to 0 when the extra is
                // absent.
                runtimePlugin.onProgress(
                        intent.getLongExtra("extra_download_total", 0),
                        intent.getLongExtra("extra_download_progress", 0));
            } else if (Intent.ACTION_DATE_CHANGED.equals(action)) {
                onDateChanged();
            } else if ("com.sohu.plugin.action.DOWNLOAD_MOBILE".equals(action)) {
                runtimePlugin.notifyUpdateStateChanged(11);
            }
        }

    };
    
    @Override
    public void onNetChanged(int netType, int oldNetType) {
        // Any positive network type starts a check after the 5 second minimum; zero or negative
        // types are ignored.
        if(netType > 0) {
            checkUpdate();
        }
    }

    /**
     * Stores the next due time as now plus the interval, for all plugins when the name is empty,
     * otherwise for that plugin, and then schedules a check. For example, saveCheckTime(12 hours,
     * null) at time T stores T+12h, and scheduleUpdateCheck then computes a delay of about 12
     * hours.
     */
    private void saveCheckTime(long intervalTime, String pluginName) {
        if(TextUtils.isEmpty(pluginName)) {
            configStore.edit().setUpdateTime(System.currentTimeMillis() + intervalTime).apply();
        } else {
            configStore.edit().setUpdateTimeOf(pluginName, System.currentTimeMillis() + intervalTime).apply();
        }
        checkPluginUpdate(pluginName);
    }
    
    /**
     * Checks all plugins, no sooner than 5 seconds from now.
     */
    public void checkUpdate() {
        checkUpdateDelayed(5000);
    }
    
    public void checkUpdateDelayed(long minDelay) {
        scheduleUpdateCheck(null, minDelay);
    }
    
    public void checkPluginUpdate(String pluginName) {
        scheduleUpdateCheck(pluginName, 5000);
    }
    
    /**
     * Returns without scheduling anything when automatic upgrade checks are turned off.
     */
    public void scheduleUpdateCheck(String pluginName, long minDelay) {
        if(!STeamerConfiguration.getInstance().isCheckUpgradeAuto()) {
            return;
        }
        // 如果插件已卸载，则只更新该插件
        if(!TextUtils.isEmpty(pluginName) && pluginManager.getAllPlugins().contains(pluginName)) {
            // A name found in getAllPlugins is folded into the all-plugins check, so only names
            // outside that collection keep their own timer and message.
            pluginName = null;
        }
        // Drops any pending check with the same object before queuing a new one, so repeated calls
        // leave a single pending check.
        handler.removeMessages(1, pluginName);
        long triggerTime;
        if(TextUtils.isEmpty(pluginName)) {
            long nextTime = configStore.getUpdateTime();
            // The delay is the time left until the stored due time, but never less than minDelay.
            // Due in 3 hours with minDelay 5000 gives 3 hours; due one hour ago gives -1 hour
            // against 5000, so 5 seconds.
            triggerTime = Math.max(nextTime - System.currentTimeMillis(), minDelay);
        } else {
            long interval = configStore.getUpdateTimeOf(pluginName);
            triggerTime = Math.max(interval - System.currentTimeMillis(), minDelay);
        }
        handler.sendMessageDelayed(handler.obtainMessage(1, pluginName), triggerTime);
    }
    
    /**
     * A date change checks all plugins at once and ignores the stored due time.
     */
    public void onDateChanged() {
        checkUpdateNow(null);
    }

    /**
     * An immediate check never allows downloads over mobile data.
     */
    public void checkUpdateNow(String pluginName) {
        requestUpdate(pluginName, false);
    }

    /**
     * Only asks the service for update info and passes it to the listener on the UI thread;
     * nothing is downloaded here. The listener always gets a call, with null when there is no
     * network or the request fails. Named plugins have their due time moved 24 hours ahead; an
     * empty or null list means all plugins and saves no time.
     */
    public void fetchUpdateInfo(Collection<String> plugins, final SHPluginMananger.LoadPluginInfoListener listener) {
        if(plugins == null || plugins.isEmpty()) {
            plugins = pluginManager.getAllPlugins();
        } else {
            for(String plugin : plugins) {
                saveCheckTime(24 * 3600 * 1000, plugin);
            }
        }
        // plugins is reassigned above, so the anonymous callbacks need this unchanged copy to
        // capture.
        final Collection<String> pluginNames = plugins; 
        ConnectivityManager connManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        int netType = NetWorkUtils.getNetWorkType(connManager);
        // A type of zero or less counts as no connection: state 3 goes to every plugin, and the
        // listener gets null.
        if(netType <= 0) {
            notifyPluginsState(plugins, 3);
            PluginHandlerThread.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    listener.onPluginInfoLoaded(null);
                }
            });
            return;
        }
        // Builds the request body with one object per non-empty name. If a JSONException occurs,
        // the object is still added with the fields set so far.
        JSONArray checkArray = new JSONArray();
        JSONObject jsonObject = null;
        for(String pluginName : plugins) {
            if(TextUtils.isEmpty(pluginName)) {
                continue;
            }
            jsonObject = new JSONObject();
            try {
                SHPluginLoader runtimePlugin = pluginManager.loadPlugin(pluginName);
                jsonObject.put("pluginName", pluginName);
                // The higher of the current and installed versions is reported, so a version that
                // is installed but not yet active is not offered again. Current 5 and installed 7
                // reports 7.
                int pluginVersion = Math.max(runtimePlugin.getCurrentVersion(), runtimePlugin.getInstalledVersion());
                jsonObject.put("pluginVer", pluginVersion);
                jsonObject.put("pluginId", KVManager.getValueFromThisApp(this.context, pluginName + ".STeamerId"));
                if(pluginManager.isSteamerLibAvailable()) {
                    jsonObject.put("pluginUUID", runtimePlugin.getPluginInfo().pluginUUID);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            checkArray.put(jsonObject);
        }
        BaseHttpClient.HttpSuccessCallBack<PluginHttpClient.PluginUpdateInfo[]> successCallBack
        = new BaseHttpClient.HttpSuccessCallBack<PluginHttpClient.PluginUpdateInfo[]>() {

            @Override
            public void onResponse(URL requestUrl, PluginHttpClient.PluginUpdateInfo[] responseObject) {
                handleUpdateInfo(requestUrl, (PluginHttpClient.PluginUpdateInfo[]) responseObject);
            }
            
            public void handleUpdateInfo(URL requestUrl, final PluginHttpClient.PluginUpdateInfo[] pluginDeployInfos) {
                // Stores each returned entry on its plugin's loader, then hands the same array to
                // the listener on the UI thread.
                for(PluginHttpClient.PluginUpdateInfo pluginUpdateInfo : pluginDeployInfos) {
                    SHPluginLoader runtimePlugin = pluginManager.loadPlugin(pluginUpdateInfo.pluginName);
                    runtimePlugin.setPluginUpdateInfo((PluginDeployInfo) pluginUpdateInfo);
                }
                PluginHandlerThread.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPluginInfoLoaded((PluginDeployInfo[]) pluginDeployInfos);
                    }
                });
            }
        };
        BaseHttpClient.HttpErrorCallBack errorCallBack = new BaseHttpClient.HttpErrorCallBack() {
            @Override
            public void onException(URL requestUrl, Exception e) {
                // On any request failure, every requested plugin gets state 3 and the listener
                // gets null.
                notifyPluginsState(pluginNames, 3);
                PluginHandlerThread.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPluginInfoLoaded(null);
                    }
                });
            }
        };

        PluginHttpClient.defaultClient().getAllPluginUpdateInfo(this.context, checkArray,
                32,
                successCallBack, errorCallBack);
    }

    /**
     * Enqueues downloads for update info the caller already holds. Names are gathered first, so a
     * failure can mark every given plugin with state 3. On success only the plugins actually
     * queued get state 2, and plugins already up to date get no call.
     */
    public void applyUpdates(PluginHttpClient.PluginUpdateInfo[] updateInfos,
            boolean usingMobile) {
        List<String> plugins = new ArrayList<String>();
        for(PluginHttpClient.PluginUpdateInfo pluginUpdateInfo : updateInfos) {
            plugins.add(pluginUpdateInfo.pluginName);
        }
        try {
            List<String> needUpdatePlugins = collectUpdates(updateInfos, false, usingMobile);
            notifyPluginsState(needUpdatePlugins, 2);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SHPlugin", "update error");
            notifyPluginsState(plugins, 3);
        }
    }
    
    /**
     * 主动获取更新数据，并下载更新安装包
     */
    public void requestUpdate(final String pluginName, final boolean usingMobile) {
        if(!STeamerConfiguration.getInstance().isCheckUpgradeAuto()) {
            checkPluginUpdate(pluginName);
            return;
        }
        // 单个插件更新
        final Collection<String> plugins;
        // A named plugin is checked alone; an empty name checks every plugin.
        if(!TextUtils.isEmpty(pluginName)) {
            plugins = new ArrayList<String>();
            plugins.add(pluginName);
        } else {
        	plugins = pluginManager.getAllPlugins();
        }
        ConnectivityManager connManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        int netType = NetWorkUtils.getNetWorkType(connManager);
        // With no connection, state 3 goes out before any due time is saved or request is built.
        if(netType <= 0) {
            notifyPluginsState(plugins, 3);
            return;
        }
        
        // Moves the next due time 24 hours ahead before the request; the failure paths below
        // shorten it to 12 hours.
        saveCheckTime(24 * 3600 * 1000, pluginName);
        JSONArray checkArray = new JSONArray();
        JSONObject jsonObject = null;
        for(String name : plugins) {
            if(TextUtils.isEmpty(name)) {
                continue;
            }
            jsonObject = new JSONObject();
            try {
                SHPluginLoader runtimePlugin = pluginManager.loadPlugin(name);
                jsonObject.put("pluginName", name);
                int pluginVersion = Math.max(runtimePlugin.getCurrentVersion(), runtimePlugin.getInstalledVersion());
                jsonObject.put("pluginVer", pluginVersion);
                jsonObject.put("pluginId", KVManager.getValueFromThisApp(this.context, name + ".STeamerId"));
                if(pluginManager.isSteamerLibAvailable()) {
                    jsonObject.put("pluginUUID", runtimePlugin.getPluginInfo().pluginUUID);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            checkArray.put(jsonObject);
        }
        final Collection<String> pluginNames = plugins;
        BaseHttpClient.HttpSuccessCallBack<PluginHttpClient.PluginUpdateInfo[]> successCallBack
        = new BaseHttpClient.HttpSuccessCallBack<PluginHttpClient.PluginUpdateInfo[]>() {

            @Override
            public void onResponse(URL requestUrl, PluginHttpClient.PluginUpdateInfo[] responseObject) {
                handleUpdateInfo(requestUrl, (PluginHttpClient.PluginUpdateInfo[]) responseObject);
            }
            
            public void handleUpdateInfo(URL requestUrl, final PluginHttpClient.PluginUpdateInfo[] pluginDeployInfos) {
                try {
                    // collectUpdates enqueues the downloads and returns the dependency and host
                    // names queued, dependencies first.
                    List<String> needUpdatePlugins = collectUpdates(pluginDeployInfos, false, usingMobile);
                    // For an all-plugin check, or when the named plugin got nothing, every
                    // requested plugin gets state 8; otherwise only the queued plugins get state
                    // 2. Requesting "a" when "b" and "a" are queued sends 2 to both; requesting
                    // "a" when nothing is queued sends 8 to "a".
                    if(TextUtils.isEmpty(pluginName) || !needUpdatePlugins.contains(pluginName)) {
                        // 宿主更新,部分插件无更新
                        notifyPluginsState(pluginNames, 8);
                    } else {
                        // 正常更新
                        notifyPluginsState(needUpdatePlugins, 2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("SHPlugin", "update error");
                    // After a failed update the next check is due in 12 hours instead of 24.
                    saveCheckTime(12 * 3600 * 1000, pluginName);
                    notifyPluginsState(pluginNames, 3);
                }
            }
        };
        
        BaseHttpClient.HttpErrorCallBack errorCallBack = new BaseHttpClient.HttpErrorCallBack() {
            @Override
            public void onException(URL requestUrl, Exception e) {
                saveCheckTime(12 * 3600 * 1000, pluginName);
                notifyPluginsState(pluginNames, 3);
            }
        };

        PluginHttpClient.defaultClient().getAllPluginUpdateInfo(this.context, checkArray,
                32,
                successCallBack, errorCallBack);
        // Every requested plugin gets state 1 once the request has been handed to the client.
        notifyPluginsState(plugins, 1);
    }

    /**
     * Synchronized so two success broadcasts cannot install at the same time on this instance. The
     * depends list holds the dependencies before the host, as collectUpdate built it, so each
     * dependency is installed before the plugin that needs it.
     */
    private synchronized void installDownloadedPlugin(String pluginName) {
        Collection<String> dependsList = configStore.getUpgradingDepends(pluginName);

        try {
            notifyPluginsState(dependsList, 4);
            DownloadManager downloadManager = DownloadManager.getDownloadManager(context);
            
            // update lib in dependence first, host plugin latest 
            int oldVersion = pluginManager.loadPlugin(pluginName).getInstalledVersion();
            for(String dependPlugin : dependsList) {
                int pluginVersion = configStore.getPluginVersion(dependPlugin);
                // check ignore depends plugin to install 
                SHPluginLoader hostPlugin = pluginManager.loadPlugin(dependPlugin);
                // Installs only when the stored target version is newer. Target 9 with current 7
                // and installed 8 installs; target 8 is skipped as already present.
                if (pluginVersion > Math.max(hostPlugin.getCurrentVersion(), hostPlugin.getInstalledVersion())) {
                    long downloadId = configStore.getDownloadId(dependPlugin);
                    // A download id of 0 means no download was recorded. A missing id or file Uri
                    // throws FileNotFoundException, which the catch below turns into state 7 and a
                    // failure report.
                    if (downloadId != 0) {
                        Uri uri = downloadManager.getUriForDownloadedFile(downloadId);
                        if (uri != null) {
                            File patchFile;
                            // A ".patch" download is combined by applyPatch into a full package,
                            // using the md5 and file name saved in collectUpdate; any other
                            // download is already the full package.
                            if(uri.getPath().endsWith(".patch")) {
                                String newMd5 = configStore.getNewPluginMd5(dependPlugin);
                                String newFile = configStore.getNewPluginFile(dependPlugin);
                                patchFile = pluginManager.applyPatch(dependPlugin, uri.getPath(),
                                        newMd5, newFile);
                            } else {
                                patchFile = new File(uri.getPath());
                            }
                            FileInputStream inputStream = new FileInputStream(patchFile);
                            try {
                                pluginManager.installPlugin(dependPlugin, inputStream);
                                // The installed version is recorded only after installPlugin
                                // returns without an exception.
                                hostPlugin.setInstalledVersion(pluginVersion);
                            } catch (Exception e) {
                                throw e;
                            }
                            inputStream.close();
                        } else {
                            throw new FileNotFoundException("file local url null of plugin:" +
                                    dependPlugin);
                        }
                    } else {
                        throw new FileNotFoundException("download file id null of plugin:" + 
                                dependPlugin);
                    }
                }
            }

            int oldPluginVersion = oldVersion;
            int newHostVersion = configStore.getPluginVersion(pluginName);
            SHPluginLoader hostPlugin = pluginManager.loadPlugin(pluginName);
            // 上传更新数据
            LogUploadHelper.uploadPluginUpdateLog(context, pluginName,
                    oldPluginVersion, newHostVersion);
            hostPlugin.notifyUpdateStateChanged(6);
        } catch (Exception e) {
            e.printStackTrace();
            notifyPluginsState(dependsList, 7);
            reportUpdateFailure(pluginName, e.toString());
        }
    }

    /**
     * A null collection is ignored and empty names are skipped; each remaining plugin's loader
     * gets the state.
     */
    private void notifyPluginsState(Collection<String> pluginNames, int state) {
        if(pluginNames == null) {
            return;
        }
        for(String pluginName : pluginNames) {
            if(TextUtils.isEmpty(pluginName)) {
                continue;
            }
            SHPluginLoader runtimePlugin = pluginManager.loadPlugin(pluginName);
            runtimePlugin.notifyUpdateStateChanged(state);
        }
    }

    /**
     * Removes the depends list stored under the host plugin by collectUpdate.
     */
    private void clearDownloadRecord(String hostPlugin) {
        configStore.edit().setUpgradingDepends(hostPlugin, null);
    }

    /**
     * A rollback value of 0 means a normal update, handled by collectUpdate. Any other value
     * uninstalls a known plugin whose current version differs from its built-in version.
     */
    private List<String> collectUpdates(PluginHttpClient.PluginUpdateInfo[] pluginUpdateInfos, boolean isDependents, boolean usingMobile)
                    throws Exception {
        List<String> plugins = new LinkedList<>();
        List<String> updatingPlugins = new LinkedList<>();
        for (PluginHttpClient.PluginUpdateInfo info : pluginUpdateInfos) {
            if (info.rollback == 0) {
                plugins.addAll(collectUpdate(info, isDependents, usingMobile));
            } else {
                // plugin rollback
                if (pluginManager.getAllPlugins().contains(info.pluginName)) {
                    SHPluginLoader runtimePlugin = pluginManager.loadPlugin(info.pluginName);
                    if(runtimePlugin.getCurrentVersion() != runtimePlugin.getPluginInfo().buildInVersion) {
                        pluginManager.loadPlugin(info.pluginName).uninstall();
                        updatingPlugins.add(info.pluginName);
                    }
                }
            }
        }
        // Rolled-back plugins get state 6 only when nothing was queued for update in the same
        // batch. For example, one rollback plus one queued update sends no state 6.
        if(plugins.size() == 0 && updatingPlugins.size() > 0) {
            // plugin rollback
            notifyPluginsState(updatingPlugins, 6);
        }

        return plugins;
    }
    
    /**
     * Returns the names queued for download: dependencies from the recursive call first, then this
     * plugin. Nothing is queued when the device SDK is below minSdkVer or versionCode is not above
     * the current version.
     */
    private List<String> collectUpdate(PluginHttpClient.PluginUpdateInfo info, boolean isDependents, boolean usingMobile)
                    throws Exception {
        List<String> updatingPlugins = new LinkedList<>();
        SHPluginLoader runtimePlugin = pluginManager.loadPlugin(info.pluginName);
        runtimePlugin.getPluginInfo();
        
        DownloadManager downloadManager = DownloadManager.getDownloadManager(context);
        // check if the plugin can be updated
        if (info.minSdkVer > Build.VERSION.SDK_INT) {
            return updatingPlugins;
        }
        if(info.versionCode <= runtimePlugin.getCurrentVersion()) {
            return updatingPlugins;
        }

        if(!isDependents) {
            long oldFileSize = info.fileSize;
            DownloadManager.DownloadRequest request = downloadManager.getDownloadRequestOfUrl(info.url);
            if(request != null) {
                oldFileSize = request.getProgressInfo().downloadedSize;
            }

            if(info.depends != null) {
                for (PluginHttpClient.PluginUpdateInfo dependInfo : info.depends) {
                    DownloadManager.DownloadRequest dRequest = downloadManager.getDownloadRequestOfUrl(dependInfo.url);
                    if (dRequest != null) {
                        DownloadManager.DownloadProgressInfo progressInfo = dRequest.getProgressInfo();
                        if (progressInfo.totalSize > 0) {
                            oldFileSize = progressInfo.totalSize;
                            oldFileSize = progressInfo.downloadedSize;
                        } else {
                            oldFileSize = dependInfo.fileSize;
                        }
                    } else {
                        oldFileSize = dependInfo.fileSize;
                    }
                }
            }
        }
        // Dependencies are collected with isDependents true, so they are neither tagged nor given
        // their own depends list, and they come before the host in the returned list.
        if(info.depends != null) {
        	updatingPlugins.addAll(collectUpdates(info.depends, true, usingMobile));
        }
        updatingPlugins.add(info.pluginName);
        // usingMobile turns type 2 into 1, and more than one recorded failure for this version
        // turns any type except 3 into 2. For example, type 2 with usingMobile and two failures
        // becomes 1, then 2.
        int netType = info.netType;
        if(usingMobile && info.netType == 2) {
            netType = 1;
        }
        // after repeated failures the allowed network type is restricted
        if(netType != 3
                && configStore.getUpgradeFailedCount(info.pluginName, info.versionCode) > 1) {
            netType = 2; 
        }
        // 优先下载补丁包
        String upgradeUrl = TextUtils.isEmpty(info.patchUrl) ? info.url : info.patchUrl;
		// The expiry is 3 days in milliseconds (3 × 24 × 3600 × 1000).
		DownloadManager.DownloadRequest request = new DownloadManager.DownloadRequest(upgradeUrl)
				.setAllowedNetType(netType)
				.setUsingMobile(usingMobile)
				.setMd5(TextUtils.isEmpty(info.patchUrl) ? info.md5 : info.patchMd5)
				.setExpTime(3 * 24 * 3600 * 1000)
		        .setFileSize(info.fileSize);
        
    	PluginPreferences.Editor editor = configStore.edit();
        // Only the host download is tagged "pluginupgrade:" plus its name, which matches the
        // scheme the receiver filters on. Its depends list, which includes the host, is stored
        // under that name.
        if (!isDependents) {
        	request.setTag("pluginupgrade:" + info.pluginName);
        	editor.setUpgradingDepends(info.pluginName, updatingPlugins); 
        }
        // The md5 and new file name are stored only when both are present; installDownloadedPlugin
        // reads them back for applyPatch.
        if (!TextUtils.isEmpty(info.md5) && !TextUtils.isEmpty(info.newPluginFile)) {
            editor.setNewPluginMd5(info.pluginName, info.md5)
                    .setNewPluginFile(info.pluginName, info.newPluginFile);
        }
        // The download id and target version are saved in the same apply as the editor's earlier
        // changes, so installDownloadedPlugin later finds them together.
        final long downloadId = downloadManager.enqueue(request);

        editor.setDownloadId(info.pluginName, downloadId)
        .setPluginVersion(info.pluginName, info.versionCode)
        .apply(); 
        return updatingPlugins;
    }

    /**
     * Counts the failure against both the plugin and its target version, which collectUpdate reads
     * to restrict the network type. It then uploads the current and target versions with the error
     * code.
     */
    private void reportUpdateFailure(String pluginName, String errorCode) {
        int oldPluginVersion = pluginManager.loadPlugin(pluginName).getCurrentVersion();
        int newPluginVersion = configStore.getPluginVersion(pluginName);
        configStore.edit().incrementUpgradeFailedCount(pluginName, newPluginVersion).apply();
        LogUploadHelper.uploadPluginUpdateFailedInfo(context, pluginName, oldPluginVersion,
                newPluginVersion, errorCode);
    }
    
}
