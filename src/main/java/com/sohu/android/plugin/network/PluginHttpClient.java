/*
 * Fetches plugin upgrade descriptions from a remote endpoint and turns the JSON reply into
 * PluginUpdateInfo arrays. A lazily created singleton holds one HTTP client. It is an OkHttp
 * client when that library is on the classpath, taken from a configured factory or built with
 * 60-second timeouts; otherwise it is null and requests go through the inherited GET helper. Both
 * paths send the same device, host, network and plugin query parameters and report through the
 * success and error callbacks, with OkHttp calling back on its own threads. Parsing recurses
 * through each entry's depends array.
 */
package com.sohu.android.plugin.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.sohu.android.plugin.STeamerConfiguration;
import com.sohu.android.plugin.content.PluginDeployInfo;
import com.sohu.android.plugin.helper.PluginPreferences;
import com.sohu.android.plugin.internal.SHPluginMananger;
import com.sohu.android.plugin.utils.DeviceUUIDUtils;
import com.sohu.android.plugin.utils.MD5Utils;
import com.sohu.android.plugin.utils.NetWorkUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin Network Fetch
 */
public class PluginHttpClient extends BaseHttpClient {

    public static String productID;

    public static final String AES_KEY = "PLACEHOLDER_KEY_";

    /**
     * Set once by defaultClient and shared by every caller afterwards.
     */
    private static PluginHttpClient instance;

    /**
     * The second null check inside the class lock keeps two threads that both saw null from each
     * constructing a client.
     */
    public static PluginHttpClient defaultClient() {
        if (instance == null) {
            synchronized (PluginHttpClient.class) {
                if (instance == null) {
                    instance = new PluginHttpClient();
                }
            }
        }
        return instance;
    }

    /**
     * Holds either an OkHttpClient or null; null selects the inherited GET path in
     * getAllPluginUpdateInfo, and the cast to OkHttpClient happens only after the null check.
     */
    private Object okClient;
    private PluginHttpClient() {
        try {
            // Probes for OkHttp; if the class is missing, ClassNotFoundException leaves okClient
            // null instead of failing construction.
            Class.forName("okhttp3.OkHttpClient");
            // A factory configured on STeamerConfiguration takes precedence over the default
            // client with 60-second read and connect timeouts.
            STeamerConfiguration.OkHttpClientFactory<OkHttpClient> factory = STeamerConfiguration.getInstance().getOkHttpClientFactory();
            if(factory == null){
                okClient = new OkHttpClient.Builder()
                        .readTimeout(60, TimeUnit.SECONDS)
                        .connectTimeout(60, TimeUnit.SECONDS).build();
            }else{
                okClient = factory.getOkHttpClient();
            }

        } catch (ClassNotFoundException e) {
            okClient = null;
        }
    }

    /**
     * 获取对应的插件升级信息
     *
     * @param context         Context
     * @param pluginNameArray 对应的插件名字
     * @param callback        SuccessCallback
     * @param errorCallBack   ErrorCallback
     */
    public void getAllPluginUpdateInfo(Context context, JSONArray pluginNameArray, HttpSuccessCallBack<PluginUpdateInfo[]> callback, HttpErrorCallBack errorCallBack) {
        // Passes 0 as hostVersionCode, which ends up as the sdkVer query parameter.
        getAllPluginUpdateInfo(context, pluginNameArray, 0, callback, errorCallBack);
    }

    /**
     * One upgrade entry from the server reply; every instance is created as a PluginDeployInfo,
     * which getPluginUpdateInfoArray relies on when it casts.
     */
    public static class PluginUpdateInfo {

        /**
         * 插件名称
         */
        public String pluginName;

        /**
         * 最新版本
         */
        public int versionCode;

        /**
         * 最新版本对应的名称
         */
        public String versionName;

        /**
         * 当前版本支持最低的SDK版本
         */
        public int minSdkVer;

        /**
         * 网络类型
         */
        public int netType;

        /**
         * 升级URL
         */
        public String url;

        /**
         * plugin file Md5
         */
        public String md5;

        /**
         * 升级包文件大小
         */
        public long fileSize;

        /**
         * 新的插件文件
         */
        public String newPluginFile;

        public String patchMd5;

        /**
         * Non-zero means the entry carries only pluginName (and any depends); the version, URL and
         * hash fields then stay at their defaults.
         */
        public int rollback;

        public String patchUrl;

        /**
         * 插件依赖的插件
         */
        public PluginUpdateInfo[] depends;

        /**
         * Required keys throw JSONException when absent: pluginName always, plus verCode, netType,
         * minSdkVer, url and md5 when rollback is 0; the opt keys default to "" or 0. Example:
         * {"pluginName":"a","rollback":1} gives an entry with only pluginName and rollback 1 set.
         */
        public static PluginUpdateInfo getPluginUpdateInfo(JSONObject json) throws JSONException {
            PluginUpdateInfo updateInfo = new PluginDeployInfo();
            updateInfo.pluginName = json.getString("pluginName");
            updateInfo.rollback = json.optInt("rollback", 0);

            if (updateInfo.rollback == 0) {
                updateInfo.versionCode = json.getInt("verCode");
                updateInfo.netType = json.getInt("netType");
                updateInfo.versionName = json.optString("verName");
                updateInfo.minSdkVer = json.getInt("minSdkVer");
                updateInfo.url = json.getString("url");
                updateInfo.md5 = json.getString("md5");
                updateInfo.fileSize = json.optLong("fileSize");
                updateInfo.newPluginFile = json.optString("newPluginFile");
                updateInfo.patchMd5 = json.optString("patchMd5");
                updateInfo.patchUrl = json.optString("patchUrl");
            }

            // Dependencies go through the same parser, so each may carry its own depends array.
            if (json.has("depends")) {
                JSONArray dependsArray = json.getJSONArray("depends");
                updateInfo.depends = getPluginUpdateInfoArray(dependsArray);
            }

            return updateInfo;
        }

        /**
         * The result has the JSON array's length, so an empty array gives an empty result; one
         * malformed element throws and discards the whole array.
         */
        public static PluginUpdateInfo[] getPluginUpdateInfoArray(JSONArray jsonArray) throws JSONException {
            PluginDeployInfo[] pluginArray = new PluginDeployInfo[jsonArray.length()];
            int pluginCount = jsonArray.length();
            for (int i = 0; i < pluginCount; i++) {
                pluginArray[i] = (PluginDeployInfo) getPluginUpdateInfo(jsonArray.getJSONObject(i));
            }
            return pluginArray;
        }
    }


    /**
     * 获取所有插件的升级信息
     *
     * @param context         Context
     * @param pluginNameArray 获取额外的插件名字
     * @param hostVersionCode 版本号
     * @param callback        SuccessCallback
     * @param errorCallBack   ErrorCallback
     */
    public void getAllPluginUpdateInfo(Context context, JSONArray pluginNameArray, int hostVersionCode, HttpSuccessCallBack<PluginUpdateInfo[]> callback, HttpErrorCallBack errorCallBack) {

        // Sent as the "net" parameter so the server can see the current connection type.
        int netWorkType = NetWorkUtils.getNetWorkType((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));

        String cpuArch = SHPluginMananger.sharedInstance(context).getCpuArch();
        String gdid = null;

        // If hashing the device id fails, gdid stays null and the request is still sent.
        try {
            gdid = MD5Utils.md5(DeviceUUIDUtils.getGUDID(context));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The caller's value goes out as sdkVer; the app's real versionCode is sent separately as
        // hostVer.
        int sdkVer = hostVersionCode;

        if(okClient != null){
            // HttpUrl.Builder URL-encodes every value; "plugins" carries the JSON array text, e.g.
            // ["a","b"].
            HttpUrl.Builder iLoveOK  =  HttpUrl.parse("https://api.plugin-host.example/api/client/sdkupgrade.go").newBuilder()
                    .addQueryParameter("sid", PluginPreferences.getInstance(context).getSteamerId())
                    .addQueryParameter("gd", gdid)
                    .addQueryParameter("sdkVer", String.valueOf(sdkVer))
                    .addQueryParameter("pkg", context.getPackageName())
                    .addQueryParameter("net", String.valueOf(netWorkType))
                    .addQueryParameter("cpuArch", cpuArch)
                    .addQueryParameter("plugins", pluginNameArray.toString())
                    .addQueryParameter("cid", STeamerConfiguration.getInstance().getClientID());

            // hostVer is optional: if the package lookup fails, the parameter is left out and the
            // request continues.
            try{
                iLoveOK.addQueryParameter("hostVer", String.valueOf(context
                        .getPackageManager()
                        .getPackageInfo(
                                context.getPackageName(), 0).versionCode));
            }catch (Exception e){
                e.printStackTrace();
            }

            String channel = STeamerConfiguration.getInstance().getChannelID();
            // The channel is sent only when one is configured and non-empty.
            if(!TextUtils.isEmpty(channel)) {
                iLoveOK.addQueryParameter("channel", channel);
            }
            final  Request request = new Request.Builder()
                    .url(iLoveOK.toString())
                    .build();

            // Final copies let the anonymous OkHttp callback capture the caller's callbacks.
            final HttpSuccessCallBack callback0 = callback;
            final HttpErrorCallBack callback1 = errorCallBack;

            ((OkHttpClient)okClient).newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Network failures reach only the error callback; with no error callback they
                    // are dropped.
                    if (callback1 != null) {
                        callback1.onException(call.request().url().url(), e);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read only when a success callback exists. The HTTP status is not
                    // checked, so any body is parsed. A non-JSON body or a missing required key
                    // reaches the error callback as JSONException.
                    if (callback0 != null) {
                        JSONArray jsonArray = null;
                        try {
                            String json = response.body().string();
                            jsonArray = new JSONArray(json);
                            callback0.onResponse(call.request().url().url(),
                                    PluginUpdateInfo
                                            .getPluginUpdateInfoArray(jsonArray));
                        } catch (JSONException e1) {
                            if (callback1 != null) {
                                callback1.onException(call.request().url().url(), e1);
                            }
                        }
                    }
                }
            });

        }else{
            // Without OkHttp, the same parameters are added to the map from commonNameValuePairs
            // and sent through the inherited GET.
            Map<String, String> params = commonNameValuePairs();

            params.put("sid", PluginPreferences.getInstance(context).getSteamerId());
            params.put("gd", gdid);
            params.put("sdkVer", String.valueOf(sdkVer));
            params.put("pkg", context.getPackageName());
            params.put("net", String.valueOf(netWorkType));
            params.put("cpuArch", cpuArch);

            try{
                params.put("hostVer", String.valueOf(context
                        .getPackageManager()
                        .getPackageInfo(
                                context.getPackageName(), 0).versionCode));
            }catch (Exception e){
                e.printStackTrace();
            }

            String channel = STeamerConfiguration.getInstance().getChannelID();
            if(!TextUtils.isEmpty(channel)) {
                params.put("channel", channel);
            }
            params.put("plugins", pluginNameArray.toString());
            params.put("cid", STeamerConfiguration.getInstance().getClientID());

            GET("https://api.plugin-host.example/api/client/sdkupgrade.go", params, new HttpResponseMapper<PluginUpdateInfo[]>() {
                @Override
                public PluginUpdateInfo[] mapEntity(HttpURLConnection connection) throws Exception {
                    // Runs the connection's JSON array through the same parser as the OkHttp path.
                    return PluginUpdateInfo.getPluginUpdateInfoArray(getJsonArray(connection));
                }
            }, callback, errorCallBack);
        }
    }
}
