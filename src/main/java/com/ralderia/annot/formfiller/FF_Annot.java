/*
 * Form field annotation that adds an item count, a custom-text flag, font size, rotation, and
 * read-only and visible flags to WG_Annot. The constructor passes the page and name to WG_Annot,
 * then sets the bounding box, a color of 0 and the field type, and stores the rest. After that
 * each property is a plain get/set pair with no range checks. FormFillerUtils reads the font size,
 * item count and rotation to size redraw rectangles.
 */
package com.ralderia.annot.formfiller;

import com.ralderia.annot.widget.WG_Annot;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;

public class FF_Annot extends WG_Annot {
	private int mItemsCount;
	private boolean mAllowCustomText;
	private int mFontSize;
	private int mRotate;
	private boolean mReadOnly;
	private boolean mVisible;

	public FF_Annot(DM_Page page, String annotName, DM_RectF bbox, int type, int itemsCount, boolean allowCustomText, int fontSize, int rotate, boolean readOnly, boolean visible) {
		super(page, annotName);

		setBBox(bbox);
		setColor(0);
		setFieldType(type);
		mItemsCount = itemsCount;
		mAllowCustomText = allowCustomText;
		mFontSize = fontSize;
		mRotate = rotate;
		mReadOnly = readOnly;
		mVisible = visible;
		// Runs last, once every field is stored; in this class the method body is empty.
		ndkMemberInit();
	}

	public void setItemsCount(int count) {
		mItemsCount = count;
	}

	public int getItemsCount() {
		return mItemsCount;
	}

	public void setAllowCustomText(boolean allow) {
		mAllowCustomText = allow;
	}

	public boolean getAllowCustomText() {
		return mAllowCustomText;
	}

	public void setFontSize(int fontSize) {
		mFontSize = fontSize;
	}

	public int getFontSize() {
		return mFontSize;
	}

	public void setRotate(int rotate) {
		mRotate = rotate;
	}

	public int getRotate() {
		return mRotate;
	}

	public boolean getReadOnly() {
		return mReadOnly;
	}

	public void setReadOnly(boolean readOnly) {
		mReadOnly = readOnly;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}

	public boolean getVisible() {
		return mVisible;
	}

	public native void ndkFlag();

	public void ndkMemberInit() {
	}
}
