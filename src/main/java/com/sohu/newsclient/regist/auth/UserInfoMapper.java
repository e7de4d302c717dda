/*
 * Turns the server's JSON reply into a UserBaseInfo, or into null when the status is not 0.
 */
package com.sohu.newsclient.regist.auth;

import com.sohu.android.plugin.network.BaseHttpClient;

import java.net.HttpURLConnection;

import org.json.JSONObject;

class UserInfoMapper extends BaseHttpClient.HttpResponseMapper {
    
    final AuthApiClient client;

    UserInfoMapper(AuthApiClient client) {
        this.client = client;
    }
    
    private UserBaseInfo parseUserInfo(HttpURLConnection connection) throws Exception {
        boolean ok = false;
        JSONObject jsonObject = client.getJSONObject(connection);
        
        // A missing or non-integer status leaves ok false, so such a reply maps to null instead of
        // throwing. Errors from reading the JSON itself still propagate.
        try {
            ok = jsonObject.getInt("status") == 0;
        } catch (Exception e) {
        }
        
        if (ok) {
            UserBaseInfo userBaseInfo = new UserBaseInfo();
            // Missing fields become empty strings through optString. For example, a reply with
            // only status 0 and nick gives an empty headUrl, userId, pid and token.
            userBaseInfo.nick = jsonObject.optString("nick");
            userBaseInfo.headUrl = jsonObject.optString("headUrl");
            userBaseInfo.userId = jsonObject.optString("userId");
            userBaseInfo.pid = jsonObject.optString("pid");
            userBaseInfo.token = jsonObject.optString("token");
            return userBaseInfo;
        }
        return null;
    }

    @Override
    public Object mapEntity(HttpURLConnection connection) throws Exception {
        return parseUserInfo(connection);
    }
}
