/*
 * Sends each log entry straight to a fixed pixel endpoint as a gzip-compressed POST body on a
 * background thread, with no batching or local storage. The HTTPS or HTTP address is chosen per
 * call from configuration, and the interface's init and save calls do nothing.
 */
package com.sohu.android.plugin.log.collector.api;

import com.sohu.android.plugin.STeamerConfiguration;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

public class LogCollectEmpty implements ILogCollect {

    private Executor executor;

    /**
     * These are static, so every instance shares them, and each constructor rebuilds both
     * addresses. If one fails to parse it stays null, and the later connection attempt throws,
     * which the task catches.
     */
    private static URL activeUrl;
    private static URL httpsUrl;
    private static URL httpUrl;

    public LogCollectEmpty() {
        // A cached pool starts a new thread whenever none is idle, so a burst of entries is posted
        // concurrently.
        executor = Executors.newCachedThreadPool();
        try {
            httpsUrl = new URL("https://pixel.example/img8/wb/tj/s.gif");
        } catch (Exception e) {

        }
        try {
            httpUrl = new URL("http://pixel.example/img8/wb/tj/s.gif");
        } catch (Exception e) {

        }
    }


    @Override
    public void initLog(int poolThreadSize) {
    }

    @Override
    public void saveLogNow() {
    }

    @Override
    public void addLog(int advId, String content) {
        this.addLogAndPostNow(advId, content);

    }

    @Override
    public void addLogAndPostNow(final int advId, final String content) {
        // The task reads activeUrl when it runs, not when it is queued, so a later call that
        // switches protocol can change where an earlier entry is sent.
        activeUrl = STeamerConfiguration.getInstance().getHttpsOn() ? httpsUrl : httpUrl;
        executor.execute(new Runnable() {

            @Override
            public void run() {
                try {

                    HttpURLConnection connection =
                            (HttpURLConnection) (activeUrl).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.addRequestProperty("Content-Encoding", "gzip");
                    connection.connect();
                    OutputStream outputStream = connection.getOutputStream();
                    OutputStream gzipOutputStream = new GZIPOutputStream(outputStream);
                    gzipOutputStream.write(content.getBytes());
                    gzipOutputStream.close();
                    // Reading the response code makes the request complete. The code itself is
                    // ignored, and failures are only printed.
                    connection.getResponseCode();
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
