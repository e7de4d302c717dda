/*
 * Shows a dialog for registering a new document version. It has a title bar with a close button,
 * the open document's name with a collapsible block showing its current version and tag, and
 * fields for a tag and a description. The constructor reads the theme and the passed version and
 * tag before setupViews() builds the toolbar, inflates the content and attaches listeners, so
 * those values must be set first. Pressing send dismisses the dialog and hands the entered text to
 * the VersionCallback as a VersionInfo.
 */
package com.ralderia.module.connectpdf;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.view.dialog.base.BaseSelectView;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.ITB_BaseItem;
import com.ralderia.view.toolbar.imp.TB_ClassicBar;
import com.ralderia.view.toolbar.imp.TB_DefaultBar;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;

public class RegisterNewVersionDialog extends BaseSelectView {
    private Context context;
    private View rootView;
    private LinearLayout titleContainer;
    private LinearLayout contentContainer;
    private RelativeLayout contentView;
    private ITB_BaseBar toolBar;
    private ITB_BaseItem closeButton;
    private ITB_BaseItem versionItem;
    private View sendButton;
    private ImageView showInfoButton;
    private View docInfoLayout;
    private EditText tagEdit;
    private EditText descriptionEdit;
    private VersionCallback listener;
    private View blueTitleLine;
    /**
     * Shown when the constructor receives no String version.
     */
    private String currentVersion = "0001";
    private String currentTag = "";
    /**
     * Read once in the constructor, and every later view choice branches on it, so a theme change
     * only shows in a newly built dialog.
     */
    private boolean isBlueTheme;
    private final float textSize = 18.0F;

    public RegisterNewVersionDialog(Context context, Object docVersion, Object tag, VersionCallback listener) {
        super(context);
        this.context = context;
        isBlueTheme = AppCore.getInstance().getDisplay().isBlueThemeEnabled();
        // The title and content containers come from the base dialog's root layout and are
        // refilled by setupToolBar() and setupContentView().
        rootView = getContentRoot();
        titleContainer = (LinearLayout)this.rootView.findViewById(R.id.dlg_top_title);
        contentContainer = (LinearLayout)this.rootView.findViewById(R.id.dlg_contentview);
        this.listener = listener;
        // Only String arguments replace the defaults. Any other object, including null, keeps
        // "0001" and an empty tag.
        if (docVersion instanceof String) {
            currentVersion = (String) docVersion;
        }

        if (tag instanceof String) {
            currentTag = (String) tag;
        }

        setupViews();
        // A touch outside the dialog does not dismiss it.
        setCanceledOnTouchOutside(false);
    }

    private void setupViews() {
        blueTitleLine = this.rootView.findViewById(R.id.dlg_top_title_line_blue);
        // The blue rule under the title starts hidden and is shown by setupToolBar() only in the
        // blue theme.
        blueTitleLine.setVisibility(View.GONE);
        if(isBlueTheme){
            getWindow().setBackgroundDrawableResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_9_30700_rms_dialog_bg_shadow", R.drawable._9_30700_rms_dialog_bg_shadow));
        }
        // The order matters: bindListeners() attaches to closeButton and sendButton, which exist
        // only after the toolbar and content are built.
        setupToolBar();
        setupContentView();
        bindListeners();
        setDuration(0L);
    }

    private void setupToolBar() {
        // The blue theme gets the default bar with a blue close icon and blue title text.
        // Otherwise the classic bar gets a white title over the blue background that
        // setToolBarStyle sets.
        if (isBlueTheme){
            toolBar = new TB_DefaultBar(context);
        } else {
            toolBar = new TB_ClassicBar(context);
        }
        setToolBarStyle(toolBar);
        closeButton = new ToolbarItem(context);
        versionItem = new ToolbarItem(context);
        versionItem.setText(AppResource.getAppStringRes("connected_pdf_menu_register_new_version",R.string.connected_pdf_menu_register_new_version));
        versionItem.setTextSize(textSize);
        if (isBlueTheme){
            closeButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable,"_50000_panel_topbar_close_blue_selector",R.drawable._50000_panel_topbar_close_blue_selector));
            versionItem.setTextColor(AppResource.getColor("ui_color_blue_ff179cd8",R.color.ui_color_blue_ff179cd8));
        } else {
            closeButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable,"_30500_panel_topbar_close_selector",R.drawable._30500_panel_topbar_close_selector));
            versionItem.setTextColor(AppResource.getColor("ui_color_white",R.color.ui_color_white));
        }

        // Both items go to the left-top position and are added close button first, then title.
        toolBar.addItem(closeButton, ITB_BaseBar.TB_Position.Position_LT);
        toolBar.addItem(versionItem, ITB_BaseBar.TB_Position.Position_LT);
        // removeAllViews leaves the new bar as the container's only child.
        titleContainer.removeAllViews();
        titleContainer.addView(toolBar.getContentView());
        if (isBlueTheme){
            blueTitleLine.setVisibility(View.VISIBLE);
        }
    }

    private void setToolBarStyle(ITB_BaseBar toolBar) {
        if (isBlueTheme){
            toolBar.setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.drawable, "dlg_title_bg_circle_corner_white", R.drawable._30500_dlg_title_bg_circle_corner_white));
        } else {
            toolBar.setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.color, "ui_color_blue_ff179cd8", R.color.ui_color_blue_ff179cd8));
        }
    }

    private void setupContentView() {
        // Inflated with the application context and no parent, then added to contentContainer
        // below.
        this.contentView = (RelativeLayout) View.inflate(AppCore.getInstance().getAppContext(), AppResource.resolveResourceId(AppResource.R2.layout,"_50000_cpdfdrm_register_new_version_dailog_layout",R.layout._50000_cpdfdrm_register_new_version_dailog_layout),null);
        ScrollView descriptionScrollView = (ScrollView)contentView.findViewById(AppResource.resolveResourceId(AppResource.R2.id,"cpdfdrm_register_new_version_description_scrollview",R.id.cpdfdrm_register_new_version_description_scrollview));
        tagEdit = (EditText)contentView.findViewById(AppResource.resolveResourceId(AppResource.R2.id,"cpdfdrm_register_new_version_tag_edittext",R.id.cpdfdrm_register_new_version_tag_edittext));
        descriptionEdit = (EditText)contentView.findViewById(AppResource.resolveResourceId(AppResource.R2.id,"cpdfdrm_register_new_version_description_edittext",R.id.cpdfdrm_register_new_version_description_edittext));
        sendButton = contentView.findViewById(AppResource.resolveResourceId(AppResource.R2.id,"cpdfdrm_request_permission_send_request",R.id.cpdfdrm_register_new_version_send_request));
        if (!isBlueTheme){
            // -1 is LayoutParams.MATCH_PARENT, so the send button spans the full width in the
            // classic theme.
            sendButton.getLayoutParams().width = -1;
        }
        // The description scroll view stretches its content to fill the viewport only in the blue
        // theme.
        descriptionScrollView.setFillViewport(this.isBlueTheme);
        bindDocumentInfo();
        contentContainer.removeAllViews();
        contentContainer.addView(contentView);
    }

    /**
     * Reads the current document's display name without a null check, so a document must be open
     * when the dialog is built.
     */
    private void bindDocumentInfo() {
        ((TextView)contentView.findViewById(AppResource.resolveResourceId(AppResource.R2.id,"cpdfdrm_register_new_version_doc_name",R.id.cpdfdrm_register_new_version_doc_name))).setText(AppCore.getInstance().getReadModule().getDocumentManager().getCurrentDocument().getDisplayFileName());
        ((TextView)contentView.findViewById(AppResource.resolveResourceId(AppResource.R2.id,"cpdfdrm_register_new_version_doc_info_curver",R.id.cpdfdrm_register_new_version_doc_info_curver))).setText(currentVersion);
        ((TextView)contentView.findViewById(AppResource.resolveResourceId(AppResource.R2.id,"cpdfdrm_register_new_version_doc_info_curtag",R.id.cpdfdrm_register_new_version_doc_info_curtag))).setText(currentTag);
        // With no tag, both the tag value and its label are hidden instead of showing an empty
        // row.
        if(AppUtil.isEmpty(currentTag)) {
            contentView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "cpdfdrm_register_new_version_doc_info_curtag", R.id.cpdfdrm_register_new_version_doc_info_curtag)).setVisibility(View.GONE);
            contentView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "cpdfdrm_register_new_version_doc_info_curtag_title", R.id.cpdfdrm_register_new_version_doc_info_curtag_title)).setVisibility(View.GONE);
        }

        View titleLayout = contentView.findViewById(AppResource.resolveResourceId(AppResource.R2.id,"cpdfdrm_register_new_version_doc_name_layout",R.id.cpdfdrm_register_new_version_doc_name_layout));
        showInfoButton = (ImageView)contentView.findViewById(AppResource.resolveResourceId(AppResource.R2.id,"cpdfdrm_register_new_version_doc_info_show_btn",R.id.cpdfdrm_register_new_version_doc_info_show_btn));
        docInfoLayout = contentView.findViewById(AppResource.resolveResourceId(AppResource.R2.id,"cpdfdrm_register_new_version_doc_info_layout",R.id.cpdfdrm_register_new_version_doc_info_layout));
        // Tapping the name row toggles the info block between visible and gone, and swaps the
        // indicator image to match.
        titleLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (docInfoLayout.getVisibility() == View.VISIBLE) {
                    setDocInfoExpanded(false);
                } else {
                    setDocInfoExpanded(true);
                }

            }
        });
        // The info block starts collapsed.
        setDocInfoExpanded(false);
    }

    private void setDocInfoExpanded(boolean isExpand) {
        if(isExpand) {
            showInfoButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable,"_50300_register_new_version_doc_info_showing_selecter",R.drawable._50300_register_new_version_doc_info_showing_selecter));
            docInfoLayout.setVisibility(View.VISIBLE);
        } else {
            showInfoButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable,"_50300_register_new_version_doc_info_closing_selecter",R.drawable._50300_register_new_version_doc_info_closing_selecter));
            docInfoLayout.setVisibility(View.GONE);
        }

    }

    private void bindListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeDialog();
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog is dismissed before the callback runs. The tag field becomes
                // versionId and the description becomes title. With no listener, the input is
                // discarded.
                closeDialog();
                if (listener != null) {
                    VersionInfo info = new VersionInfo();
                    info.versionId = tagEdit.getText().toString();
                    info.title = descriptionEdit.getText().toString();
                    listener.onReceive(info);
                }

            }
        });
    }

    /**
     * Delegates to the base class's dismissDialog().
     */
    public void closeDialog() {
        dismissDialog();
    }
}
