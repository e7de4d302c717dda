/*
 * Adds a font and font size to the common annotation values. They are filled from the document's
 * load call, from typewriter tool properties, or from an undo item's new or old values. The text
 * color is the common color itself, and clone copies the common values through ndkSetGeneralInfo
 * after the constructor.
 */
package com.ralderia.annot.ft.typewriter;

import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.doc.model.DM_UndoItem;

/**
 * Free text typewriter annotation: text without a border, in one font; the color is the text
 * color.
 */
public class TW_Annot extends DM_Annot {
	private String mFont;
	private float mFontSize;

	public TW_Annot(DM_Page page, String type, DM_RectF bbox, int color, String font, float fontSize) {
		super(page, type);
		setBBox(bbox);
		setColor(color);
		mFont = font;
		mFontSize = fontSize;
	}

	public String getFont() {
		return mFont;
	}

	public void setFont(String font) {
		mFont = font;
	}

	public float getFontSize() {
		return mFontSize;
	}

	public void setFontSize(float fontSize) {
		mFontSize = fontSize;
	}

	public int getTextColor() {
		// There is no separate field; this reads the common color.
		return getColor();
	}

	/**
	 * Called by the document when it loads a typewriter from the file.
	 */
	protected void ndkSetSpecialInfo(String font, float fontSize) {
		mFont = font;
		mFontSize = fontSize;
	}

	@Override
	public void setProperties(AnnotProperties properties) {
		super.setProperties(properties);
		// Other property types leave the font and size as they are.
		if (properties instanceof TypewriterAttributes) {
			mFont = ((TypewriterAttributes) properties).getFontName();
			mFontSize = ((TypewriterAttributes) properties).getFontSize();
		}
	}

	@Override
	public void setProperties(DM_UndoItem item, boolean undo) {
		super.setProperties(item, undo);
		if (!(item instanceof TW_UndoItem))
			return;
		TW_UndoItem tw = (TW_UndoItem) item;
		// Undo uses the item's old font and size, otherwise the new ones. A null font keeps both,
		// so an item whose chosen font is null never changes the size either.
		String font = undo ? tw.mOldFont : tw.mFont;
		if (font != null) {
			mFont = font;
			mFontSize = undo ? tw.mOldFontSize : tw.mFontSize;
		}
	}

	@Override
	public DM_Annot clone() {
		TW_Annot annot = new TW_Annot(mPage, mType, mRect, mColor, mFont, mFontSize);
		annot.ndkSetGeneralInfo(mType, mRect, mColor, mLineWidth, mFlags, mSubject, mNM, mAuthor, mCreationDate,
				mModifiedDate, mContents, mIntent, mBorderStyle, mDashes, mReplyTo, mReplyType);
		annot.setAnnotHandler(mAnnotHandler);
		return annot;
	}
}
