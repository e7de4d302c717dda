/*
 * Flattens a SectionList into one list in which every section contributes a title row followed by
 * its document rows, so the count is documents plus sections. Each position mapping is recomputed
 * by walking the section sizes on every call. Document rows are BrowserViewPager rows backed by a
 * two-page ViewPagerAdapter. Its rename and delete callbacks, plus the row click, go to a
 * RenameDocument shared by all rows, to DocumentManager, or to the subclass's openDocument. add
 * and remove update the SectionList and then notify the list.
 */
package com.ralderia.home.photo2pdf.browser;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.ralderia.home.photo2pdf.views.BrowserItemView;
import com.ralderia.home.photo2pdf.views.BrowserViewPager;
import com.pellenia.android.appframework.Document;
import com.pellenia.android.appframework.DocumentManager;
import com.readdle.PDFExpert5.R;

/**
 * The SectionListAdapter takes a SectionList as input and presents it
 * as a single list of two view types: a title row for each section,
 * followed by one item row per document in that section.
 *
 */
public abstract class SectionListAdapter extends BaseAdapter {

    protected static final String TAG = "SectionListAdapter";

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_TITLE = 1;

    private Context mContext;
    private SectionList mSections;

    private RenameDocument renameDocument;

    public SectionListAdapter(Context ctx, SectionList sections) {
        mContext = ctx;
        mSections = sections;
        renameDocument = new RenameDocument();
    }

    void setSectionList(SectionList sections) {
        mSections = sections;
    }

    @Override
    public int getCount() {
        return mSections.documentCount() + mSections.sectionCount();
    }

    @Override
    public Document getItem(int position) {
        if (getItemViewType(position) == TYPE_ITEM) {
            // With section sizes [2,0,1], position 5 maps to section 2, document 0.
            Document document = mSections.getDocument(sectionIndex(position), documentIndex(position));
            Log.d(TAG, "document: " + document.getDocumentName());
            return document;
        }

        Log.d(TAG, "No document for position=" + position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == TYPE_ITEM) {
            return getItemView(position, convertView, parent);
        }
        return getSectionTitleView(position, convertView, parent);
    }

    private View getItemView(int position, View convertView, ViewGroup parent) {
        View view;
        final ViewHolder viewHolder;
        // The parent is passed on every call so the shared RenameDocument uses the current list.
        // This assumes the parent is a ListView.
        renameDocument.setListView((ListView)parent);

        Document document = getItem(position);

        if (convertView == null)
        {

            viewHolder = new ViewHolder();
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout._60000_photo2pdf_fragment_browser_viewpager, null);

            BrowserViewPager v = view.findViewById(R.id.viewpager);

            // A new pager adapter is created only for freshly inflated rows.
            v.setAdapter(new ViewPagerAdapter(document) {
                @Override
                protected void rename() {
                    BrowserViewPager v = viewHolder.view.findViewById(R.id.viewpager);
                    v.setCurrentItem(0);
                    // The callback reads the document from the pager's first child instead of the
                    // captured one, so a reused row acts on the document it currently shows.
                    BrowserItemView div = (BrowserItemView)v.getChildAt(0);
                    Document document = div.getDocument();

                    renameDocument.setDocument(document);
                    renameDocument.startEditing(v);
                }

                @Override
                protected void delete() {
                    BrowserViewPager v = viewHolder.view.findViewById(R.id.viewpager);
                    v.setCurrentItem(0);
                    BrowserItemView div = (BrowserItemView)v.getChildAt(0);
                    Document document = div.getDocument();

                    DocumentManager.get().deleteDocument(document);
                }
            });
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BrowserViewPager view = viewHolder.view.findViewById(R.id.viewpager);
                    view.setCurrentItem(0);
                    BrowserItemView div = (BrowserItemView)view.getChildAt(0);
                    Document document = div.getDocument();

                    // A click while a rename is in progress only ends the rename; it does not open
                    // the document.
                    if (renameDocument.isEditingMode()) {
                        renameDocument.stopEditing();
                    } else {
                        openDocument(document);
                    }
                }
            });
        } else {
            // A reused row keeps its pager adapter, so its first child is updated directly with
            // the document for this position.
            viewHolder = (ViewHolder) convertView.getTag();
            view = convertView;
            ((BrowserItemView)(((BrowserViewPager) view.findViewById(R.id.viewpager)).getChildAt(0))).setItem(document);
        }

        viewHolder.row = position;
        viewHolder.view = view;
        viewHolder.documentName = document.getDocumentName();
        view.setTag(viewHolder);

        return view;
    }

    private View getSectionTitleView(int position, View convertView, ViewGroup parent) {
        View view = null;
        int i = sectionIndex(position);

        // Empty sections get a freshly inflated placeholder on every call instead of reusing
        // convertView.
        if (mSections.documentCountForSection(i) == 0) {
            // Empty sections get an invisible placeholder view instead of a header
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout._60000_photo2pdf_fragment_browser_invisible_category, null);
        }
        else {
            BrowserSectionHeaderView sectionHeaderView;
            // convertView is reused only when it is already a header view.
            if (convertView instanceof  BrowserSectionHeaderView)
                sectionHeaderView = (BrowserSectionHeaderView)convertView;
            else
                sectionHeaderView = new BrowserSectionHeaderView(mContext);

            sectionHeaderView.setTitle(mSections.sectionTitle(i));
            view = sectionHeaderView;
        }

        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {

        int i = 0;
        int offset = 0;
        while (i < mSections.sectionCount()) {
            // Title rows sit at offsets 0, then each previous offset plus that section's size plus
            // one. With sizes [2,0,1], titles fall at 0, 3 and 4, and every other position is an
            // item.
            if (position == offset) return TYPE_TITLE;

            offset += mSections.documentCountForSection(i) + 1;
            i++;
        }
        return TYPE_ITEM;
    }

    @Override
    public boolean isEnabled(int position) {
        // Title rows cannot be clicked or selected, which is why areAllItemsEnabled returns false.
        return (getItemViewType(position) == TYPE_ITEM);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    protected abstract void openDocument(Document document);

    private int sectionIndex(int position) {
        // Stays -1 when the position lies past the last row.
        int section = -1;
        int offset = 0;

        for (int i = 0; i < mSections.sectionCount(); ++i) {
            offset += mSections.documentCountForSection(i) + 1;
            if (offset > position) {
                section = i;
                break;
            }
        }
        return section;
    }

    private int documentIndex(int position) {
        int index = -1;
        int n = 0;

        // The position is reduced by each section's size plus one until it falls inside a section.
        // With sizes [2,0,1] and position 5, this gives 5, then 2, then 1; 1 minus 2 is below
        // zero, so the index is 1 minus 1, which is 0.
        while (position >= 0) {
            int next = position - (mSections.documentCountForSection(n++) + 1);
            if (next < 0) {
                // skip the section's title row
                index = position - 1;
                break;
            }
            position = next;
        }

        return index;
    }

    public void add(Document document) {
        mSections.add(document);
        notifyDataSetChanged();
    }

    public void remove(Document document) {
        mSections.remove(document);
        notifyDataSetChanged();
    }

    /**
     * Stored as the row's tag; it records the row position, its view and the document name from
     * the latest bind.
     */
    public static class ViewHolder {
        public int row;
        public View view;
        public String documentName;
    }
}
