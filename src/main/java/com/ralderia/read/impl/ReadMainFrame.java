/*
 * Builds the reader's main screen and runs its bars, side panel and popups. The constructor
 * inflates a frame layout and finds its containers, and initToolbars must then run once the read
 * module exists: it creates the toolbars and bottom-bar buttons, builds the menu panel and the
 * five popup windows, and registers the state and key listeners. A single ReadStateListener works
 * out which bar containers are visible for the current read mode, plays the show or hide
 * animations tagged on them, and shows a mask while any popup is open or hideBars calls outnumber
 * showBars calls. Almost every show, dismiss and mode change calls that listener again, and the
 * chosen view mode is stored in preferences under SD_LASTMODE.
 */
package com.ralderia.read.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.event.ActivityListener;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.plat.FxDialogFragment;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.util.AppUtil;
import com.ralderia.config.ToolbarIds;
import com.ralderia.doc.DocView;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.read.ReaderHost;
import com.ralderia.read.ReaderCore;
import com.ralderia.read.ReadStateListener;
import com.ralderia.statistic.Statistics;
import com.ralderia.view.menu.MenuManager;
import com.ralderia.view.menu.MenuPanelView;
import com.ralderia.view.panel.PanelManager;
import com.ralderia.view.propertybar.MorePanel;
import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.view.propertybar.PropertyBarHelper;
import com.ralderia.view.propertybar.PropertyPanel;
import com.ralderia.view.propertybar.PropertyStyle;
import com.ralderia.view.propertybar.imp.ML_EditToolBar;
import com.ralderia.view.propertybar.imp.ML_MultiLineBar;
import com.ralderia.view.propertybar.imp.ML_ToolToolBar;
import com.ralderia.view.propertybar.imp.ML_TransferToolBar;
import com.ralderia.view.propertybar.imp.PB_PropertyBar;
import com.ralderia.view.propertybar.imp.PropertyBarImp;
import com.ralderia.view.propertybar.imp.PropertyPanelImp;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.ITB_BaseItem;
import com.ralderia.view.toolbar.imp.TB_DefaultBar;
import com.ralderia.view.toolbar.imp.TB_FlowBar;
import com.ralderia.view.toolbar.imp.TB_PadBar;
import com.ralderia.view.toolbar.imp.TB_PhoneBar;
import com.ralderia.view.toolbar.imp.TB_ScrollBar;
import com.ralderia.view.toolbar.imp.TB_TextIconBar;
import com.ralderia.view.toolbar.imp.ToolBarImageItem;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.ralderia.view.viewmode.ViewModeManager;
import com.ralderia.view.viewmode.ViewModeProvider;
import com.readdle.PDFExpert5.R;
import com.sohu.snsbridge.StringUtil2;

import java.util.ArrayList;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Serves the ReaderHost getters from its own fields. Several getters return bars whose field names
 * differ from the getter names: getTitleBar returns the bottom scroll bar, getBottomLeftBar and
 * getTopToolbar return the top phone bar, getStatusBar returns the edit bar and getToolBar returns
 * the annotation-done bar.
 */
public class ReadMainFrame implements ReaderHost
{
    /**
     * Dialog fragment used like a PopupWindow. It keeps width, height, gravity and offset in
     * fields and copies them into the dialog window whenever one changes. It tracks its own shown
     * flag, because showing goes through a fragment transaction rather than a direct window call.
     */
    public static class PopupPanel extends FxDialogFragment
    {
        /**
         * The view is only stored here; it is attached to a dialog later, when the fragment builds
         * that dialog in doCreateDialog.
         */
        public static PopupPanel create(View v)
        {
            PopupPanel panel = new PopupPanel();
            panel.setContentPanel(v);
            return panel;
        }

        void setContentPanel(View v)
        {
            this.contentView = v;
        }

        @Override
        public Dialog doCreateDialog(Bundle savedInstanceState)
        {
            Dialog dlg = new Dialog(getActivity(), AppResource.resolveResourceId(AppResource.ResType.style, "rv_dialog_style", R.style.rv_dialog_style));
            // hide status bar
            dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // touch outside to dismiss
            dlg.setCanceledOnTouchOutside(true);
            // The colour is fully transparent (alpha 0), so only the content view draws and the
            // dim or frame of the style does not add a visible background.
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0x00FFFFFF));
            dlg.getWindow().getAttributes().windowAnimations = R.style.View_Animation_LtoR;
            // Keeps the dialog window from resizing or panning when the soft keyboard opens.
            dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

            if (contentView != null)
            {
                // A view can have only one parent, and Android throws IllegalStateException when a
                // view that still has one is added. So the content view is first removed from any
                // parent that still holds it.
                if (contentView.getParent() != null)
                {
                   final ViewGroup parent = (ViewGroup)contentView.getParent();
                   for (int i = 0; i < parent.getChildCount(); i++) {
                      if (parent.getChildAt(i) == contentView) {
                          parent.removeView(contentView);
                          break;
                      }
                   }
                }
                dlg.setContentView(contentView);
            }
            // Values set before the dialog existed (setWidth, setHeight, showAtPosition) are
            // stored only in fields and take effect here.
            applyWindowParams(dlg);
            return dlg;
        }

        void setDismissListener(PopupWindow.OnDismissListener listener)
        {
            dismissListener = listener;
        }

        /**
         * A null dialog is a no-op. Before the fragment is shown, getDialog returns null, so
         * setters simply keep their values in the fields until doCreateDialog applies them.
         */
        private void applyWindowParams(Dialog dlg)
        {
            if (dlg == null)
                return;
            Window win = dlg.getWindow();
            if (win != null)
            {
                win.setGravity(gravity);

                WindowManager.LayoutParams layoutParams = win.getAttributes();
                if (layoutParams != null)
                {
                    // Offset and size go into the window attributes. Width and height are 0 until
                    // set, so callers set them before showing; setMode sets both.
                    layoutParams.x = offset.x;
                    layoutParams.y = offset.y;
                    layoutParams.width = width;
                    layoutParams.height = height;
                    win.setAttributes(layoutParams);
                }
            }
        }

        void setWidth(int width)
        {
            this.width = width;
            applyWindowParams(getDialog());
        }

        void setHeight(int height)
        {
            this.height = height;
            applyWindowParams(getDialog());
        }

        /**
         * Stores gravity and offset and applies them to a dialog that already exists. A fragment
         * transaction starts only when the panel is not yet marked shown, so repeated calls just
         * move the window.
         */
        void showAtPosition(View anchor, int gravity, int x, int y)
        {
            this.gravity = gravity;
            this.offset.x = x;
            this.offset.y = y;
            applyWindowParams(getDialog());
            if (!isShown())
            {
                // The fragment manager comes from the read module's host activity. That activity
                // must be a FragmentActivity, or the cast throws ClassCastException.
                FragmentManager mgr = ((FragmentActivity) AppCore.getInstance().getReadModule().getHost().getActivity()).getSupportFragmentManager();
                AppCore.getInstance().getDialogManager().showFragment(this, mgr, "RD_MAIN_FRAME_PANEL_FRAGMENT", null);
            }
            // Set at once rather than when the fragment attaches, so a second call before the
            // transaction runs does not queue a second fragment.
            shown = true;
        }

        /**
         * When the host activity is gone, the fragment dismissal is skipped, but the shown flag is
         * still cleared so the next showAtPosition starts a new transaction.
         */
        @Override
        public void dismiss()
        {
            if (AppCore.getInstance().getReadModule().getHost().getActivity() != null)
                super.dismiss();
            shown = false;
        }

        /**
         * The dismiss listener is called here rather than in dismiss(), so it runs whenever the
         * fragment detaches. For the menu panel, that listener re-runs the state listener so the
         * mask disappears.
         */
        @Override
        public void doDetach()
        {
            super.doDetach();
            shown = false;
            if (dismissListener != null)
                dismissListener.onDismiss();
        }

        @Override
        protected void doDestroy()
        {
            super.doDestroy();
            shown = false;
        }

        boolean isShown()
        {
            return shown;
        }

        void setAnimationStyle(int resId)
        {}

        void setSoftInputMode2(int mode)
        {}

        void setSize(int width, int height)
        {
            this.width = width;
            this.height = height;
            applyWindowParams(getDialog());
        }

        void setBackground(Drawable d)
        {}

        /**
         * The view placed in the dialog. It is taken out of any earlier parent each time a dialog
         * is created.
         */
        View contentView;
        /**
         * Window width and height in pixels, copied into the window attributes by
         * applyWindowParams.
         */
        int width;
        int height;
        int gravity;
        /**
         * Offset of the window from the edge given by gravity, in pixels.
         */
        Point offset = new Point();
        PopupWindow.OnDismissListener dismissListener;
        /**
         * True from showAtPosition until dismiss, detach or destroy. It is read by isShown, and
         * through that by the frame's mask and configuration logic.
         */
        boolean shown = false;
    }

    /**
     * Only inflates the layout and finds its containers. Toolbars, buttons and popups are created
     * later by initToolbars, and the bar- and popup-related methods use those fields.
     */
    public ReadMainFrame(Context context, boolean isPad)
    {
        this.context = context;

        this.isPad = isPad;

        mainFrame = (ViewGroup) View.inflate(getContext(), R.layout._30500_rd_main_frame, null);
        adLayout = (ViewGroup) mainFrame.findViewById(AppResource.resolveResourceId(AppResource.ResType.id, "_30500_rd_main_frame_ad_rl", R.id._30500_rd_main_frame_ad_rl));
        docViewLayout = (ViewGroup) mainFrame.findViewById(AppResource.resolveResourceId(AppResource.ResType.id, "read_docview_ly", R.id.read_docview_ly));
        topBarLayout = (ViewGroup) mainFrame.findViewById(AppResource.resolveResourceId(AppResource.ResType.id, "read_top_bar_ly", R.id.read_top_bar_ly));
        bottomBarLayout = (ViewGroup) mainFrame.findViewById(AppResource.resolveResourceId(AppResource.ResType.id, "read_bottom_bar_ly", R.id.read_bottom_bar_ly));
        editBarLayout = (ViewGroup) mainFrame.findViewById(AppResource.resolveResourceId(AppResource.ResType.id, "read_edit_bar_ly", R.id.read_edit_bar_ly));
        annotDoneLayout = (ViewGroup) mainFrame.findViewById(AppResource.resolveResourceId(AppResource.ResType.id, "read_annot_done_bar_ly", R.id.read_annot_done_bar_ly));
        toolSetLayout = (ViewGroup) mainFrame.findViewById(AppResource.resolveResourceId(AppResource.ResType.id, "read_tool_set_bar_ly", R.id.read_tool_set_bar_ly));
        toolSetBgLayout = (ViewGroup) mainFrame.findViewById(AppResource.resolveResourceId(AppResource.ResType.id, "read_tool_set_bar_background_ly", R.id.read_tool_set_bar_background_ly));
        annotCustomTopLayout = (ViewGroup) mainFrame.findViewById(AppResource.resolveResourceId(AppResource.ResType.id, "read_annot_custom_top_bar_ly", R.id.read_annot_custom_top_bar_ly));
        annotCustomBottomLayout = (ViewGroup) mainFrame.findViewById(AppResource.resolveResourceId(AppResource.ResType.id, "read_annot_custom_bottom_bar_ly", R.id.read_annot_custom_bottom_bar_ly));
        shareReviewLayout = (ViewGroup) mainFrame.findViewById(AppResource.resolveResourceId(AppResource.ResType.id, "read_sharereview_bar_ly", R.id.read_sharereview_bar_ly));
        pluginExtLayout = (ViewGroup) mainFrame.findViewById(AppResource.resolveResourceId(AppResource.ResType.id, "read_plugin_ext_bar_ly", R.id.read_plugin_ext_bar_ly));
        maskLayout = (ViewGroup) mainFrame.findViewById(AppResource.resolveResourceId(AppResource.ResType.id, "read_mask_ly", R.id.read_mask_ly));
        toolIcon = (ImageView) mainFrame.findViewById(AppResource.resolveResourceId(AppResource.ResType.id, "read_tool_icon", R.id.read_tool_icon));
        toolNameText = (TextView) mainFrame.findViewById(AppResource.resolveResourceId(AppResource.ResType.id, "read_tool_name_tv", R.id.read_tool_name_tv));

        // The pad or phone margin resource is chosen from the display's own pad flag, which is
        // separate from the isPad argument stored above.
        int marginLeft = AppCore.getInstance().getDisplay().isPad()
            ? AppResource.getDimensionPixelSize2("ux_horz_left_margin_pad", AppResource.resolveResourceId(AppResource.ResType.dimen, "ux_horz_left_margin_pad", R.dimen.ux_horz_left_margin_pad))
            : AppResource.getDimensionPixelSize2("ux_horz_left_margin_pad", AppResource.resolveResourceId(AppResource.ResType.dimen, "ux_horz_left_margin_pad", R.dimen.ux_horz_left_margin_phone));
        ((RelativeLayout.LayoutParams) shareReviewLayout.getLayoutParams()).setMargins(marginLeft, 0, 0, 0);
        RelativeLayout.LayoutParams pluginLayoutParams = (RelativeLayout.LayoutParams) pluginExtLayout.getLayoutParams();

        // Containers whose visibility the state listener manages. maskLayout, shareReviewLayout
        // and docViewLayout are not in this list, so the listener's hide loop never touches them.
        barViews = new ArrayList<>();
        barViews.add(topBarLayout);
        barViews.add(bottomBarLayout);
        barViews.add(annotDoneLayout);
        barViews.add(editBarLayout);
        barViews.add(toolSetLayout);
        barViews.add(annotCustomTopLayout);
        barViews.add(annotCustomBottomLayout);
        barViews.add(pluginExtLayout);
    }

    /**
     * Wires the frame to the read module. Calling it a second time would register both listeners
     * again and add a second set of bar views to the containers. The order matters: the bars must
     * exist before the popups are built from their root views, and before the buttons are added to
     * bottomBar and topBar.
     */
    public void initToolbars()
    {
        readControl = AppCore.getInstance().getReadModule();
        readControl.registerPageListener(stateListener);

        topBar = new TB_PhoneBar(getContext());
        bottomBar = new TB_ScrollBar(getContext());
        editBar = new TB_PadBar(getContext());
        annotDoneBar = new TB_FlowBar(getContext());
        toolSetBottomBar = new TB_TextIconBar(getContext());
        annotCustomTopBar = new TB_PhoneBar(getContext());
        annotCustomBottomBar = new TB_ScrollBar(getContext());
        viewModeManager = new ViewModeManager(getContext());

        // Shared instances from getInstance. transferBar and toolSetBar receive this frame as
        // their host.
        multiLineBar = ML_MultiLineBar.getInstance();
        transferBar = ML_TransferToolBar.getInstance(this);
        toolSetBar = ML_ToolToolBar.getInstance(this);
        editToolBar = new ML_EditToolBar(getContext());
        propertyBarHelper = PropertyPanelImp.getInstance();
        propertyBarHolder = PB_PropertyBar.getInstance();
        propertyBarMgr = PropertyBarImp.getInstance();

        // The menu view's action callback closes the more popup, which is the popup that holds
        // this view.
        tipManager = new MenuPanelView(getContext(), new MenuPanelView.OnPanelActionListener()
        {
            @Override
            public void onPanelAction()
            {
                hideMoreMenu();
            }
        });

        topBar.setBackgroundColor(getContext().getResources().getColor(AppResource.resolveResourceId(AppResource.ResType.color, "ui_color_grey_fffafafa", R.color.ui_color_grey_fffafafa)));
        bottomBar.setBackgroundColor(getContext().getResources().getColor(AppResource.resolveResourceId(AppResource.ResType.color, "ui_color_grey_fffafafa", R.color.ui_color_grey_fffafafa)));
        bottomBar.setButtonInterval(getContext().getResources().getDimensionPixelSize(AppResource.resolveResourceId(AppResource.ResType.dimen, "rd_bottombar_button_space1", R.dimen.rd_bottombar_button_space1)));
        // Bars in the overlay containers pass touches on instead of consuming them, so taps reach
        // the views beneath them.
        editBar.setConsumeTouch(false);
        editBar.setOrientation(LinearLayout.HORIZONTAL);
        annotDoneBar.setOrientation(LinearLayout.HORIZONTAL);
        annotDoneBar.setConsumeTouch(false);
        toolSetBottomBar.setOrientation(LinearLayout.HORIZONTAL);
        toolSetBottomBar.setConsumeTouch(false);
        annotCustomTopBar.setOrientation(LinearLayout.HORIZONTAL);
        annotCustomTopBar.setConsumeTouch(false);
        annotCustomBottomBar.setOrientation(LinearLayout.HORIZONTAL);
        annotCustomBottomBar.setConsumeTouch(false);

        // Each bar's view goes into its container. From here on, the state listener controls
        // visibility on the container, not on the bar.
        topBarLayout.addView(topBar.getBarView());
        bottomBarLayout.addView(bottomBar.getBarView());
        editBarLayout.addView(editBar.getBarView());
        annotDoneLayout.addView(annotDoneBar.getBarView());
        toolSetLayout.addView(toolSetBottomBar.getBarView());
        annotCustomTopLayout.addView(annotCustomTopBar.getBarView());
        annotCustomBottomLayout.addView(annotCustomBottomBar.getBarView());

        // The side panel and the five popups are built from views just created above, which is why
        // these calls come after bar construction.
        initMenuPanel(viewModeManager.getContentView());
        initSettingPopup(multiLineBar.getRootView());
        initTransferPopup(transferBar.getRootView());
        initToolPopup(toolSetBar.getRootView());
        initEditPopup(editToolBar.getRootView());
        initMorePopup(tipManager.getPanelView());
        initPanelButtons();
        initBackButtons();
        // initAnimations may return early here if the frame has not been measured yet. The state
        // listener calls it again on every state change, so the animations are built on the first
        // change after layout.
        initAnimations();
        // Old and new state are the same, so the listener treats this as a refresh of the current
        // mode and sets the first visible bars.
        stateListener.onStateChanged(readControl.getReadMode(), readControl.getReadMode());

        readControl.registerKeyListener(activityListener);
    }

    /**
     * Adds five round buttons to the centre of the bottom bar, in this order: panel, setting,
     * edit, transfer, tool. Each has an image, a label and a click action.
     */
    private void initPanelButtons()
    {
        panelButton = new ToolBarImageItem(context);
        settingButton = new ToolBarImageItem(context);
        editButton = new ToolBarImageItem(context);
        transferButton = new ToolBarImageItem(context);
        toolButton = new ToolBarImageItem(context);

        // Styling shared by all five buttons: circle background, label text height, text colour
        // and the vertical gap between icon and label.
        int backgroud = AppResource.resolveResourceId(AppResource.ResType.drawable, "rd_bar_circle_bg_selector", R.drawable._30500_rd_bar_circle_bg_selector);
        int textheight = getContext().getResources().getDimensionPixelSize(AppResource.resolveResourceId(AppResource.ResType.dimen, "ux_text_height_toolbar", R.dimen.ux_text_height_toolbar));
        int textColor = AppResource.resolveResourceId(AppResource.ResType.color, "ui_color_grey_ff212121", R.color.ui_color_grey_ff212121);
        int toolbar_button_icon_text_vert_interval = getContext().getResources().getDimensionPixelSize(AppResource.resolveResourceId(AppResource.ResType.dimen, "ux_toolbar_button_icon_text_vert_interval", R.dimen.ux_toolbar_button_icon_text_vert_interval));

        panelButton.setImageResource(AppResource.resolveResourceId(AppResource.ResType.drawable, "rd_bar_panel_selector", R.drawable._30500_rd_bar_panel_selector));
        panelButton.setText(AppResource.getStringRes(readControl.getHost().getContext(), "rd_bar_panel", R.string.rd_bar_panel));

        panelButton.setRelation(RelativeLayout.CENTER_IN_PARENT);
        panelButton.setBackgroundRes(backgroud);
        panelButton.setInterval(toolbar_button_icon_text_vert_interval);

        panelButton.setTextSize(AppCore.getInstance().getDisplay().spToPx(textheight));
        panelButton.setTextColorResource(textColor);

        bottomBar.addItem(panelButton, ITB_BaseBar.TB_Position.Position_CENTER);
        panelButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Sends a usage event before opening the side panel through showPanel.
                Statistics.getInstance().trackEvent(readControl.getHost().getActivity(), "LIST_BUTTON");
                showPanel();
            }
        });

        settingButton.setImageResource(AppResource.resolveResourceId(AppResource.ResType.drawable, "rd_bar_setting_selector", R.drawable._30500_rd_bar_setting_selector));
        settingButton.setText(AppResource.getStringRes(readControl.getHost().getContext(), "rd_bar_setting", R.string.rd_bar_setting));

        settingButton.setRelation(RelativeLayout.CENTER_IN_PARENT);
        settingButton.setBackgroundRes(backgroud);
        settingButton.setInterval(toolbar_button_icon_text_vert_interval);

        settingButton.setTextSize(AppCore.getInstance().getDisplay().spToPx(textheight));
        settingButton.setTextColorResource(textColor);

        bottomBar.addItem(settingButton, ITB_BaseBar.TB_Position.Position_CENTER);
        settingButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Statistics.getInstance().trackEvent(readControl.getHost().getActivity(), "VIEW_BUTTON");
                // Opens the bottom setting popup, which holds the multi-line bar's view.
                showSettingPopup();
            }
        });

        editButton.setImageResource(AppResource.resolveResourceId(AppResource.ResType.drawable, "rd_bar_edit_selector", R.drawable._30500_rd_bar_edit_selector));
        editButton.setText(AppResource.getStringRes(readControl.getHost().getContext(), "rd_bar_edit", R.string.rd_bar_edit));

        editButton.setRelation(RelativeLayout.CENTER_IN_PARENT);
        editButton.setBackgroundRes(backgroud);
        editButton.setInterval(toolbar_button_icon_text_vert_interval);

        editButton.setTextSize(AppCore.getInstance().getDisplay().spToPx(textheight));
        editButton.setTextColorResource(textColor);

        bottomBar.addItem(editButton, ITB_BaseBar.TB_Position.Position_CENTER);
        editButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // the annotation mode: its edit bar holds the tools' buttons
                readControl.setReadMode(4);
            }
        });

        // Icon URLs for the transfer button, one normal and one red variant for each of six phone
        // and pad sizes. They stay empty unless the stored icon JSON supplies them.
        String imageSmallUrlSoft = "";
        String imageMediumUrlSoft = "";
        String imageLargeUrlSoft = "";
        String imagePadSmallSoft = "";
        String imagePadMediumSoft = "";
        String imagePadLargeSoft = "";
        String imageSmallUrlRedCode = "";
        String imageMediumUrlRedCode = "";
        String imageLargeUrlRedCode = "";
        String imagePadSmallRedCode = "";
        String imagePadMediumRedCode = "";
        String imagePadLargeRedCode = "";
        String urlSoft = "";
        String urlRedCode = "";

        String iconText = "";//自定义 "工具"的图标显示文本内容

        if (StringUtil2.isEmpty(iconText)){
            // Falls back to the tool name stored in the app-info preferences.
            iconText = AppCore.getInstance().getAppInfoPrefs().getToolName();
        }

        try
        {
            // Expected shape: an object with string keys ret, hash and msg, and a data key holding
            // JSON text. That text has iconText, iconNormalUrl and iconRedUrl, and each URL field
            // is again JSON text with six size keys.
            String iconJsonStr = AppCore.getInstance().getAppInfoPrefs().getIconJson();

            if (StringUtil2.isNotEmpty(iconJsonStr)){
                JSONObject jsonObject = (JSONObject) new JSONTokener(iconJsonStr).nextValue();
                if(jsonObject != null){
                    // getString throws JSONException when a key is missing. A response without
                    // ret, hash or msg therefore skips all parsing below and leaves every URL
                    // empty.
                    jsonObject.getString("ret");
                    jsonObject.getString("hash");
                    jsonObject.getString("msg");
                    String data = jsonObject.optString("data");
                    // data is nested as a string, so it is tokenized again. A non-object value
                    // fails the cast with ClassCastException, which the catch below handles.
                    JSONObject dataObject =(JSONObject)new JSONTokener(data).nextValue();
                    //解析自定义文字 iconText
                    String customIconText = dataObject.optString("iconText");
                    if (StringUtil2.isNotEmpty(customIconText)){
                        // A custom text is written to preferences only. The local iconText is
                        // already set, so this call keeps using the value it read earlier.
                        AppCore.getInstance().getAppInfoPrefs().setIconText(customIconText);
                    }

                    String urlImage = dataObject.optString("iconNormalUrl","");
                    JSONObject imageObject =(JSONObject)new JSONTokener(urlImage).nextValue();
                    imageSmallUrlSoft = imageObject.optString("phoneImageSmall","");
                    imageMediumUrlSoft = imageObject.optString("phoneImageMedium","");
                    imageLargeUrlSoft = imageObject.optString("phoneImageLarge","");
                    imagePadSmallSoft = imageObject.optString("padImageSmall","");
                    imagePadMediumSoft = imageObject.optString("padImageMedium","");
                    imagePadLargeSoft = imageObject.optString("padImageLarge","");

                    String urlRedCodes = dataObject.optString("iconRedUrl","");
                    JSONObject imageRedCodesObject =(JSONObject)new JSONTokener(urlRedCodes).nextValue();
                    imageSmallUrlRedCode = imageRedCodesObject.optString("phoneImageSmall","");
                    imageMediumUrlRedCode = imageRedCodesObject.optString("phoneImageMedium","");
                    imageLargeUrlRedCode = imageRedCodesObject.optString("phoneImageLarge","");
                    imagePadSmallRedCode = imageRedCodesObject.optString("padImageSmall","");
                    imagePadMediumRedCode = imageRedCodesObject.optString("padImageMedium","");
                    imagePadLargeRedCode = imageRedCodesObject.optString("padImageLarge","");

                }
            }
            // Cases 1 to 3 choose phone sizes and 4 to 6 pad sizes, as the case comments say. Any
            // other level leaves both URLs empty, so the packaged transfer icon is used.
            int sizeLevel = AppCore.getInstance().getDisplay().getIconSizeLevel();
            switch (sizeLevel){
                case 1:
                    //phone small
                    urlSoft = imageSmallUrlSoft;
                    urlRedCode = imageSmallUrlRedCode;
                    break;
                case 2:
                    //phone Medium
                    urlSoft = imageMediumUrlSoft;
                    urlRedCode = imageMediumUrlRedCode;
                    break;
                case 3:
                    //phone Large
                    urlSoft = imageLargeUrlSoft;
                    urlRedCode = imageLargeUrlRedCode;
                    break;
                case 4:
                    //pad small
                    urlSoft = imagePadSmallSoft;
                    urlRedCode = imagePadSmallRedCode;
                    break;
                case 5:
                    //pad Medium
                    urlSoft = imagePadMediumSoft;
                    urlRedCode = imagePadMediumRedCode;
                    break;
                case 6:
                    //pad Large
                    urlSoft = imagePadLargeSoft;
                    urlRedCode = imagePadLargeRedCode;
                    break;
            }
        }catch (Exception e){
            LogUtil.log("Exception","报错啦1！！！"+this.getClass()+e.getMessage());
        }

        // Remote icons are used only when both the normal and the red URL exist. If either is
        // missing, the packaged transfer selector is used.
        if (StringUtil2.isNotEmpty(urlSoft) && StringUtil2.isNotEmpty(urlRedCode)){
            transferButton.setTransferIcons(this.context,urlSoft,urlRedCode,false);
        } else {
            transferButton.setImageResource(AppResource.resolveResourceId(AppResource.ResType.drawable, "rd_bar_edit_selector", R.drawable._30500_rd_bar_transfer_selector));
        }
        // If the preferences gave no tool name, the label falls back to the rd_bar_tool string.
        if (StringUtil2.isEmpty(iconText)) iconText = AppResource.getStringRes(readControl.getHost().getContext(), "rd_bar_tool", R.string.rd_bar_tool);
        transferButton.setText(iconText);

        transferButton.setRelation(RelativeLayout.CENTER_IN_PARENT);
        // The red-code setting changes only the circle background of the transfer button. The
        // other four buttons always use the plain circle selector.
        int redBackgroud = AppCore.getInstance().getSettings().isRedCodeEnabled() ?
            AppResource.resolveResourceId(AppResource.ResType.drawable, "_30500_rd_bar_circle_bg_selector_redcode", R.drawable._30500_rd_bar_circle_bg_selector_redcode):
                AppResource.resolveResourceId(AppResource.ResType.drawable, "rd_bar_circle_bg_selector", R.drawable._30500_rd_bar_circle_bg_selector);

        transferButton.setBackgroundRes(redBackgroud);
        transferButton.setInterval(toolbar_button_icon_text_vert_interval);

        transferButton.setTextSize(AppCore.getInstance().getDisplay().spToPx(textheight));
        transferButton.setTextColorResource(textColor);

        bottomBar.addItem(transferButton, ITB_BaseBar.TB_Position.Position_CENTER);
        transferButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the bottom transfer popup, which holds the transfer bar's view.
                showTransferPanel();
            }
        });

        int tool_background = AppResource.resolveResourceId(AppResource.ResType.drawable, "rd_bar_circle_bg_selector", R.drawable._30500_rd_bar_circle_bg_selector);
        toolButton.setImageResource(AppResource.resolveResourceId(AppResource.ResType.drawable, "rd_bar_edit_selector", R.drawable._30500_rd_bar_tool_selector));
        toolButton.setText(AppResource.getStringRes(readControl.getHost().getContext(), "fx_string_sp16_rd_bar_edit", R.string.fx_string_sp16_rd_bar_edit));

        toolButton.setRelation(RelativeLayout.CENTER_IN_PARENT);
        toolButton.setBackgroundRes(tool_background);
        toolButton.setInterval(toolbar_button_icon_text_vert_interval);

        toolButton.setTextSize(AppCore.getInstance().getDisplay().spToPx(textheight));
        toolButton.setTextColorResource(textColor);

        bottomBar.addItem(toolButton, ITB_BaseBar.TB_Position.Position_CENTER);
        toolButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the bottom tool popup, which holds the tool-set bar's view.
                showToolPanel();
            }
        });
    }

    /**
     * Sets the background resource of the panel button.
     *
     * @param backgroudId
     */
    public void setPanelButtonBackground(int backgroudId)
    {
        // panelButton is created in initPanelButtons, so this works only after initToolbars.
        panelButton.setBackgroundRes(backgroudId);
    }

    /**
     * Adds the back button at the left and the more button at the right of the top bar, and a back
     * button at the left of the annotation-done bar.
     */
    private void initBackButtons()
    {
        reflowBackButton = new ToolbarItem(getContext());
        reflowBackButton.setImageResource(AppResource.resolveResourceId(AppResource.ResType.drawable, "rd_reflow_back_selecter", R.drawable._30500_rd_reflow_back_selecter));
        topBar.addItem(reflowBackButton, ITB_BaseBar.TB_Position.Position_LT);
        reflowBackButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // When the reader was opened from outside, back is sent as a broadcast for another
                // component to handle. Otherwise tools are dismissed and the document closed. The
                // inner instanceof test repeats the outer one.
                if(hostActivity != null && hostActivity instanceof RD_ReadActivity){
                    // getIsOuterOpen decides between broadcasting the back event and closing the
                    // document here.
                    if(((RD_ReadActivity) hostActivity).getIsOuterOpen()){
                        if (hostActivity != null && hostActivity instanceof RD_ReadActivity)
                        {
                            Intent intent = new Intent();
                            intent.setAction("RD_ACTIVITY_BROADCAST_ACTION_OUTEROPENEVENT");
                            hostActivity.sendBroadcast(intent);
                        }
                    }else{
                        AppCore.getInstance().getEventManager().dismissAllTools();

                        // Tools are dismissed before the close request, so nothing is left active
                        // while the document closes.
                        readControl.requestCloseDocument();
                    }
                }else{
                    AppCore.getInstance().getEventManager().dismissAllTools();

                    readControl.requestCloseDocument();
                }

            }
        });

        moreButton = new ToolbarItem(getContext());
        moreButton.setImageResource(AppResource.resolveResourceId(AppResource.ResType.drawable, "rd_bar_more_selector", R.drawable._30500_rd_bar_more_selector));
        // The more button carries a fixed action ID tag that other code can look up on the top
        // bar. Its click opens the more popup.
        moreButton.setTag(ToolbarIds.ACTION_ID_201);
        topBar.addItem(moreButton, ITB_BaseBar.TB_Position.Position_RB);
        moreButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // showMorePopup sizes and shows the more popup and then re-runs the state listener
                // for the mask.
                showMorePopup();
            }
        });

        cloudBackButton = new ToolBarImageItem(getContext());
        cloudBackButton.setImageResource(AppResource.resolveResourceId(AppResource.ResType.drawable, "cloud_back", R.drawable._30500_cloud_back));
        cloudBackButton.setBackgroundRes(AppResource.resolveResourceId(AppResource.ResType.drawable, "rd_back_background", R.drawable._30500_rd_back_background));
        annotDoneBar.addItem(cloudBackButton, ITB_BaseBar.TB_Position.Position_LT);
        // Back from the annotation-done bar: closes tools, clears the current tool and returns to
        // read mode 1.
        cloudBackButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppCore.getInstance().getEventManager().dismissAllTools();

                if (readControl.getToolManager().getCurrentTool() != null)
                {
                    readControl.getToolManager().setCurrentTool(null);
                }

                readControl.setReadMode(1);

                // If clearSelection had hidden the toolbars, refreshLayout clears that flag and
                // re-applies the mode so the mode 1 bars show again.
                if (!isToolbarsVisible())
                    refreshLayout();
            }
        });
    }

    /**
     * Builds the slide and fade animations once the top bar has a height. The first block
     * allocates empty sets. The method then returns early while the sets are already filled or the
     * layout is not yet measured, so repeated calls from the state listener do little after the
     * first success.
     */
    void initAnimations()
    {
        if (topShowAnim == null)
        {
            topShowAnim = new AnimationSet(true);
            topHideAnim = new AnimationSet(true);
            bottomShowAnim = new AnimationSet(true);
            bottomHideAnim = new AnimationSet(true);
            fadeInAnim = new AnimationSet(true);
            fadeOutAnim = new AnimationSet(true);
        }

        if (topShowAnim.getAnimations() != null && topShowAnim.getAnimations().size() > 0)
            return;

        // A height of 0 means layout has not run yet. The slide distances come from bar heights,
        // so building now would give zero-length slides that could never be rebuilt.
        if (topBarLayout.getHeight() == 0)
            return;

        // These resource ids replace the initial 100 and 101. View.setTag(int, Object) throws
        // IllegalArgumentException for keys that are not application resource ids.
        showTag = AppResource.resolveResourceId(AppResource.ResType.id, "rd_show_animation_tag", R.id.rd_show_animation_tag);
        hideTag = AppResource.resolveResourceId(AppResource.ResType.id, "rd_hide_animation_tag", R.id.rd_hide_animation_tag);

        // The top bar slides in from one bar height above. For example, with a 48 px bar it moves
        // from y -48 to 0 over 300 ms.
        TranslateAnimation taShowTop = new TranslateAnimation(0, 0, -topBarLayout.getHeight(), 0);
        taShowTop.setDuration(300L);
        topShowAnim.addAnimation(taShowTop);

        TranslateAnimation taHideTop = new TranslateAnimation(0, 0, 0, -topBarLayout.getHeight());
        taHideTop.setDuration(300L);
        topHideAnim.addAnimation(taHideTop);

        // The bottom bar slides in from one bottom-bar height below its place.
        TranslateAnimation taShowBottom = new TranslateAnimation(0, 0,  bottomBarLayout.getHeight(), 0);
        taShowBottom.setDuration(300L);
        bottomShowAnim.addAnimation(taShowBottom);

        // The bottom hide slide moves down by the top bar's height.
        TranslateAnimation taHideBottom = new TranslateAnimation(0, 0, 0, topBarLayout.getHeight());
        taHideBottom.setDuration(300L);
        bottomHideAnim.addAnimation(taHideBottom);

        // The fade sets go from alpha 0 to 1 and back over 300 ms. They are used for the mask and
        // the plugin container.
        AlphaAnimation aaFadeIn = new AlphaAnimation(0, 1);
        aaFadeIn.setDuration(300L);
        fadeInAnim.addAnimation(aaFadeIn);

        AlphaAnimation aaFadeOut = new AlphaAnimation(1, 0);
        aaFadeOut.setDuration(300L);
        fadeOutAnim.addAnimation(aaFadeOut);

        // The same AnimationSet objects are shared: top-type containers take the top slides and
        // bottom-type containers the bottom slides. The state listener finds them through these
        // tags.
        topBarLayout.setTag(showTag, topShowAnim);
        topBarLayout.setTag(hideTag, topHideAnim);
        bottomBarLayout.setTag(showTag, bottomShowAnim);
        bottomBarLayout.setTag(hideTag, bottomHideAnim);
        annotDoneLayout.setTag(showTag, topShowAnim);
        annotDoneLayout.setTag(hideTag, topHideAnim);
        editBarLayout.setTag(showTag, bottomShowAnim);
        editBarLayout.setTag(hideTag, bottomHideAnim);
        toolSetLayout.setTag(showTag, bottomShowAnim);
        toolSetLayout.setTag(hideTag, bottomHideAnim);
        annotCustomTopLayout.setTag(showTag, topShowAnim);
        annotCustomTopLayout.setTag(hideTag, topHideAnim);
        annotCustomBottomLayout.setTag(showTag, bottomShowAnim);
        annotCustomBottomLayout.setTag(hideTag, bottomHideAnim);

        maskLayout.setTag(showTag, fadeInAnim);
        maskLayout.setTag(hideTag, fadeOutAnim);
        pluginExtLayout.setTag(showTag, fadeInAnim);
        pluginExtLayout.setTag(hideTag, fadeOutAnim);
    }

    /**
     * Only the document currently shown in the reader view sets the flag. A null or different
     * document is ignored.
     */
    void markNeedRestore(DM_Document doc)
    {
        if (doc != null && doc == readControl.getReaderView().getDocument())
        {
            needRestore = true;
        }
    }

    void saveViewModeIfNeeded(DM_Document doc)
    {
        if (doc != null && doc == readControl.getReaderView().getDocument())
        {
            // save the current view mode unless a restore is pending
            if (!needRestore)
                saveViewMode();
            // Cleared in both branches, so a pending restore delays only one save and the next
            // call saves again.
            needRestore = false;
        }
    }

    /**
     * Stores the current item's mode number under group SD_LASTMODE, key mode. restoreViewMode and
     * showPanel read this value back. The method does nothing before initToolbars has created the
     * manager.
     */
    public void saveViewMode()
    {
        if (viewModeManager != null)
        {
            int mode = viewModeManager.getCurrentItem().getMode();
            AppCore.getInstance().getPreferences().setIntSetting("SD_LASTMODE", "mode", mode);
        }
    }

    /**
     * Chooses the view mode. A non-negative mode that has an item wins; otherwise the stored
     * preference decides. Example: setMode(-1) with nothing stored writes 0, then selects the last
     * item for a document whose descriptor page field is 1 or 2, and mode 1 for any other
     * document.
     */
    private void restoreViewMode(int mode)
    {
        if (mode >= 0 && viewModeManager.getItem(mode) != null)
        {
            viewModeManager.setCurrentMode(mode);
        }
        else
        {
            // -1 is the default returned when nothing is stored.
            int lastStateView = AppCore.getInstance().getPreferences().getIntSetting("SD_LASTMODE", "mode", -1);
            switch (lastStateView)
            {
            case -1:
                // no view mode saved yet
                AppCore.getInstance().getPreferences().setIntSetting("SD_LASTMODE", "mode", 0);
                if (readControl.getReaderView().getDocument() != null)
                {
                    // The descriptor's page field is compared as a file type. Values 1 and 2
                    // select the last item in the manager.
                    int fileType = readControl.getReaderView().getDocument().getFileDescriptor().page;
                    if (fileType == 1 || fileType == 2)
                    {
                        viewModeManager
                                .setCurrentMode(viewModeManager.getItemAt(viewModeManager.getCount() - 1).getMode());
                        return;
                    }
                }
                viewModeManager.setCurrentMode(1);
                break;
            case 0:
                viewModeManager.setCurrentMode(1);
                break;
            default:
                // Falls back to mode 1 whenever getItem returns null for the mode argument; only
                // otherwise is the stored mode used.
                if (viewModeManager.getItem(mode) == null)
                    viewModeManager.setCurrentMode(1);
                else
                    viewModeManager.setCurrentMode(lastStateView); // use last state view mode
                break;
            }
        }
    }

    public void addDocView(View v)
    {
        // Document views go into the dedicated container, which the state listener never hides.
        docViewLayout.addView(v);
    }

    @Override
    public RelativeLayout getRootLayout()
    {
        return (RelativeLayout) mainFrame;
    }

    @Override
    public ITB_BaseBar getBottomLeftBar()
    {
        return topBar;
    }

    @Override
    public PropertyBar getPropertyBar()
    {
        return propertyBarHolder;
    }

    @Override
    public ITB_BaseBar getTitleBar()
    {
        return bottomBar;
    }

    /**
     * Dismisses the active tool, lets the toolbars show again and re-applies the current read
     * mode.
     */
    @Override
    public void refreshLayout()
    {
        AppCore.getInstance().getEventManager().dismissTool();
        panelsDisabled = false;
        readControl.setReadMode(readControl.getReadMode());
    }

    /**
     * Sets panelsDisabled and re-applies the mode. The state listener then leaves out the mode 1
     * and mode 4 bar pairs and the plugin container until refreshLayout clears the flag.
     */
    @Override
    public void clearSelection()
    {
        panelsDisabled = true;
        readControl.setReadMode(readControl.getReadMode());
    }

    @Override
    public boolean isToolbarsVisible()
    {
        return !panelsDisabled;
    }

    /**
     * True when no object holds a lock. addContentView locks with shareReviewLayout as the key.
     */
    public boolean isUnlocked()
    {
        return lockedObjects.size() == 0;
    }

    /**
     * Locks behave as a set. Adding an object twice keeps one entry, so a single unlock releases
     * it, and unlocking an object that is not present does nothing.
     */
    public void updateLockedObject(Object obj, boolean isLocked)
    {
        if (!isLocked)
            lockedObjects.remove(obj);
        else
        {
            if (lockedObjects.contains(obj))
                return;
            lockedObjects.add(obj);
        }
    }

    @Override
    public ViewModeProvider getMenuBar()
    {
        return viewModeManager;
    }

    /**
     * Wraps the view-mode content in a PopupPanel. Its dismiss listener re-runs the state listener
     * so the mask is removed.
     */
    private void initMenuPanel(View contentView)
    {
        menuPanel = PopupPanel.create(contentView);
        menuPanel.setBackground(new ColorDrawable(0xFFFFFF));
        menuPanel.setAnimationStyle(R.style.View_Animation_LtoR);
        menuPanel.setDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                stateListener.onStateChanged(readControl.getReadMode(), readControl.getReadMode());
            }
        });
    }

    /**
     * Picks the view mode the side panel opens with. With nothing stored it uses setMode(-1),
     * which takes the default path in restoreViewMode. If a restore is pending and the stored mode
     * has an item, it uses that mode. Otherwise it uses the current item's mode, or -1 when there
     * is no current item.
     */
    @Override
    public void showPanel()
    {
        int lastStateView = AppCore.getInstance().getPreferences().getIntSetting("SD_LASTMODE", "mode", -1);
        if (lastStateView == -1)
        {
            setMode(-1);
            needRestore = false;
            return;
        }
        if (needRestore)
        {
            needRestore = false;

            lastStateView = AppCore.getInstance().getPreferences().getIntSetting("SD_LASTMODE", "mode", -1);
            if (viewModeManager.getItem(lastStateView) != null)
            {
                setMode(lastStateView);
                return;
            }
        }
        if (viewModeManager.getCurrentItem() != null)
            setMode(viewModeManager.getCurrentItem().getMode());
        else
            setMode(-1);

    }

    /**
     * Sizes the side panel, selects the view mode, and shows the panel at the frame's top-left
     * corner while the host activity is alive.
     */
    @Override
    public void setMode(int mode)
    {
        AppCore.getInstance().getEventManager().dismissAllTools();

        int mainFrameWidth = mainFrame.getWidth();
        int mainFrameHeight = mainFrame.getHeight();
        int width = mainFrameWidth;
        // On phones the panel takes part of the screen width: 33.8% when the frame is wider than
        // tall, otherwise 53.5%. Example: a 1080 px wide portrait screen gives (int)(1080 * 0.535)
        // = 577 px. On pads it takes the full frame width.
        if (!isPad)
        {
            float horionPercent = 0.338F;
            float verticalPercent = 0.535F;
            float ratio = (mainFrameWidth > mainFrameHeight) ? horionPercent : verticalPercent;
            width = (int) (AppCore.getInstance().getDisplay().getScreenWidth() * ratio);
        }

        menuPanel.setWidth(width);
        menuPanel.setHeight(mainFrameHeight);
        menuPanel.setSoftInputMode2(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        menuPanel.setSoftInputMode2(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // Cleared before restoreViewMode, so a restore marked earlier is not applied again by a
        // later showPanel.
        needRestore = false;
        restoreViewMode(mode);

//判断Acrivity是否存在，如果不存在则不弹出
        if (AppCore.getInstance().getReadModule().getHost().getActivity() != null
            && !AppCore.getInstance().getReadModule().getHost().getActivity().isFinishing()){
            menuPanel.showAtPosition(mainFrame, Gravity.LEFT | Gravity.TOP, 0, 0);
        }
        // Runs even when the panel was not shown, so the mask follows menuPanel.isShown.
        stateListener.onStateChanged(readControl.getReadMode(), readControl.getReadMode());
    }

    /**
     * Same width rule as setMode, but based on screen size rather than frame size. It runs from
     * the configuration-change handler while the panel is shown.
     */
    public void updateMenuPanelSize()
    {
        int mainFrameWidth = AppCore.getInstance().getDisplay().getScreenWidth();
        int mainFrameHeight = AppCore.getInstance().getDisplay().getScreenHeight();
        int width = mainFrameWidth;
        if (!isPad)
        {
            float horionPercent = 0.338F;
            float verticalPercent = 0.535F;
            float ratio = (mainFrameWidth > mainFrameHeight) ? horionPercent : verticalPercent;
            width = (int) (AppCore.getInstance().getDisplay().getScreenWidth() * ratio);
        }
        menuPanel.setSize(width, mainFrameHeight);
    }

    @Override
    public void hidePanel()
    {
        // Dismissing only when shown avoids a fragment dismissal for a panel that was never added.
        if (menuPanel.isShown())
            menuPanel.dismiss();
    }

    @Override
    public boolean isMenuOpen()
    {
        if (menuPanel != null)
            return menuPanel.isShown();
        return false;
    }

    @Override
    public MenuManager getPopupBar()
    {
        return tipManager;
    }

    /**
     * Focusable popup that fills the frame, so it takes key events and back presses. A non-null
     * background (here fully transparent) lets it close on outside touches.
     */
    private void initMorePopup(View customMenu)
    {
        morePopup = new PopupWindow(customMenu, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        morePopup.setBackgroundDrawable(new ColorDrawable(0xFFFFFF));
        morePopup.setAnimationStyle(R.style.View_Animation_RtoL);
        morePopup.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                stateListener.onStateChanged(readControl.getReadMode(), readControl.getReadMode());
            }
        });
    }

    @Override
    public boolean isPopupShown()
    {
        return morePopup != null && morePopup.isShowing();
    }

    /**
     * Opens the more popup at the right edge, using the same width rule as the menu panel.
     */
    @Override
    @SuppressLint("WrongConstant")
    public void showMorePopup()
    {
        Statistics.getInstance().trackEvent(AppCore.getInstance().getAppContext(), "MOREPANEL_BUTTON");

        // Tools are dismissed before the popup opens, as in every show method here.
        AppCore.getInstance().getEventManager().dismissAllTools();

        int mainFrameWidth = mainFrame.getWidth();
        int mainFrameHeight = mainFrame.getHeight();
        int width = mainFrameWidth;
        if (!isPad)
        {
            float horionPercent = 0.338F;
            float verticalPercent = 0.535F;
            float ratio = (mainFrameWidth > mainFrameHeight) ? horionPercent : verticalPercent;
            width = (int) (AppCore.getInstance().getDisplay().getScreenWidth() * ratio);
        }

        morePopup.setWidth(width);
        morePopup.setHeight(mainFrameHeight);
        morePopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        morePopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
//判断Acrivity是否存在，如果不存在则不弹出
        if (AppCore.getInstance().getReadModule().getHost().getActivity() != null
            && !AppCore.getInstance().getReadModule().getHost().getActivity().isFinishing()) {
            // Anchored at the top-right with full frame height, so the panel runs down the right
            // edge of the frame.
            morePopup.showAtLocation(mainFrame, Gravity.RIGHT | Gravity.TOP, 0, 0);
        }
        stateListener.onStateChanged(readControl.getReadMode(), readControl.getReadMode());
    }

    /**
     * Re-sizes the open more popup with the phone or pad width rule, applied to the screen size
     * after a configuration change.
     */
    void updateMorePopup()
    {
        int mainFrameWidth = AppCore.getInstance().getDisplay().getScreenWidth();
        int mainFrameHeight = AppCore.getInstance().getDisplay().getScreenHeight();
        int width = mainFrameWidth;
        if (!isPad)
        {
            float horionPercent = 0.338F;
            float verticalPercent = 0.535F;
            float ratio = (mainFrameWidth > mainFrameHeight) ? horionPercent : verticalPercent;
            width = (int) (AppCore.getInstance().getDisplay().getScreenWidth() * ratio);
        }
        morePopup.update(width, mainFrameHeight);
    }

    @Override
    public void hideMoreMenu()
    {
        if (morePopup.isShowing())
            morePopup.dismiss();
    }

    @Override
    public PropertyStyle getPropertyStyle()
    {
        return multiLineBar;
    }

    /**
     * Bottom popup with wrap-content height. On dismiss it also tells the transfer bar it closed
     * and resets it, so the next opening starts from its initial state.
     */
    private void initTransferPopup(View customMenu)
    {
        transferPopup = new PopupWindow(customMenu, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        transferPopup.setBackgroundDrawable(new ColorDrawable(0xFFFFFF));
        transferPopup.setAnimationStyle(R.style.View_Animation_BtoT);
        transferPopup.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                stateListener.onStateChanged(readControl.getReadMode(), readControl.getReadMode());
                transferBar.onDismissed();
                transferBar.reset();
            }
        });
    }

    private void initToolPopup(View customMenu)
    {
        toolPopup = new PopupWindow(customMenu, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        toolPopup.setBackgroundDrawable(new ColorDrawable(0xFFFFFF));
        toolPopup.setAnimationStyle(R.style.View_Animation_BtoT);
        toolPopup.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                stateListener.onStateChanged(readControl.getReadMode(), readControl.getReadMode());
            }
        });
    }

    private void initEditPopup(View customMenu)
    {
        editPopup = new PopupWindow(customMenu, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        editPopup.setBackgroundDrawable(new ColorDrawable(0xFFFFFF));
        editPopup.setAnimationStyle(R.style.View_Animation_BtoT);
        editPopup.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                stateListener.onStateChanged(readControl.getReadMode(), readControl.getReadMode());
            }
        });
    }

    private void initSettingPopup(View customMenu)
    {
        settingPopup = new PopupWindow(customMenu, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        settingPopup.setBackgroundDrawable(new ColorDrawable(0xFFFFFF));
        settingPopup.setAnimationStyle(R.style.View_Animation_BtoT);
        settingPopup.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                stateListener.onStateChanged(readControl.getReadMode(), readControl.getReadMode());
            }
        });
    }

    /**
     * measure(0, 0) passes UNSPECIFIED specs, which gives the bar's natural height. The popup is
     * then placed with its top at frame height minus that height, flush with the bottom. Example:
     * a 1800 px frame and a 300 px bar give y = 1500.
     */
    @SuppressLint("WrongConstant")
    void showSettingPopup()
    {
        AppCore.getInstance().getEventManager().dismissAllTools();

        multiLineBar.getView().measure(0, 0);
        int height = multiLineBar.getView().getMeasuredHeight();

        settingPopup.setWidth(mainFrame.getWidth());
        settingPopup.setHeight(height);
        settingPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        settingPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        if (AppCore.getInstance().getReadModule().getHost().getActivity() != null
            && !AppCore.getInstance().getReadModule().getHost().getActivity().isFinishing()){
            settingPopup.showAtLocation(mainFrame, Gravity.TOP, 0, mainFrame.getHeight() - height);
        }
        stateListener.onStateChanged(readControl.getReadMode(), readControl.getReadMode());
    }

    /**
     * Moves and re-sizes the open setting popup using screen size instead of frame size, keeping
     * it at the bottom.
     */
    void updateSettingPopup()
    {
        multiLineBar.getView().measure(0, 0);
        int height = multiLineBar.getView().getMeasuredHeight();

        int mainFrameWidth = AppCore.getInstance().getDisplay().getScreenWidth();
        int mainFrameHeight = AppCore.getInstance().getDisplay().getScreenHeight();
        settingPopup.update(0, (mainFrameHeight - height), mainFrameWidth, height);
    }

    /**
     * The measured height is replaced by a fixed 370 dp on pads or 310 dp on phones. The y offset
     * is the full display height, and PopupWindow's default clipping then pushes the window up so
     * it sits on the bottom edge. Example: 310 dp at density 3 is 930 px, so the popup covers the
     * lowest 930 px.
     */
    @SuppressLint("WrongConstant")
    public void showTransferPanel()
    {
        Statistics.getInstance().trackEvent(readControl.getHost().getActivity(), "TRANSFER_BUTTON");

        AppCore.getInstance().getEventManager().dismissAllTools();

        transferBar.getView().measure(0, 0);
        int height = transferBar.getView().getMeasuredHeight();

        transferPopup.setWidth(mainFrame.getWidth());
        if (AppCore.getInstance().getDisplay().isPad())
        {
            height = AppCore.getInstance().getDisplay().dpToPx(370F);
        }
        else
        {
            height = AppCore.getInstance().getDisplay().dpToPx(310F);
        }

        transferPopup.setHeight(height);


        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        int left_x = dm.widthPixels;
        int left_y = dm.heightPixels;

        transferPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        transferPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        if (AppCore.getInstance().getReadModule().getHost().getActivity() != null
            && !AppCore.getInstance().getReadModule().getHost().getActivity().isFinishing()){
            transferPopup.showAtLocation(mainFrame, Gravity.TOP, 0, left_y);
        }
        stateListener.onStateChanged(readControl.getReadMode(), readControl.getReadMode());

        // Tells the transfer bar it is visible, after the popup and the mask are shown.
        transferBar.onPopupShown();
    }

    /**
     * Re-positions the open transfer popup at the display bottom with full screen width. The
     * height is 250 dp on pads and 200 dp on phones, not the 370 or 310 dp used when the popup
     * first opens.
     */
    void updateTransferPanel()
    {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        int left_x = dm.widthPixels;
        int left_y = dm.heightPixels;

        transferBar.getView().measure(0, 0);
        int height = transferBar.getView().getMeasuredHeight();
        int mainFrameWidth = AppCore.getInstance().getDisplay().getScreenWidth();
        int mainFrameHeight = AppCore.getInstance().getDisplay().getScreenHeight();
        if (AppCore.getInstance().getDisplay().isPad())
        {
            transferPopup.update(0, left_y, mainFrameWidth, AppCore.getInstance().getDisplay().dpToPx(250F));
        }
        else
        {
            transferPopup.update(0, left_y, mainFrameWidth, AppCore.getInstance().getDisplay().dpToPx(200F));
        }
    }

    /**
     * Sends the same usage event name as the transfer panel. No height is set here, so the popup
     * keeps the WRAP_CONTENT height from initToolPopup.
     */
    @SuppressLint("WrongConstant")
    public void showToolPanel()
    {
        Statistics.getInstance().trackEvent(readControl.getHost().getActivity(), "TRANSFER_BUTTON");

        AppCore.getInstance().getEventManager().dismissAllTools();
        int height = toolSetBar.getView().getMeasuredHeight();

        toolPopup.setWidth(mainFrame.getWidth());
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        int left_x = dm.widthPixels;
        int left_y = dm.heightPixels;

        toolPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        toolPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        //判断Acrivity是否存在，如果不存在则不弹出
        if (AppCore.getInstance().getReadModule().getHost().getActivity() != null
            && !AppCore.getInstance().getReadModule().getHost().getActivity().isFinishing()){
            toolPopup.showAtLocation(mainFrame, Gravity.TOP, 0, left_y);
        }
        stateListener.onStateChanged(readControl.getReadMode(), readControl.getReadMode());

        toolSetBar.onPopupShown();
    }

    /**
     * Like updateTransferPanel, it uses 250 dp on pads and 200 dp on phones at the display bottom
     * after a configuration change.
     */
    void updateToolPanel()
    {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        int left_x = dm.widthPixels;
        int left_y = dm.heightPixels;

        toolSetBar.getView().measure(0, 0);
        int height = toolSetBar.getView().getMeasuredHeight();
        int mainFrameWidth = AppCore.getInstance().getDisplay().getScreenWidth();
        int mainFrameHeight = AppCore.getInstance().getDisplay().getScreenHeight();
        if (AppCore.getInstance().getDisplay().isPad())
        {
            toolPopup.update(0, left_y, mainFrameWidth, AppCore.getInstance().getDisplay().dpToPx(250F));
        }
        else
        {
            toolPopup.update(0, left_y, mainFrameWidth, AppCore.getInstance().getDisplay().dpToPx(200F));
        }
    }

    /**
     * Same bottom placement as the tool popup, with wrap-content height and no usage event.
     */
    @SuppressLint("WrongConstant")
    public void showEditPanel()
    {
        AppCore.getInstance().getEventManager().dismissAllTools();

        editPopup.setWidth(mainFrame.getWidth());
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        int left_y = dm.heightPixels;

        editPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        editPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        //判断Acrivity是否存在，如果不存在则不弹出
        if (AppCore.getInstance().getReadModule().getHost().getActivity() != null
            && !AppCore.getInstance().getReadModule().getHost().getActivity().isFinishing()){
            editPopup.showAtLocation(mainFrame, Gravity.TOP, 0, left_y);
        }

        stateListener.onStateChanged(readControl.getReadMode(), readControl.getReadMode());

        editToolBar.onPopupShown();
    }

    void updateEditPanel()
    {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        int left_y = dm.heightPixels;

        editToolBar.getView().measure(0, 0);
        int mainFrameWidth = AppCore.getInstance().getDisplay().getScreenWidth();
        if (AppCore.getInstance().getDisplay().isPad())
        {
            editPopup.update(0, left_y, mainFrameWidth, AppCore.getInstance().getDisplay().dpToPx(250F));
        }
        else
        {
            editPopup.update(0, left_y, mainFrameWidth, AppCore.getInstance().getDisplay().dpToPx(200F));
        }
    }

    /**
     * Each dismissal fires that popup's listener, which re-runs the state listener and removes the
     * mask once nothing is left open.
     */
    @Override
    public void dismissBottomPopups()
    {
        if (settingPopup.isShowing())
            settingPopup.dismiss();

        if (transferPopup.isShowing())
            transferPopup.dismiss();
        if (toolPopup.isShowing())
            toolPopup.dismiss();
        if (editPopup.isShowing())
            editPopup.dismiss();
    }

    @Override
    public PropertyPanel getPropertyPanel()
    {
        return propertyBarHelper;
    }


    /**
     * Counts nested hide requests. While the count is above zero, the state listener keeps the
     * mask visible. Example: two hideBars calls and one showBars call leave the count at 1 and the
     * mask on.
     */
    @Override
    public void hideBars()
    {
        suspendCount++;
        stateListener.onStateChanged(readControl.getReadMode(), readControl.getReadMode());
    }

    @Override
    public void showBars()
    {
        suspendCount--;
        // Clamped at zero, so an extra showBars cannot make the next hideBars leave the count at
        // zero with no mask.
        if (suspendCount < 0)
            suspendCount = 0;
        stateListener.onStateChanged(readControl.getReadMode(), readControl.getReadMode());
    }

    /**
     * Closes the side panel, more popup, bottom popups and property panel, then forces the hide
     * counter to zero however many hideBars calls are outstanding.
     */
    protected void dismissAllBars()
    {
        if (menuPanel.isShown())
            this.hidePanel();
        if (morePopup.isShowing())
            this.hideMoreMenu();

        // Each of these checks calls the same helper, which closes all four bottom popups at once.
        if (settingPopup.isShowing())
            this.dismissBottomPopups();
        if (transferPopup.isShowing())
            this.dismissBottomPopups();
        if (toolPopup.isShowing())
            this.dismissBottomPopups();
        if (editPopup.isShowing())
            this.dismissBottomPopups();

        if (propertyBarHelper.isPanelShowing())
            propertyBarHelper.dismissPanel();

        // showBars decrements once and re-runs the listener before the counter is forced to zero.
        // The listener is not run again after that reset.
        if (isMaskShowing())
            this.showBars();

        suspendCount = 0;
    }

    public boolean isMaskShowing()
    {
        // The mask counts as showing when it is visible or when hide requests are pending, even if
        // the listener has not run since.
        boolean maskShowing = maskLayout.getVisibility() == View.VISIBLE || (suspendCount > 0);
        return maskShowing;
    }

    /**
     * Closes the menu and all popups, clears the current annotation, then lays the view over the
     * whole frame, locks shareReviewLayout and pins the orientation. A tap on the overlay or a
     * back press unlocks it and calls restoreOrientation. The reader view must hold a document
     * here.
     */
    @Override
    public void addContentView(View contentView)
    {
        if (morePopup.isShowing())
            morePopup.dismiss();

        if (menuPanel.isShown())
            menuPanel.dismiss();

        if (settingPopup.isShowing())
            settingPopup.dismiss();
        if (transferPopup.isShowing())
            transferPopup.dismiss();
        if (toolPopup.isShowing())
            toolPopup.dismiss();
        if (editPopup.isShowing())
            editPopup.dismiss();

        if (readControl.getReaderView().getDocument().getCurrentAnnot() != null)
        {
            readControl.getReaderView().getDocument().setCurrentAnnot(null, true);
        }

        overlayView = contentView;
        // Added as the last child, so it draws above the bars and the mask as they are now.
        mainFrame.addView(overlayView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        overlayView.setVisibility(View.VISIBLE);
        updateLockedObject(shareReviewLayout, true);
        overlayView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                updateLockedObject(shareReviewLayout, false);
                restoreOrientation();
            }
        });
        // lock the current orientation while the content view is shown
        if (readControl.getReaderView().getViewState().gridSize == 0)
        {
            if (AppCore.getInstance().getDisplay().isLandscape())
            {
                // Up to API 8 only the fixed landscape and portrait constants exist. Later levels
                // allow both sensor directions of the same orientation.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
                    readControl.getHost().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                else
                    readControl.getHost().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            else
            {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
                    readControl.getHost().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else
                    readControl.getHost().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }

    }

    /**
     * Hides the overlay, which stays in the frame, and sets the requested orientation from
     * gridSize: 0 lets the user choose, 1 asks for portrait, 2 asks for landscape, and other
     * values leave it unchanged.
     */
    public void restoreOrientation()
    {
        if (overlayView != null && overlayView.isShown())
        {
            overlayView.setVisibility(View.GONE);
        }

        switch (readControl.getReaderView().getViewState().gridSize)
        {
        case 0:
            readControl.getHost().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            break;
        case 1:
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
                readControl.getHost().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                readControl.getHost().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            break;
        case 2:
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
                readControl.getHost().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            else
                readControl.getHost().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            break;
        default:
            break;
        }
    }

    @Override
    public boolean isBarsVisible()
    {
        // Reports the overlay's visibility. It is false before any addContentView.
        if (overlayView != null)
            return overlayView.isShown();
        return false;
    }

    @Override
    public ViewGroup getContentView()
    {
        return mainFrame;
    }

    @Override
    public boolean isEditBarShown()
    {
        // False before the constructor has found the container, and otherwise false while the
        // state listener keeps the edit bar hidden.
        if (editBarLayout == null)
            return false;
        return editBarLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public ITB_BaseBar getStatusBar()
    {
        return editBar;
    }

    @Override
    public ITB_BaseBar getNavBar()
    {
        return toolSetBottomBar;
    }

    @Override
    public ITB_BaseBar getToolBar()
    {
        return annotDoneBar;
    }

    @Override
    public PropertyBarHelper getBarSettings()
    {
        return propertyBarMgr;
    }

    @Override
    public ViewGroup getTopContainer()
    {
        return shareReviewLayout;
    }

    @Override
    public ViewGroup getBottomContainer()
    {
        return pluginExtLayout;
    }

    @Override
    public ITB_BaseBar getTopBar()
    {
        return annotCustomTopBar;
    }

    @Override
    public ITB_BaseBar getBottomBar()
    {
        return annotCustomBottomBar;
    }

    @Override
    public Activity getActivity()
    {
        return hostActivity;
    }

    public void setActivity(Activity activity)
    {
        // The back button's outer-open check and showDocInfo depend on this activity, which stays
        // null until set.
        hostActivity = activity;
    }

    public void setAllowOrientation(boolean allowOrientation)
    {
        this.allowOrientation = allowOrientation;
    }

    public boolean isAllowOrientation()
    {
        return allowOrientation;
    }

    @Override
    public Context getContext()
    {
        return context;
    }

    /**
     * Uses the tool's first display icon, or a fallback detail drawable when the tool lists none.
     */
    int getDisplayIconRes(Tool tool)
    {
        int resID = 0;
        ArrayList<Integer> iconRes = tool.getDisplayIcons();
        if (iconRes != null && iconRes.size() > 0)
        {
            resID = iconRes.get(0);
        }
        else
        {
            resID = AppResource.resolveResourceId(AppResource.ResType.id, "fx_item_detail", R.drawable._30500_fx_item_detail);
        }
        return resID;
    }

    /**
     * Returns the tool's name when AppUtil.isEmpty accepts it, and an empty string otherwise. The
     * state listener hides the name background for that empty result.
     */
    String getDisplayNameText(Tool tool)
    {
        if (!AppUtil.isEmpty(tool.getDisplayName()))
        {
            return tool.getDisplayName();
        }
        else
        {
            return "";
        }
    }
    void onDocumentClosing(DM_Document doc)
    {
        // nothing to do
    }

    @Override
    public ITB_BaseBar getTopToolbar()
    {
        return topBar;
    }

    @Override
    public MorePanel getMorePanel()
    {
        // Created on first request and reused afterwards.
        if (morePanel == null)
            morePanel = new MorePanel(getContext());
        return morePanel;
    }

    public DocView getDocViewer()
    {
        return readControl.getReaderView();
    }

    /** the side panel's tabs (bookmarks, outline, annotations, attachments) are its view modes */
    @Override
    public PanelManager getPanelManager()
    {
        // The side panel's tabs are the view modes, so the view mode manager also serves as the
        // panel manager.
        return viewModeManager;
    }

    /** shows the side panel at the tab of that type */
    @Override
    public void openPanel(int panelType)
    {
        // The panel type is passed to setMode as a view mode. restoreViewMode uses it only when it
        // is non-negative and has an item; otherwise the stored mode decides.
        setMode(panelType);
    }

    /** leaves tools, panels and popups: back to plain reading */
    @Override
    public void exitAllModes()
    {
        // Closes the popups and the panel, deactivates any active tool, then sets read mode 1.
        // hidePanel after dismissAllBars does nothing when the panel is already closed.
        dismissAllBars();
        hidePanel();
        if (readControl.getToolManager().getActiveTool() != null)
            readControl.getToolManager().activateTool(null);
        readControl.setReadMode(1);
    }

    @Override
    public void showDocInfo()
    {
        DM_Document doc = readControl.getReaderView().getDocument();
        // Returns silently without a document or host activity, since the dialog needs both.
        if (doc == null || getActivity() == null)
            return;
        DM_Document.DocumentInfo info = doc.getDocumentInfo();
        String path = doc.getDisplayFilePath();
        StringBuilder text = new StringBuilder();
        text.append(AppResource.getAppStringRes("rd_docinfo_file", R.string.rd_docinfo_file)).append(": ").append(doc.getDisplayFileName()).append('\n');
        text.append(AppResource.getAppStringRes("rd_docinfo_path", R.string.rd_docinfo_path)).append(": ").append(path).append('\n');
        // Size in bytes from File.length, which is 0 when the display path names no readable file.
        text.append(AppResource.getAppStringRes("rd_docinfo_size", R.string.rd_docinfo_size)).append(": ").append(new java.io.File(path).length()).append('\n');
        text.append(AppResource.getAppStringRes("rd_docinfo_pages", R.string.rd_docinfo_pages)).append(": ").append(doc.getPageCount()).append('\n');
        // Author, subject and dates appear only when the document gives an info object. A null
        // author or subject prints as empty.
        if (info != null)
        {
            text.append(AppResource.getAppStringRes("rd_docinfo_author", R.string.rd_docinfo_author)).append(": ").append(info.author == null ? "" : info.author).append('\n');
            text.append(AppResource.getAppStringRes("rd_docinfo_subject", R.string.rd_docinfo_subject)).append(": ").append(info.subject == null ? "" : info.subject).append('\n');
            text.append(AppResource.getAppStringRes("rd_docinfo_created", R.string.rd_docinfo_created)).append(": ").append(info.creationDate).append('\n');
            text.append(AppResource.getAppStringRes("rd_docinfo_modified", R.string.rd_docinfo_modified)).append(": ").append(info.modDate);
        }
        new android.app.AlertDialog.Builder(getActivity())
                .setTitle(AppResource.getAppStringRes("rd_docinfo_title", R.string.rd_docinfo_title))
                .setMessage(text.toString())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void releaseBars()
    {
        if (transferBar != null)
            transferBar.release();
        if (toolSetBar != null)
            toolSetBar.release();
        if (editToolBar != null)
            editToolBar.release();
    }

    private Context context;
    private MorePanel morePanel;
    private boolean isPad;
    /**
     * Both are overwritten with resource ids in initAnimations before any tag is set with them.
     */
    private int showTag = 100;
    private int hideTag = 101;
    private AnimationSet topShowAnim;
    private AnimationSet topHideAnim;
    private AnimationSet bottomShowAnim;
    private AnimationSet bottomHideAnim;
    private AnimationSet fadeInAnim;
    private AnimationSet fadeOutAnim;
    /**
     * Starts true, so the first saveViewModeIfNeeded for the shown document skips saving, and the
     * first showPanel with a stored mode opens at that mode.
     */
    private boolean needRestore = true;
    /**
     * Number of hideBars calls not yet matched by showBars. It never goes below zero and is reset
     * by dismissAllBars.
     */
    private int suspendCount;

    private ViewGroup mainFrame;
    private ViewGroup adLayout;
    private ViewGroup docViewLayout;
    private ViewGroup topBarLayout;
    private ViewGroup bottomBarLayout;
    private ViewGroup editBarLayout;
    private ViewGroup annotDoneLayout;
    private ViewGroup toolSetLayout;
    private ViewGroup toolSetBgLayout;
    private ViewGroup annotCustomTopLayout;
    private ViewGroup annotCustomBottomLayout;
    private ViewGroup shareReviewLayout;
    private ViewGroup pluginExtLayout;
    private ViewGroup maskLayout;
    private ImageView toolIcon;
    private TextView toolNameText;
    private ArrayList<View> barViews;
    private View overlayView;
    /**
     * Set by clearSelection and cleared by refreshLayout. While set, the mode 1 and mode 4 bars
     * and the plugin container stay hidden.
     */
    private boolean panelsDisabled;

    private boolean allowOrientation = true;

    /**
     * Objects that hold a lock. isUnlocked is true only when this list is empty.
     */
    private ArrayList<Object> lockedObjects = new ArrayList<Object>();

    private TB_DefaultBar topBar;
    private TB_DefaultBar bottomBar;
    private TB_DefaultBar annotDoneBar;
    private TB_DefaultBar editBar;
    private TB_DefaultBar toolSetBottomBar;
    private TB_DefaultBar annotCustomTopBar;
    private TB_DefaultBar annotCustomBottomBar;

    private PopupPanel menuPanel;
    private PopupWindow morePopup;
    private PopupWindow settingPopup;
    private PopupWindow transferPopup;
    private PopupWindow toolPopup;
    private PopupWindow editPopup;
    private Activity hostActivity;

    private MenuPanelView tipManager;
    private ML_MultiLineBar multiLineBar;
    private ML_TransferToolBar transferBar;
    private ML_ToolToolBar toolSetBar;
    private ML_EditToolBar editToolBar;
    private PropertyPanelImp propertyBarHelper;
    private PropertyBar propertyBarHolder;
    private PropertyBarImp propertyBarMgr;

    /**
     * Central refresh for the frame. It enables the edit button by canAddAnnot, works out which
     * containers the new mode needs, hides visible ones that are not needed, shows needed ones
     * that are hidden with their tagged animations, and finally shows or hides the mask.
     */
    private ReadStateListener stateListener = new ReadStateListener()
    {
        @Override
        public void onStateChanged(int oldState, int newState)
        {
            initAnimations();

            DM_Document doc = readControl.getReaderView().getDocument();
            if (doc != null && doc.canAddAnnot())
            {
                editButton.setEnable(true);
            }
            else
            {
                editButton.setEnable(false);
            }

            ArrayList<View> viewsNeedShow = new ArrayList<View>();
            ArrayList<View> shownViews = new ArrayList<View>();
            // Snapshot of the containers visible before this change, used to skip those that stay
            // visible so they do not animate again.
            for (View view : barViews)
            {
                if (view.getVisibility() == View.VISIBLE)
                    shownViews.add(view);
            }

            switch (newState)
            {
            // Read mode 1 shows the top and bottom bars unless clearSelection has hidden the
            // toolbars.
            case 1:
                if (isToolbarsVisible())
                {
                    viewsNeedShow.add(topBarLayout);
                    viewsNeedShow.add(bottomBarLayout);
                }
                break;
            // Read mode 4 shows the annotation-done bar and the edit bar under the same condition.
            case 4:
                if (isToolbarsVisible())
                {
                    viewsNeedShow.add(annotDoneLayout);
                    viewsNeedShow.add(editBarLayout);
                }
                break;
            // For read mode 6, the tool named SignatureTool uses the custom top and bottom
            // containers. Any other tool gets the annotation-done bar and tool-set bar, with the
            // tool's icon and name filled in below.
            case 6:

                if (!"SignatureTool".equals(readControl.getToolManager().getCurrentTool().getName()))
                {
                    toolSetBgLayout.setVisibility(View.VISIBLE);
                    viewsNeedShow.add(annotDoneLayout);
                    viewsNeedShow.add(toolSetLayout);
                }
                else
                {
                    toolSetBgLayout.setVisibility(View.INVISIBLE);
                    viewsNeedShow.add(annotCustomTopLayout);
                    viewsNeedShow.add(annotCustomBottomLayout);
                }

                toolIcon.setImageResource(getDisplayIconRes(readControl.getToolManager().getCurrentTool()));
                String toolNameStr = getDisplayNameText(readControl.getToolManager().getCurrentTool());
                toolNameText.setText(toolNameStr);
                // This check overrides the background visibility set above: the name background
                // shows exactly when the tool name is non-empty.
                if (!AppUtil.isEmpty(toolNameStr))
                    toolSetBgLayout.setVisibility(View.VISIBLE);
                else
                    toolSetBgLayout.setVisibility(View.INVISIBLE);
                break;
            // Read mode 9 uses the custom top and bottom containers and hides the name background.
            case 9:
                toolSetBgLayout.setVisibility(View.INVISIBLE);
                viewsNeedShow.add(annotCustomTopLayout);
                viewsNeedShow.add(annotCustomBottomLayout);
                break;
            // Any other mode needs no containers, so every currently visible bar container is
            // hidden below.
            default:
                break;
            }

            // The plugin container joins the visible set only in modes 1 and 4, and only when at
            // least one of its children is both visible and enabled.
            if ((newState == 1 || newState == 4) && isToolbarsVisible())
            {
                for (int i = 0; i < pluginExtLayout.getChildCount(); i++)
                {
                    View extView = pluginExtLayout.getChildAt(i);
                    if (extView.getVisibility() == View.VISIBLE && extView.isEnabled())
                    {
                        viewsNeedShow.add(pluginExtLayout);
                        break;
                    }
                }
            }

            for (View view : shownViews)
            {
                // same view mode
                if (viewsNeedShow.contains(view))
                    continue;

                // The hide animation plays only when the mode did not change, for example when
                // clearSelection hides bars in place. On a mode switch, the old bars disappear at
                // once.
                if (newState == oldState && view.getTag(hideTag) != null)
                    view.startAnimation((AnimationSet) view.getTag(hideTag));
                view.setVisibility(View.INVISIBLE);
            }

            for (View view : viewsNeedShow)
            {
                // same view mode
                if (shownViews.contains(view))
                    continue;

                // Every newly shown container plays its show animation, if one is tagged.
                if (view.getTag(showTag) != null)
                    view.startAnimation((Animation) view.getTag(showTag));
                view.setVisibility(View.VISIBLE);
            }

            // The mask is needed while any popup or the side panel is open, or while hide requests
            // are pending.
            if (menuPanel.isShown() || morePopup.isShowing() || settingPopup.isShowing() || transferPopup.isShowing()
                || toolPopup.isShowing() || editPopup.isShowing() || suspendCount > 0)
            {
                if (maskLayout.getVisibility() != View.VISIBLE)
                {
                    // Removed and added again so it becomes the last child and draws above the
                    // bars and any overlay added earlier.
                    mainFrame.removeView(maskLayout);
                    mainFrame.addView(maskLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    maskLayout.setVisibility(View.VISIBLE);
                    if (maskLayout.getTag(showTag) != null)
                        maskLayout.startAnimation((AnimationSet) maskLayout.getTag(showTag));
                }
            }
            else
            {
                // Hidden only when not already GONE, so repeated refreshes do not replay the
                // fade-out.
                if (maskLayout.getVisibility() != View.GONE)
                {
                    maskLayout.setVisibility(View.GONE);

                    if (maskLayout.getTag(hideTag) != null)
                        maskLayout.startAnimation((AnimationSet) maskLayout.getTag(hideTag));
                }
            }
        }
    };
    /**
     * Resizes open popups on configuration changes and handles the back key.
     */
    ActivityListener activityListener = new DefaultActivityListener()
    {
        @Override
        public void onConfigurationChanged(Activity activity, Configuration newConfig)
        {
            // Each open popup is re-sized for the new configuration; closed popups are left alone
            // until their next show.
            if (menuPanel.isShown())
                updateMenuPanelSize();
            if (morePopup.isShowing())
                updateMorePopup();
            if (settingPopup.isShowing())
                updateSettingPopup();
            if (transferPopup.isShowing())
                updateTransferPanel();
            if (toolPopup.isShowing())
                updateToolPanel();
            if (editPopup.isShowing())
                updateEditPanel();
        }

        @Override
        public void onKeyboardChange(boolean showing, int keyboardHeight)
        {
        }

        // Back first closes a visible overlay, then leaves read mode 4 for mode 1. In other cases
        // it returns false so other handlers can process the key.
        @Override
        public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event)
        {
            if (keyCode == KeyEvent.KEYCODE_BACK)
            {
                if (overlayView != null && overlayView.isShown())
                {
                    updateLockedObject(shareReviewLayout, false);
                    restoreOrientation();
                    return true;
                }
                else if (readControl.getReadMode() == 4)
                {
                    readControl.setReadMode(1);
                    return true;
                }
            }
            return false;
        }
    };
    private ReaderCore readControl;
    ITB_BaseItem reflowBackButton;
    private ViewModeManager viewModeManager;
    ToolBarImageItem panelButton = null, settingButton = null, editButton = null;
    /**
     * Public, unlike the other buttons. It is created in initPanelButtons and stays null until
     * initToolbars runs.
     */
    public ToolBarImageItem transferButton = null;
    ToolBarImageItem toolButton = null;
    ToolbarItem moreButton = null;
    ToolBarImageItem cloudBackButton = null;
}
