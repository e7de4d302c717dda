/*
 * Holds one watermark's settings as plain mutable fields with getters and setters, plus a copy
 * constructor. Setting the label also derives labelKey through WatermarkRenderer.expandMacros, and
 * setting the bounds keeps the center in step while the item is unrotated.
 */
package com.ralderia.security.rms.watermark;

import android.graphics.PointF;
import android.graphics.RectF;

import com.ralderia.app.util.AppResource;
import com.readdle.PDFExpert5.R;

/**
 * Mutable watermark settings. Text defaults to Helvetica 24 (drawn at a text size of 16 pixels),
 * black and fully opaque.
 */
public class WatermarkItem {
	private String label = "";
	/**
	 * Derived from label; it changes only through setLabel or the copy constructor.
	 */
	private String labelKey = "";
	private String text = "";
	private String fontName = "Helvetica";
	private float fontSize = 24.0f;
	private float textSize = 16.0f;
	private int style = 0;
	private int flags = 0;
	private int color = AppResource.getColor2("black", R.color.black);
	private int rotation;
	private int opacity = 100;
	private int offsetX = 0;
	private int offsetY;
	private int spacingX;
	private int spacingY;
	private int pageIndex;
	private String path = "";
	/**
	 * Stays 0 until a caller sets it.
	 */
	private float scale = 0;
	private int layer = 0;
	private int zOrder = 0;
	private float dimension = 0f;

	private RectF bounds = new RectF();
	private PointF center = new PointF();

	public WatermarkItem() {

	}

	/**
	 * Copies every field from src. Strings and primitives are plain values, but bounds and center
	 * end up as the same RectF and PointF objects as in src, so setBounds or setCenter on either
	 * item changes both.
	 */
	public WatermarkItem(WatermarkItem src) {
		this.text = src.getText();
		this.label = src.getLabel();
		this.labelKey = src.getLabelKey();
		this.fontName = src.getFontName();
		this.fontSize = src.getFontSize();
		this.textSize = src.getTextSize();
		this.style = src.getStyle();
		this.color = src.getColor();
		this.flags = src.getFlags();
		this.rotation = src.getRotation();
		this.opacity = src.getOpacity();
		this.offsetX = src.getOffsetX();
		this.offsetY = src.getOffsetY();
		this.spacingX = src.getSpacingX();
		this.spacingY = src.getSpacingY();
		this.pageIndex = src.getPageIndex();
		this.path = src.getPath();
		this.scale = src.getScale();
		this.layer = src.getLayer();
		this.zOrder = src.getZOrder();
		this.dimension = src.getDimension();
		this.bounds = src.getBounds();
		this.center = src.center;
	}

	public float getDimension() {
		return dimension;
	}

	public void setDimension(float dimension) {
		this.dimension = dimension;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getLabel() {
		return label;
	}

	public String getLabelKey() {
		return labelKey;
	}

	public void setLabel(String label) {
		this.label = label;
		// Each call recomputes labelKey from the new label.
		this.labelKey = WatermarkRenderer.expandMacros(label);
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public float getFontSize() {
		return fontSize;
	}

	public void setFontSize(float fontSize) {
		this.fontSize = fontSize;
	}

	/** The font size in view pixels, which the paints draw and measure with. */
	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public float getTextSize() {
		return textSize;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public int getFlags() {
		return flags;
	}

	public void setStyle(int style) {
		this.style = style;
	}

	public int getStyle() {
		return style;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getRotation() {
		return rotation;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public int getOpacity() {
		return opacity;
	}

	public void setOpacity(int opacity) {
		this.opacity = opacity;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	}

	public int getSpacingX() {
		return spacingX;
	}

	public void setSpacingX(int spacingX) {
		this.spacingX = spacingX;
	}

	public int getSpacingY() {
		return spacingY;
	}

	public void setSpacingY(int spacingY) {
		this.spacingY = spacingY;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public int getLayer() {
		return layer;
	}

	public void setLayer(int layer) {
		this.layer = layer;
	}

	public int getZOrder() {
		return zOrder;
	}

	public void setZOrder(int zOrder) {
		this.zOrder = zOrder;
	}

	public void setBounds(RectF rect) {
		// Copies the rectangle into the existing bounds object rather than keeping the caller's
		// object.
		bounds.set(rect);
		// The center follows the bounds only when rotation is a multiple of 360, such as 0, 360 or
		// -360; at 45 the previous center is kept.
		if (rotation % 360 == 0) {
			center.x = bounds.centerX();
			center.y = bounds.centerY();
		}
	}

	/**
	 * Returns the live object, so changing it changes this item without recomputing the center.
	 */
	public RectF getBounds() {
		return bounds;
	}

	public PointF getCenter() {
		return center;
	}

	/**
	 * Updates the existing point in place, so anyone holding the result of getCenter sees the new
	 * values.
	 */
	public void setCenter(float cx, float cy) {
		this.center.x = cx;
		this.center.y = cy;
	}
}
