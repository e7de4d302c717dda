/*
 * PopupWindow that lists string-resource items through an inner adapter, with an optional header
 * and one checked item marked by an icon. Items are added by string id, and setCheckedItem clears
 * every other mark before refreshing the list. SortPopupMenu holds a fixed three-entry sort list
 * under a visible header. MorePopupMenu rebuilds its entries from the current path on each
 * updateItems call. Both subclasses shift the drop-down horizontally by the display's popup
 * offset.
 */
package com.ralderia.home.cloud;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;

import com.ralderia.app.AppCore;
import com.ralderia.home.view.HM_ViewHolder;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;
import java.util.List;

public class PopupMenu extends PopupWindow {
    /**
     * title is a string resource id, and icon is a drawable id shown only while checked is true.
     */
    static class PopupMenuItem {
        int title;
        int icon;
        boolean checked;
    }

    protected Context context;
    protected HM_ViewHolder.PopupView view;
    protected int paddingLeft;
    /**
     * The adapter reads this list directly on each getCount and getView call, so the list content
     * follows it.
     */
    protected final List<PopupMenuItem> items = new ArrayList<PopupMenuItem>(5);
    protected BaseAdapter adapter = new BaseAdapter() {
        @Override
        public Object getItem(int position) {
            return getMenuItem(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public PopupMenuItem getMenuItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is the title's string resource id, so listeners can tell entries apart
            // by resource instead of position.
            return getMenuItem(position).title;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PopupMenuItem item = getMenuItem(position);
            // A new row view is built on every call and convertView is ignored.
            HM_ViewHolder.PopupItem itemView = new HM_ViewHolder.PopupItem(context);
            itemView.getTextView().setText(item.title);

            if (item.checked) {
                itemView.getImageView().setVisibility(View.VISIBLE);
                itemView.getImageView().setImageResource(item.icon);
            }else {
                itemView.getImageView().setVisibility(View.GONE);
            }
            // paddingLeft is read at bind time, so a value that a subclass constructor assigns
            // after super() still applies.
            itemView.setPaddingLeft(paddingLeft);

            return itemView;
        }
    };

    public PopupMenu(Context context, boolean hasHeader) {
        super(context);
        ((PopupWindow)this).setAnimationStyle(R.style.hm_popup_animator);
        this.context = context;
        setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view = new HM_ViewHolder.PopupView(context, hasHeader);
        setContentView(view);
        setFocusable(true);

        // Default 10 dp indent; SortPopupMenu replaces it with the platform margin dimension.
        paddingLeft = AppCore.getInstance().getDisplay().toPx(10);

        view.getListView().setAdapter(adapter);
    }

    public void setOnItemClickListener2(AdapterView.OnItemClickListener listener) {
        view.getListView().setOnItemClickListener(listener);
    }

    public void addItem(int stringId) {
        PopupMenuItem item = new PopupMenuItem();
        item.title = stringId;
        items.add(item);
    }

    /**
     * An out-of-range position changes nothing. For example, setCheckedItem(1, img) on three items
     * unchecks items 0 and 2, checks item 1 and refreshes the list.
     */
    public void setCheckedItem(int position, int checkedImg) {
        if (position < 0 || position >= items.size())
            return;

        for (PopupMenuItem item : items) {
            item.checked = false;
        }

        PopupMenuItem item = items.get(position);
        item.checked = true;
        item.icon = checkedImg;

        adapter.notifyDataSetChanged();
    }

    static class SortPopupMenu extends PopupMenu {
        public SortPopupMenu(Context context) {
            // Passes true so the header view exists, then shows it with the sort title.
            super(context, true);
            view.getTextView().setVisibility(View.VISIBLE);
            view.getTextView().setText(R.string.fm_menu_sort);

            addItem(R.string.hm_sort_date);
            addItem(R.string.hm_sort_name);
            addItem(R.string.hm_sort_size);

            Drawable drawable = context.getResources().getDrawable(R.drawable._9_30500_hm_popup_bg_);
            setBackgroundDrawable(drawable);
            if(AppCore.getInstance().getDisplay().isPad())
                paddingLeft = (int) (AppCore.getInstance().getAppContext().getResources().getDimension(R.dimen.ux_horz_left_margin_pad));
            else
                paddingLeft = (int) (AppCore.getInstance().getAppContext().getResources().getDimension(R.dimen.ux_horz_left_margin_phone));
            // Overrides the wrap-content mode set by the base constructor, so the sort menu spans
            // the full width.
            setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        @Override
        public void showAsDropDown(View anchor) {
            super.showAsDropDown(anchor, AppCore.getInstance().getDisplay().getPopupOffset(), 0);
        }
    }

    static class MorePopupMenu extends PopupMenu {
        public MorePopupMenu(Context context) {
            super(context, false);

            view.getTextView().setVisibility(View.GONE);
        }

        @Override
        public void showAsDropDown(View anchor) {
            super.showAsDropDown(anchor, AppCore.getInstance().getDisplay().getPopupOffset(), 0);
        }
        
        /**
         * Clears first, so repeated calls replace the entries instead of appending. A path equal
         * to "Zaltero Drive", ignoring case, gets five entries. An empty path gets upload, new
         * folder and multiselect. Any other path gets upload, sync, new folder and sort. All three
         * cases set the same background.
         */
        public void updateItems(String currentPath){
            items.clear();
            if(!currentPath.equalsIgnoreCase("Zaltero Drive")){
                if(!currentPath.equalsIgnoreCase("")){
                    addItem(R.string.cloud_toolbar_more_upload);
                    addItem(R.string.cloud_toolbar_more_sync);
                    addItem(R.string.fm_new_folder);
                    addItem(R.string.fm_menu_sort);
                    this.setBackgroundDrawable(AppCore.getInstance().getAppContext().getResources().getDrawable(R.drawable._9_30500_hm_popup_bg));
                }else{
                    addItem(R.string.cloud_toolbar_more_upload);
                    addItem(R.string.fm_new_folder);
                    addItem(R.string.fx_string_topbar_multiselect);
                    this.setBackgroundDrawable(AppCore.getInstance().getAppContext().getResources().getDrawable(R.drawable._9_30500_hm_popup_bg));
                }
            }else {
                addItem(R.string.cloud_toolbar_more_upload);
                addItem(R.string.fm_new_folder);
                addItem(R.string.cloud_toolbar_more_sync);
                addItem(R.string.fm_search);
                addItem(R.string.fm_menu_sort);
                this.setBackgroundDrawable(AppCore.getInstance().getAppContext().getResources().getDrawable(R.drawable._9_30500_hm_popup_bg));
            }
        }
    }
}
