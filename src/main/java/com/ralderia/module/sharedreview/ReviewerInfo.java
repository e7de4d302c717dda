/*
 * Plain record for one reviewer; DocInfoDialog's adapter binds each field to one row.
 */
package com.ralderia.module.sharedreview;

public class ReviewerInfo {
	public String email;
	public String name;
	public String duty;
	public boolean isPublisher;
	public String history;
}
