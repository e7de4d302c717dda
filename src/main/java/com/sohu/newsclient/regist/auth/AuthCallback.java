/*
 * Receives the outcome of a third-party login: user info on success, or a status code on failure.
 */
package com.sohu.newsclient.regist.auth;

public interface AuthCallback {
    
    void onSuccess(UserBaseInfo userBaseInfo);
    

    void onFailure(int statusCode);
}
