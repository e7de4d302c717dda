/*
 * The strip is built once in the constructor as a horizontal layout with a searching icon and a
 * fixed grey label. startAnimation can be called any time after that and spins the icon without
 * end.
 */
package com.ralderia.home.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.readdle.PDFExpert5.R;

/**
 * "Searching for documents" strip: a turning icon and a short text, shown while a scan runs.
 */
public class HM_SearchingView
{
	private LinearLayout mContentView;
	/**
	 * Kept as a field because startAnimation needs it after construction.
	 */
	private ImageView mIcon;

	public HM_SearchingView(Context context)
	{
		mContentView = new LinearLayout(context);
		mContentView.setOrientation(LinearLayout.HORIZONTAL);
		mContentView.setGravity(Gravity.CENTER_VERTICAL);
		int padding = HM_ViewHolder.dp(context, 16);
		mContentView.setPadding(padding, 0, padding, 0);

		mIcon = new ImageView(context);
		mIcon.setImageResource(R.drawable.hm_searching_icon);
		mContentView.addView(mIcon, new LinearLayout.LayoutParams(HM_ViewHolder.dp(context, 20), HM_ViewHolder.dp(context, 20)));

		TextView text = new TextView(context);
		text.setText(R.string.hm_searching_documents);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		text.setTextColor(context.getResources().getColor(R.color.ui_color_grey_ff808080));
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textParams.leftMargin = HM_ViewHolder.dp(context, 10);
		mContentView.addView(text, textParams);
	}

	public View getContentView()
	{
		return mContentView;
	}

	public void startAnimation()
	{
		// The pivot sits at half the icon's own width and height, so the icon turns about its
		// center.
		RotateAnimation rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		// One full turn per second, repeated forever; the linear interpolator keeps the speed
		// constant, with no slowdown at the end of each turn.
		rotate.setDuration(1000);
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setInterpolator(new LinearInterpolator());
		// Calling again starts a new animation in place of the running one.
		mIcon.startAnimation(rotate);
	}
}
