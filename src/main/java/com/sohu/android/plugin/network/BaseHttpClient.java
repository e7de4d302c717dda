/*
 * Runs HTTP requests on a shared cached thread pool and turns each response into a typed result
 * through a pluggable HttpResponseMapper. GET appends URL-encoded parameters and hands off to
 * STREAM. On the worker thread, STREAM calls the mapper in a fixed order: beforeRequest, then
 * open, beforeConnect, connect, the 2xx check and mapEntity. At most one of the two callbacks
 * fires per request; the error callback runs on the calling thread when the URL cannot be built.
 * FileHttpMapper saves the body to a file and reports progress while it writes.
 */
package com.sohu.android.plugin.network;

import com.sohu.android.plugin.utils.FileUtils;
import com.sohu.android.plugin.utils.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small HttpURLConnection client. Requests run on a worker thread; the callbacks are called on
 * that thread, so callers post to their own thread where they need to.
 */
public class BaseHttpClient {

    /**
     * Unbounded and shared by all clients: each request gets an idle or a new thread, so requests
     * never queue behind each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public interface HttpSuccessCallBack<T> {
        void onResponse(URL url, T response);
    }

    public interface HttpErrorCallBack {
        void onException(URL url, Exception exception);
    }

    /**
     * Progress of a response written to a file: onBegin once the response headers are in, then
     * onProgress as the body arrives.
     */
    public interface HttpProgressCallBack {
        void onBegin(URL url, File file, String contentType);

        void onProgress(long total, long progress);
    }

    /**
     * A response code outside 2xx.
     */
    public static class HttpCodeException extends IOException {
        /**
         * The status that failed the 2xx check. A 3xx that HttpURLConnection did not follow
         * itself, such as a redirect between http and https, also ends up here.
         */
        public final int code;

        public HttpCodeException(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }

    /**
     * The storage cannot hold the response body.
     */
    public static class OutOfFreeSpaceException extends IOException {
        public OutOfFreeSpaceException(String message) {
            super(message);
        }
    }

    /**
     * Turns a response into the result of a request.
     */
    public static abstract class HttpResponseMapper<T> {

        /**
         * A non-null result here answers the request without connecting.
         */
        public T beforeRequest(URL url) {
            return null;
        }

        /**
         * Last chance to set request headers.
         */
        public void beforeConnect(HttpURLConnection connection) {
        }

        /**
         * Runs on the worker thread while the connection is open. STREAM disconnects right
         * afterwards, so the whole body must be consumed or copied here.
         */
        public abstract T mapEntity(HttpURLConnection connection) throws Exception;
    }

    /**
     * Writes the response body to storageDir/host/path of the final URL (after redirects). A 206
     * answer to a RANGE request is appended to the file already there.
     */
    public static class FileHttpMapper extends HttpResponseMapper<File> {

        private final String storageDir;
        private final HttpProgressCallBack progressCallBack;

        public FileHttpMapper(String storageDir, HttpProgressCallBack progressCallBack) {
            this.storageDir = storageDir;
            this.progressCallBack = progressCallBack;
        }

        public String getFilePath(URL url) {
            StringBuilder path = new StringBuilder(storageDir);
            appendPathSegments(path, url.getHost());
            appendPathSegments(path, url.getPath());
            return path.toString();
        }

        private static void appendPathSegments(StringBuilder builder, String path) {
            if (path == null) {
                return;
            }
            for (String segment : path.split("/")) {
                if (segment.length() == 0 || ".".equals(segment) || "..".equals(segment)) {
                    continue;
                }
                builder.append(File.separator).append(segment);
            }
        }

        @Override
        public File mapEntity(HttpURLConnection connection) throws Exception {
            // The URL after redirects, so the file is named after where the body actually came
            // from.
            URL url = connection.getURL();
            File file = new File(getFilePath(url));
            FileUtils.mkdirs(file.getParentFile());
            // Appending needs both a 206 and an existing file; a 200 in answer to a range request
            // rewrites the file from the start.
            boolean append = connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL && file.exists();
            long done = append ? file.length() : 0;
            long length = connection.getContentLengthLong();
            // Progress counts the bytes already on disk. With 400 bytes kept and a 600-byte
            // partial body, total is 1000 and done starts at 400. Total is -1 when the server
            // sends no length.
            long total = length < 0 ? -1 : done + length;
            // Only the incoming body is checked against free space, and only when its length is
            // known.
            if (length > 0 && FileUtils.getAvailableSpace(file.getParentFile()) < length) {
                throw new OutOfFreeSpaceException("errCode:4");
            }
            if (progressCallBack != null) {
                // Called after the space check passes and before the body stream is opened.
                progressCallBack.onBegin(url, file, connection.getContentType());
            }
            InputStream in = connection.getInputStream();
            FileOutputStream out = new FileOutputStream(file, append);
            try {
                byte[] buffer = new byte[8192];
                int n;
                long reported = -1;
                while ((n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    // reported per whole percent, so a large file does not flood the listener
                    long percent = total > 0 ? done * 100 / total : done;
                    if (progressCallBack != null && percent != reported) {
                        reported = percent;
                        progressCallBack.onProgress(total, done);
                    }
                }
            } finally {
                // Close failures are swallowed. A failed read or write still propagates to
                // STREAM's error callback, and the partial file stays on disk, where a later 206
                // response appends to it.
                IOUtils.closeQuietly(out);
                IOUtils.closeQuietly(in);
            }
            return file;
        }
    }

    /**
     * Parameters every request of this client carries; callers add their own to the map.
     */
    protected Map<String, String> commonNameValuePairs() {
        // Returns a fresh LinkedHashMap on each call, so callers can add to it freely and GET
        // keeps their insertion order in the query string. Subclasses may override it to add
        // shared parameters.
        return new LinkedHashMap<String, String>();
    }

    public <T> void GET(String url, Map<String, String> params, HttpResponseMapper<T> mapper,
            HttpSuccessCallBack<T> successCallBack, HttpErrorCallBack errorCallBack) {
        StringBuilder fullUrl = new StringBuilder(url);
        if (params != null && !params.isEmpty()) {
            fullUrl.append(url.indexOf('?') < 0 ? '?' : '&');
            boolean first = true;
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (!first) {
                    fullUrl.append('&');
                }
                first = false;
                fullUrl.append(encode(param.getKey())).append('=').append(encode(param.getValue()));
            }
        }
        URL requestUrl;
        try {
            requestUrl = new URL(fullUrl.toString());
        } catch (IOException e) {
            // Reported on the calling thread with a null URL, unlike every other failure, which
            // arrives on a worker thread.
            if (errorCallBack != null) {
                errorCallBack.onException(null, e);
            }
            return;
        }
        STREAM(requestUrl, "GET", mapper, successCallBack, errorCallBack);
    }

    /**
     * Sends the request with the given method and hands the open connection to the mapper.
     */
    public <T> void STREAM(final URL url, final String method, final HttpResponseMapper<T> mapper,
            final HttpSuccessCallBack<T> successCallBack, final HttpErrorCallBack errorCallBack) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                T result;
                try {
                    // A non-null value skips the network entirely and goes straight to the success
                    // callback.
                    result = mapper.beforeRequest(url);
                    if (result == null) {
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod(method);
                        mapper.beforeConnect(connection);
                        connection.connect();
                        int code = connection.getResponseCode();
                        // Any status outside 200–299 becomes an HttpCodeException, so it reaches
                        // the error callback instead of the mapper.
                        if (code < 200 || code >= 300) {
                            throw new HttpCodeException(code);
                        }
                        result = mapper.mapEntity(connection);
                    }
                } catch (Exception e) {
                    if (errorCallBack != null) {
                        errorCallBack.onException(url, e);
                    }
                    return;
                } finally {
                    // Runs after the error callback on failure as well, so the connection is
                    // released on every path.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // Also reached with a null result when mapEntity returns null.
                if (successCallBack != null) {
                    successCallBack.onResponse(url, result);
                }
            }
        });
    }

    /**
     * Reads the whole body into memory as UTF-8 and parses it; meant to be called from a mapper's
     * mapEntity while the connection is open.
     */
    public JSONObject getJSONObject(HttpURLConnection connection) throws IOException, JSONException {
        return new JSONObject(readBody(connection));
    }

    public JSONArray getJsonArray(HttpURLConnection connection) throws IOException, JSONException {
        return new JSONArray(readBody(connection));
    }

    private static String readBody(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static String encode(String value) {
        try {
            // A null key or value becomes an empty string, so a null value gives "key=". UTF-8 is
            // always supported, so the catch does not occur in practice.
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
