package com.ralderia.module.connectpdf.account;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.ApiUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.common.BaseActivity;
import com.ralderia.common.ConfigUtil;
import com.readdle.PDFExpert5.R;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 手机注册后的短信验证码页：输入收到的验证码，交给单点登录服务器核对。
 * 核对通过时服务器发回 tgt 和用户信息，帐号即已登录，回 ACTIVITY_FROM_REGIST_RESULTCODE_SUCCESS；
 * 返回键回 ACTIVITY_FROM_REGIST_RESULTCODE_FAIL。
 */
public class PhoneRegistSuccessActivity extends BaseActivity {
    private static final int VERIFY_SUCCESS = 1;
    private static final int VERIFY_FAIL = 2;

    private String tel;
    private String token;
    private String username;
    private IdentifyingCodeView codeView;
    private TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._72000_newlogin_phone_regist_success);
        tel = getIntent().getStringExtra("tel");
        token = getIntent().getStringExtra("token");
        username = getIntent().getStringExtra("username");
        initHead();
        initView();
        initData();
    }

    @Override
    public void initHead() {
        View headView = findViewById(R.id.activity_phone_regist_head);
        ((LinearLayout) headView.findViewById(R.id.common_head_right_ll)).setVisibility(View.INVISIBLE);
        ((TextView) headView.findViewById(R.id.common_head_center_title)).setVisibility(View.INVISIBLE);
        ((ImageButton) headView.findViewById(R.id.common_head_left_btn)).setImageResource(R.drawable._30700_rd_url_download_arrows);
        headView.findViewById(R.id.common_head_left_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(VipLoginActivity.ACTIVITY_FROM_REGIST_RESULTCODE_FAIL);
            }
        });
        ((TextView) headView.findViewById(R.id.common_head_left_tv)).setText(R.string.acc_activity_phone_regist_title);
    }

    @Override
    public void initView() {
        codeView = (IdentifyingCodeView) findViewById(R.id.activity_phone_regist_code);
        errorText = (TextView) findViewById(R.id.activity_phone_regist_error_tv);
        findViewById(R.id.activity_phone_regist_submit_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = codeView.getCode();
                if (code.length() == 0) {
                    errorText.setText(R.string.acc_activity_phone_regist_empty_code);
                    return;
                }
                errorText.setText("");
                verifyCode(code);
            }
        });
    }

    @Override
    public void initData() {
        ((TextView) findViewById(R.id.activity_phone_regist_tip_tv)).setText(getString(R.string.acc_activity_phone_regist_tip) + " " + tel);
    }

    private void verifyCode(String code) {
        showProgressDialog(getString(R.string.fx_string_apk_update_progress_msg));
        String url = ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_sso") + "/" + ConfigUtil.getValue("url_register_verify_path");
        RequestParams params = ApiUtil.buildRequestParams(url);
        params.addParameter("username", username);
        params.addParameter("tel", tel);
        params.addParameter("token", token);
        params.addParameter("code", code);
        params.setConnectTimeout(10000);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject res = (JSONObject) new JSONTokener(result).nextValue();
                    if ("200".equals(res.getString("ret"))) {
                        // 核对通过即已登录：登录页随后按登录成功处理（回 2000，非会员打开会员页）
                        JSONObject user = res.getJSONObject("obj");
                        AccountPrefs account = AppCore.getInstance().getConnectAccount();
                        account.setTgt(user.getString("tgt"));
                        account.setUserId(user.getString("userId"));
                        account.setNickname(user.optString("nickname"));
                        account.setTel(user.optString("tel"));
                        resultHandler.sendEmptyMessage(VERIFY_SUCCESS);
                    } else {
                        resultHandler.obtainMessage(VERIFY_FAIL, res.optString("msg")).sendToTarget();
                    }
                } catch (Exception e) {
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    resultHandler.obtainMessage(VERIFY_FAIL, null).sendToTarget();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                resultHandler.obtainMessage(VERIFY_FAIL, null).sendToTarget();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dismissProgressDialog();
            if (msg.what == VERIFY_SUCCESS) {
                AppCore.getInstance().getToast().showToast(getString(R.string.acc_activity_phone_regist_done));
                finishWith(VipLoginActivity.ACTIVITY_FROM_REGIST_RESULTCODE_SUCCESS);
            } else {
                String text = (String) msg.obj;
                errorText.setText(text == null || text.length() == 0 ? getString(R.string.fx_string_newaccount_regist_fail_tip) : text);
            }
        }
    };

    private void finishWith(int resultCode) {
        setResult(resultCode);
        finish();
        overridePendingTransition(R.anim.activity_to_activity_push_right_in, R.anim.activity_to_activity_push_right_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWith(VipLoginActivity.ACTIVITY_FROM_REGIST_RESULTCODE_FAIL);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
