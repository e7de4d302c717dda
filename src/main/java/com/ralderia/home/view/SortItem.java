/*
 * A toolbar entry for one sort option whose arrow shows ascending or descending order, with a
 * direction that survives restarts. The direction is stored as a boolean in the app preferences
 * under the item's tag. It is read once in the constructor and written again on every setImgUp or
 * setImgDown call, so the image, the field and the stored value change together. Selection only
 * toggles whether the arrow is shown.
 */
package com.ralderia.home.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.PreferenceSettings;
import com.ralderia.app.util.AppResource;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;

class SortItem extends ToolbarItem {
	private boolean mSelected;

	private int mImgResUp;
	private int mImgResDown;
	private String mTag;

	private boolean mImgStateUp;

	public SortItem(Context context, String title, int imgResUp,
			int imgResDown, String tag) {
		// Starts with the down image; the stored direction applied below may replace it.
		super(context, title, imgResDown, 10);
		// Init UI attribute.
		mSelectTextColor = AppCore
				.getInstance()
				.getAppContext()
				.getResources()
				.getColor(
						AppResource.resolveResourceId(AppResource.R2.color,
								"home_sort_select", R.color.ui_color_blue_ff179cd8));
		mNoSelectTextColor = Color.BLACK;
		mImgResUp = imgResUp;
		mImgResDown = imgResDown;
		mTag = tag;

		// An item whose tag has never been saved reads false, so it starts pointing down.
		mImgStateUp = checkImgStateUp(mTag);
		if (mImgStateUp) {
			setImgUp();
		} else {
			setImgDown();
		}

		setTextSize(18);
	}

	public void setPadding(int left, int top, int right, int bottom) {
		if (mRootLayout != null)
			mRootLayout.setPadding(left, top, right, bottom);
	}

	public void setImgUp() {
		setImageResource(mImgResUp);
		mImgStateUp = true;
		setImgState(mTag, mImgStateUp);
	}

	public void setImgDown() {
		setImageResource(mImgResDown);
		mImgStateUp = false;
		setImgState(mTag, mImgStateUp);
	}

	private boolean checkImgStateUp(String tag) {
		return AppCore.getInstance().getPreferences()
				.getBoolean(PreferenceSettings.prefName, tag, false);
	}

	private void setImgState(String tag, boolean imgState) {
		AppCore.getInstance().getPreferences()
				.setBoolean(PreferenceSettings.prefName, tag, imgState);
	}

	public boolean getImgStateUp(){
		return mImgStateUp;
	}
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		mSelected = selected;
		if (mSelected) {
			mImage.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the arrow's space, so the item keeps the same
			// layout size whether selected or not.
			mImage.setVisibility(View.INVISIBLE);
		}
	}

	public boolean getSelect() {
		return mSelected;
	}
}
