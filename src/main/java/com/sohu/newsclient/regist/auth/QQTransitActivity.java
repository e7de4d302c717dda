/*
 * Runs a QQ login with the Tencent SDK for the QqSession held in AuthSessionHolder and finishes
 * once a result is handled. onCreate starts the login with scope all. The SDK result comes back
 * through onActivityResult to QqLoginListener, which posts a message to QqLoginHandler. The
 * handler maps cancel, error or success onto the session; on success the token fields go to
 * requestToken, which continues the login on the server.
 */
package com.sohu.newsclient.regist.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class QQTransitActivity extends Activity {

	private QqSession session;

	private QqLoginListener listener;
	private QqLoginHandler handler = new QqLoginHandler(this);

	private String expiresIn;
	private String openId;
	private String accessToken;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only these two request codes are forwarded to the SDK; other results are ignored.
		if (requestCode == 11101 ||
				requestCode == 10102) {

			Tencent.onActivityResultData(requestCode, resultCode, data, listener);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (AuthSessionHolder.getInstance() != null &&
				(AuthSessionHolder.getInstance().getSession() instanceof QqSession)) {
			session = (QqSession) AuthSessionHolder.getInstance().getSession();

			final Tencent tencent = Tencent.createInstance(session.getConfig().appId, session.context);
			// Logs out when the SDK reports no valid session, before starting the login.
			if (!tencent.isSessionValid()) {
				tencent.logout(this);
			}

			listener = new QqLoginListener(handler);
			tencent.login(this, "all", listener);
		} else {
			finish();
		}

	}

	/**
	 * Static and holding only a Handler, so it keeps no activity reference; results reach the
	 * activity only through messages.
	 */
	private static class QqLoginListener implements IUiListener {

		private Handler handler;

		public QqLoginListener(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void onCancel() {
			Message.obtain(handler, QqLoginHandler.MSG_CANCEL).sendToTarget();

		}

		@Override
		public void onComplete(Object response) {
			Message.obtain(handler, QqLoginHandler.MSG_SUCCESS, response).sendToTarget();
		}

		@Override
		public void onError(UiError e) {
			Message.obtain(handler, QqLoginHandler.MSG_ERROR).sendToTarget();
		}
	}

	private static class QqLoginHandler extends Handler {

		public static final int MSG_CANCEL = 2;
		public static final int MSG_ERROR = 1;
		public static final int MSG_SUCCESS = 0;

		/**
		 * Weak so a pending message does not keep a destroyed activity alive. Messages that arrive
		 * after the activity is collected are dropped.
		 */
		private WeakReference activityRef;

		public QqLoginHandler(QQTransitActivity activity) {
			this.activityRef = new WeakReference<QQTransitActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			QQTransitActivity activity = (QQTransitActivity) activityRef.get();
			if (activity != null) {
				// Cancel reports -3 and error reports -2, and a success with no response object
				// also reports -2. Unknown message codes return before finish.
				switch (msg.what) {
				case MSG_CANCEL:
					if (activity.session.getCallback() != null) {
						activity.session.getCallback().onFailure(-3);
					}
					activity.session.finished = false;
					break;
				case MSG_SUCCESS:
					if (msg.obj != null) {
						// The response is cast to JSONObject. optString yields empty strings for
						// missing keys, and those are passed on unchanged with type 6.
						JSONObject jsonObject = (JSONObject) msg.obj;
						activity.expiresIn = jsonObject.optString("expires_in");
						activity.openId = jsonObject.optString("openid");
						activity.accessToken = jsonObject.optString("access_token");
						activity.session.requestToken(activity.accessToken, activity.expiresIn, "6", activity.openId);
					} else {
						if (activity.session.getCallback() != null) {
							activity.session.getCallback().onFailure(-2);
						}
						activity.session.finished = false;
					}
					break;
				case MSG_ERROR:
					if (activity.session.getCallback() != null) {
						activity.session.getCallback().onFailure(-2);
					}
					activity.session.finished = false;
					break;
				default:
					return;
				}

				activity.finish();
			}
		}
	}
}
