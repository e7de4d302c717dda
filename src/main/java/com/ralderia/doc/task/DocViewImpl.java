package com.ralderia.doc.task;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.PreferenceSettings;
import com.ralderia.app.event.DocListenerAdapter;
import com.ralderia.app.event.FlushListener;
import com.ralderia.doc.DocumentManager;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.read.ReaderCore;

import java.util.ArrayList;

/** ============================================================================================
 * View group that hosts the page container of a document, keeps the page
 * history and forwards touch, draw, page and document events to the
 * registered listeners.
 */
public class DocViewImpl extends ViewGroup implements com.ralderia.doc.DocView
{
	protected AppCore				app;
	protected Context				context;
	protected TouchHandler			touchHandler;

	/** self reference */
	protected DocViewImpl			 	selfRef;
	protected PageContainer			pageContainer;
	protected RenderDocument		document;
	protected DocumentEngine		taskManager;
	protected DocumentManager		documentManager;

	/** page change history */
	protected ArrayList<PageState>	forwardStack;
	protected ArrayList<PageState>	backStack;
	protected PageListView			thumbnailList;

	protected int scrollY				= 0;

	/** observers of interesting events */
	ArrayList<DocumentListener> 	documentListeners;
	protected ArrayList<ActivateListener>	pageChangeListeners;
	protected ArrayList<PageListener> 		pageListeners;

	protected ArrayList<DrawListener> 		drawListeners;
	protected ArrayList<TouchListener>  	touchListeners;

	public DocViewImpl(ReaderCore readerCore, Context c) 
	{
		super(c, null, 0);
		context = c;
		app = AppCore.getInstance();

		selfRef = this;

		// Layout
		pageContainer = new PageContainer(c, this);
		// The page container is always child 0; the overlay, when added, sits above it at index 1.
		addView(pageContainer, 0);
		if (ViewConfig.pendingReload) {
			addView(pageContainer.overlayView, 1);
		}

		// View Events
		touchHandler = new TouchHandler();

		//File
		taskManager = DocumentEngine.getInstance();

		// History
		forwardStack 	= new ArrayList<PageState>();
		backStack 		= new ArrayList<PageState>();
		
		// Listeners
		documentListeners  = new ArrayList<DocumentListener>();
		pageChangeListeners  = new ArrayList<ActivateListener>();

		touchListeners = new ArrayList<TouchListener>();
		pageListeners = new ArrayList<PageListener>();
		drawListeners = new ArrayList<DrawListener>();

		// Display
		setBackgroundColor(Color.DKGRAY);
		setDrawingCacheEnabled(true);
		// Only set when a single processor is available.
		ViewConfig.loaded = Runtime.getRuntime().availableProcessors() <= 1;

		app.getSettings().addTitleListener(new PreferenceSettings.PairChangeListener() {
			@Override
			public void onPairChanged(Object field, Object value) {
				app.getReadModule().setReadMode(app.getReadModule().getReadMode());
			}});
		app.getEventManager().addFlushListener(new FlushListener() {
			@Override
			public void onFlush() {
				// The cached pages are cleared before the container's views are recycled.
				if (taskManager != null){
					pageContainer.clearPages();					
					taskManager.getDocCache().releaseAll();
					pageContainer.recycleViews();
				}
			}});
	}

	/* ================================================================================
	 * Document Control Api
	 */
	private void clearStacks() {
		backStack.clear();
		forwardStack.clear();
		thumbnailList = null;
	}

	@Override
	public void setDocument(DM_Document doc, ViewState state) 
	{
		// The document manager and the document listener are set up on the first call only, so the
		// listener is registered once however many documents are opened.
		if (documentManager == null) {
			documentManager = app.getReadModule().getDocModel();
			app.getEventManager().addDocListener(documentListener);
		}

		pageContainer.resetLayout();
		// History and the thumbnail list belong to the old document and are dropped before the new
		// one loads.
		clearStacks();

		final RenderDocument prev = document;
		final RenderDocument next = document = (RenderDocument) doc;
		// A null state loads the document with a default ViewState.
		if (state == null) {
			state = new ViewState();

		}

		if (doc != null) {
			// Layout mode 3 is not kept for share-review files or file type 3; they fall back to
			// mode 1.
			if (state.layoutMode == 3
					&& (doc.isShareReviewFile() || doc.getFileDescriptor().page == 3))
			{
				state.layoutMode = 1;
			}

			next.setView(this);
			pageContainer.loadDocument(taskManager, document, state);
		}
		
		// Each listener hears the close of the previous document before the open of the next one;
		// a null document only produces the close.
		for (DocumentListener listener : documentListeners)
		{
			if (prev != null) {
				listener.onDocumentClosed(prev);
			}

			if (next != null) {
				listener.onDocumentOpened(doc);
			}
		}
	}

	@Override
	public DM_Document getDocument() {
		return document;
	}

	/* ================================================================================
	 * Implementation
	 */
	protected PageContainer getPageContainer() {
		return pageContainer;
	}


	DocListenerAdapter documentListener = new DocListenerAdapter()
	{
		@Override
		public void onPageAdded(DM_Document doc, int index) {
			// The container builds its page list again, with the added page.
			pageContainer.reloadPages(doc, index);
		}

		@Override
		public void onPageRangeUpdated(DM_Document doc, int start, int next, int info) {
			((RenderDocument)doc).resetPageCaches(info);
			// Page caches are reset before the container redraws the page so it does not reuse
			// stale content.
			pageContainer.updatePage(doc, info);
		}
	};

	/* ================================================================================
	 * Touch Handling
	 */
	class TouchHandler
	{
		boolean handleTouch(MotionEvent e) {
			final int action = e.getAction();

			switch (action) {
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_CANCEL:
				break;
			case MotionEvent.ACTION_UP:
				break;
			}

			// Always returns false, so onTouchDown always falls through to the touch listeners.
			return false;
		}
	} 

	protected void notifyTouchEvent(MotionEvent e) {
		for (TouchListener listener : touchListeners) {
			listener.onTouchDown(e);
		}
	}

	/**
	 * The first listener whose onInterceptTouch returns true stops the loop; later listeners are
	 * not asked.
	 */
	protected boolean onTouchDown(MotionEvent e) 
	{
		if (touchHandler.handleTouch(e)) {
			return true;
		}

		for (TouchListener listener : touchListeners) {
			if (listener.onInterceptTouch(e)) {
				return true;
			}
		}

		return false;
	}

	protected boolean onTouchMove(MotionEvent e) {
		for (TouchListener listener : touchListeners) {
			if (listener.onConsumeTouch(e)) {
				return true;
			}
		}

		return false;
	}

	/* ================================================================================
	 * Extension Points
	 */
	protected void drawPageOverlay(PageViewImpl parent, Canvas canvas) {
		for (DrawListener listener : drawListeners) {
			listener.onDrawPage(parent, canvas);
		}
	}

	protected void drawOverlay(Canvas canvas) {
		for (DrawListener listener : drawListeners) {
			listener.onDrawView(this, canvas);
		}
	}

	protected void notifyPageStart(int page) {
		for (PageListener listener : pageListeners) {
			listener.onPageChanged(page);
		}
	}

	protected void notifyPageEnd(int page) {
		for (PageListener listener : pageListeners) {
			listener.onPageSelected(page);
		}
	}

	protected void notifyPageChanged(int prev, int next) {
		for (PageListener listener : pageListeners) {
			listener.onPageRangeChanged(prev, next);
		}

		// Page range listeners are told even when prev equals next; the tools helper only hears of
		// a real move.
		if (next != prev) {
			app.getEventManager().notifyPageMoved(document, prev, next);
		}
	}

	/* ================================================================================
	 * Document View
	 */
	@Override
	public ViewState getViewState() {
		return pageContainer.viewState;
	}

	@Override
	public int getCurrentPage() {
		return pageContainer.getCurrentPage();
	}


	@Override
	public void addTouchListener(TouchListener listener) {
		touchListeners.add(listener);
	}

	@Override
	public void removeTouchListener(TouchListener listener) {
		touchListeners.remove(listener);
	}

	@Override
	public void addDrawListener(DrawListener listener) {
		drawListeners.add(listener);
	}

	@Override
	public void removeDrawListener(DrawListener listener) {
		drawListeners.remove(listener);
	}

	@Override
	public void addActivateListener(ActivateListener listener) {
		pageChangeListeners.add(listener);
	}

	@Override
	public void removeActivateListener(ActivateListener listener) {
		pageChangeListeners.remove(listener);
	}

	@Override
	public void addPageListener(PageListener listener) {
		pageListeners.add(listener);
	}

	@Override
	public void removePageListener(PageListener listener) {
		pageListeners.remove(listener);
	}

	@Override
	public void addDocumentListener(DocumentListener listener) {
		documentListeners.add(listener);
	}

	@Override
	public void removeDocumentListener(DocumentListener listener) {
		documentListeners.remove(listener);
	}

	/**
	 * A new history entry discards the forward entries, as in browser history.
	 */
	protected void pushHistory(PageState state) {
		backStack.add(state);
		forwardStack.clear();
	}

	protected void clearHistory() {
		backStack.clear();
		forwardStack.clear();
	}

	@Override
	public boolean canGoBack() {
		// True while there is at least one back entry.
		return backStack.size() > 0;
	}

	@Override
	public boolean canGoForward() {
		// True while there is at least one forward entry.
		return forwardStack.size() > 0;
	}

	/** Moves back to the last position in the history, remembering the current one. */
	@Override
	public void goBack(boolean animate) {
		if (backStack.size() == 0) return;
		if (animate) stopAnnotation();

		PointF tempPos = new PointF();
		// The top back entry gets, as its return point, the current position, or the top forward
		// position if a forward step is pending, so a later forward step comes back here.
		PageState backPos = backStack.get(backStack.size()-1);
		if(forwardStack.size() == 0) {
			tempPos.set(-pageContainer.viewState.offsetX, -pageContainer.viewState.offsetY);
			// Offsets are negated to get the visible point in page space; if that point falls off
			// the page (outside layout mode 3) the page origin is used instead.
			if (hitTestScreenPoint(pageContainer.viewState.pageIndex, tempPos) || pageContainer.viewState.layoutMode == 3) {
				backPos.setPosition(pageContainer.viewState.pageIndex, tempPos.x, tempPos.y);
			}
			else {
				tempPos.x = tempPos.y = 0;
				backPos.setPosition(pageContainer.viewState.pageIndex, tempPos.x, tempPos.y);
			}
		}
		else {
			PageState topForward = forwardStack.get(forwardStack.size()-1);
			backPos.setPosition(topForward.savedPage, topForward.savedX, topForward.savedY);
		}

		tempPos.set(backPos.savedX, backPos.savedY);
		// A saved point that no longer maps onto the page scrolls to the page origin.
		if (hitTestPagePoint(backPos.savedPage, tempPos) || pageContainer.viewState.layoutMode == 3) {
			pageContainer.scrollPageBy(backPos.savedPage, -tempPos.x, -tempPos.y);
		}
		else {
			tempPos.x = tempPos.y = 0;
			pageContainer.scrollPageBy(backPos.savedPage, -tempPos.x, -tempPos.y);
		}
		// The entry moves from the back stack to the forward stack, keeping the total number of
		// entries.
		backStack.remove(backPos);
		forwardStack.add(backPos);
	}

	/** Moves forward again to the position left by the last step back. */
	@Override
	public void goForward(boolean animate){
		if(forwardStack.size() == 0) return;
		if (animate) stopAnnotation();

		PointF tempPos = new PointF();
		// Forward uses the page and x/y written by the last back step, not the saved fields.
		PageState topForward = forwardStack.get(forwardStack.size()-1);
		tempPos.set(topForward.x, topForward.y);
		if (hitTestPagePoint(topForward.page, tempPos) || pageContainer.viewState.layoutMode == 3) {
			pageContainer.scrollPageBy(topForward.page, -tempPos.x, -tempPos.y);
		}
		else {
			tempPos.x = tempPos.y = 0;
			pageContainer.scrollPageBy(topForward.page, -tempPos.x, -tempPos.y);
		}
		forwardStack.remove(topForward);
		backStack.add(topForward);
	}

	@Override
	public void gotoPrevPage(boolean animate) {
		// Moves to the previous page; on the first page this does nothing.
		int index = pageContainer.viewState.pageIndex - 1;
		if (index < 0 || index >= document.getPageCount()) return;
		if (animate) stopAnnotation();
		pageContainer.scrollPageBy(index, 0, 0);
	}

	@Override
	public void gotoNextPage(boolean animate){
		// Moves to the next page; on the last page this does nothing.
		int index = pageContainer.viewState.pageIndex + 1;
		if (index < 0 || index >= document.getPageCount()) return;
		if (animate) stopAnnotation();
		pageContainer.scrollPageBy(index, 0, 0);
	}

	@Override
	public void scrollToPage(int pageId, float offsetX, float offsetY, boolean animate) 
	{
		// Out-of-range page indices are ignored without touching history.
		if (pageId < 0 || pageId >= document.getPageCount()) return;
		if (animate) stopAnnotation();

		PointF virStart = new PointF(-pageContainer.viewState.offsetX, -pageContainer.viewState.offsetY);
		if (!hitTestScreenPoint(pageContainer.viewState.pageIndex, virStart) && pageContainer.viewState.layoutMode != 3) 
			virStart.x = virStart.y = 0;
		// The position before scrolling is captured so it can be pushed as history.
		PageState previous = new PageState(pageContainer.viewState.pageIndex, virStart.x, virStart.y);
		PointF tempPos = new PointF(offsetX, offsetY);
		if (!hitTestPagePoint(pageId, tempPos)) {
			tempPos.x = tempPos.y = 0;
		}

		if(app.getReadModule().getToolManager().getCurrentTool() != null) {
			app.getReadModule().getToolManager().setCurrentTool(null);
		}
		pageContainer.scrollPageBy(pageId, -tempPos.x, -tempPos.y);

		virStart.set(-pageContainer.viewState.offsetX, -pageContainer.viewState.offsetY);
		// The new position is read back after scrolling because the container may clamp the
		// requested offset.
		hitTestScreenPoint(pageContainer.viewState.pageIndex, virStart);

		// History is only recorded when the page changed or the position moved by at least one
		// unit; a scroll to the current spot leaves history alone.
		if (previous.savedPage != pageContainer.viewState.pageIndex || Math.abs(previous.savedX - virStart.x) >= 1 ||
				Math.abs(previous.savedY - virStart.y) >= 1) {
			pushHistory(previous);
			for (int index = 0; index < pageChangeListeners.size(); index++) {
				pageChangeListeners.get(index).onActivated();
			}
		}
	}

	@Override
	public void scrollToPoint(int pageId, final float sx, final float sy, boolean animate)
	{
		if (pageId < 0 || pageId >= document.getPageCount()) return;
		if (animate) stopAnnotation();

		PointF virStart = new PointF(-pageContainer.viewState.offsetX, -pageContainer.viewState.offsetY);
		if (!hitTestScreenPoint(pageContainer.viewState.pageIndex, virStart) && pageContainer.viewState.layoutMode != 3) 
			virStart.x = virStart.y = 0;

		PageState previous = new PageState(pageContainer.viewState.pageIndex, virStart.x, virStart.y);
		// Unlike scrollToPage, the target point is not checked against the page and is used as
		// given.
		pageContainer.scrollPageBy(pageId, -sx, -sy);

		virStart.set(-pageContainer.viewState.offsetX, -pageContainer.viewState.offsetY);
		hitTestScreenPoint(pageContainer.viewState.pageIndex, virStart);

		if (previous.savedPage != pageContainer.viewState.pageIndex || Math.abs(previous.savedX - virStart.x) >= 1 ||
				Math.abs(previous.savedY - virStart.y) >= 1) {
			pushHistory(previous);
			for (int index = 0; index < pageChangeListeners.size(); index++) {
				pageChangeListeners.get(index).onActivated();
			}
		}
	}

	@Override
	public void setZoomLocked(boolean lock) {
		pageContainer.setPagingEnabled(lock);
	}

	@Override
	public void setAnimating(boolean animatable) {
		pageContainer.setAnimationEnabled(animatable);
	}

	void stopAnnotation()
	{
		if (app.getReadModule().getToolManager().getCurrentTool() != null)
		{
			app.getReadModule().getToolManager().setCurrentTool(null);
		}
		if (document.getCurrentAnnot() != null)
		{
			document.setCurrentAnnot(null, true);
		}
	}

	/**
	 * A history entry: the saved fields hold the position recorded when the entry was made,
	 * page/x/y hold the return point set when stepping back.
	 */
	class PageState
	{
		protected int page;
		protected float x;
		protected float y;

		protected int savedPage;
		protected float savedX;
		protected float savedY;

		protected PageState(int pageIndex, float posX, float posY)
		{
			savedPage = pageIndex;
			savedX = posX;
			savedY = posY;
		}

		protected void setPosition(int pageIndex, float posX, float posY)
		{
			page = pageIndex;
			x = posX;
			y = posY;
		}
	}

	protected Point getDisplaySize()
	{
		DisplayMetrics dm = new DisplayMetrics();
		// The freshly created DisplayMetrics is replaced by the application's display metrics.
		dm = context.getApplicationContext().getResources().getDisplayMetrics();
		return new Point(dm.widthPixels, dm.heightPixels);
	}

	/* ================================================================================
	 * Page View
	 */
	@Override
	public boolean hitTestPagePoint(int pageIndex, PointF point) {
		com.ralderia.doc.PageView parent = getPageView(pageIndex);
		return document.mapPageToViewPointF((PageViewImpl) parent, pageIndex, point);
	}

	@Override
	public boolean hitTestPageRect(int pageIndex, RectF rect) {
		com.ralderia.doc.PageView parent = getPageView(pageIndex);
		return document.mapPageToViewRect((PageViewImpl) parent, pageIndex, rect);
	}

	@Override
	public boolean hitTestScreenPoint(int pageIndex, PointF point) {
		com.ralderia.doc.PageView parent = getPageView(pageIndex);
		return document.mapViewToPagePointF((PageViewImpl) parent, pageIndex, point);
	}

	@Override
	public boolean hitTestScreenRect(int pageIndex, RectF rect) {
		com.ralderia.doc.PageView parent = getPageView(pageIndex);
		return document.mapViewToPageRect((PageViewImpl) parent, pageIndex, rect);
	}

	@Override
	public boolean isPointInPage(int pageIndex, PointF point) {
		PageViewImpl view = pageContainer.getPageView(pageIndex);
		return view == null ? false : view.toDocViewPoint(point);
	}

	@Override
	public boolean isRectInPage(int pageIndex, RectF rect) {
		PageViewImpl view = pageContainer.getPageView(pageIndex);
		return view == null ? false : view.containsRect(rect);
	}
	
	@Override
	public boolean isPointOnScreen(int pageIndex, PointF point) {
		PageViewImpl view = pageContainer.getPageView(pageIndex);
		return view == null ? false : view.fromDocViewPoint(point);
	}

	@Override
	public boolean isRectOnScreen(int pageIndex, RectF rect) {
		PageViewImpl view = pageContainer.getPageView(pageIndex);
		return view == null ? false : view.fromDocViewRect(rect);
	}

	/* ================================================================================
	 * View State
	 */
	@Override
	public void invalidate(Rect r)
	{
		// A null rectangle invalidates the whole page container.
		if (r == null) {
			pageContainer.invalidate();
		} else {
			pageContainer.invalidate(r);
		}
	}

	@Override
	public void setViewport(RectF rect)
	{
		Rect r = new Rect();
		// roundOut grows the float rectangle to whole pixels so partial pixels at the edges are
		// repainted too.
		rect.roundOut(r);
		invalidate(r);
	}

	/* ================================================================================
	 * Views
	 */
	@Override
	public PageListView getLayout() {
		if (thumbnailList == null)
		{
			thumbnailList = new PageListView(context);
			PageThumbnailAdapter adapter = new PageThumbnailAdapter(context, this, taskManager, document);
			thumbnailList.setAdapter(adapter);
			thumbnailList.setDivider(null);
			thumbnailList.setScrollbarFadingEnabled(true);
		}

		PageThumbnailAdapter adapter = (PageThumbnailAdapter) thumbnailList.getAdapter();
		final int columns = adapter.getColumnCount();
		if (columns > 0) {
			// The list is scrolled to the row holding the current page; with 0 columns the
			// selection is left unchanged, avoiding division by zero.
			final int index = getViewState().pageIndex/columns;
			thumbnailList.setSelection(index);
		}
		return thumbnailList;
	}

	@Override
	public com.ralderia.doc.PageView getPageView(int pageIndex) {
		com.ralderia.doc.PageView pv = pageContainer.getPageView(pageIndex);
		return pv;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		pageContainer.measure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public Matrix getPageMatrix(int page) {
		if (document == null) {
			return new Matrix();
		}

		final com.ralderia.doc.PageView parent = getPageView(page);
		final Matrix m = document.getPageMatrix((PageViewImpl) parent, page);
		return m;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The container is laid out shifted by scrollY, which setCurrentPage keeps as the negated
		// top offset.
		pageContainer.layoutChildren(0, 0 + scrollY, r - l, b - t + scrollY);
	}

	
	/* ================================================================================
	 * Layout Config Management
	 */
	protected void applyLayoutState(ViewState layout, boolean computeOffset)
	{
		// The current page origin is taken before the layout changes so applyLayout can keep that
		// page in place.
		PageViewImpl item = pageContainer.getPageView(pageContainer.viewState.pageIndex);
		PointF pageOrigin = item != null ? item.getOrigin() : null;

		ViewState temp = new ViewState(pageContainer.viewState);
		pageContainer.setViewState(layout);
		pageContainer.applyLayout(layout, computeOffset, pageOrigin);
		// The previous view state is restored after the layout is applied.
		pageContainer.restoreViewState(temp);
	}

	@Override
	public void setPageLocked(int layoutMode, boolean tiled)
	{
		// Nothing happens unless the mode or fit flag actually changes; a change clears history
		// since saved positions belong to the old layout.
		if (pageContainer.viewState.layoutMode != layoutMode || pageContainer.viewState.autoFit != tiled)
		{
			clearHistory();

			ViewState temp = new ViewState(pageContainer.viewState);
			temp.layoutMode = layoutMode;
			temp.autoFit = tiled;
			applyLayoutState(temp, false);
		}
	}

	@Override
	public boolean isAnimating() {
		boolean ret = false;
		if (pageContainer.viewState.layoutMode == 3) {
			// Mode 3 compares zoom, other modes compare scale, against the 8x limit used by the
			// zoom steps.
			ret = pageContainer.viewState.zoom >= 8f;
		} else {
			ret = pageContainer.viewState.scale >= 8f;
		}
		return ret;
	}

	@Override
	public boolean isReady() {
		boolean ret = false;
		if (pageContainer.viewState.layoutMode == 3) {
			ret = pageContainer.viewState.zoom <= 1f;
		} else {
			ret = pageContainer.viewState.scale <= 1f;
		}
		return ret;
	}

	@Override
	public void refresh() {
		if (pageContainer.viewState.layoutMode == 3) 
		{
			clearSelection();
		} 
		else 
		{
			clearHistory();

			// One step in scales by 1.5, capped at 8; for example scale 6 becomes 8 and the zoom
			// factor is 8/6, about 1.33, applied at the view centre.
			final float scale = Math.min(8.0f, pageContainer.viewState.scale * 1.5f);
			final float tempZoom = scale / new ViewState(pageContainer.viewState).scale;
			PointF item = new PointF(getWidth()/2,getHeight()/2);
			int originX = (int)item.x;
			int originY = (int)item.y;

			pageContainer.zoomAt(originX, originY, tempZoom);
		}
	}

	@Override
	public void resetView() {
		if (pageContainer.viewState.layoutMode == 3) 
		{
			reloadView();
		} 
		else 
		{
			clearHistory();

			// One step out scales by 0.75 with the same 8x cap.
			final float scale = Math.min(8.0f, pageContainer.viewState.scale * 0.75f);
			final float tempZoom = scale / new ViewState(pageContainer.viewState).scale;
			PointF item = new PointF(getWidth()/2,getHeight()/2);
			int originX = (int)item.x;
			int originY = (int)item.y;

			pageContainer.zoomAt(originX, originY, tempZoom);
		}
	}

	@Override
	public void clearSelection() {
		clearHistory();

		// Mode 3 zooms by changing the view state's zoom: 1.5 times, at most 8.
		final float zoom = Math.min(8.0f, pageContainer.viewState.zoom * 1.5f);
		ViewState temp = new ViewState(pageContainer.viewState);
		temp.zoom = zoom;
		applyLayoutState(temp, true);
	}

	@Override
	public void reloadView() {
		clearHistory();

		// Zooming out never goes below 1.
		final float zoom = Math.max(1.0f, pageContainer.viewState.zoom * 0.75f);
		ViewState temp = new ViewState(pageContainer.viewState);
		temp.zoom = zoom;
		applyLayoutState(temp, true);
	}

	@Override
	public void setCurrentPage(int page) {
		// Requests a new layout only when the offset changes.
		if (scrollY == -page) return;
		scrollY = -page;
		requestLayout();
	}

	@Override
	public int getTopOffset() {
		return -scrollY;
	}

	@Override
	public void refreshDocument() {
		if (document != null)
			document.removeAllCaches();
		pageContainer.recycleViews();
	}

	@Override
	public void release() {
		pageContainer.recycle();
	}

	protected boolean canScroll() {
		return pageContainer.isScrollable();
	}

	@Override
	public ViewGroup getContainer() {
		return this;
	}
}
