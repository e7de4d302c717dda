/*
 * Draws one document page as a grid of 512-pixel tiles rendered at the bitmap size viewSize, with
 * a whole-page bitmap at ViewConfig.defaultSize shown under tiles that are not ready. bindTo
 * starts the page load and the whole-page render. setBounds then works out which tiles are
 * visible, and loadTiles either reuses finished tiles and pending tasks or submits a DrawPageTask
 * per missing tile, whose listener files the result in bitmapCache. When the bitmap size changes,
 * onPageHidden keeps the old tiles in spareTiles, in cachedSize pixels, until the new ones arrive.
 * Bitmaps come from and return to the document cache pool, and child pages built from the page's
 * text regions are sized, placed and drawn from here.
 */
package com.ralderia.doc.task;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.doc.impl.ToolManagerImpl;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.module.editor.EditModule;
import com.ralderia.outline.OutlineData;

import java.util.ArrayList;

class SinglePageView extends PageViewImpl {
	private DM_Page page;
	private ViewTask loadTask;
	/**
	 * Render of the whole page at ViewConfig.defaultSize. drawTiles samples parts of it under any
	 * tile missing from both bitmapCache and spareTiles.
	 */
	private Bitmap pageBitmap;
	private ViewTask renderTask;
	/**
	 * Tiles from an earlier viewSize, kept so they can be drawn while tiles for the new size
	 * render. Their keys are in cachedSize pixels.
	 */
	private KeyValueCache<TileKey, TileEntry> spareTiles;
	private ViewTask prefetchTask;
	/**
	 * The bitmap size that spareTiles were rendered at. markDirty also sets it, and the tile
	 * listener files any finished tile of this width into spareTiles.
	 */
	private Point cachedSize;
	/**
	 * Set on a child by loadChildPages; a child rebound to the same index asks this parent to lay
	 * out again.
	 */
	private SinglePageView parentPage;
	private ArrayList<SinglePageView> childPages;
	/**
	 * Page-space region rects, index-matched with childPages.
	 */
	private ArrayList<DM_RectF> childRects;

	protected SinglePageView(DocViewImpl docView, DocumentEngine taskFactory, PageContainer container,
            RenderDocument document) {
		super(docView, taskFactory, container, document);
		layoutMode = 1;
		cachedSize = new Point();
		spareTiles = new KeyValueCache<>(8);
	}

	@Override
	protected void resetState() {
		// Releases the page that requestPage retained, the full-page bitmap, spare tiles and owned
		// tasks, and resets each child before dropping the child list.
		super.resetState();
		if (page != null) {
			page.release();
			page = null;
		}
		if (loadTask != null) {
			taskFactory.removeTask(loadTask);
			loadTask = null;
		}
		if (pageBitmap != null) {
			taskFactory.getDocCache().recycleScreenBitmap(pageBitmap);
			pageBitmap = null;
		}
		if (renderTask != null) {
			taskFactory.removeTask(renderTask);
			renderTask = null;
		}
		releaseAnnotCache();
		releaseTextCache();
		clearSpareTiles();
		childRects = null;
		if (childPages != null) {
			for (int i = 0; i < childPages.size(); i++) {
				childPages.get(i).resetState();
			}
			childPages = null;
		}
		if (prefetchTask != null) {
			taskFactory.removeTask(prefetchTask);
			prefetchTask = null;
		}
	}

	protected void clearSpareTiles() {
		for (TileEntry tileEntry : spareTiles.values()) {
			taskFactory.getDocCache().recycleTileBitmap(tileEntry.bitmap);
		}
		spareTiles.clear();
	}

	@Override
	protected boolean hasNoContent() {
		// This is true when the view is blank or holds no bitmap at all, neither a full page
		// bitmap, a current tile nor a spare tile.
		return blank || pageBitmap == null && bitmapCache.size() == 0 && spareTiles.size() == 0;
	}

	@Override
	public DM_Page getPage() {
		return page;
	}

	@Override
	protected boolean isNotHidden() {
		return !blank && page != null;
	}

	@Override
	protected void computeLayout() {
		if (blank) {
			return;
		}
		float oldZoom = zoom;
		zoom = getFitScale();
		pageSize = getContentSize();
		// A zoomed-in scale is rescaled so the page keeps its on-screen size under the new fit
		// zoom, clamped to 1..8. For example, scale 2 with zoom going from 1 to 0.5 gives 4. A
		// scale of exactly 1 stays 1.
		if (scale != 1.0f) {
			scale = Math.min(8.0f, Math.max(1.0f, scale * oldZoom / zoom));
		}
		refreshChildren();
	}

	@Override
	protected void invalidateView() {
		if (blank) {
			return;
		}
		if (pageBitmap != null) {
			taskFactory.getDocCache().recycleScreenBitmap(pageBitmap);
			pageBitmap = null;
		}
		if (renderTask != null) {
			taskFactory.removeTask(renderTask);
			renderTask = null;
		}
		releaseAnnotCache();
		releaseTextCache();
		clearSpareTiles();
		// refresh true forces a new full-page render. The dirty setBounds then repaints the whole
		// visible tile area once all its tile tasks finish.
		requestRender(true);
		setBounds(pageRect.left, pageRect.top, pageRect.right, pageRect.bottom, true, false, null);
	}

	@Override
	protected float getFitScale() {
		// Render mode 1 fits the whole page in the host; any other mode fits the width only. For
		// example, a 1000x1000 host and a 500x1000 page give min(2, 1) = 1 in mode 1 and 2
		// otherwise.
		if (pageViewHost.getRenderMode() != 1) {
			return (float) pageViewHost.getWidth() / (float) pageOffset.x;
		}
		else {
			return Math.min((float) pageViewHost.getWidth() / (float) pageOffset.x, (float) pageViewHost.getHeight() / (float) pageOffset.y);
		}
	}

	@Override
	protected Point getContentSize() {
		// Page size times the fit zoom, truncated; bindTo and computeLayout store it in pageSize.
		return new Point((int) ((float) pageOffset.x * zoom), (int) ((float) pageOffset.y * zoom));
	}

	@Override
	protected Point getAnchorPoint() {
		return new Point(0, 0);
	}

	@Override
	protected void setSize(int width, int height) {
		if (!loaded || pageRect.width() != width || pageRect.height() != height) {
			pageRect.right = pageRect.left + width;
			pageRect.bottom = pageRect.top + height;
			// scale is the view width over the fit-zoom content width; for example, 2000/1000
			// gives 2.
			scale = (float) pageRect.width() / (float) pageSize.x;
			// Only the first call records viewSize. Later size changes update pageRect and scale
			// but leave viewSize alone, so tiles keep rendering at the old size until onPageHidden
			// adopts the new one.
			if (!loaded) {
				loaded = true;
				viewSize.set(pageRect.width(), pageRect.height());
			}
		}
		layoutChildren();
	}

	@Override
	protected void bindTo(RenderDocument document, int pageIndex, PointF origin, PointF size) {
		this.document = document;
		blank = false;
		pageOrigin.set(origin);
		pageOffset.set(size);
		zoom = getFitScale();
		pageSize = getContentSize();
		scale = 1.0f;
		boolean updated;
		// updated is true when the view is rebound to the page it already showed. Only then is it
		// re-added to the host or, for a child page, its parent re-laid out.
		if (this.pageIndex == pageIndex) {
			updated = true;
		}
		else {
			this.pageIndex = pageIndex;
			updated = false;
		}
		requestRender(false);
		requestPage();
		pageViewHost.notifyPageChanged(this.pageIndex);
		if (updated) {
			if (parentPage == null) {
				pageViewHost.addPage(this);
			}
			else {
				// request layout
				parentPage.setBoundsQuiet(parentPage.getLeft(), parentPage.getTop(), parentPage.getRight(),
                        parentPage.getBottom());
			}
		}
		loadChildPages();
	}

	/**
	 * render full page
	 */
	private void requestRender(final boolean refresh) {
		// Without refresh, nothing is submitted while a bitmap or task exists. With refresh, a new
		// task is always submitted and renderTask points to it.
		if (pageBitmap != null || renderTask != null) {
			if (!refresh) {
				return;
			}
		}
		Point size = ViewConfig.defaultSize;
		DrawPageTask task = new DrawPageTask(taskFactory, document, pageIndex,
                pageViewHost.getRenderMode(), 0, 0,
                new Rect(0, 0, size.x, size.y), size, 2, pageViewHost.getLayout(),
                ViewConfig.backgroundColor, ViewConfig.defaultMode, null, new ViewTask.TaskListener() {
					@Override
					public void onFinished(ViewTask task) {
						DrawPageTask t = (DrawPageTask) task;
						// Results for a page this view no longer shows, or that failed or were
						// cancelled, fall through to the end, where their bitmap goes back to the
						// pool.
						if (pageIndex == t.pageIndex) {
							if (renderTask == task) {
								renderTask = null;
							}
							if (t.isDone() && !t.isCancelled()) {
								if (SinglePageView.this.pageBitmap != null) {
									taskFactory.getDocCache().recycleScreenBitmap(SinglePageView.this.pageBitmap);
								}
								SinglePageView.this.pageBitmap = t.bitmap;
								// Only a first render shows the page and repaints; a refresh just
								// swaps the bitmap, recycling the old one.
								if (!refresh) {
									if (!pageViewHost.isZooming()) {
										onPageShown();
										updateBounds(null);
									}
								}
								return;
							}
						}
						if (t.bitmap != null) {
							taskFactory.getDocCache().recycleScreenBitmap(t.bitmap);
						}
					}
				});
		task.setPriority(4);
		taskFactory.submitTask(task);
		renderTask = task;
	}

	void requestPage() {
		loadTask = document.loadPageAsync(pageIndex, false, new TaggedResultAdapter() {
			@Override
			public void onResult(boolean success, Object resultValue, Object tag, Object extra) {
				onPageResult(success, (DM_Page) resultValue, (Void) tag, (Void) extra);
			}

			public void onPageResult(boolean success, DM_Page page, Void tag, Void extra) {
				// A result is kept only if it succeeded and matches the current pageIndex. The
				// page is retained here and released in resetState.
				if (success && page.getPageIndex() == pageIndex) {
					SinglePageView.this.page = page;
					SinglePageView.this.page.retain();
					loadTask = null;
				}
			}
		});
	}

	private void loadChildPages() {
		// A page absent from the registry keeps its current child list.
		if (!pageViewHost.pageRegistry.contains(this)) {
			return;
		}
		childPages = pageViewHost.pageRegistry.getChildPages(this);
		// The registry builds one child page per text region of this page, in the same order.
		ArrayList<OutlineData.TextRegion> regions = pageViewHost.pageRegistry.getTextRegions(pageIndex);
		childRects = new ArrayList<>();
		for (int i = 0; i < childPages.size(); i++) {
			// Each child points back here so that rebinding the child can re-lay out this page.
			childPages.get(i).parentPage = this;
			childRects.add(regions.get(i).rect);
		}
		layoutChildren();
	}

	void layoutChildren() {
		if (childPages == null) {
			return;
		}
		for (int i = 0; i < childPages.size(); i++) {
			// childRects holds the region rect of each child page, filled in loadChildPages.
			RectF rect = childRects.get(i).toRectF();
			// mapRect takes the page-space region into this view's space, and the child takes that
			// width and height truncated to int.
			mapRect(rect);
			childPages.get(i).setSize((int) rect.width(), (int) rect.height());
		}
	}

	void layoutChildrenRect() {
		if (childPages == null) {
			return;
		}
		for (int i = 0; i < childPages.size(); i++) {
			RectF rect = childRects.get(i).toRectF();
			mapRect(rect);
			// After mapping and rotating, the rounded top-left places the child, while the size
			// set by layoutChildren is kept.
			TileEntry.rotateRect(pageIndex, rect);
			Rect rect2 = new Rect();
			rect.round(rect2);
			childPages.get(i).setBoundsQuiet(rect2.left, rect2.top, rect2.left + childPages.get(i).getWidth(),
                    rect2.top + childPages.get(i).getHeight());
		}
	}

	void updateChildren() {
		if (childPages == null) {
			return;
		}
		for (int i = 0; i < childPages.size(); i++) {
			childPages.get(i).onPageHidden();
		}
	}

	void refreshChildren() {
		if (childPages == null) {
			return;
		}
		for (int i = 0; i < childPages.size(); i++) {
			childPages.get(i).computeLayout();
		}
	}

	void drawWatermark(Canvas canvas) {
		if (childPages == null) {
			return;
		}
		for (int i = 0; i < childPages.size(); i++) {
			canvas.save();
			// The shift by minus this page's origin is undone by restore after each child, so
			// shifts do not add up across children.
			canvas.translate(-pageRect.left, -pageRect.top);
			childPages.get(i).drawPage(canvas);
			canvas.restore();
		}
	}

	@Override
	protected void onPageShown() {
		if (blank) {
			return;
		}
		setBounds(pageRect.left, pageRect.top, pageRect.right, pageRect.bottom, false, false, null);
	}

	@Override
	protected void onPageHidden() {
		if (blank) {
			return;
		}
		// Runs only when the bitmap size no longer matches the view. If the current tiles are at
		// least as many as the spare ones, they replace the spare set and cachedSize records their
		// size. Otherwise the current tiles go back to the pool and the older spare set stays.
		if (viewSize.x != pageRect.width() || viewSize.y != pageRect.height()) {
			if (bitmapCache.size() >= spareTiles.size()) {
				// cache as mush tiles as possible
				clearSpareTiles();
				cachedSize.set(viewSize.x, viewSize.y);
				spareTiles.putAll(bitmapCache);
			}
			else {
				releaseTextCache();
				for (TileEntry tileEntry : bitmapCache.values()) {
					taskFactory.getDocCache().recycleTileBitmap(tileEntry.bitmap);
				}
			}
			releaseAnnotCache();
			viewSize.set(pageRect.width(), pageRect.height());
			// In the first branch bitmapCache is cleared without recycling, because its bitmaps
			// now belong to spareTiles; tiles from here on render at the new viewSize.
			bitmapCache.clear();
		}
		// setBounds also calls this callback at once when blank, zooming or not visible, so spare
		// tiles are dropped in those cases too.
		setBounds(pageRect.left, pageRect.top, pageRect.right, pageRect.bottom, false, false, new DM_Event.EventCallback() {
			@Override
			public void onEvent(DM_Event event, boolean success, int errCode, DM_Page page) {
				// remove spare tiles when all neccessary tiles are ready
				clearSpareTiles();
			}
		});
		updateChildren();
	}

    @Override
    public void renderRect(Rect rect, boolean dirty, boolean freeCache, final DM_Event.EventCallback callback) {
        int pageCount;
        pageCount = document == null ? 0 : document.getPageCount();
        // With no document or an out-of-range index nothing happens, and callback is never called.
        if (document != null && pageIndex >= 0 && pageIndex < pageCount) {
            // A null rect means the whole view; any rect is clamped to the view bounds.
            if (rect == null) {
                rect = new Rect();
                rect.set(0, 0, getWidth(), getHeight());
            }
            if (rect.left < 0) {
                rect.left = 0;
            }
            if (rect.top < 0) {
                rect.top = 0;
            }
            if (rect.right > getWidth()) {
                rect.right = getWidth();
            }
            if (rect.bottom > getHeight()) {
                rect.bottom = getHeight();
            }
            // Marked tiles and pending tasks are re-requested by the setBounds below, and the
            // full-page bitmap is re-rendered. freeCache also drops the document's caches for the
            // area, given in page coordinates by toPageRect.
            if (dirty || freeCache) {
                RectF rect2 = new RectF(rect);
                toPageRect(rect2);
                if (freeCache) {
                    document.removeDirtyCaches(pageIndex, rect2);
                }
                markDirty(rect);
                requestRender(true);
            }
            // With both flags true, tile tasks get the raised priority, and the whole area
            // repaints once all of them finish.
            setBounds(pageRect.left, pageRect.top, pageRect.right, pageRect.bottom, true, true, new DM_Event.EventCallback() {
                @Override
                public void onEvent(DM_Event event, boolean success, int errCode, DM_Page page) {
                    if (callback != null) {
                        callback.onEvent(event, success, errCode, page);
                    }
                }
            });
        }
    }
	
	@Override
	protected void setBounds(int left, int top, int right, int bottom, boolean dirty,
                               boolean immediately, final DM_Event.EventCallback callback) {
		pageRect.set(left, top, right, bottom);
		// While blank, or zooming once ViewConfig.loaded is set, only pageRect is stored, and
		// callback reports failure with code 1.
		if (blank || ViewConfig.loaded && pageViewHost.isZooming()) {
			if (callback != null) {
				callback.onEvent(null, false, 1, null);
			}
			return;
		}
		clipToPage(visibleRegion);
		if (visibleRegion.width() == 0 || visibleRegion.height() == 0) {
			// invisible
			releaseAnnotCache();
			releaseTextCache();
			if (callback != null) {
				callback.onEvent(null, false, 1, null);
			}
			return;
		}
		// viewSize is not size of view port, but size of bitmap used to cache tile
		final float scale = (float) viewSize.x / pageRect.width();
		// Visible pixels map to tile indices in bitmap pixels. With viewSize.x 2048 and a
		// 1024-wide pageRect, scale is 2, so visibleRegion.left 300 becomes 600/512, which is tile
		// column 1.
		final int left2 = (int) (visibleRegion.left * scale / 512.0f);
		final int right2 = (int) (visibleRegion.right * scale / 512.0f);
		final int top2 = (int) (visibleRegion.top * scale / 512.0f);
		final int bottom2 = (int) (visibleRegion.bottom * scale / 512.0f);
		// swap img list
		KeyValueCache<TileKey, TileEntry> tmpImg = bitmapCache;
		// After the swaps, renderCache and textCache hold the last pass's tiles and tasks.
		// loadTiles moves each one still needed back into bitmapCache or annotCache, so the
		// cleanup below only frees what is no longer visible. It must therefore run after
		// loadTiles.
		bitmapCache = renderCache;
		renderCache = tmpImg;
		// swap task list
		KeyValueCache<TileKey, DrawPageTask> tmpTask = annotCache;
		annotCache = textCache;
		textCache = tmpTask;
		// load new tiles
		loadTiles(top2, bottom2, left2, right2, dirty, immediately, callback);
		// release in-use bitmap
		for (TileEntry tileEntry : renderCache.values()) {
			taskFactory.getDocCache().recycleTileBitmap(tileEntry.bitmap);
		}
		renderCache.clear();
		// cancel unneccessary tasks
		for (ViewTask task : textCache.values()) {
			taskFactory.removeTask(task);
		}
		textCache.clear();
		layoutChildrenRect();
	}

	private void loadTiles(int top, int bottom, int left, int right,
                           final boolean dirty, boolean immediately, final DM_Event.EventCallback callback) {
		CountingListener updateBitmap = null;
		// updateRect spans every requested tile row and column in bitmap pixels. Its listener
		// repaints that rect once all tasks it was added to have finished, unless zooming or the
		// page changed.
		if (dirty) {
			final Rect updateRect = new Rect(left * 512, top * 512,
                    Math.min((right + 1) * 512, viewSize.x),
                    Math.min((bottom + 1) * 512, viewSize.y));
			updateBitmap = new CountingListener() {
				@Override
				public void onFinished(ViewTask task) {
					DrawPageTask t = (DrawPageTask) task;
					if (pageViewHost.isZooming() || t != null && t.pageIndex != pageIndex) {
						return;
					}
					updateBounds(updateRect);
				}
			};
		}
		CountingListener activeCallback = null;
		if (callback != null) {
			// Reports success with the current page once every tile task it was attached to has
			// finished.
			activeCallback = new CountingListener() {
				@Override
				public void onFinished(ViewTask task) {
					callback.onEvent(null, true, 0, SinglePageView.this.page);
				}
			};
		}
		// Rows go bottom to top. Each tile is the 512 square at (x, y) cut to viewSize, and an
		// edge tile can be empty: with viewSize.x 1024 the last column index is 2, whose clip
		// spans 1024..1024.
		for (int y = bottom; y >= top; y--) {
			for (int x = left; x <= right; x++) {
				Rect clip = new Rect(x * 512, y * 512,
                        Math.min((x + 1) * 512, viewSize.x),
                        Math.min((y + 1) * 512, viewSize.y));
				if (clip.width() == 0 || clip.height() == 0) {
					continue;
				}
				// tileKey is a shared lookup key overwritten for each tile. Entries are stored
				// under new TileKey(clip), since TileKey keeps the Rect it is given.
				tileKey.set(clip);
				TileEntry entry = renderCache.get(tileKey);
				// A tile from the last pass goes back into bitmapCache and is still drawn. Only a
				// dirty one falls through to get a new task.
				if (entry != null) {
					bitmapCache.put(new TileKey(clip), entry);
					renderCache.remove(tileKey);
					if (!entry.dirty) {
						continue;
					}
				}
				DrawPageTask task = textCache.get(tileKey);
				// A new task is built when no task is pending for this tile or when markDirty
				// blank the pending one. A blank task is chained to the new one through
				// setNextTask.
				if (task == null || task.isReleased()) {
					AppParams params = new AppParams();
					EditModule module = (EditModule) AppCore.getInstance().findModule("EditTxtImg");
					// When the EditTxtImg module is found, the read module's view state and that
					// module's mode go to the task under keys 1 and 2; otherwise the params stay
					// empty.
					if (module != null) {
						params.setValue(1, AppCore.getInstance().getReadModule().getViewState());
						params.setValue(2, module.getMode());
					}
					DrawPageTask newTask = new DrawPageTask(taskFactory, document, pageIndex,
                            pageViewHost.getRenderMode(), 0, 0, clip, new Point(viewSize),
                            4, pageViewHost.getLayout(), ViewConfig.backgroundColor, ViewConfig.defaultMode,
                            params, new ViewTask.TaskListener() {
                                @Override
                                public void onFinished(ViewTask task) {
                                    DrawPageTask t = (DrawPageTask) task;
                                    // Every CountingListener on the task is counted down, and one
                                    // fires when this was its last task. This runs before the
                                    // checks below, so failed or stale tasks count too.
                                    if (t.callbacks != null) {
                                        for (ViewTask.TaskListener taskCallback : t.callbacks) {
                                            CountingListener c = (CountingListener) taskCallback;
                                            c.decrement();
                                            if (c.getCount() == 0) {
                                                taskCallback.onFinished(t);
                                            }
                                        }
                                    }
                                    // ignore page has been destroied
                                    if (pageIndex != t.pageIndex) {
                                        if (t.bitmap != null) {
                                            taskFactory.getDocCache().recycleTileBitmap(t.bitmap);
                                        }
                                        return;
                                    }
                                    // remove task
                                    tileKey.set(t.bounds);
                                    // The task leaves annotCache only if it is still the one filed
                                    // for these bounds at the current size; a task replaced after
                                    // markDirty no longer is.
                                    if (t.size.x == viewSize.x && annotCache.get(tileKey) == t) {
                                        annotCache.remove(tileKey);
                                    }
                                    // draw image
                                    if (!t.isDone() || t.isCancelled()) {
                                        if (t.bitmap != null) {
                                            taskFactory.getDocCache().recycleTileBitmap(t.bitmap);
                                        }
                                        return;
                                    }
                                    // A finished tile at the current width replaces any entry for
                                    // its bounds, recycling the old bitmap. One at cachedSize
                                    // width is kept as a spare tile, and any other width goes back
                                    // to the pool.
                                    if (t.size.x == viewSize.x) {
                                        TileKey key2 = new TileKey(t.bounds);
                                        TileEntry oldEntry = bitmapCache.get(key2);
                                        if (oldEntry != null) {
                                            taskFactory.getDocCache().recycleTileBitmap(oldEntry.bitmap);
                                            bitmapCache.remove(key2);
                                        }
                                        // put img
                                        bitmapCache.put(key2, new TileEntry(t.bitmap));
                                        // Without dirty, each tile repaints its own bounds as it
                                        // arrives; in dirty mode, updateBitmap repaints the whole
                                        // area at once instead.
                                        if (!dirty && !pageViewHost.isZooming()) {
                                            updateBounds(t.bounds);
                                        }
                                    }
                                    else if (t.size.x == cachedSize.x) {
                                        spareTiles.put(new TileKey(t.bounds), new TileEntry(t.bitmap));
                                        if (!dirty && !pageViewHost.isZooming()) {
                                            updateBounds(t.bounds);
                                        }
                                    }
                                    else {
                                        if (t.bitmap != null) {
                                            taskFactory.getDocCache().recycleTileBitmap(t.bitmap);
                                        }
                                    }
                                }
                            });
					if (task != null) {
						task.setNextTask(newTask);
					}
					if (updateBitmap != null) {
						newTask.addCallback(updateBitmap);
						updateBitmap.increment();
					}
					if (activeCallback != null) {
						newTask.addCallback(activeCallback);
						activeCallback.increment();
					}
					// immediately raises the tile priority to 6, against 4 for the full-page
					// render.
					if (immediately) {
						newTask.setPriority(6);
					}
					taskFactory.submitTask(newTask);
					// Filed here so that the next setBounds can reuse the task instead of
					// submitting another.
					annotCache.put(new TileKey(clip), newTask);
				}
				else {
					// A still-valid pending task moves from textCache to annotCache, so setBounds
					// does not remove it, and it takes on this call's listeners.
					annotCache.put(new TileKey(clip), task);
					textCache.remove(tileKey);
                    if (updateBitmap != null) {
                        task.addCallback(updateBitmap);
                        updateBitmap.increment();
					}
					if (activeCallback != null) {
						task.addCallback(activeCallback);
						activeCallback.increment();
					}
				}
			}
		}
		// A count of zero means no tile task was attached, so the listeners run at once; the
		// updateBitmap listener accepts a null task.
		if (updateBitmap != null && updateBitmap.getCount() == 0) {
			updateBitmap.onFinished(null);
		}
		if (activeCallback != null && activeCallback.getCount() == 0) {
			activeCallback.onFinished(null);
		}
	}

	private void markDirty(Rect rect) {
		// Uses the same tile mapping as setBounds; for example, with scale 2, a rect from 0 to 600
		// covers tile columns 0 through 2.
		float f = (float) viewSize.x / pageRect.width();
		int l = (int) (rect.left * f / 512.0f);
		int r = (int) (rect.right * f / 512.0f);
		int t = (int) (rect.top * f / 512.0f);
		int b = (int) (rect.bottom * f / 512.0f);
		// cachedSize takes the current size, so a tile finishing after a later size change is
		// still kept as a spare.
		cachedSize.set(viewSize.x, viewSize.y);
		for (int y = t; y <= b; y++) {
			for (int x = l; x <= r; x++) {
				Rect actual = new Rect(x * 512, y * 512,
                        Math.min((x + 1) * 512, viewSize.x),
                        Math.min((y + 1) * 512, viewSize.y));
				if (actual.width() == 0 || actual.height() == 0) {
					continue;
				}
				tileKey.set(actual);
				TileEntry entry = bitmapCache.get(tileKey);
				if (entry != null) {
					// A dirty tile keeps being drawn until the replacement requested by loadTiles
					// arrives.
					entry.dirty = true;
				}
				DrawPageTask task = annotCache.get(tileKey);
				if (task != null) {
					// loadTiles does not reuse a released task and submits a replacement.
					task.setReleased(true);
				}
			}
		}
	}

	@Override
	protected void draw(Canvas canvas) {
		drawTiles(canvas);
	}

	protected void drawTiles(Canvas canvas) {
		// visibleRegion becomes the part of the host viewport inside this page and the canvas
		// clip, in page-local pixels, and is then scaled into bitmap pixels.
		visibleRegion.set(0, 0, pageViewHost.getWidth(), pageViewHost.getHeight());
		if (!visibleRegion.intersect(pageRect.left, pageRect.top, pageRect.right, pageRect.bottom)) {
			return;
		}
		visibleRegion.offset(-pageRect.left, -pageRect.top);
		canvas.getClipBounds(clipBounds);
		if (!visibleRegion.intersect(clipBounds.left, clipBounds.top, clipBounds.right, clipBounds.bottom)) {
			return;
		}
		final float scale = (float) viewSize.x / (float) pageRect.width();
		scaleRect(visibleRegion, scale);
		int left = (int) (visibleRegion.left / 512.0f);
		int right = (int) (visibleRegion.right / 512.0f);
		int top = (int) (visibleRegion.top / 512.0f);
		int bottom = (int) (visibleRegion.bottom / 512.0f);
		TileEntry entry;
		for (int y = top; y <= bottom; y++) {
			for (int x = left; x <= right; x++) {
				tileKey.set(x * 512, y * 512,
                        Math.min((x + 1) * 512, viewSize.x),
                        Math.min((y + 1) * 512, viewSize.y));
				if (tileKey.width() == 0 || tileKey.height() == 0) {
					continue;
				}
				tileSrc.set(tileKey.bounds);
				tileDst.set(tileKey.bounds);
				entry = bitmapCache.get(tileKey);
				// The source is the visible part shifted to the tile's origin; the destination is
				// that part scaled back to view pixels.
				if (entry != null) {
					tileSrc.intersect(visibleRegion);
					tileSrc.offset(-tileDst.left, -tileDst.top);
					tileDst.intersect(visibleRegion);
					scaleRect(tileDst, 1f / scale);
					tileSrc.round(srcRect);
					tileDst.round(dstRect);
					canvas.drawBitmap(entry.bitmap, srcRect, dstRect, paint);
					continue;
				}
				// drawSpareTiles returns true whenever any spare tile exists, so the full-page
				// fallback below is reached only when there are none.
				if (drawSpareTiles(canvas, viewSize, tileDst, scale)) {
					continue;
				}
				if (pageBitmap != null) {
					tileDst.intersect(visibleRegion);
					// The full-page bitmap is sampled in proportion: with pageBitmap 1024 wide and
					// viewSize.x 2048, scalex is 0.5, so a part starting at 512 reads from 256.
					float scalex = (float) pageBitmap.getWidth() / (float) viewSize.x;
					float scaley = (float) pageBitmap.getHeight() / (float) viewSize.y;
					tileSrc.set(tileDst.left * scalex, tileDst.top * scaley, tileDst.right * scalex,
                            tileDst.bottom * scaley);
					scaleRect(tileDst, 1f / scale);
					tileSrc.round(srcRect);
					tileDst.round(dstRect);
					canvas.drawBitmap(pageBitmap, srcRect, dstRect, paint);
					continue;
				}
				// With nothing to draw, the area is filled with ViewConfig.defaultMode used as the
				// color.
				paint.setColor(ViewConfig.defaultMode);
				tileDst.intersect(visibleRegion);
				scaleRect(tileDst, 1f / scale);
				tileDst.round(dstRect);
				canvas.drawRect(dstRect, paint);
			}
		}
		drawWatermark(canvas);
		if (!isVisibleRect()) {
			((ToolManagerImpl) AppCore.getInstance().getReadModule().getToolManager()).drawPage(this, canvas);
			TileEntry.drawOverlay(this, canvas);
		}
	}

	private boolean drawSpareTiles(Canvas canvas, Point size, RectF rect, float scalePage) {
		if (spareTiles.size() == 0) {
			return false;
		}
		// rect arrives in current bitmap pixels and is mapped into the spare grid of cachedSize.
		// For example, cachedSize.x 1024 and size.x 2048 give scale 0.5, so 512..1024 becomes
		// 256..512.
		final float scale = (float) cachedSize.x / (float) size.x;
		childRegion.set(rect);
		scaleRect(childRegion, scale);
		int left = (int) (childRegion.left / 512.0f);
		int right = (int) (childRegion.right / 512.0f);
		int top = (int) (childRegion.top / 512.0f);
		int bottom = (int) (childRegion.bottom / 512.0f);
		TileEntry entry;
		for (int y = top; y <= bottom; y++) {
			for (int x = left; x <= right; x++) {
				tileKey.set(x * 512, y * 512,
                        Math.min((x + 1) * 512, cachedSize.x),
                        Math.min((y + 1) * 512, cachedSize.y));
				if (tileKey.width() == 0 || tileKey.height() == 0) {
					continue;
				}
				childSrc.set(tileKey.bounds);
				childDst.set(tileKey.bounds);
				entry = spareTiles.get(tileKey);
				if (entry != null) {
					childSrc.intersect(childRegion);
					childSrc.offset(-childDst.left, -childDst.top);
					childDst.intersect(childRegion);
					// Dividing by both factors takes the destination from spare pixels back to
					// view pixels.
					scaleRect(childDst, 1f / (scale * scalePage));
					childSrc.round(srcRect);
					childDst.round(dstRect);
					canvas.drawBitmap(entry.bitmap, srcRect, dstRect, paint);
					continue;
				}
				if (pageBitmap != null) {
					childDst.intersect(childRegion);
					float scalex = (float) pageBitmap.getWidth() / (float) cachedSize.x;
					float scaley = (float) pageBitmap.getHeight() / (float) cachedSize.y;
					childSrc.set(childDst.left * scalex, childDst.top * scaley, childDst.right * scalex,
                            childDst.bottom * scaley);
					scaleRect(childDst, 1f / (scale * scalePage));
					childSrc.round(srcRect);
					childDst.round(dstRect);
					canvas.drawBitmap(pageBitmap, srcRect, dstRect, paint);
					continue;
				}
				// Parts with neither a spare tile nor the page bitmap are filled white here.
				paint.setColor(Color.WHITE);
				childDst.intersect(childRegion);
				scaleRect(childDst, 1f / (scale * scalePage));
				childDst.round(dstRect);
				canvas.drawRect(dstRect, paint);
			}
		}
		return true;
	}

	private void scaleRect(RectF rect, float scale) {
		rect.left *= scale;
		rect.top *= scale;
		rect.right *= scale;
		rect.bottom *= scale;
	}
}
