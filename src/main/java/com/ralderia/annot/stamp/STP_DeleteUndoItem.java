/*
 * Undo entry for a deleted stamp annotation. Redo deletes the stamp again by sending a delete
 * event through the tool manager, and undo re-creates it by building an add item from the stored
 * fields and sending an add event. In both, the page-level work runs in a callback, and only on
 * success. redoForOOM sends the delete event synchronously with no callback, so the
 * current-annotation reset and repaint are skipped.
 */
package com.ralderia.annot.stamp;

import android.graphics.RectF;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;

class STP_DeleteUndoItem extends STP_UndoItem {
    private static final long serialVersionUID = 1L;

    public STP_DeleteUndoItem() {
    }

    @Override
    public boolean redo() {
        // The delete event carries this item, so the handler named by mHandlerName can find the
        // stamp by its stored values.
        STP_DeleteEvent event = new STP_DeleteEvent(this);
        event.mPageIndex = mPageIndex;
        AppCore.getInstance().getReadModule().getToolManager().executeEvent(2, mHandlerName, event, AppCore
                .getInstance().getReadModule().getReaderView().getDocument(), new DM_Event.EventCallback() {
            @Override
            public void onEvent(DM_Event event, boolean success, int errorCode, DM_Page result) {
                if (success) {
                    // The page is retained for the duration of the callback work and released at
                    // its end.
                    result.retain();
                    STP_Annot annot = (STP_Annot) result.getAnnot(mNM);
                    // If the stamp being removed is the selected annotation, the selection is
                    // cleared first, so the document does not keep a removed annotation as
                    // current.
                    if (annot == AppCore.getInstance().getReadModule().getReaderView().getDocument().getCurrentAnnot()) {
                        AppCore.getInstance().getReadModule().getReaderView().getDocument().setCurrentAnnot(null, false);
                    }
                    result.removedAnnot(annot, null);
                    AppCore.getInstance().getReadModule().getReaderView().getDocument().setModified(true);
                    PageView pageView = AppCore.getInstance().getReadModule().getReaderView().getPageView(mPageIndex);
                    if (null != pageView) {
                        // Only the stamp's stored bounding box is re-rendered, not the whole page;
                        // no repaint happens when the page view is not available.
                        RectF rectF = mBBox.toRectF();
                        pageView.intersects(rectF);
                        pageView.renderRect(PdfUtil.rectFToRect(rectF), true, false, null);
                    }
                    result.release();
                }
            }
        });

        // True is returned once the event has been handed off; the callback's success flag does
        // not reach this return value.
        return true;
    }

    @Override
    public boolean redoForOOM() {
        STP_DeleteEvent event = new STP_DeleteEvent(this);
        event.mPageIndex = mPageIndex;
        AppCore.getInstance().getReadModule().getToolManager().executeEventSync(2, mHandlerName, event, AppCore
                .getInstance().getReadModule().getReaderView().getDocument(), null);

        return true;
    }

    @Override
    public boolean undo() {
        // The add item is filled from this item's fields so the stamp comes back with its original
        // look, name, flags and type.
        final STP_AddUndoItem addItem = new STP_AddUndoItem();
        addItem.setCurrentValue(this);
        addItem.mPageIndex = mPageIndex;
        addItem.mColor = mColor;
        addItem.mOpacity = mOpacity;
        addItem.mLineWidth = mLineWidth;
        addItem.mBBox = mBBox;
        addItem.mAuthor = mAuthor;
        // The modified date is set to the current time rather than the stored one, so restoring
        // counts as a new change.
        addItem.mModifiedDate = PdfUtil.currentPdfDate();
        addItem.mNM = mNM;
        addItem.mFlags = mFlags;
        addItem.mStampType = mStampType;
        addItem.mTextSize = mTextSize;
        addItem.mSubject = mSubject;

        STP_AddEvent event = new STP_AddEvent(addItem);
        event.mPageIndex = mPageIndex;
        event.mTag = 2;

        AppCore.getInstance().getReadModule().getToolManager().executeEvent(2, mHandlerName, event, AppCore
                .getInstance().getReadModule().getReaderView().getDocument(), new DM_Event.EventCallback() {
            @Override
            public void onEvent(DM_Event event, boolean success, int errorCode, DM_Page result) {
                if (success) {
                    result.retain();
                    // The annotation gets its properties from the add item and then has each key
                    // field set again. Its subject comes from getSubject(mStampType) rather than
                    // mSubject; for example, type 15 gives "Sign Here".
                    STP_Annot annot = new STP_Annot(result);
                    annot.setProperties(addItem, false);
                    annot.setBBox(mBBox);
                    annot.setColor(mColor);
                    annot.setLineWidth(mLineWidth);
                    annot.setNM(mNM);
                    annot.setAuthor(mAuthor);
                    annot.setOpacity(mOpacity);
                    annot.setModifiedDate(PdfUtil.currentPdfDate());
                    annot.setFlags(mFlags);
                    annot.setSubject(getSubject(mStampType));
                    annot.setStampType(mStampType);
                    annot.setContents(mContents);
                    result.addedAnnot(annot, null);
                    AppCore.getInstance().getReadModule().getReaderView().getDocument().setModified(true);
                    PageView pageView = AppCore.getInstance().getReadModule().getReaderView().getPageView(mPageIndex);
                    if (null != pageView) {
                        // The repaint uses the restored annotation's own box, turned into a RectF.
                        RectF rectF = PdfUtil.toRectF(annot.getBBox());
                        pageView.intersects(rectF);
                        pageView.renderRect(PdfUtil.rectFToRect(rectF), true, false, null);
                    }
                    result.release();
                }
            }
        });

        return true;
    }

    /**
     * Stamp types 0 to 21 each map to a fixed subject name. Any other value, negative included,
     * gives null, and undo then passes that null on as the subject.
     */
    private String getSubject(int mType) {
        if (mType == 0) {
            return "Approved";
        } else if (mType == 1) {
            return "Completed";
        } else if (mType == 2) {
            return "Confidential";
        } else if (mType == 3) {
            return "Draft";
        } else if (mType == 4) {
            return "Emergency";
        } else if (mType == 5) {
            return "Expired";
        } else if (mType == 6) {
            return "Final";
        } else if (mType == 7) {
            return "Received";
        } else if (mType == 8) {
            return "Reviewed";
        } else if (mType == 9) {
            return "Revised";
        } else if (mType == 10) {
            return "Verified";
        } else if (mType == 11) {
            return "Void";
        } else if (mType == 12) {
            return "Accepted";
        } else if (mType == 13) {
            return "Initial";
        } else if (mType == 14) {
            return "Rejected";
        } else if (mType == 15) {
            return "Sign Here";
        } else if (mType == 16) {
            return "Witness";
        } else if (mType == 17) {
            return "DynaApproved";
        } else if (mType == 18) {
            return "DynaConfidential";
        } else if (mType == 19) {
            return "DynaReceived";
        } else if (mType == 20) {
            return "DynaReviewed";
        } else if (mType == 21) {
            return "DynaRevised";
        }
        return null;
    }

}
