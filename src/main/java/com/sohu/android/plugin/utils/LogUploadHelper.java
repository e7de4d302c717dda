/*
 * Builds query-string style log records and hands them to the log collector. Each upload joins a
 * shared prefix from buildLogParams (ids, platform, versions, channel, network, push pid,
 * timestamp) to an event-specific part with "&". Values are inserted as they are, without URL
 * encoding.
 */
package com.sohu.android.plugin.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.sohu.android.plugin.STeamerConfiguration;
import com.sohu.android.plugin.helper.PluginPreferences;
import com.sohu.android.plugin.keyvalue.KVManager;
import com.sohu.android.plugin.log.collector.api.LogInstance;

public class LogUploadHelper {

    @SuppressLint("DefaultLocale")
    public static void uploadPluginUpdateLog(Context context, String apkId, int versionFrom, int versionTo) {

        String format = "Type=steamer&" +
                "statType=upgrade&" +
                "objType=%s&" +
                "old-v=%d&" +
                "new-v=%d";

        // With apkId "demo", versionFrom 3 and versionTo 5 this gives
        // "Type=steamer&statType=upgrade&objType=demo&old-v=3&new-v=5".
        String content = String.format(format, apkId, versionFrom, versionTo);

        LogUploadHelper.uploadLog(context, apkId, 1, content);
    }

    public static void uploadPluginUpdateFailedInfo(Context context, String apkId, int versionFrom, int versionTo,
            String errorTitle) {

        String format = "Type=steamer&" +
                "statType=upgrade-f&" +
                "objType=%s&" +
                "old-v=%d&" +
                "new-v=%d&" +
                "errMsg=%s";

        // Same layout as the upgrade record, with statType upgrade-f and an added errMsg. A null
        // errorTitle is formatted as "null".
        String content = String.format(format, apkId, versionFrom, versionTo, errorTitle);

        LogUploadHelper.uploadLog(context, apkId, 1, content);
    }

    public static void uploadLog(Context context, String apkId, int logType, String content) {

        // Both upload methods use log type 1. The prefix is built fresh on each call, so t carries
        // the time of this call.
        LogInstance.getLogInstance(context).getLogCollect()
                .addLogAndPostNow(logType, buildLogParams(context, apkId).append("&").append(content).toString());
    }

    private static StringBuffer buildLogParams(Context context, String type) {

        StringBuffer params = new StringBuffer();

        // steamer id
        params.append("c=");
        // The key is derived from apkId, for example "demo.STeamerId"; if the lookup returns null,
        // StringBuffer.append writes "null".
        params.append(KVManager.getValueFromThisApp(context, type + ".STeamerId"));

        // 设备类型
        params.append("&p=");
        params.append("a");

        // 设备id
        params.append("&id=");
        params.append(PluginPreferences.getInstance(context).getSteamerId());

        // sdk-v is a fixed 32, not read from the device.
        int sdkVersion = 32;
        params.append("&sdk-v=");
        params.append(sdkVersion);

        // apk version
        params.append("&v=");
        params.append(getAppVersionName(context));

        // channel
        params.append("&channel=");
        params.append(STeamerConfiguration.getInstance().getChannelID());

        // network
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        int nettype = NetWorkUtils.getNetWorkType(cm);

        // 1: wifi, 2: 2g, 3: 3g, 4: 4g
        if (nettype == 1) {
            params.append("&net=wifi");
        } else if (nettype == 2) {
            params.append("&net=2g");
        } else if (nettype == 3) {
            params.append("&net=3g");
        } else if (nettype == 4) {
            params.append("&net=4g");
        }

        // push pid
        int userId = getPushPid(context);
        // u is sent only when a nonzero push pid was read from the manifest meta-data.
        if (userId != 0) {
            params.append("&u=");
            params.append(userId);
        }

        // time
        params.append("&t=");
        params.append(System.currentTimeMillis());

        return params;
    }

    private static String getAppVersionName(Context context) {

        String versionName = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty string is returned if the package info cannot be read.
        return versionName;
    }

    private static int getPushPid(Context context) {
        int pid = 0;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA);
            if (info != null && info.metaData != null) {
                // Bundle.getInt yields 0 when the key is absent or not an int, and buildLogParams
                // treats 0 as no pid.
                pid = info.metaData.getInt("SOHUPUSH_PID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pid;
    }
}
