/*
 * Completes a Weibo login by syncing the provider token, expiry, type and uid with the server
 * through syncToken.
 */
package com.sohu.newsclient.regist.auth;

public class WeiboSession extends AuthSession {

	@Override
	protected void requestToken(String token, String expires, String type, String openId) {
		httpClient.syncToken(partner, groupId,
				token, expires, type, openId,
				getCallback());
	}
}
