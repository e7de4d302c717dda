/*
 * Feeds a list of attachment icons, pairing each picture resource with the text at the same index
 * and marking one row as selected. Rows read selectedIndex only while getView builds them, so a
 * new index set through setSelectedIndex shows only once getView runs again for those rows.
 */
package com.ralderia.annot.fileattachment;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * List adapter of the attachment icons: one row per icon with its picture and name; the selected
 * row is marked.
 */
class IconAdapter extends BaseAdapter {
	private Context context;
	private int[] iconResIds;
	private String[] iconTexts;
	/**
	 * Starts at zero, so the first row is marked until setSelectedIndex is called.
	 */
	private int selectedIndex;

	public IconAdapter(Context context, int[] iconResIds, String[] iconTexts) {
		this.context = context;
		this.iconResIds = iconResIds;
		this.iconTexts = iconTexts;
	}

	public void setSelectedIndex(int index) {
		selectedIndex = index;
	}

	@Override
	public int getCount() {
		// The icon array sets the row count, so iconTexts needs at least as many entries or
		// getView and getItem throw.
		return iconResIds.length;
	}

	@Override
	public Object getItem(int position) {
		return iconTexts[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		// Eight density-independent pixels in screen pixels: at density 2.0 this is 8 × 2.0 = 16,
		// and the cast truncates any fraction.
		int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
		row.setPadding(padding, padding, padding, padding);
		ImageView icon = new ImageView(context);
		icon.setImageResource(iconResIds[position]);
		row.addView(icon);
		TextView text = new TextView(context);
		text.setText(iconTexts[position]);
		text.setPadding(padding, 0, 0, 0);
		text.setTextColor(position == selectedIndex ? 0xff179cd8 : Color.BLACK);
		row.addView(text);
		row.setSelected(position == selectedIndex);
		return row;
	}
}
