/*
 * Installs and loads a hotfix package for the host app, reusing PluginDeployer's install steps
 * under the name "<package>.fix.patch". init runs until it succeeds once. It applies any upgrade
 * and unpacks the bundled package if needed, then copies a support jar from assets. It injects
 * that jar and then the patch into the app class loader through DexInjector. The patch is injected
 * only when the host versionCode, build uid, host uuid and build time in its
 * deploy_plugin.properties match the values passed to init; a host-version mismatch uninstalls it.
 * Synchronized methods serialize install and init on the singleton.
 */
package com.sohu.android.plugin.sohufix;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.sohu.android.plugin.crash.CrashReporter;
import com.sohu.android.plugin.exception.STeamerException;
import com.sohu.android.plugin.internal.PluginDeployer;
import com.sohu.android.plugin.utils.FileUtils;
import com.sohu.android.plugin.utils.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class SHPatchLoader extends PluginDeployer {

    private static SHPatchLoader instance;

    /**
     * The context from the first call is kept; contexts passed to later calls are ignored.
     */
    public static SHPatchLoader newInstance(final Context context) {
        if (instance == null) {
            synchronized (SHPatchLoader.class) {
                if (instance == null) {
                    instance = new SHPatchLoader(context);
                }
            }
        }

        return instance;
    }

    /**
     * buildTime, hostUuid and buildUid are set by init and compared in loadPatch against the
     * package's properties.
     */
    private long buildTime;

    private String hostUuid;

    private String buildUid;

    /**
     * Becomes true once an installed package with its marker file is found or written, so later
     * calls return early.
     */
    private boolean builtInInstalled;

    private SHPatchLoader(Context context) {
        this.context = context;
        initPluginInfo(this.context.getPackageName() + ".fix.patch");
        loadBuildInInfo();
        setupDeployDir();
    }

    public synchronized void init(String buildUid, String hostUuid, long buildTime) {
        try {
            // inited is set only from the checked loadPatch result, so an init that failed can run
            // again on a later call.
            if (isInited()) {
                return;
            }

            this.buildUid = buildUid;
            this.hostUuid = hostUuid;
            this.buildTime = buildTime;
            FileUtils.mkdirs(pluginInfo.dataDir);

            upgradePlugin();

            installBuildInPlugin();

            String ifSpecFile = null;

            try {
                File ifSpec = new File(pluginInfo.dataDir,
                        "sohu_spec.jar");
                // The asset is copied only when the jar is absent. A copy error ends init before
                // the update receiver is registered.
                if (!ifSpec.exists()) {
                    FileUtils.copyToFile(context.getAssets().open(
                                    "sohu_spec.png"),
                            ifSpec);
                }
                ifSpecFile = ifSpec.getAbsolutePath();
            } catch (IOException e) {
                Log.e("SHPatchLoader", "copy error sohu_spec.png");
                e.printStackTrace();
                return;
            }

            // The support jar is injected without checks. Only if that succeeds is the patch
            // loaded with checks, and that result becomes inited.
            if (loadPatch(false, ifSpecFile)) {
                Log.i("SHPatchLoader", "init ok");
                inited = loadPatch(true, pluginInfo.pluginFile);
            } else {
                Log.i("SHPatchLoader", "init failed");
            }
            // Registered whether or not the patch was loaded.
            registerUpdateReceiver();

        } catch (Throwable e) {
            // Any Throwable, including the STeamerException from installBuildInPlugin, is saved
            // here instead of reaching the caller.
            CrashReporter.saveError(e);
        }
    }

    /**
     * The marker file is created only after the copy and deploy finish. A failure partway leaves
     * no marker, so the next call deletes the partial files and installs again.
     */
    public synchronized void installBuildInPlugin() {
        final File pluginFile = new File(pluginInfo.pluginFile);
        final File installOk = new File(pluginInfo.deployDir, "deploy_plugin_v2.ok");

        // if it's not build-in plugin
        if (!isBuildIn()) {
            // Without a bundled package, this only records an install that already exists.
            if (builtInInstalled) {
                return;
            }

            if (installOk.exists() && pluginFile.exists()) {
                readDeployProperties();
                builtInInstalled = true;
            }

            return;
        }

        if (installOk.exists() && pluginFile.exists()) {
            readDeployProperties();
            builtInInstalled = true;
            return;
        }

        try {
            pluginFile.delete();
            installOk.delete();
            // The bundled package is stored in buildInSplit pieces whose resource names end in
            // indexToLetters(i); appending them in index order rebuilds the file.
            for (int i = 0; i < pluginInfo.buildInSplit; i++) {
                InputStream pluginPatch = getPluginResource("deploy_plugin.jet" + indexToLetters(i));
                FileUtils.copyToFile(pluginPatch, pluginFile, true);
                pluginPatch.close();
            }
            readDeployProperties();
            // onDeployed runs before the marker is written, so a failure here also leads to a full
            // reinstall next time.
            onDeployed(pluginFile);
            installOk.createNewFile();
            builtInInstalled = installOk.exists();
        } catch (final Exception e) {
            throw new STeamerException("Error when install build-in plugin. plugin name: "
                    + pluginInfo.pluginName, e);
        }
    }

    @Override
    protected void onDeployed(File pluginFile) throws IOException {
        // Removes the dex output and the optimized directory, so nothing produced from the
        // previous package is kept before the base deploy runs.
        String dexFilePath = pluginInfo.dataDir + File.separator + "deploy_plugin_v2.dex";

        File dexFile = new File(dexFilePath);
        dexFile.delete();

        FileUtils.deleteRecyle(new File(pluginInfo.dataDir, "sohufix_opt"));

        super.onDeployed(pluginFile);
    }

    /**
     * Returns true only after injection succeeds. Every failure is logged and returns false,
     * including a missing file and reflection errors.
     */
    public boolean loadPatch(boolean needCheck, String plugin){
        try{
            if (context == null || plugin == null) {
                Log.e("SHPatchLoader", "invalid param");
                return false;
            }

            if (!new File(plugin).exists()) {
                Log.e("SHPatchLoader", plugin + " is not exist");
                return false;
            }

            // Stays 0 when needCheck is false or the lookup fails. After a failed lookup the check
            // passes only if the package's hostVersion is also 0.
            int hostVerCode = 0;
            if(needCheck) {
                readDeployProperties();
                try {
                    hostVerCode = context.getPackageManager().getPackageInfo(
                            context.getPackageName(),
                            0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // With needCheck set, buildUid and hostUuid must be non-empty and equal to the
            // package's values. The app's buildTime must not be later than the package's: app 100
            // with package 120 passes, package 90 is rejected.
            if(!needCheck || hostVerCode == pluginInfo.hostVersion) {
               if(needCheck) {
                   if(TextUtils.isEmpty(buildUid) || !buildUid.equals(pluginInfo.buildUid)) {
                       Log.e("SHPatchLoader", "buildUid not match");
                       return false;
                   }

                   if(TextUtils.isEmpty(hostUuid) || !hostUuid.equals(pluginInfo.hostUuid)) {
                       Log.e("SHPatchLoader", "hostUuid not match");
                       return false;
                   }

                   if(buildTime > pluginInfo.buildTime){
                       Log.e("SHPatchLoader", "app buildTime > pluginInfo.buildTime");
                       return false;
                   }
               }
            } else {
                // A host version mismatch removes the installed package as well as refusing to
                // load it.
                uninstall();
                return false;
            }

            // The same directory that onDeployed and uninstall delete.
            File dataDir = new File(pluginInfo.dataDir,
                    "sohufix_opt");
            dataDir.mkdir();
            Log.d("SHPatchLoader", "loadPatch " + plugin);
            DexInjector.injectDex(plugin, dataDir.getAbsolutePath());

            return true;
        }catch (Exception e){
            Log.e("SHPatchLoader", "loadPatch " + plugin + " failed");
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Copies hostVer, buildUid, hostUuid and buildTime from the package's properties entry into
     * pluginInfo. Missing or empty keys keep their old values. A missing package or entry is only
     * logged.
     */
    private void readDeployProperties() {
        Properties properties = new Properties();
        ZipFile zipFile = null;
        InputStream in = null;
        try {
            zipFile = new ZipFile(pluginInfo.pluginFile);
            ZipEntry entry = zipFile.getEntry("deploy_plugin.properties");
            in = zipFile.getInputStream(entry);
            properties.load(in);

            String hostVer = properties.getProperty("deploy.plugin.hostVer",
                    null);
            if (!TextUtils.isEmpty(hostVer)) {
                // A non-numeric value throws NumberFormatException. The outer catch handles it, so
                // the keys after it are not read.
                pluginInfo.hostVersion = Integer.valueOf(hostVer);
            }

            String buildUid = properties.getProperty("deploy.plugin.buildUid",
                    null);
            if (!TextUtils.isEmpty(buildUid)) {
                pluginInfo.buildUid = buildUid;
            }

            String hostUuid = properties.getProperty("deploy.plugin.hostUuid",
                    null);
            if (!TextUtils.isEmpty(hostUuid)) {
                pluginInfo.hostUuid = hostUuid;
            }

            String buildTime = properties.getProperty("deploy.plugin.buildTime",
                    null);
            if (!TextUtils.isEmpty(buildTime)) {
                try{
                    pluginInfo.buildTime = Long.valueOf(buildTime);
                }catch (Exception e){
                    // a malformed build time is ignored
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.w("SHFixManager",
                    "Plugin: " + pluginInfo.pluginName
                            + "do not has plugin_deploy.properties");
        } finally {
            // Both are closed even when opening the zip or the entry failed part way.
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(zipFile);
        }
    }

    @Override
    public void uninstall() {
        super.uninstall();
        // Also deletes the optimized output, so a later install does not find files left from the
        // removed package.
        FileUtils.deleteRecyle(new File(pluginInfo.dataDir, "sohufix_opt"));
    }
}
