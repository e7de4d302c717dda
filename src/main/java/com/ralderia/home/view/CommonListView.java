/*
 * Lets a ListView inside a scrolling parent grow to the height of all its rows.
 */
package com.ralderia.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List view for use inside a scroll view: it measures to the full height of its rows instead of
 * scrolling by itself.
 */
public class CommonListView extends ListView
{
	public CommonListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// A measure spec keeps its mode in the top two bits, so the size must fit in the remaining
		// 30 bits.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
