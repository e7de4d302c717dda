/*
 * Turns the phone into a remote for a PC session opened by a scanned code. It shows an
 * elapsed-time clock, header controls for quitting and jumping to the first page, an end button,
 * and an overlay where vertical swipes become previous-page or next-page commands. Each command
 * goes through sendActionToServer to a new ActionSender, run by the app's thread manager.
 * ActionSender calls postAction, which posts a JSON body together with resultString, then hands
 * the mapped result code to a handler that logs statistics or shows a toast.
 */
package com.ralderia.qrcode;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.HttpRequestUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.util.AppUtil;
import com.ralderia.common.BaseActivity;
import com.ralderia.statistic.Statistics;
import com.readdle.PDFExpert5.R;
import com.umeng.message.PushAgent;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ControlPCPostActionActivity extends BaseActivity {
    /**
     * The header's centre title doubles as the elapsed-time display and is written only from
     * runnables posted to the UI thread.
     */
    TextView timeTitle;
    private ConstraintLayout rootLayout;
    private DragTouchListener swipeHandler;
    private RelativeLayout floatLayout;
    private AbsoluteLayout absoluteLayout;
    /**
     * Screen-space bounds of rootLayout, captured once after the first layout pass and handed to
     * the drag listener.
     */
    private Rect touchArea;
    /**
     * 30dp in pixels, rounded to the nearest pixel: at density 2.625 the product is 78.75, and
     * adding 0.5 gives 79.25, which truncates to 79.
     */
    private int thirtyDpPx;
    private AbsoluteLayout.LayoutParams floatLayoutParams;
    private Button endButton;
    private Timer timer;
    private TimerTask timerTask;
    private int nSeconds = 0;
    /**
     * The session string received under result_type 1. It stays null for any other type and is
     * sent with every posted action.
     */
    private String resultString = null;

    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout._70000_control_pc_postaction_phone);
        rootLayout = findViewById(R.id._70000_controll_pc_postaction_slide_layout);
        // Creates the AbsoluteLayout that initGestureOverlay attaches to, so these two calls
        // cannot swap order.
        initFloatLayout();
        initGestureOverlay(); //初始化滑动拦截器/监听器
        timer = new Timer();
        // Every tick goes through runOnUiThread, so even the first update runs after onCreate
        // returns and initHead has bound timeTitle.
        startTimer();
        initHead();
        initView();
        intent = getIntent();

        if (intent != null) {
            handleIntentExtras(intent.getExtras());
        } else {
            // 给出失败提示
            AppCore.getInstance().getToast().showToast(
                    AppResource.getAppStringRes("fx_string_qrcode_failed", R.string.fx_string_qrcode_failed
                    ), 100);
            // With no launching intent there is no session string, so the screen shows the failure
            // toast and closes.
            finish();
            overridePendingTransition(R.anim.activity_to_activity_push_right_in, R.anim.activity_to_activity_push_right_out);

        }
        PushAgent.getInstance(this).onAppStart();
    }

    @Override
    public void initView() {
        endButton = findViewById(R.id._70000_controll_pc_postaction_end_bt);
        // Sends the exit-fullscreen command, then reopens the begin-play screen with result_type 1
        // and the resultString this screen was given, and closes this one.
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendActionToServer(AppResource.getAppStringRes(
                        "fx_string_control_pc_action_exitfullscreen", R.string.fx_string_control_pc_action_exitfullscreen
                ), "content");
                Intent intent = new Intent(ControlPCPostActionActivity.this, ControlPCBeginPlayActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("result_type", 1);
                bundle.putString("result_string", resultString);
                intent.putExtras(bundle);

                ControlPCPostActionActivity.this.startActivity(intent, bundle);
                ControlPCPostActionActivity.this.finish();
                overridePendingTransition(R.anim.activity_to_activity_push_right_in, R.anim.activity_to_activity_push_right_out);
            }
        });

    }

    @Override
    public void initHead() {
        RelativeLayout head_whole = findViewById(R.id._7000_fx_common_head_whole_rl);
        head_whole.setBackgroundColor(AppCore.getInstance().getAppContext().getResources().getColor(R.color.white));

        ImageView head_left = findViewById(R.id._7000_fx_common_head_left_iv);
        head_left.setBackground(AppCore.getInstance().getAppContext().getResources().getDrawable(R.drawable._70000_fx_control_pc_close));

        timeTitle = findViewById(R.id._7000_fx_common_head_center_title);
        timeTitle.setText("00:00:00");
        timeTitle.setTextColor(AppCore.getInstance().getAppContext().getResources().getColor(R.color.gray));

        TextView head_right_tv = findViewById(R.id._7000_fx_common_head_right_tv);
        head_right_tv.setTextColor(AppCore.getInstance().getAppContext().getResources().getColor(R.color.gray));
        // The right label and image button are made non-clickable so taps reach head_right_ll,
        // whose listener sends the first-page command.
        head_right_tv.setText("跳到首页");
        head_right_tv.setClickable(false);

        ImageButton head_right_btn = findViewById(R.id._7000_fx_common_head_right_btn);
        head_right_btn.setBackground(AppCore.getInstance().getAppContext().getResources().getDrawable(R.drawable._70000_fx_control_pc_first));
        head_right_btn.setClickable(false);

        head_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener given to the dialog sends the exit command and closes the screen,
                // the same path the back key takes in onKeyDown.
                QuitDialogHelper.showQuitDialog(ControlPCPostActionActivity.this, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendActionToServer(AppResource.getAppStringRes(
                                "fx_string_control_pc_action_exit", R.string.fx_string_control_pc_action_exit
                        ), "content");
                        finish();
                        overridePendingTransition(R.anim.activity_to_activity_push_right_in, R.anim.activity_to_activity_push_right_out);
                    }
                });

            }
        });

        LinearLayout head_right_ll = findViewById(R.id._7000_fx_common_head_right_ll);
        head_right_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String result = AppCore.getInstance().getAppContext().getResources().getString(R.string.fx_string_control_pc_action_firstpage);
                sendActionToServer(result, "content");
            }
        });

    }

    @Override
    public void initData() {

    }

    /**
     * Bundle.getInt returns 0 when result_type is absent. Only type 1 stores result_string; type 2
     * and every other value leave resultString as it was.
     */
    private void handleIntentExtras(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        if (bundle.getInt("result_type") == 1) {
            resultString = bundle.getString("result_string");
        } else if (bundle.getInt("result_type") == 2) {
            return;
        }
    }


    private void initFloatLayout() {
        // Inflates the floating panel with no parent, then places it in a new AbsoluteLayout added
        // over rootLayout. The display width and height serve as the panel's x and y, so its
        // top-left starts at the display's far corner. The same params object is later passed to
        // DragTouchListener.
        floatLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout._70000_control_pc_float_layout, null, false);
        Display display = getWindowManager().getDefaultDisplay();
        floatLayoutParams = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, display.getWidth(), display.getHeight());
        absoluteLayout = new AbsoluteLayout(this);
        rootLayout.addView(absoluteLayout, new ViewGroup.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT));
        absoluteLayout.addView(floatLayout, floatLayoutParams);
    }


    private void initGestureOverlay() {
        // dp 转 px px = 0.5+dp*density
        final double scale = getResources().getDisplayMetrics().density * 30.0F;
        thirtyDpPx = (int) (scale + 0.5);
        // rootLayout has no size or screen position until layout, so setup waits for the first
        // global layout. The listener removes itself so the drag listener is built only once.
        absoluteLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                absoluteLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                touchArea = new Rect();
                int[] arrays = new int[2];
                Math.max(arrays[1], floatLayout.getTop());
                // arrays receives rootLayout's screen x and y, and touchArea adds the width and
                // height to them: an origin of (0, 120) with a 1080x1800 view gives (0, 120, 1080,
                // 1920). The y offset is also passed to DragTouchListener.
                rootLayout.getLocationOnScreen(arrays);
                touchArea.set(arrays[0], arrays[1], arrays[0] + rootLayout.getWidth(), arrays[1] + rootLayout.getHeight());
                swipeHandler = new DragTouchListener(ControlPCPostActionActivity.this, touchArea, floatLayout,
                        floatLayoutParams, arrays[1], thirtyDpPx);

                swipeHandler.setDragCallback(new DragTouchListener.DragCallback() {
                    @Override
                    public void onDragStart() {
                    }

                    @Override
                    public void onDragEnd(float downX, float downY, float upX, float upY) {
                        // A positive distance means the finger moved up. With downY 800 and upY
                        // 650 the distance is 150, which is over 100, so previous-page is sent.
                        // With upY 950 it is -150, so next-page is sent. Moves of 100 pixels or
                        // less send nothing.
                        float distanceY = downY - upY;

                        if (distanceY >= 0 && distanceY > 100) {
                            //上滑
                            String result = AppCore.getInstance().getAppContext().getResources().getString(R.string.fx_string_control_pc_action_previouspage);
                            sendActionToServer(result, "content");
                        } else if (distanceY <= 0 && distanceY < -100) {
                            //下滑
                            String result = AppCore.getInstance().getAppContext().getResources().getString(R.string.fx_string_control_pc_action_nextpage);
                            sendActionToServer(result, "content");
                        }

                    }
                });
                // The drag listener receives the overlay's touches, and registering even an empty
                // click listener marks the overlay clickable.
                absoluteLayout.setOnTouchListener(swipeHandler);
                absoluteLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }
        });
    }

    /**
     * Holds one action/content pair. run executes wherever the thread manager runs it, but hr is
     * built in a field initializer on the constructing thread. Every caller in this class
     * constructs it on the UI thread, so toasts and statistics run there.
     */
    class ActionSender extends Handler implements Runnable {
        String action;
        String content;
        @SuppressLint("HandlerLeak")
        Handler hr = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The codes come from postAction. 0 logs a CONTROL_PC statistics event, 51 shows
                // the socket message, and any other code shows the generic failure message.
                // Neither toast is shown for the exit action, because every sender of exit
                // finishes the screen right away.
                if (msg.what == 0) {
                    Statistics.getInstance().onEvent(
                            AppCore.getInstance().getAppContext(),
                            "CONTROL_PC");
                } else if (msg.what == 51) {
                    if (!action.equals(AppResource.getAppStringRes(
                            "fx_string_control_pc_action_exit", R.string.fx_string_control_pc_action_exit
                    ))) {
                        AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.fx_string_pc_control_socket), 100);
                    }
                } else {
                    if (!action.equals(AppResource.getAppStringRes(
                            "fx_string_control_pc_action_exit", R.string.fx_string_control_pc_action_exit
                    ))) {
                        AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.fx_string_pc_control_failed), 100);
                    }
                }
            }
        };

        ActionSender(String action, String content) {
            this.action = action;
            this.content = content;
        }

        @Override
        public synchronized void run() {
            try {
                ReqObj req = new ReqObj();
                req.setAction(action);
                req.setContent(content);
                int result = postAction(req);
                Message msg = new Message();
                msg.what = result;
                hr.sendMessage(msg);
            } catch (Exception e) {
                LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                e.printStackTrace();
                mProgressDialog.dismiss();
            }
        }
    }

    /**
     * Returns 0 when the reply's ret is 0 and 51 when ret is 1. It returns 8 for any other ret, an
     * empty reply, a reply that is not a JSON object, or any exception. For example, {"ret":1}
     * yields 51 and {"ret":2} yields 8.
     */
    private int postAction(ReqObj req) {
        int comError = 8;

        try {
            JSONObject jSObject = new JSONObject();
            jSObject.put("action", req.getAction());
            jSObject.put("content", req.getContent());
            String result = HttpRequestUtil.post(
                    "fcp_users_qrcode_action",
                    resultString,
                    jSObject.toString(), null);
            if (AppUtil.isEmpty((CharSequence) result)) {
                return comError;
            }
            JSONObject obj = (JSONObject) new JSONTokener(result
            )
                    .nextValue();
            int errorCode = obj.getInt("ret");
            if (errorCode == 0) {
                return 0;
            } else if (1 == errorCode) {
                return 51;
            } else {
                return comError;
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();

        }
        return comError;
    }

    // 开启线程用于向服务器发送action和content数据
    public void sendActionToServer(String action, String content) {
        try {
            // Each call builds its own sender, so concurrent commands never share action or
            // content. A failure to submit is only logged.
            ActionSender send = new ActionSender(action, content);
            AppCore.getInstance().getThreadManager().submit(send);
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The counter lives inside the task and starts at 0. The 0 ms delay and 1000 ms period make
     * the title read 00:00:00 at once and advance by one second per tick.
     */
    public void startTimer() {
        timerTask = new TimerTask() {
            int timerExtras = 0;

            @Override
            public void run() {
                // TimerTask.run executes on the Timer's own thread, so the view update is posted
                // to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timeTitle.setText(formatSeconds(timerExtras++));
                    }
                });
            }
        };
        timer.schedule(timerTask, 0, 1000);
    }

    @SuppressLint("DefaultLocale")
    private String formatSeconds(int nSeconds) {

        int hours = nSeconds / 3600;

        int minutes = (nSeconds % 3600) / 60;

        int seconds = nSeconds % 60;
        return String.format(Locale.CHINA, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    public void stopClick1(View view) {
        // 定时器任务停止
        if (!timerTask.cancel()) {
            timerTask.cancel();
            timer.cancel();
        }

    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops further ticks from being scheduled once the screen is gone.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On back the quit dialog is shown and the event is consumed here;
        // other keys go to super below.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            QuitDialogHelper.showQuitDialog(this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendActionToServer(AppResource.getAppStringRes(
                            "fx_string_control_pc_action_exit", R.string.fx_string_control_pc_action_exit
                    ), "content");
                    finish();
                    overridePendingTransition(R.anim.activity_to_activity_push_right_in, R.anim.activity_to_activity_push_right_out);
                }

            });
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }
}
