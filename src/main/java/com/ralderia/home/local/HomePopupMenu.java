/*
 * Builds the home screen's popup menus on a PopupWindow whose content is an
 * HM_ViewHolder.PopupView holding a list. Each menu is a list of MenuItem records that subclasses
 * fill through the add methods. The shared adapter turns each record into a row with its title, an
 * optional icon, a badge, an optional text color and its enabled state. Subclasses clear and
 * rebuild items, then call notifyDataSetChanged so the list redraws; selectItem and setItemEnabled
 * change records in place. Clicks reach the listener given to setItemClickListener, with the row's
 * title resource id as the item id.
 */
package com.ralderia.home.local;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;

import com.ralderia.app.AppCore;
import com.ralderia.home.view.HM_ViewHolder;
import com.readdle.PDFExpert5.R;
import com.sohu.snsbridge.StringUtil2;

import java.util.ArrayList;
import java.util.List;

/**
 * HomeModule 弹出菜单
 */
public class HomePopupMenu extends PopupWindow {
    /**
     * Rows in display order; positions passed to selectItem and the click listener index into this
     * list.
     */
    protected final List<MenuItem> items = new ArrayList<MenuItem>(3);
    protected HM_ViewHolder.PopupView popupView;
    protected Context context;
    /**
     * Left padding for every row, 10 dp converted to pixels by default; SortPopupMenu and
     * QuickGuidePopupMenu replace it with a dimension resource in their constructors.
     */
    protected int leftPadding = AppCore.getInstance().getDisplay().dpToPx(10f);

    public HomePopupMenu(Context context, boolean hasGo) {
        super(context);
        setAnimationStyle(R.style.hm_popup_animator);
        this.context = context;
        // Width and height wrap the content by default; SortPopupMenu and QuickGuidePopupMenu
        // widen to MATCH_PARENT.
        setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.popupView = new HM_ViewHolder.PopupView(context, hasGo);

        setContentView(this.popupView);
        // Focusable, so the popup window receives input focus while shown.
        setFocusable(true);
        // adapter is already set here even though it is declared further down, because instance
        // field initializers run right after super(context) and before the rest of this
        // constructor.
        popupView.getListView().setAdapter(adapter);
    }

    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        popupView.getListView().setOnItemClickListener(listener);
    }

    /**
     * Plain row with a title only, enabled. With showBadge and showIcon left false, the badge
     * image is INVISIBLE and the icon is GONE.
     */
    protected void addItem(int titleId) {
        MenuItem popupMenuItem = new MenuItem();
        popupMenuItem.titleResId = titleId;
        popupMenuItem.enabled = true;
        items.add(popupMenuItem);
    }

    /**
     * The second argument goes into iconResId and showIcon is set, so the drawable appears in the
     * icon slot, not the badge slot.
     */
    protected void addIconItem(int title, int badge) {
        MenuItem popupMenuItem = new MenuItem();
        popupMenuItem.titleResId = title;
        popupMenuItem.iconResId = badge;
        popupMenuItem.showIcon = true;
        popupMenuItem.enabled = true;
        items.add(popupMenuItem);
    }

    /**
     * fillBadge controls the badge image and selected controls the icon; every caller in this code
     * passes -1 as iconId and false as selected.
     */
    protected void addFlaggedItem(int titleId, int badgeId, boolean fillBadge, int iconId, boolean selected) {
        MenuItem popupMenuItem = new MenuItem();
        popupMenuItem.titleResId = titleId;
        popupMenuItem.badgeResId = badgeId;
        popupMenuItem.iconResId = iconId;
        popupMenuItem.showIcon = selected;
        popupMenuItem.showBadge = fillBadge;
        popupMenuItem.enabled = true;
        items.add(popupMenuItem);
    }

    /**
     * Same as addFlaggedItem, plus colorResId, a color state list resource applied to the title
     * text.
     */
    protected void addColoredItem(int titleId, int badgeId, boolean fillBadge, int iconId, boolean selected ,int colorId) {
        MenuItem popupMenuItem = new MenuItem();
        popupMenuItem.titleResId = titleId;
        popupMenuItem.badgeResId = badgeId;
        popupMenuItem.iconResId = iconId;
        popupMenuItem.showIcon = selected;
        popupMenuItem.showBadge = fillBadge;
        popupMenuItem.enabled = true;
        popupMenuItem.colorResId = colorId;
        items.add(popupMenuItem);
    }

    /**
     * Matches by title resource id, so every row sharing that title changes. The adapter is not
     * notified here, so the change appears when the list next rebuilds its rows.
     */
    protected void setItemEnabled(int titleId, boolean enabled) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).titleResId == titleId) {
                items.get(i).enabled = enabled;
            }
        }
    }

    /**
     * Out-of-range positions are ignored. Every other row loses its icon, so at most one row shows
     * an icon afterwards; for example, selectItem(1, id) on the three sort rows marks only the
     * name row.
     */
    public void selectItem(int position, int iconResId) {
        if ((position < 0) || (position >= items.size())) {
            return;
        }
        for (MenuItem item : items) {
            item.showIcon = false;
        }
        MenuItem item = items.get(position);
        item.showIcon = true;
        item.iconResId = iconResId;
        adapter.notifyDataSetChanged();
    }

    protected BaseAdapter adapter = new BaseAdapter() {
        @Override
        public long getItemId(int position) {
            // Item ids are title string resource ids, so the click listener can tell rows apart
            // without relying on positions.
            return getMenuItem(position).titleResId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuItem model = getMenuItem(position);

            // A new row view is built on every call, and convertView is not reused.
            HM_ViewHolder.PopupItem view = new HM_ViewHolder.PopupItem(context);

            ((HM_ViewHolder.PopupItem) view).getTextView().setText(model.titleResId);
            // -1 is the MenuItem default and keeps the row's own text color.
            if (model.colorResId != -1){
                ColorStateList color = ((HM_ViewHolder.PopupItem) view).getTextView().getContext().getResources().getColorStateList(model.colorResId);
                ((HM_ViewHolder.PopupItem) view).getTextView().setTextColor(color);
            }
            
            // GONE removes the icon's space, while the badge below uses INVISIBLE and keeps its
            // space, so the layout of badge rows does not shift.
            if (model.showIcon) {
                ((HM_ViewHolder.PopupItem) view).getImageView().setVisibility(View.VISIBLE);
                ((HM_ViewHolder.PopupItem) view).getImageView().setImageResource(model.iconResId);
            } else {
                ((HM_ViewHolder.PopupItem) view).getImageView().setVisibility(View.GONE);
            }
            ((HM_ViewHolder.PopupItem) view).getmImageIcon().setImageResource(model.badgeResId);

            if (model.showBadge) {
                ((HM_ViewHolder.PopupItem) view).getmImageIcon().setVisibility(View.VISIBLE);
            } else {
                ((HM_ViewHolder.PopupItem) view).getmImageIcon().setVisibility(View.INVISIBLE);
            }

            // A disabled row loses its click listener and is also marked disabled.
            if (!model.enabled) {
                view.setOnClickListener(null);
            }
            view.setEnabled(model.enabled);
            view.setPaddingLeft(leftPadding);

            return view;
        }

        @Override
        public Object getItem(int position) {
            return getMenuItem(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public MenuItem getMenuItem(int position) {
            return items.get(position);
        }
    };

    /**
     * Plain record for one row; resource ids are stored as given and resolved only in getView.
     */
    static class MenuItem {
        int titleResId, iconResId, badgeResId;
        boolean enabled, showIcon, showBadge;
        /**
         * -1 means no custom title color.
         */
        int colorResId = -1;
    }

    static class CreatePopupMenu extends HomePopupMenu {

        public CreatePopupMenu(Context context) {
            super(context, false);
            // The header text is hidden; the rows come from refresh.
            this.popupView.getTextView().setVisibility(View.GONE);
            refresh();
            setBackgroundDrawable(context.getResources().getDrawable(R.drawable._9_30500_hm_popup_bg));
        }

        /**
         * Both entries appear only while no access token is stored under zaltero_hm_foxitaccout.
         * With a token the menu is empty.
         */
        public void refresh() {
            items.clear();
            if (StringUtil2.isEmpty(AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken", null))){
                addItem(R.string.createpdf_more_create);
            }
            if (StringUtil2.isEmpty(AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken", null))){
                addItem(R.string.createpdf_more_frompdf);
            }
            // The adapter is notified even when both checks fail and the menu has no rows.
            adapter.notifyDataSetChanged();
        }
    }

    static class SortPopupMenu extends HomePopupMenu {

        public SortPopupMenu(Context context) {
            super(context, true);
            // Unlike the other menus, this one shows the header with the sort title and spans the
            // full width.
            popupView.getTextView().setVisibility(View.VISIBLE);
            popupView.getTextView().setText(R.string.fm_menu_sort);
            setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The rows sit at positions 0, 1 and 2 (date, name, size), which are the positions
            // selectItem uses.
            addItem(R.string.hm_sort_date);
            addItem(R.string.hm_sort_name);
            addItem(R.string.hm_sort_size);
            setBackgroundDrawable(context.getResources().getDrawable(R.drawable._9_30500_hm_popup_bg_));
            // The row left padding follows the pad or phone margin dimension instead of the 10 dp
            // default.
            if (AppCore.getInstance().getDisplay().isPad()){
                leftPadding = (int) AppCore.getInstance().getAppContext().getResources().getDimension(R.dimen.ux_horz_left_margin_pad);
            }else {
                leftPadding = (int) AppCore.getInstance().getAppContext().getResources().getDimension(R.dimen.ux_horz_left_margin_phone);
            }
        }
    }

    public static class LocalModulePopupMenu extends HomePopupMenu {
        public LocalModulePopupMenu(Context context, int type) {
            super(context, false);
            this.popupView.getTextView().setVisibility(View.GONE);
            updateItems(0, type);
            setBackgroundDrawable(context.getResources().getDrawable(R.drawable._9_30500_hm_popup_bg));
        }

        @Override
        public void showAsDropDown(View anchor) {
            // Drops down from the anchor, shifted horizontally by the display's getPopupOffsetX,
            // with no vertical offset.
            super.showAsDropDown(anchor, AppCore.getInstance().getDisplay().getPopupOffsetX(), 0);
        }
        
        
        /**
         * Rebuilds the same three badge rows (take, create, connect) on every call, whatever path
         * and selected hold.
         */
        public void updateItems(int path, int selected) {
            items.clear();
            addFlaggedItem(R.string.string_zaltero_hm_localmodule_take_pdf, R.drawable._83000_fx_take_pdf_icon, true, -1, false);
            addFlaggedItem(R.string.string_zaltero_hm_localmodule_create_pdf, R.drawable._83000_fx_create_pdf_icon, true, -1, false);
            addFlaggedItem(R.string.string_zaltero_hm_localmodule_connect_pdf, R.drawable._83000_fx_connect_pdf_icon, true, -1, false);
            adapter.notifyDataSetChanged();
        }
    }
    
    public static class TopbarPopupMenu extends HomePopupMenu {
        public TopbarPopupMenu(Context context, int type) {
            super(context, false);
            this.popupView.getTextView().setVisibility(View.GONE);
            // The constructor's type goes in as editMode while fragmentType is 0, so the first
            // build is always the fragmentType 0 menu.
            updateItems(0, type);
            setBackgroundDrawable(context.getResources().getDrawable(R.drawable._9_30500_hm_popup_bg));
        }

        @Override
        public void showAsDropDown(View anchor) {
            super.showAsDropDown(anchor, AppCore.getInstance().getDisplay().getPopupOffsetX(), 0);
        }

        /**
         * 根据不同的模块类型设置展示菜单项目；editMode 大于 0 时使用可用状态的图标
         */
        public void updateItems(int fragmentType, int editMode) {
            items.clear();
            // Type 6 gets only the clear-history row. Every other type starts with the
            // multi-select row, and editMode of 0 or less picks the grey icon.
            if (fragmentType == 6) {
                if (editMode > 0){
                    addFlaggedItem(R.string.fx_string_topbar_clearhistory, R.drawable._73000_document_topbar_clear_icon, true, -1, false);
                }else {
                    addFlaggedItem(R.string.fx_string_topbar_clearhistory, R.drawable._73000_document_topbar_clear_icon_gray, true, -1, false);
                }
            } else {
                if (editMode > 0){
                    addFlaggedItem(R.string.fx_string_topbar_multiselect, R.drawable._73000_document_topbar_mul_choose_icon, true, -1, false);
                }else {
                    addFlaggedItem(R.string.fx_string_topbar_multiselect,  R.drawable._73000_document_topbar_mul_choose_greyicon, true, -1, false);
                }
                
                if (fragmentType == 1) {
                    // The VIP row appears only when an access token is stored. Its text is
                    // openvip1 for a logged-in account that is not VIP, and openvip0 otherwise.
                    if( !StringUtil2.isEmpty(AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout","zaltero_hm_accesstoken",null))){
                        if (AppCore.getInstance().getConnectAccount().isLoggedIn()  && !AppCore.getInstance().getConnectAccount().isVip() ){
                            addColoredItem(R.string.fx_string_sp16_document_openvip1, R.drawable._84000_fx_open_vip_icon, true, -1, false, R.color.dlg_bt_text_selector_blue);
                        }else {
                            addColoredItem(R.string.fx_string_sp16_document_openvip0, R.drawable._84000_fx_open_vip_icon, true, -1, false, R.color.dlg_bt_text_selector_blue);
                        }
                    }
                    // The create and merge rows appear only on phones and only when no token is
                    // stored, so they never share a menu with the VIP row. Each row uses the
                    // red-tip icon while its SP_LOCAL_REDTIPS flag is true (the default) and
                    // becomes a plain row once the flag is false.
                    if (!AppCore.getInstance().getDisplay().isPad()){
                        if (AppCore.getInstance().getPreferences().getBoolean("SP_LOCAL_REDTIPS", "SP_LOCAL_REDTIPS_PHONE_MORE_CREATE", true)){
                            if (StringUtil2.isEmpty(AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout","zaltero_hm_accesstoken",null))){
                                addIconItem(R.string.createpdf_more_create, R.drawable._60000_red_tips);
                            }
                        }else {
                            if (StringUtil2.isEmpty(AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout","zaltero_hm_accesstoken",null))){
                                addItem(R.string.createpdf_more_create);
                            }
                        }
                        if (AppCore.getInstance().getPreferences().getBoolean("SP_LOCAL_REDTIPS", "SP_LOCAL_REDTIPS_PHONE_MORE_MERGE", true)){
                            if (StringUtil2.isEmpty(AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout","zaltero_hm_accesstoken",null))){
                                addIconItem(R.string.createpdf_more_frompdf, R.drawable._60000_red_tips);
                            }
                        }else {
                            if (StringUtil2.isEmpty(AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout","zaltero_hm_accesstoken",null))){
                                addItem(R.string.createpdf_more_frompdf);
                            }
                        }
                    }
                    
                } else if (fragmentType == 2) {

                } else if (fragmentType == 0) {
                    // Type 0 adds the new-folder and sort rows after multi-select; type 2, like
                    // any other type not handled here, stops at multi-select. Example: a phone
                    // with no token, both red-tip flags unset and editMode 1 gets five rows:
                    // multi-select, new folder, sort, then create and merge with red tips.
                    addFlaggedItem(R.string.fm_new_folder, R.drawable._73000_document_topbar_newfolder_icon, true, -1, false);
                    addFlaggedItem(R.string.fm_menu_sort,  R.drawable._73000_document_topbar_sort_icon, true, -1, false);
                    
                    if (!AppCore.getInstance().getDisplay().isPad()){
                        if (AppCore.getInstance().getPreferences().getBoolean("SP_LOCAL_REDTIPS", "SP_LOCAL_REDTIPS_PHONE_MORE_CREATE", true)){
                            if (StringUtil2.isEmpty(AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout","zaltero_hm_accesstoken",null))){
                                addIconItem(R.string.createpdf_more_create, R.drawable._60000_red_tips);
                            }
                        }else {
                            if (StringUtil2.isEmpty(AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout","zaltero_hm_accesstoken",null))){
                                addItem(R.string.createpdf_more_create);
                            }
                        }
                        if (AppCore.getInstance().getPreferences().getBoolean("SP_LOCAL_REDTIPS", "SP_LOCAL_REDTIPS_PHONE_MORE_MERGE", true)){
                            if (StringUtil2.isEmpty(AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout","zaltero_hm_accesstoken",null))){
                                addIconItem(R.string.createpdf_more_frompdf, R.drawable._60000_red_tips);
                            }
                        }else {
                            if (StringUtil2.isEmpty(AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout","zaltero_hm_accesstoken",null))){
                                addItem(R.string.createpdf_more_frompdf);
                            }
                        }
                    }
                }
            }
            // Runs after every branch, including types that only get the multi-select row.
            adapter.notifyDataSetChanged();
        }
    }
    
    static class QuickGuidePopupMenu extends HomePopupMenu {
        
        public QuickGuidePopupMenu(Context context) {
            super(context, true);
            this.popupView.getTextView().setVisibility(View.GONE);
            // The header text is set while its view stays GONE, so it is not displayed.
            this.popupView.getTextView().setText("文件:快速指南.pdf");
            this.popupView.setTopLine(true);
            // Spans the full width with a top line above the rows.
            setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Two badge rows, upload then share, at positions 0 and 1.
            addFlaggedItem(R.string.string_zaltero_cloud_upload_file_tip, R.drawable._50300_fb_upload_selector, true, -1, false);
            addFlaggedItem(R.string.fx_string_share, R.drawable._30500_hm_share_selector, true, -1, false);
            setBackgroundDrawable(context.getResources().getDrawable(R.drawable._9_30500_hm_popup_bg_));
            if (AppCore.getInstance().getDisplay().isPad()){
                leftPadding = (int) AppCore.getInstance().getAppContext().getResources().getDimension(R.dimen.ux_horz_left_margin_pad_1);
            }else {
                leftPadding = (int) AppCore.getInstance().getAppContext().getResources().getDimension(R.dimen.ux_horz_left_margin_phone_1);
            }
            // Replaces the animation set in the base constructor with the bottom-to-top style.
            setAnimationStyle(R.style.View_Animation_BtoT);
        }
    }
}
