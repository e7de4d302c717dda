/*
 * Connects the reader to the registration and document services. It fills request objects from the
 * device, the open document and the signed-in user, registers the client, and keeps the returned
 * credentials in preferences. The credentials are encrypted with the mobile device id as key.
 * registerClient posts the client JSON, parseClientInfo pulls appId and appCheck from the reply,
 * and saveCredentials stores them. loadCredentials and verifyCredentials later decrypt them with
 * the same device-id key, so that id must stay stable between calls. The fill methods read the app
 * id through loadCredentials, so they set a null appId until registration has stored one.
 */
package com.ralderia.module.connectpdf;

import android.app.Activity;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppNativeUtil;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.DeviceInfo;
import com.ralderia.app.util.HttpRequestUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.module.connectpdf.account.ZalteroAccountModule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ConnectPdfHelper {

    /**
     * Locale.getDefault().toString() gives forms such as "en_US" for both productLanguage and
     * locale.
     */
    public static void fillClientInfo(ClientInfo clientInfo) {
        clientInfo.type = "";
        clientInfo.mobileDeviceId = DeviceInfo.getMobileDeviceId(getCurrentActivity());
        clientInfo.deviceModel = DeviceInfo.getDeviceModel();
        clientInfo.deviceName = DeviceInfo.getDeviceName();
        clientInfo.mac = DeviceInfo.getMacAddress(getCurrentActivity());
        clientInfo.os = "Android";
        clientInfo.productName = "Acme Reader";
        clientInfo.productVendor = "Acme";
        clientInfo.productVersion = "8.2.0717";
        clientInfo.productLanguage = Locale.getDefault().toString();
        clientInfo.locale = Locale.getDefault().toString();
    }

    /**
     * createTime tries the creation date, then the modification date, then the current time in
     * UTC, and keeps the first non-empty value.
     */
    public static void fillUploadRequest(CpdfDocument doc, DM_Document document) {
        doc.appId = loadCredentials();
        doc.userId = ZalteroAccountModule.getInstance().getUserId();
        doc.createTime = document.getDocumentInfo().creationDate;
        if (AppUtil.isEmpty(doc.createTime)) {
            doc.createTime = document.getDocumentInfo().modDate;
        }
        if (AppUtil.isEmpty(doc.createTime)) {
            doc.createTime = AppUtil.formatTimeUtc(System.currentTimeMillis());
        }
        doc.docName = document.getDisplayFileName();
        doc.ownerId = Locale.getDefault().toString();
        doc.originalAuthor = document.getDocumentInfo().author;
        doc.originalFilename = document.getDisplayFileName();
        doc.docPath = document.getDocumentInfo().filePath;
        doc.docUri = "";
        doc.docPageCount = "" + document.getPageCount();
        doc.docSize = "" + document.getDocumentInfo().fileSize;
        doc.ownerId = Locale.getDefault().toString();
        doc.docPageCount = "" + document.getPageCount();
        doc.docSize = "" + document.getDocumentInfo().fileSize;
    }

    /**
     * Uses the same createTime fallback order as fillUploadRequest. The tag carries the default
     * locale string.
     */
    public static void fillDocumentRequest(DocumentVersionRequest request, DM_Document document) {
        request.appId = loadCredentials();
        request.userId = ZalteroAccountModule.getInstance().getUserId();
        request.createTime = document.getDocumentInfo().creationDate;
        if (AppUtil.isEmpty(request.createTime)) {
            request.createTime = document.getDocumentInfo().modDate;
        }
        if (AppUtil.isEmpty(request.createTime)) {
            request.createTime = AppUtil.formatTimeUtc(System.currentTimeMillis());
        }
        request.docName = document.getDisplayFileName();
        request.docPath = document.getDocumentInfo().filePath;
        request.docUri = "";
        request.pageCount = "" + document.getPageCount();
        request.docSize = "" + document.getDocumentInfo().fileSize;
        request.tag = Locale.getDefault().toString();
        request.pageCount = "" + document.getPageCount();
        request.docSize = "" + document.getDocumentInfo().fileSize;
    }

    /**
     * A null document is allowed: docName and docPath are then left as they were, while the other
     * fields are still set.
     */
    public static void fillDocumentSummary(CpdfLog docSummary, DM_Document document) {
        docSummary.appId = loadCredentials();
        docSummary.userId = ZalteroAccountModule.getInstance().getUserId();
        docSummary.startTime = AppUtil.formatTimeUtc(System.currentTimeMillis());
        if(null != document){
            docSummary.docName = document.getDisplayFileName();
            docSummary.docPath = document.getDocumentInfo().filePath;
        }
        docSummary.docUri = "";
        docSummary.sessionTime = Locale.getDefault().toString();
    }

    /**
     * Requests an app id for this client and stores it encrypted.
     */
    public static void registerClient(final ClientInfo clientInfo, final CTP_ToolHandler.ResultCallback callback, final ConnectPdfModule2.DocumentCallback documentCallback) {
        // Posts the client JSON and acts only on a non-empty reply. It then parses the reply,
        // stores the credentials and calls callback on the thread doing the request.
        // documentCallback is posted to the main handler and fires only if a document is open when
        // that task runs.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String response = HttpRequestUtil.post(clientInfo.getClientIdKey(), clientInfo.getClientId(), clientInfo.toJson(), null);
                if (!AppUtil.isEmpty(response)) {
                    parseClientInfo(response, clientInfo);
                    saveCredentials(clientInfo.appId, clientInfo.appCheck);
                    if (callback != null) {
                        callback.onResult();
                    }
                    AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if(null != AppCore.getInstance().getReadModule().getDocumentManager().getCurrentDocument() && null != documentCallback){
                                documentCallback.onDocumentReady(AppCore.getInstance().getReadModule().getDocumentManager().getCurrentDocument());
                            }
                        }
                    });
                }
            }
        };

        // On the network thread the work is handed to runInBackground. On any other thread it runs
        // synchronously on the caller.
        if(AppCore.getInstance().getThreadManager().isNetworkThread()){
            AppCore.getInstance().getThreadManager().runInBackground(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Expects {"ret":0,"data":[{"appId":...,"appCheck":...}]}. A non-zero ret leaves the fields
     * unchanged, and a malformed reply is logged without throwing.
     */
    public static void parseClientInfo(String response, ClientInfo clientInfo) {
        try {
            JSONObject json = (JSONObject) new JSONTokener(response).nextValue();
            int ret = json.getInt("ret");
            if(ret == 0) {
                JSONArray dataArray = json.getJSONArray("data");
                JSONObject dataObject = dataArray.getJSONObject(0);
                clientInfo.appId = dataObject.getString("appId");
                clientInfo.appCheck = dataObject.getString("appCheck");
            }
        } catch (Exception e) {
            LogUtil.error("Exception", "\u62a5\u9519\u55661\uff01\uff01\uff01" + e.getMessage());
            e.printStackTrace();
        }
    }

    public static void saveCredentials(String appId, String appCheck) {
        // The device id is the encryption seed, so values saved here can only be read back while
        // it returns the same id.
        String key = DeviceInfo.getMobileDeviceId(getCurrentActivity());
        String encryptedAppId = null;
        String encryptedCheck = null;
        try {
            encryptedAppId = CryptoUtil.encrypt(key, appId);
            encryptedCheck = CryptoUtil.encrypt(key, appCheck);
        } catch (Exception e) {
            LogUtil.error("Exception", "\u62a5\u9519\u55661\uff01\uff01\uff01" + e.getMessage());
            e.printStackTrace();
        }

        // If encryption failed, the values still null at that point are written anyway.
        AppCore.getInstance().getPreferences().putString(ConnectPdfConfig.getModuleName(), ConnectPdfConfig.appIdKey, encryptedAppId);
        AppCore.getInstance().getPreferences().putString(ConnectPdfConfig.getModuleName(), ConnectPdfConfig.signatureKey, encryptedCheck);
    }

    public static String loadCredentials() {
        String encryptedAppId = AppCore.getInstance().getPreferences().getString(ConnectPdfConfig.getModuleName(), ConnectPdfConfig.appIdKey, null);
        String key = DeviceInfo.getMobileDeviceId(getCurrentActivity());
        // Returns null when there is no stored value or no device id. A decryption failure also
        // returns null, after logging.
        if (null == encryptedAppId || null == key) {
            return null;
        }

        String appId = null;
        try {
            appId = CryptoUtil.decrypt(key, encryptedAppId);
        } catch (Exception e) {
            LogUtil.error("Exception", "\u62a5\u9519\u55661\uff01\uff01\uff01" + e.getMessage());
            e.printStackTrace();
        }
        return appId;
    }

    /**
     * Both stored values must exist and decrypt. The decrypted check value, the app id and the
     * embedded key string then go to AppNativeUtil.verifyRsaSign. clientInfo.appId is set only
     * when that call returns true.
     */
    public static boolean verifyCredentials(ClientInfo clientInfo) {
        String encryptedAppId = AppCore.getInstance().getPreferences().getString(ConnectPdfConfig.getModuleName(), ConnectPdfConfig.appIdKey, null);
        String encryptedSign = AppCore.getInstance().getPreferences().getString(ConnectPdfConfig.getModuleName(), ConnectPdfConfig.signatureKey, null);
        if (null == encryptedAppId || null == encryptedSign) {
            return false;
        }

        String key = DeviceInfo.getMobileDeviceId(getCurrentActivity());
        String appId = null;
        String sign = null;
        try {
            appId = CryptoUtil.decrypt(key, encryptedAppId);
            sign = CryptoUtil.decrypt(key, encryptedSign);
        } catch (Exception e) {
            LogUtil.error("Exception", "\u62a5\u9519\u55661\uff01\uff01\uff01" + e.getMessage());
            e.printStackTrace();
            return false;
        }

        boolean isValid = AppNativeUtil.verifyRsaSign(appId, sign, "AAAAgNNPpgSbUQwOMPkHGbApapNsQUgS0sPAaxejVQPqM2HXGtm7qDrccF9SFASc1gnC1+IX3kkmKJVlwSZdqvRq0fnQoUApecYu+GXWv0RNE/Z8NKB6SpXkH+FeVAiHCvHmhVfzpoSgLpr6fzhcaLMQL7lqx+r5S3yA+tEHcGzdpjmbAAAAARE=");
        if (isValid) {
            clientInfo.appId = appId;
        }
        return isValid;
    }

    /**
     * Returns the "time" string from the first data element when ret is 0. An empty reply, a
     * non-zero ret, a null time or a parse error all give null.
     */
    public static String fetchServerTime() {
        String url = ServiceConfig.getInstance().getUrl("fcp_server_time");
        String response = HttpRequestUtil.get("fcp_server_time", url, null);
        if (AppUtil.isEmpty(response)) {
            return null;
        }

        String serverTime = null;
        try {
            JSONObject json = (JSONObject) new JSONTokener(response).nextValue();
            int ret = json.getInt("ret");
            if(ret == 0) {
                JSONArray dataArray = null;
                if (!json.isNull("data")) {
                    dataArray = json.getJSONArray("data");
                }
                JSONObject dataObject = dataArray.getJSONObject(0);
                if (!dataObject.isNull("time")) {
                    serverTime = dataObject.getString("time");
                }
            }
        } catch (Exception e) {
            LogUtil.error("Exception", "\u62a5\u9519\u55661\uff01\uff01\uff01" + e.getMessage());
            e.printStackTrace();
        }
        return serverTime;
    }

    /**
     * A new SimpleDateFormat is made per call because that class is not thread-safe. The zone is
     * fixed to UTC, so the result does not depend on the device setting.
     */
    public static String getUtcTimestamp() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Prefers the reader frame's activity and falls back to the home module's.
     */
    public static Activity getCurrentActivity() {
        Activity activity = AppCore.getInstance().getReadModule().getMainFrame().getActivity();
        if (activity != null) {
            return activity;
        }

        return AppCore.getInstance().getHomeModule().getActivity();
    }
}
