/*
 * Adds a note's icon type to the common annotation values. The type stays in step when the note is
 * loaded, updated from properties or an undo item, and cloned. TextIconHelper turns icon names
 * into types.
 */
package com.ralderia.annot.text;

import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_UndoItem;

/**
 * Note (text) annotation shown as an icon; the icon type is one of TextIconHelper's types 1 to 7,
 * 0 when not set.
 */
public class TA_Annot extends DM_Annot {
	private int mIconType;

	public TA_Annot(DM_Page page) {
		super(page, "Text");
	}

	public int getIconType() {
		return mIconType;
	}

	public void setIconType(int iconType) {
		mIconType = iconType;
	}

	/**
	 * Called by the document when it loads a note from the file.
	 */
	protected void ndkSetSpecialInfo(String iconName) {
		mIconType = TextIconHelper.getIconType(iconName);
	}

	@Override
	public void setProperties(AnnotProperties properties) {
		super.setProperties(properties);
		// Properties that are not TextAttributes leave the icon type unchanged.
		if (properties instanceof TextAttributes)
			mIconType = TextIconHelper.getIconType(((TextAttributes) properties).getIconName());
	}

	@Override
	public void setProperties(DM_UndoItem item, boolean undo) {
		super.setProperties(item, undo);
		// Undo applies the item's mOldIconType; redo applies its mIconType.
		if (item instanceof TA_UndoItem)
			mIconType = undo ? ((TA_UndoItem) item).mOldIconType : ((TA_UndoItem) item).mIconType;
	}

	@Override
	public DM_Annot clone() {
		// The clone is a new note on the same page, with the general values, icon type and handler
		// copied over.
		TA_Annot annot = new TA_Annot(mPage);
		annot.ndkSetGeneralInfo(mType, mRect, mColor, mLineWidth, mFlags, mSubject, mNM, mAuthor, mCreationDate,
				mModifiedDate, mContents, mIntent, mBorderStyle, mDashes, mReplyTo, mReplyType);
		annot.mIconType = mIconType;
		annot.setAnnotHandler(mAnnotHandler);
		return annot;
	}
}
