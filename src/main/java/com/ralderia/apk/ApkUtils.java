/*
 * Static helpers for app updates. startUpdate starts ApkUpdateService with a URL once external
 * storage is mounted. Three once-a-day checks compare today's date with a date kept in app
 * preferences. getFileMd5 hashes a file. Each daily check writes today's date as it runs, so its
 * first call on a given day returns true and later calls that day return false.
 */
package com.ralderia.apk;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.LogUtil;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.sohu.snsbridge.StringUtil2;

public class ApkUtils {

    /**
     * 更新
     */
    public static void startUpdate(Context context, String url){

        String state = Environment.getExternalStorageState();
        // The service saves to external storage, so without a mounted card only a message is shown
        // and no service starts.
        if (state.equals(Environment.MEDIA_MOUNTED)) {

            Intent Intent = new Intent(context, ApkUpdateService.class);
            Intent.putExtra("url", url);
            // The passed context only builds the Intent; the service is started from the home
            // module's context.
            AppCore.getInstance().getHomeModule().getContext().startService(Intent);

        }else{
            AppCore.getInstance().getToast().showMessage(AppCore.getInstance().getAppContext().getString(R.string.fx_string_checksdk_not_exist));
        }
    }

    public static void downloadApk(Context context, String url) { startUpdate(context, url); }

    public static boolean isSupported() {
        return true;
    }


    /**
     * An empty stored date counts as a first run, so it returns true and stores today.
     */
    public static boolean shouldUpdateToday() {
        boolean userWillUpdate = false;
        // SimpleDateFormat uses the device's default time zone, so a new "day" begins at local
        // midnight.
        String currentShow = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String lastShow = AppCore.getInstance().getAppInfoPrefs().getUpdateCheckDate();

        if (!StringUtil2.isEmpty(lastShow)) {
            if (!currentShow.equals(lastShow)) {
                AppCore.getInstance().getAppInfoPrefs().setUpdateCheckDate(currentShow);
                userWillUpdate = true;
            }
        } else {
            AppCore.getInstance().getAppInfoPrefs().setUpdateCheckDate(currentShow);
            userWillUpdate = true;
        }
        return userWillUpdate;
    }

    /**
     * Same once-a-day pattern as shouldUpdateToday, kept under its own preference key so splash
     * and update checks don't interfere.
     */
    public static boolean shouldShowSplashAd() {
        LogUtil.log("fx_ad", "\u4fe1\u606f\u6d41\u65f6\u95f4\u6bd4\u8f83\u4e86\u4e00\u6b21\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014");
        boolean isNeedShow = false;
        String currentShow = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String lastShow = AppCore.getInstance().getAppInfoPrefs().getSplashAdDate();

        if (!StringUtil2.isBlank(lastShow)) {
            if (!currentShow.equals(lastShow)) {
                AppCore.getInstance().getAppInfoPrefs().setSplashAdDate(currentShow);
                isNeedShow = true;
            }
        } else {
            AppCore.getInstance().getAppInfoPrefs().setSplashAdDate(currentShow);
            isNeedShow = true;
        }
        return isNeedShow;
    }

    /**
     * Same pattern again with the banner key; one true result per local day.
     */
    public static boolean shouldShowBannerAd() {
        LogUtil.log("fx_ad", "\u4fe1\u606f\u6d41\u65f6\u95f4\u6bd4\u8f83\u4e86\u4e00\u6b21\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014");
        boolean isNeedShow = false;
        String currentTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String lastTime = AppCore.getInstance().getAppInfoPrefs().getBannerAdDate();

        if (!StringUtil2.isBlank(lastTime)) {
            if (!currentTime.equals(lastTime)) {
                AppCore.getInstance().getAppInfoPrefs().setBannerAdDate(currentTime);
                isNeedShow = true;
            }
        } else {
            AppCore.getInstance().getAppInfoPrefs().setBannerAdDate(currentTime);
            isNeedShow = true;
        }
        return isNeedShow;
    }

    /**
     * 获取MD5
     */
    public static String getFileMd5(File f) {
        String result = null;
        MappedByteBuffer byteBuffer = null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            FileChannel fc = in.getChannel();
            // Maps f.length() bytes from offset 0, so the whole file is hashed in one update call.
            byteBuffer = fc.map(FileChannel.MapMode.READ_ONLY, 0, f.length());
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(byteBuffer);
            // Signum 1 keeps the number positive, and %032x zero-pads, so a digest starting with a
            // zero byte still gives 32 hex digits.
            BigInteger bi = new BigInteger(1, md.digest());
            result = String.format("%032x", bi);

        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦getMd5ByFile！！！" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
}
