/*
 * Supplies two fixed string tags, a primary and a secondary one, through static getters.
 */
package com.ralderia.read.panel.bookmark;

public class BookmarkTags
{
	private static final String bookmarkTag = "bookmark";

	private static final String bookmarkTag0 = "bookmark0";

	public static final String getBookmarkTag()
	{
		return bookmarkTag;
	}

	public static final String getBookmarkSecondaryTag()
	{
		return bookmarkTag0;
	}
}
