/*
 * Lays out one page so that its width fills the host width minus a 10-pixel margin on each side,
 * with 20 pixels above and below, and renders it in 512-pixel tiles. bindTo takes the page size
 * and derives zoom, content size and viewSize. setBounds turns the visible area into a tile range
 * and calls loadTiles, which reuses a cached bitmap or a pending DrawPageTask for each tile or
 * starts a new task. Task callbacks store the finished bitmaps, and draw paints the background,
 * the margins and whichever tiles are cached. Two pairs of maps, bitmapCache/renderCache for
 * bitmaps and annotCache/textCache for pending tasks, swap roles on each pass, and one tileKey
 * object serves as a scratch lookup key throughout.
 */
package com.ralderia.doc.task;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.ralderia.doc.model.DM_Event;

/**
 * Page view fitted to the host width that renders the page in tiles of 512 pixels.
 */
class TiledPageView
  extends PageViewImpl
{
  protected float scaleFactor = 1.0F;
  
  /**
   * The supplied scale is kept in scaleFactor and returned by getScaleFactor; a value of exactly 1.0 is
   * treated as unset and replaced in bindTo.
   */
  protected TiledPageView(DocViewImpl docView, DocumentEngine documentManager, PageContainer container, RenderDocument document, float scale)
  {
    super(docView, documentManager, container, document);
    this.layoutMode = 2;
    this.scaleFactor = scale;
  }
  
  @Override
  protected void invalidateView()
  {
    // Renders nothing itself: it releases caches and then reapplies the unchanged pageRect through
    // setBoundsQuiet.
    releaseAnnotCache();
    releaseTextCache();
    setBoundsQuiet(this.pageRect.left, this.pageRect.top, this.pageRect.right, this.pageRect.bottom);
  }
  
  @Override
  protected void resetState()
  {
    super.resetState();
    releaseAnnotCache();
    releaseTextCache();
  }
  
  @Override
  protected void computeLayout()
  {
    if (this.blank) {
      return;
    }
    // scale stays 1.0 until setSize compares the laid-out width with pageSize.x.
    this.zoom = getFitScale();
    this.pageSize = getContentSize();
    this.scale = 1.0F;
  }
  
  @Override
  protected float getFitScale()
  {
    // The division is in float, so a host width of 1100 and a pageOffset.x of 540 give 1080 / 540
    // = 2.0.
    return (this.pageViewHost.getWidth() - 20) / this.pageOffset.x;
  }
  
  @Override
  protected Point getContentSize()
  {
    // For example, pageOffset.y 700 and zoom 2.0 give 1440, which is raised to 1800 if the host is
    // 1800 pixels tall.
    Point size = new Point(this.pageViewHost.getWidth(), (int)(this.pageOffset.y * this.zoom + 40.0F));
    if (size.y < this.pageViewHost.getHeight()) {
      size.y = this.pageViewHost.getHeight();
    }
    return size;
  }
  
  @Override
  protected Point getAnchorPoint()
  {
    Point size = new Point(0, 0);
    // Uses pageRegistry.zoomScale rather than zoom: a width of 1100 and a zoomScale of 2 give x =
    // 540.
    size.x = ((int)((this.pageViewHost.getWidth() - 20) / this.pageViewHost.pageRegistry.zoomScale));
    size.y = 0;
    return size;
  }
  
  @Override
  protected float getScaleFactor()
  {
    return this.scaleFactor;
  }
  
  @Override
  protected void setSize(int width, int height)
  {
    // Skipping unchanged sizes keeps scale stable; pageSize.x 1100 with a width of 550 gives a
    // scale of 0.5.
    if ((!this.loaded) || (this.pageRect.width() != width) || (this.pageRect.height() != height))
    {
      this.pageRect.right = (this.pageRect.left + width);
      this.pageRect.bottom = (this.pageRect.top + height);
      this.scale = ((float)this.pageRect.width() / this.pageSize.x);
      this.loaded = true;
    }
  }
  
  @Override
  protected void bindTo(RenderDocument document, int pageIndex, PointF origin, PointF offset)
  {
    // Only the first page data sets scaleFactor from the host width, unless a scale other than 1.0 was
    // passed to the constructor.
    if (this.scaleFactor == 1.0F) {
      // For example, a host width of 1080 and origin.x of 540 give 2.0.
      this.scaleFactor = (this.pageViewHost.getWidth() / origin.x);
    }
    this.document = document;
    this.blank = false;
    this.pageOrigin.set(origin);
    this.pageOffset.set(offset);
    this.zoom = getFitScale();
    this.pageSize = getContentSize();
    // size is built apart from getContentSize, so viewSize.y is the full scaled page height even
    // when the host is taller. Width 1100, offset (540, 700) and zoom 2.0 give viewSize (1080,
    // 1400).
    Point size = new Point(this.pageViewHost.getWidth(), (int)(this.pageOffset.y * this.zoom + 40.0F));
    this.viewSize.set(size.x - 20, size.y - 40);
    // When the page index is unchanged the host is asked to refresh; otherwise only the new index
    // is stored and reported below.
    if (this.pageIndex == pageIndex) {
      this.pageViewHost.refreshPage(this, true);
    } else {
      this.pageIndex = pageIndex;
    }
    this.pageViewHost.onPageChanged(this.pageIndex);
  }
  
  @Override
  protected void onPageShown()
  {
    if (this.blank) {
      return;
    }
    // Reapplies the current pageRect with no reload and no callback.
    setBounds(this.pageRect.left, this.pageRect.top, this.pageRect.right, this.pageRect.bottom, false, false, null);
  }
  
  @Override
  protected void setBounds(int left, int top, int right, int bottom, boolean reload, boolean immediate, DM_Event.EventCallback callback)
  {
    // pageRect is stored before the blank test, so a blank page still records its position.
    this.pageRect.set(left, top, right, bottom);
    if (this.blank) {
      return;
    }
    // Once config is loaded, tile work waits while the host zooms; before that it runs even during
    // a zoom.
    if ((!this.config.loaded) || (!this.pageViewHost.isZooming()))
    {
      clipToPage(this.visibleRect);
      if ((this.visibleRect.width() == 0.0F) || (this.visibleRect.height() == 0.0F))
      {
        releaseAnnotCache();
        releaseTextCache();
        return;
      }
      clampRect(this.viewSize, this.visibleRect, this.tileRange);
      // Truncation maps a range of 600 to 1500 on x to columns 1 through 2.
      int startCol = (int)(this.tileRange.left / 512.0F);
      int endCol = (int)(this.tileRange.right / 512.0F);
      int startRow = (int)(this.tileRange.top / 512.0F);
      int endRow = (int)(this.tileRange.bottom / 512.0F);
      // Swap in the previous caches; loadTiles moves tiles that are still visible back
      KeyValueCache<TileKey, TileEntry> bitmaps = this.bitmapCache;
      // The maps swapped in were cleared at the end of the previous full pass, so loadTiles
      // refills bitmapCache and annotCache from the current range.
      this.bitmapCache = this.renderCache;
      this.renderCache = bitmaps;
      KeyValueCache<TileKey, DrawPageTask> tasks = this.annotCache;
      this.annotCache = this.textCache;
      this.textCache = tasks;
      loadTiles(startRow, endRow, startCol, endCol, reload);
      // Whatever is left over is no longer visible
      for (TileEntry entry : this.renderCache.values()) {
        // Leftover bitmaps are removed from the document cache and leftover tasks from the factory
        // before the maps are cleared.
        this.taskFactory.getDocCache().remove(entry.bitmap);
      }
      this.renderCache.clear();
      for (ViewTask task : this.textCache.values()) {
        this.taskFactory.removeTask(task);
      }
      this.textCache.clear();
    }
  }
  
  private void loadTiles(int startRow, int endRow, int startCol, int endCol, boolean reload)
  {
    for (; startRow <= endRow; startRow++)
    {
      int col = startCol;
      while (col <= endCol)
      {
        // col advances inside this expression, so the continue statements still move to the next
        // column. Edge tiles are cut at viewSize, so with viewSize.x 1080 column 2 spans 1024 to
        // 1080. A range that ends exactly on a multiple of 512 yields a zero-width tile, which the
        // next test skips.
        Rect tileBounds = new Rect(col * 512, startRow * 512, Math.min(++col * 512, this.viewSize.x), Math.min((startRow + 1) * 512, this.viewSize.y));
        if ((tileBounds.width() != 0) && (tileBounds.height() != 0))
        {
          // tileKey is mutated for each lookup, so every stored entry gets its own new TileKey.
          this.tileKey.set(tileBounds);
          TileEntry entry = this.renderCache.get(this.tileKey);
          if (entry != null)
          {
            this.bitmapCache.put(new TileKey(tileBounds), entry);
            this.renderCache.remove(this.tileKey);
            continue;
          }
          DrawPageTask pendingTask = this.textCache.get(this.tileKey);
          if (pendingTask != null)
          {
            this.annotCache.put(new TileKey(tileBounds), pendingTask);
            this.textCache.remove(this.tileKey);
            continue;
          }
          DrawPageTask drawTask = new DrawPageTask(this.taskFactory, this.document, this.pageIndex, this.pageViewHost.getRenderMode(), (int)this.pageOffset.x, (int)this.pageOffset.y, tileBounds, new Point(this.viewSize), 4, this.pageViewHost.getRenderOptions(), this.config.backgroundColor, this.config.defaultMode, null, new ViewTask.TaskListener()
          {
            @Override
            public void onFinished(ViewTask finishedTask)
            {
              DrawPageTask task = (DrawPageTask)finishedTask;
              // Results from a task started for another page are discarded and their bitmap
              // freed.
              if (TiledPageView.this.pageIndex == task.pageIndex)
              {
                TiledPageView.this.tileKey.set(task.bounds);
                // The pending entry is removed only if the task was built for the current viewSize
                // width and is still the one stored for that tile, so an older task cannot evict a
                // newer one.
                if ((task.size.x == TiledPageView.this.viewSize.x) && (TiledPageView.this.annotCache.get(TiledPageView.this.tileKey) == task)) {
                  TiledPageView.this.annotCache.remove(TiledPageView.this.tileKey);
                }
                // Shifting by 10 and 20 turns tile bounds into view coordinates before they are
                // passed to updateBounds.
                if ((task.isDone()) && (!task.isCancelled()))
                {
                  TiledPageView.this.bitmapCache.put(new TileKey(task.bounds), new TileEntry(task.bitmap));
                  if (!TiledPageView.this.pageViewHost.isZooming())
                  {
                    TiledPageView.this.tileKey.bounds.offset(10, 20);
                    TiledPageView.this.updateBounds(TiledPageView.this.tileKey.bounds);
                  }
                  // Returning keeps the bitmap; every other path frees it below.
                  return;
                }
              }
              if (task.bitmap != null) {
                TiledPageView.this.taskFactory.getDocCache().remove(task.bitmap);
              }
            }
          });
          this.taskFactory.addTask(drawTask);
          // Recording the new task as pending lets a later pass reuse it instead of starting a
          // second render.
          this.annotCache.put(new TileKey(tileBounds), drawTask);
        }
      }
    }
  }
  
  /**
   * Removes the margins and clamps to bounds: source (0, 0, 1100, 900) with bounds (1080, 1400)
   * becomes (0, 0, 1080, 880).
   */
  private void clampRect(Point bounds, RectF source, RectF target)
  {
    target.set(source);
    target.offset(-10.0F, -20.0F);
    target.left = Math.max(0.0F, target.left);
    target.right = Math.min(bounds.x, target.right);
    target.top = Math.max(0.0F, target.top);
    target.bottom = Math.min(bounds.y, target.bottom);
  }
  
  @Override
  protected void draw(Canvas canvas)
  {
    // visibleRect becomes the host area cut to the page rectangle, moved to page-local coordinates
    // and cut to the canvas clip; if either cut is empty, nothing is drawn.
    this.visibleRect.set(0.0F, 0.0F, this.pageViewHost.getWidth(), this.pageViewHost.getHeight());
    if (!this.visibleRect.intersect(this.pageRect.left, this.pageRect.top, this.pageRect.right, this.pageRect.bottom)) {
      return;
    }
    this.visibleRect.offset(-this.pageRect.left, -this.pageRect.top);
    canvas.getClipBounds(this.clipBounds);
    if (!this.visibleRect.intersect(this.clipBounds.left, this.clipBounds.top, this.clipBounds.right, this.clipBounds.bottom)) {
      return;
    }
    this.paint.setColor(this.config.defaultMode);
    if (this.blank)
    {
      canvas.drawRect(this.visibleRect, this.paint);
      return;
    }
    canvas.drawRect(this.visibleRect, this.paint);
    // Fill the top, bottom, left and right margins around the page
    int i = 0;
    // Steps 0 to 3 give the top strip, the bottom strip (20 pixels each), the left strip and the
    // right strip (10 pixels each), each cut to visibleRect.
    while (i < 4)
    {
      if (i == 0) {
        this.stripRect.set(0.0F, 0.0F, this.pageSize.x, 20.0F);
      } else if (i == 1) {
        this.stripRect.set(0.0F, this.pageSize.y - 20, this.pageSize.x, this.pageSize.y);
      } else if (i == 2) {
        this.stripRect.set(0.0F, 0.0F, 10.0F, this.pageSize.y);
      } else {
        this.stripRect.set(this.pageSize.x - 10, 0.0F, this.pageSize.x, this.pageSize.y);
      }
      if (this.stripRect.intersect(this.visibleRect))
      {
        this.stripRect.round(this.roundRect);
        canvas.drawRect(this.roundRect, this.paint);
      }
      i += 1;
    }
    // This is the same tile grid that setBounds uses, so tileKey matches the stored keys.
    clampRect(this.viewSize, this.visibleRect, this.tileRange);
    int startCol = (int)(this.tileRange.left / 512.0F);
    int endCol = (int)(this.tileRange.right / 512.0F);
    int startRow = (int)(this.tileRange.top / 512.0F);
    int endRow = (int)(this.tileRange.bottom / 512.0F);
    for (; startRow <= endRow; startRow++)
    {
      int col = startCol;
      while (col <= endCol)
      {
        int tileLeft = col * 512;
        col++;
        this.tileKey.set(tileLeft, startRow * 512, Math.min(col * 512, this.viewSize.x), Math.min((startRow + 1) * 512, this.viewSize.y));
        if ((this.tileKey.width() != 0) && (this.tileKey.height() != 0))
        {
          // tileRect becomes the source rectangle in bitmap coordinates and stripRect the
          // destination: for a tile spanning 512 to 1024 with tileRange.left 600, the source left
          // is 88 and the destination left is 610.
          this.tileRect.set(this.tileKey.bounds);
          this.stripRect.set(this.tileKey.bounds);
          TileEntry entry = this.bitmapCache.get(this.tileKey);
          if (entry != null)
          {
            this.tileRect.intersect(this.tileRange);
            this.tileRect.offset(-this.stripRect.left, -this.stripRect.top);
            this.stripRect.intersect(this.tileRange);
            this.stripRect.offset(10.0F, 20.0F);
            this.tileRect.round(this.srcRect);
            this.stripRect.round(this.roundRect);
            canvas.drawBitmap(entry.bitmap, this.srcRect, this.roundRect, this.paint);
            continue;
          }
          // Tile not rendered yet: fill its area with the background
          this.stripRect.intersect(this.tileRange);
          this.stripRect.offset(10.0F, 20.0F);
          this.stripRect.round(this.roundRect);
          canvas.drawRect(this.roundRect, this.paint);
        }
      }
    }
  }
  
  @Override
  protected boolean hasNoContent()
  {
    // Always reports that the page has content.
    return false;
  }
}
