/*
 * The current path lives only in mCurPath, set through setPath, which also shows it in the bar. A
 * tap computes the parent from that stored path and hands it to the listener, but the bar does not
 * change its own path. The new folder appears only after setPath is called again. A storage root,
 * or a path with no separator after its first character, has no parent, so the listener gets null.
 */
package com.ralderia.home.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.util.List;

/**
 * Path bar above a file list: an "up" icon and the current path. A tap on the bar asks the
 * listener to open the parent folder; the parent of a storage root is null, the list of roots.
 */
public class HM_PathView
{
	public interface pathChangedListener
	{
		void onPathChanged(String path);
	}

	private LinearLayout mContentView;
	private TextView mPathText;
	private String mCurPath;
	private pathChangedListener mListener;

	public HM_PathView(Context context)
	{
		mContentView = new LinearLayout(context);
		mContentView.setOrientation(LinearLayout.HORIZONTAL);
		mContentView.setGravity(Gravity.CENTER_VERTICAL);
		mContentView.setBackgroundResource(R.drawable.hm_popup_item_selector);
		mContentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) context.getResources().getDimension(R.dimen.ux_list_item_height_1l_phone)));
		int padding = HM_ViewHolder.dp(context, 16);
		mContentView.setPadding(padding, 0, padding, 0);

		ImageView upIcon = new ImageView(context);
		upIcon.setImageResource(R.drawable.hm_path_up);
		mContentView.addView(upIcon, new LinearLayout.LayoutParams(HM_ViewHolder.dp(context, 24), HM_ViewHolder.dp(context, 24)));

		mPathText = new TextView(context);
		mPathText.setSingleLine();
		// Truncating at the start keeps the end of a long path, the current folder, visible.
		mPathText.setEllipsize(TextUtils.TruncateAt.START);
		mPathText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		mPathText.setTextColor(context.getResources().getColor(R.color.ui_color_grey_ff808080));
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		textParams.leftMargin = HM_ViewHolder.dp(context, 10);
		mContentView.addView(mPathText, textParams);

		mContentView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With no path set yet, or nobody listening, the tap does nothing.
				if (mCurPath == null || mListener == null)
					return;
				mListener.onPathChanged(getParentPath(mCurPath));
			}
		});
	}

	private String getParentPath(String path)
	{
		// Storage roots are compared with the path by exact string equality.
		List<String> roots = AppCore.getInstance().getStorageHelper().getStoragePaths();
		if (roots != null && roots.contains(path))
			return null;
		// For "/storage/emulated/0/Docs" the last separator splits off "Docs" and
		// "/storage/emulated/0" is returned; for "/Docs" the index is 0 and the result is null.
		int idx = path.lastIndexOf(File.separator);
		if (idx <= 0)
			return null;
		return path.substring(0, idx);
	}

	public View getContentView()
	{
		return mContentView;
	}

	public void setPath(String path)
	{
		mCurPath = path;
		mPathText.setText(path == null ? "" : path);
	}

	public String getCurPath()
	{
		return mCurPath;
	}

	public void setPathChangedListener(pathChangedListener listener)
	{
		mListener = listener;
	}
}
