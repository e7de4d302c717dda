/*
 * Shows the current user's withdrawal history. onCreate sets up the header, then a vertical
 * RecyclerView with divider lines and an ExtractRecordAdapter, then requests the record list. Gson
 * parses the response's data into recordEntity, which is passed to the adapter through setRecord.
 * A progress dialog covers the request. Any failure (network error, non-zero ret, empty body or
 * parse error) shows a toast and closes the screen.
 */
package com.ralderia.userinfo.view;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.common.ConfigUtil;
import com.ralderia.app.util.ApiUtil;
import com.ralderia.common.BaseActivity;
import com.ralderia.utils.DebugLog;
import com.ralderia.userinfo.entity.ExtractRecordEntity;
import com.google.gson.Gson;
import com.readdle.PDFExpert5.R;
import com.sohu.snsbridge.StringUtil2;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;

/**
 * 提现记录页面
 */

public class ExtractRecordActivity extends BaseActivity {

    RecyclerView recordList;
    ExtractRecordAdapter adapter;
    /**
     * Kept as a field after parsing; the adapter receives the same object.
     */
    ExtractRecordEntity recordEntity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extract_record);
        initHead();
        // initView must come first, because the response handler calls adapter.setRecord and the
        // adapter is created there.
        initView();
        initData();
    }

    @Override
    public void initHead() {
        View headView = findViewById(R.id.activity_record_head);
        RelativeLayout head = (RelativeLayout) headView.findViewById(R.id.common_head_whole_rl);
        LinearLayout llRight = (LinearLayout) headView.findViewById(R.id.common_head_right_ll);
        // The header shows only the title and the back arrow, set up the same way as on the
        // withdrawal screen.
        llRight.setVisibility(View.INVISIBLE);
        TextView centerTitle = (TextView) headView.findViewById(R.id.common_head_center_title);
        centerTitle.setVisibility(View.VISIBLE);
        centerTitle.setText("提现记录");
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
        recordList = (RecyclerView) findViewById(R.id.rv_record);
        DividerItemDecoration dividerItemDecoration =  new DividerItemDecoration(this, DividerItemDecoration.VERTICAL );
        // Rows are separated by a divider drawn from the shape_line drawable.
        dividerItemDecoration.setDrawable( ContextCompat.getDrawable(this, R.drawable.shape_line) );
        recordList.addItemDecoration( dividerItemDecoration );

        // Created empty here; rows appear once the response from initData reaches setRecord.
        adapter = new ExtractRecordAdapter(this);
        LinearLayoutManager manager = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        recordList.setAdapter(adapter);
        recordList.setLayoutManager(manager);
    }

    @Override
    public void initData() {
        showProgressDialog("数据处理中...");
        // Records are requested for the connected account's userId, with the same 10-second
        // connect timeout as the withdrawal screen.
        String userId = AppCore.getInstance().getConnectAccount().getUserId();
        RequestParams requestParams = ApiUtil.createParams(ConfigUtil.getValue("url_ip_protocol") + "://" + ConfigUtil.getValue("url_wap_service") + "/api/getWithdrawRecordList");
        requestParams.addParameter("userId", userId);
        requestParams.setConnectTimeout(10000);

        org.xutils.x.http().get(requestParams, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                handleRecordData(result);
            }

            public void handleRecordData(String result) {
                try {
                    if (StringUtil2.isNotEmpty(result)) {

                        // Expects a JSON object with ret, msg and data. A ret of "0" is success;
                        // any other value shows msg.
                        JSONObject retJSONObject = (JSONObject) new JSONTokener(result).nextValue();
                        String respCode = retJSONObject.getString("ret");
                        String message = retJSONObject.getString("msg");
                        if ("0".equals(respCode)) {

                            String dataString = retJSONObject.getString("data");
                            DebugLog.log("data===" + dataString);
                            Gson gson = new Gson();
                            recordEntity = gson.fromJson(dataString, ExtractRecordEntity.class);
                            // The success path leaves the screen open, and onFinished closes the
                            // dialog.
                            adapter.setRecord(recordEntity);
                        } else {
                            AppCore.getInstance().getToast().showToast(message);
                            dismissProgressDialog();
                            finish();
                        }
                    } else {
                        AppCore.getInstance().getToast().showToast("请求的数据为空");
                        dismissProgressDialog();
                        finish();
                    }

                } catch (Exception e) {
                    // Any exception is caught here, so a Gson failure while parsing data also
                    // closes the screen.
                    e.printStackTrace();
                    AppCore.getInstance().getToast().showToast(e.getMessage());
                    dismissProgressDialog();
                    finish();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Network errors show their message and close the screen.
                AppCore.getInstance().getToast().showToast(ex.getMessage());
                dismissProgressDialog();
                finish();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // Runs after success or error. On the failure paths the explicit dismiss calls
                // have already run before finish.
                dismissProgressDialog();
            }
        });
    }
}
