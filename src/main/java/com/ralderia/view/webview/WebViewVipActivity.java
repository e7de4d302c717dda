/*
 * Holds off closing the VIP page until membership is checked. The first finish() starts
 * checkVipRights. Its handler stores the result on the connected account, broadcasts it, and then
 * really closes the activity.
 */
package com.ralderia.view.webview;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.ralderia.app.AppCore;
import com.ralderia.vip.VipManager;

//-------------------------------------------------------------------------------------
// 会员开通页：与运营网页相同的 webview；离开时向服务器确认会员状态，
// 并把结果广播给等待会员权益的页面（BROADCAST_ACTION_VIP / BROADCAST_ACTION_ISNOT_VIP）
//-------------------------------------------------------------------------------------
public class WebViewVipActivity extends WebViewApplicationActivity {
    private boolean vipChecked = false;//离开前是否已确认会员状态

    @Override
    public void finish() {
        if (vipChecked) {
            super.finish();
            return;
        }
        // Set before the request starts, so a second finish() while the check is pending closes at
        // once instead of starting another request.
        vipChecked = true;
        VipManager.getInstance().checkVipRights(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 10000) {//是会员
                    AppCore.getInstance().getConnectAccount().setVipState(true);
                    // A reply without expire_time stores an empty string, because that is the
                    // default used on both sides.
                    AppCore.getInstance().getConnectAccount().setVipExpireTime(msg.getData().getString("expire_time", ""));
                    sendBroadcast(new Intent("BROADCAST_ACTION_VIP"));
                } else {
                    // For 10002 and any other code the stored VIP state is left as it was, but the
                    // not-VIP broadcast still goes out.
                    if (msg.what == 10001) {//不是会员
                        AppCore.getInstance().getConnectAccount().setVipState(false);
                    }
                    sendBroadcast(new Intent("BROADCAST_ACTION_ISNOT_VIP"));
                }
                // Calls Activity's finish directly, skipping this override, so the page closes
                // whatever the result was.
                WebViewVipActivity.super.finish();
            }
        }, "pdfio");
    }
}
