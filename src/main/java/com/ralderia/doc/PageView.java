package com.ralderia.doc;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_PointF;

/**
 * One page as laid out inside a DocView; the hit-test methods take either page or view
 * coordinates.
 */
public interface PageView {
    DM_Page getPage();

    boolean intersects(RectF rect);

    boolean intersectsView(RectF rect);

    boolean containsDMPoint(DM_PointF point);

    boolean containsPagePoint(DM_PointF point);

    boolean isPointOnPage(PointF point);

    boolean isPointInside(PointF point);

    boolean containsRect(RectF rect);

    boolean isVisible();

    void invalidateRect(RectF rect);

    void updateBounds(Rect rect);

    /**
     * async selects deferred rendering; callback receives the outcome.
     */
    void renderRectF(RectF rect, boolean async, boolean flag, DM_Event.EventCallback callback);

    void renderRect(Rect rect, boolean async, boolean flag, DM_Event.EventCallback callback);

    int getPageIndex();

    Matrix getMatrix();

    int getPageRotation();

    int getWidth();

    float convertScale(float scale);

}
