/*
 * Runs Weibo single sign-on for the WeiboSession in AuthSessionHolder and serves as the SDK's auth
 * listener. onCreate builds AuthInfo from the config and starts authorize. The result comes back
 * through onActivityResult to the SsoHandler, which calls onComplete, onCancel or
 * onWeiboException. Each of those reports to the session and finishes the activity. onDestroy
 * clears input method references that point at views of this activity.
 */
package com.sohu.newsclient.regist.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import java.lang.reflect.Field;

public class WeiboTransitActivity extends Activity implements WeiboAuthListener {

	private SsoHandler ssoHandler;
	private AuthSession session;

	/**
	 * clears the InputMethodManager's references to views of the target context,
	 * as the inputmethod can keep reference of the view and leak the context
	 * 
	 * @param destContext
	 *            in usual the activity
	 */
	public static void fixInputMethodManagerLeak(Context destContext) {
		if (destContext == null) {
			return;
		}

		InputMethodManager imm = (InputMethodManager) destContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm == null) {
			return;
		}

		// fields of the InputMethodManager that may hold a view
		String[] arr = new String[] { "mCurRootView", "mServedView",
				"mNextServedView", "mLastSrvView" };

		// Fields are tried in order, and a missing field only prints its stack trace. The first
		// field holding a view of another context ends the loop, so any fields after it are left
		// as they are.
		for (String param : arr) {
			try {
				Field f = imm.getClass().getDeclaredField(param);
				if (!f.isAccessible()) {
					f.setAccessible(true);
				}

				Object obj_get = f.get(imm);
				if (obj_get != null && obj_get instanceof View) {
					View v_get = (View) obj_get;
					if (v_get.getContext() == destContext) { // context match
						f.set(imm, null); // set to null to break the reference
					} else {
						return;
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Hands the result to the SDK so it can call back this listener, then finishes whatever
		// the outcome.
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}

		if (!isFinishing()) {
			finish();
		}

	}

	// implements WeiboAuthListener below
	@Override
	public void onCancel() {
		// A user cancel reports -3 and clears the session's finished flag.
		if (session.getCallback() != null) {
			session.getCallback().onFailure(-3);
		}
		session.finished = false;

		if (!isFinishing()) {
			finish();
		}
	}

	@Override
	public void onComplete(Bundle response) {
		Oauth2AccessToken accessToken = Oauth2AccessToken
				.parseAccessToken(response);
		// A valid token is sent on with type 1, the expires_in value from the raw bundle, and the
		// uid as the open id. An invalid token reports -4.
		if (accessToken.isSessionValid()) {
			session.requestToken(accessToken.getToken(), response.getString("expires_in"), "1", accessToken.getUid());
		} else {
			if (session.getCallback() != null) {
				session.getCallback().onFailure(-4);
			}
			session.finished = false;
		}

		if (!isFinishing()) {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (AuthSessionHolder.getInstance() != null &&
				(AuthSessionHolder.getInstance().getSession() instanceof WeiboSession)) {
			session = AuthSessionHolder.getInstance().getSession();
			AuthConfig config = session.getConfig();

			// The scope string lists the Weibo permissions requested at sign-on.
			AuthInfo authInfo = new AuthInfo(session.context, config.appKey, config.redirectUrl,
					"email,direct_messages_read,direct_messages_write,"
							+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
							+ "follow_app_official_microblog," + "invitation_write");

			ssoHandler = new SsoHandler(this, authInfo);
			ssoHandler.authorize(this);

		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		fixInputMethodManagerLeak(this);
		super.onDestroy();
	}

	@Override
	public void onWeiboException(WeiboException e) {
		// Any SDK exception reports -2.
		if (session.getCallback() != null) {
			session.getCallback().onFailure(-2);
		}
		session.finished = false;

		if (!isFinishing()) {
			finish();
		}
	}
	// implements WeiboAuthListener above

}
