/*
 * Receives WeChat SDK callbacks and feeds the login result back into the current WechatSession. On
 * creation it picks up the session if the holder has a WechatSession, then creates the WeChat API
 * and lets it dispatch the launching intent to onReq or onResp. onNewIntent does the same for
 * later intents. Subclasses supply the app id and may override the hooks that decide registering
 * and finishing.
 */
package com.sohu.newsclient.regist.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 可继承基类，开放实现
 */
public abstract class BaseWXEntryActivity extends Activity implements IWXAPIEventHandler {

	protected IWXAPI wxApi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// session stays null when the holder has no WechatSession. onResp then skips all result
		// handling but still finishes.
		if (AuthSessionHolder.getInstance() != null &&
				(AuthSessionHolder.getInstance().getSession() instanceof WechatSession)) {
			session = (WechatSession) AuthSessionHolder.getInstance().getSession();
		}

		if (!shouldRegister()) {
			return;
		}

		wxApi = WXAPIFactory.createWXAPI(this, getAppId(), true);
		// registerApp runs only when WeChat is installed, while handleIntent runs either way.
		if (wxApi.isWXAppInstalled()) {
			wxApi.registerApp(getAppId());
		}
		wxApi.handleIntent(getIntent(), this);
	}

	protected boolean shouldRegister() {
		return true;
	}

	protected abstract String getAppId();

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (wxApi != null) {
			wxApi.detach();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (wxApi != null) {
			wxApi.handleIntent(intent, this);
		}
	}

	// 微信发送请求到第三方应用时，会回调到该方法
	@Override
	public void onReq(BaseReq req) {
		if (shouldFinishOnReq()) {
			finish();
		}
	}

	protected boolean shouldFinishOnReq() {
		return true;
	}

	private WechatSession session;

	// 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
	@Override
	public void onResp(BaseResp resp) {
		if (session != null && resp instanceof SendAuth.Resp) {
			// A successful authorization passes its code on for token exchange. Denied gives -4,
			// user cancel gives -3, and a send failure or any other code gives -2.
			switch (resp.errCode) {
				case BaseResp.ErrCode.ERR_OK:
					// called by WX
					SendAuth.Resp authResp = (SendAuth.Resp) resp;
					String code = authResp.code;

					session.requestAccessToken(code);

					break;
				case BaseResp.ErrCode.ERR_SENT_FAILED:
					// 发送失败
					if (session.getCallback() != null) {
						session.getCallback().onFailure(-2);
					}
					break;
				case BaseResp.ErrCode.ERR_AUTH_DENIED:
					// 认证被否决
					if (session.getCallback() != null) {
						session.getCallback().onFailure(-4);
					}
					break;
				case BaseResp.ErrCode.ERR_USER_CANCEL:
					// 用户取消
					if (session.getCallback() != null) {
						session.getCallback().onFailure(-3);
					}
					break;
				default:
					// 非预期
					if (session.getCallback() != null) {
						session.getCallback().onFailure(-2);
					}
					break;
			}

			// Marks that a response arrived, so WechatTransitActivity does not report a cancel
			// when it resumes.
			WechatTransitActivity.isResp = true;
			session.finished = false;

		}

		if (shouldFinishAfterResp()) {
			finish();
		}
	}

	protected boolean shouldFinishAfterResp() {
		return true;
	}
}
