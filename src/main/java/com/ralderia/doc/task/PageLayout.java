/*
 * Builds the ordered list of slots shown in a document view and binds page views to them. The
 * constructor computes the shared ViewConfig.defaultSize once, then buildPages adds one request
 * per document page and inserts overlay pages from pageContainer.overlays beside their anchor
 * pages. obtainPageView turns a slot index into a bound view, and the region methods build extra
 * views for text regions that end at a given page. layoutMode picks the view class for all of
 * them.
 */
package com.ralderia.doc.task;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;

import com.ralderia.outline.OutlineData;

import java.util.ArrayList;

class PageLayout 
{
	protected Context context;
	protected DocViewImpl docView;
	protected PageContainer pageContainer;
	protected DocumentEngine taskFactory; 
	
	protected int layoutMode;
	protected int pageCount;
	protected ArrayList<PageRequest> pageItems;
	protected float zoomScale;
	protected float pageWidthDp, pageHeightDp;

	protected PageLayout(Context context, DocViewImpl docView, DocumentEngine factory, int mode)
	{
		zoomScale = 1.0f;
		this.context = context;
		this.docView = docView;
		this.pageContainer = docView.pageContainer;
		taskFactory = factory;
		layoutMode = mode;
		
		pageWidthDp = 210.0f;
		pageHeightDp = 297.0f;

		pageItems = new ArrayList<PageRequest>();
		// defaultSize is static and set only once, so later layouts reuse it even if the display
		// size has changed.
		if (ViewConfig.defaultSize == null) {
			Point displaySize = docView.getDisplaySize();
			float mWidthRatio = displaySize.x / pageWidthDp;
			float mHeightRatio = displaySize.y / pageHeightDp;
			float mWidth2Ratio = displaySize.y / pageWidthDp;
			float mHeight2Ratio = displaySize.x / pageHeightDp;

			// Takes the better of the portrait fit and the fit with the display axes swapped; a
			// 1080x1920 display gives min(5.14, 6.46)=5.14 against min(9.14, 3.64)=3.64, so the
			// factor is 5.14 and the size is 1080x1527.
			float factor = Math.max(Math.min(mWidthRatio, mHeightRatio),
					Math.min(mWidth2Ratio, mHeight2Ratio));
			ViewConfig.defaultSize = new Point();
			ViewConfig.defaultSize.x = (int) (pageWidthDp * factor);
			ViewConfig.defaultSize.y = (int) (pageHeightDp * factor);
		}
		buildPages();
	}
	
	void buildPages()
	{
		// Without a document, no slots are added and pageCount keeps its previous value.
		if (docView.getDocument() == null) return;
		
		// create pages
		int docPageCount = docView.getDocument().getPageCount();
		// pageCount starts at the document page count and grows by one for each inserted overlay
		// slot.
		pageCount = docPageCount;
		for (int i=0; i<docPageCount; i++)
			pageItems.add(new PageRequest((RenderDocument)docView.getDocument(), i, false));
		
		// populate new pages from overlays 
		ArrayList<DocumentStub> stubs = pageContainer.overlays;
		if (stubs != null) {
			for (int i=0; i<stubs.size(); i++) {
				DocumentStub stub = stubs.get(i);
				for (int j=0; j<stub.getCount(); j++) {
					OutlineData.Bookmark page = stub.getPageEntry(j);
					int startOffset = page.offset;
					
					// Overlay entries anchored outside the document's page range are skipped.
					if (startOffset < 0 || startOffset > docPageCount - 1)
						continue;
					
					// The search starts at the anchor offset because inserted slots only push
					// document pages further down; e.g. with anchor 2 and nothing inserted yet, an
					// expanded entry lands at slot 3, after page 2, and a collapsed one at slot 2,
					// before it. Several expanded entries on one anchor end up in reverse order,
					// since each goes directly after the page.
					for (int k=startOffset; k<pageItems.size(); k++) {
						PageRequest request = pageItems.get(k);
						if (request.pageIndex != startOffset || request.needsRender)
							continue;

						if (page.expanded){
							pageItems.add(k + 1, new PageRequest(stub, page.pageNumber, true));
						}else{
							pageItems.add(k, new PageRequest(stub, page.pageNumber, true));
						}
						pageCount++;

						break;
					}
				}
			}
		}
	}
	
	protected int getPageCount2()
	{
		return pageCount;
	}
	
	protected int getPageIndexAt(int scrollY)
	{
		// scrollY is used as a slot index. Past the end, it maps to the last document page;
		// otherwise it walks back to the nearest document slot, so slots [p0, overlay, p1] map
		// index 1 to page 0.
		if(scrollY < 0)	return 0;
		else if (scrollY >= pageItems.size())
		{
			int pageCount = docView.getDocument().getPageCount() - 1;
			if (pageCount < 0) return 0;
			else return pageCount;
		}
		else
		{
			for (int i = scrollY; i >= 0; --i)
			{
				PageRequest request = (PageRequest) pageItems.get(i);
				if (!request.needsRender)
					return request.pageIndex;
			}
		}
		return 0;
	}
	
	ArrayList<OutlineData.TextRegion> getTextRegions(int position)
	{
		// The list is never null; it is empty when no region in pageContainer.stubs ends at this
		// position.
		ArrayList<OutlineData.TextRegion> regions = new ArrayList<OutlineData.TextRegion>();
		ArrayList<DocumentStub> docStubs = pageContainer.stubs;
		for (int i=0; i<docStubs.size(); i++){
			DocumentStub stub = docStubs.get(i);
			int annotCount = stub.getCount();
			for (int j=0; j<annotCount; j++){
				OutlineData.TextRegion region = stub.getAnnot(j);
				if (region.endOffset == position)
					regions.add(region);
			}
		}
		return regions;
	}
	
	boolean hasTextRegions(PageViewImpl pageView)
	{
		// Only layout mode 1 shows text regions; the other modes always report none.
		if (layoutMode != 1)
			return false;
		
		ArrayList<OutlineData.TextRegion> regions = getTextRegions(pageView.getPageIndex());
		if (regions != null && regions.size() > 0)
			return true;
		return false;
	}
	
	boolean contains(PageViewImpl pageView)
	{
		return hasTextRegions(pageView);
	}

	ArrayList<SinglePageView> getChildPages(PageViewImpl pageView)
	{
		return getRegionViews(pageView);
	}

	ArrayList<SinglePageView> getRegionViews(PageViewImpl pageView)
	{
		// Builds one view per matching region, each bound to the region's startOffset page in its
		// own stub.
		int position = pageView.getPageIndex();
		ArrayList<SinglePageView> pageViews = new ArrayList<SinglePageView>();
		ArrayList<DocumentStub> docStubs = pageContainer.stubs;
		for (int i=0; i<docStubs.size(); i++){
			DocumentStub stub = docStubs.get(i);
			int annotCount = stub.getCount();
			for (int j=0; j<annotCount; j++){
				OutlineData.TextRegion region = stub.getAnnot(j);
				if (region.endOffset == position){
					PageViewImpl currentView = createPageView(pageContainer, stub);
					currentView.setVisibleRect(true);
					
					// With a known size, the view is bound with the cached size as well; otherwise
					// mode 1 tries the schema size, and anything still null falls back to the 210
					// by 297 default.
					PointF pageSize = stub.getPageSize(region.startOffset, currentView);
					if (pageSize != null){
						PointF pageSizeF = stub.getCachedPageSize(region.startOffset);
						currentView.bindTo(stub, region.startOffset, pageSizeF, pageSize);
					}else{
						if (layoutMode == 1)
							pageSize = stub.getPageSchemaSize(region.startOffset);
						if (pageSize == null)
							pageSize = new PointF(pageWidthDp, pageHeightDp);
						currentView.bindPage(stub, region.startOffset, pageSize);
					}

					pageViews.add((SinglePageView) currentView);
				}
				
			}
		}
		
		return pageViews;
	}
	
	PageViewImpl obtainPageView(int index, PageViewImpl reusable, PageContainer container)
	{
		PageRequest pageRequest = pageItems.get(index);
		PageViewImpl page = reusable;
		// A given view is rebound in place; a new view is created only when none is passed.
		if (reusable == null)
			page=createPageView(container, pageRequest.document);
		page.setPageNumber(index);
		// Overlay slots have needsRender set, so only they get a true visible flag.
		page.setVisibleRect(pageRequest.needsRender);
		
		RenderDocument document = pageRequest.document;
		int pageIndex = pageRequest.pageIndex;
		// The same size fallback order as in getRegionViews applies here.
		PointF mPageSize = document.getPageSize(pageIndex, page);
		if (mPageSize != null){
			PointF mPageSizeF = document.getCachedPageSize(pageIndex);
			page.bindTo(document, pageIndex, mPageSizeF, mPageSize);
		}else{
			if (layoutMode == 1)
				mPageSize = document.getPageSchemaSize(pageIndex);
			if (mPageSize == null)
				mPageSize = new PointF(pageWidthDp, pageHeightDp);
			page.bindPage(document, pageIndex, mPageSize);
		}
		
		return page;
	}

	private PageViewImpl createPageView(PageContainer container, RenderDocument document)
	{
		// Modes 1, 2 and 3 pick single, tiled and text popup views; any other mode returns null.
		switch (layoutMode)
		{
			case 1:
				return new SinglePageView(docView, taskFactory, container, document);
			case 2:
				return new TiledPageView(docView, taskFactory, container, document, zoomScale);
			case 3:
				return new TextPopupView(docView, taskFactory, container, document);
		}
		return null;
	}
}
