package com.ralderia.module.connectpdf.account;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralderia.common.BaseActivity;
import com.readdle.PDFExpert5.R;

/**
 * 邮箱注册后的提示页：激活邮件已发出，激活后回到登录页登录
 * （回 ACTIVITY_FROM_REGIST_RESULTCODE_FAIL，登录页因此显示登录表单）。
 */
public class MailRegistSuccessActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._72000_newlogin_mail_regist_success);
        initHead();
        initView();
        initData();
    }

    @Override
    public void initHead() {
        View headView = findViewById(R.id.activity_mail_regist_head);
        ((LinearLayout) headView.findViewById(R.id.common_head_right_ll)).setVisibility(View.INVISIBLE);
        ((TextView) headView.findViewById(R.id.common_head_center_title)).setVisibility(View.INVISIBLE);
        ((ImageButton) headView.findViewById(R.id.common_head_left_btn)).setImageResource(R.drawable._30700_rd_url_download_arrows);
        headView.findViewById(R.id.common_head_left_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToLogin();
            }
        });
        ((TextView) headView.findViewById(R.id.common_head_left_tv)).setText(R.string.acc_activity_mail_regist_title);
    }

    @Override
    public void initView() {
        findViewById(R.id.activity_mail_regist_login_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToLogin();
            }
        });
    }

    @Override
    public void initData() {
        ((TextView) findViewById(R.id.activity_mail_regist_tip_tv)).setText(getString(R.string.acc_activity_mail_regist_tip) + " " + getIntent().getStringExtra("username"));
    }

    private void backToLogin() {
        setResult(VipLoginActivity.ACTIVITY_FROM_REGIST_RESULTCODE_FAIL);
        finish();
        overridePendingTransition(R.anim.activity_to_activity_push_right_in, R.anim.activity_to_activity_push_right_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backToLogin();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
