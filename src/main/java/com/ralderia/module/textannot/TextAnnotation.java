/*
 * Minimal AnnotContent for a text annotation placed at one point on one page. It reports a box
 * built only from that point, type "Text", module name "TextSelectModule" and flags 4, and returns
 * null, zero or an empty string for every other property.
 */
package com.ralderia.module.textannot;

import android.graphics.PointF;

import com.ralderia.annot.text.AnnotContent;
import com.ralderia.doc.model.DM_RectF;

import java.util.ArrayList;

class TextAnnotation implements AnnotContent {

    /**
     * The constructor copies the coordinates with set, so later changes to the caller's PointF do
     * not move the annotation.
     */
    private PointF m_origin = new PointF();
    private int    m_pageIndex;

    /**
     * point must not be null, because its fields are read directly.
     */
    public TextAnnotation(PointF point, int pageIndex) {
        m_origin.set(point.x, point.y);
        m_pageIndex = pageIndex;
    }

    @Override
    public int getPageIndex() {
        return m_pageIndex;
    }

    @Override
    public DM_RectF getBBox() {
        // All four arguments come from the origin as x, y, x, y, so a point at (50, 80) gives (50,
        // 80, 50, 80), a box with no extent.
        return new DM_RectF(
                m_origin.x,
                m_origin.y,
                m_origin.x,
                m_origin.y);
    }

    @Override
    public String getType() {
        return "Text";
    }

    @Override
    public String getSubject() {
        return null;
    }

    @Override
    public String getContents() {
        return null;
    }

    @Override
    public String getModifiedDate() {
        return null;
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    public String getAuthor() {
        return null;
    }

    @Override
    public String getIntent() {
        return null;
    }

    @Override
    public String getNM() {
        return null;
    }

    @Override
    public String getCreationDate() {
        return null;
    }

    @Override
    public String getCuserId() {
        return null;
    }

    @Override
    public String getServerTime() {
        return null;
    }

    @Override
    public String getExtraData() {
        // Returns an empty string where the other text getters return null.
        return "";
    }

    @Override
    public String getModuleName() {
        return "TextSelectModule";
    }

    @Override
    public int getColor() {
        return 0;
    }

    @Override
    public float getLineWidth() {
        return 0;
    }

    @Override
    public ArrayList<Float> getDashes() {
        return null;
    }

    @Override
    public int getFlags() {
        return 4;
    }

    @Override
    public String getReplyTo() {
        return null;
    }

    @Override
    public String getReplyType() {
        return null;
    }

    @Override
    public String getBorderStyle() {
        return null;
    }

    /**
     * Returns 0 for the supplied properties.
     */
    @Override
    public long suppliedProperties() {
        return 0;
    }

}
