/*
 * Holds one group of home items with its title, id, sort order, subtitle and a raw button id
 * string. Apart from getItems it is write-only here, and the group-prefixed setters write the same
 * fields.
 */
package com.ralderia.home.application;

import java.util.List;

public class HomeSection
{
	List<HomeItem> items;

	public List<HomeItem> getItems()
	{
		return items;
	}

	public void setItems(List<HomeItem> items)
	{
		this.items = items;
	}

	String title;
	Long id;
	Integer sortOrder;
	String subtitle;
	/**
	 * Kept as the single string passed in; it is not split.
	 */
	String buttonIds;

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public void setSortOrder(Integer sortOrder)
	{
		this.sortOrder = sortOrder;
	}

	public void setSubtitle(String subtitle)
	{
		this.subtitle = subtitle;
	}

	// Names the account menu uses for the same fields.

	public void setGroupId(Long groupId) { setId(groupId); }

	public void setGroupName(String groupName) { setTitle(groupName); }

	public void setWeight(Integer weight) { setSortOrder(weight); }

	public void setButtonIds(String buttonIds) { this.buttonIds = buttonIds; }

}
