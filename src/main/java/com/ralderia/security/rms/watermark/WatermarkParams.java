package com.ralderia.security.rms.watermark;

/**
 * A watermark's page range, under position and size names: left is the range type, top its
 * sub-type, width and height the first and last page, text the typed page list.
 */
public class WatermarkParams {

    private int left;
    private int top;
    private int width;
    private int height;
    private String text = "";

    public WatermarkParams () {
        left = 0;
        top = 0;
    }

    /**
     * Copies the page range from WatermarkItem; WatermarkRenderer.applyStyle copies it back.
     */
    public WatermarkParams(WatermarkItem watermark) {
        left = watermark.getOffsetY();
        top = watermark.getSpacingX();
        width = watermark.getSpacingY();
        height = watermark.getPageIndex();
        text = watermark.getPath();
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
