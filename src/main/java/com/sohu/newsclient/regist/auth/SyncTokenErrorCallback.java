/*
 * Turns a failed token sync request into an AuthCallback failure.
 */
package com.sohu.newsclient.regist.auth;

import com.sohu.android.plugin.network.BaseHttpClient;

import java.net.URL;

/**
 * Any failure of the request is reported as -2 on the UI thread and ends the session.
 */
class SyncTokenErrorCallback implements BaseHttpClient.HttpErrorCallBack {

    final AuthApiClient client;
    final AuthCallback authCallback;

    SyncTokenErrorCallback(AuthApiClient client, AuthCallback authCallback) {
        this.client = client;
        this.authCallback = authCallback;
    }

    @Override
    public void onException(URL requestUrl, Exception exception) {
        // BaseHttpClient calls this on a worker thread, or on the caller's thread for a malformed
        // URL, so the report is posted to the UI. The exception itself is not passed on, and the
        // session's finished flag is reset only when a session exists.
        client.postOnUi(new Runnable() {
            @Override
            public void run() {
                if (authCallback != null) {
                    authCallback.onFailure(-2);
                }
                if (client.session != null) {
                    client.session.finished = false;
                }
            }
        });
    }
}
