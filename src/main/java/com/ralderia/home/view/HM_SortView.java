/*
 * Each item keeps its own arrow state, and mSelected marks which one is active. Taps update that
 * state and then report a code. setOrder applies a code from outside without notifying the
 * listener; valid codes run from 0 to 5.
 */
package com.ralderia.home.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.readdle.PDFExpert5.R;

/**
 * Sort bar with one item each for time, name and size, in the order of the sort menu. Tapping the selected item flips its
 * direction, tapping another selects it; the listener gets mode * 2, plus 1 when descending.
 */
public class HM_SortView extends LinearLayout
{
	public interface SortChangeListener
	{
		void onSortChangeListener(int id);
	}

	private final SortItem[] mItems = new SortItem[3];
	/**
	 * -1 means no item is selected yet, so the first tap on any item selects it rather than
	 * flipping it.
	 */
	private int mSelected = -1;
	private SortChangeListener mListener;

	public HM_SortView(Context context)
	{
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		mItems[0] = new SortItem(context, context.getString(R.string.hm_sort_date), R.drawable._30500_sortbtn_up, R.drawable._30500_sortbtn_down, "hm_sort_date_up");
		mItems[1] = new SortItem(context, context.getString(R.string.hm_sort_name), R.drawable._30500_sortbtn_up, R.drawable._30500_sortbtn_down, "hm_sort_name_up");
		mItems[2] = new SortItem(context, context.getString(R.string.hm_sort_size), R.drawable._30500_sortbtn_up, R.drawable._30500_sortbtn_down, "hm_sort_size_up");
		for (int i = 0; i < mItems.length; i++)
		{
			final int index = i;
			mItems[i].setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (index == mSelected)
					{
						if (mItems[index].getImgStateUp())
							mItems[index].setImgDown();
						else
							mItems[index].setImgUp();
					}
					else
					{
						// A newly selected item keeps whatever arrow state it had, so it is
						// reported with that direction.
						select(index);
					}
					if (mListener != null)
						mListener.onSortChangeListener(index * 2 + (mItems[index].getImgStateUp() ? 0 : 1));
				}
			});
			mItems[i].setSelected(false);
			addView(mItems[i].getContentView(), new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
	}

	private void select(int index)
	{
		mSelected = index;
		for (int i = 0; i < mItems.length; i++)
			mItems[i].setSelected(i == index);
	}

	public void setSortChangeListener(SortChangeListener listener)
	{
		mListener = listener;
	}

	/**
	 * order is mode * 2 for ascending and mode * 2 + 1 for descending.
	 */
	public void setOrder(int order)
	{
		// Order 5 gives index 2 and, being odd, a down arrow; 6 or more gives index 3 or more and
		// is ignored.
		int index = order / 2;
		if (index < 0 || index >= mItems.length)
			return;
		select(index);
		if (order % 2 == 0)
			mItems[index].setImgUp();
		else
			mItems[index].setImgDown();
	}
}
