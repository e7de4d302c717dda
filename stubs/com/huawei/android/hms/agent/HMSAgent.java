// Stand-in for the Huawei HMS agent: no HMS here, so a Huawei ID sign-in always fails.
package com.huawei.android.hms.agent;

import com.huawei.android.hms.agent.hwid.handler.SignInHandler;

public class HMSAgent {
    private static final int RESULT_HMS_UNAVAILABLE = -1005;

    public static class Hwid {

        public static void signIn(boolean forceLogin, SignInHandler handler) {
            handler.onResult(RESULT_HMS_UNAVAILABLE, null);
        }
    }
}
