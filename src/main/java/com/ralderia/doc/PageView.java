/*
 * Contract for one laid-out page. It exposes its DM_Page, index, rotation, display matrix and
 * on-screen size. It converts points and rects between page space and the page on screen, and
 * redraws or renders parts of itself again. The long default section adds other names that reach
 * the same abstract calls, so an implementation only has to write the abstract ones.
 */
package com.ralderia.doc;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_PointF;

/**
 * One page as laid out inside a DocView. Despite their names, intersects and intersectsView (and
 * the names that hand on to them) map a rect in place from page to view coordinates and back.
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
     * The two render calls differ only in taking a RectF or a Rect; the default refresh forms
     * below pass the boolean arguments and the callback through to them.
     */
    void renderRectF(RectF rect, boolean async, boolean flag, DM_Event.EventCallback callback);

    void renderRect(Rect rect, boolean async, boolean flag, DM_Event.EventCallback callback);

    int getPageIndex();

    Matrix getMatrix();

    int getPageRotation();

    int getWidth();

    float convertScale(float scale);

    /** width and height of the page on screen, in pixels */
    int getPageWidth();

    int getPageHeight();

    // the same conversions under the names callers use: "pdf"/"page" is the page space, "page
    // view" the page on screen, "doc view"/"display" the document view
    default boolean convertPdfRectToPageViewRect(RectF rect) { return intersects(rect); }
    default boolean pdfRectToPageViewRect(RectF rect) { return intersects(rect); }
    default boolean toPageViewRect(RectF rect) { return intersects(rect); }
    default boolean pageToViewRect(RectF rect) { return intersects(rect); }
    default boolean convertToDeviceRect(RectF rect) { return intersects(rect); }
    default boolean mapRect(RectF rect) { return intersects(rect); }
    default boolean pageToView(RectF rect) { return intersects(rect); }
    default boolean convertPageViewRectToPdf(RectF rect) { return intersectsView(rect); }
    default boolean viewToPageRect(RectF rect) { return intersectsView(rect); }
    default boolean toPageRect(RectF rect) { return intersectsView(rect); }
    default boolean viewToPage(RectF rect) { return intersectsView(rect); }
    /**
     * This PointF overload of intersects is a point conversion through isPointInside, not a rect
     * test; a RectF argument picks the rect form at compile time.
     */
    default boolean intersects(PointF point) { return isPointInside(point); }
    default boolean pageToViewPoint(PointF point) { return isPointInside(point); }
    default boolean pageToView(PointF point) { return isPointInside(point); }
    default boolean toViewPoint(PointF point) { return isPointInside(point); }
    default boolean convertPdfToPageView(PointF point) { return isPointInside(point); }
    default boolean convertPdfPtToPageViewPt(PointF point) { return isPointInside(point); }
    /**
     * Page view to page space for points goes through isPointOnPage.
     */
    default boolean viewToPagePoint(PointF point) { return isPointOnPage(point); }
    default boolean viewToPage(PointF point) { return isPointOnPage(point); }
    default boolean toPdfPoint(PointF point) { return isPointOnPage(point); }
    default boolean convertToPdfPoint(PointF point) { return isPointOnPage(point); }
    default boolean convertPageViewPtToPdfPt(PointF point) { return isPointOnPage(point); }
    default boolean convertPageViewPointToPdf(PointF point) { return isPointOnPage(point); }
    /**
     * Page view to doc view rects use containsRect.
     */
    default boolean convertPageViewRectToDocViewRect(RectF rect) { return containsRect(rect); }
    default boolean toDisplayRect(RectF rect) { return containsRect(rect); }
    /**
     * The three Rect forms pass the rect to updateBounds and do nothing more.
     */
    default void invalidate(Rect rect) { updateBounds(rect); }
    default void refresh(Rect rect) { updateBounds(rect); }
    default void setFocusRect(Rect rect) { updateBounds(rect); }
    /**
     * The four-argument forms hand render, isViewRect and callback on by position, as the async,
     * flag and callback of renderRect or renderRectF.
     */
    default void refresh(Rect rect, boolean render, boolean isViewRect, DM_Event.EventCallback callback) { renderRect(rect, render, isViewRect, callback); }
    default void refresh(RectF rect, boolean render, boolean isViewRect, DM_Event.EventCallback callback) { renderRectF(rect, render, isViewRect, callback); }
    default void refreshRect(RectF rect, boolean render, boolean isViewRect, DM_Event.EventCallback callback) { renderRectF(rect, render, isViewRect, callback); }
    default void invalidate(RectF rect, boolean render, boolean isViewRect, DM_Event.EventCallback callback) { renderRectF(rect, render, isViewRect, callback); }
    default Matrix getDisplayMatrix() { return getMatrix(); }
    /**
     * getHeight returns the on-screen page height from getPageHeight, whereas getWidth is abstract
     * and written separately.
     */
    default int getHeight() { return getPageHeight(); }
    default int getViewWidth() { return getPageWidth(); }
    default int getViewHeight() { return getPageHeight(); }
}
