/*
 * Builds and runs a full-screen editor for a watermark template. A RelativeLayout container stacks
 * a WatermarkView canvas, a toolbar, and a dim mask view. The canvas's top margin equals the
 * toolbar height. Toolbar buttons switch the canvas between default, text and markup modes through
 * setMode. They also open the shared PropertyBar with a rotation, position, page-range or style
 * panel, anchored to the pressed button. Panel and property callbacks write each change either
 * into the selected WatermarkItem, which the WatermarkRenderer then re-lays out, or into the
 * canvas's default settings. The back button's dialog saves or cancels, tells the
 * PolicyChangeListener, and pops the fragment back stack.
 */
package com.ralderia.security.rms.watermark;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.KeyboardUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.security.rms.template.ResultCallback;
import com.ralderia.security.rms.template.PolicyChangeListener;
import com.ralderia.security.rms.template.RmsTemplateManager;
import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.ITB_BaseItem;
import com.ralderia.view.toolbar.imp.ToolBar;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 水印编辑器：
 * 1. 维护了canvasview的参数
 * 2. 创建底部工具栏及其按钮
 * 3. 控制ToolBar的显示状态。
 * 4. 配置属性栏，包括颜色，透明度，字体，字体大小等。
 */

public class WatermarkController {
    /**
     * Ten opaque preset colors offered by the property bar. setupPropertyBar copies this array and
     * replaces entry 0 in the copy with the stored custom color, so this shared array itself is
     * never written.
     */
    public final static int[] presetColors = {Color.argb(0xff, 0x00, 0x00, 0x00),
            Color.argb(0xff, 0xff, 0x9f, 0x40), Color.argb(0xff, 0x80, 0x80, 0xff),
            Color.argb(0xff, 0xba, 0xe9, 0x4c), Color.argb(0xff, 0xff, 0xf1, 0x60),
            Color.argb(0xff, 0x99, 0x66, 0x66), Color.argb(0xff, 0xff, 0x4c, 0x4c),
            Color.argb(0xff, 0x66, 0x99, 0x99), Color.argb(0xff, 0xff, 0xff, 0xff),
            Color.argb(0xff, 0xc3, 0xc3, 0xc3)};
    /**
     * Mode codes taken by setMode. Only MODE_EDIT enables the rotation and position buttons.
     * MODE_DEFAULT disables all four property buttons.
     */
    private final int MODE_DEFAULT = 0;
    private final int MODE_TEXT = 1;
    private final int MODE_MARKUP = 2;
    private final int MODE_EDIT = 3;
    /**
     * Gets the outcome of the save dialog: null on cancel, or the saved template. It is set to
     * null right after each report.
     */
    private PolicyChangeListener changeListener;
    /**
     * The only WatermarkTool this class creates. It becomes currentHandler whenever a watermark is
     * selected.
     */
    private WatermarkTool defaultHandler;
    /**
     * Null while nothing is selected. It is set only by selectWatermark.
     */
    private WatermarkTool currentHandler;
    private WatermarkItem selectedWatermark;
    /**
     * The template being edited, built from the one passed to the constructor. On save its items
     * are replaced with the canvas items, and it is set to null once the dialog outcome is
     * reported.
     */
    private WatermarkTemplate templateCopy;
    /**
     * Renderer shared with the canvas view. This controller calls it to wrap, snap and arrange an
     * item after every geometry or style change.
     */
    private WatermarkRenderer watermarkStore;
    /**
     * The last code given to setMode. It is only written here, never read.
     */
    private int mode;
    private WatermarkView canvasView;
    private RelativeLayout container;
    private View maskView;
    /**
     * Fills the parent, with a top margin equal to the toolbar height for pad or phone, chosen in
     * initCanvas.
     */
    private RelativeLayout.LayoutParams canvasParams;
    //**********************************************************************************************//
    // * UI 相关对象
    // * 包含属性工具栏，底部工具条以及按钮
    //**********************************************************************************************//
    //属性工具条
    private PropertyBar propertyBar;
    //底部工具条
    private ITB_BaseBar toolBar;
    //工具条按钮
    private ITB_BaseItem backItem, dividerItem, addTextItem, dynamicTextItem, rotationItem, positionItem, changePageItem, settingItem;
    //缩放选项面板
    private ScalePanel optionPanel;

    public WatermarkController(Context context, WatermarkTemplate template, PolicyChangeListener listener) {
        changeListener = listener;
        // The canvas and the save path work on this copy rather than on the caller's template
        // argument.
        templateCopy = new WatermarkTemplate(template);
        container = new RelativeLayout(context);
        watermarkStore = new WatermarkRenderer();
        initCanvas(context);
        // The property bar must be fetched before initToolBar, because bindClickListeners installs
        // the bar's dismiss listener.
        propertyBar = AppCore.getInstance().getReadModule().getMainFrame().getPropertyBar();
        initToolBar(context);
        // The canvas and the toolbar content view must both exist before they are added. The
        // canvas is added first, so the toolbar draws over it.
        container.addView(canvasView, canvasParams);
        container.addView(toolBar.getContentView());
        // Added last, so the mask covers both the canvas and the toolbar when it is visible.
        createMaskView(context);
        // Setting a click listener makes the container clickable, so taps on its empty areas are
        // handled here and not passed to views behind it.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The handler needs the canvas view, so it is created only after initCanvas.
        defaultHandler = new WatermarkEditor(canvasView);
        // currentHandler is still null here, so this call only keeps it null. setMode then starts
        // with the four property buttons disabled.
        selectWatermark(null);
        setMode(MODE_DEFAULT);
    }

    /**
     * The mask is a translucent full-size view that starts GONE. showMask and hideMask toggle it
     * while a property panel is open.
     */
    private void createMaskView(Context context) {
        maskView = new View(context);
        maskView.setBackgroundColor(AppResource.getColor2("ui_color_black_7f000000", R.color.ui_color_black_7f000000));
        RelativeLayout.LayoutParams paramsMask = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        container.addView(maskView, paramsMask);
        maskView.setVisibility(View.GONE);
    }

    public WatermarkTool getCurrentHandler() {
        return currentHandler;
    }

    public WatermarkItem getSelectedWatermark() {
        return selectedWatermark;
    }

    /**
     * Another name for getWatermarkStore; it returns the same renderer.
     */
    public WatermarkRenderer getPageHost() {
        return getWatermarkStore();
    }

    public WatermarkRenderer getWatermarkStore() {
        return watermarkStore;
    }

    /**
     * A non-null item makes defaultHandler current and calls onSelect with it. Null first calls
     * onUpdate on the old handler with the item that was selected, then clears the handler.
     * Example: selecting A, then null, gives onSelect(A), then onUpdate(A). Selecting A, then B,
     * gives onSelect(B) with no onUpdate(A).
     */
    public void selectWatermark(WatermarkItem watermark) {
        WatermarkItem old = selectedWatermark;
        selectedWatermark = watermark;
        if (selectedWatermark != null) {
            currentHandler = defaultHandler;
            currentHandler.onSelect(selectedWatermark);
        } else {
            if (currentHandler != null) {
                currentHandler.onUpdate(old);
            }
            currentHandler = null;
        }
    }

    public View getView() {
        return container;
    }

    /**
     * The view gets this controller, the template copy and the shared renderer. Its top margin
     * leaves room for the toolbar, using the pad or phone height.
     */
    private void initCanvas(Context context) {
        canvasView = new WatermarkView(context, this, templateCopy, watermarkStore);
        canvasParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        if (AppCore.getInstance().getDisplay().isPad()) {
            canvasParams.setMargins(0, (int) AppResource.getDimension2("ux_toolbar_height_pad", R.dimen.ux_toolbar_height_pad), 0, 0);
        } else {
            canvasParams.setMargins(0, (int) AppResource.getDimension2("ux_toolbar_height_phone", R.dimen.ux_toolbar_height_phone), 0, 0);
        }
    }
    //**********************************************************************************************//
    // * 对ToolBar进行设置，包括背影填充色以及工具按钮的初始化
    // * 包含按钮的事件事件相应
    //**********************************************************************************************//

    private void initToolBar(Context context) {
        // The item fields are null until createToolItems runs, so it must come before the addView
        // calls. Back and divider go to the left-top position, and the other six buttons go to the
        // right-bottom position.
        toolBar = new ToolBar(context);
        toolBar.setBackgroundColor(AppResource.getColor2("ui_color_blue_ff179cd8", R.color.ui_color_blue_ff179cd8));
        createToolItems(context);
        toolBar.addView(backItem, ITB_BaseBar.TB_Position.Position_LT);
        toolBar.addView(dividerItem, ITB_BaseBar.TB_Position.Position_LT);
        toolBar.addView(addTextItem, ITB_BaseBar.TB_Position.Position_RB);
        toolBar.addView(dynamicTextItem, ITB_BaseBar.TB_Position.Position_RB);
        toolBar.addView(rotationItem, ITB_BaseBar.TB_Position.Position_RB);
        toolBar.addView(positionItem, ITB_BaseBar.TB_Position.Position_RB);
        toolBar.addView(changePageItem, ITB_BaseBar.TB_Position.Position_RB);
        toolBar.addView(settingItem, ITB_BaseBar.TB_Position.Position_RB);
    }

    private void createToolItems(Context context) {
        backItem = new ToolbarItem(context);
        backItem.setImageResource(R.drawable._30500_cloud_back);

        // The divider is a toolbar item whose content is a plain white view, 1 dp wide and 24 dp
        // high.
        dividerItem = new ToolbarItem(context);
        View view = new View(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                AppCore.getInstance().getDisplay().dp2px(1f),
                AppCore.getInstance().getDisplay().dp2px(24f));
        view.setLayoutParams(params);
        view.setBackgroundColor(context.getResources().getColor(R.color.ui_color_white));
        dividerItem.setContentView(view);

        addTextItem = new ToolbarItem(context);
        // Each icon is resolved by resource name through AppResource, with the compiled R id as
        // the fallback.
        addTextItem.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_30700_rms_watermark_addtext_selector",
                R.drawable._30700_rms_watermark_addtext_selector));
        dynamicTextItem = new ToolbarItem(context);
        dynamicTextItem.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_30700_rms_watermark_dynamic_selector",
                R.drawable._30700_rms_watermark_dynamic_selector));
        rotationItem = new ToolbarItem(context);
        rotationItem.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable,
                "_30700_rms_watermark_rotation_selector", R.drawable._30700_rms_watermark_rotation_selector));
        positionItem = new ToolbarItem(context);
        positionItem.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable,
                "_30700_rms_watermark_position_selector", R.drawable._30700_rms_watermark_position_selector));
        changePageItem = new ToolbarItem(context);
        changePageItem.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable,
                "_30700_rms_watermark_change_page_selector", R.drawable._30700_rms_watermark_change_page_selector));
        settingItem = new ToolbarItem(context);
        settingItem.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable,
                "_30700_rms_watermark_setting_selector", R.drawable._30700_rms_watermark_setting_selector));

        // Bound last, because the listeners reference every item field and the property bar.
        bindClickListeners();
    }

    //**********************************************************************************************//
    // * 给所有的点击按钮添加事件
    // * backItem弹出保存/取消对话框。
    //**********************************************************************************************//
    private void bindClickListeners() {
        // Every button first ignores a click that AppUtil.isRepeatedClick flags as repeated.
        backItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtil.isRepeatedClick())
                    return;
                showSaveDialog();
            }
        });

        // Clears the selection, then toggles text mode. The second isTextMode check reads the
        // state after setMode. Example: text mode off becomes MODE_TEXT and the toast shows; text
        // mode on becomes MODE_DEFAULT and no toast shows.
        addTextItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtil.isRepeatedClick())
                    return;
                selectWatermark(null);
                if (canvasView.isTextMode()) {
                    setMode(MODE_DEFAULT);
                } else {
                    setMode(MODE_TEXT);
                }
                if (canvasView.isTextMode()) {
                    AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes(
                            "rms_template_create_watermark_textmarkup_toast", R.string.rms_template_create_watermark_textmarkup_toast));
                }
            }
        });
        // Same toggle as the text button, for markup mode, with its own toast shown only when
        // markup mode was turned on.
        dynamicTextItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtil.isRepeatedClick())
                    return;
                selectWatermark(null);
                if (canvasView.isMarkupMode()) {
                    setMode(MODE_DEFAULT);
                } else {
                    setMode(MODE_MARKUP);
                }
                if (canvasView.isMarkupMode()) {
                    AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes(
                            "rms_template_create_watermark_dynamic_text_toast", R.string.rms_template_create_watermark_dynamic_text_toast));
                }
            }
        });
        rotationItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtil.isRepeatedClick())
                    return;
                // Rotation needs a selected item. The panel opens with that item's current
                // rotation.
                if (selectedWatermark != null) {
                    RotationPanel panel = new RotationPanel(AppCore.getInstance().getAppContext(), selectedWatermark.getRotation());
                    showPropertyBarFor(panel.getRootView());
                    panel.setListener(new ValueListener() {
                        @Override
                        public void onValueChanged(int value) {
                            // For each new value: wrap and snap the item, store the rotation,
                            // arrange it again, show the handler, and redraw the canvas.
                            watermarkStore.wrapText(selectedWatermark);
                            watermarkStore.snapPosition(selectedWatermark);
                            selectedWatermark.setRotation(value);
                            watermarkStore.arrangeWatermark(selectedWatermark);
                            currentHandler.onShow();
                            canvasView.invalidate();
                        }
                    });
                    // The handler is hidden while the panel is open. The dismiss listener's
                    // onReset call restores it.
                    currentHandler.onHide();
                    Rect bounds = new Rect();
                    // The button's on-screen rectangle is where the property bar is shown.
                    rotationItem.getContentView().getGlobalVisibleRect(bounds);

                    showMaskAndAnchor(new RectF(bounds), true);
                    panel.getEditText().requestFocus();
                    // Focus is requested now. The soft keyboard is asked for about 100 ms later,
                    // through showKeyboardDelayed.
                    showKeyboardDelayed(panel.getEditText());
                }
            }
        });
        positionItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtil.isRepeatedClick())
                    return;
                if (selectedWatermark != null) {
                    // The panel opens with the selected item's current layer.
                    PositionPanel panel = new PositionPanel(AppCore.getInstance().getAppContext(), selectedWatermark.getLayer());
                    showPropertyBarFor(panel.getRootView());
                    panel.setListener(new PositionListener() {
                        @Override
                        public void onPositionChanged(int layer) {
                            watermarkStore.wrapText(selectedWatermark);
                            watermarkStore.snapPosition(selectedWatermark);
                            selectedWatermark.setLayer(layer);
                            // A new layer resets scale and dimension to 0 before the item is
                            // arranged again.
                            selectedWatermark.setScale(0f);
                            selectedWatermark.setDimension(0f);
                            watermarkStore.arrangeWatermark(selectedWatermark);
                            currentHandler.onShow();
                            canvasView.invalidate();
                        }
                    });

                    currentHandler.onHide();
                    Rect bounds = new Rect();
                    positionItem.getContentView().getGlobalVisibleRect(bounds);

                    showMaskAndAnchor(new RectF(bounds), true);
                }
            }
        });
        changePageItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtil.isRepeatedClick())
                    return;
                // Works without a selection too. The panel then edits the canvas defaults from
                // getDialog, and the result goes back through setDialog instead of applyStyle.
                PageRangePanel panel;
                if (selectedWatermark != null) {
                    panel = new PageRangePanel(AppCore.getInstance().getAppContext(), new WatermarkParams(selectedWatermark));
                } else {
                    panel = new PageRangePanel(AppCore.getInstance().getAppContext(), canvasView.getDialog());
                }
                showPropertyBarFor(panel.getRootView());
                panel.setListener(new SettingsListener() {
                    @Override
                    public void onSettingsChanged(WatermarkParams params) {
                        if (selectedWatermark != null) {
                            watermarkStore.applyStyle(selectedWatermark, params);
                        } else {
                            canvasView.setDialog(params);
                        }
                    }
                });
                // Only a selected item has a handler to hide. currentHandler is null otherwise.
                if (selectedWatermark != null) {
                    currentHandler.onHide();
                }
                Rect bounds = new Rect();
                changePageItem.getContentView().getGlobalVisibleRect(bounds);
                showMaskAndAnchor(new RectF(bounds), true);
            }
        });
        settingItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtil.isRepeatedClick())
                    return;
                // Fills the property bar from the selected item, or from the canvas defaults when
                // nothing is selected.
                setupPropertyBar(selectedWatermark);
                if (selectedWatermark != null) {
                    currentHandler.onHide();
                }
                Rect bounds = new Rect();
                settingItem.getContentView().getGlobalVisibleRect(bounds);
                showMaskAndAnchor(new RectF(bounds), true);
            }
        });

        // One dismiss listener serves every panel. It hides the mask, clears the keyboard listener
        // on the main content view, resets the bar with no property flags, and resets the handler
        // if an item is selected.
        propertyBar.setDismissListener(new PropertyBar.ActionListener() {
            @Override
            public void onDismiss() {
                hideMask();
                KeyboardUtil.clearKeyboardListener(AppCore.getInstance().getReadModule().getMainFrame().getContentView());
                propertyBar.reset(0L);
                if (selectedWatermark != null) {
                    currentHandler.onReset();
                }
            }
        });
    }

    /**
     * Full screen, reset with flags 0 so no built-in property rows are shown, then the given view
     * becomes the bar's only content.
     */
    private void showPropertyBarFor(View anchor) {
        propertyBar.setFullScreen(true);
        propertyBar.reset(0L);
        propertyBar.setContentView(anchor);
    }

    /**
     * The task runs on the Timer's own thread after 100 ms and asks the input method manager to
     * show the soft keyboard for the field.
     */
    private void showKeyboardDelayed(final EditText editText) {
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, 0);
            }
        };
        timer.schedule(task, 100);
    }

    /**
     * The parameter decides the source: null reads the canvas defaults, non-null reads the item.
     * The scale panel gets the canvas font scale and scaled flag, or the item's offset X as the
     * scale with the switch on when it is non-zero. Example: offset X 0 opens the switch off.
     */
    private void setupPropertyBar(WatermarkItem selectedWatermark) {
        int newColors[] = new int[presetColors.length];
        System.arraycopy(presetColors, 0, newColors, 0, newColors.length);
        // The custom color stored under WATERMARK/CUSTOMCOLOR replaces slot 0. When none is
        // stored, the first preset is used.
        newColors[0] = AnnotationUtil.getAnnotInt("WATERMARK", "CUSTOMCOLOR", presetColors[0]);
        propertyBar.setColors(newColors);
        // 1: 颜色, 2: 透明度, 8: 字体, 16: 字号
        if (selectedWatermark == null) {
            propertyBar.setProperty(1L, canvasView.getColor());
            propertyBar.setProperty(2L, canvasView.getOpacity());
            propertyBar.setProperty(8L, canvasView.getFontName());
            propertyBar.setProperty(16L, canvasView.getFontSize());
            optionPanel = new ScalePanel(AppCore.getInstance().getAppContext(), canvasView.getFontScale(), canvasView.isScaled());
        } else {
            propertyBar.setProperty(1L, selectedWatermark.getColor());
            propertyBar.setProperty(2L, selectedWatermark.getOpacity());
            propertyBar.setProperty(8L, selectedWatermark.getFontName());
            propertyBar.setProperty(16L, selectedWatermark.getFontSize());
            optionPanel = new ScalePanel(AppCore.getInstance().getAppContext(), this.selectedWatermark.getOffsetX(), selectedWatermark.getOffsetX() != 0);
        }

        propertyBar.setFullScreen(true);

        // The flags are reset before the scale panel is added as a custom item, then both
        // listeners are attached.
        propertyBar.reset(getPropertyFlags());
        propertyBar.addCustomItem(134217728L, optionPanel.getRootView(), 0, 0);
        propertyBar.setPropertyChangeListener(propertyListener);

        optionPanel.setListener(sliderListener);
    }

    // 颜色 | 透明度 | 字体 | 字号
    private long getPropertyFlags() {
        // 27 is 1 + 2 + 8 + 16: color, opacity, font and font size, matching the codes in
        // setupPropertyBar.
        return 27L;
    }

    /**
     * Shows the mask, then the property bar at the given screen rectangle.
     */
    private void showMaskAndAnchor(RectF bounds, boolean autoAnchor) {
        showMask();
        propertyBar.show(bounds, true);
    }

    private void showMask() {
        if (maskView != null)
            maskView.setVisibility(View.VISIBLE);
    }

    private void hideMask() {
        if (maskView != null)
            maskView.setVisibility(View.GONE);
    }

    //切换编辑模式，并更新工具栏按钮的状态
    public void setMode(int mode) {
        this.mode = mode;
        switch (mode) {
            case MODE_DEFAULT:
                canvasView.setTextMode(false);
                canvasView.setMarkupMode(false);
                addTextItem.setSelected(false);
                dynamicTextItem.setSelected(false);
                rotationItem.setEnable(false);
                positionItem.setEnable(false);
                changePageItem.setEnable(false);
                settingItem.setEnable(false);
                break;
            case MODE_TEXT:
                canvasView.setTextMode(true);
                canvasView.setMarkupMode(false);
                dynamicTextItem.setSelected(false);
                addTextItem.setSelected(true);
                rotationItem.setEnable(false);
                positionItem.setEnable(false);
                changePageItem.setEnable(true);
                settingItem.setEnable(true);
                break;
            case MODE_MARKUP:
                canvasView.setTextMode(false);
                canvasView.setMarkupMode(true);
                dynamicTextItem.setSelected(true);
                addTextItem.setSelected(false);
                rotationItem.setEnable(false);
                positionItem.setEnable(false);
                changePageItem.setEnable(true);
                settingItem.setEnable(true);
                break;
            case MODE_EDIT:
                canvasView.setTextMode(false);
                canvasView.setMarkupMode(false);
                dynamicTextItem.setSelected(false);
                addTextItem.setSelected(false);
                rotationItem.setEnable(true);
                positionItem.setEnable(true);
                changePageItem.setEnable(true);
                settingItem.setEnable(true);
                break;
        }
    }

    public void showSaveDialog() {
        // Clearing the selection first runs the handler's onUpdate on the selected item, and
        // disables the property buttons before the items are read.
        selectWatermark(null);
        setMode(MODE_DEFAULT);
        AlertDialog.Builder builder = new AlertDialog.Builder(
                AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity());
        // Item index 0 is save and index 1 is cancel; the which switch below depends on this
        // order.
        builder.setItems(new String[]{
                        AppResource.getAppStringRes("fx_string_save", R.string.fx_string_save),
                        AppResource.getAppStringRes("cancel", R.string.cancel)},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (AppUtil.isRepeatedClick())
                            return;
                        switch (which) {
                            case 0:
                                // Every item is wrapped and snapped before the list is stored. The
                                // save callback then reports null on onCancel, or registers the
                                // saved template with RmsTemplateManager and reports it on
                                // onResult.
                                templateCopy.setItems(refreshWatermarks(canvasView.getItems()));
                                WatermarkXmlIo.save(templateCopy, new ResultCallback<WatermarkTemplate>() {
                                    @Override
                                    public void onCancel() {
                                        try {
                                            changeListener.onTemplateChanged(null);
                                            templateCopy = null;
                                            changeListener = null;
                                            ((FragmentActivity) AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity()).getSupportFragmentManager().popBackStack();
                                        } catch (Exception e) {
                                            LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onResult(WatermarkTemplate savedTemplate) {
                                        try {
                                            RmsTemplateManager.getInstance().addTemplate(savedTemplate);
                                            changeListener.onTemplateChanged(savedTemplate);
                                            templateCopy = null;
                                            changeListener = null;
                                            ((FragmentActivity) AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity()).getSupportFragmentManager().popBackStack();
                                        } catch (Exception e) {
                                            LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                break;
                            case 1:
                                try {
                                    // Cancel reports null without saving anything.
                                    changeListener.onTemplateChanged(null);
                                    templateCopy = null;
                                    changeListener = null;
                                    ((FragmentActivity) AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity()).getSupportFragmentManager().popBackStack();
                                } catch (Exception e) {
                                    LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
                                    e.printStackTrace();
                                }
                                break;
                        }
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        // Tapping outside dismisses the dialog without calling this click listener, so no outcome
        // is reported and the editor stays open.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // show() does not block, so the canvas settings are saved as soon as the dialog appears,
        // whatever the user later chooses.
        canvasView.saveSettings();
    }


    /**
     * Int values carry color (1), custom color (128) and opacity (2). With a selection, the item
     * is updated and redrawn, and the canvas default follows only when isApplyToDefault is on.
     * Without a selection, only the canvas default changes.
     */
    private PropertyBar.PropertyBarListener propertyListener = new PropertyBar.PropertyBarListener() {
        @Override
        public void onValueChanged(long which, int value) {
            // 1: 颜色, 128: 自定义颜色, 2: 透明度
            if (which == 1L) {
                if (selectedWatermark != null) {
                    selectedWatermark.setColor(value);
                    canvasView.invalidate();
                    if (AppCore.getInstance().getSettings().isApplyToDefault()) {
                        canvasView.setColor(value);
                    }
                } else {
                    canvasView.setColor(value);
                }
            } else if (which == 128L) {
                if (selectedWatermark != null) {
                    selectedWatermark.setColor(value);
                    canvasView.invalidate();
                    if (AppCore.getInstance().getSettings().isApplyToDefault()) {
                        canvasView.setColor(value);
                        // The custom color is stored only for a selected item with
                        // apply-to-default on. setupPropertyBar reads it back into slot 0.
                        AnnotationUtil.setAnnotInt("WATERMARK", "CUSTOMCOLOR", value);
                    }
                } else {
                    canvasView.setColor(value);
                }
            } else if (which == 2L) {
                if (selectedWatermark != null) {
                    selectedWatermark.setOpacity(value);
                    canvasView.invalidate();
                    if (AppCore.getInstance().getSettings().isApplyToDefault()) {
                        canvasView.setOpacity(value);
                    }
                } else {
                    canvasView.setOpacity(value);
                }
            }
        }

        @Override
        public void onValueChanged(long which, float value) {
            // 16: 字号
            if (which == 16L) {
                if (selectedWatermark != null) {
                    // Choosing an explicit font size turns scaling off. The offset X, which holds
                    // the scale value, goes back to 0. The text size in pixels is recomputed from
                    // the new size, and the scale switch below is turned off to match.
                    selectedWatermark.setOffsetX(0);
                    selectedWatermark.setFontSize(value);
                    // The pixel text size is recomputed from the new font size, then the item is
                    // snapped and arranged again so its layout reflects the new size.
                    selectedWatermark.setTextSize(watermarkStore.toPixels(selectedWatermark.getFontSize()));
                    watermarkStore.snapPosition(selectedWatermark);
                    watermarkStore.arrangeWatermark(selectedWatermark);
                    canvasView.invalidate();

                    if (AppCore.getInstance().getSettings().isApplyToDefault()) {
                        canvasView.setFontSize(value);
                        canvasView.setScaled(false);
                    }
                } else {
                    canvasView.setFontSize(value);
                    canvasView.setScaled(false);
                }
                // Runs for both branches, so the panel switch always shows scaling off after a
                // font size is chosen.
                optionPanel.updateSwitch(false);
            }
        }

        @Override
        public void onValueChanged(long which, String value) {
            // 8: 字体
            if (which == 8L) {
                // A new font name is followed by snap and arrange, the same steps used after a
                // size change.
                if (selectedWatermark != null) {
                    selectedWatermark.setFontName(value);
                    watermarkStore.snapPosition(selectedWatermark);
                    watermarkStore.arrangeWatermark(selectedWatermark);
                    canvasView.invalidate();
                    if (AppCore.getInstance().getSettings().isApplyToDefault()) {
                        canvasView.setFontName(value);
                    }
                } else {
                    canvasView.setFontName(value);
                }
            }
        }
    };

    /**
     * Called by the scale panel. Scaled with a value above 0 stores the value in offset X and fits
     * the font to it and to the item width. Scaled with a value of 0 or less leaves the item
     * unchanged. Unscaled clears offset X and restores the pixel size from the font size.
     */
    private FlagListener sliderListener = new FlagListener() {
        @Override
        public void onFlagChanged(int value, boolean scaled) {
            if (selectedWatermark != null) {
                if (scaled) {
                    if (value > 0) {
                        selectedWatermark.setOffsetX(value);
                        watermarkStore.fitFontSize(selectedWatermark, value,
                                (int) Math.ceil(selectedWatermark.getBounds().width()));
                        watermarkStore.snapPosition(selectedWatermark);
                        watermarkStore.arrangeWatermark(selectedWatermark);
                        canvasView.invalidate();
                    }
                } else {
                    selectedWatermark.setOffsetX(0);
                    selectedWatermark.setTextSize(watermarkStore.toPixels(selectedWatermark.getFontSize()));
                    watermarkStore.snapPosition(selectedWatermark);
                    watermarkStore.arrangeWatermark(selectedWatermark);
                    canvasView.invalidate();
                }

                // Runs after every branch, including a scaled value of 0 or less that left the
                // item unchanged.
                if (AppCore.getInstance().getSettings().isApplyToDefault()) {
                    canvasView.setFontScale(value);
                    canvasView.setScaled(scaled);
                }
            } else {
                canvasView.setFontScale(value);
                canvasView.setScaled(scaled);
            }
        }
    };

    /**
     * Wraps and snaps each item in place and returns the same list. An empty list comes back
     * unchanged.
     */
    private ArrayList<WatermarkItem> refreshWatermarks(ArrayList<WatermarkItem> watermarks) {
        for (WatermarkItem item : watermarks) {
            watermarkStore.wrapText(item);
            watermarkStore.snapPosition(item);
        }
        return watermarks;
    }
}
