/*
 * Undo never rewinds this item. It copies the name, page, author, date and all mLast values into a
 * fresh item and posts that as a forward modify, because CO_Annot ignores callout values when told
 * to undo. Redo reposts this item's current values.
 */
package com.ralderia.annot.ft.callout;

import com.ralderia.doc.model.DM_PointF;
import com.ralderia.doc.model.DM_RectF;

import java.util.ArrayList;

/**
 * Undo item of a modified callout; the current values live in the inherited fields, the earlier
 * ones in the mLast* fields.
 */
class CO_ModifyUndoItem extends CO_UndoItem {

	public int mLastColor;
	public int mLastOpacity;
	public DM_RectF mLastBBox;
	public String mLastFont;
	public float mLastFontSize;
	public String mLastContent;
	public DM_RectF mLastTextBBox;
	public DM_PointF mLastStartingPt;
	public DM_PointF mLastKneePt;
	public DM_PointF mLastEndingPt;
	public int mLastBorderType;
	public ArrayList<String> mLastComposedText;

	@Override
	public boolean undo() {
		// The earlier values are posted as a forward modify of a new item.
		CO_ModifyUndoItem item = new CO_ModifyUndoItem();
		// Page, name, author and modified date stay the current ones, so the new event targets the
		// same annotation.
		item.mPageIndex = mPageIndex;
		item.mNM = mNM;
		item.mAuthor = mAuthor;
		item.mModifiedDate = mModifiedDate;
		item.mColor = mLastColor;
		item.mOpacity = mLastOpacity;
		item.mBBox = mLastBBox;
		item.mFont = mLastFont;
		item.mFontSize = mLastFontSize;
		item.mContents = mLastContent;
		item.mTextBBox = mLastTextBBox;
		item.mStartingPt = mLastStartingPt;
		item.mKneePt = mLastKneePt;
		item.mEndingPt = mLastEndingPt;
		item.mBorderType = mLastBorderType;
		item.mComposedText = mLastComposedText;
		// The line count follows the earlier wrapped text: three lines give 3, and no list gives
		// 0.
		item.mTextLineCount = mLastComposedText == null ? 0 : mLastComposedText.size();
		item.postModify();
		return true;
	}

	@Override
	public boolean redo() {
		postModify();
		return true;
	}

	@Override
	public boolean redoForOOM() {
		return redo();
	}
}
