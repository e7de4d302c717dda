/*
 * Plain data holder pairing a title and subtitle with a list of ShareSettings items.
 */
package com.ralderia.module.sharedreview;

import java.util.List;

public class ReviewSummary {
	public String title, subtitle;
	public List<ShareSettings> items;
}
