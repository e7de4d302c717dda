/*
 * Builds the URLs the upgrade flow loads and classifies app codes. The detail URLs append the
 * app_code, lang, return, access_token and fromClient parameters to the detail base URL, reading
 * the locale and the current access token at call time. The helpers recognise four app codes and
 * map them to path prefixes.
 */
package com.ralderia.iab.upgrade;

import com.ralderia.app.util.ApiUtil;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.TextBuilder;
import com.ralderia.module.connectpdf.ConnectPdfConfig;
import com.ralderia.module.connectpdf.account.ZalteroAccountModule;

import java.util.Random;

public class UrlBuilder {
    /**
     * Position 0 selects app_code MobilePDF and position 1 selects phantom_ga_business; the other
     * parameters match buildAppUrlForCode.
     */
    public static String buildAppUrl(int position) {
        TextBuilder builder = new TextBuilder();
        builder.appendText(ApiUtil.appDetailUrl);
        if (position == 0) {
            builder.appendText("?app_code=").appendText("MobilePDF");
        } else if (position == 1) {
            builder.appendText("?app_code=").appendText("phantom_ga_business");
        }
        builder.appendText("&lang=").appendText(ConnectPdfConfig.getLocaleTag());
        builder.appendText("&return=").appendText("zalteroAndroidWebIABClose");
        builder.appendText("&access_token=").appendText(ZalteroAccountModule.getInstance().getAccessToken());
        builder.appendText("&fromClient=").appendText("yes");
        return builder.toString();
    }
    public static String buildAppUrlForCode(String appCode) {
        // Only the exact prefix form "MobilePDF/" is stripped to "MobilePDF", so a value from
        // getAppPathPrefix can be passed in directly.
        if (appCode.equals("MobilePDF/")) {
            appCode = appCode.replaceAll("/","");
        }
        TextBuilder builder = new TextBuilder();
        builder.appendText(ApiUtil.appDetailUrl);
        builder.appendText("?app_code=").appendText(appCode);
        builder.appendText("&lang=").appendText(ConnectPdfConfig.getLocaleTag());
        builder.appendText("&return=").appendText("zalteroAndroidWebIABClose");
        builder.appendText("&access_token=").appendText(ZalteroAccountModule.getInstance().getAccessToken());
        builder.appendText("&fromClient=").appendText("yes");
        return builder.toString();
    }
    public static String buildAccessTokenUrl() {
        Random rand = new Random();
        // substring(2) drops the leading "0." from the float text, so 0.73125 gives time=73125; a
        // new Random is made on each call.
        return ApiUtil.myAppsUrl + "?access-token=" + ZalteroAccountModule.getInstance().getAccessToken() + "&time=" + String.valueOf(rand.nextFloat()).substring(2);
    }
    public static boolean isSupportedApp(String appCode) {
        // A null or empty code is unsupported; otherwise exactly four codes match.
        if (AppUtil.isEmpty(appCode)) return false;
        return appCode.equals("reader_android_ga") || appCode.equals("MobilePDF")
                || appCode.equals("phantom_ga_business") || appCode.equals("phantom_ga_business_org");
    }
    public static boolean isPhantomApp(String appCode) {
        if (AppUtil.isEmpty(appCode)) return false;
        // Accepts only the two phantom codes, which are a subset of the supported codes.
        return  appCode.equals("phantom_ga_business") || appCode.equals("phantom_ga_business_org");
    }
    public static String getAppPathPrefix(String appCode) {
        // Reader and MobilePDF codes map to "MobilePDF/", the phantom codes map to "PhantomPDF
        // Business/", and empty or unknown codes map to "".
        String prefix = "";
        if (AppUtil.isEmpty(appCode)) return prefix;
        if (appCode.equals("reader_android_ga") || appCode.equals("MobilePDF")) {
            prefix = "MobilePDF/";
        }
        if (appCode.equals("phantom_ga_business") || appCode.equals("phantom_ga_business_org")) {
            prefix = "PhantomPDF Business/";
        }
        return prefix;
    }
}
