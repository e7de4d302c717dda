/*
 * Starts a WeChat authorization request for the held WechatSession and finishes when the user
 * comes back. The first onResume sends the request, or reports -5 when WeChat is not installed. A
 * later onResume reports -3 unless a response arrived through BaseWXEntryActivity or the session
 * is handled.
 */
package com.sohu.newsclient.regist.auth;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WechatTransitActivity extends Activity {

	private AuthSession session;
	/**
	 * Static and shared with BaseWXEntryActivity, which sets it when WeChat responds.
	 */
	public static boolean isResp = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (AuthSessionHolder.getInstance() != null &&
				(AuthSessionHolder.getInstance().getSession() instanceof WechatSession)) {
			session = AuthSessionHolder.getInstance().getSession();
		} else {
			finish();
		}
	}

	/**
	 * Separates the first resume, which sends the request, from the later one when control returns
	 * from WeChat.
	 */
	private boolean requested = false;

	@Override
	protected void onResume() {
		super.onResume();
		if (!requested) {
			IWXAPI wxapi = WXAPIFactory.createWXAPI(session.context, session.getConfig().appId, true);
			if (!wxapi.isWXAppInstalled()) {
				if (session.getCallback() != null) {
					session.getCallback().onFailure(-5);
				}

				session.finished = false;
				if (!isFinishing()) {
					finish();
				}

				return;
			}
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "com.sohu.newsclient.test";

			wxapi.sendReq(req);
			requested = true;
		} else {
			boolean handled = ((WechatSession) session).isHandled();

			if (!isResp && !handled && session.getCallback() != null) {
				session.getCallback().onFailure(-3);
			}

			session.finished = false;

			if (!isFinishing()) {
				finish();
			}
		}
	}
}
