/*
 * Runs a login screen that switches among three panels: a chooser of sign-in methods, an account
 * and password form, and a registration form. It then signs in through a chain of requests to a
 * configurable SSO host. Each request is built on a fresh thread and reports its outcome by
 * posting a what-code to messageHandler. On the main thread, the handler either starts the next
 * step or clears the connect account and shows an error. The order is: session token, then ticket,
 * then profile fields copied into AppCore's connect account, then a signed call that returns a
 * sign-out flag, and finally the VIP check that finishes the activity. Umeng and Huawei sign-ins
 * only put a platform token into account and a fixed type marker into password, then enter the
 * same first step. REQUESTCODE, read from the launching intent, decides which result codes and
 * broadcasts are emitted when the activity finishes.
 */
package com.ralderia.module.connectpdf.account;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.ApiUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.LogUtil;
import com.ralderia.common.BaseActivity;
import com.ralderia.common.ConfigUtil;
import com.ralderia.home.vip.VipService;
import com.ralderia.utils.InputUtils;
import com.ralderia.utils.JsonUtils;
import com.ralderia.utils.ValidateUtils;
import com.ralderia.statistic.Statistics;
import com.ralderia.status.ConfigHolder;
import com.ralderia.view.webview.WebViewApplicationActivity;
import com.ralderia.view.webview.WebViewVipActivity;
import com.ralderia.view.webview.WebviewCommonActivity;
import com.ralderia.vip.VipManager;
import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.hwid.handler.SignInHandler;
import com.huawei.hms.support.api.hwid.SignInHuaweiId;
import com.readdle.PDFExpert5.R;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.message.PushAgent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;

public class VipLoginActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Caller's request code, read in onCreate from the ACTIVITYFORRESULT_REQUESTCODE extra and
     * left at 0 when absent or unreadable. The back handlers, onActivityResult, finishActivity and
     * judgeFromServiceIsVip compare it with 6000 and with OUTER_LOGIN_VIP_REQUESTCODE to pick
     * result codes and broadcasts.
     */
    private int REQUESTCODE = 0;
    /**
     * Static, so every instance shares it. The first step stores the raw response here;
     * loginSecondStep re-reads it from the connect account's TGT and appends it to the second-step
     * URL.
     */
    private static String sessionToken;
    /**
     * Shared by all sign-in paths and sent as "username" in the first step and in registration. It
     * holds the typed account, or a WeChat refresh token or other platform access token, or for
     * Huawei a JSON string of profile fields.
     */
    String account;
    /**
     * Used only inside judgeFromServiceIsVip to carry the expire time into the account, then reset
     * to an empty string.
     */
    String pendingMessage;
    /**
     * What-codes posted to messageHandler from request callbacks and sign-in listeners.
     * TASK_CANCEL is accepted but does nothing.
     */
    public final static int TASK_CANCEL = 0x001;

    /**
     * Registration outcomes: phone and mail success start different follow-up screens, and
     * REGIST_FAIL carries its tip text in msg.obj.
     */
    public final static int REGIST_PHONE_SUCCESS = 0x002;
    public final static int REGIST_MAIL_SUCCESS = 0x003;
    public final static int REGIST_FAIL = 0x004;
    /**
     * Outcomes of the three chained SSO steps. Each success code makes the handler start the next
     * step, and each failure code clears the account.
     */
    public final static int LOGIN_FIRST_SUCCESS = 0x005;
    public final static int LOGIN_FIRST_FAIL = 0x006;
    public final static int LOGIN_SECOND_SUCCESS = 0x007;
    public final static int LOGIN_SECOND_FAIL = 0x008;
    public final static int LOGIN_THIRD_SUCCESS = 0x009;
    public final static int LOGIN_THIRD_FAIL = 0x00a;
    /**
     * Busy markers for third-party sign-in: LOGINING disables the chooser entries and sets
     * loginBusy, LOGIN_OVER re-enables them and dismisses the progress dialog.
     */
    public final static int LOGIN_OTHER_LOGINING = 0x00b;
    public final static int LOGIN_OTHER_LOGIN_OVER = 0x00c;
    public final static int ZALTERO_VIP_SUCCESS = 13;
    public final static int ZALTERO_VIP_FAIL = 14;
    public final static int ZALTERO_VIP_OVERTIME = 15;
    /**
     * Outcomes of loginLast. The success case continues to the VIP check; FAIL_OVER_DEVICES shows
     * the server's msg as a toast.
     */
    public final static int LOGIN_SIGN_INFO_SUCCESS = 16;
    public final static int LOGIN_SIGN_INFO_FAIL = 17;
    public final static int LOGIN_SIGN_INFO_FAIL_OVER_DEVICES = 18;
    /**
     * 被锁定
     */
    public final static int LOGIN_FIRST_FAIL_LOCKED = 66;
    /**
     * Typed password, or for third-party sign-in a fixed open-ID type marker per platform. The
     * first step sends it as "password".
     */
    String password;
    //页面跳转的请求码
    public final static int ACTIVITY_TO_REGIST_REQUESTCODE = 7000;
    public final static int ACTIVITY_FROM_REGIST_RESULTCODE_SUCCESS = 7001;
    public final static int ACTIVITY_FROM_REGIST_RESULTCODE_FAIL = 7002;
    /**
     * Intent extra key under which the launcher passes its request code. finishActivity uses the
     * same key when it opens the VIP web page.
     */
    public final static String ACTIVITYFORRESULT_REQUESTCODE = "ACTIVITYFORRESULT_REQUESTCODE";
    //vip相关启动activity的requestcode
    public final static int OUTER_LOGIN_VIP_RESULTCODE = 7005;
    public final static int OUTER_LOGIN_VIP_REQUESTCODE = 7006;
    public static final String TAG = "ralderia_";
    /**
     * Filled from the "obj" of a successful phone registration and forwarded as extras to the
     * phone success screen. They are cleared to empty strings when obj is empty or unreadable.
     */
    private String tel;
    private String token;
    private String nickname;
    /**
     * Ticket from the second step, accepted only at 41 to 49 characters, and sent by
     * loginThirdStep as "ticket".
     */
    private String ticket;

    /**
     * Chooser panel. Its visibility, together with loginLayout and registLayout, is the screen
     * state that the back handlers and showThirdLoginDefineTv inspect.
     */
    private LinearLayout chooseLoginLayout;
    private RelativeLayout phoneMailLoginRl;
    private RelativeLayout weixinLoginRl;
    private RelativeLayout qqLoginRl;
    private RelativeLayout weiboLoginRl;
    private RelativeLayout huaweiLoginRl;
    private TextView oldLoginTv;

    /**
     * Account and password form panel.
     */
    private LinearLayout loginLayout;
    private EditText loginPhoneMailEt;
    private EditText loginPasswordEt;
    private RelativeLayout loginErrorRl;
    private TextView loginErrorTv;
    private TextView loginSubmitTv;
    private TextView loginRegistTv;
    private TextView loginForgetTv;

    /**
     * Registration form panel. registTipTv doubles as a grey password hint and a red error line.
     */
    private LinearLayout registLayout;
    private EditText registNickEt;
    private EditText registPhoneMailEt;
    private EditText registPasswordEt;
    private TextView registSubmitTv;
    private TextView registLoginTv;
    private TextView registTipTv;
    private TextView companyRegistTv;

    /**
     * True from LOGIN_OTHER_LOGINING until a LOGIN_OVER or failure message. While true, onKeyDown
     * skips its own back handling and returns false.
     */
    boolean loginBusy = false;
    TextView headTitleView;
    /**
     * Cancelable of the latest request. Every step overwrites it, so it refers only to the most
     * recent call.
     */
    Callback.Cancelable requestCallback;

    //登录方式,用于统计
    private int loginType = -1;
    private int loginTypeQq = 0;
    private int loginTypeWeixin = 1;
    private int loginTypeWeibo = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pads get their own layout. Both layouts must contain every view id that initView looks
        // up.
        if(AppCore.getInstance().getDisplay().isPad()){
            setContentView(R.layout._72000_newlogin_vip_login_pad);
        }else{
            setContentView(R.layout._72000_newlogin_vip_login);
        }
        // Reports the app start to the Umeng push agent for this activity.
        PushAgent.getInstance(this).onAppStart();

        // Keeps the soft keyboard hidden when the screen opens, until showLoginView focuses a
        // field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Created before any result arrives, because onActivityResult hands request 11101 to
        // Tencent with this listener.
        tencentListener = new TencentLoginListener();
        try{
            Intent t_intent = getIntent();
            // An unreadable extra is logged, and REQUESTCODE keeps its default of 0.
            REQUESTCODE = t_intent.getIntExtra(ACTIVITYFORRESULT_REQUESTCODE,0);
        }catch (Exception e){
            LogUtil.log("Exception","报错啦1！！！"+String.valueOf(this.getClass())+e.getMessage());
            e.printStackTrace();
        }
        // Order matters. initData calls showChooseLoginView, which uses headTitleView from
        // initHead and the panels from initView; running it earlier would throw a
        // NullPointerException.
        initHead();
        initView();
        initData();
    }

    TencentLoginListener tencentListener;


    @Override
    public void initView() {
        //第一页的控件
        chooseLoginLayout = (LinearLayout) findViewById(R.id.activity_loginchoose_ll);
        phoneMailLoginRl = (RelativeLayout) findViewById(R.id.activity_loginchoose_phonemail_rl);
        phoneMailLoginRl.setOnClickListener(this);
        weixinLoginRl = (RelativeLayout) findViewById(R.id.activity_loginchoose_weixin_rl);
        weixinLoginRl.setOnClickListener(this);
        qqLoginRl = (RelativeLayout) findViewById(R.id.activity_loginchoose_qq_rl);
        qqLoginRl.setOnClickListener(this);
        weiboLoginRl = (RelativeLayout) findViewById(R.id.activity_loginchoose_weibo_rl);
        weiboLoginRl.setOnClickListener(this);
        huaweiLoginRl = (RelativeLayout) findViewById(R.id.activity_loginchoose_huawei_rl);
        huaweiLoginRl.setOnClickListener(this);

        oldLoginTv = (TextView) findViewById(R.id.activity_loginchoose_old_tv);
        //判断渠道
        if("huawei".equals(AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext()))){
            huaweiLoginRl.setVisibility(View.VISIBLE);
        }else{
            huaweiLoginRl.setVisibility(View.GONE);
        }
        if(REQUESTCODE == 6000){
            oldLoginTv.setVisibility(View.INVISIBLE);
        }else{
            oldLoginTv.setVisibility(View.INVISIBLE);
        }
        // Clicking it in onClick sets result 1000 and finishes, although both branches above keep
        // it invisible.
        oldLoginTv.setOnClickListener(this);
        //登录页的控件
        loginLayout = (LinearLayout) findViewById(R.id.activity_login_ll);
        loginPhoneMailEt = (EditText) findViewById(R.id.activity_login_phonemail_et);
        // Touching a field clears the login error and resets the registration tip to the grey
        // password hint. Returning false lets the EditText still take the touch for focus and the
        // cursor. The listener bodies use loginErrorTv and registTipTv, which are assigned further
        // down, and they only run after initView has finished.
        loginPhoneMailEt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                loginErrorTv.setText("");
                registTipTv.setText(AppResource.getAppStringRes("fx_string_newaccount_regist_error_psw_tip",
                        R.string.fx_string_newaccount_regist_error_psw_tip));
                registTipTv.setTextColor(AppResource.getColor2("ui_color_newlogin_text_999999",R.color.ui_color_newlogin_text_999999));
                return false;
            }
        });
        loginPasswordEt = (EditText) findViewById(R.id.activity_login_password_et);
        loginPasswordEt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                loginErrorTv.setText("");
                registTipTv.setText(AppResource.getAppStringRes("fx_string_newaccount_regist_error_psw_tip",
                        R.string.fx_string_newaccount_regist_error_psw_tip));
                registTipTv.setTextColor(AppResource.getColor2("ui_color_newlogin_text_999999",R.color.ui_color_newlogin_text_999999));
                return false;
            }
        });
        // Error line of the login form. A click with both fields filled sets it to a single space,
        // and showThirdLoginDefineTv writes step failures into it while this panel is visible.
        loginErrorRl = (RelativeLayout) findViewById(R.id.activity_login_error_rl);
        loginErrorTv = (TextView) findViewById(R.id.activity_login_error_tv);
        loginSubmitTv = (TextView) findViewById(R.id.activity_login_login_tv);
        loginSubmitTv.setOnClickListener(this);
        loginRegistTv = (TextView) findViewById(R.id.activity_login_regist_tv);
        loginRegistTv.setOnClickListener(this);
        loginForgetTv = (TextView) findViewById(R.id.activity_login_forge_tv);
        loginForgetTv.setOnClickListener(this);

        //注册页的控件
        registLayout = (LinearLayout) findViewById(R.id.activity_regist_ll);
        registNickEt = (EditText) findViewById(R.id.activity_regist_nick_et);
        registNickEt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                loginErrorTv.setText("");
                registTipTv.setText(AppResource.getAppStringRes("fx_string_newaccount_regist_error_psw_tip",
                        R.string.fx_string_newaccount_regist_error_psw_tip));
                registTipTv.setTextColor(AppResource.getColor2("ui_color_newlogin_text_999999",R.color.ui_color_newlogin_text_999999));
                return false;
            }
        });
        registPhoneMailEt = (EditText) findViewById(R.id.activity_regist_phonemail_et);
        registPhoneMailEt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                loginErrorTv.setText("");
                registTipTv.setText(AppResource.getAppStringRes("fx_string_newaccount_regist_error_psw_tip",
                        R.string.fx_string_newaccount_regist_error_psw_tip));
                registTipTv.setTextColor(AppResource.getColor2("ui_color_newlogin_text_999999",R.color.ui_color_newlogin_text_999999));
                return false;
            }
        });
        registPasswordEt = (EditText) findViewById(R.id.activity_regist_password_et);
        registPasswordEt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                loginErrorTv.setText("");
                registTipTv.setText(AppResource.getAppStringRes("fx_string_newaccount_regist_error_psw_tip",
                        R.string.fx_string_newaccount_regist_error_psw_tip));
                registTipTv.setTextColor(AppResource.getColor2("ui_color_newlogin_text_999999",R.color.ui_color_newlogin_text_999999));
                return false;
            }
        });
        registSubmitTv = (TextView) findViewById(R.id.activity_regist_regist_tv);
        registSubmitTv.setOnClickListener(this);
        registLoginTv = (TextView) findViewById(R.id.activity_regist_login_tv);
        registLoginTv.setOnClickListener(this);
        registTipTv = (TextView) findViewById(R.id.activity_regist_tip_tv);
        companyRegistTv = (TextView) findViewById(R.id._72000_newlogin_login_company_regist);
        // Company registration opens a web view through the home module's activity rather than
        // this one, with the web view's head hidden.
        companyRegistTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(),WebViewApplicationActivity.class);
                intent.putExtra("UMENG_URL","http://work.cloud.example/register.html?agent=ydqadqd");
                intent.putExtra("WEBVIEW_SHOW_HEAD",false);
                AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
            }
        });
    }

    @Override
    public void initHead() {
        //设置header领域的内容
        View headView = findViewById(R.id.activity_login_head);
        //1.设置headTitle
        RelativeLayout commonHeadWholeRl = (RelativeLayout) headView.findViewById(R.id.common_head_whole_rl);
        // Hides the header's right part and centre title. The left text view, set below, acts as
        // the title.
        LinearLayout commonHeadRightLl = (LinearLayout) headView.findViewById(R.id.common_head_right_ll);
        commonHeadRightLl.setVisibility(View.INVISIBLE);
        TextView commonHeadTitle = (TextView) headView.findViewById(R.id.common_head_center_title);
        commonHeadTitle.setVisibility(View.INVISIBLE);
        //2.设置title
        ImageButton imageButton = (ImageButton) headView.findViewById(R.id.common_head_left_btn);
        imageButton.setImageDrawable(AppCore.getInstance().getAppContext().getResources().getDrawable(R.drawable._30700_rd_url_download_arrows));
        LinearLayout backLl = (LinearLayout) headView.findViewById(R.id.common_head_left_ll);
        // Mirrors onKeyDown without the loginBusy check. From the chooser it sets a result and
        // force-finishes; from the login form it returns to the chooser; from registration it
        // returns to the login form; otherwise it force-finishes.
        backLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(chooseLoginLayout!=null&&chooseLoginLayout.getVisibility()==View.VISIBLE){
                    if(REQUESTCODE == 6000){
                        Intent intent = new Intent();
                        // Trace for the outer VIP mode: REQUESTCODE 7006 first sets result 7006,
                        // then finishActivity(true) replaces it with 7005 before finishing. With
                        // 6000, result 3000 stands, because the non-outer forced branch sets no
                        // result of its own.
                        setResult(3000, intent);
                    }else if(REQUESTCODE == OUTER_LOGIN_VIP_REQUESTCODE){
                        Intent intent = new Intent();
                        setResult(OUTER_LOGIN_VIP_REQUESTCODE, intent);
                    }
                    finishActivity(true);
                }else if(loginLayout!=null&&loginLayout.getVisibility()==View.VISIBLE){
                    showChooseLoginView();
                }else if(registLayout!=null&&registLayout.getVisibility()==View.VISIBLE){
                    showLoginView();
                }else{
                    finishActivity(true);
                    overridePendingTransition(R.anim.activity_to_activity_push_right_in,R.anim.activity_to_activity_push_right_out);
                }
            }
        });
        headTitleView = (TextView) headView.findViewById(R.id.common_head_left_tv);
        headTitleView.setText("登录");
    }

    /**
     * Opening state is always the chooser panel.
     */
    @Override
    public void initData() {
        //选择显示哪一个页面
        showChooseLoginView();
    }

    //控件的点击事件投递部分
    @Override
    public void onClick(View v) {
        // Dispatches clicks from the chooser entries and the form buttons by view id.
        switch (v.getId()){
            case R.id.activity_loginchoose_phonemail_rl:
                showLoginView();
                break;
            case R.id.activity_loginchoose_huawei_rl:
                // The progress dialog is shown before the asynchronous Huawei sign-in. The
                // handler's LOGIN_OVER case later dismisses it.
                showProgressDialog(AppCore.getInstance().getAppContext().getResources().getString(R.string.fx_string_apk_update_progress_msg));
                signInHuawei(true);
                break;
            case R.id.activity_loginchoose_weixin_rl:
                showProgressDialog(AppCore.getInstance().getAppContext().getResources().getString(R.string.fx_string_apk_update_progress_msg));
                // Revokes any stored authorization for the platform before asking again. The
                // revoke runs asynchronously with empty callbacks, so the new request does not
                // wait for it.
                revokeAuthorization(SHARE_MEDIA.WEIXIN);
                loginWithPlatform(SHARE_MEDIA.WEIXIN);
                break;
            case R.id.activity_loginchoose_qq_rl:
                showProgressDialog(AppCore.getInstance().getAppContext().getResources().getString(R.string.fx_string_apk_update_progress_msg));
                revokeAuthorization(SHARE_MEDIA.QQ);
                loginWithPlatform(SHARE_MEDIA.QQ);
                break;
            case R.id.activity_loginchoose_weibo_rl:
                showProgressDialog(AppCore.getInstance().getAppContext().getResources().getString(R.string.fx_string_apk_update_progress_msg));
                revokeAuthorization(SHARE_MEDIA.SINA);
                loginWithPlatform(SHARE_MEDIA.SINA);
                break;
            case R.id.activity_loginchoose_old_tv:
                // Result 1000 can still be replaced. Outside the outer VIP mode,
                // finishActivity(false) sets 2000 for a VIP account; for a non-VIP account it
                // opens the VIP page and leaves 1000.
                setResult(1000,new Intent());
                finishActivity(false);
                overridePendingTransition(R.anim.activity_to_activity_push_right_in,R.anim.activity_to_activity_push_right_out);
                break;

            //设置提示信息的显示和隐藏
            case R.id.activity_login_phonemail_et:
            case R.id.activity_login_password_et:
            case R.id.activity_regist_nick_et:
            case R.id.activity_regist_phonemail_et:
            case R.id.activity_regist_password_et:
                loginErrorTv.setText("");
                registTipTv.setText(AppResource.getAppStringRes("fx_string_newaccount_regist_error_psw_tip",
                        R.string.fx_string_newaccount_regist_error_psw_tip));
                registTipTv.setTextColor(AppResource.getColor2("ui_color_newlogin_text_999999",R.color.ui_color_newlogin_text_999999));
                break;

            // Only checks that both fields are non-empty before signing in; format rules apply to
            // registration alone.
            case R.id.activity_login_login_tv:
                account = loginPhoneMailEt.getText().toString();
                password = loginPasswordEt.getText().toString();
                //立刻检查是否为空
                if(com.sohu.snsbridge.StringUtil2.isNotEmpty(account)&&com.sohu.snsbridge.StringUtil2.isNotEmpty(password)){
                    // A single space, not an empty string, replaces any earlier error while the
                    // request runs.
                    loginErrorTv.setText(" ");
                    doLoginTask();
                }else{
                    loginErrorTv.setText(AppResource.getAppStringRes("fx_string_newaccount_login_empty_tip",
                            R.string.fx_string_newaccount_login_empty_tip));
                }
                break;

            case R.id.activity_login_regist_tv:
                showRegistView();
                break;
            case R.id.activity_login_forge_tv:
                //显示忘记密码的页面
                Intent i = new Intent(this, WebviewCommonActivity.class);
                i.putExtra("UMENG_URL","https://sso.reader.example/forgot");
                i.putExtra("WEBVIEW_SHOW_HEAD",true);
                this.startActivity(i);
                break;

            case R.id.activity_regist_regist_tv:
                nickname = registNickEt.getText().toString();
                account = registPhoneMailEt.getText().toString();
                password = registPasswordEt.getText().toString();
                if(!com.sohu.snsbridge.StringUtil2.isNotEmpty(nickname)){
                    registTipTv.setText(AppResource.getAppStringRes("fx_string_newaccount_regist_empty_nick_tip",
                            R.string.fx_string_newaccount_regist_empty_nick_tip));
                    registTipTv.setTextColor(AppResource.getColor2("ui_color_newlogin_text_ff4545",R.color.ui_color_newlogin_text_ff4545));
                    break;
                }else{
                    // Empty nicknames were rejected just above, so only a nickname longer than 32
                    // characters reaches this tip.
                    if(!(1<=nickname.length()&&nickname.length()<=32)){
                        registTipTv.setText(AppResource.getAppStringRes("fx_string_newaccount_regist_error_nick_tip",
                                R.string.fx_string_newaccount_regist_error_nick_tip));
                        registTipTv.setTextColor(AppResource.getColor2("ui_color_newlogin_text_ff4545",R.color.ui_color_newlogin_text_ff4545));
                        break;
                    }
                }

                if(!com.sohu.snsbridge.StringUtil2.isNotEmpty(account)){
                    registTipTv.setText(AppResource.getAppStringRes("fx_string_newaccount_regist_empty_username_tip",
                            R.string.fx_string_newaccount_regist_empty_username_tip));
                    registTipTv.setTextColor(AppResource.getColor2("ui_color_newlogin_text_ff4545",R.color.ui_color_newlogin_text_ff4545));
                    break;
                }else{
                    // An account passes if either validator accepts it. doRegistTask later uses
                    // the same validators to decide phone versus mail handling.
                    if(!(ValidateUtils.isPhoneNumber(account))&&!(ValidateUtils.isEmail(account))){
                        registTipTv.setText(AppResource.getAppStringRes("fx_string_newaccount_regist_error_user_tip",
                                R.string.fx_string_newaccount_regist_error_user_tip));
                        registTipTv.setTextColor(AppResource.getColor2("ui_color_newlogin_text_ff4545",R.color.ui_color_newlogin_text_ff4545));
                        break;
                    }
                }

                if(!com.sohu.snsbridge.StringUtil2.isNotEmpty(password)){
                    registTipTv.setText(AppResource.getAppStringRes("fx_string_newaccount_regist_empty_psw_tip",
                            R.string.fx_string_newaccount_regist_empty_psw_tip));
                    registTipTv.setTextColor(AppResource.getColor2("ui_color_newlogin_text_ff4545",R.color.ui_color_newlogin_text_ff4545));
                    break;
                }else{
                    if(!(8<=password.length()&&password.length()<=32)){
                        registTipTv.setText(AppResource.getAppStringRes("fx_string_newaccount_regist_error_psw_tip",
                                R.string.fx_string_newaccount_regist_error_psw_tip));
                        registTipTv.setTextColor(AppResource.getColor2("ui_color_newlogin_text_ff4545",R.color.ui_color_newlogin_text_ff4545));
                        break;
                    }
                }

                // Resets the tip to the grey hint before the request. doRegistTask repeats the
                // checks and adds a special-character test on the nickname.
                registTipTv.setText(AppResource.getAppStringRes("fx_string_newaccount_regist_error_psw_tip",
                        R.string.fx_string_newaccount_regist_error_psw_tip));
                registTipTv.setTextColor(AppResource.getColor2("ui_color_newlogin_text_999999",R.color.ui_color_newlogin_text_999999));
                doRegistTask();
                break;
            case R.id.activity_regist_login_tv:
                //去登录:显示登录
                showLoginView();
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Platform of the last Umeng callback. The handler's first-step outcome cases revoke
     * authorization for it.
     */
    SHARE_MEDIA shareMedia;
    //获取认证和信息,umeng专用
    private void loginWithPlatform(SHARE_MEDIA platform){
        UMShareAPI.get(this).getPlatformInfo(this, platform, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {
                shareMedia = platform;
                Log.i("ralderia_", "onStart 授权开始");
                // Disables the chooser entries and sets loginBusy until a LOGIN_OVER or failure
                // message arrives.
                messageHandler.sendEmptyMessage(LOGIN_OTHER_LOGINING);
            }
            @Override
            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                try{
                    shareMedia = platform;
                    Log.i("ralderia_", "onComplete 授权完成");
                    String accountId = data.get("uid");
                    // Each token is read under the camelCase key first and falls back to the
                    // snake_case key when the helper reports it blank.
                    String accountToken = data.get("accessToken");
                    if(com.sohu.snsbridge.StringUtil2.isBlank(accountToken)){
                        accountToken = data.get("access_token");
                    }
                    String accountRefreshToken = data.get("refreshToken");
                    if(com.sohu.snsbridge.StringUtil2.isBlank(accountRefreshToken)){
                        accountRefreshToken = data.get("refresh_token");
                    }
                    String accountExpiredIn = data.get("expires_in");
                    String accountName = data.get("name");
                    String accountGender = data.get("gender");
                    String accountHeadUrl = data.get("iconurl");
                    String weiboHeadUrl = data.get("profile_image_url");
                    // The head URL comes from the profile_image_url key for every platform, and is
                    // stored before the sign-in result is known.
                    AppCore.getInstance().getConnectAccount().setHeadUrl(weiboHeadUrl);
                    // WeChat signs in with its refresh token; QQ and Weibo use the access token.
                    if(platform==SHARE_MEDIA.WEIXIN){
                        account=accountRefreshToken;
                    }else{
                        account=accountToken;
                    }
                    // The marker sent as password tells the SSO first step which platform issued
                    // the token. loginType records the same choice for statistics.
                    if(platform==SHARE_MEDIA.QQ){
                        password="OPEN_ID_TYPE_QQ";
                        loginType = loginTypeQq;
                    }else if(platform==SHARE_MEDIA.WEIXIN){
                        password="OPEN_ID_TYPE_WeiXin";
                        loginType = loginTypeWeixin;
                    }else if(platform==SHARE_MEDIA.SINA){
                        password="OPEN_ID_TYPE_Sina";
                        loginType = loginTypeWeibo;
                    }

                    // Enters the same first step as account and password sign-in. doLoginTask
                    // clears the busy state before starting its request.
                    doLoginTask();

                }catch (Exception e){
                    LogUtil.log("Exception","报错啦1！！！"+String.valueOf(this.getClass())+e.getMessage());
                    messageHandler.sendEmptyMessage(LOGIN_OTHER_LOGIN_OVER);
                }
            }
            @Override
            public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                Log.i("ralderia_", "onError 授权失败");
                shareMedia = platform;
                AppCore.getInstance().getToast().showToastWithFlag(AppResource.getAppStringRes("fx_string_newaccount_otherlogin_error_tip",
                        R.string.fx_string_newaccount_otherlogin_error_tip),100);
                messageHandler.sendEmptyMessage(LOGIN_OTHER_LOGIN_OVER);
                closeDialog();
                revokeAuthorization(platform);
            }
            @Override
            public void onCancel(SHARE_MEDIA platform, int action) {
                Log.d("ralderia_", "onCancel 授权取消");
                shareMedia = platform;
                messageHandler.sendEmptyMessage(LOGIN_OTHER_LOGIN_OVER);
                revokeAuthorization(platform);
            }
        } );
    }

    /**
     * Does nothing unless Umeng reports the platform as authorized. The delete result is ignored.
     */
    private void revokeAuthorization(SHARE_MEDIA platform){
        //撤销授权
        if (UMShareAPI.get(this).isAuthorize(VipLoginActivity.this, platform)) {
            UMShareAPI.get(VipLoginActivity.this).deleteOauth(VipLoginActivity.this,
                    platform, new UMAuthListener() {
                        @Override
                        public void onStart(SHARE_MEDIA share_media) {
                        }
                        @Override
                        public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                        }
                        @Override
                        public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                        }
                        @Override
                        public void onCancel(SHARE_MEDIA share_media, int i) {
                        }
                    });

        }
    }

    //处理第三方授权回调
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Routing: registration results finish or return to the login form; the outer VIP request
        // finishes with 7005; every other code goes to Umeng. Request 11101 is then also passed to
        // Tencent, so it reaches both.
        super.onActivityResult(requestCode, resultCode, data);
        if( requestCode == ACTIVITY_TO_REGIST_REQUESTCODE){
            if(resultCode == ACTIVITY_FROM_REGIST_RESULTCODE_SUCCESS){
                if(REQUESTCODE == 6000){
                    // Registration success reports 2000 for caller 6000 and 7006 in the outer
                    // mode. In the outer mode, finishActivity(false) keeps that result and instead
                    // broadcasts the VIP state or opens the VIP page.
                    setResult(2000,new Intent());
                }else if(REQUESTCODE == OUTER_LOGIN_VIP_REQUESTCODE){
                    setResult(OUTER_LOGIN_VIP_REQUESTCODE,new Intent());
                }
                finishActivity(false);
                overridePendingTransition(R.anim.activity_to_activity_push_right_in,R.anim.activity_to_activity_push_right_out);
            }else if(resultCode == ACTIVITY_FROM_REGIST_RESULTCODE_FAIL){
                showLoginView();
            }
        }else if(requestCode==OUTER_LOGIN_VIP_REQUESTCODE){
            finishWithVipResult();
        }else{
            UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == 11101) {
            Tencent.onActivityResultData(requestCode, resultCode, data, tencentListener);
        }
    }



    /**
     * Reports 7005 with no data and finishes without the slide animation the other exits use.
     */
    private void finishWithVipResult(){
        setResult(OUTER_LOGIN_VIP_RESULTCODE);
        this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode== KeyEvent.KEYCODE_BACK&&!loginBusy){
            if(chooseLoginLayout!=null&&chooseLoginLayout.getVisibility()==View.VISIBLE){
                if(REQUESTCODE == 6000){
                    setResult(3000,new Intent());
                }else if(REQUESTCODE == OUTER_LOGIN_VIP_REQUESTCODE){
                    setResult(OUTER_LOGIN_VIP_REQUESTCODE,new Intent());
                }
                finishActivity(true);
                return true;
            }
            if(loginLayout!=null&&loginLayout.getVisibility()==View.VISIBLE){
                showChooseLoginView();
                return false;
            }
            if(registLayout!=null&&registLayout.getVisibility()==View.VISIBLE){
                showLoginView();
                return false;
            }
            finishActivity(true);
            return true;
        }
        return false;
    }

    /**
     * Entry to the SSO chain for every sign-in path. If the network is available, it releases the
     * third-party busy state, shows the progress dialog and posts the credentials. Otherwise it
     * shows a toast and starts no request.
     */
    public void doLoginTask(){
        try {
            if(AppCore.getInstance().isNetworkAvailable()){
                messageHandler.sendEmptyMessage(LOGIN_OTHER_LOGIN_OVER);
                showProgressDialog(AppCore.getInstance().getAppContext().getResources().getString(R.string.fx_string_apk_update_progress_msg));
                new Thread() {
                    @Override
                    public void run() {
                        String url = ConfigUtil.getValue("url_protocol")+"://"+ConfigUtil.getValue("url_sso")+"/"+ConfigUtil.getValue("url_loginfirst_path");
                        RequestParams params = ApiUtil.buildRequestParams(url);
                        // Sends the Umeng channel as agent, with account and password as the
                        // credentials, and a 10-second connect timeout.
                        params.addParameter("agent", (Object) AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext()));
                        params.addParameter("username", (Object) account);
                        params.addParameter("password", (Object) password);
                        params.setConnectTimeout(10000);
                        requestCallback = org.xutils.x.http().post(params, new Callback.ProgressCallback<String>() {
                            @Override
                            public void onWaiting() {}
                            @Override
                            public void onStarted() {}
                            @Override
                            public void onLoading(long total, long current, boolean isDownloading) {}
                            @Override
                            public void onSuccess(String result) {
                                handleResponse((String) result);
                            }
                            @Override
                            public void onError(Throwable ex, boolean isOnCallback) {
                                //判断用户是否已经被封禁
                                if(ex.toString().contains("AccountLockedException")){
                                    messageHandler.sendEmptyMessage(LOGIN_FIRST_FAIL_LOCKED);
                                }else{
                                    messageHandler.sendEmptyMessage(LOGIN_FIRST_FAIL);
                                }
                                ex.printStackTrace();
                            }
                            @Override
                            public void onCancelled(Callback.CancelledException cex) {}
                            @Override
                            public void onFinished() {}

                            // The body itself is the session token and must be 71 to 79 characters
                            // long. Example: 75 characters stores the token as the account's TGT
                            // and posts success; 80 characters posts failure. The static field is
                            // overwritten before the length check even when the token is rejected.
                            public void handleResponse(String response){
                                try{
                                    if(com.sohu.snsbridge.StringUtil2.isNotEmpty(response)){
                                        sessionToken = response;
                                        if(!(70<sessionToken.length()&&sessionToken.length()<80)){
                                            messageHandler.sendEmptyMessage(LOGIN_FIRST_FAIL);
                                        }else{
                                            if(com.sohu.snsbridge.StringUtil2.isNotEmpty(sessionToken)){
                                                AppCore.getInstance().getConnectAccount().setTgt(sessionToken);
                                                messageHandler.sendEmptyMessage(LOGIN_FIRST_SUCCESS);
                                            }else{
                                                messageHandler.sendEmptyMessage(LOGIN_FIRST_FAIL);
                                            }
                                        }
                                    }else{
                                        messageHandler.sendEmptyMessage(LOGIN_FIRST_FAIL);
                                    }
                                }catch (Exception e){
                                    LogUtil.log("Exception","报错啦1！！！"+String.valueOf(this.getClass())+e.getMessage());
                                    messageHandler.sendEmptyMessage(LOGIN_FIRST_FAIL);
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }.start();
            }else{
                AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.fx_string_net_try_tip));
            }
        } catch (Exception e) {
            LogUtil.log("Exception","报错啦1！！！"+String.valueOf(this.getClass())+e.getMessage());
            messageHandler.sendEmptyMessage(LOGIN_OTHER_LOGIN_OVER);
            messageHandler.sendEmptyMessage(LOGIN_FIRST_FAIL);
            e.printStackTrace();
        }
    }

    /**
     * Sent as "service" in both the second and third steps, so the ticket from step two is
     * validated against the same value in step three.
     */
    private String serviceUrl = "http://vip.reader.example/shiro-cas";
    /**
     * Second SSO step. The TGT stored by the first step becomes the last path segment of the URL,
     * and the response body is taken as the ticket. It must be 41 to 49 characters long; example:
     * a 45-character body posts success, a 50-character body posts failure.
     */
    private void loginSecondStep(){
        try {
            if(AppCore.getInstance().isNetworkAvailable()){
                sessionToken="";
                // Reads the token back from the connect account rather than trusting the static
                // field, so this step depends on the first step's setTgt.
                sessionToken = AppCore.getInstance().getConnectAccount().getTgt();
                showProgressDialog(AppCore.getInstance().getAppContext().getResources().getString(R.string.fx_string_apk_update_progress_msg));
                new Thread() {
                    @Override
                    public void run() {
                        String url = ConfigUtil.getValue("url_protocol")+"://"+ConfigUtil.getValue("url_sso")+"/"+ConfigUtil.getValue("url_loginsecond_path");
                        Log.i("ralderia_","请求的url是："+url);
                        url=url+"/"+sessionToken;
                        RequestParams params = ApiUtil.buildRequestParams(url);
                        params.addParameter("service", (Object) serviceUrl);
                        params.setConnectTimeout(10000);
                        requestCallback = org.xutils.x.http().post(params, new Callback.ProgressCallback<String>() {
                            @Override
                            public void onWaiting() {}
                            @Override
                            public void onStarted() {}
                            @Override
                            public void onLoading(long total, long current, boolean isDownloading) {}
                            @Override
                            public void onSuccess(String result) {
                                handleResponse((String) result);
                            }
                            @Override
                            public void onError(Throwable ex, boolean isOnCallback) {
                                //判断用户是否已经被封禁
                                if(ex.toString().contains("AccountLockedException")){
                                    messageHandler.sendEmptyMessage(LOGIN_FIRST_FAIL_LOCKED);
                                }else {
                                    messageHandler.sendEmptyMessage(LOGIN_SECOND_FAIL);
                                }
                                Log.i("ralderia_","第二步登录失败 "+ex.getMessage());
                                ex.printStackTrace();
                            }
                            @Override
                            public void onCancelled(Callback.CancelledException cex) {}
                            @Override
                            public void onFinished() {}

                            public void handleResponse(String response){
                                try{
                                    if(com.sohu.snsbridge.StringUtil2.isNotEmpty(response)){
                                        ticket = response;
                                        if(!(40<ticket.length()&&ticket.length()<50)){
                                            messageHandler.sendEmptyMessage(LOGIN_SECOND_FAIL);
                                            Log.i("ralderia_","第二步登录失败 2222");
                                        }else{
                                            if(com.sohu.snsbridge.StringUtil2.isNotEmpty(ticket)){
                                                Log.i("ralderia_","成功获取st");
                                                // Writes the same TGT back to the account before
                                                // moving to the third step.
                                                AppCore.getInstance().getConnectAccount().setTgt(sessionToken);
                                                messageHandler.sendEmptyMessage(LOGIN_SECOND_SUCCESS);
                                            }else{
                                                messageHandler.sendEmptyMessage(LOGIN_SECOND_FAIL);
                                                Log.i("ralderia_","第二步登录失败 1111");
                                            }
                                        }
                                    }else{
                                        messageHandler.sendEmptyMessage(LOGIN_SECOND_FAIL);
                                        Log.i("ralderia_","第二步登录失败 3333");
                                    }
                                }catch (Exception e){
                                    LogUtil.log("Exception","报错啦1！！！"+String.valueOf(this.getClass())+e.getMessage());
                                    messageHandler.sendEmptyMessage(LOGIN_SECOND_FAIL);
                                    Log.i("ralderia_","第二步登录失败 4444"+e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }.start();
            }else{
                AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.fx_string_net_try_tip));
            }
        } catch (Exception e) {
            LogUtil.log("Exception","报错啦1！！！"+String.valueOf(this.getClass())+e.getMessage());
            e.printStackTrace();
            messageHandler.sendEmptyMessage(LOGIN_SECOND_FAIL);
            Log.i("ralderia_","第二步登录失败 6666"+e.getMessage());
        }
    }


    /**
     * Third SSO step. It GETs the profile for the ticket and copies a fixed set of keys from the
     * response map into the connect account. Unknown keys are ignored, and keys absent from the
     * response leave earlier account values untouched.
     */
    private void loginThirdStep(){
        try {
            if(AppCore.getInstance().isNetworkAvailable()){
                showProgressDialog(AppCore.getInstance().getAppContext().getResources().getString(R.string.fx_string_apk_update_progress_msg));
                new Thread() {
                    @Override
                    public void run() {
                        String url = ConfigUtil.getValue("url_protocol")+"://"+ConfigUtil.getValue("url_sso")+"/"+ConfigUtil.getValue("url_loginthird_path");
                        RequestParams params = ApiUtil.buildRequestParams(url);
                        params.addParameter("service", (Object) serviceUrl);
                        // Uses the ticket stored by the second step's handleResponse; this step
                        // must not run before that one.
                        params.addParameter("ticket", (Object) ticket);
                        params.setConnectTimeout(10000);
                        requestCallback = org.xutils.x.http().get(params, new Callback.ProgressCallback<String>() {
                            @Override
                            public void onWaiting() {}
                            @Override
                            public void onStarted() {}
                            @Override
                            public void onLoading(long total, long current, boolean isDownloading) {}
                            @Override
                            public void onSuccess(String result) {
                                handleResponse((String) result);
                            }
                            @Override
                            public void onError(Throwable ex, boolean isOnCallback) {
                                //判断用户是否已经被封禁
                                if(ex.toString().contains("AccountLockedException")){
                                    messageHandler.sendEmptyMessage(LOGIN_FIRST_FAIL_LOCKED);
                                }else{
                                    messageHandler.sendEmptyMessage(LOGIN_THIRD_FAIL);
                                }
                                ex.printStackTrace();
                            }
                            @Override
                            public void onCancelled(Callback.CancelledException cex) {}
                            @Override
                            public void onFinished() {}

                            public void handleResponse(String response){
                                try{
                                    if(com.sohu.snsbridge.StringUtil2.isNotEmpty(response)){
                                        // A response whose map is empty counts as failure. Any
                                        // exception from parsing falls to the outer catch and
                                        // reports a third-step failure.
                                        Map map = JsonUtils.toMap(response);
                                        if (map.size() > 0){
                                            try{
                                                Set set = map.entrySet();
                                                Iterator<Map.Entry<String, Object>> it = set.iterator();
                                                while(it.hasNext()) {
                                                    Map.Entry<String, Object> entry = it.next();
                                                    // Prints every key and value to standard output.
                                                    System.out.println("key= " + entry.getKey() + " and value= " + entry.getValue());
                                                    if("openIdType".equals(entry.getKey())){
                                                        // Values are cast to String. A non-string value such
                                                        // as a number throws, and the inner catch turns it
                                                        // into a third-step failure. A value the string
                                                        // helper treats as empty is stored as an empty
                                                        // string.
                                                        String property = (String) entry.getValue();
                                                        if(com.sohu.snsbridge.StringUtil2.isNotEmpty(property)){
                                                            AppCore.getInstance().getConnectAccount().setOpenIdType(property);
                                                        }else{
                                                            AppCore.getInstance().getConnectAccount().setOpenIdType("");
                                                        }
                                                    }else if("figure1".equals(entry.getKey())){
                                                        String property = (String) entry.getValue();
                                                        if(com.sohu.snsbridge.StringUtil2.isNotEmpty(property)){
                                                            AppCore.getInstance().getConnectAccount().setFigure(property);
                                                        }else{
                                                            AppCore.getInstance().getConnectAccount().setFigure("");
                                                        }
                                                    }else if("email".equals(entry.getKey())){
                                                        String property = (String) entry.getValue();
                                                        if(com.sohu.snsbridge.StringUtil2.isNotEmpty(property)){
                                                            AppCore.getInstance().getConnectAccount().setEmail(property);
                                                        }else{
                                                            AppCore.getInstance().getConnectAccount().setEmail("");
                                                        }
                                                    }else if("nickname".equals(entry.getKey())){
                                                        String property = (String) entry.getValue();
                                                        if(com.sohu.snsbridge.StringUtil2.isNotEmpty(property)){
                                                            AppCore.getInstance().getConnectAccount().setNickname(property);
                                                        }else{
                                                            AppCore.getInstance().getConnectAccount().setNickname("");
                                                        }
                                                    }else if("userId".equals(entry.getKey())){
                                                        String property = (String) entry.getValue();
                                                        if(com.sohu.snsbridge.StringUtil2.isNotEmpty(property)){
                                                            AppCore.getInstance().getConnectAccount().setUserId(property);
                                                        }else{
                                                            AppCore.getInstance().getConnectAccount().setUserId("");
                                                        }
                                                    }else if("channelPartners".equals(entry.getKey())){
                                                        String property = (String) entry.getValue();
                                                        if(com.sohu.snsbridge.StringUtil2.isNotEmpty(property)){
                                                            AppCore.getInstance().getConnectAccount().setChannelPartners(property);
                                                        }else{
                                                            AppCore.getInstance().getConnectAccount().setChannelPartners("");
                                                        }
                                                    }else if("tel".equals(entry.getKey())){
                                                        String property = (String) entry.getValue();
                                                        if(com.sohu.snsbridge.StringUtil2.isNotEmpty(property)){
                                                            AppCore.getInstance().getConnectAccount().setTel(property);
                                                        }else{
                                                            AppCore.getInstance().getConnectAccount().setTel("");
                                                        }
                                                    }else if("registerFrom".equals(entry.getKey())){
                                                        String property = (String) entry.getValue();
                                                        if(com.sohu.snsbridge.StringUtil2.isNotEmpty(property)){
                                                            AppCore.getInstance().getConnectAccount().setRegisterFrom(property);
                                                        }else{
                                                            AppCore.getInstance().getConnectAccount().setRegisterFrom("");
                                                        }
                                                    }else if("province".equals(entry.getKey())){
                                                        String property = (String) entry.getValue();
                                                        if(com.sohu.snsbridge.StringUtil2.isNotEmpty(property)){
                                                            AppCore.getInstance().getConnectAccount().setProvince(property);
                                                        }else{
                                                            AppCore.getInstance().getConnectAccount().setProvince("");
                                                        }
                                                    }else if("gender".equals(entry.getKey())){
                                                        String property = (String) entry.getValue();
                                                        if(com.sohu.snsbridge.StringUtil2.isNotEmpty(property)){
                                                            AppCore.getInstance().getConnectAccount().setGender(property);
                                                        }else{
                                                            AppCore.getInstance().getConnectAccount().setGender("");
                                                        }
                                                    }else if("year".equals(entry.getKey())){
                                                        String property = (String) entry.getValue();
                                                        if(com.sohu.snsbridge.StringUtil2.isNotEmpty(property)){
                                                            AppCore.getInstance().getConnectAccount().setYear(property);
                                                        }else{
                                                            AppCore.getInstance().getConnectAccount().setYear("");
                                                        }
                                                    }else if("city".equals(entry.getKey())){
                                                        String property = (String) entry.getValue();
                                                        if(com.sohu.snsbridge.StringUtil2.isNotEmpty(property)){
                                                            AppCore.getInstance().getConnectAccount().setCity(property);
                                                        }else{
                                                            AppCore.getInstance().getConnectAccount().setCity("");
                                                        }
                                                    }
                                                }
                                                // Success is posted after the loop whichever keys
                                                // were present, even if none matched.
                                                messageHandler.sendEmptyMessage(LOGIN_THIRD_SUCCESS);
                                            }catch(Exception e){
                                                LogUtil.log("Exception","报错啦1！！！"+String.valueOf(this.getClass())+e.getMessage());
                                                messageHandler.sendEmptyMessage(LOGIN_THIRD_FAIL);
                                            }
                                        } else {
                                            messageHandler.sendEmptyMessage(LOGIN_THIRD_FAIL);
                                        }
                                    }else{
                                        messageHandler.sendEmptyMessage(LOGIN_THIRD_FAIL);
                                    }
                                } catch (Exception e){
                                    LogUtil.log("Exception","报错啦1！！！"+String.valueOf(this.getClass())+e.getMessage());
                                    messageHandler.sendEmptyMessage(LOGIN_THIRD_FAIL);
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }.start();
            }else{
                AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.fx_string_net_try_tip));
            }
        } catch (Exception e) {
            LogUtil.log("Exception","报错啦1！！！"+String.valueOf(this.getClass())+e.getMessage());
            e.printStackTrace();
            messageHandler.sendEmptyMessage(LOGIN_THIRD_FAIL);
        }
    }

    /**
     * Final signed step. It MD5-hashes the userId from the third step, the device id and a fixed
     * suffix, then posts userId and sign. The response JSON's ret decides the outcome: "200" means
     * success, "501" means too many devices, anything else means failure.
     */
    public void loginLast(){
        new Thread() {
            @Override
            public void run() {
                RequestParams params = ApiUtil.buildRequestParams(ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_sso") + "/wapSiginInfo");
                // userId must already be set by loginThirdStep; if it is null, string
                // concatenation puts the literal null into the signed text.
                String userId = AppCore.getInstance().getConnectAccount().getUserId();
                String deviceId = AccountPrefs.getDeviceId(AppCore.getInstance().getAppContext());
                String s = userId + deviceId + "56aP5piV56e75Yqo56uv6ZiF6K+75Zmo-20180331";
                String sign = org.xutils.common.util.MD5.md5(s);
                Log.i("xintiao","userId"+userId);
                Log.i("xintiao","deviceUniqueId"+deviceId);
                params.addParameter("userId", (Object) userId);
                params.addParameter("sign", (Object) sign);
                params.setConnectTimeout(10000);
                requestCallback = org.xutils.x.http().post(params, new Callback.ProgressCallback<String>() {
                    @Override
                    public void onWaiting() {}
                    @Override
                    public void onStarted() {}
                    @Override
                    public void onLoading(long total, long current, boolean isDownloading) {}
                    @Override
                    public void onSuccess(String result) {
                        handleResponse((String) result);
                    }
                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        messageHandler.sendEmptyMessage(LOGIN_SIGN_INFO_FAIL);
                        ex.printStackTrace();
                    }
                    @Override
                    public void onCancelled(Callback.CancelledException cex) {}
                    @Override
                    public void onFinished() {}

                    public void handleResponse(String response){
                        Log.i("xintiao",response);
                        try {
                            if(com.sohu.snsbridge.StringUtil2.isNotEmpty(response)) {
                                JSONObject result = (JSONObject) new JSONTokener(response).nextValue();
                                String ret = result.getString("ret");
                                String value = result.getString("msg");
                                // For 200 and 501, the nested obj must be non-empty before a
                                // message is posted. Its signOut flag is kept in the signOut field
                                // for the success case.
                                if("200".equals(ret)){
                                    String obj = result.getString("obj");
                                    if(com.sohu.snsbridge.StringUtil2.isNotEmpty(obj)) {
                                        JSONObject data = (JSONObject) new JSONTokener(obj).nextValue();
                                        // A missing signOut key throws JSONException, which the
                                        // catch below reports as a sign-info failure.
                                        signOut = data.getBoolean("signOut");
                                        Message msg = new Message();
                                        msg.what = LOGIN_SIGN_INFO_SUCCESS;
                                        msg.obj = value;
                                        messageHandler.sendMessage(msg);
                                    }
                                }else if("501".equals(ret)){
                                    String obj = result.getString("obj");
                                    if(com.sohu.snsbridge.StringUtil2.isNotEmpty(obj)) {
                                        JSONObject data = (JSONObject) new JSONTokener(obj).nextValue();
                                        signOut = data.getBoolean("signOut");
                                        Message msg = new Message();
                                        msg.what = LOGIN_SIGN_INFO_FAIL_OVER_DEVICES;
                                        msg.obj = value;
                                        messageHandler.sendMessage(msg);
                                    }
                                }else{
                                    messageHandler.sendEmptyMessage(LOGIN_SIGN_INFO_FAIL);
                                }
                            }else{
                                messageHandler.sendEmptyMessage(LOGIN_SIGN_INFO_FAIL);
                            }
                        } catch (JSONException e) {
                            messageHandler.sendEmptyMessage(LOGIN_SIGN_INFO_FAIL);
                            e.printStackTrace();
                        }
                    }
                });
            }
        }.start();
    }
    /**
     * Written by loginLast before it posts its message and read by the LOGIN_SIGN_INFO_SUCCESS
     * case, so the handler's message ordering makes the write visible.
     */
    private boolean signOut = false;

    /**
     * Re-checks the registration form and sends it. Blank fields and a nickname outside 1 to 32
     * characters only close the dialog. A nickname with special characters, or an account that is
     * neither phone nor email, shows a red tip. Only then is the request posted.
     */
    public void doRegistTask() {
        try {
            if (com.sohu.snsbridge.StringUtil2.isBlank(registNickEt.getText().toString())) {
                closeDialog();
            } else if (com.sohu.snsbridge.StringUtil2.isBlank(registPhoneMailEt.getText().toString())) {
                closeDialog();
            } else if (com.sohu.snsbridge.StringUtil2.isBlank(registPasswordEt.getText().toString())) {
                closeDialog();
            } else {
                final String nick = registNickEt.getText().toString();
                account = registPhoneMailEt.getText().toString();
                password = registPasswordEt.getText().toString();
                // Example: a 40-character nickname skips everything inside and reaches the final
                // else, which closes the dialog with no message.
                if (0 < nick.length() && nick.length() <= 32) {
                    if (!ValidateUtils.hasSpecialChars(nick)) {
                        //判断account是否是手机号or邮箱
                        if (ValidateUtils.isPhoneNumber(account) || ValidateUtils.isEmail(account)) {
                            try {
                                if (AppCore.getInstance().isNetworkAvailable()) {
                                    showProgressDialog(AppCore.getInstance().getAppContext().getResources().getString(R.string.fx_string_apk_update_progress_msg));
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            // The URL is built the same way as the sign-in steps,
                                            // with the register path. nickname, username and
                                            // password are the form fields read at the start of
                                            // this method.
                                            String url = ConfigUtil.getValue("url_protocol")+"://"+ConfigUtil.getValue("url_sso")+"/"+ConfigUtil.getValue("url_register_path");
                                            RequestParams params = ApiUtil.buildRequestParams(url);
                                            params.addParameter("nickname", (Object) nick);
                                            params.addParameter("username", (Object) account);
                                            params.addParameter("password", (Object) password);
                                            params.setConnectTimeout(10000);
                                            requestCallback = org.xutils.x.http().post(params, new Callback.ProgressCallback<String>() {
                                                @Override
                                                public void onWaiting() {}
                                                @Override
                                                public void onStarted() {}
                                                @Override
                                                public void onLoading(long total, long current, boolean isDownloading) {}
                                                @Override
                                                public void onSuccess(String result) {
                                                    handleResponse((String) result);
                                                }
                                                @Override
                                                public void onError(Throwable ex, boolean isOnCallback) {
                                                    Message msg = new Message();
                                                    msg.what = REGIST_FAIL;
                                                    msg.obj = AppResource.getAppStringRes("fx_string_newaccount_regist_fail_tip",
                                                            R.string.fx_string_newaccount_regist_fail_tip);
                                                    messageHandler.sendMessage(msg);
                                                    ex.printStackTrace();
                                                }
                                                @Override
                                                public void onCancelled(Callback.CancelledException cex) {}
                                                @Override
                                                public void onFinished() {}

                                                public void handleResponse(String response){
                                                    try{
                                                        if(com.sohu.snsbridge.StringUtil2.isNotEmpty(response)){
                                                            // Only ret "200" counts as registered; any other ret
                                                            // shows the server's msg in registTipTv through
                                                            // REGIST_FAIL.
                                                            JSONObject result = (JSONObject) new JSONTokener(response).nextValue();
                                                            String ret = result.getString("ret");
                                                            String value = result.getString("msg");
                                                            if("200".equals(ret)){
                                                                //手机注册
                                                                if (ValidateUtils.isPhoneNumber(account)) {
                                                                    try{
                                                                        String obj = result.getString("obj");
                                                                        if(com.sohu.snsbridge.StringUtil2.isNotEmpty(obj)){
                                                                            // A phone registration needs tel, password and
                                                                            // nickname in obj. A missing key throws, and the
                                                                            // catch clears all three and reports failure with
                                                                            // the server's msg.
                                                                            JSONObject data = (JSONObject) new JSONTokener(obj).nextValue();
                                                                            tel = data.getString("tel");
                                                                            // The obj's "password" value is kept as token and
                                                                            // forwarded to the phone success screen as the
                                                                            // "token" extra.
                                                                            token = data.getString("password");
                                                                            nickname = data.getString("nickname");
                                                                            Message msg = new Message();
                                                                            msg.what = REGIST_PHONE_SUCCESS;
                                                                            msg.obj = value;
                                                                            messageHandler.sendMessage(msg);
                                                                        }else{
                                                                            tel="";
                                                                            token = "";
                                                                            nickname ="";
                                                                            Message msg = new Message();
                                                                            msg.what = REGIST_FAIL;
                                                                            msg.obj = value;
                                                                            messageHandler.sendMessage(msg);
                                                                        }
                                                                    }catch (Exception e){
                                                                        LogUtil.log("Exception","报错啦1！！！"+String.valueOf(this.getClass())+e.getMessage());
                                                                        tel="";
                                                                        token = "";
                                                                        nickname ="";
                                                                        Message msg = new Message();
                                                                        msg.what = REGIST_FAIL;
                                                                        msg.obj = value;
                                                                        messageHandler.sendMessage(msg);
                                                                        e.printStackTrace();
                                                                    }
                                                                } else if (ValidateUtils.isEmail(account)) {//邮箱
                                                                    Message msg = new Message();
                                                                    msg.what = REGIST_MAIL_SUCCESS;
                                                                    msg.obj = value;
                                                                    messageHandler.sendMessage(msg);
                                                                } else {
                                                                    Message msg = new Message();
                                                                    msg.what = REGIST_FAIL;
                                                                    msg.obj = AppResource.getAppStringRes("fx_string_newaccount_regist_fail_tip",
                                                                            R.string.fx_string_newaccount_regist_fail_tip);
                                                                    messageHandler.sendMessage(msg);
                                                                }
                                                            }else{
                                                                Message msg = new Message();
                                                                msg.what = REGIST_FAIL;
                                                                msg.obj = value;
                                                                messageHandler.sendMessage(msg);
                                                            }
                                                        }else{
                                                            Message msg = new Message();
                                                            msg.what = REGIST_FAIL;
                                                            msg.obj = AppResource.getAppStringRes("fx_string_newaccount_regist_fail_tip",
                                                                    R.string.fx_string_newaccount_regist_fail_tip);
                                                            messageHandler.sendMessage(msg);
                                                        }
                                                    } catch (JSONException e) {
                                                        Message msg = new Message();
                                                        msg.what = REGIST_FAIL;
                                                        msg.obj = AppResource.getAppStringRes("fx_string_newaccount_regist_fail_tip",
                                                                R.string.fx_string_newaccount_regist_fail_tip);
                                                        messageHandler.sendMessage(msg);
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        }
                                    }.start();
                                } else {
                                    AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.fx_string_net_try_tip));
                                }
                            } catch (Exception e) {//强制弹出错误框
                                LogUtil.log("Exception","报错啦1！！！"+String.valueOf(this.getClass())+e.getMessage());
                                Message msg = new Message();
                                msg.what = REGIST_FAIL;
                                msg.obj = AppResource.getAppStringRes("fx_string_newaccount_regist_fail_tip",
                                        R.string.fx_string_newaccount_regist_fail_tip);
                                messageHandler.sendMessage(msg);
                                e.printStackTrace();
                            }
                        } else {
                            registTipTv.setText(AppResource.getAppStringRes("fx_string_newaccount_regist_error_user_tip",
                                    R.string.fx_string_newaccount_regist_error_user_tip));
                            registTipTv.setTextColor(AppResource.getColor2("ui_color_newlogin_text_ff4545",R.color.ui_color_newlogin_text_ff4545));
                            closeDialog();
                        }
                    } else {
                        registTipTv.setText(AppResource.getAppStringRes("fx_string_newaccount_regist_error_tesu_nick_tip",
                                R.string.fx_string_newaccount_regist_error_tesu_nick_tip));
                        registTipTv.setTextColor(AppResource.getColor2("ui_color_newlogin_text_ff4545",R.color.ui_color_newlogin_text_ff4545));
                        closeDialog();
                    }
                } else {
                    closeDialog();
                }
            }
        }catch (Exception e){
            LogUtil.log("Exception","报错啦1！！！"+String.valueOf(this.getClass())+e.getMessage());
            Message msg = new Message();
            msg.what = REGIST_FAIL;
            msg.obj = AppResource.getAppStringRes("fx_string_newaccount_regist_fail_tip",
                    R.string.fx_string_newaccount_regist_fail_tip);
            messageHandler.sendMessage(msg);
            e.printStackTrace();
        }
    }

    /**
     * Created with the activity on the main thread, so every case runs on the UI thread even when
     * posted from a request thread. Success codes chain the steps: first step, second step, third
     * step, loginLast, then judgeFromServiceIsVip. Each failure case clears the account, blanks
     * the TGT and releases loginBusy.
     */
    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message innerMsg) {
            switch (innerMsg.what) {
                case TASK_CANCEL:
                    break;
                case REGIST_PHONE_SUCCESS:
                    closeDialog();
                    Statistics.getInstance().recordEvent(AppCore.getInstance().getAppContext(),"REGISTER");
                    // Starts the phone success screen for result with the registration data.
                    // onActivityResult then finishes this activity or returns to the login form.
                    Intent intent = new Intent(VipLoginActivity.this, PhoneRegistSuccessActivity.class);
                    intent.putExtra("tel", tel);
                    intent.putExtra("token", token);
                    intent.putExtra("nickname", nickname);
                    intent.putExtra("password",password);
                    intent.putExtra("username",account);
                    intent.putExtra("password",password);
                    startActivityForResult(intent,ACTIVITY_TO_REGIST_REQUESTCODE);
                    break;
                case REGIST_MAIL_SUCCESS:
                    closeDialog();
                    Statistics.getInstance().recordEvent(AppCore.getInstance().getAppContext(),"REGISTER");
                    // Mail registration forwards only the typed username and password.
                    Intent intent2 = new Intent(VipLoginActivity.this, MailRegistSuccessActivity.class);
                    intent2.putExtra("username",account);
                    intent2.putExtra("password",password);
                    startActivityForResult(intent2,ACTIVITY_TO_REGIST_REQUESTCODE);
                    break;
                case REGIST_FAIL:
                    closeDialog();
                    try{
                        // The cast fails if msg.obj is not a String, and the tip is then left
                        // empty.
                        registTipTv.setText((String) innerMsg.obj);
                    }catch (Exception e){
                        LogUtil.log("Exception","报错啦1！！！"+String.valueOf(this.getClass())+e.getMessage());
                        registTipTv.setText("");
                    }
                    registTipTv.setTextColor(AppResource.getColor2("ui_color_newlogin_text_ff4545",R.color.ui_color_newlogin_text_ff4545));
                    break;

                case LOGIN_FIRST_SUCCESS:
                    // After a third-party token is accepted, the platform's local authorization is
                    // revoked before continuing.
                    revokeAuthorization(shareMedia);
                    loginSecondStep();
                    break;

                case LOGIN_FIRST_FAIL:
                    revokeAuthorization(shareMedia);
                    // Clears the whole account and then blanks the TGT, so a later second step
                    // cannot reuse the rejected session.
                    AppCore.getInstance().getConnectAccount().clear();
                    closeDialog();
                    AppCore.getInstance().getConnectAccount().setTgt("");
                    // Where the error appears depends on the visible panel. On the chooser it
                    // becomes a toast; on the login form it goes into loginErrorTv; otherwise it
                    // goes into the red registration tip.
                    showThirdLoginDefineTv(AppResource.getAppStringRes("fx_string_newaccount_login_error_tip",
                            R.string.fx_string_newaccount_login_error_tip),false);
                    loginBusy = false;
                    break;

                case LOGIN_FIRST_FAIL_LOCKED:
                    revokeAuthorization(shareMedia);
                    AppCore.getInstance().getConnectAccount().clear();
                    closeDialog();
                    AppCore.getInstance().getConnectAccount().setTgt("");
                    showThirdLoginDefineTv("账号被锁定，请联系管理员",false);
                    loginBusy = false;
                    break;

                case LOGIN_SECOND_SUCCESS:
                    loginThirdStep();
                    break;
                case LOGIN_SECOND_FAIL:
                    closeDialog();
                    AppCore.getInstance().getConnectAccount().clear();
                    AppCore.getInstance().getConnectAccount().setTgt("");
                    showThirdLoginDefineTv(AppResource.getAppStringRes("fx_string_newaccount_login_error_tip",
                            R.string.fx_string_newaccount_login_error_tip),false);
                    loginBusy = false;
                    break;
                case LOGIN_THIRD_SUCCESS:
                    loginLast();
                    break;
                case LOGIN_THIRD_FAIL:
                    closeDialog();
                    AppCore.getInstance().getConnectAccount().clear();
                    AppCore.getInstance().getConnectAccount().setTgt("");
                    showThirdLoginDefineTv(AppResource.getAppStringRes("fx_string_newaccount_login_error_tip",
                            R.string.fx_string_newaccount_login_error_tip),false);
                    loginBusy = false;
                    break;
                // Disables the phone-mail, WeChat, QQ and Weibo entries and the old-login link
                // while a third-party sign-in runs.
                case LOGIN_OTHER_LOGINING:
                    loginBusy = true;
                    phoneMailLoginRl.setClickable(false);
                    weixinLoginRl.setClickable(false);
                    qqLoginRl.setClickable(false);
                    weiboLoginRl.setClickable(false);
                    oldLoginTv.setClickable(false);
                    break;
                case LOGIN_OTHER_LOGIN_OVER:
                    loginBusy = false;
                    phoneMailLoginRl.setClickable(true);
                    weixinLoginRl.setClickable(true);
                    qqLoginRl.setClickable(true);
                    weiboLoginRl.setClickable(true);
                    oldLoginTv.setClickable(true);
                    dismissProgressDialog();
                    break;
                // CLOUDWORK_START is recorded only for a present account whose userId parses below
                // 100000000. Example: "12345" records it; "100000000" does not; a non-numeric or
                // oversized id throws, and the exception is swallowed.
                case LOGIN_SIGN_INFO_SUCCESS:
                    if(!AppCore.getInstance().getConnectAccount().isAccountMissing()) {
                        try {
                            if (Integer.valueOf(AppCore.getInstance().getConnectAccount().getUserId()) < 100000000) {
                                Statistics.getInstance().recordEvent(AppCore.getInstance().getAppContext(),"CLOUDWORK_START");
                            }
                        } catch (Exception e) {
                        }
                    }
                    // Publishes the signed-in state: account info to the event manager, the
                    // signOut flag, the VIP service start and a ConfigHolder event. Then it
                    // records the login-method event, refreshes the Umeng tags and starts the VIP
                    // check, which finishes the activity.
                    AppCore.getInstance().getEventManager().updateAccountInfo(AppCore.getInstance().getConnectAccount().getEmail(),
                            AppCore.getInstance().getConnectAccount().getUserId(), "");
                    AppCore.getInstance().getConnectAccount().setVipSignOut(signOut);
                    startService(new Intent(VipLoginActivity.this, VipService.class));
                    try {
                        org.greenrobot.eventbus.EventBus.getDefault().post(new ConfigHolder());
                    } catch (Exception e) {
                        LogUtil.log("Exception","报错啦1！！！"+String.valueOf(this.getClass())+e.getMessage());
                    }
                    if(loginType == loginTypeQq){
                        Statistics.getInstance().recordEvent(AppCore.getInstance().getAppContext(), "LOGIN_QQ");
                    } else if(loginType == loginTypeWeixin){
                        Statistics.getInstance().recordEvent(AppCore.getInstance().getAppContext(), "LOGIN_WECHAT");
                    } else if(loginType == loginTypeWeibo){
                        Statistics.getInstance().recordEvent(AppCore.getInstance().getAppContext(), "LOGIN_WEIBO");
                    } else{
                        Statistics.getInstance().recordEvent(AppCore.getInstance().getAppContext(), "LOGIN_ZALTERO");
                    }
                    loginType = -1;
                    AppCore.getInstance().updateUmengTags();
                    judgeFromServiceIsVip();
                    break;
                // A sign-info failure shows the network-error text through the same
                // panel-dependent display as the other failures.
                case LOGIN_SIGN_INFO_FAIL:
                    closeDialog();
                    AppCore.getInstance().getConnectAccount().clear();
                    AppCore.getInstance().getConnectAccount().setTgt("");
                    showThirdLoginDefineTv(AppResource.getAppStringRes("rv_sharereview_toast_neterror",
                            R.string.rv_sharereview_toast_neterror),false);
                    loginBusy = false;
                    break;
                case LOGIN_SIGN_INFO_FAIL_OVER_DEVICES:
                    closeDialog();
                    AppCore.getInstance().getConnectAccount().clear();
                    AppCore.getInstance().getConnectAccount().setTgt("");
                    // The server's msg is shown as-is; a null obj would display as the text null.
                    AppCore.getInstance().getToast().showToast(innerMsg.obj+"");
                    loginBusy = false;
                    break;
            }
        }
    };

    /**
     * Panel switches keep exactly one of the three layouts visible, because the back handlers
     * decide their action from that visibility.
     */
    public void showChooseLoginView(){
        headTitleView.setText("登录");
        chooseLoginLayout.setVisibility(View.VISIBLE);
        loginLayout.setVisibility(View.GONE);
        registLayout.setVisibility(View.GONE);
    }
    /**
     * Clears both fields and the error, then focuses the account field, so returning to the form
     * never keeps old input.
     */
    public void showLoginView(){
        loginPhoneMailEt.setText("");
        loginPasswordEt.setText("");
        loginErrorTv.setText("");
        headTitleView.setText("登录");
        loginLayout.setVisibility(View.VISIBLE);
        chooseLoginLayout.setVisibility(View.GONE);
        registLayout.setVisibility(View.GONE);
        InputUtils.focusInput(loginPhoneMailEt,VipLoginActivity.this);
    }
    /**
     * Clears all registration fields and restores the grey password hint before showing the panel
     * titled for registration.
     */
    public void showRegistView(){
        registPhoneMailEt.setText("");
        registPasswordEt.setText("");
        registNickEt.setText("");
        registTipTv.setText(AppResource.getAppStringRes("fx_string_newaccount_regist_error_psw_tip",
                R.string.fx_string_newaccount_regist_error_psw_tip));
        registTipTv.setTextColor(AppResource.getColor2("ui_color_newlogin_text_999999",R.color.ui_color_newlogin_text_999999));
        headTitleView.setText("注册");
        registLayout.setVisibility(View.VISIBLE);
        chooseLoginLayout.setVisibility(View.GONE);
        loginLayout.setVisibility(View.GONE);
        InputUtils.focusInput(loginPhoneMailEt,VipLoginActivity.this);
    }
    /**
     * With isSpecial false and the chooser visible, the error becomes a toast prefixed with a
     * third-party failure notice. Otherwise the visible login form gets it, and failing that the
     * registration tip. With isSpecial true, even a visible chooser falls through to the
     * registration tip. All the calls shown pass false.
     */
    public void showThirdLoginDefineTv(String errorMsg, boolean isSpecial){
        if(chooseLoginLayout.getVisibility()==View.VISIBLE&&(!isSpecial)){
            AppCore.getInstance().getToast().showToast("第三方授权失败，请重试"+errorMsg);
        }else if(loginLayout.getVisibility()==View.VISIBLE){
            loginErrorTv.setText(errorMsg);
        }else{
            registTipTv.setText(errorMsg);
            registTipTv.setTextColor(AppResource.getColor2("ui_color_newlogin_text_ff4545",R.color.ui_color_newlogin_text_ff4545));
        }
    }
    /**
     * Skips the dismiss once the activity is finishing, and logs rather than throws if the dismiss
     * fails.
     */
    public void closeDialog(){
        try{
            if(!isFinishing()){
                dismissProgressDialog();
            }
        }catch(Exception ex){
            LogUtil.log("Exception","报错啦1！！！"+String.valueOf(this.getClass())+ex.getMessage());
        }
    }
    @Override
    protected void onDestroy() {
        // Releases Umeng's hold on this activity. Per the existing note, this is needed only for
        // third-party sign-in.
        super.onDestroy();

        //umeng第三方登录-专用
        UMShareAPI.get(this).release();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //umeng第三方登录-专用
        UMShareAPI.get(this).onSaveInstanceState(outState);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Outer VIP mode: a forced finish broadcasts not-VIP and reports 7005. A normal finish
     * broadcasts not-VIP for a missing account, broadcasts VIP for a VIP account, or otherwise
     * opens the VIP page. Other callers: a forced finish broadcasts not-VIP and keeps any earlier
     * result; a normal finish sets 2000 for a VIP account or else opens the VIP page.
     */
    public void finishActivity(boolean isForceFinish){
        if(REQUESTCODE== OUTER_LOGIN_VIP_REQUESTCODE){
            if(isForceFinish){//强制外层退出
                Intent intent = new Intent();
                intent.setAction("BROADCAST_ACTION_ISNOT_VIP");
                sendBroadcast(intent);
                setResult(OUTER_LOGIN_VIP_RESULTCODE);
                this.finish();
                overridePendingTransition(R.anim.activity_to_activity_push_right_in,R.anim.activity_to_activity_push_right_out);
            }else{
                if(AppCore.getInstance().getConnectAccount().isAccountMissing()){
                    Intent intent = new Intent();
                    intent.setAction("BROADCAST_ACTION_ISNOT_VIP");
                    sendBroadcast(intent);
                }else{
                    //判断是否为vip
                    if(AppCore.getInstance().getConnectAccount().isVipUser()){
                        LogUtil.log("pdf365","是vip");
                        Intent intent = new Intent();
                        intent.setAction("BROADCAST_ACTION_VIP");
                        sendBroadcast(intent);
                    }else{
                        LogUtil.log("pdf365","不是vip");
                        Intent intent = new Intent(this, WebViewVipActivity.class);
                        intent.putExtra("UMENG_URL",getTypeFromActivity());
                        intent.putExtra("WEBVIEW_SHOW_HEAD",true);
                        // Passes OUTER_LOGIN_VIP_REQUESTCODE under the same extra key this
                        // activity reads, so the VIP page receives the outer-flow code.
                        intent.putExtra(VipLoginActivity.ACTIVITYFORRESULT_REQUESTCODE,VipLoginActivity.OUTER_LOGIN_VIP_REQUESTCODE);
                        this.startActivity(intent);
                    }
                }
                this.finish();
                overridePendingTransition(R.anim.activity_to_activity_push_right_in,R.anim.activity_to_activity_push_right_out);
            }
        }else{
            if(isForceFinish){
                Intent intent = new Intent();
                intent.setAction("BROADCAST_ACTION_ISNOT_VIP");
                sendBroadcast(intent);
                this.finish();
                overridePendingTransition(R.anim.activity_to_activity_push_right_in,R.anim.activity_to_activity_push_right_out);
            }else{
                if(AppCore.getInstance().getConnectAccount().isVipUser()){
                    setResult(2000);
                }else{
                    Intent intent = new Intent(this, WebViewVipActivity.class);
                    intent.putExtra("UMENG_URL",getTypeFromActivity());
                    intent.putExtra("WEBVIEW_SHOW_HEAD",true);
                    this.startActivity(intent);
                }
                this.finish();
                overridePendingTransition(R.anim.activity_to_activity_push_right_in,R.anim.activity_to_activity_push_right_out);
            }
        }
    }

    /**
     * Asks VipManager for the account's VIP rights; the reply arrives on a handler made on the
     * main thread. What 10000 stores the expire time and marks the account VIP; 10001 and 10002
     * mark it non-VIP with the not-VIP text. Both cases then finish through finishActivity(false).
     * Any other reply code leaves the activity and dialog as they are.
     */
    public void judgeFromServiceIsVip(){
        Log.i("ssc_vip","VIP会员鉴权中...");
        VipManager.getInstance().checkVipRights(new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case 10000:
                        pendingMessage = msg.getData().getString("expire_time", "");
                        AppCore.getInstance().getConnectAccount().setValidTime(pendingMessage);
                        pendingMessage = "";
                        AppCore.getInstance().getConnectAccount().setVipUser(true);
                        closeDialog();
                        if(REQUESTCODE == OUTER_LOGIN_VIP_REQUESTCODE){
                            try{
                                Intent it = new Intent();
                                it.setAction("MAINACTIVITY_BROADCAST_ACTION_PURCHASE_LOGIN");
                                sendBroadcast(it);
                            }catch (Exception e){
                                LogUtil.log("Exception","报错啦1！！！"+String.valueOf(this.getClass())+e.getMessage());
                            }
                        }else{
                            // For other callers, result 2000 is set even for a non-VIP account.
                            // finishActivity(false) then opens the VIP page but leaves 2000 as the
                            // result.
                            setResult(2000);
                        }
                        finishActivity(false);
                        break;
                    case 10001:
                    case 10002:
                        AppCore.getInstance().getConnectAccount().setVipUser(false);
                        AppCore.getInstance().getConnectAccount().setValidTime(AppCore.getInstance().getAppContext().getResources().getString(R.string.string_zaltero_not_vip_tip));
                        closeDialog();
                        if(REQUESTCODE == OUTER_LOGIN_VIP_REQUESTCODE){
                            try{
                                Intent it = new Intent();
                                it.setAction("MAINACTIVITY_BROADCAST_ACTION_PURCHASE_LOGIN");
                                sendBroadcast(it);
                            }catch (Exception e){
                                LogUtil.log("Exception","报错啦1！！！"+String.valueOf(this.getClass())+e.getMessage());
                            }
                        }else {
                            setResult(2000);
                        }
                        finishActivity(false);
                        break;
                }
            }
        },"");
    }

    /**
     * Appends an MD tag chosen by the PDF mode, 1 to 12, to the VIP URL; any other mode gets the
     * bare URL. Example: mode 3 returns the VIP URL followed by "&MD=adyy".
     */
    public String getTypeFromActivity(){
        if(AppCore.getInstance().getPdfMode() == 1){
            return ApiUtil.getVipUrl()+"&MD=wd";
        }else if(AppCore.getInstance().getPdfMode() == 2){
            return ApiUtil.getVipUrl()+"&MD=addoclistad";
        }else if(AppCore.getInstance().getPdfMode() == 3){
            return ApiUtil.getVipUrl()+"&MD=adyy";
        }else if(AppCore.getInstance().getPdfMode() == 4){
            return ApiUtil.getVipUrl()+"&MD=adof";
        }else if(AppCore.getInstance().getPdfMode() == 5){
            return ApiUtil.getVipUrl()+"&MD=adsf";
        }else if(AppCore.getInstance().getPdfMode() == 6){
            return ApiUtil.getVipUrl()+"&MD=ckdzhpp";
        }else if(AppCore.getInstance().getPdfMode() == 7){
            return ApiUtil.getVipUrl()+"&MD=adnavnew";
        }else if(AppCore.getInstance().getPdfMode() == 8){
            return ApiUtil.getVipUrl()+"&MD=admorepage";
        }else if(AppCore.getInstance().getPdfMode() == 9){
            return ApiUtil.getVipUrl()+"&MD=addocmorelist";
        }else if(AppCore.getInstance().getPdfMode() == 10){
            return ApiUtil.getVipUrl()+"&MD=addocpopup";
        }else if(AppCore.getInstance().getPdfMode() == 11){
            return ApiUtil.getVipUrl()+"&MD=adsharepopup";
        }else if(AppCore.getInstance().getPdfMode() == 12){
            return ApiUtil.getVipUrl()+"&MD=adrt";
        }
        return ApiUtil.getVipUrl();
    }

    /**
     * Huawei sign-in through the HMS agent. It marks the chooser busy, then on return code 0 with
     * a result it sends a JSON of access token, display name, photo URL and gender as account,
     * with the Huawei marker as password, into the shared first step. Exceptions thrown by signIn
     * are swallowed without posting LOGIN_OTHER_LOGIN_OVER.
     */
    private void signInHuawei(final boolean isAuthorized){
        try {
            messageHandler.sendEmptyMessage(LOGIN_OTHER_LOGINING);
            HMSAgent.Hwid.signIn(isAuthorized, new SignInHandler() {
                @Override
                public void onResult(int retCode, Object result) {
                    handleSignIn(retCode, (SignInHuaweiId) result);
                }
                public void handleSignIn(int result, SignInHuaweiId signInResult) {
                    // The busy state is released before the result is checked, so a failed sign-in
                    // also re-enables the chooser.
                    messageHandler.sendEmptyMessage(LOGIN_OTHER_LOGIN_OVER);
                    if (result == 0 && signInResult != null) {
                        // The value 3 matches none of the platform constants, so a Huawei login is
                        // recorded under the default login event.
                        loginType = 3;
                        password="OPEN_ID_TYPE_HuaWei";
                        AppCore.getInstance().getConnectAccount().setHeadUrl(signInResult.getPhotoUrl());
                        account = signInResult.getAccessToken();

                        JSONObject huaweiObj = new JSONObject();
                        try {
                            huaweiObj.put("accessToken", signInResult.getAccessToken());
                            huaweiObj.put("nickName", signInResult.getDisplayName());
                            huaweiObj.put("headUrl", signInResult.getPhotoUrl());
                            huaweiObj.put("sex", signInResult.getGender());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The JSON string replaces the bare access token assigned above. A
                        // JSONException while building it still sends whatever fields were put
                        // before the failure.
                        account = huaweiObj.toString();
                        doLoginTask();
                    } else {
                        AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("fx_string_huawei_login_error_tip",
                                R.string.fx_string_huawei_login_error_tip));
                    }
                }
            });
        }catch (Exception e){
        }
    }


    /**
     * Receives Tencent results that onActivityResult forwards for request 11101. Completion does
     * nothing here; error shows the third-party failure toast and closes the dialog; cancel only
     * closes it.
     */
    private class TencentLoginListener implements IUiListener {
        @Override
        public void onComplete(Object response) {
        }

        @Override
        public void onError(UiError e) {
            AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("fx_string_newaccount_otherlogin_error_tip",
                    R.string.fx_string_newaccount_otherlogin_error_tip));
            closeDialog();
        }

        @Override
        public void onCancel() {
            closeDialog();
        }
    }

}
