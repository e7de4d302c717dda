/*
 * Holds one home entry: key, id, title, description, link, sort order, subtitle, flags and six
 * icon URLs. Two sets of accessors reach the same fields, one under the names the account menu
 * uses, so setters and getters from either set stay in step. HomeGridAdapter reads the title,
 * subtitle, hot flag, id and the icon URL for the screen's density level.
 */
package com.ralderia.home.application;

public class HomeItem
{

	/**
	 * Also read and written as the action id.
	 */
	public String    key;
    public Long      id;
    public String    title;
    public String    description;
    public String    linkUrl;
    public Integer   sortOrder;
    /**
     * Stored from url6 down to url1; the grid adapter loads urlN for density level N.
     */
    public String    url6;
    public String    url5;
    public String    url4;
    public String    url3;
    public String    url2;
    public String    url1;
    /**
     * Drives the hot badge in the grid; false unless set.
     */
    public boolean   hot = false;
    public String subtext;
    /**
     * Boxed, so it may be null; only a setter exists here.
     */
    public Boolean hidden;
    /**
     * Whether the web page opened by the item shows its navigation head.
     */
    public Boolean showNav;


	public void setHidden(Boolean hidden) {
		this.hidden = hidden;
	}


	public String getSubtext() {
		return subtext;
	}


	public void setSubtext(String subtext) {
		this.subtext = subtext;
	}


	public boolean isHot() {
		return hot;
	}


	public void setHot(boolean hot) {
		this.hot = hot;
	}


	public String getKey()
	{
		return key;
	}


	public void setKey(String key)
	{
		this.key = key;
	}


	public Long getId()
	{
		return id;
	}


	public void setId(Long id)
	{
		this.id = id;
	}


	/**
	 * A title of isgroup marks a group row in the grid adapter; a null or empty title hides the
	 * cell.
	 */
	public String getTitle()
	{
		return title;
	}


	public void setTitle(String title)
	{
		this.title = title;
	}


	public String getDescription()
	{
		return description;
	}


	public void setDescription(String description)
	{
		this.description = description;
	}


	public void setLinkUrl(String linkUrl)
	{
		this.linkUrl = linkUrl;
	}


	public void setSortOrder(Integer sortOrder)
	{
		this.sortOrder = sortOrder;
	}


	public String getUrl6()
	{
		return url6;
	}


	public void setUrl6(String url6)
	{
		this.url6 = url6;
	}


	public String getUrl5()
	{
		return url5;
	}


	public void setUrl5(String url5)
	{
		this.url5 = url5;
	}


	public String getUrl4()
	{
		return url4;
	}


	public void setUrl4(String url4)
	{
		this.url4 = url4;
	}


	public String getUrl3()
	{
		return url3;
	}


	public void setUrl3(String url3)
	{
		this.url3 = url3;
	}


	public String getUrl2()
	{
		return url2;
	}


	public void setUrl2(String url2)
	{
		this.url2 = url2;
	}


	public String getUrl1()
	{
		return url1;
	}


	public void setUrl1(String url1)
	{
		this.url1 = url1;
	}

	// Names the account menu uses for the same fields.

	public String getName() { return getTitle(); }

	/**
	 * Writes the same title field, so getName and getTitle always agree.
	 */
	public void setButtonName(String name) { setTitle(name); }

	public Long getButtonId() { return getId(); }

	public void setButtonId(Long id) { setId(id); }

	/**
	 * The id as the entry type; an item without id (a group row) has type 0.
	 */
	public long getType() { return id == null ? 0L : id.longValue(); }

	public String getActionId() { return getKey(); }

	public void setActionId(String actionId) { setKey(actionId); }

	public String getUrl() { return linkUrl; }

	public void setUrl(String url) { setLinkUrl(url); }

	public void setUrlTitle(String urlTitle) { setDescription(urlTitle); }

	public void setWeight(Integer weight) { setSortOrder(weight); }

	public String getSubName() { return getSubtext(); }

	/**
	 * setSubName and setSubTitle both write subtext, so the later call wins.
	 */
	public void setSubName(String subName) { setSubtext(subName); }

	public void setSubTitle(String subTitle) { setSubtext(subTitle); }

	public void setShowNav(Boolean showNav) { this.showNav = showNav; }

	/**
	 * Phone sizes go to url1 to url3 and pad sizes to url4 to url6, so density levels 1 to 3 load
	 * phone images and 4 to 6 load pad images.
	 */
	public void setPhoneImageSmall(String url) { setUrl1(url); }

	public void setPhoneImageMedium(String url) { setUrl2(url); }

	public void setPhoneImageLarge(String url) { setUrl3(url); }

	public void setPadImageSmall(String url) { setUrl4(url); }

	public void setPadImageMedium(String url) { setUrl5(url); }

	public void setPadImageLarge(String url) { setUrl6(url); }

	/**
	 * Colour names are one more alias over url1 to url6 in order; getRedIconUrl returns what
	 * setPadImageLarge stored.
	 */
	public String getGreyIconUrl() { return getUrl1(); }

	public String getBlueIconUrl() { return getUrl2(); }

	public String getBrownIconUrl() { return getUrl3(); }

	public String getGreenIconUrl() { return getUrl4(); }

	public String getPurpleIconUrl() { return getUrl5(); }

	public String getRedIconUrl() { return getUrl6(); }

}
