/*
 * Shows a dialog in which the user asks for more rights on a document and sends that request to a
 * web service. The constructor builds the title bar in a pad or phone variant, inflates the
 * content form and wires its listeners. The send button turns the checked options into a bit mask
 * and, on a worker thread, requests a query built from docId, that mask, the encoded message, a
 * fixed type and the notice flag, then reports the reply by toast. The close item, the send button
 * and the back key all signal the SignalLatch passed in, so a waiting caller learns that the
 * dialog is finished.
 */
package com.ralderia.module.connectpdf.cpdfdrm;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.task.SignalLatch;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.HttpRequestUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.util.TextBuilder;
import com.ralderia.doc.Tool;
import com.ralderia.module.connectpdf.CTP_ToolHandler;
import com.ralderia.module.connectpdf.ServiceConfig;
import com.ralderia.view.dialog.base.BaseSelectView;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.ITB_BaseItem;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.ralderia.view.toolbar.imp.TB_PadBar;
import com.ralderia.view.toolbar.imp.TB_PhoneBar;
import com.readdle.PDFExpert5.R;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Fills the title and content containers of BaseSelectView with its own views. Because outside
 * touches are switched off, the dialog ends only through close, send or back.
 */
public class RequestPermissionDialog extends BaseSelectView
{
    private Context context;
    private View dialogView;
    private ITB_BaseBar toolBar;
    private LinearLayout titleContainer;
    private LinearLayout contentContainer;
    private ITB_BaseItem closeItem;
    private ITB_BaseItem titleItem;
    private View titleLine;
    private RelativeLayout contentLayout;
    private TextView homepageLink;
    private EditText messageEdit;
    private CheckBox readCheckBox;
    private CheckBox editCheckBox;
    private CheckBox printCheckBox;
    private CheckBox copyCheckBox;
    private CheckBox sendNoticeCheckBox;
    private View sendRequestButton;
    /**
     * Read once in the constructor; every layout and resource choice below branches on it.
     */
    private boolean isPad;
    /**
     * Sent first in the request query, ahead of every named field.
     */
    private String docId;
    /**
     * Signalled when the dialog finishes, whether by close, send or the back key.
     */
    private SignalLatch callback;

    public RequestPermissionDialog(Context context, String docId, String docPath, SignalLatch callback)
    {
        super(context);
        this.context = context;
        this.isPad = AppCore.getInstance().getDisplay().isPad();
        // The containers below and init both look up their views in this frame, so it must be
        // fetched first.
        this.dialogView = getDialogView();
        this.titleContainer = (LinearLayout) dialogView.findViewById(R.id.dlg_top_title);
        this.contentContainer = (LinearLayout) dialogView.findViewById(R.id.dlg_contentview);
        this.docId = docId;
        // init runs before docPath is set. This works because the homepage listener reads docPath
        // only when it is clicked, after the constructor has returned.
        init();
        this.docPath = docPath;
        this.callback = callback;
        // Without this an outside touch would close the dialog without reaching any path that
        // signals callback.
        setCanceledOnTouchOutside(false);
    }

    private final float titleTextSize = 18;
    private String docPath;

    public void init()
    {
        titleLine = dialogView.findViewById(R.id.dlg_top_title_line_blue);
        // Hidden by default; initTitleBar shows it again only on pads.
        titleLine.setVisibility(View.GONE);
        // Pads get a shadowed window background; phones keep the base window look.
        if (isPad)
            getWindow().setBackgroundDrawableResource(
                    AppResource.resolveResourceId(AppResource.R2.drawable, "_9_30700_rms_dialog_bg_shadow", R.drawable._9_30700_rms_dialog_bg_shadow));
        initTitleBar();
        initContent();
        bindListeners();
        setButton(0L);
    }

    private void initTitleBar()
    {
        if (isPad)
            toolBar = new TB_PadBar(context);
        else
            toolBar = new TB_PhoneBar(context);
        applyTitleBackground(toolBar);
        closeItem = new ToolbarItem(context);
        titleItem = new ToolbarItem(context);
        titleItem.setText(AppResource.getAppStringRes("cpdf_drm_request_permission_title", R.string.cpdf_drm_request_permission_title));
        titleItem.setTextSize(titleTextSize);
        if (isPad)
        {
            closeItem.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_50000_panel_topbar_close_blue_selector",
                    R.drawable._50000_panel_topbar_close_blue_selector));
            titleItem.setTextColor(AppResource.getColor2("ui_color_blue_ff179cd8", R.color.ui_color_blue_ff179cd8));
        }
        else
        {
            closeItem.setImageResource(AppResource
                    .resolveResourceId(AppResource.R2.drawable, "_30500_panel_topbar_close_selector", R.drawable._30500_panel_topbar_close_selector));
            titleItem.setTextColor(AppResource.getColor2("ui_color_white", R.color.ui_color_white));
        }

        // Both items go into the left-top slot, with the close item added first.
        toolBar.addItem(closeItem, ITB_BaseBar.TB_Position.Position_LT);
        toolBar.addItem(titleItem, ITB_BaseBar.TB_Position.Position_LT);

        // Clears the base class's title area so that only this bar remains in it.
        titleContainer.removeAllViews();
        titleContainer.addView(toolBar.getContentView());
        if (isPad)
            titleLine.setVisibility(View.VISIBLE);
    }

    private void applyTitleBackground(ITB_BaseBar toolbar)
    {
        if (isPad)
        {
            toolbar.setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.drawable, "dlg_title_bg_circle_corner_white",
                    R.drawable._30500_dlg_title_bg_circle_corner_white));
        }
        else
        {
            // Phones pass a color resource id as the background, which gives a flat blue bar
            // instead of the pad's rounded drawable.
            int cor = AppResource.resolveResourceId(AppResource.R2.color, "ui_color_blue_ff179cd8", R.color.ui_color_blue_ff179cd8);
            toolbar.setBackgroundResource(cor);
        }

    }

    private void initContent()
    {
        // Inflated with no parent; it is attached to contentContainer at the end of this method.
        contentLayout = (RelativeLayout) android.view.View.inflate(AppCore.getInstance().getAppContext(),
                AppResource.resolveResourceId(AppResource.R2.layout, "_50000_cpdfdrm_request_permmission_dailog_layout",
                        R.layout._50000_cpdfdrm_request_permmission_dailog_layout), null);
        ScrollView scrollView = (ScrollView) contentLayout.findViewById(AppResource.resolveResourceId(AppResource.R2.id,
                "cpdfdrm_request_perm_scrollview", R.id.cpdfdrm_request_perm_scrollview));
        homepageLink = (TextView) contentLayout.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "cpdfdrm_request_perm_show_homepage",
                R.id.cpdfdrm_request_perm_show_homepage));
        messageEdit = (EditText) contentLayout.findViewById(AppResource.resolveResourceId(AppResource.R2.id,
                "cpdfdrm_request_permission_edittext", R.id.cpdfdrm_request_permission_edittext));
        readCheckBox = (CheckBox) contentLayout.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "cpdfdrm_request_permission_read",
                R.id.cpdfdrm_request_permission_read));
        editCheckBox = (CheckBox) contentLayout.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "cpdfdrm_request_permission_edit",
                R.id.cpdfdrm_request_permission_edit));
        printCheckBox = (CheckBox) contentLayout.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "cpdfdrm_request_permission_print",
                R.id.cpdfdrm_request_permission_print));
        copyCheckBox = (CheckBox) contentLayout.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "cpdfdrm_request_permission_copy",
                R.id.cpdfdrm_request_permission_copy));
        sendNoticeCheckBox = (CheckBox) contentLayout.findViewById(AppResource.resolveResourceId(AppResource.R2.id,
                "cpdfdrm_request_permission_send_notice", R.id.cpdfdrm_request_permission_send_notice));
        sendRequestButton = contentLayout.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "cpdfdrm_request_permission_send_request",
                R.id.cpdfdrm_request_permission_send_request));
        
        SpannableString spanStr = new SpannableString(AppResource.getAppStringRes("cpdfdrm_request_permission_show_homepage", R.string.cpdfdrm_request_permission_show_homepage) );
        // The span runs from 0 to the full length, so the whole label is drawn in link blue.
        spanStr.setSpan(
                new ForegroundColorSpan(AppCore.getInstance().getAppContext().getResources().getColor(AppResource.resolveResourceId(AppResource.R2.color, "ui_color_blue_ff3399ff", R.color.ui_color_blue_ff3399ff))),
                0, spanStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        homepageLink.setText(spanStr);
        // setFlags replaces the paint flags with underline alone, which together with the color
        // makes the label look like a link.
        homepageLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // On pads the scroll content stretches to the viewport height; on phones it keeps its
        // natural height.
        scrollView.setFillViewport(isPad);
        // Caps the message box at three fifths of the shorter screen side, using integer math: on
        // a 1080 x 1920 screen that is 1080 * 3 / 5 = 648 px.
        messageEdit.setMaxHeight(Math.min(AppCore.getInstance().getDisplay().getScreenWidth(), AppCore.getInstance().getDisplay().getScreenHeight()) * 3 / 5);
        // Read is always part of the request and cannot be unchecked; getPermissionFlags adds no
        // bit for it.
        readCheckBox.setChecked(true);
        readCheckBox.setEnabled(false);

        // Let the message box scroll its own text while it is being touched
        messageEdit.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent m)
            {
                // ACTION_UP gives touch handling back to the scroll view; every other action keeps
                // the scroll view from intercepting.
                if (m.getAction() == MotionEvent.ACTION_UP)
                    scrollView.requestDisallowInterceptTouchEvent(false);
                else
                    scrollView.requestDisallowInterceptTouchEvent(true);
                // Returning false leaves the event to the EditText's own handling, so typing and
                // cursor moves still work.
                return false;
            }
        });

        // Replaces the base content with the inflated form.
        contentContainer.removeAllViews();
        contentContainer.addView(contentLayout);
    }

    private void bindListeners()
    {
        closeItem.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismissAndCallback();
            }
        });
        homepageLink.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Ignores rapid repeat taps so the homepage is not opened twice.
                if (AppUtil.isRepeatedClick())
                    return;
                // The tool is looked up by name at click time, and nothing happens if no such tool
                // is registered.
                Tool tool = AppCore.getInstance()
                        .getReadModule()
                        .getToolManager()
                        .getTool("ConnectPdfTool");
                if (tool != null)
                    ((CTP_ToolHandler) tool).showHomepage(docPath);
            }
        });
        sendRequestButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The request runs in the background, so the dialog closes and signals right away;
                // the outcome shows up later as a toast.
                requestPermission();
                dismissAndCallback();
            }
        });
        setOnKeyListener(new android.content.DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    // Returning false lets the dialog handle the back key as usual after the latch
                    // is signalled.
                    callback.signal();
                }
                return false;
            }
        });
    }

    private void requestPermission()
    {
        // HttpRequestUtil.request returns the reply directly, so the whole exchange runs on the
        // app's thread manager and not on the thread that handled the click.
        AppCore.getInstance().getThreadManager().execute(new Runnable()
        {
            @Override
            public void run()
            {
                TextBuilder sb = new TextBuilder();
                // The query comes out like abc&permission=1320&message=hi+there&type=4&notice=1
                // for docId abc, only edit checked, the message "hi there" and notice checked.
                sb.append(docId);
                sb.append("&permission=").appendInt(getPermissionFlags());
                String msg = messageEdit.getText().toString();
                try
                {
                    // URLEncoder turns spaces into + and escapes & and =, so the message cannot
                    // break the query apart. Every Java platform supports UTF-8, so the catch,
                    // which would send the raw text, is not expected to run.
                    msg = java.net.URLEncoder.encode(msg, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {

                }
                sb.append("&message=").append(msg);
                sb.append("&type=4");
                // The notice flag is 1 when sendNoticeCheckBox is checked, otherwise 0.
                sb.append("&notice=").appendInt(sendNoticeCheckBox.isChecked() ? 1 : 0);
                // docId sits directly after the configured service URL with no key of its own.
                String url = ServiceConfig.getInstance().getUrl("fcp_request_permission") + sb;
                String response = HttpRequestUtil.request("fcp_request_permission", url, null);
                // An empty reply counts as failure; it still reaches the event log below.
                if (AppUtil.isEmpty(response))
                {
                    AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("cpdf_drm_request_permission_failed", R.string.cpdf_drm_request_permission_failed));
                }
                else
                {
                    try
                    {
                        // A reply whose top value is not a JSON object fails the cast and lands in
                        // the catch as a failure.
                        JSONObject json = (JSONObject) new JSONTokener(response).nextValue();
                        // A missing or null ret gives the failure toast and returns before the
                        // event log, so this case is never logged.
                        if (json.isNull("ret"))
                        {
                            AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("cpdf_drm_request_permission_failed", R.string.cpdf_drm_request_permission_failed));
                            return;
                        }
                        int ret = json.getInt("ret");
                        // Only ret 0 shows the success toast. Any other value shows nothing, but
                        // the request is still logged.
                        if (ret == 0)
                        {
                            AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("cpdf_drm_request_permission_success", R.string.cpdf_drm_request_permission_success));
                        }
                    }
                    catch (Exception e)
                    {
                        // Any parsing or type error ends here with a log line and the failure
                        // toast.
                        LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                        AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("cpdf_drm_request_permission_failed", R.string.cpdf_drm_request_permission_failed));
                    }
                }
                // The logged URL includes the encoded message text.
                AppLog.logEvent("_cpdf_requestPerm", url);
            }
        });
    }

    // Permission bits requested for the checked options
    private int getPermissionFlags()
    {
        // The bit groups do not overlap, so OR works like addition. Edit alone gives 0x528 = 1320;
        // edit and print give 0xD2C = 3372; all three give 0xF3C = 3900; no options give 0.
        int permission = 0;
        if (editCheckBox.isChecked())
            permission |= (0x0008 | 0x0020 | 0x0100 | 0x0400);
        if (printCheckBox.isChecked())
            permission |= (0x0004 | 0x0800);
        if (copyCheckBox.isChecked())
            permission |= (0x0010 | 0x0200);
        return permission;
    }

    private void dismissAndCallback()
    {
        // Dismisses first, then signals, so a caller woken by the latch finds the dialog already
        // closed.
        dismiss();
        callback.signal();
    }
}
