/*
 * Takes the access token, expiry and open id from the mapped token response and passes them to the
 * session's server sync with type 8.
 */
package com.sohu.newsclient.regist.auth;

import com.sohu.android.plugin.network.BaseHttpClient;

import java.net.URL;
import java.util.Map;

class WechatTokenSuccessCallback implements BaseHttpClient.HttpSuccessCallBack<Map> {

	final WechatSession session;

	WechatTokenSuccessCallback(WechatSession session) {
		this.session = session;
	}
	@Override
	public void onResponse(URL url, Map response) {
		// The casts assume these map values are strings; a missing key passes null onward.
		String token = (String) response.get("access_token");
		String expire = (String) response.get("expires_in");
		String openId = (String) response.get("openid");

		session.requestToken(token, expire, "8", openId);
	}
}
