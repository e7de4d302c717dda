/*
 * Sends blocking HTTP GET, POST and DELETE requests through HttpURLConnection. Each call opens its
 * own connection with 10-second connect and read timeouts, and a finally block disconnects it.
 * Response bodies are read line by line and joined without line breaks. Results come back in one
 * of three ways: as a returned string that is null on failure; through a caller-supplied map under
 * "code" and "meg", with "" returned on normal completion and null on exception; or as an int
 * status for deletes.
 */
package com.ralderia.home.cloud.oauth;

import com.ralderia.app.logger.AppLogger;
import com.ralderia.app.util.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Holds no fields and has only static methods, so no state carries over between calls and each
 * request builds a fresh connection.
 */
public class OAuthHttp {

    /**
     * Posts the body with no extra headers and returns the joined response only for status 200. A
     * 401 gives "invalid_grant"; any other status or an I/O error gives null.
     */
    public static String postBody(String url, String body) {
        HttpURLConnection httpConnection = null;
        String result;
        try {
            httpConnection = (HttpURLConnection) new URL(url).openConnection();
            httpConnection.setDoOutput(true);
            httpConnection.setConnectTimeout(10000);
            httpConnection.setReadTimeout(10000);
            httpConnection.setRequestMethod("POST");
            OutputStream postOs = httpConnection.getOutputStream();
            // getBytes() without a charset encodes with the platform default charset, so how
            // non-ASCII text is sent depends on the runtime.
            postOs.write(body.getBytes());
            postOs.flush();
            postOs.close();
            // The output stream is closed first; getResponseCode then waits for the reply, for up
            // to the 10-second read timeout.
            int code = httpConnection.getResponseCode();
            if (code == 401) {
                // Unauthorized: the grant was rejected
                return "invalid_grant";
            }
            // For statuses of 400 and above, getInputStream throws IOException, so for example a
            // 404 or 500 lands in the catch and yields null.
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(httpConnection.getInputStream()));
            StringBuffer buffer = new StringBuffer();
            String temp;
            // readLine drops line terminators, so a body of "a\nb" is returned as "ab".
            while ((temp = reader.readLine()) != null) {
                buffer.append(temp);
            }
            // A 2xx other than 200, such as 201, is still read but yields null here, unlike
            // getBody.
            if (code == HttpURLConnection.HTTP_OK) {
                result = buffer.toString();
            } else {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
        return result;
    }

    /**
     * Issues a plain GET and returns the joined body for status 200 or 201, otherwise null.
     */
    public static String getBody(String url) {
        HttpURLConnection httpConnection = null;
        String result;
        try {
            httpConnection = (HttpURLConnection) new URL(url).openConnection();
            httpConnection.setConnectTimeout(10000);
            httpConnection.setReadTimeout(10000);
            httpConnection.setRequestMethod("GET");
            // There is no 401 branch here: a 401 makes getInputStream throw, so it returns null
            // like any other error status.
            int code = httpConnection.getResponseCode();

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(httpConnection.getInputStream()));
            StringBuffer buffer = new StringBuffer();
            String temp;
            while ((temp = reader.readLine()) != null) {
                buffer.append(temp);
            }
            if (code == HttpURLConnection.HTTP_OK
                    || code == HttpURLConnection.HTTP_CREATED) {
                result = buffer.toString();
            } else {
                return null;
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + e.getMessage());
            e.printStackTrace();
            return null;
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
        return result;
    }

    // The response code ("code") and body ("meg") are reported through map
    public static String getWithHeadersInto(String url,
                                        Map<String, String> headers, Map<String, String> map) {
        HttpURLConnection httpConnection = null;
        try {
            httpConnection = (HttpURLConnection) new URL(url).openConnection();
            httpConnection.setConnectTimeout(10000);
            httpConnection.setReadTimeout(10000);
            httpConnection.setRequestMethod("GET");
            // The headers map must be non-null; a null map throws NullPointerException, which the
            // catch turns into a null return.
            for (String key : headers.keySet()) {
                httpConnection.setRequestProperty(key, headers.get(key));
            }

            int code0 = httpConnection.getResponseCode();
            // On 401 only "code" is stored and "" is returned, so callers must read "code" from
            // the map to detect it.
            if (code0 == 401) {
                map.put("code", String.valueOf(code0));
                return "";
            }
            AppLogger.debug("dev",String.format("RETRIEVE: %d", code0));

            // For any other status of 400 or above, this throws before "code" is stored below, so
            // the map gets no "code" and null is returned.
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(httpConnection.getInputStream()));
            StringBuffer buffer = new StringBuffer();
            String temp;
            map.put("code", String.valueOf(code0));
            while ((temp = reader.readLine()) != null) {
                buffer.append(temp);
            }
            // The body is stored under "meg" only on 200; a 201 stores "code" but no "meg".
            if (code0 == HttpURLConnection.HTTP_OK) {
                map.put("meg", buffer.toString());
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + e.getMessage());
            e.printStackTrace();
            return null;
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
        return "";
    }

    /**
     * Works like getBody but first sets each header as a request property. It returns the body for
     * 200 or 201 and null otherwise.
     */
    public static String getWithHeaders(String url, Map<String, String> headers) {
        HttpURLConnection httpConnection = null;
        String result;
        try {
            httpConnection = (HttpURLConnection) new URL(url).openConnection();
            httpConnection.setConnectTimeout(10000);
            httpConnection.setReadTimeout(10000);
            httpConnection.setRequestMethod("GET");
            for (String key : headers.keySet()) {
                httpConnection.setRequestProperty(key, headers.get(key));
            }

            int code0 = httpConnection.getResponseCode();

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(httpConnection.getInputStream()));
            StringBuffer buffer = new StringBuffer();
            String temp;
            while ((temp = reader.readLine()) != null) {
                buffer.append(temp);
            }
            if (code0 == HttpURLConnection.HTTP_OK
                    || code0 == HttpURLConnection.HTTP_CREATED) {
                result = buffer.toString();
            } else {
                return null;
            }
        } catch (Exception e) {
            // Unlike the other GET methods, this catch only logs the message and prints no stack
            // trace.
            LogUtil.log("Exception", "报错啦1！！！" + e.getMessage());
            return null;
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
        return result;
    }

    // The response code ("code") and body ("meg") are reported through map
    public static String getInto(String url,
                                        Map<String, String> map) {
        HttpURLConnection httpConnection = null;
        try {
            httpConnection = (HttpURLConnection) new URL(url).openConnection();
            httpConnection.setConnectTimeout(10000);
            httpConnection.setReadTimeout(10000);
            httpConnection.setRequestMethod("GET");

            int code0 = httpConnection.getResponseCode();
            // "code" is stored before the body is read, so even when getInputStream throws on an
            // error status, the map still holds the status next to the null return.
            map.put("code", String.valueOf(code0));
            if (code0 == 401) {
                return "";
            }

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(httpConnection.getInputStream()));
            StringBuffer buffer = new StringBuffer();
            String temp;
            while ((temp = reader.readLine()) != null) {
                buffer.append(temp);
            }
            if (code0 == HttpURLConnection.HTTP_OK) {
                map.put("meg", buffer.toString());
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + e.getMessage());
            e.printStackTrace();
            return null;
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
        return "";
    }

    // The response code ("code") and body ("meg") are reported through map
    public static String postWithHeadersInto(String url, String body, Map<String, String> headers,
                                        Map<String, String> map) {
        HttpURLConnection httpConnection = null;
        try {
            httpConnection = (HttpURLConnection) new URL(url).openConnection();
            httpConnection.setDoOutput(true);
            httpConnection.setConnectTimeout(10000);
            httpConnection.setReadTimeout(10000);
            httpConnection.setRequestMethod("POST");
            // Headers are optional here, unlike in the GET variants that iterate the map
            // unguarded.
            if (headers != null) {
                for (String key : headers.keySet()) {
                    httpConnection.setRequestProperty(key, headers.get(key));
                }
            }
            OutputStream postOs = httpConnection.getOutputStream();
            // A null body throws NullPointerException here, which the catch turns into a null
            // return.
            postOs.write(body.getBytes());
            postOs.flush();
            postOs.close();
            int code0 = httpConnection.getResponseCode();
            map.put("code", String.valueOf(code0));
            // The body is read only for 200 or 201. Other statuses never call getInputStream, so
            // they do not throw; the map keeps only "code" and the method returns "".
            if (code0 == HttpURLConnection.HTTP_CREATED
                    || code0 == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(httpConnection.getInputStream()));
                StringBuffer buffer = new StringBuffer();
                String temp;
                while ((temp = reader.readLine()) != null) {
                    buffer.append(temp);
                }
                map.put("meg", buffer.toString());
            }

        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + e.getMessage());
            e.printStackTrace();
            return null;
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
        return "";
    }

    // Returns 0 on success, 13 when unauthorized and 8 on any other failure
    public static int delete(String url, Map<String, String> headers) {
        // Only 204 counts as success, so a 200 from the server still returns 8.
        HttpURLConnection httpConnection = null;
        try {
            httpConnection = (HttpURLConnection) new URL(url).openConnection();
            httpConnection.setConnectTimeout(10000);
            httpConnection.setReadTimeout(10000);
            httpConnection.setRequestMethod("DELETE");
            if (headers != null) {
                for (String key : headers.keySet()) {
                    httpConnection.setRequestProperty(key, headers.get(key));
                }
            }

            int code0 = httpConnection.getResponseCode();
            if (code0 == HttpURLConnection.HTTP_NO_CONTENT) {
                return 0;
            } else if (code0 == 401) {
                return 13;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 8;
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
        // Reached for any status other than 204 or 401. No body is read, so error statuses arrive
        // here rather than throwing.
        return 8;
    }
}
