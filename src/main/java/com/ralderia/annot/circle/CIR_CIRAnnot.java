/*
 * Annotation model for circles that also serves as the base of squares. It adds a rectangle
 * difference that starts as a zero rectangle.
 */
package com.ralderia.annot.circle;

import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;

/**
 * Circle (ellipse) annotation; the rectangle difference is the margin between the bounding box and
 * the drawn ellipse.
 */
public class CIR_CIRAnnot extends DM_Annot {
	protected DM_RectF mRdRect = new DM_RectF(0, 0, 0, 0);

	public CIR_CIRAnnot(DM_Page page) {
		super(page, "Circle");
	}

	protected CIR_CIRAnnot(DM_Page page, String type) {
		super(page, type);
	}

	public DM_RectF getRdRect() {
		return mRdRect;
	}

	public void setRdRect(DM_RectF rdRect) {
		// A null argument is replaced by a zero rectangle, so getRdRect never returns null.
		mRdRect = rdRect == null ? new DM_RectF(0, 0, 0, 0) : rdRect;
	}

	@Override
	public DM_Annot clone() {
		// The copy's class follows the type, so a square clones to CIR_SQAnnot; the rectangle
		// difference gets a new DM_RectF, so changing the clone's difference leaves the original
		// alone.
		CIR_CIRAnnot annot = "Square".equals(mType) ? new CIR_SQAnnot(mPage) : new CIR_CIRAnnot(mPage);
		annot.ndkSetGeneralInfo(mType, mRect, mColor, mLineWidth, mFlags, mSubject, mNM, mAuthor, mCreationDate,
				mModifiedDate, mContents, mIntent, mBorderStyle, mDashes, mReplyTo, mReplyType);
		annot.mRdRect = new DM_RectF(mRdRect);
		annot.setAnnotHandler(mAnnotHandler);
		return annot;
	}
}
