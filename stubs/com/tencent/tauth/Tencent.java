// Stand-in for the QQ SDK: QQ is not on this machine, so a login always fails with an error.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Tencent {

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /**
     * No session is ever made.
     */
    public boolean isSessionValid() {
        return false;
    }

    public void logout(Context context) {
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        // The error reaches the listener before login returns, while the SDK reports later through
        // QQ's result.
        listener.onError(new UiError(-1, "QQ is not available", null));
        return -1;
    }

    /**
     * No QQ activity runs, so there is no result to hand on.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
