/*
 * Keeps a document's open state, security data and page caches in step with work done on a
 * background task queue. Requests for page sizes, pages, outlines, searches, scripts and renders
 * each become a task. The task's listener fills pageRenderCache or mPageInfos and then tells the
 * caller or page view, so size and page getters return cached data or null at once and deliver the
 * rest later. Cached render entries supply the matrices that map points and rectangles between
 * page and view coordinates. A generation counter lets a restarted prerender chain abandon the old
 * one. Page insert, delete, rotate and refresh run through the thread manager and re-key the
 * caches under the page lock.
 */
package com.ralderia.doc.task;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.app.common.TaggedResultListener;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_PointF;
import com.ralderia.doc.model.DM_RectF;

import java.util.ArrayList;

/**
 * Document subclass that owns per-page size/matrix caches and loaded pages, and routes every
 * native operation through the DocumentEngine task queue. State values used here: 2 means opened
 * and ready, 3 closing, 4 closed. Page-cache maps are guarded by mPpoSyncObj.
 */
class RenderDocument extends DM_Document {
    /**
     * Queue that runs every native operation for this document; the size, page, search, outline,
     * script and render requests below submit to it and get their results back through task
     * listeners.
     */
    protected DocumentEngine taskQueue;
    /**
     * Page view showing this document. Prerendering and size loading stop or drop results while it
     * is null, and its view state supplies the layout mode, zoom, rotation and fit flag used
     * below.
     */
    protected DocViewImpl view;
    /**
     * Per-page sizes and base matrix keyed by page index. Only the listeners of size and text
     * layout tasks fill it, and page insertion and deletion re-key it.
     */
    protected SparseArray<PageRenderInfo> pageRenderCache;
    /**
     * Lifecycle value tested by isReady and the isOpened, isClosing and isClosed overrides;
     * applyDocInfo sets it to 2 as its last step and finishClosing sets it to 4.
     */
    protected int state;
    /**
     * Bumped by restartPrerender. Each prerender chain carries the value it started with and stops
     * at its next callback once the two differ.
     */
    protected long generation;

    /**
     * Starts with empty caches, state 0 so isReady is false, and generation 0; page count and
     * descriptor fields stay unset until applyDocInfo runs.
     */
    protected RenderDocument(DocumentEngine taskQueue) {
        this.taskQueue = taskQueue;
        mPageSchemaSizes = new ArrayList<>();
        pageRenderCache = new SparseArray<>();
        mPageInfos = new SparseArray<>();
        state = 0;
        generation = 0;
    }

    protected void setView(DocViewImpl view) {
        this.view = view;
    }

    protected DocViewImpl getView() {
        return view;
    }

    /**
     * Replaces the ownership, permission, security and signature fields and picks the security
     * handler by name. It then tells listeners the document was reloaded and restores the read
     * module's current state. When the security type changed while the document has unsaved
     * changes, a save is posted to the main thread.
     */
    public void applySecurityInfo(boolean isOwner, int origPermissions, int securityPermissions, int signPermissions,
                                  String securityName, int securityType, int signType, String cpdfDocId, String cpdfVersionId) {
        // Kept so the save check at the end can tell whether the security type changed.
        int origSecurityType = mSecurityType;
        mIsOwner = isOwner;
        mOrigPermissions = origPermissions;
        mSignPermissions = signPermissions;
        mSecurityPermissions = securityPermissions;
        // Fires before mSecurityType is overwritten, so the removal event receives the old type;
        // it fires only when a non-zero type becomes zero.
        if (mSecurityType != 0 &&
                securityType == 0)
            AppCore.getInstance().getEventManager().onSecurityRemoved(AppCore.getInstance().getReadModule().getDocView().getDocument(), mSecurityType);
        mSecurityName = securityName;
        mSecurityType = securityType;
        mSignType = signType;
        mCpdfDocId = cpdfDocId;
        mCpdfVersionId = cpdfVersionId;
        // For this type the permissions and name come from the file descriptor and override the
        // values just passed in.
        if (mSecurityType == 256) {
            mSecurityPermissions = mFileDescriptor.securityPermissions;
            mSecurityName = mFileDescriptor.securityName;
        }
        // With no security name the document has no security handler.
        if (mSecurityName != null) mSecurityHandler = mHandlerMgr.getSecurityHandler(mSecurityName);
        else mSecurityHandler = null;

        // Fires only after every field above is set, so listeners see the new security state.
        AppCore.getInstance().getEventManager().onDocumentReloaded(this, 0);
        AppCore.getInstance().getReadModule().restoreState(AppCore.getInstance().getReadModule().getCurrentState());
        if (mSecurityType != origSecurityType && isModified()) {
            // Posted rather than run at once. When it runs it checks again that this is still the
            // view's document, still modified and still ready, since the document may have been
            // closed or replaced in the meantime.
            mApp.getThreadManager().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (view != null && RenderDocument.this == view.getDocument() && isModified() && isReady())
                        mDocMgr.saveDocument(getFileId(), null);
                }
            });
        }
    }

    /**
     * Changes only the security permissions by passing every other current field back through
     * applySecurityInfo, so the reload event and state restore happen here too.
     */
    @Override
    public void updateSecurityInformation(int securityPermissions) {
        applySecurityInfo(mIsOwner, mOrigPermissions, securityPermissions,
                mSignPermissions, mSecurityName, mSecurityType, mSignType, mCpdfDocId, mCpdfVersionId);
    }


    /**
     * Applies the results of a reload event in three steps: an optional new file descriptor, the
     * descriptor's security mode chosen from the key length, then the task's fields passed in
     * order as the arguments of applySecurityInfo.
     */
    protected void applyLoadParams(JniEventTask task) {
        // Null means the event brought no new descriptor, and the current one is kept.
        DocumentSettings fd = task.event.reloadFileDescriptor();
        if (fd != null) {
            mFileDescriptor = fd;
            mDocInfo.filePath = mFileDescriptor.displayName;
        }
        if (mFileDescriptor != null) {
            // Only a key length of 256 selects mode 2; any other value, including 0, selects mode
            // 1.
            if (task.keyLength == 256) mFileDescriptor.securityMode = 2;
            else mFileDescriptor.securityMode = 1;
        }
        applySecurityInfo(task.modifySecurity, task.securityLevel, task.permissions,
                task.encryptionFlags, task.ownerPassword, task.keyLength, task.revision,
                task.userName, task.author);
    }

    /**
     * Copies the results of the open task into the document's fields. mFileDescriptor must already
     * be set, because its display name, encryption type and security fields are read without a
     * null check.
     */
    protected void applyDocInfo(OpenDocumentTask task) {
        mPageCount = task.pageCount;
        mIsOwner = task.isOwner;
        mHaveXfaForm = task.haveXfaForm;
        mHaveForm = task.haveForm;
        mPageSchemaSizes = task.pageSizes;
        mDocInfo = task.docInfo;
        // The descriptor's display name replaces whatever path the task's doc info carried.
        mDocInfo.filePath = mFileDescriptor.displayName;
        if (mFileDescriptor.displayName != null) {
            mDocInfo.fileName = AppFileUtil.getFileName(mFileDescriptor.displayName);
            // File.length gives 0 when nothing exists at that path, so the size is 0 for names
            // that are not local paths.
            mDocInfo.fileSize = new java.io.File(mFileDescriptor.displayName).length();
        }
        mOrigPermissions = task.origPermissions;
        mSignPermissions = task.signPermissions;
        mSecurityPermissions = task.securityPermissions;
        mSecurityType = task.securityType;
        mSignType = task.signType;
        mSecurityName = task.securityName;
        mIdArray = task.idArray;
        mCpdfReviewId = task.cpdfReviewId;
        mCpdfDocId = task.cpdfDocId;
        mCpdfVersionId = task.cpdfVersionId;
        mPageLabels = task.labels;
        mEnforceTracking = task.enforceTracking;
        mIsForceUpdate = task.forceUpdate;
        // Encryption type 2 takes permissions and name from the descriptor, overriding the task
        // values copied just above.
        if (mFileDescriptor.encryptType == 2) {
            mSecurityPermissions = mFileDescriptor.securityPermissions;
            mSecurityName = mFileDescriptor.securityName;
        }
        if (mSecurityName != null) {
            mSecurityHandler = AppCore.getInstance().getReadModule().getHandlerManager().getSecurityHandler(mSecurityName);
        } else {
            mSecurityHandler = null;
        }
        // Set last, so callbacks that test isReady treat the document as ready only after every
        // field above is filled.
        state = 2;
    }

    /**
     * Marks the document closed before clearing the render cache, so size task listeners that
     * finish later fail their isReady check and add nothing back. The last-read info from the
     * close task is kept only when both doc infos exist.
     */
    protected void finishClosing(CloseDocumentTask task) {
        state = 4;
        clearPageRenderCache();
        if (mDocInfo != null && task != null && task.docInfo != null) {
            mDocInfo.lastReadInfo = task.docInfo.lastReadInfo;
        }
    }

    protected boolean isReady() {
        return (this.state == 2);
    }

    protected int getState() {
        return state;
    }

    protected void setState(int state) {
        this.state = state;
    }

    /**
     * Runs one step of a prerender chain. It finds the first page from predictive_page onward with
     * no cache entry and queues a size task for it; that task's listener caches the result and
     * calls this method again from the next page. Each chain has at most one task queued at a
     * time. It ends at the last page, on a stale generation, on a layout change, or once the view
     * is gone or the document is not ready.
     */
    private void prerenderFrom(final int predictive_page, final long gen) {
        synchronized (mPpoSyncObj) {
            if (predictive_page < 0 || predictive_page >= mPageCount)
                return;

            // Example with 5 pages starting at 2: if pages 2 and 3 are cached and 4 is not, next
            // becomes 4; if pages 2 to 4 are all cached, the last-page check returns and nothing
            // is queued.
            int next = predictive_page;
            for (int i = next; i < mPageCount; i++) {
                if (pageRenderCache.get(i) == null) {
                    next = i;
                    break;
                } else {
                    if (i == mPageCount - 1) // all pages are prerendered
                        return;
                }
            }

            if (view == null)
                return;

            // Width and height 0 with scale 1 ask for the page's own size in the current layout
            // mode rather than a size fitted to a view.
            PageSizeTask task = new PageSizeTask(taskQueue, this, next, view.getViewState().layoutMode, 0, 0, 1.f,
                    new ViewTask.TaskListener() {
                        @Override
                        public void onFinished(ViewTask task) {
                            // Takes the page lock again so the cache and generation checks cannot
                            // interleave with insertion, deletion or another chain's listener.
                            synchronized (mPpoSyncObj) {
                                final PageSizeTask szTask = (PageSizeTask) task;
                                if (view == null || !isReady()) return; // view or document is closed
                                if (gen != generation) return; // prerendering was restarted meanwhile
                                if (szTask.layoutMode != view.getViewState().layoutMode) return; // view mode changed, exit
                                // A failed task adds no entry, but the chain still moves on to the
                                // next page.
                                if (szTask.isDone()) {
                                    pageRenderCache.append(szTask.pageIndex, new PageRenderInfo(
                                            szTask.layoutMode, true,
                                            szTask.pageSize,
                                            szTask.pageBox,
                                            szTask.pageMatrix,
                                            null,szTask.pageRotation
                                            ));
                                }

                                if (szTask.pageIndex < mPageCount - 1) // not last page
                                    prerenderFrom(szTask.pageIndex + 1, gen);
                            }
                        }
                    }
            );
            // Priority 1 here and 5 for script loading; how the queue orders the two is decided by
            // DocumentEngine.
            task.setPriority(1);
            taskQueue.submitTask(task);
        }
    }

    /**
     * Restarts prerendering from page 0, but only for documents without a cloud path that are
     * ready and shown in a view.
     */
    protected void restartPrerender() {
        if (mFileDescriptor.cloudPath != null) return; // only predict local document
        if (!isReady()) return;
        if (view == null)
            return;

        // Incremented before the layout check, so even when no new chain starts, any running chain
        // sees a different generation at its next callback and stops.
        generation++;

        // No prerendering in layout mode 3; sizes for that mode come from text layout tasks in
        // loadSizeFromThumbnail.
        if (view.getViewState().layoutMode == 3)
            return;
        if (view.getViewState().layoutMode == 3 && view.getViewState().autoFit)
            return;

        // prerenderFrom skips pages already cached, so a restart does not redo them.
        prerenderFrom(0, generation);
    }

    /**
     * Sizes dropped here are loaded again on demand through getPageSize or by a new prerender
     * chain.
     */
    protected void clearPageRenderCache() {
        pageRenderCache.clear();
    }

    /**
     * Unloads and removes every page whose reference count is 0, walking backward so each removal
     * leaves the entries not yet visited in place. The map is then emptied, so pages still
     * referenced stay loaded but getPage no longer finds them.
     */
    protected void unloadUnusedPages() {
        synchronized (mPpoSyncObj) {
            for (int i = mPageInfos.size() - 1; i >= 0; i--) {
                DM_Page page = mPageInfos.valueAt(i);
                if (page.getRefCount() == 0) {
                    page.unload();
                    mPageInfos.remove(mPageInfos.keyAt(i));
                }
            }
            mPageInfos.clear();
        }
    }

    /**
     * Returns the size captured when the document was opened, or null for an index at or past the
     * end of the list.
     */
    protected PointF getPageSchemaSize(int pageIndex) {
        if (pageIndex < mPageSchemaSizes.size())
            return mPageSchemaSizes.get(pageIndex);
        else
            return null;
    }

    /**
     * Returns the cached pageSize field, or null when the page has no entry yet; it never starts a
     * load.
     */
    protected PointF getCachedPageSize(int pageIndex) {
        PageRenderInfo info = pageRenderCache.get(pageIndex);
        if (info != null)
            return info.pageSize;
        return null;
    }

    /**
     * Returns the cached viewSize at once when there is one. Otherwise it starts a load chosen by
     * the page view's layout mode and returns null, and the page view gets the size later through
     * onPageSizeLoaded. Any other layout mode returns null without starting a load.
     */
    protected PointF getPageSize(final int pageIndex, final PageViewImpl pageView) {
        PageRenderInfo info = pageRenderCache.get(pageIndex);
        if (info != null)
            return info.viewSize;

        switch (pageView.getLayoutMode()) {
            case 1:
                return loadSizeFromRender(pageIndex, pageView);
            case 2:
                return loadSizeFromTile(pageIndex, pageView);
            case 3:
                return loadSizeFromThumbnail(pageIndex, pageView);

        }
        return null;
    }

    /**
     * Queues a size task in the document's current layout mode with no target size and scale 1; it
     * always returns null.
     */
    private PointF loadSizeFromRender(final int pageIndex, final PageViewImpl pageView) {
        if (view == null)
            return null;

        PageSizeTask task = new PageSizeTask(taskQueue, this, pageIndex, view.getViewState().layoutMode, 0, 0, 1.f,
                new ViewTask.TaskListener() {
                    @Override
                    public void onFinished(ViewTask task) {
                        // Drops the result when the task failed, the view is gone, the document is
                        // not ready or the layout mode changed since the request.
                        PageSizeTask szTask = (PageSizeTask) task;
                        if (!szTask.isDone() || view == null || !isReady()) return;
                        if (szTask.layoutMode != view.getViewState().layoutMode) return; // view mode changed, exit
                        if (szTask.isDone())
                            pageRenderCache.append(szTask.pageIndex, new PageRenderInfo(
                                    szTask.layoutMode, true,
                                    szTask.pageSize,
                                    szTask.pageBox,
                                    szTask.pageMatrix,
                                    null, szTask.pageRotation));
                        // The page view may show another page by the time the task ends, so it is
                        // told only when its index still matches; the cache entry is stored either
                        // way.
                        if (pageView.getPageIndex() == szTask.pageIndex)
                            pageView.onPageSizeLoaded(RenderDocument.this, szTask.pageIndex, szTask.pageSize, szTask.pageBox);
                    }
                }
        );
        taskQueue.submitTask(task);

        return null;
    }

    /**
     * Like loadSizeFromRender, but the task gets the page view's current size and scale.
     */
    private PointF loadSizeFromTile(final int pageIndex, final PageViewImpl pageView) {
        if (view == null)
            return null;

        android.graphics.Point viewSize = pageView.getViewSize();
        PageSizeTask task = new PageSizeTask(taskQueue, this, pageIndex, view.getViewState().layoutMode, viewSize.x, viewSize.y,
                pageView.getScale(),
                new ViewTask.TaskListener() {
                    @Override
                    public void onFinished(ViewTask task) {
                        PageSizeTask szTask = (PageSizeTask) task;
                        if (!szTask.isDone() || view == null || !isReady()) return;
                        if (szTask.layoutMode != view.getViewState().layoutMode) return; // view mode changed, exit
                        // Results are cached and delivered only while the view fits pages
                        // automatically; otherwise they are dropped.
                        if (!view.getViewState().autoFit) return;

                        if (szTask.isDone())
                            pageRenderCache.append(szTask.pageIndex, new PageRenderInfo(
                                    szTask.layoutMode, true,
                                    szTask.pageSize,
                                    szTask.pageBox,
                                    szTask.pageMatrix,
                                    null,szTask.pageRotation));
                        if (pageView.getPageIndex() == szTask.pageIndex)
                            pageView.onPageSizeLoaded(RenderDocument.this, szTask.pageIndex, szTask.pageSize, szTask.pageBox);
                    }
                }
        );
        taskQueue.submitTask(task);

        return null;
    }

    /**
     * Queues a text layout task using the page view's width and the view's zoom; it always returns
     * null.
     */
    private PointF loadSizeFromThumbnail(final int pageIndex, final PageViewImpl pageView) {
        if (view == null)
            return null;

        int width = pageView.getViewSize().x;
        TextLayoutTask task = new TextLayoutTask(taskQueue, this, pageIndex, width, view.getViewState().zoom,
                new ViewTask.TaskListener() {
                    @Override
                    public void onFinished(ViewTask task) {
                        TextLayoutTask txtTask = (TextLayoutTask) task;
                        if (!txtTask.isDone() || view == null || !isReady()) return;
                        // Accepts the result only while the view is still in layout mode 3 without
                        // auto fit, the opposite fit condition from loadSizeFromTile.
                        if (3 != view.getViewState().layoutMode) return; // view mode changed, exit
                        if (view.getViewState().autoFit) return;

                        if (txtTask.isDone())
                            pageRenderCache.append(txtTask.pageIndex, new PageRenderInfo(
                                    3, false,
                                    txtTask.pageMin,
                                    txtTask.pageMax,
                                    txtTask.matrix,
                                    txtTask.lines,txtTask.rotation));
                        if (txtTask.pageIndex == pageView.getPageIndex())
                            pageView.onPageSizeLoaded(RenderDocument.this, txtTask.pageIndex, txtTask.pageMin, txtTask.pageMax);
                    }
                }
        );
        taskQueue.submitTask(task);
        return null;
    }

    /**
     * Only entries from text layout tasks carry lines, so entries from size tasks give null here,
     * as does a page with no entry.
     */
    protected ArrayList<String> getPageStrings(int pageIndex) {
        PageRenderInfo info = pageRenderCache.get(pageIndex);
        if (info != null)
            return info.links;
        return null;
    }

    /**
     * Builds the page-to-view matrix: the cached base matrix, then a map of the page box onto the
     * on-screen rectangle oriented by the view rotation. Returns null with no view, no cache entry,
     * a zero-sized box or an unknown rotation.
     */
    protected Matrix getPageMatrix(PageViewImpl pageView, int pageIndex) {
        if (view == null) return null;

        PageRenderInfo info = pageRenderCache.get(pageIndex);
        if (info == null)
            return null;

        // viewSize holds the box size from the size task; the mapping below scales from this size
        // to the on-screen size.
        float pageW = info.viewSize.x;
        float pageH = info.viewSize.y;
        // view positions of the page origin and of the ends of its x and y axes
        float originX, originY, xAxisX, xAxisY, yAxisX, yAxisY;

        if (pageW == 0 || pageH == 0) return null;

        int rotation = view.getViewState().rotation;

        float actualW, actualH;
        // A page view that already has a display size wins; otherwise the size is worked out from
        // the page container.
        if (pageView != null && pageView.getDisplayWidth() > 0 && pageView.getDisplayHeight() > 0) {
            actualW = pageView.getDisplayWidth();
            actualH = pageView.getDisplayHeight();
        } else {
            float pageScale = view.getPageContainer().getPageScale(pageIndex, pageW, pageH);
            float zoomFactor = view.getPageContainer().getZoomFactor(pageIndex);
            // Truncated to whole pixels; for example scale 0.5, height 800 and zoom 1.5 give 600.
            actualH = (int) (pageScale * pageH * zoomFactor);
            actualW = (int) (pageW * pageScale * zoomFactor);
        }

        // Each case sets where the page origin and the ends of its x and y axes land inside the
        // actualW by actualH rectangle.
        switch (rotation) {
            // Example with a 600x800 box shown at 300x400: the origin goes to (0,400), the x axis
            // ends at (300,400) and the y axis at (0,0). So x' = x/2 and y' = 400 - y/2, and page
            // point (100,200) lands at (50,300); page y grows upward while view y grows downward.
            case 0:
                xAxisX = 0 + actualW;
                xAxisY = 0 + actualH;
                originY = xAxisY;
                originX = 0;
                yAxisX = 0;
                yAxisY = 0;
                break;
            // Origin at the top-left with the axes swapped: x' = y*actualW/pageH and y' =
            // x*actualH/pageW.
            case 1:
                xAxisY = 0 + actualH;
                yAxisX = 0 + actualW;
                originX = 0;
                xAxisX = 0;
                originY = 0;
                yAxisY = 0;
                break;
            // Origin at the top-right: x' = actualW - x*actualW/pageW and y' = y*actualH/pageH.
            case 2:
                yAxisY = 0 + actualH;
                originX = 0 + actualW;
                yAxisX = originX;
                xAxisX = 0;
                xAxisY = 0;
                originY = 0;
                break;
            // Origin at the bottom-right with the axes swapped: x' = actualW - y*actualW/pageH and
            // y' = actualH - x*actualH/pageW.
            case 3:
                xAxisX = 0 + actualW;
                originY = 0 + actualH;
                yAxisY = originY;
                originX = xAxisX;
                yAxisX = 0;
                xAxisY = 0;
                break;
            default:
                return null;
        }

        // Row-major values for Matrix.setValues. The first column is the x axis divided by the box
        // width, the second is the y axis divided by the box height, and the third is the origin.
        float matrix[] = {
                (xAxisX - originX) / (pageW),
                (yAxisX - originX) / (pageH),
                originX,
                (xAxisY - originY) / (pageW),
                (yAxisY - originY) / (pageH),
                originY,
                0.0f,
                0.0f,
                1.0f
        };
        Matrix m = new Matrix();
        m.setValues(matrix);
        // Copies the base matrix so the cached entry stays unchanged; postConcat applies the base
        // matrix first and then the rotation mapping to its result.
        Matrix m2 = new Matrix(info.baseMatrix);
        m2.postConcat(m);
        return m2;
    }

    /**
     * Maps a page point to view coordinates in place. Only layout modes 1 and 2 are handled; in
     * any other mode, or when no matrix can be built, it returns false and leaves the point
     * unchanged.
     */
    protected boolean mapPageToViewPoint(PageViewImpl pageView, int pageIndex, DM_PointF pt) {
        if (view == null) return false;
        if (view.getViewState().layoutMode != 1 && view.getViewState().layoutMode != 2)
            return false;

        Matrix m = getPageMatrix(pageView, pageIndex);
        if (m == null)
            return false;

        float[] pts = new float[2];
        pts[0] = pt.x;
        pts[1] = pt.y;
        m.mapPoints(pts);

        pt.x = pts[0];
        pt.y = pts[1];
        return true;
    }

    /**
     * Same mapping and checks as mapPageToViewPoint, for an Android PointF.
     */
    protected boolean mapPageToViewPointF(PageViewImpl pageView, int pageIndex, PointF pt) {
        if (view == null) return false;
        if (view.getViewState().layoutMode != 1 && view.getViewState().layoutMode != 2)
            return false;

        Matrix m = getPageMatrix(pageView, pageIndex);
        if (m == null)
            return false;

        float[] pts = new float[2];
        pts[0] = pt.x;
        pts[1] = pt.y;
        m.mapPoints(pts);

        pt.x = pts[0];
        pt.y = pts[1];
        return true;
    }

    /**
     * Maps a page rectangle to view coordinates in place. Matrix.mapRect returns the bounding box
     * of the mapped corners, so the result is axis-aligned with top not greater than bottom.
     */
    protected boolean mapPageToViewRect(PageViewImpl pageView, int pageIndex, RectF rc) {
        if (view == null) return false;
        if (view.getViewState().layoutMode != 1 && view.getViewState().layoutMode != 2)
            return false;

        Matrix m = getPageMatrix(pageView, pageIndex);
        if (m == null)
            return false;

        m.mapRect(rc);
        return true;
    }

    /**
     * Inverse of mapPageToViewPoint: the page matrix is inverted and applied to the point in
     * place.
     */
    protected boolean mapViewToPagePoint(PageViewImpl pageView, int pageIndex, DM_PointF pt) {
        if (view == null) return false;
        if (view.getViewState().layoutMode != 1 && view.getViewState().layoutMode != 2)
            return false;

        Matrix m = getPageMatrix(pageView, pageIndex);
        if (m == null)
            return false;

        Matrix invM = new Matrix();
        m.invert(invM);
        float[] pts = new float[2];
        pts[0] = pt.x;
        pts[1] = pt.y;
        invM.mapPoints(pts);

        pt.x = pts[0];
        pt.y = pts[1];
        return true;
    }

    /**
     * PointF form of mapViewToPagePoint, with the same mode and matrix checks.
     */
    protected boolean mapViewToPagePointF(PageViewImpl pageView, int pageIndex, PointF pt) {
        if (view == null) return false;
        if (view.getViewState().layoutMode != 1 && view.getViewState().layoutMode != 2)
            return false;

        Matrix m = getPageMatrix(pageView, pageIndex);
        if (m == null)
            return false;

        Matrix invM = new Matrix();
        m.invert(invM);
        float[] pts = new float[2];
        pts[0] = pt.x;
        pts[1] = pt.y;
        invM.mapPoints(pts);

        pt.x = pts[0];
        pt.y = pts[1];
        return true;
    }

    /**
     * Maps a view rectangle back to page coordinates and then swaps top and bottom. The result has
     * top numerically above bottom, which fits page space where y grows upward.
     */
    protected boolean mapViewToPageRect(PageViewImpl pageView, int pageIndex, RectF rc) {
        if (view == null) return false;
        if (view.getViewState().layoutMode != 1 && view.getViewState().layoutMode != 2)
            return false;

        Matrix m = getPageMatrix(pageView, pageIndex);
        if (m == null)
            return false;

        Matrix invM = new Matrix();
        m.invert(invM);
        invM.mapRect(rc);
        float t = rc.top;
        rc.top = rc.bottom;
        rc.bottom = t;
        return true;
    }

    /**
     * Runs after every page load or reload. Once more than 8 pages are cached, every page with
     * reference count 0 is unloaded and removed, not just enough to get back to 8; for example, 10
     * cached pages with 3 in use leave 3.
     */
    protected void trimPageInfos() {
        synchronized (mPpoSyncObj) {
            if (this.mPageInfos.size() > 8) {
                for (int i = mPageInfos.size() - 1; i >= 0; i--) {
                    DM_Page page = mPageInfos.valueAt(i);
                    if (page.getRefCount() == 0) {
                        page.unload();
                        mPageInfos.remove(mPageInfos.keyAt(i));
                    }
                }
            }
        }
    }

    /**
     * 缓存Page
     */
    protected DM_Page cachePage(DM_Page temp) {
        // getPage takes this same lock again, which a Java monitor allows for the thread already
        // holding it.
        synchronized (mPpoSyncObj) {
            // If another load already cached a page for this index, the new instance is neither
            // marked loaded nor stored, and the cached one is returned, so every caller shares one
            // page object.
            DM_Page anotherTemp = getPage(temp.getPageIndex());
            if (anotherTemp == null && temp != null) {
                temp.onLoaded();
                this.mPageInfos.append(temp.getPageIndex(), temp);
            } else {
                temp = anotherTemp;
            }
        }
        return temp;
    }
    @Override
    public String getPassword() {
        return mFileDescriptor.password;
    }

    @Override
    public DM_Page getPage(int pageIndex) {
        synchronized (mPpoSyncObj) {
            return mPageInfos.get(pageIndex);
        }
    }

    /**
     * Never uses submitTaskNow; the overload below lets the caller choose.
     */
    @Override
    public void getPage(int index, final TaggedResultListener<DM_Page, Void, Void> listener) {
        loadPageAsync(index, false, listener);
    }

    @Override
    public void getPage(int index, boolean sync, TaggedResultListener<DM_Page, Void, Void> listener) {
        loadPageAsync(index, sync, listener);
    }

    /**
     * Delivers the page through the listener in one of three ways. A cached page is passed at
     * once, on the calling thread and under the page lock. An uncached page arrives after a
     * LoadPageTask finishes. Failure is reported for an index outside 0 to page count - 1 or a
     * task the queue refused. Returns the submitted task, or null when nothing was queued.
     */
    protected ViewTask loadPageAsync(int pageIndex, boolean sync, final TaggedResultListener<DM_Page, Void, Void> listener) {
        ViewTask task = null;
        synchronized (mPpoSyncObj) {
            DM_Page page = mPageInfos.get(pageIndex);
            if (page != null) {
                listener.onResult(true, page, null, null);
            } else if (pageIndex >= 0 && pageIndex < getPageCount()) {
                LoadPageTask loadPage = new LoadPageTask(taskQueue, this, pageIndex, new ViewTask.TaskListener() {
                    @Override
                    public void onFinished(ViewTask task) {
                        LoadPageTask loadPageTask = (LoadPageTask) task;
                        if (!task.isCancelled() && loadPageTask.isDone()) {
                            // A cancelled or failed load reports failure. A successful one goes
                            // through cachePage, so a page loaded twice collapses to the instance
                            // already cached.
                            DM_Page dmPage = cachePage(loadPageTask.page);
                            listener.onResult(true, dmPage, null, null);
                        } else {
                            listener.onResult(false, null, null, null);
                        }
                        trimPageInfos();
                    }
                });
                // Sync uses submitTaskNow instead of submitTask; either way the listener receives
                // the result.
                if (sync)
                    task = taskQueue.submitTaskNow(loadPage);
                else
                    task = taskQueue.submitTask(loadPage);

                if (task == null) {
                    listener.onResult(false, null, null, null);
                } else {
                    return loadPage;
                }
            } else
                listener.onResult(false, null, null, null);
        }
        return task;
    }

    /**
     * Reloads a cached page's data in place. The retain keeps trimPageInfos from unloading the
     * page while the load runs, and the listener releases it whatever the outcome it sees.
     */
    void reloadPage(final DM_Page page) {
        synchronized (mPpoSyncObj) {
            page.retain();
            page.ndkClearInfo();
            LoadPageTask loadPage = new LoadPageTask(taskQueue, this, page.getPageIndex(), new ViewTask.TaskListener() {
                @Override
                public void onFinished(ViewTask task) {
                    LoadPageTask loadPageTask = (LoadPageTask) task;
                    if (!task.isCancelled() && loadPageTask.isDone()) {
                        // The fresh data is copied into the existing object, so code already
                        // holding it keeps a valid reference; the page must be a CopyablePage.
                        loadPageTask.page.onLoaded();
                        ((CopyablePage) page).copyFrom(loadPageTask.page);
                    }
                    trimPageInfos();
                    page.release();
                }
            });
            taskQueue.submitTask(loadPage);
        }
    }

    /**
     * Queues a task that drops cached render data for the given rectangle of one page; no listener
     * is attached.
     */
    @Override
    public void removeDirtyCaches(int pageIndex, RectF dirtyRect) {
        RemoveDirtyCachesTask task = new RemoveDirtyCachesTask(taskQueue, this, pageIndex, dirtyRect, null);
        taskQueue.submitTask(task);
    }

    /**
     * Queues a task that drops cached render data for the whole document, with no listener.
     */
    @Override
    public void removeAllCaches() {
        RemoveAllCachesTask task = new RemoveAllCachesTask(taskQueue, this, null);
        taskQueue.submitTask(task);
    }

    /**
     * The listener, which may be null, gets the task's done flag and the outline item.
     */
    protected void loadOutlineAsync(OutlineItem outlineItem, final TaggedResultListener<OutlineItem, Void, Void> listener) {
        OutlineTask task = new OutlineTask(taskQueue, this, outlineItem, new ViewTask.TaskListener() {
            @Override
            public void onFinished(ViewTask task) {
                OutlineTask ot = (OutlineTask) task;
                if (listener != null) {
                    listener.onResult(ot.isDone(), ot.outlineItem, null, null);
                }
            }
        });
        taskQueue.submitTask(task);
    }

    /**
     * Queues a search of one page. The listener, when given, gets the done flag, page index,
     * keyword and results.
     */
    protected void searchPageAsync(int pageIndex, String keyWord, final TaggedResultListener<Integer, String, ArrayList<SearchResult>> listener) {
        SearchTask task = new SearchTask(taskQueue, this, pageIndex, keyWord, new ViewTask.TaskListener() {
            @Override
            public void onFinished(ViewTask task) {
                SearchTask st = (SearchTask) task;
                if (listener != null)
                    listener.onResult(st.isDone(), st.pageIndex, st.keyword, st.results);
            }
        });
        taskQueue.submitTask(task);
    }

    @Override
    public void getOutlineInfo(OutlineItem outlineItem, TaggedResultListener<OutlineItem, Void, Void> listener) {
        loadOutlineAsync(outlineItem, listener);
    }

    @Override
    public void searchPage(int page, String keyword, TaggedResultListener<Integer, String, ArrayList<SearchResult>> listener) {
        searchPageAsync(page, keyword, listener);
    }

    /**
     * The listener must not be null: it is called with the script on success and with null on
     * failure.
     */
    @Override
    public void getJsScript(String jsPath, final TaggedResultListener<String, Void, Void> listener) {
        GetJsScriptTask task = new GetJsScriptTask(taskQueue, this, jsPath, new ViewTask.TaskListener() {
            @Override
            public void onFinished(ViewTask task) {
                GetJsScriptTask jsTask = (GetJsScriptTask) task;
                if (jsTask.isDone())
                    listener.onResult(true, jsTask.jsScript, null, null);
                else
                    listener.onResult(false, null, null, null);
            }
        });
        task.setPriority(5);
        taskQueue.submitTask(task);
    }

    /**
     * Returns false when the document has a view that is not the read module's view. Otherwise it
     * returns true when the share title, email review URL or cloud review URL setting is
     * non-empty, or when the review-type flag is set.
     */
    @Override
    public boolean isShareReviewFile() {
        if (view != null && view != AppCore.getInstance().getReadModule().getDocView()) {
            return false;
        }
        String shareUrl = AppCore.getInstance().getSettings().getShareReviewTitle();
        String emailUrl = AppCore.getInstance().getSettings().getEmailReviewUrl();
        String cloudUrl = AppCore.getInstance().getSettings().getCloudReviewUrl();
        if ((shareUrl != null && !"".equals(shareUrl)) || (emailUrl != null && !"".equals(emailUrl) || (cloudUrl != null && !"".equals(cloudUrl))))
            return true;
        if (mCpdfReviewType)
            return true;
        return false;
    }

    /**
     * Uses the same view check as isShareReviewFile, then returns true only for a non-empty email
     * review URL setting.
     */
    @Override
    public boolean isEmailReviewFile() {
        if (view != null && view != AppCore.getInstance().getReadModule().getDocView()) {
            return false;
        }
        String emailUrl = AppCore.getInstance().getSettings().getEmailReviewUrl();
        if ((emailUrl != null && !"".equals(emailUrl)))
            return true;
        return false;
    }

    /**
     * Uses the same view check as isShareReviewFile.
     */
    @Override
    public boolean isCpdfReviewFile() {
        if (view != null && view != AppCore.getInstance().getReadModule().getDocView()) {
            return false;
        }

        // True when the review id is set or the review-type flag is set.
        return !AppUtil.isEmpty(mCpdfReviewId) || mCpdfReviewType;
    }

    /**
     * Returns an empty title for a document shown in another view; otherwise returns the setting
     * as stored, which may be null.
     */
    @Override
    public String getShareReviewTitle() {
        if (view != null && view != AppCore.getInstance().getReadModule().getDocView()) {
            return "";
        }
        String titleUrl = AppCore.getInstance().getSettings().getShareReviewTitle();
        return titleUrl;
    }

    @Override
    public boolean isCloudReadingFile() {
        return mFileDescriptor.cloudPath != null;
    }

    /**
     * Passes the code and both parameter sets straight to the task queue's invokeNative.
     */
    @Override
    public void handleTestTest(int meta, AppParams params, AppParams params2) {
        taskQueue.invokeNative(meta, params, params2);
    }

    /**
     * Loads the page and finds the named annotation, then follows its reply chain to the root. It
     * clears the current tool, scrolls so the annotation is centered and selects it. Nothing
     * happens when the page fails to load, the view is gone or no annotation has that name.
     */
    @Override
    public void jumpToAnnot(final int pageIndex, final String name) {
        getPage(pageIndex, new TaggedResultAdapter<DM_Page, Void, Void>() {
            @Override
            public void onResult(boolean success, DM_Page dmPage, Void param2, Void param3) {
                if (dmPage == null) {
                    AppLog.info("null pointer", " 777777 dmPage == null, in getPage result");
                }
                if (!success || dmPage == null || view == null) return;
                DM_Annot annot = dmPage.getAnnot(name);
                if (annot != null) {
                    // walk up the reply chain to the annot being replied to
                    do {
                        if (annot.getReplyTo() != null) {
                            DM_Annot temp = dmPage.getAnnot(annot.getReplyTo());
                            if (temp != null) {
                                annot = temp;
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    } while (true);
                    if (mApp.getReadModule().getHandlerManager().getCurrentTool() != null) {
                        mApp.getReadModule().getHandlerManager().setCurrentTool((Tool) null);
                    }
                    DM_RectF rectF = annot.getBBox();
                    RectF rect = rectF.toRectF();
                    PageViewImpl pv = (PageViewImpl) view.getPageView(pageIndex);
                    // After mapping, the rectangle is in view coordinates. For example, a view
                    // 1000 wide and a rectangle at left 300 that is 200 wide give scrollX = 300 -
                    // (1000 - 200) / 2 = -100.
                    if (mapPageToViewRect(pv, pageIndex, rect)) {
                        float scrollX = rect.left - (view.getWidth() - rect.width()) / 2;
                        float scrollY = rect.top - (view.getHeight() - rect.height()) / 2;
                        view.scrollToPosition(pageIndex, scrollX, scrollY, false);
                    } else {
                        // When mapping fails, for example in layout modes other than 1 and 2, it
                        // goes to the box's top-left corner in page coordinates.
                        view.gotoPage(pageIndex, rectF.left, rectF.top, false);
                    }
                    if (mHandlerMgr.getCurrentTool() != null) {
                        mHandlerMgr.setCurrentTool((Tool) null);
                    }
                    setCurrentAnnot(annot, true);
                }
            }
        });
    }

    /**
     * Selects annot, or clears the selection for null. A queued task sends the native side the
     * page and annotation index, with -1 for both when nothing is selected. Each selected
     * annotation holds one reference on its page, taken here and released when it is replaced, so
     * trimPageInfos does not unload that page while it is selected.
     */
    @Override
    public void setCurrentAnnot(DM_Annot annot, boolean addUndo) {
        if (mCurAnnot == annot) return;

        int pageIndex = -1, annotIndex = -1;
        // An annotation without a handler is treated like null: both indexes stay -1 and nothing
        // is selected.
        if (annot != null && annot.getAnnotHandler() != null) {
            DM_Page page = annot.getPage();
            pageIndex = page.getPageIndex();
            annotIndex = page.getAnnotIndex(annot);
        }
        SetCurrentAnnotTask currentAnnotTask = new SetCurrentAnnotTask(taskQueue, this, pageIndex, annotIndex, null);
        taskQueue.submitTask(currentAnnotTask);
        DM_Annot prevAnnot = mCurAnnot;
        // mCurAnnot is cleared before setAnnotVisible runs, so code reached from the handler
        // already sees no current annotation.
        if (mCurAnnot != null) {
            mLastAnnot = mCurAnnot;
            mCurAnnot = null;
            mLastAnnot.getAnnotHandler().setAnnotVisible(mLastAnnot, addUndo);
            mLastAnnot.getPage().release();
        }
        if (annot != null && annot.getAnnotHandler() != null) {
            mCurAnnot = annot;
            mCurAnnot.getPage().retain();
            mCurAnnot.getAnnotHandler().setAnnotSelected(annot, addUndo);
        }
        // Listeners get the previous and new selection, either of which may be null.
        AppCore.getInstance().getEventManager().onCurrentAnnotChanged(prevAnnot, mCurAnnot);
        mApp.getEventManager().refresh();
    }

    /**
     * Clears the tool and the selection first. While haveModifyTasks is true, the undo is posted
     * back to the main thread instead of run, so it is retried after other queued work. It is
     * dropped if the document is no longer ready when it runs.
     */
    @Override
    public void undo() {
        if (mHandlerMgr.getCurrentTool() != null) {
            mHandlerMgr.setCurrentTool((Tool) null);
        }
        if (getCurrentAnnot() != null) {
            setCurrentAnnot(null, true);
        }
        if (this.haveModifyTasks()) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (RenderDocument.this.isReady()) {
                        RenderDocument.this.undo();
                    }
                }
            };
            AppCore.getInstance().getThreadManager().getMainHandler().post(runnable);
        } else {
            super.undo();
        }
    }

    /**
     * Follows undo: it clears the tool and selection, reposts itself to the main thread while
     * haveModifyTasks is true, and otherwise runs the base redo.
     */
    @Override
    public void redo() {
        if (mHandlerMgr.getCurrentTool() != null) {
            mHandlerMgr.setCurrentTool((Tool) null);
        }
        if (getCurrentAnnot() != null) {
            setCurrentAnnot(null, true);
        }
        if (this.haveModifyTasks()) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    RenderDocument.this.redo();
                }
            };
            AppCore.getInstance().getThreadManager().getMainHandler().post(runnable);
        } else {
            super.redo();
        }
    }

    /**
     * Refuses changes for cloud documents, encrypted files and when edit permission is not
     * granted. An exception during these checks is logged and the method returns true.
     */
    @Override
    public boolean canModifyFile() {
        try {
            if (mFileDescriptor.cloudPath != null)
                return false;
            if (mFileDescriptor.encrypted)
                return false;
            if (!AppCore.getInstance().getRDPermissions().isEditAllowed())
                return false;
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            return true;
        }
        return true;
    }

    /**
     * Uses the same cloud and edit-permission checks as canModifyFile, without the encryption
     * check or exception handling.
     */
    @Override
    public boolean canSaveAsFile() {
        if (mFileDescriptor.cloudPath != null)
            return false;
        if (!AppCore.getInstance().getRDPermissions().isEditAllowed())
            return false;
        return true;
    }


    /**
     * Same test as isReady.
     */
    @Override
    public boolean isOpened() {
        return state == 2;
    }

    @Override
    public boolean isClosing() {
        return state == 3;
    }

    @Override
    public boolean isClosed() {
        return state == 4;
    }

    @Override
    protected String getDiskCacheFolder() {
        return AppFileUtil.getAppCacheDir();
    }


    /**
     * Answers from the task queue's isDocumentReady for this document; undo and redo keep
     * reposting while this is true.
     */
    @Override
    public boolean haveModifyTasks() {
        return taskQueue.isDocumentReady(this);
    }

    /**
     * Answers from the task queue's isDocumentClosable for this document.
     */
    @Override
    protected boolean haveUnfinishedJniEvent() {
        return taskQueue.isDocumentClosable(this);
    }


    /**
     * Queues a cache removal with an empty rectangle for each page from last to first, then
     * removes the Java-side annotations and resets mHaveForm to 0.
     */
    protected void resetPageCaches(int pageWidth) {
        RectF rc = new RectF();
        for (int i = getPageCount() - 1; i >= 0; i--)
            removeDirtyCaches(i, rc);
        _removeAllJavaAnnots();
        mHaveForm = 0;
    }

    /**
     * Renders part of a page into a bitmap of the requested size through a DrawPageTask, using the
     * clip rectangle and target size from the arguments. The listener, when given, gets the bitmap
     * only when the task finished and was not cancelled.
     */
    @Override
    public void renderPage(int pageIndex, int destWidth, int destHeight, int clipLeft, int clipTop, int clipRight, int clipBottom,
                           final TaggedResultListener<Bitmap, Void, Void> listener) {
        DrawPageTask drawPage = new DrawPageTask(taskQueue, this, pageIndex, 1, 0, 0,
                new Rect(clipLeft, clipTop, clipRight, clipBottom),
                new Point(new Point(destWidth, destHeight)), -1, 0, 0,
                0, null, new ViewTask.TaskListener() {
            @Override
            public void onFinished(ViewTask task) {
                DrawPageTask dpTask = (DrawPageTask) task;
                if (dpTask.isDone() && !dpTask.isCancelled()) {
                    if (listener != null)
                        listener.onResult(true, dpTask.bitmap, null, null);
                } else {
                    if (listener != null)
                        listener.onResult(false, null, null, null);
                }
            }
        });
        taskQueue.submitTask(drawPage);
    }

    /**
     * Delegates to the task queue's isWaiting.
     */
    @Override
    public boolean isWaitingKey() {
        return taskQueue.isWaiting();
    }

    /**
     * Runs on the executor under the page lock. Cached pages and render info at or after pageIndex
     * move up by one key. Schema sizes grow only while they still match the page count. pageIndex
     * may equal mPageCount to append. As in deletion, the moved pages get a new index.
     */
    void insertPage(final int pageIndex) {
        AppCore.getInstance().getThreadManager().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (mPpoSyncObj) {
                    // An index equal to mPageCount is allowed and appends; anything larger is
                    // ignored.
                    if (pageIndex > mPageCount) return;
                    // When the list is out of step with the page count it is left as it is, so its
                    // entries are not shifted.
                    if (mPageSchemaSizes.size() == mPageCount) {
                        mPageSchemaSizes.add(pageIndex, new PointF());
                    }
                    mPageLabels.add(pageIndex, "");
                    // shift cached entries at or after the inserted page
                    SparseArray<DM_Page> newPageInfos = new SparseArray<DM_Page>();
                    // Keys are visited in ascending order, so append builds the new array in
                    // order. Example: pages cached at 1, 3 and 4 with insertion at 3 end up at 1,
                    // 4 and 5, and the moved pages also get their new index.
                    for (int i = 0; i < mPageInfos.size(); i++) {
                        int index = mPageInfos.keyAt(i);
                        DM_Page dmPage = mPageInfos.valueAt(i);
                        if (index >= pageIndex) {
                            index += 1;
                            dmPage.resetPageIndex(index);
                            newPageInfos.append(index, dmPage);
                        } else {
                            newPageInfos.append(index, dmPage);
                        }
                    }
                    mPageInfos = newPageInfos;
                    SparseArray<PageRenderInfo> newRenderInfos = new SparseArray<PageRenderInfo>();
                    // Render entries shift the same way but are moved as they are, since they
                    // store no page index.
                    for (int i = 0; i < pageRenderCache.size(); i++) {
                        int index = pageRenderCache.keyAt(i);
                        PageRenderInfo info = pageRenderCache.valueAt(i);
                        if (index >= pageIndex) {
                            index += 1;
                            newRenderInfos.append(index, info);
                        } else {
                            newRenderInfos.append(index, info);
                        }
                    }
                    pageRenderCache = newRenderInfos;
                    // The count and the event come after both maps are rebuilt, so listeners find
                    // caches keyed by the new numbering.
                    mPageCount = mPageCount + 1;
                    AppCore.getInstance().getEventManager().onPageInserted(RenderDocument.this, pageIndex);
                }
            }
        });
    }

    /**
     * Runs through the thread manager under the page lock. It removes the page's label, its schema
     * size when that list is in step with the count, its cached page and its render entry. Later
     * entries move down by one, the count drops and onPageDeleted fires. Example: pages cached at
     * 1, 3 and 5 with page 3 deleted end up at 1 and 4.
     */
    void deletePage(final int pageIndex) {
        AppCore.getInstance().getThreadManager().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (mPpoSyncObj) {
                    // Indexes at or past the page count are ignored.
                    if (pageIndex > mPageCount - 1) return;
                    if (mPageSchemaSizes.size() == mPageCount) {
                        mPageSchemaSizes.remove(pageIndex);
                    }
                    mPageLabels.remove(pageIndex);
                    // The deleted page's own entry is removed first, so the shift loop below moves
                    // only later pages.
                    mPageInfos.remove(pageIndex);
                    // shift cached entries after the deleted page
                    SparseArray<DM_Page> newPageInfos = new SparseArray<DM_Page>();
                    for (int i = 0; i < mPageInfos.size(); i++) {
                        int index = mPageInfos.keyAt(i);
                        DM_Page dmPage = mPageInfos.valueAt(i);
                        if (index >= pageIndex) {
                            index -= 1;
                            dmPage.resetPageIndex(index);
                            newPageInfos.append(index, dmPage);
                        } else {
                            newPageInfos.append(index, dmPage);
                        }
                    }
                    mPageInfos = newPageInfos;
                    // The render entry of the deleted page is removed before the shift in the same
                    // way.
                    pageRenderCache.remove(pageIndex);
                    SparseArray<PageRenderInfo> newRenderInfos = new SparseArray<PageRenderInfo>();
                    for (int i = 0; i < pageRenderCache.size(); i++) {
                        int index = pageRenderCache.keyAt(i);
                        PageRenderInfo info = pageRenderCache.valueAt(i);
                        if (index >= pageIndex) {
                            index -= 1;
                            newRenderInfos.append(index, info);
                        } else {
                            newRenderInfos.append(index, info);
                        }
                    }
                    pageRenderCache = newRenderInfos;
                    mPageCount = mPageCount - 1;
                    AppCore.getInstance().getEventManager().onPageDeleted(RenderDocument.this, pageIndex);
                }
            }
        });
    }

    /**
     * A cached render entry is dropped on every rotation, so its size, base matrix and rotation
     * are loaded again.
     */
    void rotatePage(final int pageIndex, final float width, final float height, final int rotation) {
        AppCore.getInstance().getThreadManager().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (mPpoSyncObj) {
                    // Indexes at or past the page count are ignored.
                    if (pageIndex > mPageCount - 1) return;
                    PageRenderInfo info = pageRenderCache.get(pageIndex);
                    if (info != null) {
                        pageRenderCache.remove(pageIndex);
                    }
                    // Only a page that is currently loaded has its rotation set; the change event
                    // fires either way.
                    DM_Page dmPage = getPage(pageIndex);
                    if (dmPage != null) {
                        dmPage.setRotate(rotation);
                    }
                    AppCore.getInstance().getEventManager().onPageChanged(RenderDocument.this, pageIndex);
                }
            }
        });
    }

    /**
     * Runs through the thread manager under the page lock and ignores indexes at or past the page
     * count. A loaded page is reloaded in place through reloadPage, and onPageChanged fires
     * whether or not the page was loaded.
     */
    void refreshPage(final int pageIndex) {
        AppCore.getInstance().getThreadManager().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (mPpoSyncObj) {
                    if (pageIndex > mPageCount - 1) return;
                    DM_Page dmPage = getPage(pageIndex);
                    if (dmPage != null) {
                        reloadPage(dmPage);
                    }
                    AppCore.getInstance().getEventManager().onPageChanged(RenderDocument.this, pageIndex);
                }
            }
        });
    }

    /**
     * Cached layout for one page: the mode of the task that produced it, the two sizes, the base
     * matrix used by getPageMatrix, optional text lines, and a flags field that holds the task's
     * rotation.
     */
    public static class PageRenderInfo {
        int mode;
        public int flags;
        /**
         * True for entries from size tasks, false for entries from text layout tasks.
         */
        boolean ready;

        PointF pageSize;
        PointF viewSize;
        Matrix baseMatrix;
        ArrayList<String> links;

        public PageRenderInfo(int mode, boolean ready, PointF pageSize, PointF viewSize,
                              Matrix srcMatrix, ArrayList<String> links,int flags) {
            this.mode = mode;
            this.ready = ready;
            this.pageSize = pageSize;
            this.viewSize = viewSize;
            this.baseMatrix = srcMatrix;
            this.links = links;
            this.flags = flags;
        }
    }
}
