/*
 * QQ login failures are handled exactly like token sync failures.
 */
package com.sohu.newsclient.regist.auth;

class QqLoginErrorCallback extends SyncTokenErrorCallback {

    QqLoginErrorCallback(AuthApiClient client, AuthCallback authCallback) {
        super(client, authCallback);
    }
}
