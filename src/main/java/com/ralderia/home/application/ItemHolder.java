package com.ralderia.home.application;

/**
 * Pairs an item with its divider flag for the grid.
 */
public class ItemHolder
{
	public HomeItem item;
	/**
	 * When true, the adapter hides the divider.
	 */
	public boolean hideDivider;
	
	public HomeItem getItem()
	{
		return item;
	}
	
	public void setItem(HomeItem item)
	{
		this.item = item;
	}
	
	public void setHideDivider(boolean hideDivider)
	{
		this.hideDivider = hideDivider;
	}

	/**
	 * The last item of a group hides its divider.
	 */
	public void setLast(boolean last)
	{
		setHideDivider(last);
	}

}
