/*
 * Grid adapter that shows each merge item's title and thumbnail, with removal by position and
 * per-item reorder checks; GridDragController forwards drag moves to onItemMoved.
 */
package com.ralderia.module.createpdf.dynamicImp;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralderia.home.photo2pdf.editpdf.BaseDynamicGridAdapterForCount;
import com.readdle.PDFExpert5.R;

import java.util.List;

public class MergeGridAdapter extends BaseDynamicGridAdapterForCount {
	private static final String TAG = "c";

	public MergeGridAdapter(Context context, List<MergeItem> items, int columnCount) {
		super(context, items, columnCount);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Cells are recycled with their holder kept in the view tag, and bind sets both fields on
		// each reuse.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout._60000_createpdf_merge_editpdf_doc, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		MergeItem item = (MergeItem) getItem(position);
		holder.bind(item, position);

		return convertView;
	}

	public void removeItem(int position) {
		// The item is looked up by position and then removed by object through the base class; its
		// title is logged afterwards.
		MergeItem removedItem = (MergeItem) getItem(position);
		super.remove(removedItem);
		Log.d(TAG, "Delete item: " + removedItem.getTitle());
	}

	@Override
	public boolean canReorder(int position) {
		List<?> items = getItems();
		MergeItem item = (MergeItem) items.get(position);
		return item.canReorder(position);
	}

	public void onItemMoved(int oldPosition, int newPosition) {
	}

	private class ViewHolder {
		private TextView titleView;
		private ImageView imageView;

		private ViewHolder(View view) {
			titleView = (TextView) view.findViewById(R.id.item_title);
			imageView = (ImageView) view.findViewById(R.id.item_img);
		}

		void bind(MergeItem item, int position) {
			titleView.setText(item.getTitle());
			imageView.setImageBitmap(item.getThumbnail());
		}
	}
}
