// Stand-in for the Huawei HMS agent: the callback of a Huawei ID sign-in.
package com.huawei.android.hms.agent.hwid.handler;

public interface SignInHandler {

    void onResult(int retCode, Object result);
}
