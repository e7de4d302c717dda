/*
 * Public-field record that pairs a CloudProvider with a title, path, date, size, and parent and
 * server ids.
 */
package com.ralderia.home.cloud;

public class CloudEntry {
	public CloudProvider file;
	public String title;

	public String path;
	public String date;
	public String size;
	public String parentId;
	public String serverId;
}
