/*
 * Holds one provider's app id, app key and redirect URL, which sessions and transit activities
 * read.
 */
package com.sohu.newsclient.regist.auth;

public final class AuthConfig {

	public String appKey;
	public String redirectUrl;
	public String appId;
}
