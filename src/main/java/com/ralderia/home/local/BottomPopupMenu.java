/*
 * Builds bottom-anchored popup menus whose rows come from one shared list of MenuItem records. The
 * base constructor creates the content view and binds its list view to an adapter that reads that
 * list on every call. Each nested subclass then sets up the header, widens the window to full
 * width, appends its rows through addItem, and sets its own background and animation. Callers get
 * clicks through setItemClickListener, which reports the row position and, as the item id, the
 * row's text resource.
 */
package com.ralderia.home.local;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;

import com.ralderia.app.AppCore;
import com.ralderia.home.view.HM_ViewHolder;
import com.ralderia.view.filebrowser.list.FileItem;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom-anchored popup that lists rows described by MenuItem; subclasses fill the rows in their
 * constructors, and the adapter reads the items list live, so rows must be added before the list
 * is drawn.
 */
public class BottomPopupMenu extends PopupWindow {
    /**
     * Rows in display order; positions passed to the click listener index into this list.
     */
    protected final List<MenuItem> items = new ArrayList<MenuItem>(3);
    protected Context context;
    protected HM_ViewHolder.PopupView contentView;
    protected int leftMargin = AppCore.getInstance().getDisplay().dp2px(0f);
    /**
     * Display settings for one row. imageResId is applied only when imageVisible is true, while
     * iconResId is applied whatever iconVisible says.
     */
    static class MenuItem {
		int textResId;
		int iconResId;
		int imageResId;
		boolean iconVisible;
		boolean imageVisible;
		boolean enabled;
		boolean dividerVisible = false;
	}
    /**
     * The adapter keeps no copy of the rows, so getCount and getView always reflect the current
     * contents of items.
     */
    protected BaseAdapter adapter = new BaseAdapter() {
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

        @Override
        public long getItemId(int position) {
            // The row id is its string resource. A click listener can therefore tell rows apart by
            // the id argument, which stays the same when positions differ between FileMenu and
            // FolderMenu.
            return items.get(position).textResId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh PopupItem is built on every call and convertView is ignored, so each row
            // starts from the layout's default state before the settings below are applied.
            MenuItem item = getMenuItem(position);
            HM_ViewHolder.PopupItem itemView = new HM_ViewHolder.PopupItem(context);
            itemView.getTextView().setText(item.textResId);
            
            if(item.imageVisible) {
            	itemView.getImageView().setVisibility(View.VISIBLE);
            	itemView.getImageView().setImageResource(item.imageResId);
            } else {
            	itemView.getImageView().setVisibility(View.GONE);
            }
            // The icon resource is set before the visibility check. When the icon is hidden it
            // uses INVISIBLE rather than GONE, so it still occupies its space in the row; the
            // image uses GONE and gives up its space.
            itemView.getmImageIcon().setImageResource(item.iconResId);
            if(item.iconVisible) {
            	itemView.getmImageIcon().setVisibility(View.VISIBLE);
            } else {
            	itemView.getmImageIcon().setVisibility(View.INVISIBLE);
            }
            // A disabled row loses its click listener as well as being marked disabled; every
            // addItem here sets enabled to true.
            if (!item.enabled) {
                itemView.setOnClickListener(null);
            }
            itemView.setEnabled(item.enabled);
            // Only the first row draws its top line.
            if(position == 0){
            	itemView.getTopLine().setVisibility(View.VISIBLE);
            }
            else
            {
            	itemView.getTopLine().setVisibility(View.GONE);
            }
            
            // A row with a divider shows the divider instead of its end line; otherwise every row
            // except the last shows an end line. In ShareMenu, row 0 shows its divider, rows 1 to
            // 3 show end lines, and row 4 (count 5 minus 1) shows neither.
            if(item.dividerVisible){
            	itemView.getDividerView().setVisibility(View.VISIBLE);
            	itemView.getEndLine().setVisibility(View.GONE);
            }
            else{
            	itemView.getDividerView().setVisibility(View.GONE);
            	if(position == getCount()-1)
            	{
            		itemView.getEndLine().setVisibility(View.GONE);
            	}
            	else
            	{
            		itemView.getEndLine().setVisibility(View.VISIBLE);
            	}
            }
            
            return itemView;
        }
    };

    /**
     * bPad is passed on to the content view, and every subclass here passes true. The window
     * starts as wrap-content in both directions, and the adapter is bound before subclass
     * constructors add their rows.
     */
    public BottomPopupMenu(Context context, boolean bPad) {
        super(context);
        setAnimationStyle(R.style.hm_popup_animator);
        this.context = context;
        setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentView = new HM_ViewHolder.PopupView(context, bPad);
        setContentView(contentView);
        setFocusable(true);
        contentView.getListView().setAdapter(adapter);
    }

    /**
     * The listener is attached to the inner list view and receives the clicked position and the
     * row's textResId as id.
     */
    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        contentView.getListView().setOnItemClickListener(listener);
    }

    /**
     * Appends an enabled row with no divider. Callers pass -1 as imageResId together with
     * imageVisible false, and getView never applies that value because it sets the image only when
     * imageVisible is true.
     */
    protected void addItem(int textResId, int iconResId, boolean iconVisible, int imageResId, boolean imageVisible) {
        MenuItem item = new MenuItem();
        item.textResId = textResId;
        item.iconResId = iconResId;
        item.imageResId = imageResId;
        item.imageVisible = imageVisible;
        item.iconVisible = iconVisible;
        item.enabled = true;
        items.add(item);
    }

    /**
     * Same as the five-argument form, but also sets whether the row shows its divider view in
     * place of its end line.
     */
    protected void addItem(int textResId, int iconResId, boolean iconVisible, int imageResId, boolean imageVisible, boolean isDivider) {
        MenuItem item = new MenuItem();
        item.textResId = textResId;
        item.iconResId = iconResId;
        item.imageResId = imageResId;
        item.imageVisible = imageVisible;
        item.iconVisible = iconVisible;
        item.enabled = true;
        item.dividerVisible = isDivider;
        items.add(item);
    }
    
    /**
     * File menu with seven rows at positions 0 to 6; the favorite row sits at position 3, and the
     * header shows the item's name behind a prefix chosen by which group of type codes matches.
     */
    public static class FileMenu extends BottomPopupMenu {

        public FileMenu(Context context, FileItem item) {
            super(context, true);
            // The header view stays visible even when no branch below sets its text, for example
            // when the type code is in neither list.
            contentView.getTextView().setVisibility(View.VISIBLE);
            // A null item or a null name leaves the header text unset; a null item gets the
            // unfavorite icon below.
            if(item == null || item.name == null) {
            	
            } else if(item.type == 0 || item.type == 1 || item.type == 257 || item.type == 4097 || item.type == 69633 || item.type == 65537 || item.type == 1048577 || item.type == 16777473 || item.type == 16781313 || item.type == 16842753) {
            	contentView.getTextView().setText("文件：" + item.name);
            } else if(item.type == 16 || item.type == 4112 || item.type == 69648 || item.type == 1048592 || item.type == 256 || item.type == 65552) {
            	contentView.getTextView().setText("文件夹：" + item.name);
            }
            contentView.setTopLine(true);
            // Overrides the wrap-content width set by the base constructor with full width.
            setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            addItem(R.string.string_zaltero_cloud_upload_file_tip, R.drawable._30500_fb_cloud_selector, true, -1, false);
            addItem(R.string.fx_string_sp16_pdf_2_word, R.drawable._84000_fx_pdf_2_word_selector, true, -1, false);
            addItem(R.string.string_zaltero_shortcut_tip, R.drawable._30500_fb_shortcut_selector, true, -1, false);
            // Only the favorite row's icon depends on the item. Its text resource is the same in
            // both branches, so its item id does not change.
            if(item != null && item.isFavorite) {
                addItem(R.string.fm_favorite, R.drawable._30500_fb_func_favorite, true, -1, false);
            }
            else {
                addItem(R.string.fm_favorite, R.drawable._30500_fb_func_unfavorite, true, -1, false);
            }
            addItem(R.string.fm_rename, R.drawable._30500_fb_rename_selector, true, -1, false);
            addItem(R.string.fx_string_share, R.drawable._30500_hm_share_selector, true, -1, false);
            addItem(R.string.remove, R.drawable._30500_fb_delete_selector, true, -1, false);            
            setBackgroundDrawable(context.getResources().getDrawable(R.drawable._9_30500_hm_popup_bg_));
            setFocusable(true); 
    		if(AppCore.getInstance().getDisplay().isPad())
    		{
    			leftMargin = (int) AppCore.getInstance().getAppContext().getResources().getDimension(R.dimen.ux_horz_left_margin_pad);
    		}
    		else
    		{
    			leftMargin = (int) AppCore.getInstance().getAppContext().getResources().getDimension(R.dimen.ux_horz_left_margin_phone);
    		}
    		// Replaces the animation style set by the base constructor.
    		setAnimationStyle(R.style.View_Animation_BtoT1);
        }
    }
    
    /**
     * Same header and window setup as FileMenu, but with only two rows: the rename resource at
     * position 0 and the remove resource at position 1. Position-based handling differs from
     * FileMenu, while the ids match the corresponding FileMenu rows.
     */
    public static class FolderMenu extends BottomPopupMenu {

        public FolderMenu(Context context, FileItem item) {
            super(context, true);
            contentView.getTextView().setVisibility(View.VISIBLE);
            if(item == null || item.name == null) {
            	
            } else if(item.type == 0 || item.type == 1 || item.type == 257 || item.type == 4097 || item.type == 69633 || item.type == 65537 || item.type == 1048577 || item.type == 16777473 || item.type == 16781313 || item.type == 16842753) {
            	contentView.getTextView().setText("文件：" + item.name);
            } else if(item.type == 16 || item.type == 4112 || item.type == 69648 || item.type == 1048592 || item.type == 256 || item.type == 65552) {
            	contentView.getTextView().setText("文件夹：" + item.name);
            }
            contentView.setTopLine(true);
            setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            addItem(R.string.fm_rename, R.drawable._30500_fb_rename_selector, true, -1, false);
            addItem(R.string.remove, R.drawable._30500_fb_delete_selector, true, -1, false);            
            setBackgroundDrawable(context.getResources().getDrawable(R.drawable._9_30500_hm_popup_bg_));
            setFocusable(true); 
    		if(AppCore.getInstance().getDisplay().isPad())
    		{
    			leftMargin = (int) AppCore.getInstance().getAppContext().getResources().getDimension(R.dimen.ux_horz_left_margin_pad);
    		}
    		else
    		{
    			leftMargin = (int) AppCore.getInstance().getAppContext().getResources().getDimension(R.dimen.ux_horz_left_margin_phone);
    		}
    		setAnimationStyle(R.style.View_Animation_BtoT1);
        }
    }
    
    /**
     * Share menu with no header: the text view is hidden and the top line is turned off. It has
     * five rows, and only the first has its divider flag set.
     */
    public static class ShareMenu extends BottomPopupMenu{
    	public ShareMenu(Context context, FileItem item){

    		super(context, true);
    		
    		contentView.getTextView().setVisibility(View.GONE);
    		contentView.setTopLine(false);
            setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    		addItem(R.string.fx_string_sp16_share_transfer_send, R.drawable._84000_fx_share_pdf_icon, true, -1, false, true);
    		addItem(R.string.fx_string_sp16_share_transfer_word, R.drawable.a1, true, -1, false, false);
    		addItem(R.string.fx_string_sp16_share_transfer_img, R.drawable.a2, true, -1, false, false);
    		addItem(R.string.fx_string_sp16_share_transfer_ppt, R.drawable.a3, true, -1, false, false);
    		addItem(R.string.fx_string_sp16_share_transfer_excel, R.drawable.a4, true, -1, false, false);          
    		if(AppCore.getInstance().getDisplay().isPad())
    		{
    			leftMargin = (int) AppCore.getInstance().getAppContext().getResources().getDimension(R.dimen.ux_horz_left_margin_pad);
    		}
    		else
    		{
    			leftMargin = (int) AppCore.getInstance().getAppContext().getResources().getDimension(R.dimen.ux_horz_left_margin_phone);
    		}
    		setBackgroundDrawable(context.getResources().getDrawable(R.drawable._9_30500_hm_popup_bg_));
    		setFocusable(true);
    		// Uses View_Animation_BtoT, where the other two menus use View_Animation_BtoT1.
    		setAnimationStyle(R.style.View_Animation_BtoT); 
    	}
    }
}
