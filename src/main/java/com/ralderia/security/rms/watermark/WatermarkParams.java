package com.ralderia.security.rms.watermark;

/**
 * Plain holder of position, size and text; a new instance starts at origin 0,0 with empty text.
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
     * Copies fields straight across from WatermarkItem by the accessors shown, with no
     * conversion.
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
