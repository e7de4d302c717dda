/*
 * Provides blocking HTTP helpers built on HttpURLConnection, plus checks for network and Wi-Fi
 * availability. httpGet, httpPost and httpPostStream each open a connection through
 * openConnection, apply the caller's headers, optionally write a body, then call readResponse,
 * which stores the status code in AppResult.mResult and returns the body text. Every exception is
 * swallowed: the caller gets "" and mResult is set to 404, the same values a real 404 produces.
 * The connection is always disconnected in finally, and because the calls block, Android requires
 * them to run off the main thread.
 */
package com.ralderia.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralderia.app.common.AppResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtil {
    /**
     * True when the mobile, Wi-Fi or WiMAX network reports itself connected; unlike
     * isWifiAvailable, this method requires a non-null context.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean gprs = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected();
        boolean wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
        boolean wimax = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIMAX) != null && connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIMAX).isConnected();
        return gprs || wifi || wimax;
    }

    /**
     * Uses isAvailable rather than isConnected, so it can return true while Wi-Fi is usable but
     * not yet connected; a null context or null service returns false.
     */
    public static boolean isWifiAvailable(Context context) {
        if (context != null) {
            ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conManager != null) {
                NetworkInfo networkInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (networkInfo != null) {
                    return networkInfo.isAvailable();
                }
            }
        }
        return false;
    }

    public static String urlEncode(String input) {
        try {
            // URLEncoder uses form encoding, which turns spaces into "+", and the replace changes
            // them to "%20". For example, "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc"; a
            // literal plus is already %2B, so it is left alone.
            return URLEncoder.encode(input, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return input;
        }
    }

    /**
     * Only creates and configures the connection; the request is sent later, when headers are set
     * and readResponse asks for the response code.
     */
    static HttpURLConnection openConnection(String method, String urlString) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(CONN_TIME);
        connection.setReadTimeout(CONN_TIME);
        return connection;
    }

    /**
     * getResponseCode sends the request and waits for the reply. Codes of 400 or above are read
     * from the error stream, and a null stream returns "". For example, a 500 reply with body
     * "err" returns "err" with mResult set to 500, while a 404 reply is read in full and then
     * returned as "".
     */
    static String readResponse(HttpURLConnection connection, AppResult result) throws IOException {
        int serverCode = connection.getResponseCode();
        if(result != null)
            result.mResult = serverCode;
        InputStream in = serverCode >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            return "";
        }
        // InputStreamReader without a charset decodes with the platform default.
        BufferedReader rd = new BufferedReader(new InputStreamReader(in));
        StringBuffer sb = new StringBuffer();
        int len = 0;
        char buffer[] = new char[1024];
        // read returns -1 at end of stream, which ends the loop.
        while ((len = rd.read(buffer,0,1024)) > 0) {
            sb.append(buffer,0,len);
        }

        if(serverCode == HttpURLConnection.HTTP_NOT_FOUND) {
            return "";
        }
        return sb.toString();
    }

    /**
     * Used as both the connect timeout and the read timeout, in milliseconds, so each phase gets
     * 10 seconds.
     */
    public static final int CONN_TIME = 10000;

    public static String httpGet(String urlString, Map<String, String> reqeustHeader, AppResult result) {
        HttpURLConnection connection = null;
        try {
            connection = openConnection("GET", urlString);
            if (reqeustHeader != null) {
                for (String key : reqeustHeader.keySet()) {
                    connection.setRequestProperty(key, reqeustHeader.get(key));
                }
            }
            return readResponse(connection,result);
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + e.getMessage());
            e.printStackTrace();
            if(result != null)
                result.mResult = HttpURLConnection.HTTP_NOT_FOUND;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return "";
    }

    /**
     * The body is written only when postData is non-empty, and getBytes encodes it with the
     * platform default charset; header values such as Content-Type come only from reqeustHeader.
     */
    public static String httpPost(String url, String postData, Map<String, String> reqeustHeader, AppResult result) {
        HttpURLConnection connection = null;
        try {
            connection = openConnection("POST", url);
            connection.setDoOutput(true);
            if (reqeustHeader != null) {
                for (String key : reqeustHeader.keySet()) {
                    connection.setRequestProperty(key, reqeustHeader.get(key));
                }
            }

            if (postData != null && postData.length() > 0) {
                OutputStream out = connection.getOutputStream();
                out.write(postData.getBytes());
                out.flush();
                out.close();
            }
            return readResponse(connection, result);
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + e.getMessage());
            e.printStackTrace();
            if(result != null)
                result.mResult = HttpURLConnection.HTTP_NOT_FOUND;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return "";
    }

    /**
     * Copies the input to the request in 1024-byte chunks without closing it, so the caller still
     * owns and must close the input stream.
     */
    public static String httpPostStream(String url, InputStream input, Map<String, String> reqeustHeader, AppResult result) {
        HttpURLConnection connection = null;
        try {
            connection = openConnection("POST", url);
            connection.setDoOutput(true);
            if (reqeustHeader != null) {
                for (String key : reqeustHeader.keySet()) {
                    connection.setRequestProperty(key, reqeustHeader.get(key));
                }
            }

            if (input != null) {
                OutputStream out = connection.getOutputStream();
                int bytesRead = -1;
                byte[] buffer = new byte[1024];
                while((bytesRead = input.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }

                out.flush();
                out.close();
            }
            return readResponse(connection, result);
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + e.getMessage());
            e.printStackTrace();
            if(result != null)
                result.mResult = HttpURLConnection.HTTP_NOT_FOUND;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return "";
    }
}
