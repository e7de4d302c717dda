/*
 * Turns an HTTP token reply into a flat map of strings. The owning client parses the connection's
 * body into a JSON object, and every top-level key is copied with its value as text.
 */
package com.sohu.newsclient.regist.auth;

import com.sohu.android.plugin.network.BaseHttpClient;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * WeChat's access_token reply as a map of its keys to their values as text.
 */
class WechatTokenMapper extends BaseHttpClient.HttpResponseMapper<Map> {

    final AuthApiClient client;

    WechatTokenMapper(AuthApiClient client) {
        this.client = client;
    }

    @Override
    public Map mapEntity(HttpURLConnection connection) throws Exception {
        JSONObject jsonObject = client.getJSONObject(connection);
        Map<String, String> result = new HashMap<String, String>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString gives non-string values as text, so a number such as an expires_in of 7200
            // is stored as "7200".
            result.put(key, jsonObject.optString(key));
        }
        return result;
    }
}
