/*
 * Contract for the view that shows a DM_Document as laid-out pages. It holds the current document
 * and a ViewState snapshot of scroll, zoom, rotation and layout, and hands out one PageView per
 * page. It moves between pages and maps points and rects between page and screen coordinates. It
 * tells the registered document, draw, activate, page and touch listeners what happens. The nested
 * DocViewFactory is where the implementation is chosen. Most default methods near the end are
 * other names for the abstract calls; a few reach the app-wide host through AppCore or go through
 * getPageView.
 */
package com.ralderia.doc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.task.PageListView;
import com.ralderia.read.ReaderCore;

public interface DocView {
    /**
     * Mutable snapshot of how the document is laid out and scrolled; all fields are public and
     * this class checks none of them.
     */
    class ViewState {
        public int scrollX = 0;
        public int scrollY = 0;
        /**
         * ToolManagerImpl turns its touch handling off when this is 3.
         */
        public int layoutMode = 2;
        public int rotation = 0;
        public int padding = 0;
        public float scale = 1f;
        public int offsetX = 0;
        public int offsetY = 0;
        public boolean autoFit = true;
        public float zoom = 1f;
        public int pageIndex = 0;
        public int pageCount = 0;
        /**
         * Stays 0 until something sets it, and toScreenPoint divides by it whenever pageIndex is
         * not 0.
         */
        public float baseScale = 0f;
        public float anchorY = 0f;
        public int gridSize = 0;
        /** kept with the reading position of cloud documents */
        public int displayMode = 0;
        public int zoomType = 0;
        public int zoomMode = 0;
        public float secondaryZoom = 1f;

        public ViewState() {
        }

        /**
         * Returns a new Point on each call, so changing the result leaves this state untouched.
         */
        public Point getOffset() {
            return new Point(offsetX, offsetY);
        }

        /**
         * For page 0 this is just the raw offset. Otherwise both offsets are divided by scale and
         * by pageIndex / baseScale, X is negated and anchorY is added to Y. For example, pageIndex
         * 2, baseScale 0.5, scale 2, offsetX 40, offsetY 80 and anchorY 10 give a divisor of 2 * 4
         * = 8, so the result is (-5, 20). With baseScale 0 the float divisor is infinite and the
         * result is (0, anchorY cut to an int).
         */
        public Point toScreenPoint() {
            if (pageIndex != 0) {
                float scaledBase = pageIndex / baseScale;
                int sx = (int) (-offsetX / scale / scaledBase);
                int sy = (int) (anchorY + offsetY / scale / scaledBase);
                return new Point(sx, sy);
            }
            return new Point(offsetX, offsetY);
        }

        /**
         * Copies every field one by one, so a field added to ViewState must be added here too, or
         * copies will keep its default.
         */
        public ViewState(ViewState src) {
            this.scrollX = src.scrollX;
            this.scrollY = src.scrollY;
            this.layoutMode = src.layoutMode;
            this.rotation = src.rotation;
            this.padding = src.padding;
            this.scale = src.scale;
            this.offsetX = src.offsetX;
            this.offsetY = src.offsetY;
            this.autoFit = src.autoFit;
            this.zoom = src.zoom;
            this.pageIndex = src.pageIndex;
            this.pageCount = src.pageCount;
            this.baseScale = src.baseScale;
            this.anchorY = src.anchorY;
            this.gridSize = src.gridSize;
            this.displayMode = src.displayMode;
            this.zoomType = src.zoomType;
            this.zoomMode = src.zoomMode;
            this.secondaryZoom = src.secondaryZoom;
        }
    }

    class DocViewFactory {
        /**
         * Builds a new DocViewImpl on each call; nothing is cached.
         */
        public static DocView create(ReaderCore readerCore, Context context) {
            return new com.ralderia.doc.task.DocViewImpl(readerCore, context);
        }
    }
    void setDocument(DM_Document document, ViewState viewState);

    DM_Document getDocument();

    void setViewport(RectF rect);

    PageView getPageView(int pageIndex);

    void gotoPrevPage(boolean animate);

    void refresh();

    void scrollToPoint(int pageIndex, float x, float y, boolean smooth);

    void scrollToPage(int pageIndex, float x, float y, boolean smooth);

    void setPageLocked(int pageIndex, boolean locked);

    void setZoomLocked(boolean locked);

    boolean canGoForward();

    void goBack(boolean animate);

    void gotoNextPage(boolean animate);

    boolean hitTestPagePoint(int pageIndex, PointF point);

    boolean hitTestPageRect(int pageIndex, RectF rect);

    boolean hitTestScreenPoint(int pageIndex, PointF point);

    boolean hitTestScreenRect(int pageIndex, RectF rect);

    Matrix getPageMatrix(int pageIndex);

    int getCurrentPage();

    void setCurrentPage(int pageIndex);

    boolean isPointInPage(int pageIndex, PointF point);

    boolean isRectInPage(int pageIndex, RectF rect);

    boolean isPointOnScreen(int pageIndex, PointF point);

    boolean isRectOnScreen(int pageIndex, RectF rect);

    ViewState getViewState();

    void goForward(boolean animate);

    boolean canGoBack();

    void addDocumentListener(DocumentListener listener);

    void removeDocumentListener(DocumentListener listener);

    void addDrawListener(DrawListener listener);

    void removeDrawListener(DrawListener listener);

    void addActivateListener(ActivateListener listener);

    void removeActivateListener(ActivateListener listener);

    void addPageListener(PageListener listener);

    void removePageListener(PageListener listener);

    void addTouchListener(TouchListener listener);

    void removeTouchListener(TouchListener listener);

    void setAnimating(boolean animating);

    boolean isAnimating();

    boolean isReady();

    void resetView();

    void invalidate(Rect rect);

    void clearSelection();

    void reloadView();

    ViewGroup getContainer();

    PageListView getLayout();

    float getRotation();

    /** how far the pages are shifted up (setCurrentPage sets it) */
    int getTopOffset();

    /** renders every page again, as after the document changed underneath */
    void refreshDocument();

    void release();

    // the same calls under the names callers use
    default DM_Document getCurrentDocument() { return getDocument(); }
    default DM_Document getCurrentDoc() { return getDocument(); }
    default DM_Document getDoc() { return getDocument(); }
    default DM_Document getDocManager() { return getDocument(); }
    default DM_Document getDocumentManager() { return getDocument(); }
    /**
     * Calls getDocument twice and gives null when there is no document instead of failing.
     */
    default DM_Document.DocumentInfo getDocumentInfo() { return getDocument() == null ? null : getDocument().getDocumentInfo(); }
    default void registerDocumentListener(DocumentListener listener) { addDocumentListener(listener); }
    default void unregisterDocumentListener(DocumentListener listener) { removeDocumentListener(listener); }
    default int getCurrentPageIndex() { return getCurrentPage(); }
    default ViewState getViewStatus() { return getViewState(); }
    default ViewGroup getDisplayView() { return getContainer(); }
    /**
     * Needs getContainer to return non-null; there is no check here.
     */
    default View getRootView() { return getContainer().getRootView(); }
    /**
     * Both offset aliases go through other calls: the getter returns getTopOffset, and the setter
     * hands its value straight to setCurrentPage.
     */
    default int getBottomOffset() { return getTopOffset(); }
    default void setBottomOffset(int offset) { setCurrentPage(offset); }
    default void gotoPage(int pageIndex, float x, float y, boolean animate) { scrollToPage(pageIndex, x, y, animate); }
    /**
     * The one-argument form scrolls to the page origin (0, 0) without animation.
     */
    default void gotoPage(int pageIndex) { scrollToPage(pageIndex, 0, 0, false); }
    default void scrollToPosition(int pageIndex, float x, float y, boolean animate) { scrollToPoint(pageIndex, x, y, animate); }
    /**
     * Passes the rect on to setViewport; nothing is invalidated here directly.
     */
    default void invalidateRect(RectF rect) { setViewport(rect); }
    /**
     * All three page-to-page-view rect names end in hitTestPageRect with the caller's rect.
     */
    default boolean convertPdfRectToPageViewRect(int pageIndex, RectF rect) { return hitTestPageRect(pageIndex, rect); }
    default boolean convertPdfRectToPageView(int pageIndex, RectF rect) { return hitTestPageRect(pageIndex, rect); }
    default boolean convertPageToViewRect(int pageIndex, RectF rect) { return hitTestPageRect(pageIndex, rect); }
    default boolean convertPageViewRectToDisplayRect(int pageIndex, RectF rect) { return isRectInPage(pageIndex, rect); }
    default DM_Document getCurrentFile() { return getDocument(); }
    default DM_Document getReadView() { return getDocument(); }
    default void refresh(Rect rect) { invalidate(rect); }
    /**
     * Toolbars belong to the app host, not this view, so both calls go through the AppCore
     * singleton's read module and need it to be set up.
     */
    default void showToolbars() { com.ralderia.app.AppCore.getInstance().getReadModule().getHost().showToolbars(); }
    default void hideToolbars() { com.ralderia.app.AppCore.getInstance().getReadModule().getHost().hideToolbars(); }
    /**
     * For points, page space to page view goes to hitTestPagePoint and page view back to page
     * space goes to hitTestScreenPoint; the rect form goes to hitTestScreenRect.
     */
    default boolean convertPdfPtToPageViewPt(int pageIndex, PointF point) { return hitTestPagePoint(pageIndex, point); }
    default boolean convertPageViewPtToPdfPt(int pageIndex, PointF point) { return hitTestScreenPoint(pageIndex, point); }
    default boolean convertPageViewRectToPdfRect(int pageIndex, RectF rect) { return hitTestScreenRect(pageIndex, rect); }
    /**
     * Names toward the doc view or display use isRectInPage and isPointInPage. Names from the doc
     * view or display back to the page view use isPointOnScreen and isRectOnScreen.
     */
    default boolean convertPageViewRectToDocViewRect(int pageIndex, RectF rect) { return isRectInPage(pageIndex, rect); }
    default boolean toDisplayRect(int pageIndex, RectF rect) { return isRectInPage(pageIndex, rect); }
    default boolean convertPageViewPtToDocViewPt(int pageIndex, PointF point) { return isPointInPage(pageIndex, point); }
    default boolean convertDocViewPtToPageViewPt(int pageIndex, PointF point) { return isPointOnScreen(pageIndex, point); }
    default boolean convertDisplayViewPtToPageViewPt(int pageIndex, PointF point) { return isPointOnScreen(pageIndex, point); }
    default boolean convertPageViewPtToDisplayViewPt(int pageIndex, PointF point) { return isPointInPage(pageIndex, point); }
    default boolean toDocViewPoint(int pageIndex, PointF point) { return isPointInPage(pageIndex, point); }
    default boolean convertDocViewRectToPageViewRect(int pageIndex, RectF rect) { return isRectOnScreen(pageIndex, rect); }

    /** a page space point to doc view coordinates */
    default boolean pageToScreenPoint(int pageIndex, PointF point) {
        // When hitTestPagePoint returns false, isPointInPage is not called and false comes back.
        return hitTestPagePoint(pageIndex, point) && isPointInPage(pageIndex, point);
    }

    /** redraws a page view rect of a page */
    default void invalidatePageRect(int pageIndex, RectF rect) {
        // A page index with no page view is skipped silently.
        PageView pageView = getPageView(pageIndex);
        if (pageView != null) pageView.invalidateRect(rect);
    }

    /** renders a page view rect of a page again */
    default void setPageDirtyRect(int pageIndex, RectF rect) {
        // Also skips a missing page view; the true argument goes to renderRectF's async flag, and
        // no callback is given.
        PageView pageView = getPageView(pageIndex);
        if (pageView != null) pageView.renderRectF(rect, true, false, null);
    }

    /**
     * Listener types taken by the add and remove pairs above; DocView declares only their
     * registration, not when each callback fires.
     */
    public interface DocumentListener {
        void onDocumentOpened(DM_Document document);

        void onDocumentClosed(DM_Document document);
    }

    public interface DrawListener {
        void onDrawView(DocView docView, Canvas canvas);

        void onDrawPage(PageView pageView, Canvas canvas);
    }

    public interface ActivateListener {
        void onActivated();
    }

    public interface PageListener {
        void onPageChanged(int pageIndex);

        void onPageSelected(int pageIndex);

        void onPageRangeChanged(int startPage, int endPage);
    }

    public interface TouchListener {
        boolean onInterceptTouch(MotionEvent event);

        boolean onConsumeTouch(MotionEvent event);

        void onTouchDown(MotionEvent event);
    }
}
