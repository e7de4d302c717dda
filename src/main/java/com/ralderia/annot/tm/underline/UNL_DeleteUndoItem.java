/*
 * Undo record for deleting an underline annotation. It stores the geometry and properties needed
 * to put the annotation back. undo copies everything into a UNL_AddUndoItem and posts an add
 * event. On success, the callback rebuilds a UNL_Annot on the page, marks the document modified
 * and re-renders its box. redo posts a delete event keyed by NM and page index and removes the
 * matching annotation, clearing it first if it is the current selection.
 */
package com.ralderia.annot.tm.underline;

import com.ralderia.annot.tm.Quad;
import android.graphics.PointF;
import android.graphics.RectF;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;

import java.util.ArrayList;

class UNL_DeleteUndoItem extends UNL_UndoItem{
	private static final long serialVersionUID = 1L;
    /**
     * Must be set by whoever fills this record, because setRectFs here does not update it. undo
     * reads it as the rectangle count.
     */
    public int mRectCount;
    private ArrayList<DM_RectF> mRectFs = new ArrayList<DM_RectF>();
    private ArrayList<Quad> mQuadPoints = new ArrayList<Quad>();

	/**
	 * Converts each RectF to DM_RectF. mRectCount is left for the caller to set.
	 */
	public void setRectFs(ArrayList<RectF> rectFs)
    {
        mRectFs.clear();

        final int len = rectFs.size();
        for (int i = 0; i < len; i ++)
        {
            DM_RectF r = PdfUtil.toDmRectF(rectFs.get(i));
            mRectFs.add(r);
        }
    }

    public RectF getRectFByIndex(int i)
    {
        DM_RectF dmRect = mRectFs.get(i);
        return dmRect.toRectF();
    }
    public ArrayList<Quad> getQuadPoints() {
        return mQuadPoints;
    }
    /**
     * Deep-copies the corners so this record does not share points with the source annotation.
     */
    public void setQuadPoints(ArrayList<Quad> points) {
        final int size = points.size();
        mQuadPoints.clear();
        for (int i = 0; i < size; i++) {
            PointF p0 = new PointF();
            PointF p1 = new PointF();
            PointF p2 = new PointF();
            PointF p3 = new PointF();
            p0.set(points.get(i).topLeft);
            p1.set(points.get(i).topRight);
            p2.set(points.get(i).bottomLeft);
            p3.set(points.get(i).bottomRight);
            Quad quadPoints = new Quad();
            quadPoints.topLeft = p0;
            quadPoints.topRight = p1;
            quadPoints.bottomLeft = p2;
            quadPoints.bottomRight = p3;
            mQuadPoints.add(quadPoints);
        }
    }

	public boolean undo() {
        final UNL_AddUndoItem undoItem = new UNL_AddUndoItem();
        // Besides setCurrentValue, every field is copied explicitly. The bounding box is copied
        // into a new DM_RectF, so the add record does not share it with this one.
        undoItem.setCurrentValue(this);      
        
        undoItem.mAuthor = this.mAuthor;
        undoItem.mBBox = new DM_RectF(this.mBBox);
        undoItem.mColor = this.mColor;
        undoItem.mContents = this.mContents;
        undoItem.mCreationDate = this.mCreationDate;
        undoItem.mModifiedDate = this.mModifiedDate;
        undoItem.mOpacity = this.mOpacity;
        undoItem.mPageIndex = this.mPageIndex;
        undoItem.mType = this.mType;
        undoItem.mNM = this.mNM;
        undoItem.mFlags = this.mFlags;
        undoItem.mSubject = this.mSubject;
        
        // Rectangles are copied through RectF because UNL_AddUndoItem.setRectFs takes RectF and
        // sets its own mRectCount. The assignment below repeats the same count.
        int count = this.mRectCount;
        ArrayList<RectF> rectFs = new ArrayList<RectF>();
        for(int i = 0; i < count; i++){    
        	RectF mRect = this.getRectFByIndex(i);
        	rectFs.add(mRect);
        }
        undoItem.mRectCount = count;
        undoItem.setRectFs(rectFs);
        // setQuadPoints copies the quads again, so later changes to either record's quads do not
        // affect the other.
        undoItem.setQuadPoints(this.getQuadPoints());
        
        final UNL_AddEvent event = new UNL_AddEvent(undoItem);
        event.mPageIndex = mPageIndex;
        event.mTag = 1;

        AppCore.getInstance().getReadModule().getToolManager().postEvent(
                2, "Underline", event,
                AppCore.getInstance().getReadModule().getReaderView().getDocument(),new DM_Event.EventCallback() {
                        
                        @Override
                        public void onEvent(DM_Event mEvent, boolean success, int error,
                                DM_Page page) {
                            page.retain();
                            if(success){
                                // The annotation is built from the add record, not from this one,
                                // so it uses the copied values.
                                UNL_Annot annot = new UNL_Annot(page, "Underline", undoItem.mBBox, undoItem.mColor);
                                
                                annot.setProperties(undoItem, false);

                                int count = undoItem.mRectCount;
                                ArrayList<RectF> rectFs = new ArrayList<RectF>();
                                for(int i = 0; i < count; i++){
                                   RectF mRect = undoItem.getRectFByIndex(i);
                                   rectFs.add(mRect);
                                }
                                annot.mRectCount = count;
                                // Rectangles and quads are set separately, because
                                // UNL_Annot.setQuadPoints does not rebuild rectangles.
                                annot.setRectFs(rectFs);
                                annot.setNM(mNM);
                                annot.setFlags(undoItem.mFlags);
                                annot.setAuthor(undoItem.mAuthor);
                                annot.setContents(undoItem.mContents);
                                annot.setModifiedDate(undoItem.mModifiedDate);
                                annot.setCreationDate(undoItem.mCreationDate);
                                annot.setOpacity(undoItem.mOpacity);
                                annot.setQuadPoints(undoItem.getQuadPoints());
                                annot.setSubject(undoItem.mSubject);
                                page.addedAnnot(annot, null);
                                AppCore.getInstance().getReadModule().getReaderView().getDocument().setModified(true);
                                
                                PageView pageView = AppCore.getInstance().getReadModule().getReaderView().getPageView(mPageIndex);
                                // The page is re-rendered only when its page view exists.
                                if ( pageView != null) {
                                	RectF rect = annot.getBBox().toRectF();
                                	pageView.intersects(rect);
                                	pageView.renderRect(PdfUtil.rectFToRect(rect),true, false, null);
                                }
                            }
                            page.release();
                        }
                    });
		return true;

	}

	public boolean redo() {
        final UNL_DeleteEvent event = new UNL_DeleteEvent(this);
         // The NM on the event and the page index identify which annotation the delete applies to.
         event.mNM = mNM;
        event.mPageIndex = mPageIndex;

        AppCore.getInstance().getReadModule().getToolManager().postEvent(
                2,"Underline", event,
                AppCore.getInstance().getReadModule().getReaderView().getDocument(),
                new DM_Event.EventCallback() {

                    @Override
                    public void onEvent(DM_Event event, boolean success, int errCode, DM_Page page) {
                        page.retain();
                        if (success)
                        {
                            // The annotation is found by its NM, so the NM stored here must match
                            // the one on the page.
                            DM_Annot annot = page.getAnnot(mNM);
                            
                            // The selection is cleared before removal so the document does not
                            // keep a removed annotation as current.
                            if ( annot == AppCore.getInstance().getReadModule().getReaderView().getDocument()
                                    .getCurrentAnnot())
                            {
                                //this annot is selected, when delete annot, we should handle it ;
                                AppCore.getInstance().getReadModule().getReaderView().getDocument()
                                .setCurrentAnnot(null,false);
                            }
                            
                            page.removedAnnot(annot, null);
                            AppCore.getInstance().getReadModule().getReaderView().getDocument().setModified(true);

                            PageView pageView = AppCore.getInstance().getReadModule().getReaderView().getPageView(mPageIndex);
                            if ( pageView != null) {
                            	RectF rect = annot.getBBox().toRectF();
                            	pageView.intersects(rect);
                            	pageView.renderRect(PdfUtil.rectFToRect(rect),true, false, null);
                            }
                        }
                        page.release();
                    }
                }
        );
        
		return true;
		
	}

	/**
	 * The delete goes through postEventForOOM with no callback, so selection, modified state and
	 * rendering are not updated here. It returns false, unlike redo.
	 */
	public boolean redoForOOM() {
        final UNL_DeleteEvent event = new UNL_DeleteEvent(this);
        
        AppCore.getInstance().getReadModule().getToolManager().postEventForOOM(
                2,"Underline", event,
                AppCore.getInstance().getReadModule().getReaderView().getDocument(),
                null
        );
		return false;
	}
	public String getDescription() {
		return null;
	}
	
}
