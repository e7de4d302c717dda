/*
 * Shows a tree of document items one level at a time in a list, fetching each item's children on
 * demand through the document manager. The constructor asks for the root's children. Tapping a row
 * either scrolls the document view to that item's page or opens the item's children, and the back
 * button returns to the level above. Loaded items live in outlineList, with a parallel parentItems
 * list, while currentLevel and parentIndex record where the user is in the tree. Load results
 * arrive in an event callback, which refills visibleItems, calls showItems and posts a message so
 * that updateListState and notifyDataSetChanged run on the handler's thread.
 */
package com.ralderia.read.panel.officedoc;

import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppResource;
import com.ralderia.doc.DocView;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;

// Shows office document items in a list; subclasses supply the list view.
public abstract class RD_OfficeDocSupport {
    /**
     * One node of the item tree: the title, the target page and the x/y position passed to
     * scrollToPage, the depth level, and the children list, which is filled after the item's first
     * expansion.
     */
    public static class OfficeDocItem {
        // outline item data
        public String mTitle;
        public int mPageIndex;
        public float mX;
        public float mY;
        public ArrayList<RectF> mRects;
        public int mLevel;
        public boolean mHaveChild;
        public ArrayList<OfficeDocItem> mChildren;
        public boolean mIsExpanded;
        public long mNdkAddr;

        /**
         * An empty node used as the hidden root: level -1, page index 0, and marked as having
         * children so that loading can start from it.
         */
        public OfficeDocItem() {
            mTitle = null;
            mPageIndex = 0;
            mX = 0.0f;
            mY = 0.0f;
            mRects = new ArrayList<RectF>();
            mLevel = -1;
            mHaveChild = true;
            mChildren = new ArrayList<OfficeDocItem>();
            mIsExpanded = false;
            mNdkAddr = 0;
        }

        /**
         * Children and rects start as empty lists and mIsExpanded starts false, so the first
         * expandItem call on the item always triggers a load.
         */
        public OfficeDocItem(String title, int pageIndex, float x, float y,
                             int level, boolean haveChild, long ndkAddr) {
            mTitle = title;
            mPageIndex = pageIndex;
            mX = x;
            mY = y;
            mRects = new ArrayList<RectF>();
            mLevel = level;
            mHaveChild = haveChild;
            mChildren = new ArrayList<OfficeDocItem>();
            mIsExpanded = false;
            mNdkAddr = ndkAddr;
        }

        public boolean haveChild() {
            return mHaveChild;
        }
    }

    private class MessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Message 100 is posted from the load callback, and arg1 carries the mode chosen
            // there. currentLevel is read when the message is handled, not when it is sent.
            if (msg.what == 100) {
                updateListState(currentLevel, msg.arg1);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Caches the row's child views in the row's tag, so that recycled rows skip the findViewById
     * lookups.
     */
    class ViewHolder {

        LinearLayout moreLayout;

        TextView title = null;

        ImageView moreIcon = null;

    }

    private Context context;

    private DocView docView;

    /**
     * Created with the no-argument constructor, so it delivers messages on the looper of the
     * thread that built this object.
     */
    private MessageHandler handler;

    private ImageView backButton;

    // State passed to updateListState: 1 while loading, 2 after the first load, 0 after later loads
    private int mode = 0;

    /**
     * Never added to outlineList itself, so indexOf(rootItem) returns -1. The back button relies
     * on this to set parentIndex to -1 once the top level is shown again.
     */
    private OfficeDocItem rootItem = new OfficeDocItem();

    // All items loaded so far
    private ArrayList<OfficeDocItem> outlineList =
            new ArrayList<OfficeDocItem>();

    /**
     * Holds the rows the adapter currently shows. Its contents are replaced on every level change.
     */
    private ArrayList<OfficeDocItem> visibleItems =
            new ArrayList<OfficeDocItem>();

    private ItemAdapter adapter;

    /**
     * The depth being shown. It is set to the opened item's level plus one, and lowered by one on
     * back.
     */
    private int currentLevel = 0;

    // Parent of each entry in outlineList, at the same index.
    private ArrayList<OfficeDocItem> parentItems =
            new ArrayList<OfficeDocItem>();

    /**
     * Index in outlineList of the most recently opened item, or -1 at the top level.
     */
    private int parentIndex = -1;

    public RD_OfficeDocSupport(Context context, DocView docView, ImageView backButton) {
        super();

        this.context = context;
        this.docView = docView;
        this.backButton = backButton;

        handler = new MessageHandler();
        adapter = new ItemAdapter();

        // Mode 1 is the loading state, so the subclass can show it before any data arrives.
        mode = 1;

        updateListState(currentLevel, mode);
        setAdapter(adapter);

        // The root's children arrive asynchronously in loadOfficeDocInfo's callback, which takes
        // the first-load branch because outlineList is still empty.
        loadItem(rootItem);

        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Example: open top-level item A at index 0, which sets currentLevel to 1 and
                // parentIndex to 0. Back then sets currentLevel to 0 and shows
                // parentItems[0].mChildren, the root's children, which are A and its siblings.
                --currentLevel;

                visibleItems.clear();
                // parentItems at parentIndex is the parent of the opened item, so its children are
                // the level the user came from.
                visibleItems.addAll(parentItems.get(parentIndex).mChildren);
                showItems(visibleItems);

                updateListState(currentLevel, 0);
                adapter.notifyDataSetChanged();

                // Moves parentIndex up one step by looking up the parent of the first row now
                // shown. For top-level rows that parent is rootItem, which gives -1.
                parentIndex = outlineList.indexOf(parentItems.get(
                        outlineList.indexOf(visibleItems.get(0))));

            }
        });
    }

    public int getMode() {
        return mode;
    }

    /**
     * Overwrites the mode value with the given state as is.
     */
    public void setMode(int backboxState) {
        mode = backboxState;
    }
    
    /**
     * Called with the current depth and a mode: 1 while loading, 2 after the first load, 0 after a
     * later load or a cached expand.
     */
    public abstract void updateListState(int level, int mode);

    public abstract void setAdapter(BaseAdapter adapter);

    public abstract void showItems(ArrayList<OfficeDocItem> visibleItems);

    /**
     * Binds visibleItems to rows and sends row taps to either the jump path or the expand path.
     */
    private class ItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (null != visibleItems) {
                return visibleItems.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            return visibleItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A new row gets the pad or phone item height and margins chosen by the display type. A
         * recycled row keeps its setup and only rebinds its data.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder vh;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        AppResource.resolveResourceId(AppResource.R2.layout, "rv_panel_outline_item", R.layout._30500_rv_panel_outline_item),
                        null, false);
                vh = new ViewHolder();
                vh.title = (TextView) convertView.findViewById(
                        AppResource.resolveResourceId(AppResource.R2.id, "sd_outline_chapter", R.id.sd_outline_chapter));
                vh.moreIcon = (ImageView) convertView.findViewById(
                        AppResource.resolveResourceId(AppResource.R2.id, "sd_outline_more", R.id.sd_outline_more));
                vh.moreLayout = (LinearLayout) convertView.findViewById(
                        AppResource.resolveResourceId(AppResource.R2.id, "sd_outline_layout_more", R.id.sd_outline_layout_more));

                if (AppCore.getInstance().getDisplay().isPad()) {
                    convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) context
                            .getResources().getDimension(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_list_item_height_1l_pad", R.dimen.ux_list_item_height_1l_pad))));
                    
                    int padding = (int) context.getResources().getDimension(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_pad", R.dimen.ux_horz_left_margin_pad));
                    convertView.setPadding(padding, 0, 0, 0);
                    
                    padding = (int) context.getResources().getDimension(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_right_margin_pad", R.dimen.ux_horz_right_margin_pad));
                    vh.moreIcon.setPadding(vh.moreIcon.getPaddingLeft(), vh.moreIcon.getPaddingTop(), padding, vh.moreIcon.getPaddingBottom());
                } else {
                    convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) context
                            .getResources().getDimension(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_list_item_height_1l_phone", R.dimen.ux_list_item_height_1l_phone))));
                    
                    int padding = (int) context.getResources().getDimension(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_phone", R.dimen.ux_horz_left_margin_phone));
                    convertView.setPadding(padding, 0, 0, 0);
                    
                    padding = (int) context.getResources().getDimension(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_right_margin_phone", R.dimen.ux_horz_right_margin_phone));
                    vh.moreIcon.setPadding(vh.moreIcon.getPaddingLeft(), vh.moreIcon.getPaddingTop(), padding, vh.moreIcon.getPaddingBottom());
                }

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // Uses INVISIBLE rather than GONE, so the icon keeps its space and titles stay aligned
            // on rows without children.
            vh.moreIcon.setVisibility(visibleItems.get(position).haveChild() ? View.VISIBLE : View.INVISIBLE);
            vh.title.setText(visibleItems.get(position).mTitle);

            // The listeners are set again on every bind because a recycled row must capture its
            // new position.
            vh.moreIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    expandItem(position);
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isExpandable(position)) { // item has a target page: jump to it
                        jumpToPage(position);
                    } else { // normal item
                        expandItem(position);
                    }
                }
            });

            return convertView;
        }

        /**
         * Returns true when the item has a non-negative page index. For example, an item with page
         * index 3 jumps, while one with page index -1 expands.
         */
        private boolean isExpandable(int position) {
            OfficeDocItem item = visibleItems.get(position);
            if (item.mPageIndex >= 0) {
                return true;
            }
            return false;
        }

        /**
         * Logs the item's stored rects and then scrolls to the page at the item's x/y. The rects
         * themselves are not passed on.
         */
        private void jumpToPage(int position) {
            AppLog.info("==/RD_OutlineSupport",
                    "jumpToPage pageindex=" + visibleItems.get(position).mPageIndex);

            OfficeDocItem docItem = visibleItems.get(position);
            AppLog.info("==/RD_OutlineSupport", "jumpToPage rect count="
                    + docItem.mRects.size());
            for (int i = 0; i < docItem.mRects.size(); i++) {
                AppLog.info(
                        "==/RD_OutlineSupport",
                        "jumpToPage index=" + i + ", rect="
                                + docItem.mRects.get(i));
            }
            docView.scrollToPage(visibleItems.get(position).mPageIndex,
                    visibleItems.get(position).mX, visibleItems.get(position).mY, true);

            // Closes the panel after navigating so the document is visible.
            AppCore.getInstance().getReadModule().getMainFrame().hidePanel();
        }

        private void expandItem(int position) {
            AppLog.info("==/RD_OutlineSupport",
                    "expandItem");
            OfficeDocItem parentItem = visibleItems.get(position);
            // Items one level below the tapped item are shown next.
            currentLevel = parentItem.mLevel + 1;

            // OfficeDocItem does not override equals, so this finds the item by identity.
            parentIndex = outlineList.indexOf(parentItem);

            boolean isExpanded = outlineList.get(parentIndex).mIsExpanded;

            if (isExpanded == false) { // not expanded, need to load data
                OfficeDocItem officeDocItem = outlineList.get(parentIndex);
                // Marked as expanded before the load returns, so a second tap on the item takes
                // the cached branch below.
                officeDocItem.mIsExpanded = !isExpanded;
                visibleItems.clear();
                notifyDataSetChanged();

                // The list is cleared and left empty until the callback appends the loaded
                // children, which then become the only rows shown.
                mode = 1;
                reloadItem(parentItem);
            } else {
                // The children are already in memory, so no event is sent and the state update
                // happens directly.
                visibleItems.clear();
                visibleItems.addAll(parentItem.mChildren);
                showItems(visibleItems);

                updateListState(currentLevel, 0);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Sends an event that carries the parent in data slot 1 and reads the item back from slot 1 in
     * the callback, then uses that item's mChildren as the loaded level.
     */
    private void loadOfficeDocInfo(OfficeDocItem parentItem) {
        AppLog.info("==/RD_OutlineSupport", "getOfficeDocInfo begin");

        DM_Event evt = new DM_Event();
        // A page index of -1 means the request is not tied to any page.
        evt.mPageIndex = -1;
        evt.mType = 1;
        evt.mDatas.setValue(1, parentItem);

        AppCore.getInstance().getReadModule().getDocManager().sendEvent(
                1, "OfficeDocTool", evt, docView.getDocument(), new DM_Event.EventCallback() {
                    @Override
                    public void onEvent(DM_Event event, boolean success, int pageIndex, DM_Page pdfPage) {
                        AppLog.info("==/RD_OutlineSupport", "getOfficeDocInfo"
                                + ".DM_Event.ICallback.result success=" + success);

                        // The item returned in slot 1 is treated as the parent whose mChildren are
                        // now filled.
                        OfficeDocItem item = (OfficeDocItem) event.mDatas.getValue(1);

                        int size = outlineList.size();
                        if (size == 0) { // First loading
                            // Adds one parentItems entry per child, so the two lists stay
                            // index-aligned.
                            outlineList.addAll(item.mChildren);
                            for (int i = 0; i < item.mChildren.size(); i++) {
                                parentItems.add(item);
                            }

                            visibleItems.clear();
                            visibleItems.addAll(outlineList);
                            mode = 2;

                            showItems(visibleItems);

                            // Posting message 100 means the list state and the refresh happen on
                            // the handler's thread, not inside the callback.
                            if (adapter != null) {
                                Message msg = new Message();
                                msg.arg1 = mode;
                                msg.what = 100;
                                handler.sendMessage(msg);
                            }
                            AppLog.info("==/RD_OutlineSupport", "mOutlineList.size():" + outlineList.size());

                        } else { // not first loading
                            // Returns without changes if the returned item is not in outlineList,
                            // so the list stays empty in that case.
                            int index = outlineList.indexOf(item);
                            if (index < 0) {
                                return;
                            }
                            // Inserts the children right after their parent, with matching
                            // parentItems entries. Example: [A, B] with parents [root, root]
                            // becomes [A, a1, a2, B] with parents [root, A, A, root].
                            outlineList.addAll(index + 1, item.mChildren);
                            for (int i = 0; i < item.mChildren.size(); i++) {
                                parentItems.add(index + 1 + i, item);
                            }

                            // visibleItems was cleared in expandItem, so after this step it holds
                            // only the new children.
                            visibleItems.addAll(item.mChildren);
                            mode = 0;
                            showItems(visibleItems);

                            if (adapter != null) {
                                Message msg = new Message();
                                msg.arg1 = mode;
                                msg.what = 100;
                                handler.sendMessage(msg);
                            }
                        }
                    }
                });
    }

    private void loadItem(OfficeDocItem parentItem) {
        loadOfficeDocInfo(parentItem);
    }

    /**
     * Performs the same load as loadItem, also used for items opened after the first load.
     */
    private void reloadItem(OfficeDocItem parentItem) {
        loadItem(parentItem);
    }
}
