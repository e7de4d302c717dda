/*
 * Base state for a provider login: partner and group id sent with server requests, the HTTP
 * client, the config, and a weak callback reference. Subclasses implement requestToken to turn a
 * provider token into a server call.
 */
package com.sohu.newsclient.regist.auth;

import android.content.Context;

import java.lang.ref.WeakReference;

public abstract class AuthSession {
	
	protected String partner;
	protected String groupId;

	protected Context context;
	protected AuthApiClient httpClient;
	protected AuthConfig config;

	protected AuthConfig getConfig() {
		return config;
	}

	protected WeakReference callbackRef;

	public AuthCallback getCallback() {
		return (AuthCallback) callbackRef.get();
	}

	protected abstract void requestToken(String token, String expires,
			String type, String openId);

	public boolean finished;
}
