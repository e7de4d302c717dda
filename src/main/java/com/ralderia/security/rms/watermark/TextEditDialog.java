/*
 * Shows a dialog for typing a watermark's text, then lays the text out on the page and reports the
 * result. A watermark's layer is a 3x3 index, horizontal zone * 3 + vertical zone. A given anchor
 * point picks the layer through updateZone; a null anchor means editing, and computeAnchor then
 * takes the matching corner, edge midpoint or center of the existing bounds. On OK,
 * layoutWatermark sizes the font through applyPaint and the renderer, measures the text with a
 * DynamicLayout, places bounds around the anchor by layer and calls the WatermarkListener. The
 * second constructor runs the same steps at once with a supplied text and no input.
 */
package com.ralderia.security.rms.watermark;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.text.DynamicLayout;
import android.text.Editable;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.util.ScreenUtil;
import com.ralderia.view.dialog.BaseDialog;
import com.readdle.PDFExpert5.R;

import java.util.Timer;
import java.util.TimerTask;

public class TextEditDialog extends BaseDialog{
    private TextView textView;
    private EditText editText;
    private Button okButton;
    private Button cancelButton;
    private View imageButton;
    /**
     * Page point the text is positioned against; the layer decides which edge or center of the
     * text touches it.
     */
    private PointF anchor;
    private WatermarkItem watermark;
    private WatermarkRenderer style;
    private float pageHeight;
    private float pageWidth;
    private TextPaint paint;
    private WatermarkListener listener;
    private TextWatcher textWatcher;
    /**
     * Zones 0 to 2 set by updateZone; they stay 0 when no anchor point is given.
     */
    int horizontalZone = 0;
    int verticalZone = 0;
    /**
     * A non-null anchor creates a new watermark at that point. A null anchor edits the given
     * watermark in place, so its bounds and layer must already be set.
     */
    public TextEditDialog(Context context, PointF anchor, WatermarkItem watermark,
                          WatermarkRenderer style, float pageWidth, float pageHeight, WatermarkListener listener) {
        super(context, AppResource.resolveResourceId(AppResource.R2.layout,"_50000_rms_create_edit_watermark_dialog",R.layout._50000_rms_create_edit_watermark_dialog), ScreenUtil.getDialogTheme(), AppCore.getInstance().getDisplay().getDialogStyle());

        textView = (TextView) contentView.findViewById(R.id.fx_dialog_textview);
        editText = (EditText) contentView.findViewById(R.id.fx_dialog_edittext);

        if (AppCore.getInstance().getDisplay().isPad()) {
            applyMargins();
        }

        okButton = (Button) contentView.findViewById(R.id.fx_dialog_ok);
        cancelButton = (Button) contentView.findViewById(R.id.fx_dialog_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        imageButton = contentView.findViewById(R.id.rms_dynamic_text_img);
        textView.setVisibility(View.VISIBLE);
        editText.setVisibility(View.VISIBLE);
        // Caps the input height at three fifths of the shorter screen side; a 1080 by 1920 screen
        // gives 648 pixels.
        editText.setMaxHeight(Math.min(AppCore.getInstance().getDisplay().getScreenWidth(), AppCore.getInstance().getDisplay().getScreenHeight()) * 3 / 5);

        // The anchor is resolved first because updateZone and later layout calls read this.anchor.
        this.anchor = computeAnchor(anchor, watermark);
        this.watermark = watermark;
        this.style = style;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        // Only a new point recomputes the layer. An edited watermark keeps its layer, which
        // computeAnchor has already used to pick the anchor.
        if(null != anchor){
            updateZone(this.anchor, this.pageWidth, this.pageHeight, this.watermark);
        }
        this.listener = listener;

        // Edit mode prefills the current label with the cursor at the end. This text is set before
        // the watcher is attached near the end of the constructor, so OK stays disabled until the
        // user changes the text.
        if(null == anchor){
            setTitle(AppResource.getAppStringRes("rms_template_edit_watermark_text_title", R.string.rms_template_edit_watermark_text_title));
            editText.setText(this.watermark.getLabel());
            editText.setSelection(editText.length());
        }else{
            setTitle(AppResource.getAppStringRes("rms_template_create_watermark_text_title", R.string.rms_template_create_watermark_text_title));
        }
        textWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // OK is enabled only while AppUtil.isEmpty reports the text as non-empty.
                if (editText.getText() != null) {
                    if (AppUtil.isEmpty(editText.getText().toString())) {
                        okButton.setEnabled(false);
                    } else {
                        okButton.setEnabled(true);
                    }
                } else {
                    okButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Order matters here. The label must be set before layoutWatermark measures it,
                // and the listener gets the watermark only after its bounds are updated.
                TextEditDialog.this.watermark.setLabel(editText.getText()
                        .toString());
                layoutWatermark(TextEditDialog.this.watermark);
                TextEditDialog.this.listener.onWatermarkChanged(TextEditDialog.this.watermark);
                showDialogDefault();
            }
        });

        imageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                WatermarkTextDialog dialog = new WatermarkTextDialog(AppCore.getInstance().getReadModule().getMainFrame().getActivity());

                dialog.setListener(new TextSelectListener() {
                    @Override
                    public void onTextSelected(String msg) {
                        // Inserts the picked text at the cursor when the cursor lies inside the
                        // text; a cursor at the end, or no selection, appends instead.
                        int cursor = editText.getSelectionStart();
                        if (cursor >= 0 && editText.getEditableText() != null &&
                                cursor < editText.getEditableText().length()) {
                            editText.getEditableText().insert(cursor, msg);
                        } else {
                            editText.append(msg);
                        }
                    }
                });

                dialog.showDialog();
            }
        });

        editText.addTextChangedListener(textWatcher);
        // Starts disabled; only the watcher enables it.
        okButton.setEnabled(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Derives the maximum text width from the horizontal zone (layer / 3), fits the font to that
     * width, measures the text and stores the resulting bounds on the watermark.
     */
    private void layoutWatermark(WatermarkItem watermark) {
        int maxWidth;
        switch (watermark.getLayer() / 3) {
            case 0:
                // Left zone: the text grows rightwards, so it may use the space up to the right
                // page edge.
                maxWidth = (int) (pageWidth - anchor.x);
                break;
            case 1:
                // Centered text extends both ways, so the width is twice the distance to the
                // nearer edge: page width 600 and anchor x 200 give 400.
                if (anchor.x < pageWidth/2) {
                    maxWidth = ((int) (anchor.x)) * 2;
                } else if (anchor.x > pageWidth/2) {
                    maxWidth =  ((int) (pageWidth - anchor.x)) * 2;
                } else {
                    maxWidth = (int) pageWidth;
                }
                break;
            case 2:
                // Right zone: the text grows leftwards, up to the page's left edge.
                maxWidth = (int) anchor.x;
                break;
            default:
                maxWidth = (int) (pageWidth - anchor.x);
                break;
        }

        // Must run before the layouts are built, since they measure with the paint it creates.
        applyPaint(watermark, maxWidth);

        DynamicLayout dynamicLayout;

        // For labels with macros, maxWidth is not used. The width comes from the renderer's
        // bounds, multiplied by the line count of a first trial layout. Both branches lay out
        // getLabelKey().
        if (WatermarkRenderer.containsMacros(watermark.getLabel())) {
            double bloatedWidth = style.getBounds().width();
            // count the lines needed at the renderer's width
            DynamicLayout dynamicLayout1 = new DynamicLayout(watermark.getLabelKey(), paint, (int) Math.ceil(bloatedWidth), Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
            // ... then make the layout large enough to fit onto a line
            dynamicLayout = new DynamicLayout(watermark.getLabelKey(), paint,
                    (int) Math.ceil(bloatedWidth * dynamicLayout1.getLineCount()), Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
        } else {
            dynamicLayout = new DynamicLayout(watermark.getLabelKey(),
                    paint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
        }

        float textWidth = 0;

        // The bounds take the widest line, so a short last line does not shrink them.
        for (int i = 0; i < dynamicLayout.getLineCount(); i++) {
            textWidth = Math.max(textWidth, dynamicLayout.getLineWidth(i));
        }

        RectF rect = new RectF();
        // layer % 3 picks which vertical edge sits on the anchor (top, middle, bottom), and layer
        // / 3 picks the horizontal one (left, center, right). For example, layer 7 puts the text's
        // right edge and vertical middle on the anchor.
        switch (watermark.getLayer()) {
            case 0:
                rect.set(anchor.x, anchor.y, anchor.x + textWidth, anchor.y + dynamicLayout.getHeight());
                break;
            case 1:
                rect.set(anchor.x, anchor.y - dynamicLayout.getHeight() / 2.0F, anchor.x + textWidth, anchor.y + dynamicLayout.getHeight() / 2.0F);
                break;
            case 2:
                rect.set(anchor.x, anchor.y - dynamicLayout.getHeight(), anchor.x + textWidth, anchor.y);
                break;
            case 3:
                rect.set(anchor.x - textWidth / 2, anchor.y, anchor.x + textWidth / 2, anchor.y + dynamicLayout.getHeight());
                break;
            case 4:
                rect.set(anchor.x - textWidth / 2, anchor.y - dynamicLayout.getHeight() / 2.0F, anchor.x + textWidth / 2, anchor.y + dynamicLayout.getHeight() / 2.0F);
                break;
            case 5:
                rect.set(anchor.x - textWidth / 2, anchor.y - dynamicLayout.getHeight(), anchor.x + textWidth / 2, anchor.y);
                break;
            case 6:
                rect.set(anchor.x - textWidth, anchor.y, anchor.x, anchor.y + dynamicLayout.getHeight());
                break;
            case 7:
                rect.set(anchor.x - textWidth, anchor.y - dynamicLayout.getHeight() / 2.0F, anchor.x, anchor.y + dynamicLayout.getHeight() / 2.0F);
                break;
            case 8:
                rect.set(anchor.x - textWidth, anchor.y - dynamicLayout.getHeight(), anchor.x, anchor.y);
                break;
            default:
                rect.set(anchor.x, anchor.y, anchor.x + textWidth, anchor.y + dynamicLayout.getHeight());
                break;
        }

        watermark.setBounds(rect);
    }

    /**
     * Builds a fresh black stroke TextPaint with the watermark's typeface. It then lets the
     * renderer fit the watermark's text size from its x offset and maxWidth, and copies that size
     * into the paint.
     */
    private void applyPaint(final WatermarkItem watermark, int maxWidth) {
        this.paint = new TextPaint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.BLACK);

        style.applyTypeface(paint, watermark.getFontName());

        style.fitFontSize(watermark, watermark.getOffsetX(), maxWidth);

        paint.setTextSize(watermark.getTextSize());
    }

    /**
     * A given point is copied, so the dialog does not share the caller's PointF. Otherwise the
     * anchor is the point of the existing bounds that layoutWatermark pins for that layer, so a
     * relayout keeps the text fixed there; for example, layer 4 gives the bounds' center.
     */
    private PointF computeAnchor(PointF point, WatermarkItem currentWatermark) {
        if (null != point) {
            return new PointF(point.x, point.y);
        } else {
            switch (currentWatermark.getLayer()) {
                case 0:
                    return new PointF(currentWatermark.getBounds().left, currentWatermark.getBounds().top);
                case 1:
                    return new PointF(currentWatermark.getBounds().left, currentWatermark.getBounds().centerY());
                case 2:
                    return new PointF(currentWatermark.getBounds().left, currentWatermark.getBounds().bottom);
                case 3:
                    return new PointF(currentWatermark.getBounds().centerX(), currentWatermark.getBounds().top);
                case 4:
                    return new PointF(currentWatermark.getBounds().centerX(), currentWatermark.getBounds().centerY());
                case 5:
                    return new PointF(currentWatermark.getBounds().centerX(), currentWatermark.getBounds().bottom);
                case 6:
                    return new PointF(currentWatermark.getBounds().right, currentWatermark.getBounds().top);
                case 7:
                    return new PointF(currentWatermark.getBounds().right, currentWatermark.getBounds().centerY());
                case 8:
                    return new PointF(currentWatermark.getBounds().right, currentWatermark.getBounds().bottom);
                default:
                    return new PointF(currentWatermark.getBounds().left, currentWatermark.getBounds().top);
            }
        }
    }

    /**
     * Splits each page axis into thirds and sets layer = horizontal * 3 + vertical; a point
     * exactly on a third line falls into the middle zone. For a 600 by 900 page and point (450,
     * 100): 450 > 400 gives horizontal 2, 100 < 300 gives vertical 0, so the layer is 6.
     */
    private void updateZone(PointF point, float pageWidth, float pageHeight, WatermarkItem currentWatermark) {
        if (point.x < pageWidth / 3.0) {
            horizontalZone = 0;
        } else if (point.x > 2 * pageWidth / 3.0) {
            horizontalZone = 2;
        } else {
            horizontalZone = 1;
        }
        if (point.y < pageHeight / 3.0) {
            verticalZone = 0;
        } else if (point.y > 2 * pageHeight / 3.0) {
            verticalZone = 2;
        } else {
            verticalZone = 1;
        }
        currentWatermark.setLayer(horizontalZone * 3 + verticalZone);
    }

    /**
     * Widens the side margins for pad layouts.
     */
    private void applyMargins() {
        // A failure here, such as layout params that are not LinearLayout ones, is logged and
        // leaves the remaining margins unchanged.
        try {
            ((LinearLayout.LayoutParams) titleView.getLayoutParams()).leftMargin = AppCore.getInstance().getDisplay().dp2px(24);
            ((LinearLayout.LayoutParams) titleView.getLayoutParams()).rightMargin = AppCore.getInstance().getDisplay().dp2px(24);
            ((LinearLayout.LayoutParams) textView.getLayoutParams()).leftMargin = AppCore.getInstance().getDisplay().dp2px(24);
            ((LinearLayout.LayoutParams) textView.getLayoutParams()).rightMargin = AppCore.getInstance().getDisplay().dp2px(24);
            ((LinearLayout.LayoutParams) editText.getLayoutParams()).leftMargin = AppCore.getInstance().getDisplay().dp2px(24);
            ((LinearLayout.LayoutParams) editText.getLayoutParams()).rightMargin = AppCore.getInstance().getDisplay().dp2px(24);
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            if (e.getMessage() != null) {
                AppLog.error("UITextEditDialog", e.getMessage());
            } else {
                AppLog.error("UITextEditDialog", "usePadDimes_has_an_error");
            }
        }
    }

    @Override
    public void showDialog() {
        okButton.setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.drawable, "dialog_right_button_background_selector", R.drawable._30500_dialog_right_button_background_selector));
        cancelButton.setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.drawable, "dialog_left_button_background_selector", R.drawable._30500_dialog_left_button_background_selector));
        // Below API 11, the left and right button backgrounds are swapped.
        if (Build.VERSION.SDK_INT < 11) {
            okButton.setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.drawable, "dialog_left_button_background_selector", R.drawable._30500_dialog_left_button_background_selector));
            cancelButton.setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.drawable, "dialog_right_button_background_selector", R.drawable._30500_dialog_right_button_background_selector));
        }
        super.showDialog();
        // Focus is requested after the dialog is shown, so the keyboard targets the edit field.
        editText.requestFocus();
        showKeyboard(editText);
    }

    private void showKeyboard(final EditText mEdittext) {
        // Delays the soft keyboard request by 100 ms; the TimerTask runs on the Timer's own
        // thread.
        new Timer().schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) mEdittext.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(mEdittext, 0);
            }
        }, 100);
    }

    /**
     * Applies the given text immediately: sets the label, lays it out and notifies the listener,
     * without looking up any views or showing the dialog.
     */
    public TextEditDialog(Context context, PointF anchor, WatermarkItem watermark, String text,
                          WatermarkRenderer style, float pageWidth, float pageHeight, WatermarkListener listener) {
        super(context, AppResource.resolveResourceId(AppResource.R2.layout, "fx_dialog_tv_edittext", R.layout._30500_fx_dialog_tv_edittext), ScreenUtil.getDialogTheme(), AppCore.getInstance().getDisplay().getDialogStyle());

        this.anchor = computeAnchor(anchor, watermark);
        this.watermark = watermark;
        this.style = style;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        if(null != anchor){
            updateZone(this.anchor, this.pageWidth, this.pageHeight, this.watermark);
        }
        this.listener = listener;

        this.watermark.setLabel(text);
        layoutWatermark(watermark);
        this.listener.onWatermarkChanged(watermark);
    }
}
