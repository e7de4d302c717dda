/*
 * Sends JSON HTTP requests for named API keys and returns the response body as text, reporting
 * status through an AppResult. The public get, post and put calls go through sendRequest. It
 * rejects an empty URL, checks that each parameter required for the key and method is in the query
 * string or JSON body, and compares any access token with the account's current token before
 * handing off to a per-method request helper. Those helpers build the connection with shared
 * headers and timeouts, read the body, and disconnect. After a keyed response, a server code of
 * 210007 or 100007 clears the stored account; delete bypasses all of these steps.
 */
package com.ralderia.app.util;

import com.ralderia.app.common.AppResult;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.logger.FileLogger;
import com.ralderia.module.connectpdf.ConnectPdfConfig;
import com.ralderia.module.connectpdf.account.ZalteroAccountModule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class HttpRequestUtil {
    /**
     * Rule tables for getRequiredParams, one per HTTP method. Each is built on first use and then
     * reused for the life of the process; a key mapped to null has no required parameters.
     */
    static HashMap<String, String[]> getParamRules;
    static HashMap<String, String[]> postParamRules;
    static HashMap<String, String[]> putParamRules;

    /**
     * Opens but does not yet connect a connection. Every request carries a JSON content type, the
     * SDK info header and the locale, and times out after 10 seconds on connect or read. The
     * User-Agent header is set only when the configured value is non-empty.
     */
    static HttpURLConnection createConnection(String method, String urlText)
            throws IOException {
        URL url = new URL(urlText);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("X-connectedpdf-UA", ConnectPdfConfig.getSdkInfo());
        if (!AppUtil.isEmpty(ConnectPdfConfig.getUserAgent())) {
            connection.setRequestProperty("User-Agent", ConnectPdfConfig.getUserAgent());
        }
        connection.setRequestProperty("Accept-Language", ConnectPdfConfig.getLocaleCode());
        return connection;
    }

    /**
     * Calling getResponseCode sends the request and waits for the status. The body is then read in
     * chunks of up to 1024 chars until read signals end of stream, decoded with the platform
     * default charset. The status is stored in result when one is given, and a 404 status yields
     * an empty string whatever the body held.
     */
    static String readResponse(HttpURLConnection connection, AppResult result) throws IOException {
        int responseCode = connection.getResponseCode();
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        StringBuffer buffer = new StringBuffer();
        char[] buf = new char[1024];
        while (true) {
            int ret = reader.read(buf, 0, 1024);
            if (ret <= 0) {
                break;
            }
            buffer.append(buf, 0, ret);
        }
        if (result != null) {
            result.mResult = responseCode;
        }
        return responseCode != 404 ? buffer.toString() : "";
    }

    /**
     * Any IOException, including a connect or read timeout, sets status 404 and returns an empty
     * string. The connection is disconnected in every case.
     */
    private static String requestGet(String urlText, AppResult result) {
        HttpURLConnection connection = null;
        try {
            connection = createConnection("GET", urlText);
            return readResponse(connection, result);
        } catch (IOException e) {
            e.printStackTrace();
            if (result != null) {
                result.mResult = 404;
            }
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Works like requestGet, but logs the URL to file and writes the JSON body, encoded with the
     * platform default charset, before reading the response. A null or empty json sends no body,
     * and the stream is flushed and closed before the response is read.
     */
    private static String requestPost(String urlText, String json, AppResult result) {
        FileLogger.writeLog("httpPostRequst", urlText);
        HttpURLConnection connection = null;
        try {
            connection = createConnection("POST", urlText);
            connection.setDoOutput(true);

            if (json != null && json.length() > 0) {
                OutputStream os = connection.getOutputStream();
                os.write(json.getBytes());
                os.flush();
                os.close();
            }
            return readResponse(connection, result);
        } catch (IOException e) {
            e.printStackTrace();
            if (result != null) {
                result.mResult = 404;
            }
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Same steps as requestPost with the PUT method, logging the URL through the debug log instead
     * of the file log.
     */
    private static String requestPut(String urlText, String json, AppResult result) {
        AppLog.debug("httpRequest", urlText);
        HttpURLConnection connection = null;
        try {
            connection = createConnection("PUT", urlText);
            connection.setDoOutput(true);

            if (json != null && json.length() > 0) {
                OutputStream os = connection.getOutputStream();
                os.write(json.getBytes());
                os.flush();
                os.close();
            }
            return readResponse(connection, result);
        } catch (IOException e) {
            e.printStackTrace();
            if (result != null) {
                result.mResult = 404;
            }
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Sends a DELETE with no body; errors map to status 404 and an empty string, as in the other
     * helpers.
     */
    private static String requestDelete(String urlText, AppResult result) {
        HttpURLConnection connection = null;
        try {
            connection = createConnection("DELETE", urlText);
            connection.setDoOutput(true);
            return readResponse(connection, result);
        } catch (IOException e) {
            e.printStackTrace();
            if (result != null) {
                result.mResult = 404;
            }
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Splits the text after the first "?" into name/value pairs; nothing is parsed when "?" is
     * absent, at the very start, or last. Each pair must split on "=" into exactly two non-empty
     * parts, so "a=1&b=&c=x=y" yields only {a=1}. Values stay encoded as sent, and a repeated name
     * keeps its last value.
     */
    public static HashMap<String, String> parseQuery(String url) {
        HashMap<String, String> params = new HashMap<String, String> ();
        String[] pairs, pair;
        int index = url.indexOf("?");
        if (index > 0 && index < url.length() - 1) {
            url = url.substring(index + 1);
            pairs = url.split("&");
            for (String param : pairs) {
                pair = param.split("=");
                if (pair.length != 2 || AppUtil.isEmpty(pair[0])
                        || AppUtil.isEmpty(pair[1])) continue;
                params.put(pair[0], pair[1]);
            }
        }
        return params;
    }

    // Every required parameter must be non-empty in either the query string or the JSON body.
    static boolean validateParams(String method, String key, String url, String json) {
        // Parameters missing from the query string are collected first, then dropped when the JSON
        // body has a non-empty value for them; a key with no rule passes. Example: the POST rule
        // for fcp_users_access_token needs email and password, so "?email=a" with body
        // {"password":"x"} passes. A body that fails to parse leaves password unchecked and
        // returns false.
        String[] neccesaryParams = getRequiredParams(method, key);
        ArrayList<String> unchecked = new ArrayList<String>();

        if (neccesaryParams != null && neccesaryParams.length > 0) {
            HashMap<String, String> params = parseQuery(url);
            for (int i = 0; i < neccesaryParams.length; i++) {
                String value = params.get(neccesaryParams[i]);
                if (AppUtil.isEmpty(value)) {
                    unchecked.add(neccesaryParams[i]);
                }
            }
        }

        if (unchecked.size() > 0) {
            if (!AppUtil.isEmpty(json)) {
                try {
                    JSONObject jo = new JSONObject(json);
                    // Walking backwards lets remove(i) drop an entry without shifting the entries
                    // still to be visited.
                    for (int i = unchecked.size() - 1; i >= 0; i--) {
                        String param = unchecked.get(i);
                        if (jo.has(param) && !AppUtil.isEmpty(jo.getString(param))) {
                            unchecked.remove(i);
                        }
                    }
                } catch (Exception e) {
                    LogUtil.log("Exception", "报错啦1！！！" + e.getMessage());
                    e.printStackTrace();
                }
            }
            if (unchecked.size() > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * A token in the query string must be non-empty and equal to the account's current token, or
     * the check fails at once. A token in the JSON body then decides the result on its own. With
     * no token in either place, or a body that fails to parse, the request passes.
     */
    static boolean checkToken(String url, String json) {
        HashMap<String, String> params = parseQuery(url);
        if (params.containsKey("access-token")) {
            String token = params.get("access-token");
            String currentToken = ZalteroAccountModule.getInstance().getToken();
            if (AppUtil.isEmpty(token)
                    || !AppUtil.isEqualText(token, currentToken)) {
                return false;
            }
        }

        if (!AppUtil.isEmpty(json)) {
            try {
                JSONObject jo = new JSONObject(json);
                if (jo.has("access-token")) {
                    String token = jo.getString("access-token");
                    String currentToken = ZalteroAccountModule.getInstance().getToken();
                    return !AppUtil.isEmpty(token) && AppUtil.isEqualText(token, currentToken);
                }
            } catch (Exception e) {
                LogUtil.log("Exception", "报错啦1！！！" + e.getMessage());
                e.printStackTrace();
            }
        }
        return true;
    }

    private static String sendRequest(String method, String key, String url, String json,
                                      AppResult result) {
        // Checks run in a fixed order: an empty URL or missing parameters report 110001, a token
        // mismatch reports 210007. Each of these returns an empty string without sending anything.
        if (AppUtil.isEmpty(url)) {
            AppLog.warn("HTTP ERROR", "--- ### HTTP BAD REQUEST " + method + ": NULL url \nurl = \ndata = " + json);
            if (result != null) {
                result.mResult = 110001;
            }
            return "";
        }

        if (!validateParams(method, key, url, json)) {
            AppLog.warn("HTTP ERROR", "--- ### HTTP BAD REQUEST " + method + ": Wrong param \nurl = " + url + "\ndata = " + json);
            if (result != null) {
                result.mResult = 110001;
            }
            return "";
        }

        if (!checkToken(url, json)) {
            AppLog.warn("HTTP ERROR", "--- ### HTTP BAD REQUEST " + method + ": Wrong Token \nurl = " + url + "\ndata = " + json);
            if (result != null) {
                result.mResult = 210007;
            }
            return "";
        }

        // The helper writes into a separate AppResult, whose status is then copied to the caller's
        // result. A method other than GET, POST or PUT sends nothing and returns an empty string.
        AppResult apiResult = new AppResult();
        String ret = "";
        switch (method) {
            case "GET":
                ret = requestGet(url, apiResult);
                break;
            case "POST":
                ret = requestPost(url, json, apiResult);
                break;
            case "PUT":
                ret = requestPut(url, json, apiResult);
                break;
            default:
                break;
        }
        if (result != null) {
            result.mResult = apiResult.mResult;
        }

        // Only keyed requests with a non-empty body are inspected. A body that is not a JSON
        // object is logged and ignored, and the raw body is still returned.
        if (!AppUtil.isEmpty(key) && !AppUtil.isEmpty(ret)) {
            try {
                JSONObject retJson = new JSONObject(ret);
                if (!retJson.isNull("ret")) {
                    int retCode = retJson.getInt("ret");
                    // The server reports an expired token with either of these codes.
                    if (retCode == 210007 || retCode == 100007) {
                        AppLog.warn("HTTP ERROR", "--- ### HTTP BAD REQUEST " + method + ": Expired token \nurl = " + url + "\ndata = " + json);
                        // The response body is still returned to the caller after the account is
                        // cleared.
                        ZalteroAccountModule.getInstance().clearAccount();
                    }
                }
            } catch (Exception e) {
                LogUtil.log("Exception", "报错啦1！！！" + e.getMessage());
            }
        }
        return ret;
    }

    /**
     * Sends a GET with no body, so required parameters and any token for the key must come from
     * the URL query string.
     */
    public static String get(String key, String url, AppResult result) {
        return sendRequest("GET", key, url, null, result);
    }

    public static String post(String key, String url, String json, AppResult result) {
        return sendRequest("POST", key, url, json, result);
    }

    public static String put(String key, String url, String json, AppResult result) {
        return sendRequest("PUT", key, url, json, result);
    }

    /**
     * Sends a DELETE directly, without the URL, parameter and token checks or the expired-token
     * handling that sendRequest applies.
     */
    public static String delete(String requestID, String url, AppResult result) {
        return requestDelete(url, result);
    }

    // Required parameters for each API key, per HTTP method.
    static String[] getRequiredParams(String method, String key) {
        // An empty key gives null. So does a method with no table, because the lookup then runs on
        // an empty map, and so does a key missing from the table. In each of these cases
        // validateParams requires nothing.
        if (AppUtil.isEmpty(key)) return null;

        HashMap<String, String[]> params = new HashMap<>();

        switch (method) {
            case "PUT":
                if (putParamRules == null) {
                    putParamRules = new HashMap<>();
                    putParamRules.put("fcp_users_password", new String[]{"access-token", "old_password", "new_password"});
                    putParamRules.put("fcp_messages", new String[]{"access-token", "msgType", "id"});
                    putParamRules.put("fcp_documents_versions", new String[]{"access-token", "cVersionID"});
                    putParamRules.put("fcp_users", new String[]{"access-token"});
                }
                params = putParamRules;
                break;

            case "POST":
                if (postParamRules == null) {
                    postParamRules = new HashMap<>();
                    postParamRules.put("fcp_server_client_id", null);
                    postParamRules.put("fcp_users_online_state", new String[]{"access-token", "cAppID", "cState"});
                    postParamRules.put("fcp_users_access_token", new String[]{"email", "password"});
                    postParamRules.put("fcp_messages_polling", null);
                    postParamRules.put("fcp_documents_cpdf", new String[]{"access-token", "cAppID", "cDocID", "createTime", "docName", "modifiedTime",
                            "cVersionID", "docSize", "docPageCount"});
                    postParamRules.put("fcp_documents_appe_doc_permission", new String[]{"access-token", "cDocID", "newVersion", "review"});
                    postParamRules.put("fcp_documents_log", new String[]{"cAppID", "cDocID", "cVersionID", "startTime", "operatorType", "operator", "docName"});
                    postParamRules.put("fcp_users_new_user", new String[]{"email", "password"});
                    postParamRules.put("fcp_documents", new String[]{"cAppID", "cDocID", "createTime", "docName", "modifiedTime"});
                    postParamRules.put("fcp_documents_versions", new String[]{"access-token", "cAppID", "cDocID", "cVersionID", "docName", "docSize", "docPageCount"});
                    postParamRules.put("fcp_documents_drm", new String[]{"access-token", "cAppID", "cDocID", "contentKey"});
                    postParamRules.put("fcp_send_ga_event", new String[]{"eventName"});
                }
                params = postParamRules;
                break;

            case "GET":
                if (getParamRules == null) {
                    getParamRules = new HashMap<>();
                    getParamRules.put("fcp_server_time", null);
                    getParamRules.put("fcp_users", new String[]{"access-token"});
                    getParamRules.put("fcp_server_option_config", null);
                    getParamRules.put("fcp_messages_polling_config", new String[]{"access-token"});
                    getParamRules.put("fcp_documents_version_notification", new String[]{"access-token", "cDocID", "cVersionID", "latest"});
                    getParamRules.put("fcp_documents_share_review", null);
                    getParamRules.put("fcp_users", new String[]{"access-token"});
                    getParamRules.put("fcp_documents_appe_doc_permission", new String[]{"access-token", "cDocID"});
                    getParamRules.put("fcp_documents_versions", new String[]{"access-token", "cVersionID"});
                    getParamRules.put("fcp_documents", new String[]{"cDocID"});
                    getParamRules.put("fcp_request_permission", new String[]{"access-token", "docId", "permission"});
                    getParamRules.put("fcp_documents_drm_acl", new String[]{"access-token", "cDocID"});
                    getParamRules.put("fcp_documents_drm", new String[]{"access-token", "cDocID"});
                    getParamRules.put("fcp_users_device_info", new String[]{"access-token"});
                    getParamRules.put("fcp_message_notification", new String[]{"access-token"});
                    getParamRules.put("Internal_ZalteroIapBuy", new String[]{"access-token"});
                }
                params = getParamRules;
                break;

            default:
                break;
        }
        return params.get(key);
    }


    /**
     * Shorthand for get with the same key, URL and result.
     */
    public static String request(String key, String url, AppResult result) {
        return get(key, url, result);
    }
}
