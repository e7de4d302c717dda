/*
 * Rows are built in code and reused through convertView, so getView only rebinds the text and the
 * check visibility for each position. The selection is a plain index held by the adapter and
 * compared against each row's position.
 */
package com.ralderia.home.setting;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.readdle.PDFExpert5.R;

/**
 * Single-choice list of setting values: one row per text, the selected row carries a check mark.
 */
public class SettingListAdapter extends BaseAdapter
{
	private Context context;
	private String[] items;
	/**
	 * -1 matches no position, so no row shows the check until setSelectedPosition is called.
	 */
	private int selectedPosition = -1;

	public SettingListAdapter(Context context, String[] items)
	{
		this.context = context;
		this.items = items;
	}

	/**
	 * Only stores the index; rows already on screen change only when getView runs again, for
	 * example after notifyDataSetChanged.
	 */
	public void setSelectedPosition(int position)
	{
		selectedPosition = position;
	}

	@Override
	public int getCount()
	{
		return items == null ? 0 : items.length;
	}

	@Override
	public Object getItem(int position)
	{
		return items[position];
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled view is assumed to be a row built below, with the text at child 0 and the
		// check at child 1.
		LinearLayout row = (LinearLayout) convertView;
		if (row == null)
		{
			float density = context.getResources().getDisplayMetrics().density;
			row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setMinimumHeight((int) context.getResources().getDimension(R.dimen.ux_list_item_height_1l_phone));
			row.setPadding((int) (16 * density), 0, (int) (16 * density), 0);

			TextView text = new TextView(context);
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			text.setTextColor(context.getResources().getColor(R.color.ui_color_black));
			row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

			ImageView check = new ImageView(context);
			check.setImageResource(R.drawable.hm_setting_checked);
			row.addView(check, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		((TextView) row.getChildAt(0)).setText(items[position]);
		// INVISIBLE rather than GONE keeps the check's space, so the text has the same width in
		// every row.
		row.getChildAt(1).setVisibility(position == selectedPosition ? View.VISIBLE : View.INVISIBLE);
		return row;
	}
}
