/*
 * Shows merge items in a grid where tapping a cell's image toggles its selected flag and check
 * mark. selectedCount moves with each tap rather than being recounted from the items, so
 * setSelectedCount must match the flags already set. After every tap the listener gets two events:
 * type 1 with success true while at least one item is selected, and type 2 with success true once
 * all are selected.
 */
package com.ralderia.module.createpdf.dynamicImp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralderia.doc.model.DM_Event;
import com.ralderia.home.photo2pdf.editpdf.BaseDynamicGridAdapterForCount;
import com.readdle.PDFExpert5.R;

import java.util.List;

public class CountGridAdapter extends BaseDynamicGridAdapterForCount {
	private DM_Event.EventCallback selectionListener;
	private int selectedCount;
	
	public CountGridAdapter(Context context, List<?> items, int columnCount) {
		super(context, items, columnCount);
	}
	
	public void setSelectionListener(DM_Event.EventCallback selectionListener) {
		this.selectionListener = selectionListener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout._60000_createpdf_merge_editpdf_doc_count, null);
			holder = new ViewHolder(convertView);
			// Recycled cells carry their holder in the tag; bind resets every field, so no state
			// leaks from a previous item.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		MergeItem item = (MergeItem) getItem(position);
		holder.bind(item, position);

		return convertView;
	}

	@Override
	public boolean canReorder(int position) {
		List<?> items = getItems();
		MergeItem item = (MergeItem) items.get(position);
		return item.canReorder(position);
	}

	/**
	 * The value becomes selectedCount, the base each tap adds to or takes from.
	 */
	public void setSelectedCount(int position){
		this.selectedCount = position;
	}

	private class ViewHolder {
		private TextView titleView;
		private ImageView chooseView;
		private ImageView imageView;
		
		private ViewHolder(View view) {
			titleView = (TextView) view.findViewById(R.id.page_counts_item_title);
			chooseView = (ImageView) view.findViewById(R.id.page_counts_item_choose);
			imageView = (ImageView) view.findViewById(R.id.page_counts_item_img);
		}

		void bind(MergeItem item, int position) {
			titleView.setText(item.getTitle());
			imageView.setImageBitmap(item.getThumbnail());
			chooseView.setImageResource(R.drawable._future_photo2pdf_editcount_select);
			// The check mark follows the item's own flag, which the tap handler below reads back
			// through this visibility.
			if(getItems().size()!=0){
				if(((MergeItem) getItems().get(position)).isSelected()){
					chooseView.setVisibility(View.VISIBLE);
				} else {
					chooseView.setVisibility(View.INVISIBLE);
				}
			}



			imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Example: three items, none selected, count 0. The first tap gives count 1
					// and events (true, 1) and (false, 2); after all three are tapped, count 3
					// gives (true, 1) and (true, 2).
					if(chooseView.getVisibility()==View.INVISIBLE){
						chooseView.setVisibility(View.VISIBLE);
						((MergeItem)getItems().get(position)).setSelected(true);
						selectedCount++;
					} else {
						chooseView.setVisibility(View.INVISIBLE);
						((MergeItem)getItems().get(position)).setSelected(false);
						selectedCount--;
					}

					if(selectionListener != null) {
						if(selectedCount == 0) {
							selectionListener.onEvent(null, false, 1, null);
						} else {
							selectionListener.onEvent(null, true, 1, null);
						}

						if(selectedCount == getItems().size()) {
							selectionListener.onEvent(null, true, 2, null);
						} else {
							selectionListener.onEvent(null, false, 2, null);
						}
					}
				}
			});
		}
	}
}
