/*
 * Each nested class builds its children in the constructor and exposes them through getters, so
 * callers fill and wire them. The package helpers dp and line are shared by these classes and by
 * other views in this package. Hidden parts, such as the lines of a popup row and the title of a
 * popup body, start GONE and are switched on by callers. SearchView carries its own listener
 * interfaces and forwards text changes and close taps to them.
 */
package com.ralderia.home.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.readdle.PDFExpert5.R;

/**
 * Small views shared by the home screen: popup rows and popup bodies, the select-all strip, the
 * search box of the top bar and the folder target view of the copy/move dialog.
 */
public class HM_ViewHolder
{
	/**
	 * Converts dp to pixels with the screen density and truncates: at density 1.5, 16 dp gives 24
	 * px, and 0.5 dp at density 1 gives 0.
	 */
	static int dp(Context context, float dp)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	static View line(Context context, int colorRes, float heightDp)
	{
		View line = new View(context);
		line.setBackgroundColor(context.getResources().getColor(colorRes));
		// Math.max keeps the line at least 1 px tall even when the dp value truncates to 0; the
		// params are LinearLayout ones, so the line suits LinearLayout parents.
		line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(context, heightDp))));
		return line;
	}

	/**
	 * One row of a popup menu: an icon, the title and a mark image on the right; the top line, end
	 * line and divider are hidden until a menu shows them.
	 */
	public static class PopupItem extends LinearLayout
	{
		/**
		 * Holds the icon, title and mark, so setPaddingLeft can indent the content without
		 * shifting the lines above and below it.
		 */
		private LinearLayout mRow;
		private ImageView mImageIcon;
		private TextView mTextView;
		private ImageView mImageView;
		private View mTopLine;
		private View mEndLine;
		private View mDividerView;

		public PopupItem(Context context)
		{
			super(context);
			setOrientation(VERTICAL);
			setBackgroundResource(R.drawable.hm_popup_item_selector);

			// The parts are stacked vertically in this order: top line, row, end line, then the 8
			// dp divider.
			mTopLine = line(context, R.color.ui_color_grey_ffe1e1e1, 1);
			mTopLine.setVisibility(GONE);
			addView(mTopLine);

			mRow = new LinearLayout(context);
			mRow.setOrientation(HORIZONTAL);
			mRow.setGravity(Gravity.CENTER_VERTICAL);
			mRow.setMinimumHeight(dp(context, 48));
			mRow.setPadding(dp(context, 10), 0, dp(context, 10), 0);

			mImageIcon = new ImageView(context);
			LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(context, 24), dp(context, 24));
			iconParams.rightMargin = dp(context, 12);
			mRow.addView(mImageIcon, iconParams);

			mTextView = new TextView(context);
			mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			// A color state list lets the text color follow the enabled state that setEnabled
			// passes on.
			mTextView.setTextColor(context.getResources().getColorStateList(R.color.hm_popup_text_selector));
			mTextView.setSingleLine();
			mRow.addView(mTextView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

			mImageView = new ImageView(context);
			LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			markParams.leftMargin = dp(context, 12);
			// The mark takes no space until a caller makes it visible.
			mImageView.setVisibility(GONE);
			mRow.addView(mImageView, markParams);

			addView(mRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			mEndLine = line(context, R.color.ui_color_grey_ffe1e1e1, 1);
			mEndLine.setVisibility(GONE);
			addView(mEndLine);

			mDividerView = line(context, R.color.ui_color_grey_ffe1e1e1, 8);
			mDividerView.setVisibility(GONE);
			addView(mDividerView);
		}

		public TextView getTextView()
		{
			return mTextView;
		}

		public ImageView getImageView()
		{
			return mImageView;
		}

		public ImageView getmImageIcon()
		{
			return mImageIcon;
		}

		public View getTopLine()
		{
			return mTopLine;
		}

		public View getEndLine()
		{
			return mEndLine;
		}

		public View getDividerView()
		{
			return mDividerView;
		}

		public void setPaddingLeft(int left)
		{
			// Only the left padding changes; the other three are read back so they are kept.
			mRow.setPadding(left, mRow.getPaddingTop(), mRow.getPaddingRight(), mRow.getPaddingBottom());
		}

		@Override
		public void setEnabled(boolean enabled)
		{
			super.setEnabled(enabled);
			// Passing the state on lets the text and icon switch their state-dependent look
			// together with the row.
			mTextView.setEnabled(enabled);
			mImageIcon.setEnabled(enabled);
		}
	}

	/**
	 * Body of a popup menu: an optional title, a line under it and the list of rows.
	 */
	public static class PopupView extends LinearLayout
	{
		private TextView mTextView;
		private View mTopLine;
		private ListView mListView;

		/**
		 * hasTitle only controls whether the title shows; the title view is created either way, so
		 * getTextView never returns null.
		 */
		public PopupView(Context context, boolean hasTitle)
		{
			super(context);
			setOrientation(VERTICAL);

			mTextView = new TextView(context);
			mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			mTextView.setTextColor(context.getResources().getColor(R.color.ui_color_grey_ff808080));
			mTextView.setSingleLine();
			mTextView.setGravity(Gravity.CENTER_VERTICAL);
			mTextView.setMinHeight(dp(context, 40));
			mTextView.setPadding(dp(context, 16), 0, dp(context, 16), 0);
			mTextView.setVisibility(hasTitle ? VISIBLE : GONE);
			addView(mTextView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			mTopLine = line(context, R.color.ui_color_grey_ffe1e1e1, 1);
			mTopLine.setVisibility(GONE);
			addView(mTopLine);

			mListView = new ListView(context);
			mListView.setDivider(null);
			// A zero cache color hint keeps the list transparent while scrolling, and the
			// transparent selector leaves press feedback to each row's own background.
			mListView.setCacheColorHint(0);
			mListView.setSelector(android.R.color.transparent);
			addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		public ListView getListView()
		{
			return mListView;
		}

		public TextView getTextView()
		{
			return mTextView;
		}

		public void setTopLine(boolean visible)
		{
			mTopLine.setVisibility(visible ? VISIBLE : GONE);
		}
	}

	/**
	 * Strip shown over a list in edit mode: a "select all" label and its check box, whose id is
	 * hm_all_select_checkbox.
	 */
	public static class AllSelectView extends RelativeLayout
	{
		private CheckBox mCheckBox;
		private TextView mTextView;

		public AllSelectView(Context context)
		{
			super(context);
			setBackgroundColor(context.getResources().getColor(R.color.ui_color_white));
			setMinimumHeight((int) context.getResources().getDimension(R.dimen.ux_list_item_height_1l_phone));
			setPadding(dp(context, 16), 0, dp(context, 16), 0);

			mTextView = new TextView(context);
			mTextView.setText(R.string.hm_select_all);
			mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			mTextView.setTextColor(context.getResources().getColor(R.color.ui_color_black));
			RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			textParams.addRule(ALIGN_PARENT_LEFT);
			textParams.addRule(CENTER_VERTICAL);
			addView(mTextView, textParams);

			mCheckBox = new CheckBox(context);
			// The fixed id lets the check box be found with findViewById from an enclosing layout.
			mCheckBox.setId(R.id.hm_all_select_checkbox);
			RelativeLayout.LayoutParams boxParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			boxParams.addRule(ALIGN_PARENT_RIGHT);
			boxParams.addRule(CENTER_VERTICAL);
			addView(mCheckBox, boxParams);
		}

		public CheckBox getCheckBox()
		{
			return mCheckBox;
		}
	}

	/**
	 * Search box for the top bar: a close button, the input and a clear button. Every change of the
	 * text goes to the query listener.
	 */
	public static class SearchView extends LinearLayout
	{
		public interface OnCloseListener
		{
			void onClose();
		}

		public interface OnQueryTextListener
		{
			void onQueryTextChange(String newText);
		}

		private ImageView mCloseButton;
		private EditText mEditText;
		private ImageView mClearButton;
		private OnCloseListener mCloseListener;
		private OnQueryTextListener mQueryListener;

		public SearchView(Context context)
		{
			super(context);
			setOrientation(HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			mCloseButton = new ImageView(context);
			mCloseButton.setImageResource(R.drawable.hm_search_back);
			mCloseButton.setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8));
			mCloseButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The keyboard is hidden before the listener runs, so the listener sees the
					// input already unfocused.
					setInputSoftwareVisible(false);
					if (mCloseListener != null)
						mCloseListener.onClose();
				}
			});
			addView(mCloseButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			mEditText = new EditText(context);
			mEditText.setSingleLine();
			mEditText.setHint(R.string.hm_search_hint);
			mEditText.setTextColor(context.getResources().getColor(R.color.ui_color_black));
			mEditText.setHintTextColor(context.getResources().getColor(R.color.ui_color_grey_ff808080));
			mEditText.setBackgroundColor(context.getResources().getColor(R.color.ui_color_white));
			// Shows a search action key on the keyboard; no editor-action listener is set on the
			// input, so pressing it does not start a search by itself.
			mEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			mEditText.setPadding(dp(context, 8), 0, dp(context, 8), 0);
			mEditText.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}

				@Override
				public void afterTextChanged(Editable s)
				{
					// Runs for every change, typed or set by clearText, so clearing hides the
					// clear button and reports an empty string to the listener.
					mClearButton.setVisibility(s.length() > 0 ? VISIBLE : GONE);
					if (mQueryListener != null)
						mQueryListener.onQueryTextChange(s.toString());
				}
			});
			addView(mEditText, new LinearLayout.LayoutParams(0, dp(context, 36), 1));

			// The watcher above reads this field, so no text may be set on the input before this
			// line runs.
			mClearButton = new ImageView(context);
			mClearButton.setImageResource(R.drawable.hm_search_clear);
			mClearButton.setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8));
			mClearButton.setVisibility(GONE);
			mClearButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					clearText();
				}
			});
			addView(mClearButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		public void setOnCloseListener(OnCloseListener listener)
		{
			mCloseListener = listener;
		}

		public void setOnQueryTextListener(OnQueryTextListener listener)
		{
			mQueryListener = listener;
		}

		public String getText()
		{
			// Returns the current input as a plain string, which is "" when the input is empty.
			return mEditText.getText().toString();
		}

		public void clearText()
		{
			mEditText.setText("");
		}

		public void setInputSoftwareVisible(boolean visible)
		{
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (visible)
			{
				// Focus comes first because the input method opens for the focused view; hiding
				// uses the window token, which is null until the view is attached.
				mEditText.requestFocus();
				if (imm != null)
					imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
			}
			else
			{
				mEditText.clearFocus();
				if (imm != null)
					imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Body of the copy/move target dialog: a header row that goes one folder up, then whatever is
	 * added below it (the folder list).
	 */
	public static class TargetView extends LinearLayout
	{
		private LinearLayout mHeader;
		private TextView mBackText;

		public TargetView(Context context)
		{
			super(context);
			setOrientation(VERTICAL);

			mHeader = new LinearLayout(context);
			mHeader.setOrientation(HORIZONTAL);
			mHeader.setGravity(Gravity.CENTER_VERTICAL);
			mHeader.setBackgroundResource(R.drawable.hm_popup_item_selector);
			mHeader.setMinimumHeight(dp(context, 44));
			mHeader.setPadding(dp(context, 16), 0, dp(context, 16), 0);
			// Clickable so the selector background shows the pressed state; callers attach the
			// up-one-folder handler through getBackView.
			mHeader.setClickable(true);

			ImageView upIcon = new ImageView(context);
			upIcon.setImageResource(R.drawable.hm_path_up);
			mHeader.addView(upIcon, new LinearLayout.LayoutParams(dp(context, 24), dp(context, 24)));

			mBackText = new TextView(context);
			mBackText.setText(R.string.hm_path_up);
			mBackText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			mBackText.setTextColor(context.getResources().getColor(R.color.ui_color_blue_ff179cd8));
			LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			textParams.leftMargin = dp(context, 10);
			mHeader.addView(mBackText, textParams);

			// The header and a 1 dp line are added first, so anything added later through addView
			// goes below them.
			super.addView(mHeader, -1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			super.addView(line(context, R.color.ui_color_grey_ffe1e1e1, 1));
		}

		public View getBackView()
		{
			return mHeader;
		}

		public void setHeaderVisible(boolean visible)
		{
			// Hides only the header; the line under it stays.
			mHeader.setVisibility(visible ? VISIBLE : GONE);
		}
	}
}
