/*
 * List adapter for cloud servers. Rows come from the CloudListener's getItems(), optionally
 * followed by a fixed cloud row, and the final row is always the add-server entry. Each server row
 * has a func button that opens an options panel. selectedHolder tracks the one row whose panel is
 * open, and showOptions and hideOptions keep at most one open at a time. A touch-down while a
 * panel is open is swallowed, and lifting or cancelling a touch closes the panel. Clicks on the
 * panel pass the row's position to dataSource.onItemClick.
 */
package com.ralderia.home.cloud;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.readdle.PDFExpert5.R;

public class CloudListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * Controls only the fixed cloud row above the last row; the add-server row is counted whether
	 * this is true or false.
	 */
	private boolean showAddButton = true;
	CloudListener dataSource;
	/**
	 * Built once on first request and returned for every later call to the last position.
	 */
	private TextView addServerView;

	public CloudListAdapter(Context context, CloudListener dataSource) {
		this.inflater = LayoutInflater.from(context);
		this.dataSource = dataSource;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getCount() {
		// With 3 items and the flag true there are 5 rows: positions 0 to 2 are servers, 3 is the
		// fixed cloud row and 4 is add-server. With the flag false there are 4 rows.
		return showAddButton ? dataSource.getItems().size() + 2 : dataSource.getItems().size() + 1;
	}

	public void setAddButtonShown(boolean buttonShown) {
		showAddButton = buttonShown;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;

		// The add-server view carries no tag, so if the list later passes it back as convertView,
		// the getTag() == null test below inflates a fresh row instead of casting it.
		if (position == getCount() - 1) {
			if (addServerView == null) {
				addServerView = new TextView(AppCore.getInstance().getAppContext());
				addServerView.setText("+ " + AppCore.getInstance().getAppContext().getString(R.string.cloud_add_server));
				addServerView.setBackgroundColor(0xFFFFFFFF);
				addServerView.setTextColor(0xFF000000);
				addServerView.setGravity(Gravity.CENTER_VERTICAL);
				if (AppCore.getInstance().getDisplay().isPad())
					addServerView.setPadding(
							(int) (AppCore.getInstance().getAppContext().getResources().getDimension(R.dimen.ux_horz_left_margin_pad)), 0, 0, 0);
				else
					addServerView.setPadding(
							(int) (AppCore.getInstance().getAppContext().getResources().getDimension(R.dimen.ux_horz_left_margin_phone)), 0, 0, 0);
				addServerView.setId(R.id.fb_cloud_item_addcloud);
				addServerView.setMinimumHeight(AppCore.getInstance().getDisplay().toPx(48));
			}
			return addServerView;
		} else {
			if (convertView == null || convertView.getTag() == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout._30500_cloudlist_file_item, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.fb_item_icon);
				holder.icon.setVisibility(View.VISIBLE);
				holder.name = (TextView) convertView.findViewById(R.id.fb_item_name);
				holder.name.setVisibility(View.VISIBLE);
				holder.func = (ImageView) convertView.findViewById(R.id.fb_item_func);
				holder.func.setVisibility(View.VISIBLE);

				holder.date = (TextView) convertView.findViewById(R.id.fb_item_date);
				holder.date.setVisibility(View.VISIBLE);
				holder.deleteIcon = (ImageView) convertView
						.findViewById(R.id.fb_item_delete);
				holder.deleteText = (TextView) convertView
						.findViewById(R.id.fb_item_delete_tv);
				holder.funcLayout = (LinearLayout) convertView
						.findViewById(R.id.fb_item_func_layout);
				// The listener registers itself on funcLayout in its constructor and is kept as
				// the tag, so recycled rows can retarget it through setPosition.
				holder.funcLayout.setTag(new PositionClickListener(holder.funcLayout, position) {

					@Override
					public void onClick(View v) {
						dataSource.onItemClick(getPosition());
						hideOptions();
					}
				});
				convertView.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View arg0, MotionEvent arg1) {
						// Returning true consumes the press, so a row cannot be pressed while
						// another row's panel is open.
						if(arg1.getAction() == MotionEvent.ACTION_DOWN && selectedHolder != null)
							return true;
						if(arg1.getAction() == MotionEvent.ACTION_CANCEL || arg1.getAction() == MotionEvent.ACTION_UP){
							hideOptions();
						}
						return false;
					}
				});
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				// A recycled row now shows a different position, so its panel click must report
				// the new index.
				PositionClickListener listener = (PositionClickListener) holder.funcLayout
						.getTag();
				listener.setPosition(position);
				// If the recycled view held the open panel, that panel is closed, because it
				// belonged to a different row.
				if (holder == selectedHolder)
					hideOptions();
			}

			// Resets the id, so a recycled view that showed the fixed cloud row does not keep that
			// row's id.
			convertView.setId(0);
			// The fixed cloud row hides func and date and returns early, skipping the func
			// listener and select-mode handling below.
			if (position == getCount() - 2 && showAddButton) {
				holder.icon.setBackgroundResource(R.drawable._30500_cloud_foxitcloud_icon);
				holder.name.setText(AppCore.getInstance().getAppContext().getString(R.string.fx_string_fxdrive_title));
				holder.name.setBackgroundColor(0xFFFFFFFF);
				holder.name.setTextColor(0xFF000000);
				holder.name.setGravity(Gravity.CENTER_VERTICAL);
				holder.name.setClickable(false);
				holder.func.setVisibility(View.GONE);
				holder.date.setVisibility(View.GONE);
				convertView.setId(R.id.fb_cloud_item_foxitcloud);
				return convertView;

			}
			// Restores the date, which may have been hidden when this view last showed the fixed
			// cloud row.
			holder.date.setVisibility(View.VISIBLE);
			// A provider with this exact name gets the logout icon and no delete label; every
			// other provider gets the delete icon and label.
			if (dataSource.getItems().get(position).file.getName().equals("Zaltero Drive")) {
				holder.deleteIcon
						.setBackgroundResource(R.drawable._50300_fb_logout_selector);
				holder.deleteText.setVisibility(View.GONE);
			} else {
				holder.deleteIcon
						.setBackgroundResource(R.drawable._30500_fb_delete_selector);
				holder.deleteText.setVisibility(View.VISIBLE);
			}
			// The icon resource id is the return value of setOnline(false) on the row's provider.
			holder.icon.setBackgroundResource(dataSource.getItems().get(position).file
					.setOnline(false));
			holder.name.setText(dataSource.getItems().get(position).title);
			holder.date.setText(dataSource.getItems().get(position).date);
		}
		// The listener is set again on every bind, so it captures this holder and not one from an
		// earlier position.
		holder.func.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOptions(holder);
			}

		});
		// In select mode func is hidden, and the panel's visibility is left as it was.
		if (dataSource.isInSelectMode()) {
			holder.func.setVisibility(View.INVISIBLE);
		} else {
			
			// Rebinding the open row keeps its panel showing, and other rows show func with their
			// panel hidden.
			if (selectedHolder==holder) {
				holder.func.setVisibility(View.INVISIBLE);
				holder.funcLayout.setVisibility(View.VISIBLE);
			} else {
				holder.func.setVisibility(View.VISIBLE);
				holder.funcLayout.setVisibility(View.INVISIBLE);
			}
		}

		return convertView;
	}

	/**
	 * Child views of one server row, stored as the row's tag so findViewById runs only when a row
	 * is inflated.
	 */
	public final class ViewHolder {
		public ImageView func;
		public ImageView icon;
		public TextView name;
		public LinearLayout funcLayout;
		public TextView date;
		public ImageView deleteIcon;
		public TextView deleteText;
	}

	/**
	 * Click listener whose target position can be changed after creation; subclasses read it
	 * through getPosition.
	 */
	abstract class PositionClickListener implements android.view.View.OnClickListener {

		private int position;

		PositionClickListener(View view, int pos) {
			view.setOnClickListener(this);
			this.position = pos;
		}

		public void setPosition(int pos) {
			position = pos;
		}

		public int getPosition() {
			return position;
		}
	}

	/**
	 * The row whose options panel is open, or null when none is open.
	 */
	private ViewHolder selectedHolder;

	/**
	 * Closes any open panel before opening this one, so opening a second row leaves exactly one
	 * panel visible.
	 */
	private void showOptions(ViewHolder holder) {

		if (selectedHolder != null) {
			// hide existing function panel
			selectedHolder.funcLayout.setVisibility(View.GONE);
			selectedHolder.func.setVisibility(View.VISIBLE);
		}
		holder.funcLayout.setVisibility(View.VISIBLE);
		holder.func.setVisibility(View.GONE);
		selectedHolder = holder;
	}

	/**
	 * Public so that callers outside the adapter can close the open panel as well; safe to call
	 * when nothing is open.
	 */
	public void hideOptions() {
		if (selectedHolder != null) {
			selectedHolder.funcLayout.setVisibility(View.GONE);
			selectedHolder.func.setVisibility(View.VISIBLE);
		}
		selectedHolder = null;
	}
}
