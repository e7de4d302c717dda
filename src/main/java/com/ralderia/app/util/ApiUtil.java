/*
 * Builds request parameters for calls to the app's cloud service, tagging each request with
 * device, app version and distribution channel data, and pins HTTPS requests to a certificate file
 * kept on the device. buildRequestParams reads the package info and Build fields, caches them in
 * the static fields, adds the form parameters and headers, and for https URLs asks
 * createSslContext for a context that trusts only the stored certificate. Its three branches
 * (package info found, package info null, any exception) always add the same parameter and header
 * names, and only the first fills in the device and version values. getVipUrl picks a page by
 * channel, getCertExpiryDate reads the expiry of a certificate copy on external storage, and
 * createParams and getVipPageUrl only delegate.
 */
package com.ralderia.app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.ralderia.app.AppCore;
import com.ralderia.module.connectpdf.account.AccountPrefs;
import com.ralderia.config.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.xutils.http.RequestParams;

public class ApiUtil {
    /**
     * Both URLs are built once, when the class loads, from AppConfig.getCloudUrl(), so a later
     * change to that value does not reach them.
     */
    public static final String appDetailUrl = AppConfig.getCloudUrl() + "/appstore/app-detail";
    public static final String myAppsUrl = AppConfig.getCloudUrl() + "/api/appstore/app/my";

    /**
     * Last values read by buildRequestParams; they are null until that method has run the
     * package-info branch, and they keep their old values whenever the null or exception branch is
     * taken.
     */
    static String deviceModel;
    static String deviceManufacturer;
    static String appVersionName;
    static String appVersionCode;
    static String androidVersion;

    public static RequestParams buildRequestParams(String url) {

        RequestParams requestParams = new RequestParams(url);

        try {
            PackageManager pm = AppCore.getInstance().getAppContext().getPackageManager();
            // Only versionName and versionCode are read from the result, so the GET_ACTIVITIES
            // flag adds nothing that is used.
            PackageInfo pi = pm.getPackageInfo(AppCore.getInstance().getAppContext().getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                // A missing versionName is sent as the four-letter text "null", not as an empty
                // value.
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                appVersionName = versionName;
                appVersionCode = versionCode;
                // If reading these Build fields by reflection throws, the catch block sends blank
                // device and version values, but appVersionName and appVersionCode have already
                // been updated by then.
                Field modelField = Build.class.getDeclaredField("MODEL");
                modelField.setAccessible(true);
                Field manufacturerField = Build.class.getDeclaredField("MANUFACTURER");
                manufacturerField.setAccessible(true);
                deviceModel = modelField.get(Build.class).toString();
                deviceManufacturer = manufacturerField.get(Build.class).toString();
                androidVersion = Build.VERSION.RELEASE;

                requestParams.addParameter("model", deviceModel);
                requestParams.addParameter("manufacture", deviceManufacturer);
                // deviceUniqueId comes from AccountPrefs in every branch, so the server can still
                // identify the device when the other values are blank.
                requestParams.addParameter("deviceUniqueId", AccountPrefs.getDeviceId(AppCore.getInstance().getAppContext()));
                requestParams.addParameter("versionName", appVersionName);
                requestParams.addParameter("versionCode", appVersionCode);
                requestParams.addParameter("androidSystem", androidVersion);
                requestParams.addParameter("system", "Android");
                requestParams.addParameter("agent", AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext()));

                // Only URLs that begin with "https" get a socket factory, and only when
                // createSslContext returns a context; when the certificate file is missing or
                // setup fails, no factory is set.
                if (url.startsWith("https")) {
                    SSLContext sslContext = createSslContext(AppCore.getInstance().getAppContext());
                    if (sslContext != null) {
                        requestParams.setSslSocketFactory(sslContext.getSocketFactory());
                    }
                }

                requestParams.addHeader("User-agent", "Android");
                // The cookie repeats the channel value that is also sent as the agent parameter.
                requestParams.addHeader("Cookie", "product_name=Northwind_Reader_Lite_Android;agent=" + AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext()));
                requestParams.addHeader("Content-Type", "application/x-www-form-urlencoded");
            } else {
                requestParams.addParameter("model", "");
                requestParams.addParameter("manufacture", "");
                requestParams.addParameter("deviceUniqueId", AccountPrefs.getDeviceId(AppCore.getInstance().getAppContext()));
                requestParams.addParameter("versionName", "");
                requestParams.addParameter("versionCode", "");
                requestParams.addParameter("androidSystem", "");
                requestParams.addParameter("system", "Android");
                requestParams.addParameter("agent", AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext()));

                if (url.startsWith("https")) {
                    SSLContext sslContext = createSslContext(AppCore.getInstance().getAppContext());
                    if (sslContext != null) {
                        requestParams.setSslSocketFactory(sslContext.getSocketFactory());
                    }
                }

                requestParams.addHeader("User-agent", "Android");
                requestParams.addHeader("Cookie", "product_name=Northwind_Reader_Lite_Android;agent=" + AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext()));
                requestParams.addHeader("Content-Type", "application/x-www-form-urlencoded");
            }

        } catch (Exception e) {
            // Any exception from the block above ends up here, and the same fallback set of
            // parameters and headers is added; an exception thrown inside this block reaches the
            // caller.
            LogUtil.log("Exception", "报错啦1！！！" + e.getMessage());
            e.printStackTrace();

            requestParams.addParameter("model", "");
            requestParams.addParameter("manufacture", "");
            requestParams.addParameter("deviceUniqueId", AccountPrefs.getDeviceId(AppCore.getInstance().getAppContext()));
            requestParams.addParameter("versionName", "");
            requestParams.addParameter("versionCode", "");
            requestParams.addParameter("androidSystem", "");
            requestParams.addParameter("system", "Android");
            requestParams.addParameter("agent", AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext()));

            if (url.startsWith("https")) {
                SSLContext sslContext = createSslContext(AppCore.getInstance().getAppContext());
                if (sslContext != null) {
                    requestParams.setSslSocketFactory(sslContext.getSocketFactory());
                }
            }

            requestParams.addHeader("User-agent", "Android");
            requestParams.addHeader("Cookie", "product_name=Northwind_Reader_Lite_Android;agent=" + AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext()));
            requestParams.addHeader("Content-Type", "application/x-www-form-urlencoded");
        }

        return requestParams;
    }

    /**
     * The channel is compared by calling equals on a literal, so a null channel falls through to
     * the last branch. For example, channel "huawei" returns the huawei page with agent=huawei,
     * and "abc" returns the other-channel page with agent=abc.
     */
    public static String getVipUrl() {
        if("ydmm".equals(AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext()))) {
            return "http://203.0.113.10:8080/WebProject/northwind/toIndex?";
        }else if ("huawei".equals(AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext()))) {
            return "http://wap.northwind.example/vip?channel=huawei&agent=" + AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext());
        }else {
            return "http://wap.northwind.example/vip?channel=other&agent=" + AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext());
        }
    }

    /**
     * 创建带证书的SslContext对象
     */
    private static SSLContext createSslContext(Context context) {
        InputStream caInput = null;

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            File file = new File(context.getFilesDir(), "Northwind/crt/northwind-cer.cer");
            if(!file.exists()) {
                return null;
            }
            caInput = new FileInputStream(file);
            Certificate ca = cf.generateCertificate(caInput);
            // Logs the certificate's public key each time an HTTPS request is built.
            com.ralderia.app.util.LogUtil.d(ca.getPublicKey().toString());

            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null arguments creates an empty in-memory keystore, and it must be
            // initialised this way before setCertificateEntry can store the single entry under the
            // alias "ca".
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);

            tmf.init(keyStore);
            // The context uses the "TLSv1" protocol from the "AndroidOpenSSL" provider, with no
            // key managers, so no client certificate is presented; if that provider is
            // unavailable, getInstance throws and the method returns null.
            SSLContext sslContext = SSLContext.getInstance("TLSv1", "AndroidOpenSSL");
            sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());

            return sslContext;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (caInput != null) {
                    caInput.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return null;
    }

    /**
     * 获取服务器证书过期日期
     * @return 如果获取失败返回null， 否则返回证书的过期日期
     */
    public static Date getCertExpiryDate() {
        InputStream caInput = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            File file = new File(Environment.getExternalStorageDirectory() + "/Northwind/crt/northwind-cer.cer");
            if(!file.exists()) {
                return null;
            }
            caInput = new FileInputStream(file);
            X509Certificate ca = (X509Certificate)cf.generateCertificate(caInput);
            return ca.getNotAfter();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (caInput != null) {
                    caInput.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Alias that returns exactly what buildRequestParams builds for the same URL.
     */
    public static RequestParams createParams(String url) {
        return buildRequestParams(url);
    }

    public static String getVipPageUrl() {
        return getVipUrl();
    }
}
