/*
 * Ties a WifiHttpServer's life to the service: the server is created and started when the service
 * is created, and stopped when the service is destroyed.
 */
package com.ralderia.home.wifi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;

/**
 * Runs the Wi-Fi transfer HTTP server while the service is started.
 */
public class HM_WIFIHTTPService extends Service {
    private WifiHttpServer server = null;

    @Override
    public void onCreate() {
        super.onCreate();
        server = new WifiHttpServer(this);
        server.start();
    }

    @Override
    public void onDestroy() {
        try {
            server.stop();
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it runs only when started.
        return null;
    }
}
