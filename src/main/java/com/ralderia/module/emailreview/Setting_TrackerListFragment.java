/*
 * Settings screen that lists collaboration entries held in trackers and lets the user view or
 * delete them. onCreate builds the views, then loads the entries through trackerStore and greys
 * the edit button when there are none. Edit mode shows a checkbox on each row, and the chosen list
 * positions are kept in selectedPositions. The adapter, the checkbox listeners and deleteSelected
 * all read and change that list. Deleting removes the entries from trackers and passes their file
 * paths to trackerStore, while tapping a row outside edit mode, or its arrow in any mode, opens a
 * DocInfoDialog for that entry.
 */
package com.ralderia.module.emailreview;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.ScreenUtil;
import com.ralderia.module.sharedreview.DocInfoDialog;
import com.ralderia.module.sharedreview.ReviewerInfo;
import com.ralderia.module.sharedreview.SharedReviewManager;
import com.readdle.PDFExpert5.R;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class Setting_TrackerListFragment extends FragmentActivity {
	SharedReviewManager trackerStore = new SharedReviewManager();
	/**
	 * Backing list for the adapter; every index in selectedPositions refers into it.
	 */
	ArrayList<ReviewEntry> trackers = new ArrayList<ReviewEntry>();
	/**
	 * Positions of rows ticked in edit mode, boxed as Integer, so removal goes through indexOf to
	 * delete by value rather than by index.
	 */
	ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
	private ListView listView;
	TrackerAdapter adapter = new TrackerAdapter();
	TextView editButton;
	TextView doneButton;
	ImageView deleteButton;
	private boolean editMode;
	/**
	 * Starts null and is assigned only inside onResume's check.
	 */
	private String language;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forwards configuration changes to the app-wide event manager after the framework handles
		// them.
		AppCore.getInstance().getEventManager()
				.onConfigurationChanged(this, newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ScreenUtil.initScreen(this);
		super.onCreate(savedInstanceState);
		// initViews must run before updateEmptyState, which uses editButton and the layout that
		// initViews sets up.
		this.initViews();
		updateEmptyState();
		PushAgent.getInstance(this).onAppStart();
	}

	/**
	 * Resets the title, button and header texts from resources, then installs a fresh adapter so
	 * every row is inflated again with current resources.
	 */
	public void reloadResource() {
		TextView activityView = (TextView) findViewById(AppResource
				.resolveResourceId(AppResource.R2.id, "setting_tracker_title_back", R.id.setting_tracker_title_back));
		activityView.setText(getString(AppResource.resolveResourceId(
				AppResource.R2.string, "setting_tracker_back_description", R.string.setting_sharereview_tracker_title)));
		TextView editTextView = (TextView) findViewById(AppResource
				.resolveResourceId(AppResource.R2.id, "setting_tracker_title_edit", R.id.setting_tracker_title_edit));
		editTextView.setText(getString(AppResource.resolveResourceId(
				AppResource.R2.string, "setting_tracker_edit", R.string.setting_tracker_edit)));
		TextView doneTextView = (TextView) findViewById(AppResource
				.resolveResourceId(AppResource.R2.id, "setting_tracker_title_done", R.id.setting_tracker_title_done));
		doneTextView.setText(getString(AppResource.resolveResourceId(
				AppResource.R2.string, "setting_tracker_done", R.string.setting_tracker_done)));
		TextView viewTextView = (TextView) findViewById(AppResource
				.resolveResourceId(AppResource.R2.id, "setting_tracker_view", R.id.setting_tracker_view));
		viewTextView.setText(getString(AppResource.resolveResourceId(
				AppResource.R2.string, "setting_tracker_joined", R.string.setting_tracker_joined)));
		// Drops the existing row views before the new adapter is set.
		listView.removeAllViewsInLayout();
		adapter = new TrackerAdapter();
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	private void initViews() {
		// The content view must be set before any findViewById call below can find the toolbar and
		// list.
		setContentView(AppResource.resolveResourceId(AppResource.R2.layout, "setting_tracker", R.layout._30500_setting_tracker));
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) ((RelativeLayout) findViewById(AppResource
				.resolveResourceId(AppResource.R2.id, "setting_tracker_title", R.id.setting_tracker_title))).getLayoutParams();
		LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams) ((RelativeLayout) findViewById(AppResource
				.resolveResourceId(AppResource.R2.id, "setting_tracker_view_ly", R.id.setting_tracker_view_ly))).getLayoutParams();
		// Pads get the pad toolbar height and margins, phones get the phone values, for both the
		// title bar and the header row.
		if (AppCore.getInstance().getDisplay().isPad()) {
			param.height = AppResource
					.getDimensionPixelSize2("ux_toolbar_height_pad", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_toolbar_height_pad", R.dimen.ux_toolbar_height_pad));
			param.setMargins(
					AppResource.getDimensionPixelSize2("ux_horz_left_margin_pad", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_pad", R.dimen.ux_horz_left_margin_pad)), 0,
					AppResource.getDimensionPixelSize2("ux_horz_right_margin_pad", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_right_margin_pad", R.dimen.ux_horz_right_margin_pad)), 0);
			param2.setMargins(
					AppResource.getDimensionPixelSize2("ux_horz_left_margin_pad", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_pad", R.dimen.ux_horz_left_margin_pad)), 0,
					AppResource.getDimensionPixelSize2("ux_horz_right_margin_pad", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_right_margin_pad", R.dimen.ux_horz_right_margin_pad)), 0);
			} else {
			param.height = AppResource
					.getDimensionPixelSize2("ux_toolbar_height_phone", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_toolbar_height_phone", R.dimen.ux_toolbar_height_phone));
			param.setMargins(
					AppResource.getDimensionPixelSize2("ux_horz_left_margin_phone", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_phone", R.dimen.ux_horz_left_margin_phone)), 0,
					AppResource.getDimensionPixelSize2("ux_horz_right_margin_phone", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_right_margin_phone", R.dimen.ux_horz_right_margin_phone)), 0);
			param2.setMargins(
					AppResource.getDimensionPixelSize2("ux_horz_left_margin_phone", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_phone", R.dimen.ux_horz_left_margin_phone)), 0,
					AppResource.getDimensionPixelSize2("ux_horz_right_margin_phone", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_right_margin_phone", R.dimen.ux_horz_right_margin_phone)), 0);
			}
		ImageView close = (ImageView) findViewById(AppResource.resolveResourceId(
				AppResource.R2.id, "setting_tracker_back", R.id.setting_tracker_back));
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		deleteButton = (ImageView) findViewById(AppResource.resolveResourceId(
				AppResource.R2.id, "setting_track_title_delete", R.id.setting_track_title_delete));
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing ticked there is nothing to delete, so the list is left as it is.
				if (selectedPositions.size() == 0)
					return;
				deleteSelected();
				// A new adapter makes the ListView drop its recycled rows, so no row keeps a tick
				// from a removed entry.
				adapter = new TrackerAdapter();
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		});

		editButton = (TextView) findViewById(AppResource.resolveResourceId(
				AppResource.R2.id, "setting_tracker_title_edit", R.id.setting_tracker_title_edit));
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Edit mode cannot start on an empty list.
				if (trackers.size() == 0)
					return;
				editButton.setVisibility(View.GONE);
				doneButton.setVisibility(View.VISIBLE);
				deleteButton.setVisibility(View.VISIBLE);
				editMode = true;
				adapter.notifyDataSetChanged();
				// Each edit session starts with no selection; leaving edit mode through Done does
				// not clear it, this does.
				selectedPositions.clear();
			}
		});
		doneButton = (TextView) findViewById(AppResource.resolveResourceId(
				AppResource.R2.id, "setting_tracker_title_done", R.id.setting_tracker_title_done));
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doneButton.setVisibility(View.GONE);
				deleteButton.setVisibility(View.GONE);
				editButton.setVisibility(View.VISIBLE);
				editMode = false;
				// Removes the current rows so that the refresh rebuilds them with their checkboxes
				// hidden.
				listView.removeAllViewsInLayout();
				adapter.notifyDataSetChanged();
			}
		});

		listView = (ListView) findViewById(AppResource.resolveResourceId(
				AppResource.R2.id, "setting_tracker_list", R.id.setting_tracker_list));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Taps that AppUtil reports as repeated are ignored.
				if (!AppUtil.isRepeatedClick()) {
					if (editMode == true) {
						// The row passed in is the outer LinearLayout from getView, which carries
						// the ItemHolder as its tag.
						ItemHolder holder = (ItemHolder) view.getTag();
						adapter.toggleSelection(holder, position);
						adapter.notifyDataSetChanged();
					} else {
						showTrackerDetail(position);
					}
				}
			}
		});
	}

	private void deleteSelected() {
		// remove from the highest position down so the remaining positions stay valid
		ArrayList<String> deletedPaths = new ArrayList<String>();
		// Sorting ascending and walking back from the end removes the highest index first. With
		// selection [3,1], sorting gives [1,3]: index 3 goes, then 1; removing 1 first would shift
		// the old index 3 to 2.
		Collections.sort(selectedPositions);
		for (int i = selectedPositions.size() - 1; i >= 0; i--) {
			// Unboxing to int makes trackers.remove below remove by index, not by object.
			int position = selectedPositions.get(i);
			deletedPaths.add(trackers.get(position).filePath);
			trackers.remove(position);
		}
		selectedPositions.clear();
		// All deleted paths go to the store in a single call after the in-memory list is updated.
		trackerStore.removeCollabEntries(deletedPaths);
		// Once the list is empty the toolbar goes back to the disabled grey edit button with the
		// no-joined text, as on an empty start.
		if (trackers.size() < 1) {
			deleteButton.setVisibility(View.GONE);
			doneButton.setVisibility(View.GONE);
			editButton.setVisibility(View.VISIBLE);
			editButton.setEnabled(false);
			editButton.setTextColor(AppResource.getColor2("ui_color_grey_ffb1b1b1", AppResource.resolveResourceId(AppResource.R2.color, "ui_color_grey_ffb1b1b1",
					R.color.ui_color_grey_ffb1b1b1)));
			TextView viewTextView = (TextView) findViewById(AppResource
					.resolveResourceId(AppResource.R2.id, "setting_tracker_view", R.id.setting_tracker_view));
			viewTextView.setText(getString(AppResource.resolveResourceId(
					AppResource.R2.string, "setting_tracker_nojoined", R.string.setting_tracker_nojoined)));

		}
	}

	private void updateEmptyState() {
		// trackers is handed to loadCollabEntries and its size is checked right after; an empty
		// result disables and greys the edit button and shows the no-joined text.
		trackerStore.loadCollabEntries(trackers);
		if (trackers.size() < 1) {
			editButton.setEnabled(false);
			editButton.setTextColor(AppResource.getColor2("ui_color_grey_ffb1b1b1", AppResource.resolveResourceId(AppResource.R2.color, "ui_color_grey_ffb1b1b1",
					R.color.ui_color_grey_ffb1b1b1)));
			TextView viewTextView = (TextView) findViewById(AppResource
					.resolveResourceId(AppResource.R2.id, "setting_tracker_view", R.id.setting_tracker_view));
			viewTextView.setText(getString(AppResource.resolveResourceId(
					AppResource.R2.string, "setting_tracker_nojoined", R.string.setting_tracker_nojoined)));
		}
	}

	private void showTrackerDetail(int pos) {
		// Entries with state 1 are looked up by file path and document id, others by document id
		// alone; infoVals starts empty and is passed to the store call and then to the dialog.
		int state = trackers.get(pos).state;
		String filePath = trackers.get(pos).filePath;
		String docId = trackers.get(pos).docId;
		ArrayList<String> infoVals = new ArrayList<String>();
		ArrayList<ReviewerInfo> reviewers;
		if (state == 1) {
			reviewers = trackerStore.getReviewInfo(filePath, docId, infoVals);
		} else {
			reviewers = trackerStore.getReviewDetails(docId, infoVals);
		}
		DocInfoDialog trackerDialog = new DocInfoDialog(this);
		trackerDialog.setReviewers(reviewers);
		trackerDialog.setInfoValues(infoVals);
		// Only the second updateDisplay argument differs: false for state 1, true otherwise.
		if (state == 1) {
			trackerDialog.updateDisplay(1, false);
		} else {
			trackerDialog.updateDisplay(1, true);
		}
		trackerDialog.show();
	}

	/**
	 * Caches the row's child views so recycled rows skip findViewById; stored as the tag of the
	 * outer row layout.
	 */
	class ItemHolder {
		public RelativeLayout itemLayout;
		public TextView nameView;
		public TextView pathView;
		public CheckBox checkBox;
		public ImageView gotoView;
	}

	class TrackerAdapter extends BaseAdapter {
		/**
		 * Holds the most recently inflated item layout; each new row overwrites it.
		 */
		View itemView;

		@Override
		public int getCount() {
			return trackers.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null and 0 here; clicks and selection work only with the position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ReviewEntry note = trackers.get(position);
			ItemHolder holder;
			// A recycled row is unticked first and ticked again below only if its position is
			// selected, so it cannot show the tick of the row it last displayed.
			if (convertView != null) {
				holder = (ItemHolder) convertView.getTag();
				holder.checkBox.setChecked(false);
			} else {
				// Each new row is a LinearLayout wrapping the inflated item, and the holder is
				// tagged on that wrapper, the view the ListView hands back on clicks.
				convertView = new LinearLayout(getApplicationContext());
				final LinearLayout layout = (LinearLayout) convertView;
				holder = new ItemHolder();
				itemView = (View) View.inflate(getApplicationContext(), AppResource.resolveResourceId(AppResource.R2.layout, "setting_tracker_listitem", R.layout._30500_setting_tracker_listitem), null);
				holder.itemLayout = (RelativeLayout) itemView
						.findViewById(AppResource.resolveResourceId(
								AppResource.R2.id, "setting_tracker_listitem_ly", R.id.setting_tracker_listitem_ly));
				holder.nameView = (TextView) itemView.findViewById(AppResource
						.resolveResourceId(AppResource.R2.id, "setting_tracker_listitem_name", R.id.setting_tracker_listitem_name));
				holder.pathView = (TextView) itemView.findViewById(AppResource
						.resolveResourceId(AppResource.R2.id, "setting_tracker_listitem_path", R.id.setting_tracker_listitem_path));
				holder.checkBox = (CheckBox) itemView.findViewById(AppResource
						.resolveResourceId(AppResource.R2.id, "setting_tracker_listitem_checkbox", R.id.setting_tracker_listitem_checkbox));
				holder.gotoView = (ImageView) itemView.findViewById(AppResource
						.resolveResourceId(AppResource.R2.id, "setting_sharereview_track_gotoiv", R.id.setting_sharereview_track_gotoiv));
				layout.setTag(holder);
				LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) ((RelativeLayout) itemView
						.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "setting_tracker_listitem_ly", R.id.setting_tracker_listitem_ly))).getLayoutParams();
				if (AppCore.getInstance().getDisplay().isPad()) {
					param.setMargins(
							AppResource.getDimensionPixelSize2("ux_horz_left_margin_pad", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_pad", R.dimen.ux_horz_left_margin_pad)), 0,
							AppResource.getDimensionPixelSize2("ux_horz_right_margin_pad", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_right_margin_pad", R.dimen.ux_horz_right_margin_pad)), 0);
				} else {
					param.setMargins(
							AppResource.getDimensionPixelSize2("ux_horz_left_margin_phone", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_left_margin_phone", R.dimen.ux_horz_left_margin_phone)), 0,
							AppResource.getDimensionPixelSize2("ux_horz_right_margin_phone", AppResource.resolveResourceId(AppResource.R2.dimen, "ux_horz_right_margin_phone", R.dimen.ux_horz_right_margin_phone)), 0);
				}
				layout.addView(itemView);
			}
			holder.nameView.setText(note.fileName);
			// Shows the folder part of the path, e.g. "/sdcard/docs/a.pdf" gives "/sdcard/docs". A
			// slash at index 0 or no slash (-1) fails slashIdx > 0, so "/a.pdf" is shown whole.
			int slashIdx = note.filePath.lastIndexOf('/');
			holder.pathView.setText(note.filePath.substring(0, slashIdx > 0 ? slashIdx
					: note.filePath.length()));

			final CheckBox checkBox = holder.checkBox;
			if (editMode == true) {
				holder.checkBox.setVisibility(View.VISIBLE);
				if (selectedPositions.contains(position)) {
					// item is checked
					checkBox.setChecked(true);
				}
				// The listener is set again on every bind so it captures this row's current
				// position rather than the one the recycled view last showed.
				holder.checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (checkBox.isChecked()) {
							// item was just checked
							selectedPositions.add(position);
						} else {
							// indexOf finds the boxed position by value; remove(int) then deletes
							// at that index, since remove(position) would delete by index.
							selectedPositions.remove(selectedPositions
									.indexOf(position));
						}
					}
				});
			} else {
				holder.checkBox.setVisibility(View.GONE);
			}

			// The arrow opens the detail dialog in either mode, unlike a row tap, which selects in
			// edit mode.
			holder.gotoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTrackerDetail(position);
				}
			});
			return convertView;
		}

		/**
		 * Flips the checkbox and keeps selectedPositions in step with it; called from row taps,
		 * while direct checkbox taps update the list in their own listener.
		 */
		public void toggleSelection(ItemHolder holder, int position) {
			if (holder.checkBox.isChecked()) {
				holder.checkBox.setChecked(false);
				selectedPositions.remove(selectedPositions.indexOf(position));
			} else {
				holder.checkBox.setChecked(true);
				selectedPositions.add(position);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// reloadResource runs only when a language is stored and differs from the current default
		// locale's language, which is then stored.
		if (language != null
				&& language.equals(Locale.getDefault().getLanguage()) == false) {
			language = Locale.getDefault().getLanguage();
			reloadResource();
		}
	}
}
