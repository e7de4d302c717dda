/*
 * An IntentService that dispatches background work by the integer "subAction" extra on the
 * service's worker thread. 1 starts a plugin update check and makes sure the download manager
 * exists, 2 queues a download built from the intent's extras, and any other value does nothing.
 */
package com.sohu.android.plugin.service;

import android.app.IntentService;
import android.content.Intent;

import com.sohu.android.plugin.download.DownloadManager;
import com.sohu.android.plugin.internal.NetWorkMonitor;
import com.sohu.android.plugin.internal.PluginUpdateManager;

public final class PluginCoreService extends IntentService {

    public PluginCoreService() {
        super("PluginCoreService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called before the null check so the network monitor is obtained even when the service is
        // started with a null intent.
        NetWorkMonitor.getInstance(this);
        if (intent == null) {
            return;
        }

        int subAction = intent.getIntExtra("subAction", 0);
        switch (subAction) {
            case 1:
                PluginUpdateManager updateManager = PluginUpdateManager.getInstance(this);
                // extra.CHECKNOW set to true runs the check at once through onDateChanged;
                // otherwise the check is scheduled 5000 ms later.
                if (intent.getBooleanExtra("extra.CHECKNOW", false)) {
                    updateManager.onDateChanged();
                } else {
                    updateManager.checkUpdateDelayed(5000);
                }
                // The result is discarded; the call only makes sure the download manager is
                // created.
                DownloadManager.getDownloadManager(getApplicationContext());
                break;
            case 2:
                DownloadManager downloadManager = DownloadManager.getDownloadManager(getApplicationContext());
                // The whole extras bundle describes the download.
                DownloadManager.DownloadRequest request = new DownloadManager.DownloadRequest(intent.getExtras());
                downloadManager.download(request);
                break;
        }
    }
}
