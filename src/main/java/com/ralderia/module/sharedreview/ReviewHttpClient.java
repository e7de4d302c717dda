/*
 * Thin wrapper over HttpRequestUtil for GET, POST, PUT and DELETE calls. Each method builds the
 * full URL by string concatenation and stores the response in an AppResult, which serves only as a
 * holder. It then casts the response to String. Every failure path collapses to an empty string: a
 * null response, an exception from the request, or a cast error. Callers therefore cannot tell an
 * empty body from a failed call.
 */
package com.ralderia.module.sharedreview;

import com.ralderia.app.common.AppResult;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.HttpRequestUtil;
import com.ralderia.app.util.LogUtil;

public class ReviewHttpClient {

    public ReviewHttpClient() {
    }

    public String fetch(String url, String query) {
        try {
            if (query != null) {
                url = url + query;
            }
            // Logs the full URL, including the query, before sending.
            AppLog.debug("", "Get: " + url);
            AppResult result = new AppResult();
            result.mResult = HttpRequestUtil.get(null, url, null);
            String data = (String) result.mResult;
            if (data != null) {
                return data;
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "" + getClass() + e.getMessage());
            e.printStackTrace();
        }
        // Reached on a null body or after any caught exception.
        return "";
    }

    /**
     * The URL and path are joined directly, so any "/" between them must come from the caller.
     */
    public String post(String url, String path, String body) {
        try {
            String data = "";
            // A null body stays null rather than becoming empty, so the request utility receives
            // null.
            if (body == null)
                data = null;
            else
                data = body;
            AppResult result = new AppResult();
            result.mResult = HttpRequestUtil.post(null, url + "" + path, data, null);
            String text = (String) result.mResult;
            if (text != null)
                return text;
        } catch (Exception e) {
            LogUtil.log("Exception", "" + getClass() + e.getMessage());
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Issues an HTTP PUT, not a POST. A "?" is always inserted between the URL and the query, so
     * the query must not start with one.
     */
    public String postWithQuery(String url, String query, String body) {
        try {
            AppResult result = new AppResult();
            result.mResult = HttpRequestUtil.put(null, url + "?" + query, body, null);
            String text = (String) result.mResult;
            if (text != null)
                return text;
        } catch (Exception e) {
            LogUtil.log("Exception", "" + getClass() + e.getMessage());
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Sends an HTTP DELETE to the URL plus "?" plus the query. It returns "" on a null response or
     * an exception.
     */
    public String deleteWithQuery(String url, String query) {
        try {
            AppResult result = new AppResult();
            result.mResult = HttpRequestUtil.delete(null, url + "?" + query, null);
            String data = (String) result.mResult;
            if (data != null) {
                return data;
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "" + getClass() + e.getMessage());
            e.printStackTrace();
        }
        return "";
    }
}
