/*
 * Manages where a plugin's jar sits on disk and the marker files that record whether it is
 * installed, has a staged upgrade, or is waiting to be uninstalled. initPluginInfo has to run
 * first, because every other method reads pluginInfo. loadBuildInInfo reads version data from
 * bundled assets, and setupDeployDir picks the storage location and handles a pending uninstall.
 * installFromStream writes the live jar, or a staged upgrade jar once the plugin is inited and
 * installed, and upgradePlugin later promotes that staged jar. A receiver kills the process after
 * an update succeeds; in the main process it waits until the screen turns off.
 */
package com.sohu.android.plugin.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.sohu.android.plugin.content.PluginInfo;
import com.sohu.android.plugin.utils.FileUtils;
import com.sohu.android.plugin.utils.IOUtils;
import com.sohu.android.plugin.utils.ProcessUtils;
import com.sohu.android.plugin.utils.STeamerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PluginDeployer {
    
    protected Context context;
    protected boolean inited;
    protected PluginInfo pluginInfo;
    
    protected void initPluginInfo(String pluginName) {
        pluginInfo = new PluginInfo();
        pluginInfo.pluginName = pluginName;
        pluginInfo.dataDir = STeamerUtils.getSTeamerDir(context).getAbsolutePath() + File.separator
                + pluginName;
        if (SHPluginMananger.mananger != null) {
            // libraryDir is left unset when no manager instance exists.
            pluginInfo.libraryDir = pluginInfo.dataDir + File.separator + "lib/"
                    + SHPluginMananger.mananger.getCpuArch();
        }
    }
    
    protected void loadBuildInInfo() {
        Properties properties = new Properties();
        InputStream is = null;
        try {
            is = getPluginResource("deploy_plugin.properties");
            properties.load(is);
            // A missing or non-numeric property makes Integer.valueOf throw, and the catch below
            // logs it. Fields assigned before the failure keep their new values.
            pluginInfo.buildInVersion = Integer.valueOf(properties
                    .getProperty("deploy.plugin.version"));
            pluginInfo.buildInSplit = Integer.valueOf(properties
                    .getProperty("deploy.plugin.split"));
            // The build time is optional: if it is missing or empty, buildInBuildTime is not
            // touched.
            String buildTime = properties.getProperty("deploy.plugin.buildTime", null);
            if (!TextUtils.isEmpty(buildTime)) {
                pluginInfo.buildInBuildTime = Long.valueOf(buildTime);
            }
        } catch (Throwable t) {
            Log.w("SHPluginLoader",
                    "Plugin: " + pluginInfo.pluginName + " is not an build in plugin");
        } finally {
            IOUtils.closeQuietly(is);
        }
    }
    
    public InputStream getPluginResource(String path) throws IOException {
        // For example, the properties file is opened from the assets path
        // SHPlugins/<pluginName>/deploy_plugin.properties.
        return context.getAssets().open(
                "SHPlugins" + File.separator + pluginInfo.pluginName + File.separator + path);
    }
    
    protected void setupDeployDir() {
        // deployDir must be set before isInstalled is called below, because isInstalled looks
        // inside it.
        pluginInfo.deployDir = pluginInfo.dataDir;
        // The split count is raised to at least 4 and multiplied by 4 MiB: a split of 2 needs 16
        // MiB and a split of 6 needs 24 MiB.
        long size = 4 * Math.max(pluginInfo.buildInSplit, 4) * 1024 * 1024;
        // External storage is considered when the app is debuggable, or when the plugin is not yet
        // installed and internal free space is below the needed size.
        boolean forceStorage = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        boolean storageAvailable;
        if (forceStorage) {
            storageAvailable = true;
        } else if (!isInstalled() && FileUtils.getInternalAvailableSpace() < size) {
            storageAvailable = true;
        } else {
            storageAvailable = false;
        }
        // Even then, external storage is used only if it has more free space than the needed size
        // and its directory exists or can be created. Otherwise deployDir stays at dataDir.
        if (storageAvailable && FileUtils.getExternalAvailableSpace() > size) {
            File externalDir = STeamerUtils.getExternalSTeamerDir(context);
            if (externalDir.isDirectory() || externalDir.mkdirs()) {
                pluginInfo.deployDir = externalDir.getAbsolutePath() + File.separator
                        + pluginInfo.pluginName;
            }
        }
        pluginInfo.pluginFile = pluginInfo.deployDir + File.separator + "deploy_plugin_v2.jar";
        if (!TextUtils.isEmpty(pluginInfo.pluginName)) {
            cleanupStaleFiles();
        }
    }
    
    protected void upgradePlugin() {
        try {
            // A staged upgrade is applied only when both the jar and its .ok marker exist. After
            // installing, both are deleted; if anything throws, they are left in place.
            File upgradeOkFile = new File(pluginInfo.deployDir, "upgrade_plugin_v2.ok");
            File upgradeFile = new File(pluginInfo.deployDir, "upgrade_plugin_v2.jar");
            if (upgradeOkFile.exists() && upgradeFile.exists()) {
                InputStream upgrade = new FileInputStream(upgradeFile);
                installFromStream(upgrade);
                upgrade.close();
                upgradeOkFile.delete();
                upgradeFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The .ok marker is deleted before copying and created only after copying succeeds. A copy
     * that is interrupted therefore leaves no marker, so isInstalled or the upgrade check will not
     * accept the partly written jar.
     */
    protected synchronized void installFromStream(InputStream is) throws Exception {
        if (isInited() && isInstalled()) { // 升级
            File deployOkFile = new File(pluginInfo.deployDir, "upgrade_plugin_v2.ok");
            deployOkFile.delete();
            File outFile = new File(pluginInfo.deployDir, "upgrade_plugin_v2.jar");
            FileUtils.copyToFile(is, outFile);
            deployOkFile.createNewFile();
        } else {
            File pluginFile = new File(pluginInfo.pluginFile);
            File deployOkFile = new File(pluginInfo.deployDir, "deploy_plugin_v2.ok");
            deployOkFile.delete();
            FileUtils.copyToFile(is, pluginFile);
            onDeployed(pluginFile);
            deployOkFile.createNewFile();
        }
    }
    
    /**
     * Hook for subclasses. It runs after the jar is written but before the .ok marker is created,
     * so an exception here leaves the plugin not installed.
     */
    protected void onDeployed(File pluginFile) throws IOException {
        
    }
    
    public boolean isBuildIn() {
        return pluginInfo.buildInVersion > 0;
    }
    
    /**
     * Maps an index to two lowercase letters, where 97 is 'a': 0 gives "aa" and 27 gives "bb".
     */
    protected String indexToLetters(int index) {
        char[] chars = new char[2];
        chars[0] = (char) (index / 26 + 97);
        chars[1] = (char) (index % 26 + 97);
        return new String(chars);
    }
    
    public boolean isInstalled() {
        return new File(pluginInfo.deployDir, "deploy_plugin_v2.ok").exists()
                && new File(pluginInfo.deployDir, "deploy_plugin_v2.jar").exists();
    }
    
    public void uninstall() {
        // If the plugin is not inited, the deploy directory is deleted right away. Otherwise only
        // a marker is written, and cleanupStaleFiles acts on it during the next setupDeployDir.
        if (!isInited()) {
            FileUtils.deleteRecyle(new File(pluginInfo.deployDir));
        } else {
            File uninstallOkFile = new File(pluginInfo.deployDir, "uninstall_plugin.ok");
            try {
                uninstallOkFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    protected void cleanupStaleFiles() {
        File uninstallOkFile = new File(pluginInfo.deployDir, "uninstall_plugin.ok");
        if (uninstallOkFile.exists()) {
            // The directory is wiped unless a complete staged upgrade is present. In that case
            // only the uninstall marker is removed, so the upgrade survives.
            if (!new File(pluginInfo.deployDir, "upgrade_plugin_v2.jar").exists()
                    || !new File(pluginInfo.deployDir, "upgrade_plugin_v2.ok").exists()) {
                FileUtils.deleteRecyle(new File(pluginInfo.deployDir));
            } else {
                new File(pluginInfo.deployDir, "uninstall_plugin.ok").delete();
            }
        }
    }
    
    public boolean isInited() {
        return inited;
    }
    
    protected void registerUpdateReceiver() {
        IntentFilter updateIntentFilter = new IntentFilter(
                "com.sohu.steamer.action.UPDATE_SUCCESS");
        // only senders holding the app's own signature permission (the app itself) reach it
        context.registerReceiver(new UpdateReceiver(), updateIntentFilter,
                context.getPackageName() + ".permission.PLUGIN_UPDATE", null);
    }
    
    private class UpdateReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // The broadcast is acted on only when its pluginName extra matches this plugin.
            if ("com.sohu.steamer.action.UPDATE_SUCCESS".equals(intentAction)
                    && pluginInfo.pluginName.equals(intent.getStringExtra("pluginName"))) {
                ProcessUtils.init(PluginDeployer.this.context);
                // The main process registers this same receiver for screen-off, so it is killed
                // when the screen next goes off. Any other process is killed at once.
                if (ProcessUtils.isMainProcess()) {
                    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
                    PluginDeployer.this.context.registerReceiver(this, intentFilter);
                } else {
                    killApp();
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(intentAction)) {
                killApp();
            }
        }
        
        private void killApp() {
            Process.killProcess(Process.myPid());
        }
    }
    
}
