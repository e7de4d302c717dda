/*
 * A successful QQ login is reported exactly like a token sync.
 */
package com.sohu.newsclient.regist.auth;

class QqLoginSuccessCallback extends SyncTokenSuccessCallback {

    QqLoginSuccessCallback(AuthApiClient client, AuthCallback authCallback) {
        super(client, authCallback);
    }
}
