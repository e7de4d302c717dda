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
	public boolean showDivider;
	
	public HomeItem getItem()
	{
		return item;
	}
	
	public void setItem(HomeItem item)
	{
		this.item = item;
	}
	
	public void setShowDivider(boolean showDivider)
	{
		this.showDivider = showDivider;
	}

	/**
	 * The last item of a group hides its divider.
	 */
	public void setLast(boolean last)
	{
		setShowDivider(last);
	}

}
