/*
 * Shows a slide-in panel listing two offline-protection choices and reports the user's pick
 * through a PermissionOptionListener. showOfflinePopup inflates the layout, builds an
 * OfflinePopup, shows it at the right edge of the host root view if the activity is not finishing,
 * and tells the host when a popup is shown and dismissed. OfflinePopup sizes itself by device type
 * and orientation, reads row padding from dimension resources, adds a toolbar with a back button
 * and a title, and fills a two-row list. Tapping a row dismisses the panel and maps the row to a
 * mode code: 3 for device based, 2 for password based.
 */
package com.ralderia.module.connectpdf.cpdfdrm;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppResource;
import com.ralderia.module.signature.SignToolBar;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.ITB_BaseItem;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;
import java.util.List;

public class DrmOfflinePopups {
	/**
	 * Returns without doing anything when the host has no activity.
	 */
	static void showOfflinePopup(final PermissionOptionListener listener) {
		if (AppCore.getInstance().getReadModule().getHost().getActivity() == null) {
			return;
		}
		View popupView = View.inflate(AppCore.getInstance().getReadModule().getHost().getActivity(), R.layout._50000_ctpdrm_offline_popup_layout, null);
		OfflinePopup popup = new OfflinePopup(popupView, listener);
		
		if (AppCore.getInstance().getReadModule().getHost().getActivity() != null && !AppCore.getInstance().getReadModule().getHost().getActivity().isFinishing()) {
			popup.showAtLocation(AppCore.getInstance().getReadModule().getHost().getRootView(), Gravity.RIGHT, 0, 0);
		}
		
		// onPopupShown runs even when the finishing check above skipped showAtLocation.
		AppCore.getInstance().getReadModule().getHost().onPopupShown();
		// Pairs onPopupDismissed with the earlier onPopupShown; the back button, an outside tap
		// and a row tap all lead here through dismiss.
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				AppCore.getInstance().getReadModule().getHost().onPopupDismissed();
			}
		});
	}

	static class OfflinePopup extends PopupWindow {
		static final class ViewHolder {
			TextView label;
		}
		private ITB_BaseBar toolbar;
		private ITB_BaseItem titleItem;
		private ITB_BaseItem closeItem;
		
		/**
		 * Defaults that applyMargins replaces from dimension resources inside the constructor,
		 * before getView can pad any row.
		 */
		private int paddingLeft = 16;
		private int paddingRight = 9;
		
		private List<String> items = new ArrayList<String>();
		/**
		 * Rows come from items; getView reuses convertView and its ViewHolder tag, so inflation,
		 * findViewById and padding happen only for new rows.
		 */
		private BaseAdapter adapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public Object getItem(int position) {
				return getItemString(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				View rowView = convertView;

				if (rowView == null) {
					holder = new ViewHolder();
					rowView = View.inflate(AppCore.getInstance().getAppContext(), R.layout._50000_ctpdrm_offline_popup_list_item, null);
					holder.label = (TextView) rowView .findViewById(R.id.ctpdrm_offline_popup_listview_item_text);
					rowView.setPadding(paddingLeft, 0, paddingRight, 0);
					rowView.setTag(holder);
				} else {
					holder = (ViewHolder) rowView.getTag();
				}
				holder.label.setText(items.get(position));
				return rowView;
			}
			
			public String getItemString(int position) {
				return items.get(position);
			}
		};

		/**
		 * Set as a field initializer, so it is ready when the constructor body runs after super().
		 */
		private boolean isPad = AppCore.getInstance().getDisplay().isPad();

		
		OfflinePopup(View rootView, PermissionOptionListener listener) {
			super(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
			this.listener = listener;
			// Height follows the parent, while the width is set just below.
			setWindowLayoutMode(0, ViewGroup.LayoutParams.MATCH_PARENT);
			// On a pad, width is 33.8% of the screen width in landscape and 53.5% in portrait.
			// Example: a 2048-pixel landscape width gives (int)(2048 × 0.338) = 692, and 1536 in
			// portrait gives (int)(1536 × 0.535) = 821.
			if (isPad) {
				float radio1 = 0.338F;// 33.8%
				float radio2 = 0.535F;// 53.5%
				float bestRatio = AppCore.getInstance().getDisplay().getScreenWidth() > AppCore.getInstance().getDisplay().getScreenHeight() ? radio1 : radio2;
				setWidth((int) (AppCore.getInstance().getDisplay().getScreenWidth() * bestRatio));
			} else {
				setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			}
			setBackgroundDrawable(new ColorDrawable(0xBB888888));
			setAnimationStyle(R.style.View_Animation_RtoL);
			
			//top
			applyMargins();
			initToolbar(rootView);
			
			//list
			initList(rootView);
			
			setContentView(rootView);
			setFocusable(true);
			setOutsideTouchable(true);
		}

		/**
		 * Dimension values are cast to int, truncating fractional pixels; pad and phone use
		 * separate left and right resources.
		 */
		private void applyMargins() {
			if (isPad) {
				paddingLeft = (int) AppCore.getInstance().getAppContext().getResources().getDimension(R.dimen.ux_horz_left_margin_pad);
			} else {
				paddingLeft = (int) AppCore.getInstance().getAppContext().getResources().getDimension(R.dimen.ux_horz_left_margin_phone);
			}
			
			if (isPad) {
				paddingRight = (int) AppCore.getInstance().getAppContext().getResources().getDimension(R.dimen.ux_horz_right_margin_pad);
			} else {
				paddingRight = (int) AppCore.getInstance().getAppContext().getResources().getDimension(R.dimen.ux_horz_right_margin_phone);
			}
		}

		/**
		 * The back item is added before the title, both at the left-top position, so the back
		 * button comes first.
		 */
		private void initToolbar(View rootView) {
			Context context = AppCore.getInstance().getAppContext();
			
			toolbar = new SignToolBar(context);
			toolbar.setBackgroundColor(AppResource.resolveResourceId(AppResource.R2.color, "ui_color_blue_ff179cd8", R.color.ui_color_blue_ff179cd8));
			
			//title
			titleItem = new ToolbarItem(context);
			titleItem.setText(AppResource.getAppStringRes("connected_pdf_menu_drm_encrypt", R.string.connected_pdf_menu_drm_encrypt));
			titleItem.setTextColorResource(AppResource.resolveResourceId(AppResource.R2.color, "ui_color_white", R.color.ui_color_white));
			titleItem.setTextSize(AppCore.getInstance().getDisplay().scaleTextSize(AppCore.getInstance().getAppContext().getResources().getDimensionPixelOffset(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_text_height_title", R.dimen.ux_text_height_title))));
			
			//back
			closeItem = new ToolbarItem(context);
			closeItem.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "cloud_back", R.drawable._30500_cloud_back));
			closeItem.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			
			toolbar.addItem(closeItem, ITB_BaseBar.TB_Position.Position_LT);
			toolbar.addItem(titleItem, ITB_BaseBar.TB_Position.Position_LT);
			
			RelativeLayout topContainer = (RelativeLayout) rootView.findViewById(R.id.ctpdrm_offline_popup_top);
			topContainer.addView(toolbar.getContentView());
		}

		/**
		 * The order of these two strings fixes the row-to-mode mapping in the click handler: row 0
		 * device, row 1 password.
		 */
		private void initList(View rootView) {
			items.add(AppResource.getAppStringRes("cpdf_drm_offline_base_on_device", R.string.cpdf_drm_offline_base_on_device));
			items.add(AppResource.getAppStringRes("cpdf_drm_offline_base_on_password", R.string.cpdf_drm_offline_base_on_password));
			
			ListView itemList = (ListView) rootView.findViewById(R.id.ctpdrm_offline_popup_listview);
			itemList.setAdapter(adapter);
			itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// With a null listener, taps do nothing and the panel stays open.
					if (listener != null) {
						dismiss();
						// first row: device based (3), second row: password based (2)
						if (position == 0) {
							listener.onSelect(3);
						} else if (position == 1) {
							listener.onSelect(2);
						}
					}
				}
			});
		}
		
		/**
		 * Assigned first in the constructor, before initList installs the click handler that reads
		 * it at tap time.
		 */
		PermissionOptionListener listener;
	}
}
