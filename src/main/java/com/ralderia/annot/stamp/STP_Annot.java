/*
 * Keeps a stamp's type and stamp stream next to the common annotation values. Both stay in step on
 * load, on property and undo updates, and on clone. The type comes from StampUtil, which matches
 * the subject or loaded name against the standard names. The stream is only ever set from
 * StampData properties and otherwise stays empty.
 */
package com.ralderia.annot.stamp;

import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_UndoItem;

/**
 * Stamp annotation; the stamp type indexes the standard stamp names, and the stamp stream is the
 * stamp's appearance as shared reviews exchange it.
 */
public class STP_Annot extends DM_Annot {
    /**
     * Index into StampUtil.STAMP_NAMES; -1 when set from a subject that is no standard name.
     */
    private int mStampType;
    private String mStampStream = "";

    public STP_Annot(DM_Page page) {
        super(page, "Stamp");
    }

    public int getStampType() {
        return mStampType;
    }

    public void setStampType(int stampType) {
        mStampType = stampType;
    }

    public String getStampStream() {
        return mStampStream;
    }

    /**
     * Called by the document when it loads a stamp from the file, with the stamp's name (its
     * standard stamp name picks the type; another name keeps the given type).
     */
    protected void ndkSetSpecialInfo(int stampType, String stampName) {
        // A name such as "Draft" gives 3; an unknown name gives -1, so the type passed by the
        // loader is kept.
        int type = StampUtil.getStampType(stampName);
        mStampType = type >= 0 ? type : stampType;
    }

    @Override
    public void setProperties(AnnotProperties properties) {
        super.setProperties(properties);
        // The type is recomputed from the subject after super has set it, so a subject that is no
        // standard name sets the type to -1.
        mStampType = StampUtil.getStampType(getSubject());
        if (properties instanceof StampData)
            mStampStream = ((StampData) properties).getStampStream();
    }

    @Override
    public void setProperties(DM_UndoItem item, boolean undo) {
        super.setProperties(item, undo);
        // The item's mStampType is applied for both values of undo.
        if (item instanceof STP_UndoItem)
            mStampType = ((STP_UndoItem) item).mStampType;
    }

    @Override
    public DM_Annot clone() {
        // The clone is a new stamp on the same page. The general values and both stamp fields are
        // copied, and it shares this stamp's handler.
        STP_Annot annot = new STP_Annot(mPage);
        annot.ndkSetGeneralInfo(mType, mRect, mColor, mLineWidth, mFlags, mSubject, mNM, mAuthor, mCreationDate,
                mModifiedDate, mContents, mIntent, mBorderStyle, mDashes, mReplyTo, mReplyType);
        annot.mStampType = mStampType;
        annot.mStampStream = mStampStream;
        annot.setAnnotHandler(mAnnotHandler);
        return annot;
    }
}
