/*
 * Keeps a drawing tool's colour, opacity and line width in fields, loads them from AnnotationUtil
 * under the annotation type at construction, and writes each change back at once. The toolbar
 * buttons made in the constructor send clicks to onClick. That either leaves the tool or opens the
 * host's property bar anchored on the button, and the bar's edits come back through
 * onPropertyChanged into the setters. The bar is closed on deactivation and on configuration
 * changes, and the touch, draw and event hooks do nothing here.
 */
package com.ralderia.doc.model;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.config.ToolbarIds;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.Tool;
import com.ralderia.read.ReaderCore;
import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.view.toolbar.imp.CirclePropertyItem;
import com.ralderia.view.toolbar.imp.ToolBarImageItem;

import com.readdle.PDFExpert5.R;

import java.util.ArrayList;

/**
 * Base of the drawing tools: a Tool with a colour, opacity and line width that the property bar
 * edits and that are kept per annotation type (AnnotationUtil) between sessions. Subclasses say
 * which properties they offer (getSupportedProperties), fill the bar (initPropertyBar) and set up
 * their paint (setPaintProperty).
 */
public abstract class AnnotPropertyEditor implements Tool, PropertyBar.PropertyListener, View.OnClickListener,
        View.OnLongClickListener {
    /**
     * These are taken once in the constructor from the singleton, so AppCore and its read module
     * must exist before any subclass is built.
     */
    protected AppCore app;
    protected ReaderCore reader;
    protected DocView docView;
    protected Context context;

    /** the tool name (getName) and the key its settings are kept under */
    protected String handlerName;
    /**
     * The key under which AnnotationUtil stores this tool's colour, opacity and thickness.
     */
    protected String annotType;
    protected String displayName;
    protected ArrayList<Integer> displayIcons = new ArrayList<Integer>();

    /**
     * An ARGB colour.
     */
    protected int color;
    /**
     * A percentage from 0 to 100, which setPaintProperty turns into an alpha value.
     */
    protected int opacity;
    /**
     * Scaled through PageView.convertScale whenever the paint is set up.
     */
    protected float lineWidth;

    /**
     * Null until the bar is first shown; after that, it holds the host's bar.
     */
    protected PropertyBar propertyBar;
    /** toolbar buttons: the colour, the property bar and leaving the tool */
    protected CirclePropertyItem colorItem;
    protected ToolBarImageItem propertyItem;
    protected ToolBarImageItem doneItem;

    public AnnotPropertyEditor(String handlerName, String annotType) {
        this.handlerName = handlerName;
        this.annotType = annotType;
        app = AppCore.getInstance();
        reader = app.getReadModule();
        docView = reader.getReaderView();
        context = app.getAppContext();
        // When nothing is stored, the defaults are opaque red, 100 percent opacity and a width of
        // 2.0.
        color = AnnotationUtil.getAnnotInt(annotType, "COLOR", 0xFFFF0000);
        opacity = AnnotationUtil.getAnnotInt(annotType, "OPACITY", 100);
        lineWidth = AnnotationUtil.getAnnotFloat(annotType, "THICKNESS", 2.0f);

        // the items of the tool set bar, tagged and drawn as the other tools' items
        colorItem = new CirclePropertyItem(context);
        // The tags are the toolbar action ids that the other tools' items use too.
        colorItem.setTag(ToolbarIds.ACTION_ID_102);
        colorItem.setOnClickListener(this);
        propertyItem = new ToolBarImageItem(context);
        propertyItem.setTag(ToolbarIds.ACTION_ID_108);
        propertyItem.setImageResource(R.drawable._30500_mt_more_selector);
        propertyItem.setOnClickListener(this);
        doneItem = new ToolBarImageItem(context);
        doneItem.setTag(ToolbarIds.ACTION_ID_100);
        doneItem.setImageResource(R.drawable._30500_rd_annot_create_ok_selector);
        doneItem.setOnClickListener(this);
        // Every instance registers its own listener with the reader.
        reader.registerKeyListener(new DefaultActivityListener() {
            @Override
            public void onConfigurationChanged(Activity act, Configuration config) {
                AnnotPropertyEditor.this.onConfigurationChanged(config);
            }
        });
    }

    /** the screen turned: an open property bar would sit at the old place */
    public void onConfigurationChanged(Configuration newConfig) {
        dismissPropertyBar();
    }

    /* ================================================================================
     * Tool
     */
    @Override
    public String getName() {
        return handlerName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public ArrayList<Integer> getDisplayIcons() {
        return displayIcons;
    }

    @Override
    public int correspondingReadState() {
        // Returns the same read state, 0, for every subclass that does not override it.
        return 0;
    }

    @Override
    public void onActivate() {
    }

    @Override
    public void onDeactivate() {
        dismissPropertyBar();
    }

    @Override
    public void onDraw(DocView view, Canvas canvas) {
    }

    @Override
    public void onDraw(PageView pageView, Canvas canvas) {
    }

    @Override
    public boolean onTouchEvent(DocView view, MotionEvent event, MotionEvent frameEvent, int action, PointF point) {
        return false;
    }

    @Override
    public boolean onTouchEvent(PageView pageView, MotionEvent event, MotionEvent frameEvent, int action, PointF point) {
        return false;
    }

    @Override
    public int handleEventFromJni(int eventCode, AppParams input, AppParams output) {
        // Returns the same code for every event, without reading input or writing output.
        return 10;
    }

    /* ================================================================================
     * Properties
     */
    public int getColor() {
        return color;
    }

    public int getDefaultColor() {
        // Returns the current, possibly user-changed colour rather than a fixed default.
        return getColor();
    }

    public void setColor(int color) {
        // Each change is stored at once, so every step of a slider writes to storage.
        this.color = color;
        AnnotationUtil.setAnnotInt(annotType, "COLOR", color);
    }

    /** the colour shown on the tool's button */
    public void setDisplayColor(int color) {
        // Goes through setColor, so the colour is also stored.
        setColor(color);
    }

    public int getOpacity() {
        return opacity;
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
        AnnotationUtil.setAnnotInt(annotType, "OPACITY", opacity);
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
        AnnotationUtil.setAnnotFloat(annotType, "THICKNESS", lineWidth);
    }

    /** the property bar items this tool offers: 1 colour, 2 opacity, 4 line width */
    protected long getSupportedProperties() {
        // Bit flags combined with OR, giving 7, for all three properties.
        return 1L | 2L | 4L;
    }

    protected void initPropertyBar(PropertyBar bar) {
        bar.setPropertyChangeListener(this);
        // All three values are set below even when a subclass mask hides some of them.
        bar.setPropertyMask(getSupportedProperties());
        bar.setProperty(1L, color);
        bar.setProperty(2L, opacity);
        bar.setProperty(4L, lineWidth);
    }

    protected void setPaintProperty(PageView pageView, Paint paint) {
        paint.setColor(color);
        // Must follow setColor, because setColor also replaces the alpha with the colour's own;
        // 100 percent gives 255, and 50 gives 50*255/100 = 127.
        paint.setAlpha(opacity * 255 / 100);
        paint.setStrokeWidth(pageView.convertScale(lineWidth));
    }

    @Override
    public void onPropertyChanged(long property, int value) {
        // Property 128 is taken as a colour as well.
        if (property == 1L || property == 128L)
            setColor(value);
        else if (property == 2L)
            setOpacity(value);
    }

    @Override
    public void onPropertyChanged(long property, float value) {
        // Only the line width arrives as a float; any other property is ignored here.
        if (property == 4L)
            setLineWidth(value);
    }

    /* ================================================================================
     * Property bar
     */
    protected void showPropertyBar(RectF anchor) {
        // The bar is fetched again on each show, and initPropertyBar makes this tool its listener
        // every time.
        propertyBar = reader.getHost().getPropertyBar();
        initPropertyBar(propertyBar);
        propertyBar.show(anchor, false);
    }

    protected void dismissPropertyBar() {
        // Handles the case where the bar has never been shown.
        if (propertyBar != null && propertyBar.isShowing())
            propertyBar.dismiss();
    }

    protected void hidePropertyBar() {
        dismissPropertyBar();
    }

    @Override
    public void onClick(View v) {
        if (v == doneItem.getContentView()) {
            // Activating no tool ends this one.
            reader.getToolManager().activateTool(null);
        } else {
            // Any other item opens the bar anchored to that item's rectangle in the window: a 48
            // by 48 view at (40, 900) gives the anchor (40, 900, 88, 948).
            RectF anchor = new RectF();
            int[] location = new int[2];
            v.getLocationInWindow(location);
            anchor.set(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
            showPropertyBar(anchor);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns false, so a long press is not consumed.
        return false;
    }
}
