/*
 * Drives the WeChat half of login. requestAccessToken exchanges the authorization code for a
 * token; the success callback then calls requestToken, which syncs that token with the server.
 */
package com.sohu.newsclient.regist.auth;

public class WechatSession extends AuthSession {
	public void requestAccessToken(String code) {
		httpClient.fetchWechatToken(
				getConfig().appId, getConfig().appKey,
				code,
				new WechatTokenSuccessCallback(this),
				new WechatTokenErrorCallback(this));
	}

	@Override
	protected void requestToken(String token, String expire, String type, String openId) {
		httpClient.syncToken(partner, groupId,
				token, expire, type, openId,
				getCallback());
	}

	/**
	 * Read by WechatTransitActivity to decide whether to report a cancel.
	 */
	private boolean handled;

	public boolean isHandled() {
		return handled;
	}
}
