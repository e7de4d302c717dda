/*
 * Feeds a list with one row per font size, showing the size as an int followed by "px" and a check
 * image only where the flag at the same index in selected is true. Both arrays are kept by
 * reference and read by position, so selected must be at least as long as fontSizes, and a change
 * to either shows on the next getView. Rows are recycled through a ViewHolder kept as the view's
 * tag. Inflation, sizing and padding happen once per row view, while text, color and check
 * visibility are set on every bind.
 */
package com.ralderia.view.propertybar.imp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppResource;
import com.readdle.PDFExpert5.R;

public class FontSizeAdapter extends BaseAdapter {

	private Context context;
	private float[] fontSizes;
	private boolean[] selected;

	public FontSizeAdapter(Context context, float[] fontSizes,
			boolean[] selected) {
		this.context = context;
		this.fontSizes = fontSizes;
		this.selected = selected;
	}

	@Override
	public int getCount() {
		return fontSizes.length;
	}

	@Override
	public Object getItem(int position) {
		return fontSizes[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View view = convertView;

		if (convertView == null) {
			holder = new ViewHolder();

			view = LayoutInflater.from(context).inflate(
					R.layout._30500_pb_fontstyle_fontsizeitem, null);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			// hard code set item height
			if(AppCore.getInstance().getDisplay().isPad()) {
				params.height = (int) AppCore.getInstance().getAppContext().getResources()
						.getDimension(AppResource.getResourceId(AppResource.R2.dimen, "ux_list_item_height_1l_pad", R.dimen.ux_list_item_height_1l_pad));
			}
			else {
				params.height = (int) AppCore.getInstance().getAppContext().getResources()
						.getDimension(AppResource.getResourceId(AppResource.R2.dimen, "ux_list_item_height_1l_phone", R.dimen.ux_list_item_height_1l_phone));
			}
			view.setLayoutParams(params);
			// The phone margin dimension pads both sides on pads and phones alike.
			int padding = (int) AppCore.getInstance().getAppContext().getResources()
					.getDimension(AppResource.getResourceId(AppResource.R2.dimen, "ux_horz_left_margin_phone", R.dimen.ux_horz_left_margin_phone));
			view.setPadding(padding, 0, padding, 0);

			holder.textView = (TextView) view.findViewById(R.id.pb_tv_fontSizeItem);
			holder.imageView = (ImageView) view
					.findViewById(R.id.pb_iv_fontSizeItem_selected);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// The fraction is truncated, e.g. 12.5f shows as 12px.
		holder.textView.setText((int) fontSizes[position] + "px");
		holder.imageView.setImageResource(R.drawable._30500_pb_selected);

		// Both branches set color and visibility because a recycled row still carries the values
		// of the row it last showed.
		if (selected[position]) {
			holder.textView.setTextColor(context.getResources().getColor(
					AppResource.getResourceId(AppResource.R2.color, "ui_color_blue_ff179cd8",
							R.color.ui_color_blue_ff179cd8)));
			holder.imageView.setVisibility(View.VISIBLE);
		} else {
			holder.textView.setTextColor(context.getResources().getColor(
					AppResource.getResourceId(AppResource.R2.color, "ui_color_grey_ff9a9a9a",
							R.color.ui_color_grey_ff9a9a9a)));
			holder.imageView.setVisibility(View.GONE);
		}

		return view;
	}

	private class ViewHolder {
		private TextView textView;
		private ImageView imageView;
	}

}
