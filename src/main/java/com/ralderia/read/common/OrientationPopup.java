/*
 * Builds a dialog holding a single-choice list of three localized orientation labels, in the order
 * landscape, portrait, follow the device, so a list position equals the orientation value. The
 * caller marks the current choice with setCheckedIndex, attaches a click listener that receives
 * the chosen position, then calls show and later dismiss; the popup itself stores no choice.
 */
package com.ralderia.read.common;

import android.app.Activity;
import android.app.Dialog;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralderia.app.util.AppResource;
import com.readdle.PDFExpert5.R;

/**
 * Lets the user pick the screen orientation of the reader: 0 landscape, 1 portrait, 2 follow the
 * device.
 */
public class OrientationPopup {
	private final Dialog dialog;
	private final ListView list;

	public OrientationPopup(Activity activity) {
		dialog = new Dialog(activity);
		dialog.setTitle(AppResource.getAppStringRes("rd_screen_lock_title", R.string.rd_screen_lock_title));
		list = new ListView(activity);
		// Single choice mode makes the list keep exactly one checked row, so checking a new index
		// clears the previous one.
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_single_choice, new String[] {
				AppResource.getAppStringRes("rd_screen_lock_landscape", R.string.rd_screen_lock_landscape),
				AppResource.getAppStringRes("rd_screen_lock_portrait", R.string.rd_screen_lock_portrait),
				AppResource.getAppStringRes("rd_screen_lock_auto", R.string.rd_screen_lock_auto)}));
		dialog.setContentView(list);
	}

	/**
	 * The index is a list position, 0 to 2, matching the orientation numbers of the class comment.
	 */
	public void setCheckedIndex(int index) {
		list.setItemChecked(index, true);
	}

	public void setItemClickListener(AdapterView.OnItemClickListener listener) {
		list.setOnItemClickListener(listener);
	}

	public void show() {
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}
}
