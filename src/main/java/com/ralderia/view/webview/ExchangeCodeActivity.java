/*
 * A screen for entering an 18-character redeem code and submitting it. Typing toggles canClick and
 * the button background. A click shows a progress dialog and asks VipManager.loginSso for a token,
 * which comes back as msg.obj on a Handler. doExchangeCode then sends the token and the code as an
 * HTTP GET through xUtils and turns the JSON reply into a message for mHandler. mHandler closes
 * the dialog, shows the server's text and finishes the activity on success. Every failure path
 * also ends in mHandler with the fail code, except cancellation, which sends nothing.
 */
package com.ralderia.view.webview;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.common.BaseActivity;
import com.ralderia.vip.VipManager;
import com.readdle.PDFExpert5.R;
import com.sohu.snsbridge.StringUtil2;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ExchangeCodeActivity extends BaseActivity {
    /**兑换码使用按钮**/
    private Button mExchangeBt;
    /**兑换码输入框**/
    private EditText mExChangeCodeEt;
    /**按钮是否可用置为否**/
    private boolean canClick = false;
    /**
     * The values of msg.what that mHandler understands: success shows the message and closes the
     * screen, and fail only shows the message.
     */
    public static final int ZALTERO_EXCHANGECODE_SUCCESS = 0;
    public static final int ZALTERO_EXCHANGECODE_FAIL = -1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The screen stays awake while the code is typed or submitted, and the status bar stays
        // visible.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_exchange_code);
        initView();
        initHead();
    }

    @Override
    public void initView() {
        mExchangeBt = (Button) findViewById(R.id.activity_exchange_code_bt);
        mExChangeCodeEt = (EditText) findViewById(R.id.activity_exchange_code_et);

        mExChangeCodeEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable != null) {
                    // The button only becomes usable at exactly 18 characters; 17 or 19 turn it
                    // gray again. Before the first edit, canClick keeps its false default.
                    if (editable.length() == 18) {
                        canClick = true;
                        mExchangeBt.setBackground(AppCore.getInstance().getAppContext().getResources().getDrawable(R.drawable._71000_shap_black));
                    } else {
                        canClick = false;
                        mExchangeBt.setBackground(AppCore.getInstance().getAppContext().getResources().getDrawable(R.drawable._71000_shap_gray));
                    }
                }
            }
        });
        mExchangeBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button itself stays enabled, so a click while canClick is false is simply
                // ignored.
                if (canClick) {
                    showProgressDialog(AppCore.getInstance().getAppContext().getResources().getString(R.string.fx_string_apk_update_progress_msg));
                    // This Handler has no explicit looper, so it binds to the main thread that
                    // runs onClick, and the callback can safely touch the dialog and the views.
                    VipManager.getInstance().loginSso(new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            dismissProgressDialog();
                            // A non-null obj is taken to be the login token as a String. A null
                            // obj means login failed, and a retry hint is shown instead.
                            if (msg.obj != null) {
                                // The code is read when the token arrives, not at click time, so
                                // any edit made in between is what gets sent.
                                doExchangeCode((String) msg.obj, mExChangeCodeEt.getText().toString());
                            } else {
                                AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.fx_string_net_try_tip));
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void initHead() {
        View head = findViewById(R.id.activity_webview_head_ll);
        RelativeLayout mainLayout = (RelativeLayout) head.findViewById(R.id.common_head_whole_rl);
        LinearLayout rightll = (LinearLayout) head.findViewById(R.id.common_head_right_ll);
        rightll.setVisibility(View.GONE);
        TextView tvCenterTitle = (TextView) head.findViewById(R.id.common_head_center_title);
        tvCenterTitle.setVisibility(View.GONE);
        ImageButton ibCommonHeadLeftBtn = (ImageButton) head.findViewById(R.id.common_head_left_btn);
        ibCommonHeadLeftBtn.setImageDrawable(AppCore.getInstance().getAppContext().getResources().getDrawable(R.drawable._30500_rd_sg_back_selector));
        ibCommonHeadLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ExchangeCodeActivity.this.finish();
            }
        });

        TextView mCommonHeadTv = (TextView)head.findViewById(R.id.common_head_left_tv);
        mCommonHeadTv.setText("使用兑换码");
    }

    @Override
    public void initData() {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    /**
     * This handler is created while the activity is built, on the main thread. Results posted here
     * from the network callbacks are therefore handled where dialogs, toasts and finish() may be
     * used.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            dismissProgressDialog();
            switch (msg.what){
                case ZALTERO_EXCHANGECODE_FAIL:
                    //兑换失败
                    try{
                        // The catch swallows anything thrown here, such as a ClassCastException
                        // when obj is not a String, so a bad payload only skips the toast.
                        if (msg.obj!=null) {
                            AppCore.getInstance().getToast().showToast((String) msg.obj);
                        }
                    } catch (Exception e) {

                    }
                    break;
                case ZALTERO_EXCHANGECODE_SUCCESS:
                    try {
                        if (msg.obj != null) {
                            AppCore.getInstance().getToast().showToast((String) msg.obj);
                        }
                    } catch (Exception e) {

                    }
                    // The activity closes on success whether or not a message was shown.
                    finish();
                    break;
                // Any other code only closes the progress dialog, which was already done above.
                default:
                    break;
            }
        }
    };
    public void doExchangeCode(String token, final String exchangeCode) {
        try {
            // The token is copied into a final local so the anonymous thread can capture it.
            final String st = token;
            // The dialog from the click was closed when the token arrived, so a new one covers the
            // network request.
            showProgressDialog(AppCore.getInstance().getAppContext().getResources().getString(R.string.fx_string_apk_update_progress_msg));
            Thread thread = new Thread() {
                @Override
                public synchronized void run() {
                    // The request is a GET carrying the login token as "ticket" and the typed code
                    // as "redeemCode".
                    RequestParams httpRequestParams = new RequestParams("https://redeem.service.example/wapRedeemCode");
                    httpRequestParams.addParameter("ticket", st);
                    httpRequestParams.addParameter("redeemCode", exchangeCode);
                    // A connect timeout of 5000 ms ends in onError, which reports failure.
                    httpRequestParams.setConnectTimeout(5000);
                    x.http().get(httpRequestParams, new Callback.ProgressCallback<String>() {
                        @Override
                        public void onSuccess(String s) {
                            //0,获取成功   非0，获取失败
                            try {
                                if (StringUtil2.isNotEmpty(s)) {
                                    // A reply of {"ret":0,"msg":"ok"} gives success with "ok",
                                    // because getString turns the number 0 into "0". A reply of
                                    // {"ret":1,"msg":"used"} gives failure with "used". A missing
                                    // "ret" or "msg" throws a JSONException, which is handled in
                                    // the catch below.
                                    JSONObject jsonObject = (JSONObject) new JSONTokener(s).nextValue();
                                    String st1 = jsonObject.getString("ret");
                                    String st2 = jsonObject.getString("msg");
                                    if ("0".equals(st1)) {
                                        Message message = new Message();
                                        message.what = ZALTERO_EXCHANGECODE_SUCCESS;
                                        message.obj = st2;
                                        mHandler.sendMessage(message);
                                    } else {
                                        Message message = new Message();
                                        message.what = ZALTERO_EXCHANGECODE_FAIL;
                                        message.obj = st2;
                                        mHandler.sendMessage(message);
                                    }
                                } else {
                                    // An empty body counts as failure and carries an empty
                                    // message.
                                    Message message = new Message();
                                    message.what = ZALTERO_EXCHANGECODE_FAIL;
                                    message.obj = "";
                                    Log.i("ssc_vip","执行结束2");
                                    mHandler.sendMessage(message);
                                }
                            } catch (JSONException e) {
                                // Unparseable JSON or missing keys also count as failure, with an
                                // empty message, so the dialog still gets dismissed.
                                Message message = new Message();
                                message.what = ZALTERO_EXCHANGECODE_FAIL;
                                message.obj = "";
                                Log.i("ssc_vip","执行结束3");
                                mHandler.sendMessage(message);
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException e) {

                        }

                        @Override
                        public void onError(Throwable throwable, boolean b) {
                            // Network errors and timeouts post the fail code so the dialog is
                            // closed on the main thread.
                            Message message = new Message();
                            message.what = ZALTERO_EXCHANGECODE_FAIL;
                            message.obj = "";
                            mHandler.sendMessage(message);
                            Log.i("ssc_vip","执行结束4");
                            throwable.printStackTrace();
                        }

                        @Override
                        public void onWaiting() {

                        }

                        @Override
                        public void onStarted() {

                        }

                        @Override
                        public void onLoading(long l, long l1, boolean b) {

                        }

                        @Override
                        public void onFinished() {

                        }
                    });

                }
            };
            thread.start();

        } catch (Exception e) {
            // If building or starting the worker thread throws, the fail message still reaches
            // mHandler, which closes the progress dialog.
            Message message = new Message();
            message.what = ZALTERO_EXCHANGECODE_FAIL;
            message.obj = "";
            mHandler.sendMessage(message);
        }
    }
}
