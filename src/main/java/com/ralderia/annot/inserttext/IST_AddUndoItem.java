/*
 * Undo record for adding a Caret annotation: its undo deletes the annotation and its redo
 * recreates it, both by posting events through the tool manager and doing the model work in the
 * event callback. Undo finds the annotation by its name, records its state into a delete record,
 * removes it and refreshes its area on screen. Redo rebuilds it from the fields this record holds
 * and restores the same name, so a later undo can find it again. For the Replace intent, redo also
 * adds a grouped strike-out that replies to that name, and undo removes it.
 */
package com.ralderia.annot.inserttext;

import android.graphics.Rect;
import android.graphics.RectF;

import com.ralderia.annot.tm.TextMarkupBase;
import com.ralderia.annot.tm.TextSelector;
import com.ralderia.app.AppCore;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;

class IST_AddUndoItem extends IST_UndoItem
{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Text selection that the strike-out markup uses when redo recreates a Replace edit.
	 */
	public TextSelector	mSelectInfo;
	
    public TextSelector getSelectInfo() 
    {
        return mSelectInfo;
    }
    
	public void setSelectInfo(TextSelector info) 
    {
		mSelectInfo = info;
    }
	
    public IST_AddUndoItem(){}

    @Override
    public boolean undo() {
        // The delete record gets only the page index, name, subject, intent and contents here; the
        // rest of its state comes from setCurrentValue once the annotation is found.
        IST_DelUndoItem	item = new IST_DelUndoItem();
        item.mPageIndex = mPageIndex;
        item.mNM = mNM;
        item.mSubject = mSubject;
        item.mIntent = mIntent;
        item.mContents = mContents;
        IST_DelEvent delEvent = new IST_DelEvent(item);
        delEvent.mPageIndex = mPageIndex;
        delEvent.mTag = 1;
        AppCore.getInstance().getReadModule().getToolManager().postEvent(2, "Caret", delEvent, AppCore.getInstance().getReadModule().getDocView().getDocument(),
                new DM_Event.EventCallback()
                {
                    @Override
                    public void onEvent(DM_Event event, boolean result, int tag, DM_Page page)   {
                        // On a failed event nothing is changed and the page is not retained.
                        if (!result)
                            return;
                        // From here the page is retained, and both exits below release it.
                        page.retain();
                        IST_Annot mAnnot = null;
                        // The lookup uses the name stored at creation; if no annotation has it,
                        // the undo stops here.
                        mAnnot = (IST_Annot) page.getAnnot(mNM);
                        if (mAnnot == null) {
                            page.release();
                            return;
                        }
                        //Delete the current annotation
                        DM_Annot current = AppCore.getInstance().getReadModule().getDocView().getDocument().getCurrentAnnot();
        				// The current annotation is cleared first so it cannot stay set to an
        				// annotation that is being removed.
        				if( mAnnot == current )
        				{
        					AppCore.getInstance().getReadModule().getDocView().getDocument().setCurrentAnnot(null, false);
        				}
        				
        				item.setCurrentValue(mAnnot);
        				
        				//Remove from document model and PDF layer
        				
        				page.removedAnnot( mAnnot, null );
        				
                        AppCore.getInstance().getReadModule().getDocView().getDocument().setModified(true);

                        PageView pv = AppCore.getInstance().getReadModule().getDocView().getPageView(mPageIndex);
                        if (pv != null) 
                        {
                            // The stored bounding box is used because the annotation is no longer
                            // on the page.
                            RectF rf = mBBox.toRectF();
                            pv.convertToDeviceRect(rf);

                            Rect rect = PdfUtil.toRect(rf);
                            pv.refresh(rect, true, false, null);
                        }    
                        
                        page.release();
                        
                    	// A Replace edit pairs the caret with a strike-out whose reply type is
                    	// Group and whose reply-to is this name; the scan keeps the last match,
                    	// and only that one is removed.
                    	if ("Replace".equals(mIntent)) {
							int i = 0;
							DM_Annot groupReply = null;
							for (; i < page.getAnnotCount(); i++) {
								if (page.getAnnot(i).getReplyType() != null
										&& "Group".equalsIgnoreCase(page.getAnnot(i).getReplyType())) {
									if (page.getAnnot(i).getReplyTo() != null && mNM != null
											&& page.getAnnot(i).getReplyTo().equals(mNM)) {
										groupReply = page.getAnnot(i);
									}
								}
							}

							if (groupReply != null) {
								final DM_Annot fannot = groupReply;
								AppCore.getInstance().getReadModule().getDocView().getDocument().getPage(page.getPageIndex(), new TaggedResultAdapter() {
									@Override
									public void onResult(boolean succeed, Object page, Object extra1, Object extra2) {
										handlePage(succeed, (DM_Page) page, (Void) extra1, (Void) extra2);
									}

									public void handlePage(boolean succeed, DM_Page page, Void extra1, Void extra2) {
										page.removeAnnot(fannot, false, false, null, null);

									}
								});
							}
						}
                    }
                });
        
        // Returns true whatever the outcome of the event.
        return true;
    }

    @Override
    public boolean redo() {
        IST_AddEvent addEvent = new IST_AddEvent(this);
        addEvent.mPageIndex = mPageIndex;
        addEvent.mTag = 1;
        AppCore.getInstance().getReadModule().getToolManager().postEvent(2, "Caret", addEvent, AppCore.getInstance().getReadModule().getDocView().getDocument(),
                new DM_Event.EventCallback()
                {
                    @Override
                    public void onEvent(DM_Event event, boolean result, int tag, DM_Page page)    {
                        
                        if(!result)
                            return;
                        
                        // The new annotation takes this record's box and color, then its other
                        // properties. Setting the stored name again is what lets a later undo find
                        // it by name.
                        IST_Annot  mAnnot = new IST_Annot( page, "Caret", mBBox, mColor);
                        
                        mAnnot.setProperties( IST_AddUndoItem.this, false);
                        mAnnot.setNM(mNM);
                        mAnnot.setContents(mContents);
                        mAnnot.setAuthor(mAuthor);
                        mAnnot.setOpacity(mOpacity);
                        mAnnot.setModifiedDate(mModifiedDate);
                        mAnnot.setCreationDate(mCreationDate);
                        mAnnot.setFlags(mFlags);
                        mAnnot.setSubject(mSubject);
                        mAnnot.setIntent(mIntent);
                        page.addedAnnot( mAnnot, null );
                        AppCore.getInstance().getReadModule().getDocView().getDocument().setModified(true);
                        
                        PageView pv = AppCore.getInstance().getReadModule().getDocView().getPageView(mPageIndex);
                        if (pv != null) 
                        {
                            // Here the refreshed area comes from the new annotation's own box.
                            RectF rf = mAnnot.getBBox().toRectF();
                            pv.convertToDeviceRect(rf);

                            Rect rect = PdfUtil.toRect(rf);
                            pv.refresh(rect, true, false, null);
                        } 
                        
                        // Recreates the strike-out that undo removes: intent StrikeOutTextEdit,
                        // subject Replace, reply type Group, replying to this record's name, over
                        // the stored text selection.
                        if ("Replace".equals(mIntent)) {
							AppCore.getInstance().getReadModule().getDocView().getDocument().getPage(page.getPageIndex(), new TaggedResultAdapter() {
								@Override
								public void onResult(boolean succeed, Object page, Object extra1, Object extra2) {
									handlePage(succeed, (DM_Page) page, (Void) extra1, (Void) extra2);
								}

								public void handlePage(boolean succeed, DM_Page page, Void extra1, Void extra2) {
									page.addAnnot(new TextMarkupBase() {
										@Override
										public TextSelector getSelector() {
											return getSelectInfo();
										}

										@Override
										public int getPageIndex() {
											return mPageIndex;
										}

										@Override
										public String getAuthor() {
											return AnnotationUtil.getAuthorName(AppCore.getInstance().getReadModule().getDocView().getDocument());
										}

										@Override
										public int getColor() {
											return mColor;
										}

										@Override
										public int getOpacity() {
											return mOpacity;
										}

										@Override
										public String getReplyTo() {
											return mNM;
										}

										@Override
										public String getCuserId() {
											return null;
										}

										@Override
										public String getIntent() {
											return "StrikeOutTextEdit";
										}

										@Override
										public String getReplyType() {
											return "Group";
										}

										@Override
										public String getSubject() {
											return "Replace";
										}

										@Override
										public String getType() {
											return "StrikeOut";
										}
									}, false, false, new DM_Event.EventCallback() {
										@Override
										public void onEvent(DM_Event event, boolean success, int index, DM_Page page) {
										}
									}, null);
								}
							});
						}
                    }
                });
        
        return true;
    }
    
    @Override
    public boolean redoForOOM() 
    {
        // Runs the add event through executeEvent with no callback and no tag, so no IST_Annot is
        // built here and no page area is refreshed.
        IST_AddEvent addEvent = new IST_AddEvent(this);
        addEvent.mPageIndex = mPageIndex;
        AppCore.getInstance().getReadModule().getToolManager().executeEvent(2, "Caret", addEvent, AppCore.getInstance().getReadModule().getDocView().getDocument(), null);
        return true;
    }
    
    @Override
    public String getDescription()
    {
        return null;
    }

}
