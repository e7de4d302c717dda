/*
 * Keeps the grid's items in one list and registers each item with the stable-id map from
 * AbstractDynamicGridAdapter before adding it, so ids and entries stay in step. Every public
 * mutation ends with notifyDataSetChanged. The column count is stored here and reported through
 * getColumnCount, and reordering moves entries in the same list through DynamicGridUtils.reorder.
 */
package com.ralderia.home.photo2pdf.editpdf;

import android.content.Context;
import android.content.res.Resources;

import com.ralderia.home.photo2pdf.browser.AddDocumentPage;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDynamicGridAdapterForCount extends AbstractDynamicGridAdapter {
    private Context mContext;
    private ArrayList<Object> mItems = new ArrayList<Object>();
    private int mColumnCount;
    
    /**
     * This field is public and static, so one list is shared by every adapter instance; in this
     * document only getItem(int, int) reads it.
     */
    public static ArrayList<Object> mGetItems = new ArrayList<>();
    
    protected BaseDynamicGridAdapterForCount(Context context, int columnCount) {
        mContext = context;
        mColumnCount = columnCount;
    }
    
    public BaseDynamicGridAdapterForCount(Context context, List<?> items,
            int columnCount) {
        mContext = context;
        mColumnCount = columnCount;
        init(items);
    }
    
    private void init(List<?> items) {
        addAllStableId(items);
        mItems.addAll(items);
    }
    
    private void addAddDocument() {
        Resources resources = mContext.getResources();
        AddDocumentPage addDocumentPage = new AddDocumentPage(resources);
        addStableId(addDocumentPage);
        mItems.add(addDocumentPage);
    }
    
    /**
     * clear already notifies, so set fires two notifications: one for the empty list and one after
     * refilling.
     */
    public void set(List<?> items) {
        clear();
        init(items);
        notifyDataSetChanged();
    }
    
    public void clear() {
        clearStableIdMap();
        mItems.clear();
        notifyDataSetChanged();
    }
    
    public void add(Object item) {
        addStableId(item);
        int position = mItems.size();
        mItems.add(position, item);
        notifyDataSetChanged();
    }
    
    public void add(int position, Object item) {
        addStableId(item);
        mItems.add(position, item);
        notifyDataSetChanged();
    }
    
    /**
     * Inserts the items in order just before the current last element, so that element stays at the
     * end. An empty list simply receives the items in order.
     */
    public void add(List<?> items) {
        addAllStableId(items);
        // With three items the insertion point is 2, so adding [X, Y] to [A, B, Z] gives [A, B, X,
        // Y, Z]; an empty list gives max(-1, 0) = 0.
        int position = Math.max(mItems.size() - 1, 0);
        for (Object item : items) {
            mItems.add(position++, item);
        }
        notifyDataSetChanged();
    }
    
    public void remove(Object item) {
        remove(item, 0);
    }

    public void remove(Object item, int Num) {
        // ArrayList.remove(Object) drops only the first equal element and does nothing if the item
        // is absent; removeStableID is then called for the item.
        mItems.remove(item);
        removeStableID(item);
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        return mItems.size();
    }
    
    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    public Object getItem(int position, int Num){
        // Reads the shared static mGetItems, not this adapter's own items, so the position refers
        // to whatever was stored in that list.
        return mGetItems.get(position);
    }
    
    @Override
    public boolean canReorder(int position) {
        return true;
    }
    
    @Override
    public int getColumnCount() {
        return mColumnCount;
    }
    
    public void setColumnCount(int columnCount) {
        mColumnCount = columnCount;
        notifyDataSetChanged();
    }
    
    @Override
    public void reorderItems(int originalPosition, int newPosition) {
        // A target position at or beyond the item count is ignored, and the list and view stay as
        // they were.
        if (newPosition < getCount()) {
            DynamicGridUtils.reorder(mItems, originalPosition, newPosition);
            notifyDataSetChanged();
        }
    }
    
    public List<Object> getItems() {
        return mItems;
    }
    
    protected Context getContext() {
        return mContext;
    }
}
