/*
 * Holds a free text callout's own values on top of the common annotation values and keeps them in
 * step from three sources: the document's load call, tool properties and undo items. The
 * constructor and setTextColor mirror the text color into the common color. clone rebuilds an
 * equal annotation by passing these values through the constructor and then restoring the common
 * values, the text color and the opacity.
 */
package com.ralderia.annot.ft.callout;

import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_PointF;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.doc.model.DM_UndoItem;

/**
 * Free text callout annotation: a text box with its font, text color and opacity, and a leader
 * line from the starting point over the knee point to the ending point on the box. The bounding
 * box holds both the text box and the leader line.
 */
public class CO_Annot extends DM_Annot {
	private String mFont;
	private float mFontSize;
	private DM_PointF mStartingPt;
	private DM_PointF mKneePt;
	private DM_PointF mEndingPt;
	private DM_RectF mTextBBox;
	private int mBorderType;
	/**
	 * setTextColor writes both this and the common color, while ndkSetSpecialInfo writes only this
	 * one.
	 */
	private int mTextColor;
	/**
	 * Starts at 255 and changes only through setTextOpacity and clone.
	 */
	private int mTextOpacity;
	// line endings of the leader line: the arrow sits at the starting point
	private String mHeadStyle = "OpenArrow";
	private String mTailStyle = "None";

	public CO_Annot(DM_Page page, String type, DM_RectF bbox, int color, String font, float fontSize,
			DM_PointF startingPt, DM_PointF kneePt, DM_PointF endingPt, DM_RectF textBBox, int borderType) {
		super(page, type);
		setBBox(bbox);
		setColor(color);
		// A new callout's text color equals its annotation color, and its text opacity starts at
		// 255.
		mTextColor = color;
		mTextOpacity = 255;
		mFont = font;
		mFontSize = fontSize;
		mStartingPt = startingPt;
		mKneePt = kneePt;
		mEndingPt = endingPt;
		mTextBBox = textBBox;
		mBorderType = borderType;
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

	public DM_PointF getStartingPt() {
		return mStartingPt;
	}

	public void setStartingPt(DM_PointF point) {
		mStartingPt = point;
	}

	public DM_PointF getKneePt() {
		return mKneePt;
	}

	public void setKneePt(DM_PointF point) {
		mKneePt = point;
	}

	public DM_PointF getEndingPt() {
		return mEndingPt;
	}

	public void setEndingPt(DM_PointF point) {
		mEndingPt = point;
	}

	public DM_RectF getTextBBox() {
		return mTextBBox;
	}

	public void setTextBBox(DM_RectF rect) {
		mTextBBox = rect;
	}

	public int getBorderType() {
		return mBorderType;
	}

	public void setBorderType(int borderType) {
		mBorderType = borderType;
	}

	public int getTextColor() {
		return mTextColor;
	}

	public void setTextColor(int color) {
		mTextColor = color;
		setColor(color);
	}

	public int getTextOpacity() {
		return mTextOpacity;
	}

	public void setTextOpacity(int opacity) {
		mTextOpacity = opacity;
	}

	public String getHeadStyle() {
		return mHeadStyle;
	}

	public String getTailStyle() {
		return mTailStyle;
	}

	/**
	 * The margins between the bounding box and the text box (left, top, right, bottom), with top
	 * above bottom as in the page.
	 */
	public DM_RectF getRdRect() {
		// Without a text box every margin is zero.
		if (mTextBBox == null)
			return new DM_RectF(0, 0, 0, 0);
		// Each margin is positive while the text box lies inside the bounding box. For example, a
		// bounding box with left 0, top 100, right 200, bottom 0 and a text box with 20, 80, 180,
		// 10 give margins 20, 20, 20, 10.
		return new DM_RectF(mTextBBox.left - mRect.left, mRect.top - mTextBBox.top,
				mRect.right - mTextBBox.right, mTextBBox.bottom - mRect.bottom);
	}

	/**
	 * Called by the document when it loads a callout from the file.
	 */
	protected void ndkSetSpecialInfo(String font, float fontSize, int textColor, DM_PointF startingPt, DM_PointF kneePt,
			DM_PointF endingPt, DM_RectF textBBox, int borderType) {
		// Text opacity and the common color are left untouched here.
		mFont = font;
		mFontSize = fontSize;
		mTextColor = textColor;
		mStartingPt = startingPt;
		mKneePt = kneePt;
		mEndingPt = endingPt;
		mTextBBox = textBBox;
		mBorderType = borderType;
	}

	@Override
	public void setProperties(AnnotProperties properties) {
		super.setProperties(properties);
		// Other property types get only the common values from the superclass call.
		if (!(properties instanceof CalloutAttributes))
			return;
		CalloutAttributes attrs = (CalloutAttributes) properties;
		// The text color is taken from the properties' common color.
		mTextColor = properties.getColor();
		mFont = attrs.getFontName();
		mFontSize = attrs.getFontSize();
		mStartingPt = attrs.getStartPoint();
		mKneePt = attrs.getKneePoint();
		mEndingPt = attrs.getEndPoint();
		mTextBBox = attrs.getTextRect();
		mBorderType = attrs.getBorderType();
	}

	@Override
	public void setProperties(DM_UndoItem item, boolean undo) {
		super.setProperties(item, undo);
		// Callout items keep one set of callout values; undo is done with a new item that holds
		// the earlier values.
		if (undo || !(item instanceof CO_UndoItem))
			return;
		CO_UndoItem co = (CO_UndoItem) item;
		// Null values keep the current ones. Font size and border type are always copied, so an
		// item must carry them.
		if (co.mColor != null)
			mTextColor = co.mColor;
		if (co.mFont != null)
			mFont = co.mFont;
		mFontSize = co.mFontSize;
		if (co.mStartingPt != null)
			mStartingPt = co.mStartingPt;
		if (co.mKneePt != null)
			mKneePt = co.mKneePt;
		if (co.mEndingPt != null)
			mEndingPt = co.mEndingPt;
		// The text box is copied, so later changes to the item's rectangle don't move this
		// annotation's text.
		if (co.mTextBBox != null)
			mTextBBox = new DM_RectF(co.mTextBBox);
		mBorderType = co.mBorderType;
	}

	@Override
	public DM_Annot clone() {
		// The clone shares the point and text box objects with this annotation, so changing one of
		// them in place shows in both.
		CO_Annot annot = new CO_Annot(mPage, mType, mRect, mColor, mFont, mFontSize, mStartingPt, mKneePt, mEndingPt,
				mTextBBox, mBorderType);
		annot.ndkSetGeneralInfo(mType, mRect, mColor, mLineWidth, mFlags, mSubject, mNM, mAuthor, mCreationDate,
				mModifiedDate, mContents, mIntent, mBorderStyle, mDashes, mReplyTo, mReplyType);
		// The constructor set the text color to mColor and the opacity to 255; these lines restore
		// this annotation's own values.
		annot.mTextColor = mTextColor;
		annot.mTextOpacity = mTextOpacity;
		annot.setAnnotHandler(mAnnotHandler);
		return annot;
	}
}
