package com.ralderia.doc.task;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;

import com.ralderia.app.AppCore;
import com.ralderia.doc.DocView;
import com.ralderia.doc.impl.ToolManagerImpl;
import com.ralderia.doc.model.DM_Document;

import java.util.ArrayList;

/**
 * The page container of a DocViewImpl: it lays the page views of a PageLayout out in one column
 * (each page at its fit size times viewState.scale), scrolls and zooms them with gestures, hands
 * touches to the tools and draws the visible pages. viewState.pageIndex is the page at the top of
 * the screen and viewState.offsetX/offsetY the screen position of that page's origin.
 */
class PageContainer extends ViewGroup
{
	static final int PAGE_GAP = 8;

	protected DocViewImpl docView;
	protected DocView.ViewState viewState = new DocView.ViewState();
	/** drawn above the pages when added by the doc view */
	protected View overlayView;
	/** sub documents shown as extra pages, and documents holding text regions (PageLayout) */
	protected ArrayList<DocumentStub> overlays = new ArrayList<DocumentStub>();
	protected ArrayList<DocumentStub> stubs = new ArrayList<DocumentStub>();
	protected PageLayout pageRegistry;
	protected DocumentEngine taskManager;
	protected RenderDocument document;

	protected ArrayList<PageViewImpl> pageViews = new ArrayList<PageViewImpl>();
	/** page tops and lefts in content coordinates, by layout position */
	protected int[] pageTops = new int[0];
	protected int[] pageLefts = new int[0];
	protected int contentWidth, contentHeight;

	protected boolean pagingEnabled;
	protected boolean animationEnabled = true;
	protected boolean zooming;
	protected boolean layoutPending;
	protected int renderFlags = 1;
	protected int colorMode = 0;

	protected GestureDetector gestureDetector;
	protected ScaleGestureDetector scaleDetector;
	protected OverScroller scroller;
	protected MotionEvent downEvent;
	protected boolean toolTouching;

	protected PageContainer(Context context, DocViewImpl docView)
	{
		super(context);
		this.docView = docView;
		setWillNotDraw(false);
		scroller = new OverScroller(context);
		overlayView = new View(context) {
			@Override
			protected void onDraw(Canvas canvas) {
				PageContainer.this.docView.drawOverlay(canvas);
			}
		};
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (zooming) return true;
				scrollContentTo(viewState.scrollX + (int) dx, viewState.scrollY + (int) dy);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				if (zooming) return true;
				if (pagingEnabled) {
					int page = positionAt(viewState.scrollY + getHeight() / 2) + (vy < 0 ? 1 : -1);
					page = Math.max(0, Math.min(pageViews.size() - 1, page));
					smoothScrollTo(viewState.scrollX, pageTops.length > page ? pageTops[page] : 0);
					return true;
				}
				scroller.fling(viewState.scrollX, viewState.scrollY, (int) -vx, (int) -vy,
						0, Math.max(0, contentWidth - getWidth()), 0, Math.max(0, contentHeight - getHeight()));
				postInvalidate();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return dispatchToTools(e, 100);
			}

			@Override
			public void onLongPress(MotionEvent e) {
				dispatchToTools(e, 101);
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (dispatchToTools(e, 102)) return true;
				zoomAt((int) e.getX(), (int) e.getY(), viewState.scale > 1.0f ? 1.0f / viewState.scale : 2.0f);
				return true;
			}
		});
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				zooming = true;
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomAt((int) detector.getFocusX(), (int) detector.getFocusY(), detector.getScaleFactor());
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				zooming = false;
				refreshVisiblePages();
			}
		});
	}

	/* ================================================================================
	 * Document
	 */
	protected void resetLayout()
	{
		recycle();
		document = null;
		pageRegistry = null;
		viewState.scrollX = viewState.scrollY = 0;
		scroller.forceFinished(true);
	}

	protected void loadDocument(DocumentEngine engine, RenderDocument doc, DocView.ViewState state)
	{
		taskManager = engine;
		document = doc;
		viewState = new DocView.ViewState(state);
		if (viewState.scale < 1.0f) viewState.scale = 1.0f;
		viewState.pageCount = doc.getPageCount();
		final int page = viewState.pageIndex;
		final int x = viewState.offsetX, y = viewState.offsetY;
		buildPages();
		doc.restartPrerender();
		if (getWidth() > 0)
			scrollPageBy(page, x, y);
		else
			post(new Runnable() {
				@Override
				public void run() {
					layoutPages();
					scrollPageBy(page, x, y);
				}
			});
	}

	/** (re)creates the page views of the current layout mode */
	protected void buildPages()
	{
		recycle();
		if (document == null) return;
		pageRegistry = new PageLayout(getContext(), docView, taskManager, viewState.layoutMode);
		for (int i = 0; i < pageRegistry.getPageCount2(); i++)
			pageViews.add(pageRegistry.obtainPageView(i, null, this));
		layoutPages();
	}

	protected void reloadPages(DM_Document doc, int index)
	{
		// pages were added or removed: the page list is built again at the same position
		if (doc != document) return;
		int page = viewState.pageIndex;
		int x = viewState.offsetX, y = viewState.offsetY;
		viewState.pageCount = document.getPageCount();
		buildPages();
		scrollPageBy(Math.min(page, viewState.pageCount - 1), x, y);
	}

	protected void updatePage(DM_Document doc, int index)
	{
		if (doc != document) return;
		PageViewImpl pv = getPageView(index);
		if (pv != null)
			pv.renderRect(null, true, true, null);
	}

	protected void recycle()
	{
		for (PageViewImpl pv : pageViews)
			pv.resetState();
		pageViews.clear();
		pageTops = new int[0];
		pageLefts = new int[0];
		contentWidth = contentHeight = 0;
	}

	protected void clearPages()
	{
		for (PageViewImpl pv : pageViews)
			pv.releaseAnnotCache();
	}

	protected void recycleViews()
	{
		int page = viewState.pageIndex;
		int x = viewState.offsetX, y = viewState.offsetY;
		buildPages();
		scrollPageBy(page, x, y);
	}

	/* ================================================================================
	 * Page access
	 */
	protected PageViewImpl getPageView(int pageIndex)
	{
		if (pageRegistry == null) return null;
		for (int i = 0; i < pageViews.size() && i < pageRegistry.pageItems.size(); i++) {
			PageRequest request = pageRegistry.pageItems.get(i);
			if (!request.needsRender && request.pageIndex == pageIndex)
				return pageViews.get(i);
		}
		return null;
	}

	protected int getCurrentPage()
	{
		return viewState.pageIndex;
	}

	protected int getLayout()
	{
		return renderFlags;
	}

	protected int getRenderOptions()
	{
		return getLayout();
	}

	/** render type of a page: 1 fits the whole page, 2 the width */
	protected int getRenderMode()
	{
		return viewState.autoFit ? 1 : 2;
	}

	protected int getColorMode()
	{
		return colorMode;
	}

	protected DocView.ViewState resetView()
	{
		return viewState;
	}

	protected boolean isZooming()
	{
		return zooming;
	}

	protected boolean isScrollable()
	{
		return !scroller.isFinished();
	}

	/** fit scale of a page of the given size in points */
	protected float getPageScale(int pageIndex, float pageW, float pageH)
	{
		if (getWidth() == 0 || pageW == 0) return 1.0f;
		float scale = getWidth() / pageW;
		if (getRenderMode() == 1 && getHeight() > 0 && pageH > 0)
			scale = Math.min(scale, getHeight() / pageH);
		return scale;
	}

	protected float getZoomFactor(int pageIndex)
	{
		return viewState.scale;
	}

	/* ================================================================================
	 * Notifications from the page views: a page got its size, so the column is laid out again
	 */
	protected void addPage(PageViewImpl pageView)
	{
		requestPageLayout();
	}

	protected void refreshPage(PageViewImpl pageView, boolean relayout)
	{
		requestPageLayout();
	}

	protected void onPageChanged(int pageIndex)
	{
		requestPageLayout();
	}

	protected void notifyPageChanged(int pageIndex)
	{
		onPageChanged(pageIndex);
	}

	protected void requestPageLayout()
	{
		if (layoutPending) return;
		layoutPending = true;
		post(new Runnable() {
			@Override
			public void run() {
				layoutPending = false;
				int page = viewState.pageIndex;
				int x = viewState.offsetX, y = viewState.offsetY;
				layoutPages();
				scrollPageBy(page, x, y);
			}
		});
	}

	/* ================================================================================
	 * Layout
	 */
	protected void layoutChildren(int l, int t, int r, int b)
	{
		layout(l, t, r, b);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		if (overlayView.getParent() == this || overlayView.getParent() == docView)
			overlayView.layout(0, 0, r - l, b - t);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if (document == null) return;
		int page = viewState.pageIndex;
		int x = viewState.offsetX, y = viewState.offsetY;
		// the fit sizes follow the view width
		for (PageViewImpl pv : pageViews)
			pv.computeLayout();
		layoutPages();
		scrollPageBy(page, x, y);
	}

	/** sizes every page at the current scale and stacks them */
	protected void layoutPages()
	{
		int n = pageViews.size();
		pageTops = new int[n];
		pageLefts = new int[n];
		int top = 0, width = getWidth();
		for (int i = 0; i < n; i++) {
			PageViewImpl pv = pageViews.get(i);
			Point size = pv.getSize();
			int w = (int) (size.x * viewState.scale);
			int h = (int) (size.y * viewState.scale);
			pv.setSize(w, h);
			width = Math.max(width, w);
			pageTops[i] = top;
			top += h + PAGE_GAP;
		}
		contentWidth = width;
		contentHeight = Math.max(0, top - PAGE_GAP);
		for (int i = 0; i < n; i++) {
			int w = (int) (pageViews.get(i).getSize().x * viewState.scale);
			pageLefts[i] = (contentWidth - w) / 2;
		}
	}

	/** layout position of the page at content y */
	protected int positionAt(int contentY)
	{
		for (int i = pageTops.length - 1; i >= 0; i--) {
			if (contentY >= pageTops[i])
				return i;
		}
		return 0;
	}

	/* ================================================================================
	 * Scrolling
	 */
	protected void scrollContentTo(int x, int y)
	{
		int maxX = Math.max(0, contentWidth - getWidth());
		int maxY = Math.max(0, contentHeight - getHeight());
		viewState.scrollX = Math.max(0, Math.min(maxX, x));
		viewState.scrollY = Math.max(0, Math.min(maxY, y));
		// narrow content is centred
		if (contentWidth < getWidth())
			viewState.scrollX = -(getWidth() - contentWidth) / 2;
		updatePageBounds();
	}

	protected void smoothScrollTo(int x, int y)
	{
		if (!animationEnabled) {
			scrollContentTo(x, y);
			return;
		}
		scroller.forceFinished(true);
		scroller.startScroll(viewState.scrollX, viewState.scrollY, x - viewState.scrollX, y - viewState.scrollY);
		postInvalidate();
	}

	@Override
	public void computeScroll()
	{
		if (scroller.computeScrollOffset()) {
			scrollContentTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	/**
	 * Puts the origin of a page at (x, y) on screen; scrollPageBy(page, -px, -py) brings the page
	 * point (px, py) to the top left corner.
	 */
	protected void scrollPageBy(int pageIndex, float x, float y)
	{
		int pos = -1;
		if (pageRegistry != null) {
			for (int i = 0; i < pageTops.length && i < pageRegistry.pageItems.size(); i++) {
				PageRequest request = pageRegistry.pageItems.get(i);
				if (!request.needsRender && request.pageIndex == pageIndex) {
					pos = i;
					break;
				}
			}
		}
		if (pos < 0) {
			scrollContentTo(viewState.scrollX, viewState.scrollY);
			return;
		}
		scroller.forceFinished(true);
		scrollContentTo((int) (pageLefts[pos] - x), (int) (pageTops[pos] - y));
	}

	/** gives every page its screen rectangle and updates the current page */
	protected void updatePageBounds()
	{
		int n = Math.min(pageViews.size(), pageTops.length);
		for (int i = 0; i < n; i++) {
			PageViewImpl pv = pageViews.get(i);
			int w = (int) (pv.getSize().x * viewState.scale);
			int h = (int) (pv.getSize().y * viewState.scale);
			int left = pageLefts[i] - viewState.scrollX;
			int top = pageTops[i] - viewState.scrollY;
			pv.setBounds(left, top, left + w, top + h, false, false, null);
		}
		int prev = viewState.pageIndex;
		if (n > 0 && pageRegistry != null) {
			int pos = positionAt(viewState.scrollY + getHeight() / 3);
			viewState.pageIndex = pageRegistry.getPageIndexAt(pos);
			PageViewImpl pv = getPageView(viewState.pageIndex);
			int p = pv != null ? pageViews.indexOf(pv) : pos;
			viewState.offsetX = pageLefts[p] - viewState.scrollX;
			viewState.offsetY = pageTops[p] - viewState.scrollY;
		}
		invalidate();
		if (prev != viewState.pageIndex)
			docView.notifyPageChanged(prev, viewState.pageIndex);
	}

	/** after a zoom the visible pages render again at their new size */
	protected void refreshVisiblePages()
	{
		for (PageViewImpl pv : pageViews) {
			if (pv.isVisible())
				pv.onPageHidden();
		}
		invalidate();
	}

	/* ================================================================================
	 * Zoom and layout changes
	 */
	protected void zoomAt(int fx, int fy, float factor)
	{
		float scale = Math.max(1.0f, Math.min(8.0f, viewState.scale * factor));
		if (scale == viewState.scale) return;
		float f = scale / viewState.scale;
		float cx = (viewState.scrollX + fx) * f;
		float cy = (viewState.scrollY + fy) * f;
		viewState.scale = scale;
		layoutPages();
		scrollContentTo((int) (cx - fx), (int) (cy - fy));
		if (!zooming)
			refreshVisiblePages();
	}

	protected void setViewState(DocView.ViewState state)
	{
		viewState = new DocView.ViewState(state);
	}

	/** keeps the reading position of state (page and offsets) in the current layout */
	protected void restoreViewState(DocView.ViewState state)
	{
		scrollPageBy(state.pageIndex, state.offsetX, state.offsetY);
	}

	protected void applyLayout(DocView.ViewState layout, boolean computeOffset, PointF pageOrigin)
	{
		if (pageRegistry == null || pageRegistry.layoutMode != layout.layoutMode) {
			buildPages();
		} else {
			for (PageViewImpl pv : pageViews)
				pv.computeLayout();
			layoutPages();
		}
	}

	protected void setPagingEnabled(boolean enabled)
	{
		pagingEnabled = enabled;
	}

	protected void setAnimationEnabled(boolean enabled)
	{
		animationEnabled = enabled;
	}

	/* ================================================================================
	 * Drawing
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor(ViewConfig.backgroundColor);
		Rect screen = new Rect(0, 0, getWidth(), getHeight());
		for (PageViewImpl pv : pageViews) {
			if (Rect.intersects(screen, pv.pageRect))
				pv.drawPage(canvas);
		}
		if (overlayView.getParent() == null)
			docView.drawOverlay(canvas);
	}

	@Override
	public void invalidate()
	{
		super.invalidate();
		overlayView.invalidate();
	}

	/* ================================================================================
	 * Touch
	 */
	protected PageViewImpl pageViewAt(float x, float y)
	{
		for (PageViewImpl pv : pageViews) {
			if (pv.pageRect.contains((int) x, (int) y))
				return pv;
		}
		return null;
	}

	/**
	 * Offers an event to the tools: action is the MotionEvent action, or 100 (tap), 101 (long
	 * press), 102 (double tap); the point is in page view coordinates.
	 */
	protected boolean dispatchToTools(MotionEvent e, int action)
	{
		if (document == null) return false;
		ToolManagerImpl tools = (ToolManagerImpl) AppCore.getInstance().getReadModule().getToolManager();
		PageViewImpl pv = pageViewAt(e.getX(), e.getY());
		PointF point = new PointF(e.getX(), e.getY());
		if (pv != null)
			point.offset(-pv.pageRect.left, -pv.pageRect.top);
		if (tools.onTouchView(docView, e, downEvent, action, point))
			return true;
		return pv != null && tools.onTouchPage(pv, e, downEvent, action, point);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		int action = e.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			scroller.forceFinished(true);
			if (downEvent != null) downEvent.recycle();
			downEvent = MotionEvent.obtain(e);
			docView.notifyTouchEvent(e);
			toolTouching = false;
		}
		if (document == null) return true;
		if (docView.onTouchDown(e) || (action == MotionEvent.ACTION_MOVE && docView.onTouchMove(e)))
			return true;
		if (e.getPointerCount() == 1 && (action == MotionEvent.ACTION_DOWN || toolTouching)) {
			if (dispatchToTools(e, action)) {
				toolTouching = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
				return true;
			}
		}
		scaleDetector.onTouchEvent(e);
		gestureDetector.onTouchEvent(e);
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && pagingEnabled && scroller.isFinished()) {
			int pos = positionAt(viewState.scrollY + getHeight() / 2);
			if (pos < pageTops.length)
				smoothScrollTo(viewState.scrollX, pageTops[pos]);
		}
		return true;
	}
}
