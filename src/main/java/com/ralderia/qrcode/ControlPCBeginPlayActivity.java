/*
 * Runs one start screen of a PC remote-control session and talks to the PC through HTTP posts on a
 * background thread. onCreate reads the controller address from the launch extras. The start
 * button posts the fullscreen action and hands the same address on to the remote-control screen.
 * The header back area and the back key both go through quit, whose confirm posts the exit action.
 * sendActionToServer reports only failures, through a Handler created on the calling thread.
 */
package com.ralderia.qrcode;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.HttpRequestUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.common.BaseActivity;
import com.readdle.PDFExpert5.R;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Start screen of a remote-control session with a paired PC. "Begin play" posts the fullscreen
 * action to the controller address from the scan and opens the remote-control screen; closing
 * posts the exit action.
 */
public class ControlPCBeginPlayActivity extends BaseActivity {
    /** The controller address from the scanned QR code (result_type 1). */
    private String resultString = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; the screen is also kept on
        // while this screen is shown.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout._70000_control_pc_beginplay_phone);
        Bundle bundle = getIntent().getExtras();
        // With any other result_type, or with no extras, resultString stays null and the posts are
        // sent with it.
        if (bundle != null && bundle.getInt("result_type") == 1) {
            resultString = bundle.getString("result_string");
        }
        initHead();
        initView();
    }

    @Override
    public void initHead() {
        View headRoot = findViewById(R.id.activity_feed_back_head);
        // Only the left part of the shared header is used: a back icon and the screen title.
        headRoot.findViewById(R.id.common_head_right_ll).setVisibility(View.INVISIBLE);
        headRoot.findViewById(R.id.common_head_center_title).setVisibility(View.INVISIBLE);
        ((ImageButton) headRoot.findViewById(R.id.common_head_left_btn)).setImageDrawable(getResources().getDrawable(R.drawable._30500_cloud_back));
        ((TextView) headRoot.findViewById(R.id.common_head_left_tv)).setText(R.string.fx_string_control_pc_title);
        ((LinearLayout) headRoot.findViewById(R.id.common_head_left_ll)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back area asks for confirmation exactly as the back key does.
                quit();
            }
        });
    }

    @Override
    public void initView() {
        Button beginButton = (Button) findViewById(R.id._70000_control_pc_beginplay_bt);
        beginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action is posted without waiting for its reply and the next screen opens at
                // once; a failure only shows a toast later.
                sendActionToServer(getString(R.string.fx_string_control_pc_action_fullscreen));
                Intent intent = new Intent(ControlPCBeginPlayActivity.this, ControlPCPostActionActivity.class);
                Bundle bundle = new Bundle();
                // Uses the same keys and result_type as this screen's own launch extras.
                bundle.putInt("result_type", 1);
                bundle.putString("result_string", resultString);
                intent.putExtras(bundle);
                startActivity(intent);
                // overridePendingTransition right after finish sets the animation used for this
                // switch.
                finish();
                overridePendingTransition(R.anim.activity_to_activity_fade, R.anim.activity_to_activity_hold);
            }
        });
    }

    @Override
    public void initData() {
    }

    // 确认后发送退出动作并关闭
    private void quit() {
        // Nothing is sent and the screen stays open until the dialog's confirm is pressed.
        QuitDialogHelper.showQuitDialog(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendActionToServer(getString(R.string.fx_string_control_pc_action_exit));
                finish();
                overridePendingTransition(R.anim.activity_to_activity_push_right_in, R.anim.activity_to_activity_push_right_out);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so it cannot close the screen without going through the exit
        // confirmation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            quit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 开启线程向控制地址发送 action；回复 ret 0 为成功，失败时提示
    private void sendActionToServer(final String action) {
        // Created on the calling thread, a UI click here, so the toast is shown there; the message
        // code is the ret value from the worker.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != 0) {
                    AppCore.getInstance().getToast().showToast(getString(R.string.fx_string_pc_control_failed));
                }
            }
        };
        AppCore.getInstance().getThreadManager().submit(new Runnable() {
            @Override
            public void run() {
                // Stays -1 when the reply is empty or anything throws, so those count as failures
                // too: {"ret":0} shows no toast, while {"ret":2} or a timeout shows one.
                int ret = -1;
                try {
                    JSONObject jSObject = new JSONObject();
                    // The body is {"action": action, "content": "content"}, posted to the
                    // controller address under the name fcp_users_qrcode_action.
                    jSObject.put("action", action);
                    jSObject.put("content", "content");
                    String result = HttpRequestUtil.post("fcp_users_qrcode_action", resultString, jSObject.toString(), null);
                    if (!AppUtil.isEmpty((CharSequence) result)) {
                        ret = ((JSONObject) new JSONTokener(result).nextValue()).getInt("ret");
                    }
                } catch (Exception e) {
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                }
                // Sent on every path, so each attempt ends with exactly one message to the
                // handler.
                handler.sendEmptyMessage(ret);
            }
        });
    }
}
