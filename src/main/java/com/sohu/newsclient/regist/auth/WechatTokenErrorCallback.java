/*
 * Reports a failed code-for-token exchange to the session's callback as -2 and clears the
 * session's finished flag.
 */
package com.sohu.newsclient.regist.auth;

import com.sohu.android.plugin.network.BaseHttpClient;

import java.net.URL;

class WechatTokenErrorCallback implements BaseHttpClient.HttpErrorCallBack {
	final WechatSession session;

	WechatTokenErrorCallback(WechatSession session) {
		this.session = session;
	}

    @Override
    public void onException(URL requestUrl, Exception exception) {
        if (session.getCallback() != null) {
            session.getCallback().onFailure(-2);
        }
        session.finished = false;
    }
}
