/*
 * Draws a page area with a template's watermark items and turns taps into new text items or into
 * selection of an existing item. In text or markup mode, a down tap builds a WatermarkItem from
 * the view's font settings and opens an edit dialog, and addListener styles the finished item and
 * stores it. While an item is selected, other touches go to the controller's current handler,
 * which also draws that item. WatermarkRenderer supplies the page size during layout, after which
 * the items' pixel sizes and positions are recomputed. Default color, opacity and font come from
 * annotation settings.
 */
package com.ralderia.security.rms.watermark;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import com.ralderia.app.AppCore;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.PdfUtil;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;
import java.util.Date;

public class WatermarkView extends View
{
    /**
     * A separate list filled from the template in the constructor. Adding or removing items here
     * leaves the template's list alone, but the item objects themselves are shared.
     */
    private ArrayList<WatermarkItem> items = new ArrayList<WatermarkItem>();
    private WatermarkRenderer pageHost;
    private WatermarkController controller;
    
    /**
     * Scratch objects reused across touch events; matrix and pointBuffer map a touch into a
     * rotated item's frame.
     */
    private Matrix matrix = new Matrix();
    private float[] pointBuffer = new float[2];
    private PointF touchPoint = new PointF();
    
    private Paint bgPaint;
    private TextPaint textPaint;
    
    /**
     * Defaults for new items, loaded by loadSettings and written by saveSettings.
     */
    private int color;
    private int opacity;
    private String fontName;
    private float fontSize;
    private int fontScale;
    /**
     * True when a nonzero font scale was loaded; new items then take fontScale as their X offset.
     */
    private boolean scaled;
    
    /**
     * Either mode makes a down tap create an item. Text mode edits the text directly, and markup
     * mode first asks for a text in a WatermarkTextDialog.
     */
    private boolean textMode;
    private boolean markupMode;
    
    /**
     * Parameters handed to pageHost.applyStyle for each new item; they can be replaced through
     * setDialog.
     */
    private WatermarkParams dialog;
    
    private WatermarkListener addListener = new WatermarkListener()
    {
        @Override
        public void onWatermarkChanged(WatermarkItem param)
        {
            // The controller's mode is reset to 0 before the item is styled and stored.
            controller.setMode(0);
            
            pageHost.applyStyle(param, dialog);
            
            // Color and opacity are set after applyStyle, so the item ends with the view's current
            // values whatever applyStyle set.
            param.setColor(color);
            param.setOpacity(opacity);
            
            // Appended last, so the new item is drawn above the existing ones.
            items.add(param);

            invalidate();
        }
    };
    
    public WatermarkView(Context context, WatermarkController controller, WatermarkTemplate template, WatermarkRenderer pageHost)
    {
        super(context);
        
        this.pageHost = pageHost;
        this.controller = controller;
        
        items.clear();
        items.addAll(template.getItems());
        
        setBackgroundColor(AppResource.getColor2("ui_color_grey_ffe1e1e1", R.color.ui_color_grey_ffe1e1e1));
        
        initPaints();
        initialize();
    }
    
    private void initPaints()
    {
        textPaint = new TextPaint();
        // The color, alpha, size and typeface are overwritten for each item in drawItem; these are
        // starting values only.
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setColor(Color.BLACK);
        
        bgPaint = new Paint();
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(Color.WHITE);
    }

    private void initialize()
    {
        dialog = new WatermarkParams();
        
        loadSettings();
        // scaled is derived only here, so later calls to loadSettings or setFontScale do not
        // change it.
        scaled = fontScale != 0;
    }

    @Override
    protected void onLayout(boolean isChanged, int left, int top, int right, int bottom)
    {
        super.onLayout(isChanged, left, top, right, bottom);
        
        int height = getHeight();
        int width = getWidth();
        
        // The page size is passed on only when the view is at least as tall as it is wide; wider
        // layouts skip the call. Once the renderer reports ready, every item's text size and
        // placement are recomputed.
        if (height >= width)
            pageHost.setSize(width, height, new WatermarkRenderer.ReadyCallback()
            {
                @Override
                public void onReady()
                {
                    updateItemScales();
                }
            });
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float x = event.getX();
        float y = event.getY();
        
        AppLog.info("R_W_P_C_X&Y", "X=" + x + " , Y=" + y);
        
        touchPoint.set(x, y);
        
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            // Codes 100 and 101 take the same path as ACTION_DOWN.
            case 100:
            case 101:
                if (textMode || markupMode)
                {
                    // Taps below the page area's height create nothing.
                    if (touchPoint.y > pageHost.getBounds().height())
                    {
                        return super.onTouchEvent(event);
                    }
                    
                    final WatermarkItem item = new WatermarkItem();
                    item.setText("androidTextMarkup-" + new Date().getTime());
                    item.setFontSize(fontSize);
                    item.setFontName(fontName);
                    item.setRotation(0);
                    // The text size is the font size in screen pixels; drawItem uses it as the
                    // paint's text size.
                    item.setTextSize(pageHost.toPixels(item.getFontSize()));
                    // With a scaled setting the font scale becomes the item's X offset; otherwise
                    // the offset is 0.
                    if (scaled)
                        item.setOffsetX(fontScale);
                    else
                        item.setOffsetX(0);
                    
                    if (textMode)
                    {
                        // The dialog gets the page width and height, and addListener receives the
                        // finished item.
                        TextEditDialog editDialog = new TextEditDialog(AppCore.getInstance().getReadModule()
                                .getActivity(), touchPoint, item, pageHost, pageHost.getBounds()
                                .width(), pageHost.getBounds().height(), addListener);
                        editDialog.showDialog();
                    }
                    else
                    {
                        WatermarkTextDialog dialog = new WatermarkTextDialog(AppCore.getInstance().getReadModule()
                                .getActivity());
                        dialog.setListener(new TextSelectListener()
                        {
                            @Override
                            public void onTextSelected(String text)
                            {
                                // An empty choice leaves the item unused, so nothing is added.
                                if (!AppUtil.isEmpty(text))
                                {
                                    new TextEditDialog(AppCore.getInstance()
                                            .getReadModule().getActivity(), touchPoint, item, text,
                                            pageHost, pageHost.getBounds().width(), pageHost.getBounds().height(),
                                            addListener);
                                }
                            }
                        });
                        dialog.showDialog();
                    }
                    
                    // Both modes pass the down event to super, so creating an item never selects
                    // an existing one.
                    return super.onTouchEvent(event);
                }
                // Without text or markup mode, the down tap leaves the switch and goes to the
                // selection handling below.
                break;
            default:
                // Moves, ups and other actions go to the current handler only while an item is
                // selected; otherwise the base View handles them.
                if (controller.getSelectedWatermark() != null && controller.getCurrentHandler() != null)
                {
                    return controller.getCurrentHandler().onTouchEvent(this, event, event.getAction(), event.getX(), event.getY());
                }
                return super.onTouchEvent(event);
            }
        
        // A down tap while an item is selected goes to its handler, so the hit test below runs
        // only when nothing is selected.
        if (controller.getSelectedWatermark() != null && controller.getCurrentHandler() != null)
        {
            return controller.getCurrentHandler().onTouchEvent(this, event, event.getAction(), event.getX(), event.getY());
        }
        
        // The hit test runs in list order and stops at the first match, so where items overlap,
        // the earlier one in the list is chosen.
        for (WatermarkItem item : items)
        {
            if (item.getRotation() != 0)
            {
                matrix.reset();
                // Inverting the matrix turns the -rotation used in drawItem into +rotation, which
                // maps the touch into the item's unrotated frame so the plain bounds test works.
                // Example: for an item at 90 degrees, the touch is turned 90 degrees back around
                // the item's center.
                matrix.setRotate(-item.getRotation(), item.getCenter().x, item.getCenter().y);
                
                pointBuffer[0] = x;
                pointBuffer[1] = y;
                matrix.invert(matrix);
                matrix.mapPoints(pointBuffer);
                
                touchPoint.set(pointBuffer[0], pointBuffer[1]);
                AppLog.info("R_W_RotatePoint", "X=" + touchPoint.x + " , Y=" + touchPoint.y);
            }
            else
                touchPoint.set(x, y);
            
            if (item.getBounds().contains(touchPoint.x, touchPoint.y))
            {
                controller.selectWatermark(item);
                // For ACTION_DOWN, returning false means the framework sends no further events of
                // that gesture to this view.
                return false;
            }
        }
        
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The page rectangle is filled white only once the renderer has bounds.
        if (pageHost.getBounds() != null)
        {
            canvas.save();
            canvas.drawRect(pageHost.getBounds(), bgPaint);
            canvas.restore();
        }
        
        // The selected item is drawn by the controller's current handler and all others by
        // drawItem, in list order.
        for (WatermarkItem item : items)
        {
            if (item.equals(controller.getSelectedWatermark()))
                controller.getCurrentHandler().onDraw(canvas, item);
            else
                drawItem(canvas, item);
        }
    }

    private void drawItem(Canvas canvas, WatermarkItem item)
    {
        canvas.save();
        
        // Rotation is applied about the item's center and skipped for multiples of 360 such as 0
        // or 720.
        if (item.getRotation() % 360 != 0)
            canvas.rotate(-item.getRotation(), item.getCenter().x, item.getCenter().y);
        
        textPaint.setTextSize(item.getTextSize());
        pageHost.applyTypeface(textPaint, item.getFontName());
        textPaint.setColor(item.getColor());
        // Opacity is a percentage that PdfUtil converts to a paint alpha.
        textPaint.setAlpha(PdfUtil.percentToAlpha(item.getOpacity()));
        
        // The label wraps at the bounds width rounded up, so 120.2 px becomes 121, and after the
        // translate it is drawn from the bounds' top-left corner.
        DynamicLayout renderer = new DynamicLayout(item.getLabelKey(), textPaint, (int)Math.ceil(item.getBounds().width()), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, true);
        canvas.translate(item.getBounds().left, item.getBounds().top);
        renderer.draw(canvas);

        canvas.restore();
    }
    
    /**
     * Runs once the renderer is ready. The pixel text size is recomputed from the stored font
     * size, then the renderer repositions the item.
     */
    private void updateItemScales()
    {
        for (WatermarkItem item : items)
        {
            item.setTextSize(pageHost.toPixels(item.getFontSize()));
            pageHost.arrangeWatermark(item);
        }
    }
    
    public void saveSettings()
    {
        // Every value goes under the WATERMARK group, using the same keys that loadSettings reads.
        AnnotationUtil.setAnnotInt2("WATERMARK", "COLOR", color);
        AnnotationUtil.setAnnotInt2("WATERMARK", "OPACITY", opacity);
        AnnotationUtil.setAnnotString2("WATERMARK", "FontName", fontName);
        AnnotationUtil.setAnnotFloat2("WATERMARK", "FontSize", fontSize);
        AnnotationUtil.setAnnotInt2("WATERMARK", "FontScale", fontScale);
    }
    
    public void loadSettings()
    {
        color = AnnotationUtil.getAnnotIntDefault("WATERMARK", "COLOR");
        fontName = AnnotationUtil.getAnnotStringDefault("WATERMARK", "FontName");
        fontSize = AnnotationUtil.getAnnotFloatDefault("WATERMARK", "FontSize");
        fontScale = AnnotationUtil.getAnnotIntDefault("WATERMARK", "FontScale");
        // Opacity is read with key "OPACITY", the same key that saveSettings writes.
        opacity = AnnotationUtil.getAnnotIntDefault("WATERMARK", "OPACITY");
        
        // Zero or null values count as unset and take defaults: the first preset color, opacity
        // 50, Helvetica and size 24. A saved color or opacity of 0 therefore reads back as the
        // default. A font scale outside 0 to 100, such as -5 or 150, becomes 0.
        if (color == 0)
            color = WatermarkController.presetColors[0];
        if (opacity == 0)
            opacity = 50;
        if (fontName == null)
            fontName = "Helvetica";
        if (fontSize == 0)
            fontSize = 24;
        if (fontScale < 0 || fontScale > 100)
            fontScale = 0;
    }
    
    /**
     * Returns the live list, so a caller's changes appear on the next redraw.
     */
    public ArrayList<WatermarkItem> getItems()
    {
        return items;
    }

    public boolean isTextMode()
    {
        return textMode;
    }
    
    public boolean isMarkupMode()
    {
        return markupMode;
    }
    
    /**
     * Changing a mode neither redraws nor clears the current selection.
     */
    public void setTextMode(boolean textMode)
    {
        this.textMode = textMode;
    }
    
    public void setMarkupMode(boolean markupMode)
    {
        this.markupMode = markupMode;
    }

    public WatermarkController getController()
    {
        return controller;
    }

    public WatermarkParams getDialog()
    {
        return dialog;
    }

    public void setDialog(WatermarkParams dialog)
    {
        this.dialog = dialog;
    }

    public int getColor()
    {
        return color;
    }

    public void setColor(int color)
    {
        this.color = color;
    }

    public int getOpacity()
    {
        return opacity;
    }

    public void setOpacity(int opacity)
    {
        this.opacity = opacity;
    }

    public String getFontName()
    {
        return fontName;
    }

    public void setFontName(String fontName)
    {
        this.fontName = fontName;
    }

    public float getFontSize()
    {
        return fontSize;
    }

    public void setFontSize(float fontSize)
    {
        this.fontSize = fontSize;
    }

    public int getFontScale()
    {
        return fontScale;
    }

    public void setFontScale(int fontScale)
    {
        this.fontScale = fontScale;
    }

    public boolean isScaled()
    {
        return scaled;
    }

    /**
     * This flag controls only whether new items take fontScale as their X offset; fontScale itself
     * is unchanged.
     */
    public void setScaled(boolean scaled)
    {
        this.scaled = scaled;
    }
}
