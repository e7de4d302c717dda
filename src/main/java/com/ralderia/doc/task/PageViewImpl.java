/*
 * Draws and places one document page inside a host container, and leaves tile rendering and layout
 * to subclasses through abstract hooks. pageRect holds the page's place in host coordinates, and
 * every width, height and edge getter reads it. Points and rects move between page and view space
 * through the RenderDocument's map methods, and between view and host space by adding or
 * subtracting pageRect's left and top. Invalidation requests are checked against the document's
 * page count, clamped to the page, shifted into host coordinates and passed to the host. drawPage
 * clips and translates the canvas before content, watermark and mask are drawn. The static scratch
 * rectangles are shared by every instance.
 */
package com.ralderia.doc.task;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.ralderia.app.util.AppResource;
import com.ralderia.config.AppConfig;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_PointF;
import com.ralderia.iab.AppSku;
import com.ralderia.iab.BillingFacade;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;

/**
 * Subclasses supply sizing, layout, bounds handling and content drawing; this class fixes the draw
 * order and the invalidation path.
 */
abstract class PageViewImpl implements com.ralderia.doc.PageView
{
	/**
	 * Shared static scratch objects; they are reused on every call, so they are valid only on one
	 * thread and must not be held across calls.
	 */
	static TileKey tempKey = new TileKey(new Rect());
	static Rect clipBounds = new Rect();
	static Rect tempRect = new Rect();
	static Rect spareRect = new Rect();
	static RectF visibleRect = new RectF();
	static RectF tempRectF = new RectF();
	static RectF spareRectF = new RectF();
	static RectF workRectF = new RectF();
	static RectF scratchRectF = new RectF();
	static RectF auxRectF = new RectF();
	static RectF extraRectF = new RectF();
	// scratch objects under the names the page view kinds use
	static TileKey tileKey = new TileKey(new Rect());
	/**
	 * srcRect and dstRect hold the rounded source and destination of each bitmap draw, so drawing
	 * allocates no new Rect per tile.
	 */
	static Rect srcRect = new Rect(), dstRect = new Rect(), roundRect = new Rect(), clipRect = new Rect();
	/**
	 * visibleRegion holds the visible part of the page during setBounds and drawTiles; tileSrc and
	 * tileDst hold one tile's source and destination while it is drawn.
	 */
	static RectF visibleRegion = new RectF(), tileSrc = new RectF(), tileDst = new RectF();
	/**
	 * These are the matching scratch rects for drawSpareTiles, so spare-tile drawing does not
	 * overwrite tileSrc and tileDst while drawTiles still uses them.
	 */
	static RectF childRegion = new RectF(), childSrc = new RectF(), childDst = new RectF();
	static RectF tileRange = new RectF(), tileRect = new RectF(), stripRect = new RectF(), viewRect = new RectF();
	
	/**
	 * Backs isVisibleRect and setVisibleRect; while it is false, drawTiles also draws the tool
	 * layer and overlay over the tiles.
	 */
	protected boolean isSelected;
	protected int pageIndex;
	protected DocViewImpl docView;
	protected PageContainer pageViewHost;
	/**
	 * core and taskFactory always point to the same engine, because the constructor assigns both
	 * from one argument.
	 */
	protected DocumentEngine core; 
	protected DocumentEngine taskFactory;
	protected ViewConfig config = new ViewConfig();
	protected RenderDocument document;

	/**
	 * The view's rectangle in host coordinates, set by setSize and setBounds; the width, height
	 * and edge getters all read it.
	 */
	protected Rect pageRect;
	protected PointF pageOrigin;
	/**
	 * bindTo stores the page size passed in here, and getFitScale divides the host size by it.
	 */
	protected PointF pageOffset;
	/**
	 * Content size, taken from getContentSize: pageOffset times zoom, truncated to whole pixels.
	 */
	protected Point pageSize;
	protected Point viewSize;
	protected float zoom, scale;
	
	// indicate state
	protected boolean blank;
	protected boolean loaded;
	protected boolean selectedFlag;

	/**
	 * bitmapCache and renderCache form a pair that setBounds swaps on each pass; bitmapCache holds
	 * the current tiles and renderCache the previous set while the new pass is built.
	 */
	protected KeyValueCache<TileKey, TileEntry> bitmapCache;
	protected KeyValueCache<TileKey, TileEntry> renderCache;
	/**
	 * annotCache and textCache are the matching pair for pending tile tasks, swapped together with
	 * the bitmap caches.
	 */
	protected KeyValueCache<TileKey, DrawPageTask> annotCache;
	protected KeyValueCache<TileKey, DrawPageTask> textCache;
	protected int layoutMode;
	protected int pageNumber = -1;	// index assigned by the layout; -1 if unset
	/**
	 * Shared fill paint for tiles and backgrounds, without anti-aliasing or bitmap filtering; its
	 * color is set again before each rectangle fill.
	 */
	protected Paint paint;

	protected PageViewImpl(DocViewImpl docView, DocumentEngine core, PageContainer host, RenderDocument doc) 
	{
		this.docView = docView;
		pageViewHost = host;
		this.core = core;
		taskFactory = core;
		document = doc;
		pageRect = new Rect();
		blank = true;
		loaded = false;
		selectedFlag = false;
		pageIndex = -1;
		pageOrigin = new PointF();
		pageOffset = new PointF();
		pageSize = new Point();
		zoom = 1.0f;
		scale = 1.0f;
		viewSize = new Point();
		bitmapCache = new KeyValueCache<TileKey, TileEntry>(8);
		renderCache = new KeyValueCache<TileKey, TileEntry>(8);
		annotCache = new KeyValueCache<TileKey, DrawPageTask>(8);
		textCache = new KeyValueCache<TileKey, DrawPageTask>(8);
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(false);
		paint.setFilterBitmap(false);
	}
	
	protected abstract void setSize(int width, int height);
	
	protected abstract void computeLayout();
	protected abstract void setBounds(int left, int top, int right, int bottom, boolean flag1, boolean flag2, DM_Event.EventCallback callback);
	protected abstract void invalidateView();
	protected abstract void draw(Canvas canvas);
	protected abstract Point getContentSize();
	protected abstract float getFitScale();
	protected abstract Point getAnchorPoint();

	/**
	 * Unlike bindTo, this leaves the view blank and stores the same point as both origin and
	 * offset.
	 */
	protected void bindPage(RenderDocument pageContainer, int pageIndex, PointF pageSize)
	{
		document = pageContainer;
		blank = true;
		loaded = false;
		selectedFlag = false;
		this.pageIndex = pageIndex;
		pageOrigin.set(pageSize);
		pageOffset.set(pageSize);
		// zoom must be set before getContentSize, because the content size is pageOffset
		// multiplied by zoom.
		zoom = getFitScale();
		this.pageSize = getContentSize();
		scale = 1.0f;
	}
	
	protected abstract void bindTo(RenderDocument pageContainer, int pageIndex, PointF pageOffset, PointF pageSize);

	/** the size of the page arrived from the engine */
	protected void onPageSizeLoaded(RenderDocument pageContainer, int pageIndex, PointF pageOffset, PointF pageSize)
	{
		bindTo(pageContainer, pageIndex, pageOffset, pageSize);
	}

	/**
	 * Clears the flags and sets the index to -1, but keeps the document and caches; subclasses
	 * extend it to free what they hold.
	 */
	protected void resetState()
	{
		blank = true;
		loaded = false;
		selectedFlag = false;
		pageIndex = -1;
	}
	
	protected void setPageIndex(int index)
	{
		pageIndex = index;
	}
	
	/**
	 * A layout-assigned number wins over the bound page index; it falls back to the index while
	 * pageNumber is still -1.
	 */
	protected int getEffectiveIndex()
	{
		if (pageNumber >= 0)
			return pageNumber;
		return pageIndex;
	}
	
	protected void setPageNumber(int number)
	{
		pageNumber = number;
	}
	
	protected int getLayoutMode()
	{
		return layoutMode;
	}
	
	protected boolean isNotHidden()
	{
		return !blank;
	}
	
	protected boolean isSelectedFlag()
	{
		return selectedFlag;
	}
	
	protected void setSelectedFlag(boolean value)
	{
		selectedFlag = value;
	}
	
	protected PointF getOrigin()
	{
		return pageOrigin;
	}
	
	protected Point getSize()
	{
		return pageSize;
	}

	/** size of the bitmap space the tiles are rendered in */
	protected Point getViewSize()
	{
		return viewSize;
	}

	protected int getDisplayWidth()
	{
		return pageRect.width();
	}

	protected int getDisplayHeight()
	{
		return pageRect.height();
	}

	/**
	 * This getter and the width and height getters below report pageRect's size in pixels, not the
	 * page's own size.
	 */
	public int getHeight()
	{
		return pageRect.height();
	}

	@Override
	public int getPageWidth()
	{
		return pageRect.width();
	}

	@Override
	public int getPageHeight()
	{
		return pageRect.height();
	}
	
	protected float getZoom()
	{
		return zoom;
	}
	
	protected float getScale()
	{
		return scale;
	}
	
	/**
	 * Returns blank itself, so it is true while no content is loaded; drawPage then paints only
	 * the background.
	 */
	protected boolean hasNoContent()
	{
		return blank;
	}
	
	protected int getLeft()
	{
		return pageRect.left;
	}

	protected int getTop()
	{
		return pageRect.top;
	}

	protected int getRight()
	{
		return pageRect.right;
	}

	protected int getBottom()
	{
		return pageRect.bottom;
	}

	@Override
	public int getWidth() 
	{
		return pageRect.width();
	}
	
	@Override
	public int getPageIndex() 
	{
		return pageIndex;
	}
	
	@Override
	public int getPageRotation()
	{
		// Reports rotation 0 when no document is bound or the page is not found.
		DM_Page page = document == null ? null : document.getPage(pageIndex);
		return page == null ? 0 : page.getRotate();
	}
	
	@Override
	public Matrix getMatrix()
	{
		return document.getPageMatrix(this, pageIndex);
	}
	
	@Override
	public boolean isVisible() 
	{
		// Uses the shared visibleRect, so it is true whenever any part of pageRect overlaps the
		// host.
		clipToPage(visibleRect);
		return visibleRect.width() > 0 && visibleRect.height() > 0;
	}
	
	/**
	 * Returns isSelected under this name; drawTiles reads it to decide whether the tool layer is
	 * drawn.
	 */
	public boolean isVisibleRect()
	{
		return isSelected;
	}
	
	public void setVisibleRect(boolean value)
	{
		isSelected = value;
	}
	
	@Override
	public boolean containsPagePoint(DM_PointF pt) 
	{
		// Page-to-view mappings are handed to the document with this view and its index, and the
		// document's boolean result is returned unchanged.
		return document.mapPageToViewPoint(this, pageIndex, pt);
	}
	
	@Override
	public boolean isPointInside(PointF pt) 
	{
		return document.mapPageToViewPointF(this, pageIndex, pt);
	}

	@Override
	public boolean intersects(RectF rect)
	{
		return document.mapPageToViewRect(this, pageIndex, rect);
	}
	
	@Override
	public float convertScale(float value)
	{
		// Maps a value-by-value square at the origin and returns its mapped width; if the
		// page-to-view scale is 2, an input of 10 gives 20, and a failed mapping returns the input
		// unchanged.
		RectF rect = new RectF(0, 0, value, value);
		if (document.mapPageToViewRect(this, pageIndex, rect))
			return rect.width();
		return value;
	}
	
	public boolean toDocViewPoint(PointF pt)
	{
		// Moves a page-local point into host coordinates by pageRect's origin, and always reports
		// success.
		pt.x += getLeft();
		pt.y += getTop();
		return true;
	}
	
	@Override
	public boolean containsRect(RectF rect) 
	{
		// Offsets the rect in place into host coordinates by pageRect's origin, and always returns
		// true.
		rect.offset(getLeft(), getTop());
		return true;
	}
	
	public boolean fromDocViewPoint(PointF pt)
	{
		pt.x -= getLeft();
		pt.y -= getTop();
		return true;
	}
	
	public boolean fromDocViewRect(RectF rect)
	{
		rect.offset(-getLeft(), -getTop());
		return true;
	}
	
	@Override
	public boolean containsDMPoint(DM_PointF pt) 
	{
		// View-to-page mappings are likewise handed to the document and return its result.
		return document.mapViewToPagePoint(this, pageIndex, pt);
	}
	
	@Override
	public boolean isPointOnPage(PointF pt) 
	{
		return document.mapViewToPagePointF(this, pageIndex, pt);
	}
	
	@Override
	public boolean intersectsView(RectF rect)
	{
		return document.mapViewToPageRect(this, pageIndex, rect);
	}
	
	@Override
	public void updateBounds(Rect rect) 
	{
		// Requests for an unbound view or an index past the document end are dropped.
		if (document == null || pageIndex < 0 || pageIndex >= document.getPageCount())
			return;
		
		// A null rect invalidates the whole host instead of one region.
		if (rect == null)
			pageViewHost.invalidate();
		else {
			Rect mRect = rect;
			// The caller's rect is clamped in place to the page's pixel extent before being
			// shifted into host coordinates.
			if (mRect.left < 0)
				mRect.left = 0;
			if (mRect.top < 0)
				mRect.top = 0;
			if (mRect.right > getWidth())
				mRect.right = getWidth();
			if (mRect.bottom > getHeight())
				mRect.bottom = getHeight();
			
			// The copy is shifted, so the caller's rect stays clamped but page-local. For example,
			// (-10,5,50,60) on a page at left 100 is clamped to (0,5,50,60) and invalidates
			// (100,5+top,150,60+top).
			Rect mInvalidateRect = new Rect(mRect);
			mInvalidateRect.offset(pageRect.left, pageRect.top);
			pageViewHost.invalidate(mInvalidateRect);
		}
	}
	
	@Override
	public void invalidateRect(RectF rect) 
	{
		if (document == null || pageIndex < 0 || pageIndex >= document.getPageCount())
			return;
		
		// A null rect is passed on as null, so the whole host is invalidated.
		if (rect == null) 
			updateBounds((Rect) null);
		else {
			// roundOut widens to whole pixels so partly covered pixels are redrawn; 1.2..3.7
			// becomes 1..4.
			Rect document = new Rect();
			rect.roundOut(document);
			updateBounds(document);
		}
	}
	
	/**
	 * In this class the render flags and callback are not used; it only invalidates the clamped
	 * rect. SinglePageView overrides it to render tiles.
	 */
	@Override
	public void renderRect(Rect rect, boolean needRender, boolean isViewRect, DM_Event.EventCallback callback) 
	{	
		if (document == null || pageIndex < 0 || pageIndex >= document.getPageCount())
			return;
		
		updateBounds(rect);
	}
	
	@Override
	public void renderRectF(RectF rect, boolean needRender, boolean isViewRect, final DM_Event.EventCallback callback) 
	{
		if (document == null || pageIndex < 0 || pageIndex >= document.getPageCount())
			return;
		
		if (rect == null)
			renderRect((Rect) null, needRender, isViewRect, callback);
		else {
			// The float rect is rounded outward before delegating, like invalidateRect.
			Rect rect2 = new Rect();
			rect.roundOut(rect2);
			renderRect(rect2, needRender, isViewRect, callback);
		}
	}

	protected void clipToPage(RectF pageArea)
	{
		// Leaves pageArea as the visible part of the page in page-local coordinates, or empty when
		// nothing is on screen.
		pageArea.set(0, 0, pageViewHost.getWidth(), pageViewHost.getHeight());
		// For example, with a 1080x1920 host and pageRect (0,1500,1080,3000), the intersection
		// (0,1500,1080,1920) becomes (0,0,1080,420) in page-local coordinates.
		if (!pageArea.intersect(pageRect.left, pageRect.top, pageRect.right, pageRect.bottom))
			pageArea.set(0, 0, 0, 0);
		else
			pageArea.offset(-pageRect.left, -pageRect.top);
	}

	/**
	 * Each pending task is removed from the engine before the cache is cleared, so no forgotten
	 * task stays queued.
	 */
	protected void releaseAnnotCache()
	{
		for (DrawPageTask task : annotCache.values())
			core.removeTask(task);
		annotCache.clear();
	}
	
	/**
	 * Despite the name, this clears the bitmap tiles and evicts their document-cache entries, not
	 * the text cache.
	 */
	protected void releaseTextCache()
	{
		for (TileEntry entry : bitmapCache.values())
			core.getDocCache().remove(entry.bitmap);
		bitmapCache.clear();
	}
	
	/**
	 * Re-tiles at new bounds with no dirty marking, no raised priority and no callback.
	 */
	protected void setBoundsQuiet(int left, int top, int right, int bottom)
	{
		setBounds(left, top, right, bottom, false, false, null);
	}
	
	protected void drawPage(Canvas canvas)
	{
		// Clip and translate let subclasses draw in page-local coordinates; watermark and mask are
		// drawn last so they sit over the content.
		canvas.save();
		canvas.clipRect(pageRect);
		canvas.translate(pageRect.left, pageRect.top);
		// hasNoContent decides between the plain background and the subclass content.
		if (hasNoContent())
			drawBackground(canvas);
		else
			draw(canvas);

		// watermark
		drawWatermark(canvas);
		// draw security mask, just like watermark
		drawSecurity(canvas);

		canvas.restore();
	}

	// draw security mask
	protected void drawSecurity(Canvas canvas)
	{
		// The mask is drawn only on loaded pages and only without the full subscription.
		if (!blank && !BillingFacade.isEntitled(AppSku.ZALTERO_SUBSCRIBE_ALL)) {
			if (document.getSecurityHandler() != null) {
				document.getSecurityHandler().draw(canvas);
			}
		}
	}

	/**
	 * The watermark paint and text lines are created lazily on the first draw and then reused by
	 * this instance.
	 */
	private Paint watermarkPaint = null;
	private ArrayList<String> watermarkLines = null;
	private float watermarkX = 100.0f;
	private float watermarkY = 0.0f;
	private float watermarkTextSize = 10.0f;

	private void drawWatermark(Canvas canvas)
	{
		// The watermark appears only when AppConfig.IS_TRIAL_ALT is set, and only on bound pages.
		if (!AppConfig.IS_TRIAL_ALT || blank == true)
			return;

		if(watermarkPaint == null)
		{
			watermarkPaint = new Paint();
			watermarkPaint.setColor(Color.RED);
			watermarkPaint.setAlpha(128);
			watermarkPaint.setTextSize(watermarkTextSize);
			watermarkPaint.setAntiAlias(true);

			watermarkLines = new ArrayList<String>();
			watermarkLines.add("Display by Acme Reader Suite for Evaluation Only.");
			watermarkLines.add("To purchase the Acme Reader Suite, please contact us at:");
			watermarkLines.add("1) Phone:+1-555-010-0100");
			watermarkLines.add("2) Email:sales@vendor.example");
		}

		canvas.save();
		// Scales the 10-unit text so each axis spans about 1/30 of the page per text unit; lines
		// are 1.5 text sizes apart after a 45 degree turn.
		canvas.scale(getWidth() / 30.0f / watermarkTextSize, getHeight() / 30.0f / watermarkTextSize);
		// For a 600-pixel-wide page the x scale is 600/30/10 = 2; the four lines start at y 0, 15,
		// 30 and 45 in the rotated, scaled space.
		canvas.rotate(45.0f);
		for(int i = 0; i < watermarkLines.size(); i++)
		{
			float textHeight = watermarkTextSize * 3.0f / 2.0f;
			float y = watermarkY + i * textHeight;
			canvas.drawText(watermarkLines.get(i), watermarkX, y, watermarkPaint);
		}
		canvas.restore();
	}

	/**
	 * Fills the visible, clip-limited part of the page, then centers the shared background bitmap
	 * on it.
	 */
	void drawBackground(Canvas canvas)
	{
		visibleRect.set(0, 0, pageViewHost.getWidth(), pageViewHost.getHeight());
		if (!visibleRect.intersect(pageRect.left, pageRect.top, pageRect.right, pageRect.bottom)) return;
		visibleRect.offset(-pageRect.left, -pageRect.top);
			
		canvas.getClipBounds(clipBounds);
		// The canvas is already translated into page-local coordinates by drawPage, so its clip
		// bounds compare directly with visibleRect.
		if (!visibleRect.intersect(clipBounds.left, clipBounds.top, clipBounds.right, clipBounds.bottom)) return;
		if (pageViewHost.getColorMode() == 0)
			paint.setColor(ViewConfig.defaultMode);
		else
			paint.setColor(ViewConfig.defaultMode);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(visibleRect, paint);
		
		canvas.save();
		
		// draw pages
		Bitmap bitmapBackground = loadBackground(docView.getContext());
		if (bitmapBackground != null)
			canvas.drawBitmap(bitmapBackground, (getWidth() - bitmapBackground.getWidth())/2, (getHeight() - bitmapBackground.getHeight())/2, paint);
		canvas.restore();
	}
	
	static Bitmap pageBackground = null;
	static Bitmap loadBackground(Context context)
	{
		// Decoded once and cached statically; if the drawable is not a bitmap it stays null and is
		// looked up again on each call.
		if (pageBackground == null) {
			int id = AppResource.resolveResourceId(AppResource.R2.drawable, "fx_page_bg", R.drawable._30500_fx_page_bg);
			
			Resources res = context.getApplicationContext().getResources();
			Drawable drawable = res.getDrawable(id);
			if (drawable.getCurrent() instanceof BitmapDrawable)
				pageBackground = ((BitmapDrawable) drawable.getCurrent()).getBitmap();
		}
		return pageBackground;
	}
	
	protected float getScaleFactor()
	{
		return 1.0f;
	}
	
	/**
	 * Hooks with no action here; SinglePageView overrides both to re-tile the page.
	 */
	protected void onPageShown()
	{
		
	}
	
	protected void onPageHidden()
	{
		
	}

	@Override
	public DM_Page getPage() {
		// The base view holds no loaded page; SinglePageView returns the page once it has loaded.
		return null;
	}
}
