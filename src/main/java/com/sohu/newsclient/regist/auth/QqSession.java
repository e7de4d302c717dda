/*
 * Completes a QQ login by sending the provider token, open id and type, along with the config's
 * app id, to the server through loginWithQq.
 */
package com.sohu.newsclient.regist.auth;

public class QqSession extends AuthSession {
	@Override
	protected void requestToken(String token, String expires,
			String type, String openId) {
		httpClient.loginWithQq(getConfig().appId, getConfig().appKey,
				partner, groupId,
                type,
				openId,
				token, getCallback());
	}
}
