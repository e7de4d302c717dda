/*
 * Invite screen that, on creation, logs an entry event, shows a progress dialog and requests the
 * current user's invite data from the server, then fills in the code, share count and award
 * fields. The response is parsed in the request callback, and a non-zero ret, an empty body or a
 * JSON error each show a toast, close the dialog and finish the activity. Tapping the invite
 * button builds a share link from the user's nickname, avatar and invite code and opens the share
 * sheet, but only after the data has arrived. The other controls open the rules page or the
 * withdrawal screen, or copy the code.
 */
package com.ralderia.ad.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.ad.entity.InviteInfo;
import com.ralderia.common.ConfigUtil;
import com.ralderia.app.AppCore;
import com.ralderia.app.util.ApiUtil;
import com.ralderia.app.util.StringUtils;
import com.ralderia.common.BaseActivity;
import com.ralderia.share.ShareHelper;
import com.ralderia.statistic.Statistics;
import com.ralderia.userinfo.view.ExtractActivity;
import com.ralderia.utils.DebugLog;
import com.google.gson.Gson;
import com.readdle.PDFExpert5.R;
import com.sohu.snsbridge.StringUtil2;
import com.umeng.socialize.UMShareAPI;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class InviteActivity extends BaseActivity {

    TextView ruleText;
    TextView extractText;
    TextView shareNumText;
    TextView activateAwardText;
    TextView useAwardText;
    TextView inviteCodeText;
    TextView totalAwardText;
    ImageView copyImage;
    Button inviteButton;

    /**
     * Null until the server response has been parsed; the invite button does nothing while it is
     * null, so no link is built without a code.
     */
    InviteInfo inviteInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);

        initHead();
        initView();
        initData();
    }

    @Override
    public void initHead() {
        View view = findViewById(R.id.activity_invite_head);
        RelativeLayout wholeRl = (RelativeLayout) view.findViewById(R.id.common_head_whole_rl);
        LinearLayout rightLl = (LinearLayout) view.findViewById(R.id.common_head_right_ll);
        rightLl.setVisibility(View.INVISIBLE);
        TextView centerTitle = (TextView) view.findViewById(R.id.common_head_center_title); // title
        centerTitle.setVisibility(View.VISIBLE);
        centerTitle.setText("邀请好友使用领现金");
        TextView leftText = (TextView) view.findViewById(R.id.common_head_left_tv); // 文字
        leftText.setVisibility(View.INVISIBLE);
        ImageButton btn = (ImageButton) view.findViewById(R.id.common_head_left_btn);
        btn.setImageDrawable(AppCore.getInstance().getAppContext().getResources().getDrawable(R.drawable._30700_rd_url_download_arrows)); // 返回按钮图
        LinearLayout llReturn = (LinearLayout) view.findViewById(R.id.common_head_left_ll);
        llReturn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            {
                finish();
            }
        });
    }

    @Override
    public void initView() {
        ruleText = (TextView) findViewById(R.id.tv_rule);
        extractText = (TextView) findViewById(R.id.tv_extract);
        shareNumText = (TextView) findViewById(R.id.tv_num);
        activateAwardText = (TextView) findViewById(R.id.tv_activate_award);
        useAwardText = (TextView) findViewById(R.id.tv_use_award);
        inviteCodeText = (TextView) findViewById(R.id.tv_invite_code);
        totalAwardText = (TextView) findViewById(R.id.tv_total_award);
        copyImage = (ImageView) findViewById(R.id.iv_copy);
        inviteButton = (Button) findViewById(R.id.bt_invite);

        ruleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InviteActivity.this, AdvertiseRuleActivity.class);
                startActivity(intent);
            }
        });
        extractText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InviteActivity.this, ExtractActivity.class);
                startActivity(intent);
            }
        });
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inviteInfo == null) {
                    return;
                }
                String username = AppCore.getInstance().getConnectAccount().getNickname();
                String icon = AppCore.getInstance().getConnectAccount().getHeadPortrait();
                String newName = null;
                String newIcon = null;
                // If encoding throws, newName or newIcon stays null and is concatenated into the
                // URL as the text null.
                try {
                    newName = URLEncoder.encode(username, "utf-8");
                    // A character such as 中 becomes %E4%B8%AD after the first pass and
                    // %25E4%25B8%25AD after the second; the avatar URL is encoded only once.
                    newName = URLEncoder.encode(newName, "utf-8"); // 中文二次转码

                    newIcon = URLEncoder.encode(icon, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                Statistics.getInstance().onEvent(v.getContext(), "OTN_INVITE");

                // The query values are the encoded nickname, the invite code exactly as received
                // and the encoded avatar URL.
                String url = "http://wap.docapp.example/zt/oldtakenew.html?nickname=" + newName + "&code=" + inviteInfo.code + "&head_portrait=" + newIcon;
                // The share title uses the raw, unencoded nickname.
                ShareHelper.showShareDialog(InviteActivity.this, username + "邀请您领现金", "下载云帆PDF编辑器App邀请好友得21元,次数不限,上不封顶", url);
            }
        });

        copyImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies whatever the code view currently shows, so before loading finishes it
                // copies the layout's initial text.
                String text = inviteCodeText.getText().toString();
                StringUtils.copyToClipboard(v.getContext(), text);
                AppCore.getInstance().getToast().showToast("已复制到剪贴板");
            }
        });
    }

    @Override
    public void initData() {
        Statistics.getInstance().onEvent(this, "OTN_ENTER");
        showProgressDialog("数据处理中...");
        // The URL is assembled from two config values, the protocol and the host, plus a fixed API
        // path.
        String url = ConfigUtil.getValue("url_ip_protocol") + "://" + ConfigUtil.getValue("url_wap_docapp") + "/api/getOldAndNewData";

        RequestParams params = ApiUtil.buildRequestParams(url);
        String userId = AppCore.getInstance().getConnectAccount().getUserId();
        LogUtil.d("userId==" + userId);
        params.addParameter("userId", (Object) userId);
        // The connect timeout is 10000 ms; a failed request ends in onError, which toasts the
        // message and closes the screen.
        params.setConnectTimeout(10000);

        x.http().get(params, new Callback.ProgressCallback<String>() {
            @Override
            public void onSuccess(String result) {
                parseResponse((String) result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ex.printStackTrace();
                AppCore.getInstance().getToast().showToast(ex.getMessage());
                // onFinished dismisses the dialog as well, so every outcome closes it.
                dismissProgressDialog();
                finish();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // Runs after success, error or cancellation, so the progress dialog is closed
                // whatever the outcome.
                dismissProgressDialog();
            }

            @Override
            public void onWaiting() {

            }

            @Override
            public void onStarted() {

            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {

            }

            public void parseResponse(String response) {
                try {
                    // The body must be a JSON object with ret and msg keys; ret "0" means success,
                    // and any other value shows msg and closes the screen.
                    if (StringUtil2.isNotEmpty(response)) {
                        JSONObject jsonObject = (JSONObject) new JSONTokener(response).nextValue();
                        String ret = jsonObject.getString("ret");
                        String msg = jsonObject.getString("msg");
                        if (!"0".equals(ret)) {
                            AppCore.getInstance().getToast().showToast(msg);
                            dismissProgressDialog();
                            finish();
                            return;
                        } else {
                            String obj = jsonObject.getString("data");
                            DebugLog.log("obj===" + obj);

                            Gson gson = new Gson();
                            // Gson maps the data string onto InviteInfo, and the award amounts in
                            // it are in fen.
                            inviteInfo = gson.fromJson(obj, InviteInfo.class);
                            inviteCodeText.setText(inviteInfo.code);
                            shareNumText.setText(inviteInfo.shareNumber + "");
                            // Dividing by the double 100. converts fen to yuan, so 150 shows as
                            // 1.5 and 1000 as 10.0.
                            activateAwardText.setText(inviteInfo.shareAward / 100. + "");
                            useAwardText.setText(inviteInfo.payAward / 100. + "");
                            // Only the total carries the yuan unit suffix.
                            totalAwardText.setText(inviteInfo.addAward / 100. + " 元");
                        }
                    } else {
                        AppCore.getInstance().getToast().showToast("请求的数据为空");
                        dismissProgressDialog();
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppCore.getInstance().getToast().showToast(e.getMessage());
                    dismissProgressDialog();
                    finish();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are passed on to UMShareAPI so that share flows started from this screen receive
        // their outcome.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
