/*
 * Builds the version, product and locale strings this module attaches to its server traffic, and
 * holds the preference and table key names it shares with the helper. getLocaleTag() feeds the SDK
 * info string, the query string, the API path and the user agent. The user agent is built lazily
 * on the main thread and cached in a static field.
 */
package com.ralderia.module.connectpdf;

import android.webkit.WebView;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.SystemHelper;
import com.ralderia.app.util.TextBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ConnectPdfConfig {
    public static final String machineId = SystemHelper.getLocaleTag();

    /**
     * Null until initUserAgent() has run on the main thread.
     */
    public static String userAgent = null;

    public static final String CLIENT_PLATFORM = "android";

    /**
     * Preference keys, stored under the module name, for the encrypted app id and the encrypted
     * check value.
     */
    public static String appIdKey = "appID";
    public static String signatureKey = "signature";

    public static String tableName = "ctp_table_http_request";
    public static String urlColumnName = "ctp_table_column_name_url";
    public static String dataColumnName = "ctp_table_column_name_data";
    public static String everyTimeColumnName = "ctp_table_column_name_every_time";

    /**
     * Joins language and country with a dash: "en" and "US" give "en-US", and a locale without a
     * country gives "en-".
     */
    public static String getLocaleTag(){
        return AppCore.getInstance().getAppContext().getResources().getConfiguration().locale.getLanguage() + "-" + AppCore.getInstance().getAppContext().getResources().getConfiguration().locale.getCountry();
    }

    public static String getModuleName(){
        return "connectpdf";
    }

    public static String getSdkInfo(){
        TextBuilder textBuilder = new TextBuilder();
        textBuilder.appendText("al(").appendText(getLocaleTag()).appendText(");");
        textBuilder.appendText("cv(").appendText("2.0.0.0").appendText(");");
        textBuilder.appendText("an(").appendText("Acme Reader").appendText(");");
        textBuilder.appendText("av(").appendText("8.2.0717").appendText(")");
        return textBuilder.toString();
    }

    public static String getQueryParams(){
        TextBuilder textBuilder = new TextBuilder();
        textBuilder.appendText("al=").appendText(getLocaleTag());
        textBuilder.appendText("&cv=").appendText("2.0.0.0");
        String val = "Acme Reader";
        // URLEncoder turns spaces into "+", which is replaced by "%20" so the name also reads
        // correctly inside a path. If encoding fails, the raw name is kept.
        try {
            val = URLEncoder.encode("Acme Reader", "UTF-8");
            val = val.replace("+","%20");
        } catch (UnsupportedEncodingException e) {

        }
        textBuilder.appendText("&an=").appendText(val);
        textBuilder.appendText("&av=").appendText("8.2.0717");
        return textBuilder.toString();
    }

    public static String getApiUrl(){
        TextBuilder textBuilder = new TextBuilder();
        textBuilder.appendText("/").appendText("2.0.0.0");
        String val = "Acme Reader";
        try {
            val = URLEncoder.encode("Acme Reader", "UTF-8");
            val = val.replace("+","%20");
        } catch (UnsupportedEncodingException e) {

        }

        textBuilder.appendText("/").appendText(val);
        textBuilder.appendText("/").appendText("8.2.0717");
        textBuilder.appendText("/").appendText(getLocaleTag());
        textBuilder.appendText("/").appendText("cpdfApi.json");
        return textBuilder.toString();
    }

    public static String getLocaleCode(){
        return getLocaleTag();
    }

    /**
     * Must run on the main thread because it creates a WebView.
     */
    public static void initUserAgent() {
        WebView webView =  new WebView(AppCore.getInstance().getAppContext());
        String userAgentStr = webView.getSettings().getUserAgentString();
        if(!AppUtil.isEmpty(userAgentStr)) {
            // Cuts everything after the last ")", so "Mozilla/5.0 (Linux; Android 10; en-us;
            // Pixel) AppleWebKit/..." becomes "Mozilla/5.0 (Linux; Android 10; Pixel)" once the "
            // en-us;" token is also dropped. With no ")" at all, the string becomes empty.
            int lastIndex = userAgentStr.lastIndexOf(")");
            userAgentStr = userAgentStr.substring(0, lastIndex + 1);
            if(userAgentStr.contains(" " + getLocaleTag().toLowerCase() + ";")) {
                userAgentStr = userAgentStr.replace(" " + getLocaleTag().toLowerCase() + ";", "");
            }

            // Spaces in the app name become underscores so it stays a single product token.
            userAgent = "CPDF/2.0.0.0 " + userAgentStr + " " + "Acme Reader".replace(" ", "_") + "/8.2.0717";
        }
    }

    /**
     * On the first call this returns null and only schedules initUserAgent() on the main handler.
     * Later calls return the cached value once that task has run.
     */
    public static String getUserAgent() {
        if(AppUtil.isEmpty(userAgent)){
            AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    initUserAgent();
                }
            });
        }

        return userAgent;
    }
}
