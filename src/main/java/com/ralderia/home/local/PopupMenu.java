/*
 * A popup window that lists menu entries, each built from resource ids for its text, icon and
 * check mark. Entries live in a list that the adapter reads, and the adapter builds a fresh row
 * view for each position it is asked for. Subclasses fill the list through addItem. selectItem
 * marks exactly one entry's icon as visible and refreshes the list. FileFilterPopupMenu supplies
 * four filter entries and drops down just below its anchor.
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
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple popup menu.
 */
public class PopupMenu extends PopupWindow {
	
	/**
	 * List of all menu items.
	 */
	protected final List<MenuEntry> items = new ArrayList<MenuEntry>(4);
	
	/**
	 * List item space.
	 */
	protected int itemPaddingLeft = AppCore.getInstance().getDisplay().dpToPx(0.0f);
	
	/**
	 * Adapter class for showing menu items.
	 */
	protected BaseAdapter adapter = new BaseAdapter() {
		
		@Override
		public Object getItem(int position) {
			return getEntry(position);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		public MenuEntry getEntry(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The item id is the text resource id, so click listeners receive the string id of the
			// entry that was tapped.
			return items.get(position).textRes;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuEntry entry = getEntry(position);			
			HM_ViewHolder.PopupItem menuItem = new HM_ViewHolder.PopupItem(context);
			menuItem.getTextView().setText(entry.textRes);
			if (entry.checkShown) {
				menuItem.getImageView().setVisibility(View.VISIBLE);
				menuItem.getImageView().setImageResource( entry.checkRes);
			} else {
				menuItem.getImageView().setVisibility(View.GONE);
			}
			
			menuItem.getmImageIcon().setImageResource(entry.iconRes);
			if (entry.iconShown) {
				menuItem.getmImageIcon().setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the icon's space, so text stays aligned across
				// rows.
				menuItem.getmImageIcon().setVisibility(View.INVISIBLE);
			}
			
			// A disabled entry loses its click listener and is drawn disabled.
			if (!entry.enabled) {
				menuItem.setOnClickListener(null);
			}
			menuItem.setEnabled(entry.enabled);
			menuItem.setPaddingLeft(itemPaddingLeft);
			return menuItem;
		}
		
	};
	
	/**
	 * The context the menu was created with.
	 */
	protected Context context;
	
	/**
	 * The view holding menu items.
	 */
	protected HM_ViewHolder.PopupView popupView;
	
	public PopupMenu(Context context, boolean needAddTitle){
		super(context);
		setAnimationStyle(R.style.hm_popup_animator);
		this.context = context;
		
		int dimension = ViewGroup.LayoutParams.WRAP_CONTENT;
		// Both dimensions wrap the menu's content.
		setWindowLayoutMode(dimension, dimension);

		popupView = new HM_ViewHolder.PopupView(context, needAddTitle);
		setContentView(popupView);
		// The popup takes focus, so it receives key events such as back while it is shown.
		setFocusable(true);
		popupView.getListView().setAdapter(adapter);
	}

	public void setOnItemClickListener3(AdapterView.OnItemClickListener listener) {
		popupView.getListView().setOnItemClickListener(listener);
	}

	
	/**
	 * Add a menu item.
	 * 
	 * @param textRes Text desc.
	 * @param iconRes Icon. Optional.
	 * @param iconShown Whether the icon shown.
	 * @param checkRes Icon. Optional.
	 * @param checkShown Whether the icon shown.
	 */
	protected void addItem(int textRes, int iconRes, boolean iconShown, int checkRes, boolean checkShown) {
		MenuEntry entry = new MenuEntry();
		entry.textRes = textRes;
		entry.iconRes = iconRes;
		entry.checkRes = checkRes;
		entry.checkShown = checkShown;
		entry.iconShown = iconShown;
		entry.enabled = true;
		items.add(entry);
	}
	
	/**
	 * Set the item to enabled or disabled.
	 * 
	 * @param id Resource ID of the item.
	 * @param enabled <code>true</code> show enable the item, <code>false</code>
	 * otherwise.
	 */
	public void setItemEnabled(int id, boolean enabled) {
		// Every entry with a matching text id changes. The adapter is not refreshed here, so rows
		// already drawn keep their old state until the list redraws.
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).textRes == id) {
				items.get(i).enabled = enabled;
			}
		}
	}

	/**
	 * @param position index in the list.
	 */
	public void selectItem(int position) {
		// Shows the icon only on the given position. A position outside the list hides every icon.
		for (int i = 0; i < items.size(); i++) {
			if (position == i) {
				items.get(i).iconShown = true;
			}else {
				items.get(i).iconShown = false;
			}
		}
		adapter.notifyDataSetChanged();
	}

	static class MenuEntry {
		int textRes;
		int iconRes;
		boolean iconShown;
		int checkRes;
		boolean checkShown;
		boolean enabled;
	}
	
	public static class FileFilterPopupMenu extends PopupMenu{

		public FileFilterPopupMenu(Context context){
			super(context, false);
			this.popupView.getTextView().setVisibility(View.GONE);
			populateItems(0);
			this.setBackgroundDrawable(context.getResources().getDrawable(R.drawable._9_30500_hm_popup_left2_bg));
		}

		@Override
		public void showAsDropDown(View anchor) {
			// The -10 vertical offset pulls the menu 10 pixels up over its anchor.
			super.showAsDropDown(anchor,0,-10);
		}

		public void populateItems(int type){
			// Type 100 rebuilds the list with the second entry marked. Any other type fills the
			// list only while it is empty, with the first entry marked, so repeated calls never
			// add duplicates.
			if(100 == type){
				items.clear();
				// A check resource of -1 with checkShown false means no check image is drawn.
				this.addItem(R.string.fm_show_only_pdf_files, R.drawable._73000_document_topbar_indicate_icon, false, -1,false);
				this.addItem(R.string.hm_recent, R.drawable._73000_document_topbar_indicate_icon, true, -1,false);
				this.addItem(R.string.fm_show_normal, R.drawable._73000_document_topbar_indicate_icon, false, -1,false);
				this.addItem(R.string.fm_show_only_favorite_files, R.drawable._73000_document_topbar_indicate_icon, false,-1, false);
			}else if (items.size() <= 0) {
				this.addItem(R.string.fm_show_only_pdf_files, R.drawable._73000_document_topbar_indicate_icon, true, -1,false);
				this.addItem(R.string.hm_recent, R.drawable._73000_document_topbar_indicate_icon, false, -1,false);
				this.addItem(R.string.fm_show_normal, R.drawable._73000_document_topbar_indicate_icon, false, -1,false);
				this.addItem(R.string.fm_show_only_favorite_files, R.drawable._73000_document_topbar_indicate_icon, false, -1,false);
			}
			adapter.notifyDataSetChanged();
		}
	}
}
