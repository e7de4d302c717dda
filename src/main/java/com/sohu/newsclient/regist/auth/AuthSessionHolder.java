/*
 * Exposes one shared holder of the current login session, which the transit activities read to
 * find their session.
 */
package com.sohu.newsclient.regist.auth;

public final class AuthSessionHolder {

	private static volatile AuthSessionHolder instance; // memery barrier

	public static AuthSessionHolder getInstance() {
		return instance;
	}
	
	private AuthSession session;

	public AuthSession getSession() {
		return session;
	}
}
