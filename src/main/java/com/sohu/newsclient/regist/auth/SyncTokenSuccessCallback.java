/*
 * Hands the user mapped from a token sync response to the AuthCallback.
 */
package com.sohu.newsclient.regist.auth;

import com.sohu.android.plugin.network.BaseHttpClient;

import java.net.URL;

/**
 * Reports the signed-in user on the UI thread; a null user (status not 0) is reported as -2 and
 * ends the session.
 */
class SyncTokenSuccessCallback implements BaseHttpClient.HttpSuccessCallBack<UserBaseInfo> {

    final AuthApiClient client;
    final AuthCallback authCallback;

    SyncTokenSuccessCallback(AuthApiClient client, AuthCallback authCallback) {
        this.client = client;
        this.authCallback = authCallback;
    }

    @Override
    public void onResponse(URL url, final UserBaseInfo userBaseInfo) {
        // Posted to the UI because BaseHttpClient delivers results on its worker thread. A
        // non-null user returns early and leaves the session untouched, while a null one takes the
        // same failure path as SyncTokenErrorCallback.
        client.postOnUi(new Runnable() {
            @Override
            public void run() {
                if (userBaseInfo != null) {
                    if (authCallback != null) {
                        authCallback.onSuccess(userBaseInfo);
                    }
                    return;
                }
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
