/*
 * A ListView that passes its size changes to its thumbnail adapter so the grid is recomputed.
 */
package com.ralderia.doc.task;

import android.content.Context;
import android.widget.ListView;

public class PageListView extends ListView {
    public interface PageListener {
        void onPageSelected(int index);
    }

    protected PageListener listener;

    protected PageListView(Context context) {
        super(context);
    }

    public void setListener(PageListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The adapter must be set, and must be a PageThumbnailAdapter, before the first size
        // change, or this cast fails.
        PageThumbnailAdapter adapter = (PageThumbnailAdapter) this.getAdapter();
        adapter.setViewWidth(w, h);
        adapter.notifyDataSetChanged();
    }

}
