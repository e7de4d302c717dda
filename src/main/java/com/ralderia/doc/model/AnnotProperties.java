/*
 * Read-only view of one annotation's properties: its page index, type, author and dates, flags,
 * bounding box, colour, opacity, line style, text, reply link and server-side fields, each given
 * by a getter, with no setters.
 */
package com.ralderia.doc.model;

import java.util.ArrayList;

public interface AnnotProperties {
	public int getPageIndex();

	public String getType();

	public long suppliedProperties();

	public String getAuthor();

	public String getCreationDate();

	public String getModifiedDate();

	public int getFlags();

	public DM_RectF getBBox();

	public int getColor();

	public int getOpacity();

	public float getLineWidth();

	public String getSubject();

	public String getContents();

	public String getNM();

	public String getReplyType();

	public String getReplyTo();

	public ArrayList<Float> getDashes();

	public String getBorderStyle();

	public String getIntent();

	public String getServerTime();

	public String getCuserId();

}
