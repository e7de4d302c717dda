/*
 * Shows the hits of a page-by-page text search as a list, and moves the document view to the hit
 * the user picks. startSearch searches one page at a time and calls itself for the next page until
 * the callback reports the search finished. Each page's hits are stored in allResults behind a
 * header row for that page, and the adapter draws the header and hit rows from that list.
 * currentIndex points into allResults and holds the selected hit; tapping a row, showPrevious and
 * showNext move it and scroll the view so the hit is in sight. setCallback must run before
 * startSearch, because the result handler reads the callback for the search id, counts and
 * highlighting.
 */
package com.ralderia.read.search;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.TaggedResultListener;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.doc.DocView;
import com.ralderia.doc.model.DM_Document;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class SearchResultPanel {
    private Context context;
    private LayoutInflater inflater;
    private SearchResultAdapter adapter;
    /**
     * Index into allResults of the selected hit, or -1 while none is chosen. Index 0 is always a
     * header row, so the first hit is at 1.
     */
    public int currentIndex = -1;
    private DocView documentView;
    private AppCore app;
    /**
     * Header rows only, one per page that had hits; contains() on this list is how every method
     * tells a header from a hit.
     */
    private ArrayList<DM_Document.SearchResult> tagResults = new ArrayList<DM_Document.SearchResult>();
    /**
     * Hits only, without headers; its size is the count passed to onResultCountChanged.
     */
    private ArrayList<DM_Document.SearchResult> contentResults = new ArrayList<DM_Document.SearchResult>();
    /**
     * Headers and hits in display order. For example, 3 hits on page 2 and 1 hit on page 5 give
     * [header2, a, b, c, header5, d].
     */
    private ArrayList<DM_Document.SearchResult> allResults = new ArrayList<DM_Document.SearchResult>();
    private SearchCallback callback;
    /**
     * Union of the selected hit's rectangles, as worked out by computeSelectionBounds and used to
     * decide whether to scroll.
     */
    private float selectionLeft;
    private float selectionTop;
    private float selectionRight;
    private float selectionBottom;
    /**
     * Query of the latest startSearch, used by the adapter to color matches in each sentence.
     */
    private String searchText;

    public SearchResultPanel(Context context, DocView docView) {
        this.context = context;
        app = AppCore.getInstance();
        documentView = docView;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        adapter = new SearchResultAdapter();
        // bindAdapter runs during construction, before a subclass's own constructor body, so
        // subclass fields set there are not yet assigned when it is called.
        bindAdapter(adapter);
    }

    /**
     * Searches page startPageIndex and, once its results arrive, recurses to startPageIndex + 1
     * until the callback reports the search finished or the last page is reached.
     */
    public void startSearch(final String query, final int startPageIndex) {
        searchText = query;
        DM_Document doc = AppCore.getInstance().getReadModule().getDocManager().getCurrentDocument();
        TaggedResultListener<Integer, String, ArrayList<DM_Document.SearchResult>> listener = new TaggedResultListener() {
            // Id of the search this listener belongs to; a result whose id differs from the
            // callback's current id belongs to a newer search and is dropped.
            private long searchId;
            @Override
            public void onResult(boolean b, Object integer, Object string, Object arrayList) {
                handleResult(b, (Integer) integer, (String) string, (ArrayList<DM_Document.SearchResult>) arrayList);
            }

            public void handleResult(boolean success, Integer pageIndex, String pattern, ArrayList<DM_Document.SearchResult> result) {
            	if (searchId != callback.getSearchId()){
            		return;
            	}
                if (result == null){
                    return;
                }
                // A header is appended only when the page has hits, so pages without hits add no
                // rows.
                if (result.size() > 0) {
                    // The header's sentence is "tag"; showPrevious and showNext tell it from a hit
                    // through tagResults. The hit count is stored in mPatternStart, which the header
                    // row displays as its count.
                    DM_Document.SearchResult tagResult = new DM_Document.SearchResult(pageIndex, "tag", result.size());
                    tagResults.add(tagResult);
                    allResults.add(tagResult);
                }
                contentResults.addAll(result);
                allResults.addAll(result);
                if (result.size() > 0){
                    notifyDataChanged();
                }
                callback.onResultCountChanged(contentResults.size());
                // On the last page no further page is searched. If nothing was selected yet, the
                // last entry in allResults is selected, which is a hit because a page's header is
                // always followed by its hits.
                if (startPageIndex == app.getReadModule().getDocManager().getCurrentDocument().getPageCount() - 1) {
                    callback.isPageVisible(startPageIndex, contentResults.size());
                    if (currentIndex == -1 && allResults.size() > 0) {
                        currentIndex = allResults.size()-1;
                        if(currentIndex != -1)
                        	callback.highlightRects(allResults.get(currentIndex).mPageIndex,allResults.get(currentIndex).mRects);
                    }
                    return;
                }
                //not to last page
                if (pageIndex >= documentView.getCurrentPage() && currentIndex == -1 && result.size() > 0) {
                    currentIndex = allResults.size() - result.size();
                    callback.highlightRects(allResults.get(currentIndex).mPageIndex,allResults.get(currentIndex).mRects);
                }
                callback.refreshView();
                if (!callback.isSearchFinished()) {
                    // Recursion goes through the asynchronous result, so each page's search starts
                    // only after the previous page has answered.
                    startSearch(query, startPageIndex + 1);
                }
            }

            @Override
            public void setTag(long tag) {
                searchId = tag;
            }
        };
        doc.searchPage(startPageIndex, query, listener);
        // The tag is taken from the callback's current search id, so later searches change the id
        // and make this listener ignore its results.
        listener.setTag(callback.getSearchId());
    }

    /**
     * The list is refreshed only through the adapter; before the constructor has built it there is
     * nothing to refresh.
     */
    public void notifyDataChanged(){
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }
    /**
     * Empties all three lists together so header positions and hit counts stay consistent, then
     * redraws the now empty list.
     */
    public void clearResults(){
        if (allResults != null || tagResults!= null || contentResults != null){
            tagResults.clear();
            contentResults.clear();
            allResults.clear();
        }
        notifyDataChanged();
    }
    /**
     * Draws one row per entry in allResults, choosing the layout by whether the entry is a header
     * in tagResults.
     */
    class SearchResultAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return ((allResults == null) ? 0 : allResults.size());
        }

        @Override
        public Object getItem(int position) {
            return allResults.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the item id cannot be used to identify a result.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new container is built only when there is no view to reuse; otherwise the reused
            // container is emptied and refilled below.
            if (convertView == null) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                LinearLayout linearLayout = new LinearLayout(context);
                if (tagResults.contains(allResults.get(position))) {
                    View view = inflater.inflate(AppResource.getResourceId(AppResource.R2.layout, "_30500_rv_search_item_tag", R.layout._30500_rv_search_item_tag), null);
                    TagHolder holder = new TagHolder();
                    if (app.getDisplay().useTiledBackground()) {
                        AppUtil.setTiledBackground(view.findViewById(AppResource.getResourceId(AppResource.R2.id, "rd_search_content_rl", R.id.rd_search_content_rl)));
                    }
                    holder.pageText = (TextView) view.findViewById(AppResource.getResourceId(AppResource.R2.id, "search_page_tv", R.id.search_page_tv));
                    holder.countText = (TextView) view.findViewById(AppResource.getResourceId(AppResource.R2.id, "search_curpage_count", R.id.search_curpage_count));
                    String pageNum = context.getResources().getString(AppResource.getResourceId(AppResource.R2.string, "rv_search_page_number", R.string.rv_search_page_number));
                    // The page number is shown 1-based: mPageIndex 4 appears as page 5.
                    pageNum = String.format(pageNum, (allResults.get(position).mPageIndex + 1) + "");
                    holder.pageText.setText(pageNum);
                    // For header rows mPatternStart holds the page's hit count, not a character
                    // offset.
                    holder.countText.setText(allResults.get(position).mPatternStart + "");
                    linearLayout.addView(view, layoutParams);
                } else {
                    ContentHolder holder = new ContentHolder();
                    View view = inflater.inflate(AppResource.getResourceId(AppResource.R2.layout, "_30500_rv_search_item_content", R.layout._30500_rv_search_item_content), null);
                    holder.contentText = (TextView) view.findViewById(AppResource.getResourceId(AppResource.R2.id, "search_content_tv", R.id.search_content_tv));
                    String sentence = allResults.get(position).mSentence;
                    SpannableString spannableString = new SpannableString(sentence);

                    // the search text is matched literally, not as a regular expression
                    Pattern pattern = Pattern.compile(Pattern.quote(searchText), Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(spannableString);
                    // Each case-insensitive occurrence of the query in the sentence adds a color
                    // span. Every span covers the same range, from the result's mPatternStart for
                    // the length of the query, so a sentence without a literal occurrence stays
                    // uncolored.
                    while (matcher.find()) {
                        spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(AppResource.getResourceId(AppResource.R2.color, "home_sort_select", R.color.ui_color_blue_ff179cd8))), allResults.get(position).mPatternStart, allResults.get(position).mPatternStart + searchText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    holder.contentText.setText(spannableString);
                    linearLayout.addView(view, layoutParams);
                }
                return linearLayout;
            }
            LinearLayout linearLayout = (LinearLayout) convertView;
            // The old row content is dropped before the new layout is inflated, so the container
            // always holds exactly one row view.
            linearLayout.removeAllViews();
            if (tagResults.contains(allResults.get(position))) {
                View view = inflater.inflate(AppResource.getResourceId(AppResource.R2.layout, "_30500_rv_search_item_tag", R.layout._30500_rv_search_item_tag), null);
                TagHolder holder = new TagHolder();
                if (app.getDisplay().useTiledBackground()) {
                    AppUtil.setTiledBackground(view.findViewById(AppResource.getResourceId(AppResource.R2.id, "rd_search_content_rl", R.id.rd_search_content_rl)));
                }
                holder.pageText = (TextView) view.findViewById(AppResource.getResourceId(AppResource.R2.id, "search_page_tv", R.id.search_page_tv));
                holder.countText = (TextView) view.findViewById(AppResource.getResourceId(AppResource.R2.id, "search_curpage_count", R.id.search_curpage_count));
                String pageNum = context.getResources().getString(AppResource.getResourceId(AppResource.R2.string, "rv_search_page_number", R.string.rv_search_page_number));
                pageNum = String.format(pageNum, (allResults.get(position).mPageIndex + 1) + "");
                holder.pageText.setText(pageNum);
                holder.countText.setText(allResults.get(position).mPatternStart + "");
                linearLayout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                ContentHolder holder = new ContentHolder();
                View view = inflater.inflate(AppResource.getResourceId(AppResource.R2.layout, "_30500_rv_search_item_content", R.layout._30500_rv_search_item_content), null);
                holder.contentText = (TextView) view.findViewById(AppResource.getResourceId(AppResource.R2.id, "search_content_tv", R.id.search_content_tv));
                String sentence = allResults.get(position).mSentence;
                SpannableString spannableString = new SpannableString(sentence);

                // the search text is matched literally, not as a regular expression
                Pattern pattern = Pattern.compile(Pattern.quote(searchText), Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(spannableString);
                while (matcher.find()) {
                    spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(AppResource.getResourceId(AppResource.R2.color, "home_sort_select", R.color.ui_color_blue_ff179cd8))), allResults.get(position).mPatternStart, allResults.get(position).mPatternStart + searchText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                holder.contentText.setText(spannableString);
                linearLayout.addView(view);
            }
            return linearLayout;
        }
    }

    /**
     * Handles a tap on a row. Tapping a header selects the first hit below it at position + 1, and
     * tapping a hit selects that hit.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Taps that come too close together are ignored.
            if (AppUtil.isRepeatedClick()){
                return;
            }
            prepareSelection();
            if(tagResults.contains(allResults.get(position))){
            	currentIndex = position + 1;
            	computeSelectionBounds();
                RectF rect = new RectF(selectionLeft, selectionTop, selectionRight, selectionBottom);
                boolean result = documentView.isRectInPage(allResults.get(currentIndex).mPageIndex,rect);
                int width = getVisibleRect().width();
                int height = getVisibleRect().height();
                // Scrolls when the hit is not reported inside its page or its bounds fall outside
                // the visible container.
                if (!result || rect.left < 0 || rect.right > width || rect.top < 0 || rect.bottom > height) {
                    // Places the hit's top-left a quarter screen from the view's origin. For
                    // example, with a 1080-pixel screen width and selectionLeft 900, the x scroll
                    // target is 900 - 270 = 630.
                    int scrollViewX = (int) (selectionLeft-app.getDisplay().getScreenWidth()/4);
                    int scrollViewY = (int) (selectionTop-app.getDisplay().getScreenHeight()/4);
                    documentView.scrollToPoint(allResults.get(currentIndex).mPageIndex, scrollViewX,scrollViewY,true);
                }
            	callback.highlightRects(allResults.get(position+1).mPageIndex,allResults.get(position+1).mRects);
            }else{
            	currentIndex = position;
            	computeSelectionBounds();
                RectF rect = new RectF(selectionLeft, selectionTop, selectionRight, selectionBottom);
                boolean result = documentView.isRectInPage(allResults.get(currentIndex).mPageIndex,rect);
                int width = getVisibleRect().width();
                int height = getVisibleRect().height();
                if (!result || rect.left < 0 || rect.right > width || rect.top < 0 || rect.bottom > height) {
                    int scrollViewX = (int) (selectionLeft-app.getDisplay().getScreenWidth()/4);
                    int scrollViewY = (int) (selectionTop-app.getDisplay().getScreenHeight()/4);
                    documentView.scrollToPoint(allResults.get(currentIndex).mPageIndex, scrollViewX,scrollViewY,true);
                }
            	callback.highlightRects(allResults.get(position).mPageIndex,allResults.get(position).mRects);
            }
        }
    };



    /**
     * Moves to the previous hit, stepping over a page header. For example, from index 5 it moves
     * to 4, which is a header, and then to 3. At index 1 or below it only highlights the current
     * entry again.
     */
    public void showPrevious() {
        if (currentIndex <= 1) {
          	callback.highlightRects(allResults.get(currentIndex).mPageIndex,allResults.get(currentIndex).mRects);
            return;
        }
        currentIndex--;
        if (tagResults.contains(allResults.get(currentIndex))){
        	currentIndex--;
        }
        computeSelectionBounds();
        RectF rect = new RectF(selectionLeft, selectionTop, selectionRight, selectionBottom);
        boolean result = documentView.isRectInPage(allResults.get(currentIndex).mPageIndex, rect);
        int width = getVisibleRect().width();
        int height = getVisibleRect().height();
        if (!result || rect.left < 0 || rect.right > width || rect.top < 0 || rect.bottom > height) {
        	int scrollViewX = (int) (selectionLeft-app.getDisplay().getScreenWidth()/4);
            int scrollViewY = (int) (selectionTop-app.getDisplay().getScreenHeight()/4);
            documentView.scrollToPoint(allResults.get(currentIndex).mPageIndex, scrollViewX, scrollViewY, true);
        }
        callback.highlightRects(allResults.get(currentIndex).mPageIndex,allResults.get(currentIndex).mRects);
    }

    /**
     * Moves to the next hit and steps over a header the same way. At the last entry it only
     * highlights that entry again.
     */
    public void showNext() {
        if (currentIndex >= allResults.size() -1) {
          	callback.highlightRects(allResults.get(allResults.size()-1).mPageIndex,allResults.get(allResults.size()-1).mRects);
            return;
        }
        currentIndex++;
        if(tagResults.contains(allResults.get(currentIndex))){
            currentIndex++;
        }
        computeSelectionBounds();
        RectF rect = new RectF(selectionLeft, selectionTop, selectionRight, selectionBottom);
        boolean result = documentView.isRectInPage(allResults.get(currentIndex).mPageIndex, rect);
        int width = getVisibleRect().width();
        int height = getVisibleRect().height();
        if (!result || rect.left < 0 || rect.right > width || rect.top < 0 || rect.bottom > height) {
        	int scrollViewX = (int) (selectionLeft-app.getDisplay().getScreenWidth()/4);
            int scrollViewY = (int) (selectionTop-app.getDisplay().getScreenHeight()/4);
            documentView.scrollToPoint(allResults.get(currentIndex).mPageIndex, scrollViewX, scrollViewY, true);
        }
        callback.highlightRects(allResults.get(currentIndex).mPageIndex,allResults.get(currentIndex).mRects);
    }

    /**
     * True when the first hit at index 1 is selected, or when nothing is selected.
     */
    public boolean isAtFirst(){
        return currentIndex <= 1;
    }

    /**
     * True at the last entry, and also while nothing is selected (-1) or only the header at 0 is
     * selected, so the next control treats an empty selection as the end.
     */
    public boolean isAtLast(){
        return currentIndex >= allResults.size() - 1 || currentIndex < 1;
    }


    /**
     * Builds one bounding box from the selected hit's rectangles, keeping only those for which
     * hitTestPageRect on the hit's page returns true. The box is started from the first rectangle
     * and widened by each later one. Each rectangle is copied first, so the stored rectangles are
     * not passed to hitTestPageRect themselves.
     */
    private void computeSelectionBounds() {
        float left = 0;
        float top = 0;
        float right = 0;
        float bottom = 0;
        for (int i = 0; i < allResults.get(currentIndex).mRects.size(); i++) {
            RectF rect = new RectF(allResults.get(currentIndex).mRects.get(i));
            boolean reselult = documentView.hitTestPageRect(allResults.get(currentIndex).mPageIndex, rect);
            if (reselult) {
                if (i == 0) {
                    left = rect.left;
                    top = rect.top;
                    right = rect.right;
                    bottom = rect.bottom;
                } else {
                    if (rect.left < left) {
                        left = rect.left;
                    }
                    if (rect.top < top) {
                        top = rect.top;
                    }
                    if (rect.right > right) {
                        right = rect.right;
                    }
                    if (rect.bottom > bottom) {
                        bottom = rect.bottom;
                    }
                }
            }
        }
        // The results go into the selection fields, which the scroll check in the click handler,
        // showPrevious and showNext reads right after this call.
        selectionLeft = left;
        selectionTop = top;
        selectionRight = right;
        selectionBottom = bottom;
    }


    private class ContentHolder {
        public TextView contentText;
    }

    private class TagHolder {
        public TextView pageText;
        public TextView countText;
    }

    /**
     * Installs the callback and hands it the row click handler. This must run before startSearch,
     * which reads the callback.
     */
    public void setCallback(SearchCallback callback) {
        this.callback = callback;
        this.callback.setItemClickListener(itemClickListener);
    }

    // implemented by subclasses
    public abstract void prepareSelection();

    /**
     * Called from the constructor with the panel's adapter, so a subclass can attach it to its
     * list view.
     */
    public abstract void bindAdapter(BaseAdapter adapter);

    /**
     * Returns the area of the document container that is visible on screen, in global coordinates.
     * Its width and height are the limits used for the scroll check.
     */
    private Rect getVisibleRect() {
        Rect rect = new Rect();
        documentView.getContainer().getGlobalVisibleRect(rect);
        return rect;
    }

    /**
     * Supplied by the host. It owns the search id, reports when the search has finished, and draws
     * highlights and counts for the panel.
     */
    public interface SearchCallback {
        void onResultCountChanged(int count);

        void highlightRects(int pageIndex, List<RectF> rectFs);

        void setItemClickListener(AdapterView.OnItemClickListener listener);

        /**
         * Checked after each page; returning true stops the page-by-page recursion.
         */
        boolean isSearchFinished();

        /**
         * Called once the last page has been searched, with that page and the total hit count; its
         * return value is not used here.
         */
        boolean isPageVisible(int pageIndex, int searchResultCount);

        long getSearchId();

        void refreshView();
    }
}
