/*
 * Acts as the home screen's fragment, building one root view in the constructor from a pad or
 * phone layout and returning that same view from doCreateView. The root holds four slots: a top
 * toolbar, a central content area, a bottom toolbar and a floating overlay with four icon buttons.
 * Callers put their own views into the slots. Hiding or showing a toolbar also moves the content
 * area's top or bottom margin between zero and the toolbar height. showPopView reveals the overlay
 * and binds its buttons. The QR button either opens a scanner or, when a PC control address is
 * stored, shows a three-choice dialog kept in qrCodeDialog.
 */
package com.ralderia.home.imp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.plat.FxFragment;
import com.ralderia.app.util.AppResource;
import com.ralderia.home.cloud.CloudManager;
import com.ralderia.home.wifi.WifiHomeModule;
import com.ralderia.qrcode.ControlPCBeginPlayActivity;
import com.ralderia.qrcode.ControlPCScanActivity;
import com.ralderia.view.dialog.base.BaseSelectView;
import com.ralderia.view.dialog.base.RateDialog;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.readdle.PDFExpert5.R;

/**
 * 主页容器
 */
public class HomeLayout extends FxFragment {

    /**
     * 根容器
     */
    private RelativeLayout rootView;
    /**
     * 上部工具栏
     */
    private RelativeLayout topToolbar;
    /**
     * 中间主容器
     */
    private RelativeLayout contentView;
    /**
     * 下部工具栏
     */
    private RelativeLayout bottomToolbar;
    /**
     * 三个按钮的悬浮窗口
     */
    private RelativeLayout popView;

    /**
     * 二维码扫描弹窗
     */
    private RateDialog qrCodeDialog;

    /**
     * Inflates the whole tree at construction time with the application context, not an activity,
     * so every slot field is ready before the fragment is attached; the pad or phone layout is
     * picked once here and never re-evaluated.
     */
    public HomeLayout() {
        if (AppCore.getInstance().getDisplay().isPad())
            rootView = (RelativeLayout) View.inflate(AppCore.getInstance().getAppContext(), R.layout._30500_hf_home_right_pad, null);
        else
            rootView = (RelativeLayout) View.inflate(AppCore.getInstance().getAppContext(), R.layout._30500_hf_home_right_phone, null);
        // The slots are found by id in whichever layout was inflated, so both layouts must define
        // toptoolbar, bottomtoolbar, popview and contentview, or these fields stay null and later
        // calls throw.
        topToolbar = (RelativeLayout) rootView.findViewById(R.id.toptoolbar);
        bottomToolbar = (RelativeLayout) rootView.findViewById(R.id.bottomtoolbar);
        popView = (RelativeLayout) rootView.findViewById(R.id.popview);
        contentView = (RelativeLayout) rootView.findViewById(R.id.contentview);
    }

    /**
     * Puts the given view in the top slot in place of its current contents; a null argument leaves
     * the slot untouched.
     */
    public void setTopView(View topview) {
        if (topview == null) {
            return;
        }
        // A view can have only one parent, and addView throws IllegalStateException for a view
        // that already has one, so it is detached from its old parent first.
        if (topview.getParent() != null) {
            ((ViewGroup) topview.getParent()).removeView(topview);
        }
        // Clearing before adding keeps the slot at exactly one child.
        topToolbar.removeAllViews();
        topToolbar.addView(topview);
    }

    /**
     * Same steps as setTopView but for the central area: a null argument is ignored, the view is
     * detached from any old parent and replaces all current content.
     */
    public void setContent(View content) {
        if (content == null) {
            return;
        }
        if (content.getParent() != null) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        contentView.removeAllViews();
        contentView.addView(content);
    }

    public View getTopToolbar() {
        return topToolbar;
    }

    /**
     * Collapses the top bar and zeroes the content's top margin so content reaches the top edge;
     * the cast requires contentview to sit in a RelativeLayout.
     */
    public void hideTopToolbar() {
        topToolbar.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
        params.topMargin = 0;
        contentView.setLayoutParams(params);
    }

    /**
     * Reverses hideTopToolbar by restoring the content's top margin to the toolbar height.
     */
    public void showTopToolbar() {
        topToolbar.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
        // getDimension returns pixels as a float, and the cast truncates it, so for example 48.7px
        // becomes a 48px margin.
        if (AppCore.getInstance().getDisplay().isPad())
            params.topMargin = (int) AppCore.getInstance().getAppContext().getResources().getDimension(R.dimen.ux_toolbar_height_pad);
        else
            params.topMargin = (int) AppCore.getInstance().getAppContext().getResources().getDimension(R.dimen.ux_toolbar_height_phone);
        // The params object was changed in place; setting it again makes the view lay itself out
        // with the new margin.
        contentView.setLayoutParams(params);
    }

    public View getContentView() {
        return contentView;
    }

    public RelativeLayout getRootView() {
        return rootView;
    }

    @Override
    protected void doDestroy() {
        super.doDestroy();
    }

    /**
     * Ignores inflater, container and saved state and returns the root built in the constructor,
     * so each call yields the same instance.
     */
    @Override
    public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView;
    }

    /**
     * Adds a view to the bottom slot after detaching it from any old parent; a null argument is
     * ignored.
     */
    public void setBottomView(View bottomView) {
        if (bottomView == null) {
            return;
        }
        // Unlike setTopView and setContent, the bottom slot is not cleared first, so each call
        // adds another child next to the existing ones.
        if (bottomView.getParent() != null) {
            ((ViewGroup) bottomView.getParent()).removeView(bottomView);
        }
        bottomToolbar.addView(bottomView);
    }


    public View getBottomToolbar() {
        return bottomToolbar;
    }

    /**
     * Collapses the bottom bar and zeroes the content's bottom margin, mirroring hideTopToolbar.
     */
    public void hideBottomToolbar() {
        bottomToolbar.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
        params.bottomMargin = 0;
        contentView.setLayoutParams(params);
    }

    /**
     * Restores the content's bottom margin to the pad or phone toolbar height, truncated to whole
     * pixels.
     */
    public void showBottomToolbar() {
        bottomToolbar.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
        if (AppCore.getInstance().getDisplay().isPad())
            params.bottomMargin = (int) AppCore.getInstance().getAppContext().getResources().getDimension(R.dimen.ux_toolbar_height_pad);
        else
            params.bottomMargin = (int) AppCore.getInstance().getAppContext().getResources().getDimension(R.dimen.ux_toolbar_height_phone);
        contentView.setLayoutParams(params);
    }

    /**
     * Shows the overlay and binds its icons on every call; setOnClickListener replaces any earlier
     * listener, so repeated calls do not stack handlers.
     */
    public void showPopView() {
        popView.setVisibility(View.VISIBLE);
        // The icons are looked up from rootView, so they must exist in the inflated layout.
        ImageView popView_close = (ImageView) rootView.findViewById(R.id.popview_close);
        ImageView popView_cloud = (ImageView) rootView.findViewById(R.id.popview_cloud);
        ImageView popView_qrcode = (ImageView) rootView.findViewById(R.id.popview_qrcode);
        ImageView popView_wifi = (ImageView) rootView.findViewById(R.id.popview_wifi);

        // Each icon handler hides the overlay and calls onPopViewHidden on the home module before
        // doing its own work; the close icon does only that.
        popView_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.debug("suyu", "-------- close onClick");
                popView.setVisibility(View.GONE);
                AppCore.getInstance().getHomeModule().onPopViewHidden();
            }
        });

        // Looks up the module registered as "cloud"; the cast throws ClassCastException if that
        // module is not a CloudManager.
        popView_cloud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popView.setVisibility(View.GONE);
                AppCore.getInstance().getHomeModule().onPopViewHidden();
                ((CloudManager) AppCore.getInstance().findModule("cloud")).openCloud();
            }
        });

        popView_qrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popView.setVisibility(View.GONE);
                AppCore.getInstance().getHomeModule().onPopViewHidden();

                // The stored PC control address picks the flow: when StringUtil2.isEmpty reports
                // it empty, the scanner opens at once, otherwise the dialog offers continue,
                // restart or close.
                final String pcUrl = AppCore.getInstance().getPreferences().getString("zaltero_pc_control",
                        "zaltero_pc_control_url", "");
                if (com.sohu.snsbridge.StringUtil2.isEmpty(pcUrl)) {
                    Activity host = AppCore.getInstance().getHomeModule().getActivity();
                    Intent intent = new Intent();
                    intent.setClass(host, ControlPCScanActivity.class);
                    host.startActivity(intent);
                    // Swaps the default activity transition for a fade on the new screen while the
                    // home screen holds.
                    host.overridePendingTransition(R.anim.activity_to_activity_fade, R.anim.activity_to_activity_hold);
                } else {
                    //有控制地址，显示弹窗
                    Activity host = AppCore.getInstance().getHomeModule().getActivity();
                    // A still-referenced dialog is reused; every dismissal path below sets the
                    // field back to null, so a later tap normally builds a fresh one.
                    if (qrCodeDialog == null)
                        qrCodeDialog = new BaseSelectView(host, 0, false);
                    qrCodeDialog.setTitleText(host.getResources().getString(AppResource
                            .resolveResourceId(AppResource.R2.string, "fx_string_qrcode_dialog_title", R.string.fx_string_qrcode_dialog_title)));
                    qrCodeDialog.setTitlePosition(ITB_BaseBar.TB_Position.Position_CENTER);
                    qrCodeDialog.setStyle(1);
                    qrCodeDialog.setButtonVisibility(View.GONE);
                    qrCodeDialog.setDuration(0L);
                    LayoutInflater inflater = LayoutInflater.from(host);
                    // Inflated with no parent, so the root element's XML layout params are not
                    // applied, while the children keep theirs, which the casts below rely on.
                    View view = inflater.inflate(R.layout._70000_qrcode_choose_dialog, null, false);

                    // Each id is resolved by name through AppResource with the generated R id as
                    // fallback; the rate_dialog_* names label this dialog's three choices.
                    final LinearLayout rate_item_rate = (LinearLayout) view.findViewById(AppResource
                            .resolveResourceId(AppResource.R2.id, "rate_dialog_item_rate", R.id._70000_qrcode_choose_dialog_rate_dialog_item_rate));

                    final TextView rate_button_rate = (TextView) view.findViewById(AppResource
                            .resolveResourceId(AppResource.R2.id, "rate_dialog_button_rate", R.id._70000_qrcode_choose_dialog_rate_dialog_button_rate));
                    final TextView rate_button_send = (TextView) view.findViewById(AppResource
                            .resolveResourceId(AppResource.R2.id, "rate_dialog_button_send", R.id._70000_qrcode_choose_dialog_rate_dialog_button_send));
                    final TextView rate_button_cancel = (TextView) view.findViewById(AppResource
                            .resolveResourceId(AppResource.R2.id, "rate_dialog_button_cancel", R.id._70000_qrcode_choose_dialog_rate_dialog_button_cancel));

                    // These casts require the three rows to be direct children of a LinearLayout.
                    LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) rate_item_rate.getLayoutParams();
                    LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) rate_button_send.getLayoutParams();
                    LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) rate_button_cancel.getLayoutParams();

                    // Both branches differ only in which dimensions they read: all three rows get
                    // one fixed height and equal left and right padding with none at top or
                    // bottom.
                    if (AppCore.getInstance().getDisplay().isPad()) {
                        int item_height = AppCore.getInstance().getAppContext().getResources()
                                .getDimensionPixelSize(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_list_item_height_1l_pad", R.dimen.ux_list_item_height_1l_pad));
                        int item_padding = AppCore.getInstance().getAppContext().getResources()
                                .getDimensionPixelSize(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_pad", R.dimen.ux_horz_left_margin_pad));

                        params1.height = item_height;
                        params2.height = item_height;
                        params3.height = item_height;
                        rate_item_rate.setPadding(item_padding, 0, item_padding, 0);
                        rate_button_send.setPadding(item_padding, 0, item_padding, 0);
                        rate_button_cancel.setPadding(item_padding, 0, item_padding, 0);

                    } else {
                        int item_height = AppCore.getInstance().getAppContext().getResources()
                                .getDimensionPixelSize(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_list_item_height_1l_phone", R.dimen.ux_list_item_height_1l_phone));
                        int item_padding = AppCore.getInstance().getAppContext().getResources()
                                .getDimensionPixelSize(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_phone", R.dimen.ux_horz_left_margin_phone));

                        params1.height = item_height;
                        params2.height = item_height;
                        params3.height = item_height;
                        rate_item_rate.setPadding(item_padding, 0, item_padding, 0);
                        rate_button_send.setPadding(item_padding, 0, item_padding, 0);
                        rate_button_cancel.setPadding(item_padding, 0, item_padding, 0);
                    }
                    rate_item_rate.setLayoutParams(params1);
                    rate_button_send.setLayoutParams(params2);
                    rate_button_cancel.setLayoutParams(params3);

                    // setText is given a resource id here, so the TextView loads the string
                    // itself.
                    rate_button_rate.setText(AppResource
                            .resolveResourceId(AppResource.R2.string, "fx_string_qrcode_dialog_continue", R.string.fx_string_qrcode_dialog_continue));
                    rate_button_send.setText(AppResource
                            .resolveResourceId(AppResource.R2.string, "fx_string_qrcode_dialog_restart", R.string.fx_string_qrcode_dialog_restart));
                    rate_button_cancel.setText(AppResource
                            .resolveResourceId(AppResource.R2.string, "fx_string_qrcode_dialog_close", R.string.fx_string_qrcode_dialog_close));

                    // Continue: opens the begin-play screen with result_type 1 and the stored
                    // address as result_string, passing the same bundle as extras and as start
                    // options, then dismisses and drops the dialog.
                    rate_item_rate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FragmentActivity host = AppCore.getInstance().getHomeModule().getActivity();
                            Intent intent = new Intent(host, ControlPCBeginPlayActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt("result_type", 1);
                            bundle.putString("result_string", pcUrl);
                            intent.putExtras(bundle);
                            startActivity(intent, bundle);
                            qrCodeDialog.dismiss();
                            qrCodeDialog = null;
                        }
                    });
                    // Restart: opens the scanner again, the same way as when no address is stored,
                    // then dismisses and drops the dialog.
                    rate_button_send.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Activity host = AppCore.getInstance().getHomeModule().getActivity();
                            Intent intent = new Intent();
                            intent.setClass(host, ControlPCScanActivity.class);
                            host.startActivity(intent);
                            host.overridePendingTransition(R.anim.activity_to_activity_fade, R.anim.activity_to_activity_hold);
                            qrCodeDialog.dismiss();
                            qrCodeDialog = null;
                        }
                    });
                    rate_button_cancel.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            qrCodeDialog.dismiss();
                            qrCodeDialog = null;
                        }
                    });
                    // Clears the field whenever the dialog reports dismissal by any route, so a
                    // dismissed instance is not reused.
                    qrCodeDialog.setDismissCallback(new RateDialog.DialogDismissListener() {
                        @Override
                        public void onDismiss() {
                            qrCodeDialog = null;
                        }
                    });
                    qrCodeDialog.setContentView(view);
                    qrCodeDialog.setCancelable(false);
                    qrCodeDialog.setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

                    if (qrCodeDialog != null && qrCodeDialog.isShowing()) {
                        qrCodeDialog.dismiss();
                    }

                    qrCodeDialog.show(false);
                }
            }
        });

        // Looks up the module registered as "wifi"; the cast throws ClassCastException if it is
        // not a WifiHomeModule.
        popView_wifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popView.setVisibility(View.GONE);
                AppCore.getInstance().getHomeModule().onPopViewHidden();
                ((WifiHomeModule) AppCore.getInstance().findModule("wifi")).show();
            }
        });

        // 拦截点击，防止穿透到下层视图
        popView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * isShown is true only when the overlay and all its ancestors are visible and attached to a
     * window, so it can be false after showPopView if the root is hidden or detached.
     */
    public boolean isPopViewShowing() {
        return popView.isShown();
    }

    /**
     * Hides the overlay without calling onPopViewHidden, unlike the overlay's own buttons.
     */
    public void hidePopView() {
        popView.setVisibility(View.GONE);
    }
}
