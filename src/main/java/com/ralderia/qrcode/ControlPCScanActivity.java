/*
 * Reads a QR code, either live through a capture fragment or from an image picked from the
 * gallery, and routes on its text. handleScanResult classifies the text and saves a remote-control
 * URL to preferences. A control code opens ControlPCBeginPlayActivity with result_type 1 and the
 * raw text, and any other web link opens a web view. Everything else closes the screen after a
 * failure toast. The screen also closes whenever it leaves the foreground, except while the picker
 * is open, which pickingImage tracks.
 */
package com.ralderia.qrcode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.LogUtil;
import com.ralderia.common.BaseFragmentActivity;
import com.ralderia.utils.UriPathUtil;
import com.ralderia.view.webview.WebviewCommonActivity;
import com.readdle.PDFExpert5.R;
import com.umeng.message.PushAgent;
import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;

import pub.devrel.easypermissions.EasyPermissions;

public class ControlPCScanActivity extends BaseFragmentActivity {
    /**
     * The live scanner placed in the container view, with analyzeCallback as its result handler.
     */
    private CaptureFragment captureFragment;
    /**
     * Preference file and key for the last control URL. handleScanResult clears the key at the
     * start of every classification.
     */
    public static final String SP_NAME = "zaltero_pc_control";
    public static final String SP_PC_URL = "zaltero_pc_control_url";

    /**
     * Request code for the gallery pick, matched in onActivityResult.
     */
    public static final int REQUEST_IMAGE = 112;
    /**
     * True from the picker launch until the next onResume, so the pause caused by the picker does
     * not finish this screen.
     */
    private boolean pickingImage;
    ImageView lampView;
    /**
     * Torch state. Because it is static, every instance shares it and it outlives this activity,
     * so a new scanner screen starts with whatever the last toggle left.
     */
    public static boolean isOpen;

    public static int ResultID = 1234;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, as window features cannot be requested after content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout._70000_control_pc_qrcode_scan_phone);
        initHead();
        initView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both sides of the version check do the same setup: a capture fragment with a custom
            // camera layout and analyzeCallback, replacing the container's content.
            // commitAllowingStateLoss lets the commit proceed even after state has been saved.
            captureFragment = new CaptureFragment();
            // 为二维码扫描界面设置定制化界面
            CodeUtils.setFragmentArgs(captureFragment, R.layout._70000_control_pc_camera);
            captureFragment.setAnalyzeCallback(analyzeCallback);
            getSupportFragmentManager().beginTransaction().replace(R.id._70000_control_pc_qrcode_scan_fl_my_container, captureFragment).commitAllowingStateLoss();

        } else {
            captureFragment = new CaptureFragment();
            // 为二维码扫描界面设置定制化界面
            CodeUtils.setFragmentArgs(captureFragment, R.layout._70000_control_pc_camera);
            captureFragment.setAnalyzeCallback(analyzeCallback);
            getSupportFragmentManager().beginTransaction().replace(R.id._70000_control_pc_qrcode_scan_fl_my_container, captureFragment).commitAllowingStateLoss();
        }
        // 调用Umeng SDK统计
        PushAgent.getInstance(this).onAppStart();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes permission results to EasyPermissions, with this activity as the receiver.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void initView() {
        lampView = findViewById(R.id._70000_controll_pc_qrcode_scan_lamp_iv);
        LinearLayout lampLayout = findViewById(R.id._70000_controll_pc_qrcode_scan_lamp_ll);
        // Toggles the torch through CodeUtils and swaps the icon. isOpen flips only after the
        // CodeUtils call returns, so an exception leaves both the flag and the icon unchanged.
        lampView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!isOpen) {
                        CodeUtils.isLightEnable(true);
                        isOpen = true;
                        lampView.setBackground(AppCore.getInstance().getAppContext().getResources().getDrawable(R.drawable._70000_controll_pc_lamp_icon_on));
                    } else {
                        CodeUtils.isLightEnable(false);
                        isOpen = false;
                        lampView.setBackground(AppCore.getInstance().getAppContext().getResources().getDrawable(R.drawable._70000_controll_pc_lamp_icon_off));
                    }
                } catch (Exception e) {
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    e.printStackTrace();
                }
            }
        });

        LinearLayout photoLayout = findViewById(R.id._70000_control_pc_qrcode_scan_photo);
        // pickingImage is set before the picker starts, so the onPause that follows does not close
        // this screen.
        photoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_PICK);
                intent.setType("image/*");
                pickingImage = true;
                startActivityForResult(intent, REQUEST_IMAGE);

            }
        });
    }

    @Override
    public void initHead() {
        // Restyles the included header. It gets a blue background, the right area and centre title
        // are hidden, and the left area becomes a back control labelled by head_left_tv.
        View headRoot = findViewById(R.id.activity_feed_back_head);
        RelativeLayout head_whole = headRoot.findViewById(R.id.common_head_whole_rl);
        head_whole.setBackgroundColor(AppResource.getColor2("ui_color_blue_ff179cd8", R.color.ui_color_blue_ff179cd8));

        LinearLayout head_right = headRoot.findViewById(R.id.common_head_right_ll);
        head_right.setVisibility(View.INVISIBLE);
        TextView head_center_title = headRoot.findViewById(R.id.common_head_center_title);
        head_center_title.setVisibility(View.INVISIBLE);
        ImageButton head_left_btn = headRoot.findViewById(R.id.common_head_left_btn);
        head_left_btn.setImageDrawable(AppCore.getInstance().getAppContext().getResources().getDrawable(R.drawable._30500_cloud_back));

        LinearLayout head_left = headRoot.findViewById(R.id.common_head_left_ll);
        // Closes the screen with the push-right animation, the same as the back key.
        head_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ControlPCScanActivity.this.finish();
                overridePendingTransition(R.anim.activity_to_activity_push_right_in, R.anim.activity_to_activity_push_right_out);

            }
        });

        TextView head_left_tv = headRoot.findViewById(R.id.common_head_left_tv);
        head_left_tv.setText("扫一扫");
        head_left_tv.setPadding(AppCore.getInstance().getDisplay().dpToPx(9.0F), 0, AppCore.getInstance().getDisplay().dpToPx(9.0F), 0);
        head_left_tv.setTextColor(AppResource.getColor2("white", R.color.white));
        // The dimension resource is read in pixels and passed through spToPx before setTextSize,
        // which treats its argument as sp.
        head_left_tv.setTextSize(
                AppCore.getInstance().getDisplay().spToPx(
                        AppCore.getInstance().getAppContext().getResources().getDimensionPixelOffset(
                                AppResource.resolveResourceId(AppResource.R2.dimen, "ux_text_height_title", R.dimen.ux_text_height_title)
                        )
                )
        );

    }

    //获取二维码数据
    CodeUtils.AnalyzeCallback analyzeCallback = new CodeUtils.AnalyzeCallback() {
        @Override
        public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
            // Routes on handleScanResult's code. 0 opens the begin-play screen with result_type 1
            // and the raw text as result_string. 1 opens the text as a web page with the header
            // shown. -1 only closes, because handleScanResult has already shown the failure toast.
            // Every branch finishes this screen with a fade.
            int resultID = handleScanResult(result);
            if (resultID == 0) {
                Intent resultIntent = new Intent(ControlPCScanActivity.this, ControlPCBeginPlayActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("result_type", 1);
                bundle.putString("result_string", result);
                resultIntent.putExtras(bundle);
                ControlPCScanActivity.this.startActivity(resultIntent, bundle);
                ControlPCScanActivity.this.finish();
                overridePendingTransition(R.anim.activity_to_activity_fade, R.anim.activity_to_activity_hold);
            } else if (resultID == 1) {
                Intent intent = new Intent(ControlPCScanActivity.this, WebviewCommonActivity.class);
                intent.putExtra("UMENG_URL", result);
                intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                ControlPCScanActivity.this.startActivity(intent);
                ControlPCScanActivity.this.finish();

                overridePendingTransition(R.anim.activity_to_activity_fade, R.anim.activity_to_activity_hold);

            } else {
                ControlPCScanActivity.this.finish();
                overridePendingTransition(R.anim.activity_to_activity_fade, R.anim.activity_to_activity_hold);
            }
        }

        @Override
        public void onAnalyzeFailed() {
            // A failed decode shows the failure toast and closes the scanner, so retrying means
            // opening it again.
            AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("fx_string_qrcode_failed", R.string.fx_string_qrcode_failed), 10);
            ControlPCScanActivity.this.finish();
            overridePendingTransition(R.anim.activity_to_activity_fade, R.anim.activity_to_activity_hold);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the gallery pick is handled. When data is null nothing happens and the scanner
        // stays open.
        if (requestCode == REQUEST_IMAGE) {
            if (data != null) {
                Uri uri = data.getData();
                try {
                    // The picked content URI is resolved to a file path before decoding, and the
                    // callbacks repeat the live-scan routing. An exception is logged and leaves
                    // the screen open.
                    CodeUtils.analyzeBitmap(UriPathUtil.getPathFromUri(ControlPCScanActivity.this, uri), new CodeUtils.AnalyzeCallback() {
                        @Override
                        public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
                            int resultID = handleScanResult(result);
                            if (resultID == 0) {
                                Intent resultIntent = new Intent(ControlPCScanActivity.this, ControlPCBeginPlayActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putInt("result_type", 1);
                                bundle.putString("result_string", result);
                                resultIntent.putExtras(bundle);
                                ControlPCScanActivity.this.startActivity(resultIntent, bundle);
                                ControlPCScanActivity.this.finish();
                                overridePendingTransition(R.anim.activity_to_activity_fade, R.anim.activity_to_activity_hold);

                            } else if (resultID == 1) {
                                Intent intent = new Intent(ControlPCScanActivity.this, WebviewCommonActivity.class);
                                intent.putExtra("UMENG_URL", result);
                                intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                ControlPCScanActivity.this.startActivity(intent);
                                ControlPCScanActivity.this.finish();

                                overridePendingTransition(R.anim.activity_to_activity_fade, R.anim.activity_to_activity_hold);

                            } else {
                                ControlPCScanActivity.this.finish();
                                overridePendingTransition(R.anim.activity_to_activity_fade, R.anim.activity_to_activity_hold);
                            }
                        }

                        @Override
                        public void onAnalyzeFailed() {
                            // Uses the one-argument showToast, unlike the live-scan failure path.
                            AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes(
                                    "fx_string_qrcode_failed", R.string.fx_string_qrcode_failed)
                            );
                            ControlPCScanActivity.this.finish();
                            overridePendingTransition(R.anim.activity_to_activity_fade, R.anim.activity_to_activity_hold);
                        }
                    });
                } catch (Exception e) {
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    e.printStackTrace();
                }
            }

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Closes the scanner with the push-right animation and returns false, reporting the key as
        // not consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ControlPCScanActivity.this.finish();
            overridePendingTransition(R.anim.activity_to_activity_push_right_in, R.anim.activity_to_activity_push_right_out);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void initData() {

    }

    private int handleScanResult(String result) {
        AppCore.getInstance().getPreferences().saveString(SP_NAME, SP_PC_URL, "");
        if (com.sohu.snsbridge.StringUtil2.isNotEmpty(result)) {
            if (result.contains("http://") && result.contains("foxitreader") && result.contains("sendMessage") && result.contains("id=")) {
                AppCore.getInstance().getPreferences().saveString(SP_NAME, SP_PC_URL, result);
                return 0;
            } else if (result.contains("http://") || result.contains("https://")) {
                return 1;
            } else {
                AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("fx_string_qrcode_failed", R.string.fx_string_qrcode_failed), 10);
                return -1;
            }

        } else {
            AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("fx_string_qrcode_failed", R.string.fx_string_qrcode_failed), 10);
            return -1;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The picker has returned, so later pauses close the screen again.
        pickingImage = false;
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Releases this activity's reference to the capture fragment.
        if (captureFragment != null) {
            captureFragment = null;
        }
        ControlPCScanActivity.this.finish();
        overridePendingTransition(R.anim.activity_to_activity_fade, R.anim.activity_to_activity_hold);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground closes the scanner, except while the image picker is open, so
        // returning to it otherwise starts a fresh scan.
        if (pickingImage) {
            return;
        }
        ControlPCScanActivity.this.finish();
        overridePendingTransition(R.anim.activity_to_activity_fade, R.anim.activity_to_activity_hold);
    }
}
