/*
 * Shows the withdrawal screen. On creation it fetches the user's withdrawable balance and amount
 * options, stores them in extractEntity and builds one selectable button per option. Button clicks
 * keep selectedIndex pointing at the chosen entry of withdrawPriceList, and doExtract reads that
 * entry, checks it against allowAward and submits it with the entered account and name. Both
 * requests are xUtils GET calls with a 10-second connect timeout; each shows a progress dialog
 * first and dismisses it in onFinished. A failed load closes the screen, while a successful
 * withdrawal opens ExtractRecordActivity.
 */
package com.ralderia.userinfo.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralderia.app.AppCore;
import com.ralderia.common.ConfigUtil;
import com.ralderia.app.util.ApiUtil;
import com.ralderia.app.util.ScreenUtils;
import com.ralderia.app.util.StringUtils;
import com.ralderia.common.BaseActivity;
import com.ralderia.utils.DebugLog;
import com.ralderia.utils.DimensionUtils;
import com.ralderia.utils.ValidateUtils;
import com.ralderia.statistic.Statistics;
import com.ralderia.userinfo.entity.ExtractDetailEntity;
import com.ralderia.userinfo.entity.ExtractEntity;
import com.google.gson.Gson;
import com.readdle.PDFExpert5.R;
import com.sohu.snsbridge.StringUtil2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;

/**
 * 提现页面
 */

public class ExtractActivity extends BaseActivity {

    TextView tvRule,tvRecord,tvMoney;
    Button btExtract;
    /**
     * Set only by a successful initData response; doExtract and setDataToView read its list and
     * balance.
     */
    ExtractEntity extractEntity;
    EditText etAlipayAccount,etName;
    LinearLayout llExtractType;
    /**
     * Filled in withdrawPriceList order by setDataToView, so position i here matches option i, and
     * selectedIndex can index either list.
     */
    List<Button> typeButtons = new ArrayList<>();//所有提现按钮
    /**
     * Index into withdrawPriceList of the chosen amount. It starts at 0, which is also the button
     * highlighted first.
     */
    int selectedIndex = 0;//选中的button

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extract);
        initHead();
        // initView must run before initData, because the load callback writes into tvMoney and
        // llExtractType, which are found there.
        initView();
        initData();
    }

    @Override
    public void initHead() {
        View headView = findViewById(R.id.activity_extract_head);
        RelativeLayout head = (RelativeLayout) headView.findViewById(R.id.common_head_whole_rl);
        LinearLayout llRight = (LinearLayout) headView.findViewById(R.id.common_head_right_ll);
        // Only the centered title and the back arrow stay visible in the shared header layout.
        llRight.setVisibility(View.INVISIBLE);
        TextView centerTitle = (TextView) headView.findViewById(R.id.common_head_center_title);
        centerTitle.setVisibility(View.VISIBLE);
        centerTitle.setText("提现到支付宝");
        TextView tvLeft = (TextView) headView.findViewById(R.id.common_head_left_tv);
        tvLeft.setVisibility(View.INVISIBLE);
        ImageButton ibLeft = (ImageButton) headView.findViewById(R.id.common_head_left_btn);
        ibLeft.setImageDrawable(AppCore.getInstance().getAppContext().getResources().getDrawable(R.drawable._30700_rd_url_download_arrows));
        LinearLayout llLeft = (LinearLayout) headView.findViewById(R.id.common_head_left_ll);
        llLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void initView() {
        tvRule = (TextView)findViewById(R.id.tv_rule);
        tvRule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ExtractActivity.this, ExtractRuleActivity.class);
                startActivity(intent);
            }
        });
        tvRecord = (TextView)findViewById(R.id.tv_record);
        tvRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ExtractActivity.this, ExtractRecordActivity.class);
                startActivity(intent);
            }
        });
        tvMoney = (TextView)findViewById(R.id.tv_money);
        btExtract = (Button)findViewById(R.id.bt_extract);
        btExtract.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doExtract();
            }
        });
        etAlipayAccount = (EditText)findViewById(R.id.et_alipay_account);
        etName = (EditText)findViewById(R.id.et_name);
        llExtractType = (LinearLayout)findViewById(R.id.ll_extract_type);
    }

    /**
     * Validates the form, then submits the selected amount. Every failed check shows a toast and
     * returns before any request is made. Expects extractEntity to hold the list loaded by
     * initData.
     */
    public void doExtract(){
        // Logged before validation, so taps that fail a check are counted too.
        Statistics.getInstance().onEvent(this, "WITHDRAW_CONFIRM");//提交申请
        final String alipayAccount = etAlipayAccount.getText().toString();
        // The account must be non-empty and pass either the mobile or the email check; for example
        // "abc" fails both and is rejected.
        if (StringUtils.isEmpty(alipayAccount) || (!ValidateUtils.isMobileNumber(alipayAccount) && !ValidateUtils.isEmail(alipayAccount))) {
            Toast.makeText(ExtractActivity.this,"请输入正确的支付宝账号",Toast.LENGTH_SHORT).show();
            return;
        }
        final String name = etName.getText().toString();
        if (StringUtils.isEmpty(name)) {
            Toast.makeText(ExtractActivity.this,"请输入姓名",Toast.LENGTH_SHORT).show();
            return;
        }
        // Both values stay in the server's raw units, the same ones setDataToView divides by 100
        // for display. An option of 5000 against an allowAward of 3000 is refused here.
        final double productPrice = extractEntity.withdrawPriceList.get(selectedIndex).productPrice;
        if (productPrice > extractEntity.allowAward) {
            Toast.makeText(ExtractActivity.this,"可提现金额不足",Toast.LENGTH_SHORT).show();
            return;
        }

        final String userId = AppCore.getInstance().getConnectAccount().getUserId();
        // Dismissed in onFinished, and also on the non-zero ret and empty-body paths.
        showProgressDialog("数据处理中...");

        // The endpoint is the protocol and host from ConfigUtil joined by "://", followed by the
        // fixed path.
        RequestParams requestParams = ApiUtil.createParams(ConfigUtil.getValue("url_ip_protocol") + "://" + ConfigUtil.getValue("url_wap_service") + "/api/beginWithdraw");
        requestParams.addParameter("userId", userId);
        // price carries the raw productPrice, not the value divided by 100 that is shown on the
        // button.
        requestParams.addParameter("price", Double.valueOf(productPrice));
        requestParams.addParameter("alipayAccount", alipayAccount);
        requestParams.addParameter("name", name);
        // agent sends the channel name returned by getUmengChannel for the app context.
        requestParams.addParameter("agent", AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext()));
        // 10000 ms, so a connection not made within 10 seconds ends in onError.
        requestParams.setConnectTimeout(10000);

        org.xutils.x.http().get(requestParams, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                handleWithdrawResult(result);
            }

            public void handleWithdrawResult(String result) {
                try {
                    if (StringUtil2.isNotEmpty(result)) {

                        // The body must be a JSON object carrying ret and msg; a ret of "0" means
                        // the request was accepted.
                        JSONObject recordJson = (JSONObject) new JSONTokener(result).nextValue();
                        String respCode = recordJson.getString("ret");
                        String message = recordJson.getString("msg");
                        if ("0".equals(respCode)) {

                            AppCore.getInstance().getToast().showToast("您已成功申请提现");
                            // The fields are cleared so a return to this screen shows an empty
                            // form. The record screen is then opened and loads its own list.
                            etAlipayAccount.setText("");
                            etName.setText("");
                            Intent intent = new Intent(ExtractActivity.this, ExtractRecordActivity.class);
                            startActivity(intent);
                        } else {
                            // Any other ret shows the server's msg as the toast text.
                            AppCore.getInstance().getToast().showToast(message);
                            dismissProgressDialog();
                        }
                    } else {
                        AppCore.getInstance().getToast().showToast("请求的数据为空");
                        dismissProgressDialog();
                    }

                } catch (Exception e) {
                    // A parse failure is reported by its message; the dialog is still closed by
                    // onFinished.
                    e.printStackTrace();
                    AppCore.getInstance().getToast().showToast(e.getMessage());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Unlike a failed load, a failed submit keeps the screen open so the user can try
                // again.
                AppCore.getInstance().getToast().showToast(ex.getMessage());
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {
                dismissProgressDialog();
            }
        });
    }

    /**
     * Loads the balance and withdrawal options for the current user. Every failure path shows a
     * toast and finishes the activity, because doExtract cannot work without this data.
     */
    @Override
    public void initData() {
        //统计
        Statistics.getInstance().onEvent(this, "WITHDRAW_ENTER");
        showProgressDialog("数据处理中...");
        RequestParams requestParams = ApiUtil.createParams(ConfigUtil.getValue("url_ip_protocol") + "://" + ConfigUtil.getValue("url_wap_service") + "/api/MonkeytoAlipayData");
        requestParams.addParameter("userId", AppCore.getInstance().getConnectAccount().getUserId());
        requestParams.setConnectTimeout(10000);

        org.xutils.x.http().get(requestParams, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                handleExtractData(result);
            }

            public void handleExtractData(String result) {
                try {
                    if (StringUtil2.isNotEmpty(result)) {

                        JSONObject retJSONObject = (JSONObject) new JSONTokener(result).nextValue();
                        String respCode = retJSONObject.getString("ret");
                        String message = retJSONObject.getString("msg");
                        if ("0".equals(respCode)) {

                            // data is read as a string and then parsed a second time by Gson into
                            // the entity.
                            String dataString = retJSONObject.getString("data");
                            DebugLog.log("data===" + dataString);
                            Gson gson = new Gson();
                            extractEntity = gson.fromJson(dataString, ExtractEntity.class);
                            // An empty option list closes the screen, because doExtract reads the
                            // entry at selectedIndex.
                            if (extractEntity.withdrawPriceList.size() <= 0) {
                                AppCore.getInstance().getToast().showToast("数据请求失败");
                                dismissProgressDialog();
                                finish();
                            } else {
                                // This is the only path that leaves the activity open.
                                setDataToView(extractEntity);
                            }
                        } else {
                            // A non-zero ret shows msg and closes the screen.
                            AppCore.getInstance().getToast().showToast(message);
                            dismissProgressDialog();
                            finish();
                        }
                    } else {
                        AppCore.getInstance().getToast().showToast("请求的数据为空");
                        dismissProgressDialog();
                        finish();
                    }

                } catch (JSONException e) {
                    // A malformed body is reported by its message and the screen is closed, as on
                    // the other failure paths.
                    e.printStackTrace();
                    AppCore.getInstance().getToast().showToast(e.getMessage());
                    dismissProgressDialog();
                    finish();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Network failures, including the connect timeout, also close the screen.
                AppCore.getInstance().getToast().showToast(ex.getMessage());
                dismissProgressDialog();
                finish();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // Runs after success or error, so the dialog is also closed on the path that keeps
                // the screen open.
                dismissProgressDialog();
            }
        });
    }

    /**
     * Shows the balance and appends one button per amount option to llExtractType, selecting the
     * first. Because buttons are appended, it expects an empty container and an empty typeButtons,
     * as after onCreate.
     */
    public void setDataToView(ExtractEntity extractEntity) {

        // allowAward is divided by 100.0 for display; for example 1050 shows as "10.5" and 1000 as
        // "10.0".
        tvMoney.setText(extractEntity.allowAward / 100.0 + "");

        ScreenUtils screenUtils = new ScreenUtils(this);
        // Usable row width is the screen width minus 32dp. Only the three-option case uses it.
        int width = screenUtils.getScreenWidth() - DimensionUtils.dip2px(this,32);
        int size = extractEntity.withdrawPriceList.size();

        for (int i = 0;i < size;i++) {

            final ExtractDetailEntity extractDetailEntity = extractEntity.withdrawPriceList.get(i);
            // Each option inflates its own item view, which holds the button and the tv_first
            // badge.
            final View radioButton = View.inflate(this, R.layout.item_extract_type, null);
            Button button = (Button)radioButton.findViewById(R.id.bt_type);
            // The hint stores the option index as text. The click handler parses it back into
            // selectedIndex, so button i maps to withdrawPriceList entry i.
            button.setHint(i + "");
            // The first option is highlighted up front, matching the initial selectedIndex of 0.
            if (i == 0) {
                button.setBackgroundResource(R.drawable.shape_money_selected_bt_background);
                selectedIndex = 0;
            }
            typeButtons.add(button);
            // The price is shown divided by 100; for example 2000 becomes "¥ 20.0".
            button.setText("¥ " + extractDetailEntity.productPrice / 100.0);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unhighlights the previous choice before highlighting the tapped one, so only
                    // one button looks selected. selectedIndex must still hold the old index at
                    // this point.
                    typeButtons.get(selectedIndex).setBackgroundResource(R.drawable.shape_money_unselect_bt_background);
                    view.setBackgroundResource(R.drawable.shape_money_selected_bt_background);
                    selectedIndex = Integer.parseInt(((Button) view).getHint().toString());
                }
            });
            TextView tvFirst = (TextView) radioButton.findViewById(R.id.tv_first);
            // The badge is shown only when isHot is exactly 1.
            if (extractDetailEntity.isHot == 1) {
                tvFirst.setVisibility(View.VISIBLE);
            } else {
                tvFirst.setVisibility(View.GONE);
            }

            //设置参数
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // One option, two options and more than three all use a fixed width of 104dp and a
            // height of 66dp. Only three options share the row width evenly.
            if (size == 1) {
                params.height = DimensionUtils.dip2px(this, 66);
                params.width = DimensionUtils.dip2px(this,104);
            }  else if (size == 2) {
                params.height = DimensionUtils.dip2px(this, 66);
                params.width = (DimensionUtils.dip2px(this, 104));
                // Every button after the first gets a 12dp gap on its left.
                if (i != 0) params.leftMargin = DimensionUtils.dip2px(this,12);
            } else if (size == 3) {
                params.height = DimensionUtils.dip2px(this, 66);
                // With usable width W, each of the three buttons gets (W - 24dp) / 3, leaving room
                // for the two 12dp left margins. At 3 px per dp on a 1080 px screen, W = 984 and
                // each button is 304 px.
                params.width = (width - DimensionUtils.dip2px(this,24)) / 3;
                if (i != 0) params.leftMargin = DimensionUtils.dip2px(this,12);
            } else if (size > 3) {
                params.height = DimensionUtils.dip2px(this, 66);
                params.width = DimensionUtils.dip2px(this, 104);
                if (i != 0) params.leftMargin = DimensionUtils.dip2px(this,12);
            }
            radioButton.setLayoutParams(params);
            llExtractType.addView(radioButton);
        }
    }
}
