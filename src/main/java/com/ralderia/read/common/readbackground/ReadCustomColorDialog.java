/*
 * Shows a dialog for picking custom reading colours, with one tab for the background and one for
 * the text. Each tab owns its own ReadColorPanel, and only the panel of the active tab is attached
 * to the content area at a time. The constructor builds the title toolbar and the tabbed page,
 * puts both into the base dialog's containers, and opens on the background tab. Callers load the
 * current colours with setColors, which also shows the dialog, and afterwards read each panel's
 * choice through getBackgroundColor and getTextColor. On a pad the title bar and tabs use a white
 * background with blue text, and on a phone a blue background with light text.
 */
package com.ralderia.read.common.readbackground;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppResource;
import com.ralderia.view.dialog.base.BaseSelectView;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.ITB_BaseItem;
import com.ralderia.view.toolbar.imp.TB_DefaultBar;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;

/**
 * All pad-versus-phone styling in this dialog follows useBlueTheme or the same isPad() check.
 */
public class ReadCustomColorDialog extends BaseSelectView {
    private final float titleTextSize = 18f;
    private Context context;
    private boolean useBlueTheme;
    private View dialogView;
    private LinearLayout contentContainer;
    private LinearLayout titleContainer;
    private ITB_BaseBar toolBar;
    private ITB_BaseItem titleItem;
    private View pageView;
    private RelativeLayout contentLayout;
    private View tabLayout;
    private TextView backgroundTab;
    private TextView textTab;
    private View backgroundUnderline;
    private View textUnderline;
    private View shadowView;
    private View titleLine;
    private ReadColorPanel backgroundPanel;
    private ReadColorPanel textPanel;
    /**
     * Holds 1 for the background tab or 2 for the text tab; the tab click handlers read it to
     * ignore a tap on the tab already shown.
     */
    private int selectedTab;

    /**
     * The order is required: setupView creates toolBar and setupPageView creates pageView, both
     * panels and the tab views before they are added to the containers and before selectTab(1)
     * uses them.
     */
    public ReadCustomColorDialog(Context context) {
        super(context);
        this.context = context;
        useBlueTheme = AppCore.getInstance().getDisplay().isPad();
        dialogView = getDialogView();
        titleContainer = dialogView.findViewById(R.id.dlg_top_title);
        contentContainer = dialogView.findViewById(R.id.dlg_contentview);
        setupView();
        setupPageView();
        if (useBlueTheme) {
            setDialogHeight(-2);
        }
        // Clears the base dialog's default title and content so that only this dialog's toolbar
        // and page remain.
        titleContainer.removeAllViews();
        titleContainer.addView(toolBar.getContentView());
        contentContainer.removeAllViews();
        contentContainer.addView(pageView);
        setButtons(5L);
        selectTab(1);
    }

    /**
     * The base dialog's blue title divider is always hidden, and only the pad theme swaps the
     * window background.
     */
    private void setupView() {
        titleLine = dialogView.findViewById(R.id.dlg_top_title_line_blue);
        titleLine.setVisibility(View.GONE);
        if (useBlueTheme) {
            getWindow().setBackgroundDrawableResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_9_30700_rms_dialog_bg_shadow", R.drawable._9_30700_rms_dialog_bg_shadow));
        }
        setupTitleBar();
        setupEmpty();
    }

    private void setupPageView() {
        pageView = View.inflate(context, AppResource.resolveResourceId(AppResource.R2.id, "_50100_read_custom_color_page_layout", R.layout._50100_read_custom_color_page_layout), null);
        contentLayout = pageView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "read_custom_color_content_layout", R.id.read_custom_color_content_layout));
        setupPanels();
    }

    /**
     * Title text is blue on the pad's white bar and white on the phone's blue bar, matching
     * applyBarStyle.
     */
    private void setupTitleBar() {
        toolBar = new TB_DefaultBar(context);
        applyBarStyle(toolBar);

        titleItem = new ToolbarItem(context);
        titleItem.setText(AppResource.getAppStringRes("read_custom_color_title", R.string.read_custom_color_title));
        titleItem.setTextSize(titleTextSize);
        if (useBlueTheme) {
            titleItem.setTextColor(AppResource.getColor2("ui_color_blue_ff179cd8", R.color.ui_color_blue_ff179cd8));
        } else {
            titleItem.setTextColor(AppResource.getColor2("ui_color_white", R.color.ui_color_white));
        }

        toolBar.addView(titleItem, ITB_BaseBar.TB_Position.Position_CENTER);
    }

    private void applyBarStyle(ITB_BaseBar bar) {
        if (useBlueTheme) {
            bar.setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.drawable, "dlg_title_bg_circle_corner_white", R.drawable._30500_dlg_title_bg_circle_corner_white));
        } else {
            bar.setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.color, "ui_color_blue_ff179cd8", R.color.ui_color_blue_ff179cd8));
        }
    }

    private void setupEmpty() {

    }

    /**
     * Swaps the panel views in contentLayout: removeAllViews detaches the old panel, which Android
     * requires before that view can be added again on a later switch. Any tab value other than 1
     * or 2 is stored but changes no view.
     */
    public void selectTab(int tab) {
        selectedTab = tab;
        if (tab == 1) {
            backgroundUnderline.setVisibility(View.VISIBLE);
            textUnderline.setVisibility(View.INVISIBLE);
            contentLayout.removeAllViews();
            contentLayout.addView(backgroundPanel.getView());
        } else if (tab == 2) {
            backgroundUnderline.setVisibility(View.INVISIBLE);
            textUnderline.setVisibility(View.VISIBLE);
            contentLayout.removeAllViews();
            contentLayout.addView(textPanel.getView());
        }
    }

    /**
     * Both panels are built from the same layout and behave the same; only their use as background
     * or text sets them apart.
     */
    private void setupPanels() {
        findTabViews();
        backgroundPanel = new ReadColorPanel(context);
        textPanel = new ReadColorPanel(context);
        bindTabClicks();
    }

    private void findTabViews() {
        tabLayout = pageView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "read_custom_color_tab_layout", R.id.read_custom_color_tab_layout));
        backgroundTab = pageView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "read_custom_color_background_textview", R.id.read_custom_color_background_textview));
        textTab = pageView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "read_custom_color_text_textview", R.id.read_custom_color_text_textview));
        backgroundUnderline = pageView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "read_custom_color_background_underline", R.id.read_custom_color_background_underline));
        textUnderline = pageView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "read_custom_color_text_underline", R.id.read_custom_color_text_underline));
        shadowView = pageView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "read_custom_color_shadow", R.id.read_custom_color_shadow));
        // Both branches show the shadow; they differ only in the tab text, underline and strip
        // colours.
        if (AppCore.getInstance().getDisplay().isPad()) {
            backgroundTab.setTextColor(context.getResources().getColor(AppResource.resolveResourceId(AppResource.R2.color, "ui_color_blue_ff179cd8", R.color.ui_color_blue_ff179cd8)));
            textTab.setTextColor(context.getResources().getColor(AppResource.resolveResourceId(AppResource.R2.color, "ui_color_blue_ff179cd8", R.color.ui_color_blue_ff179cd8)));
            backgroundUnderline.setBackgroundColor(context.getResources().getColor(AppResource.resolveResourceId(AppResource.R2.color, "ui_color_blue_ff179cd8", R.color.ui_color_blue_ff179cd8)));
            textUnderline.setBackgroundColor(context.getResources().getColor(AppResource.resolveResourceId(AppResource.R2.color, "ui_color_blue_ff179cd8", R.color.ui_color_blue_ff179cd8)));
            tabLayout.setBackgroundColor(context.getResources().getColor(AppResource.resolveResourceId(AppResource.R2.color, "ui_color_white", R.color.ui_color_white)));
            shadowView.setVisibility(View.VISIBLE);
        } else {
            backgroundTab.setTextColor(context.getResources().getColor(AppResource.resolveResourceId(AppResource.R2.color, "ui_color_grey_fffafafa", R.color.ui_color_grey_fffafafa)));
            textTab.setTextColor(context.getResources().getColor(AppResource.resolveResourceId(AppResource.R2.color, "ui_color_grey_fffafafa", R.color.ui_color_grey_fffafafa)));
            backgroundUnderline.setBackgroundColor(context.getResources().getColor(AppResource.resolveResourceId(AppResource.R2.color, "ui_color_grey_fffafafa", R.color.ui_color_grey_fffafafa)));
            textUnderline.setBackgroundColor(context.getResources().getColor(AppResource.resolveResourceId(AppResource.R2.color, "ui_color_grey_fffafafa", R.color.ui_color_grey_fffafafa)));
            tabLayout.setBackgroundColor(context.getResources().getColor(AppResource.resolveResourceId(AppResource.R2.color, "ui_color_blue_ff179cd8", R.color.ui_color_blue_ff179cd8)));
            shadowView.setVisibility(View.VISIBLE);
        }
    }

    private void bindTabClicks() {
        backgroundTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores a tap on the tab already shown, so the same panel is not removed and
                // re-added.
                if (selectedTab == 1) {
                    return;
                }
                selectTab(1);
            }
        });

        textTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedTab == 2) {
                    return;
                }
                selectTab(2);
            }
        });
    }

    /**
     * Entry point for showing the dialog: each panel gets the stored custom colour as both its
     * selection and its preview, which highlights its custom swatch, and the dialog opens only
     * after both panels are filled.
     */
    public void setColors(ColorSettings colors) {
        backgroundPanel.setColors(colors.getCustomBackgroundColor(), colors.getCustomBackgroundColor());
        textPanel.setColors(colors.getCustomTextColor(), colors.getCustomTextColor());
        super.showDialog();
    }

    /**
     * Returns the background panel's choice with full alpha, whether it came from the picker or
     * from a preset.
     */
    public int getBackgroundColor() {
        return backgroundPanel.getSelectedColor();
    }

    public int getTextColor() {
        return textPanel.getSelectedColor();
    }
}
