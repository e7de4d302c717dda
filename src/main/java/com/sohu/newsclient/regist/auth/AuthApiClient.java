/*
 * Builds the HTTP GET requests behind third-party login: exchanging a WeChat authorization code
 * for an access token, syncing a WeChat or Weibo token with the app's server, and logging in with
 * a QQ token. Each call fills a parameter map and hands it to the inherited GET, together with a
 * mapper that turns the response into an entity and with success and error callbacks. The sync and
 * QQ paths wrap the session's AuthCallback so the final result reaches the caller.
 */
package com.sohu.newsclient.regist.auth;

import android.os.Handler;

import com.sohu.android.plugin.network.BaseHttpClient;
import com.sohu.android.plugin.utils.Base64;

import java.util.HashMap;
import java.util.Map;

public class AuthApiClient extends BaseHttpClient {
    
    Handler handler;
    
    AuthSession session;

    /**
     * Runs the task on the thread that handler belongs to, so handler must be set before this is
     * used.
     */
    final void postOnUi(Runnable task) {
        handler.post(task);
    }

    /**
     * A standard OAuth code exchange: appKey is sent as secret and grant_type is fixed.
     * WechatTokenMapper parses the reply that WechatTokenSuccessCallback receives.
     */
    void fetchWechatToken(String appId, String appKey, String code,
            HttpSuccessCallBack successCallBack, HttpErrorCallBack errorCallBack) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", appId);
        params.put("secret", appKey);
        params.put("code", code);
        params.put("grant_type", "authorization_code");

        GET("https://api.weixin.qq.com/sns/oauth2/access_token",
                params,
                new WechatTokenMapper(this),
                successCallBack,
                errorCallBack);
    }

    /**
     * The type argument is sent as appId. UserInfoMapper maps the reply to null unless the server
     * status is 0.
     */
    void syncToken(String partner, String gid, String token, String expire, String type, String openId, final AuthCallback authCallback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", token);
        params.put("expire", expire);
        params.put("appId", type);
        params.put("openId", openId);
        params.put("version", "1.0");
        params.put("appId", type);
        params.put("p1", partner);
        params.put("gid", gid);

        GET("https://api.news.example/api/share/v4/synctoken.go",
                params,
                new UserInfoMapper(this),
                new SyncTokenSuccessCallback(this, authCallback),
                new SyncTokenErrorCallback(this, authCallback)
        );
    }

    void loginWithQq(String appId, String appKey, String partner, String gid, String type, String openId, String token, final AuthCallback authCallback) {
        Map<String, String> params = new HashMap<String, String>();
        // The app id is Base64-encoded from its bytes in the platform default charset and sent as
        // c.
        params.put("c", new String(Base64.encode(appId.getBytes())));
        params.put("origin", "1");
        params.put("logintype", "23");
        params.put("appId", type);

        params.put("openId", openId);
        params.put("accessToken", token);
        params.put("version", "3.0");
        params.put("p1", partner);
        params.put("gid", gid);

        GET("https://onlinetestapi.news.example/api/share/qqSsoLogin.go",
                params,
                new QqLoginMapper(this),
                new QqLoginSuccessCallback(this, authCallback),
                new QqLoginErrorCallback(this, authCallback)
        );
    }
}
