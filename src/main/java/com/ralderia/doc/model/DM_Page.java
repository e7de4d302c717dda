package com.ralderia.doc.model;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.doc.AnnotHandler;
import com.ralderia.doc.PageView;
import com.ralderia.doc.impl.DocumentManagerImpl;

import java.util.ArrayList;

public class DM_Page {
	private DM_Document  mDmDocument;//父文档对象
	private int mRefCount;             //引用计数，当为0后，将不能再进行page缓存
	private int mPageIndex;            //页码
	protected int mRotate;          //页面旋转角度
	protected boolean mIsAdPage;    //是否为AD页
	protected boolean mIsDamaged;   //是否受损
	
	protected DM_TextPage mTextPage;        //扩展的textpage
	protected ArrayList<DM_Annot> mAnnotList;	//扩展的annot list
	
	private AppCore mApp;
	private DocumentManagerImpl mDocMananger;
	
	public DM_Page(DM_Document dmDocument, int index)
	{
		mApp = AppCore.getInstance();
		mDocMananger = (DocumentManagerImpl)mApp.getReadModule().getDocumentManager();
		
		mDmDocument = dmDocument;
		mRefCount = 0;
		mPageIndex = index;
		
		mTextPage = new DM_TextPage();
		mAnnotList = new ArrayList<DM_Annot>();
		// A new page starts marked damaged; nothing in this class clears the flag.
		mIsDamaged = true;
	}
	
	public void ndkClearInfo()
	{
		mTextPage.ndkClearInfo();
		mAnnotList.clear();
	}
	
	
	//these method provide for ndk
	protected DM_TextPage ndkGetTextPage()
	{
		return getTextPage();
	}
	
	protected void ndkAddAnnot(DM_Annot annot)
	{
		mAnnotList.add(annot);
	}

	/**
	 * Attaches a handler to every annot filled in by ndkAddAnnot; run it after loading, or hit
	 * tests and touch routing find no handler and skip those annots. Unknown types get the
	 * "Default" handler.
	 */
	public void onLoaded()
	{
		AnnotHandler annotHandler;
		for(DM_Annot annot : mAnnotList)
		{
			annotHandler = mApp.getReadModule().getAnnotHandlerMgr().getAnnotHandler(annot.getType());
			if(annotHandler != null)
				annot.setAnnotHandler(annotHandler);
			else
			{
				//default annot handler for the new annot type.
				annotHandler = mApp.getReadModule().getAnnotHandlerMgr().getAnnotHandler("Default");
				annot.setAnnotHandler(annotHandler);
			}
		}
	}
	
	public int getRefCount()
	{
		return mRefCount;
	}
	
	public void retain()
	{
		++mRefCount;
	}
	
	public void release()
	{
		--mRefCount;
	}
	
	public boolean isAdPage()
	{
		return mIsAdPage;
	}

	public void setAdPage(boolean isAdPage)
	{
		mIsAdPage = isAdPage;
	}
	
	public boolean isDamaged()
	{
		return mIsDamaged;
	}
	
	/**
	 * A page counts as expired once retain and release calls balance out, and also from
	 * construction, since the count starts at 0 and nothing here stops it going below zero.
	 */
	public boolean isExpiried()
	{
		if(mRefCount <= 0)
			return true;
		else
			return false;
	}
	
	public int getRotate()
	{
		return mRotate;
	}
	
	public void setRotate(int angle)
	{
		mRotate = angle;
	}
	
	public void unload()
	{
		mAnnotList.clear();
	}
	
	public DM_Document getDocument()
	{
		return mDmDocument;
	}
	
	public int getPageIndex()
	{
		return mPageIndex;
	}

	public void resetPageIndex(int index)
	{
		mPageIndex = index;
	}
	
	public DM_TextPage getTextPage()
	{
		return mTextPage;
	}
	
	public int getAnnotCount()
	{
		return mAnnotList.size();
	}
	
	public DM_Annot getAnnot(int index)
	{
		if(index >= 0 && index < mAnnotList.size())
			return mAnnotList.get(index);
		else
			return null;
	}
	
	/**
	 * Returns the first annot whose NM matches, or null; an annot with a null NM throws here.
	 */
	public DM_Annot getAnnot(String nm)
	{
		for(int i = 0; i < mAnnotList.size(); i++)
		{
			if(mAnnotList.get(i).getNM().equals(nm))
				return mAnnotList.get(i);
		}
		return null;
	}
	
	/**
	 * a new method for getAnnot, return all the annots with the same title. 
	 * @param title 
	 * @return return a array list with the same title, if none, return empty array.
	 */
	public ArrayList<DM_Annot> getAnnotsByTitle(String title)
	{
		ArrayList<DM_Annot> annots = new ArrayList<DM_Annot>();	// all the annot in annot list with the same title.
		for(DM_Annot a : mAnnotList)
		{
			if(a.getAuthor().equals(title))
			{
				annots.add(a);
			}
		}
		return annots;
	}
	
	public int getAnnotIndex(DM_Annot annot)
	{
		return mAnnotList.indexOf(annot);
	}
	
	public DM_Annot getAnnotAtPoint(PointF point)
	{
		AnnotHandler annotHandler;
		DM_Annot annot;
		// Walks from the end of the list so the annot added last, which sits on top, wins the hit
		// test when annots overlap.
		for(int i = mAnnotList.size()-1; i >= 0; i--) //从top annot开始查找
		{
			annot = mAnnotList.get(i);
			// Annots with bit 2 set in their flags are skipped here and in the other lookups, so
			// they can never be hit or found by area.
			if((annot.getFlags() & 2) == 0)
			{
				annotHandler = annot.getAnnotHandler();
				if(annotHandler != null && annotHandler.hitTest(annot, point))
					return annot;
			}
		}
		return null;
	}
	
	public void javaAnnotModified(DM_Annot annot,AppParams params)
	{
		if(annot == null) return;
		// With an XFA type of 0 the change is not passed on to the tools helper.
		if( mDmDocument.getXfaType() == 0) return;
		AppCore.getInstance().getEventManager().onAnnotModified(this, annot, params);
	}
	
	public void removeJavaAnnot(DM_Annot annot,AppParams params)
	{		
		if(annot == null) return;
		// The annot leaves the list before the XFA check, so it is removed even when no listener
		// is told.
		this.mAnnotList.remove(annot);
		if( mDmDocument.getXfaType() == 0) return;
		AppCore.getInstance().getEventManager().onAnnotRemoved(this, annot, params);
	}
	
	public ArrayList<DM_Annot> getAnnotsAtPoint(PointF point)
	{
		ArrayList<DM_Annot> annots = new ArrayList<DM_Annot>(4);
		AnnotHandler annotHandler;
		DM_Annot annot;
		for (int i = 0; i < mAnnotList.size(); i++)
		{
			annot = mAnnotList.get(i);
			if((annot.getFlags() & 2) ==  0)
			{
				annotHandler = annot.getAnnotHandler();
				if(annotHandler != null && annotHandler.hitTest(annot, point))
					annots.add(annot);
			}
		}

		return annots;
	}
	
	public ArrayList<DM_Annot> getAnnotsAtPoint(PointF point, String type)
	{
		ArrayList<DM_Annot> annots = new ArrayList<DM_Annot>(4);
		AnnotHandler annotHandler;
		DM_Annot annot;
		for (int i = 0; i < mAnnotList.size(); i++)
		{
			annot = mAnnotList.get(i);
			if((annot.getFlags() & 2) ==  0)
			{
				annotHandler = annot.getAnnotHandler();
				if( annotHandler != null && annotHandler.hitTest(annot, point) && 
						annot.getType().equals(type) )
				{
					annots.add(annot);
				}
			}
		}
		return annots;
	}
	
	public ArrayList<DM_Annot> getAnnotsInteractRect(DM_RectF rect, String type)
	{
		ArrayList<DM_Annot> annots = new ArrayList<DM_Annot>(4);
		AnnotHandler annotHandler;
		DM_Annot annot;
		for (int i = 0; i < mAnnotList.size(); i++)
		{
			annot = mAnnotList.get(i);
			if((annot.getFlags() & 2) ==  0)
			{
				annotHandler = annot.getAnnotHandler();
				if( annotHandler != null && annotHandler.getBounds(annot).intercts(rect) && 
						annot.getType().equals(type) )
				{
					annots.add(annot);
				}
			}
		}
		return annots;
	}

	public void addedAnnot(DM_Annot annot,AppParams params1) {
		if(annot == null) return;
		// The page link, the list entry and the handler are all set before listeners hear of the
		// new annot, so they can look it up on this page.
		annot.mPage = this;		
		mAnnotList.add(annot);
		AnnotHandler annotHandler = mApp.getReadModule().getAnnotHandlerMgr().getAnnotHandler(annot.getType());
		if(annotHandler == null){
			//default annot handler for the new annot type.
			annotHandler = mApp.getReadModule().getAnnotHandlerMgr().getAnnotHandler("Default");
		}
		if(annotHandler != null){
			annot.setAnnotHandler(annotHandler);
		}
		AppCore.getInstance().getEventManager().onAnnotAdded(this, annot, params1);
	}
	
	public void modifiedAnnot(DM_Annot curAnnot,AppParams params2) {
		AppCore.getInstance().getEventManager().onAnnotModified(this, curAnnot, params2);
	}
	
	public void removedAnnot(DM_Annot curAnnot,AppParams params3) {
		this.mAnnotList.remove(curAnnot);
		AppCore.getInstance().getEventManager().onAnnotRemoved(this, curAnnot, params3);
	}

	/**
	 * this method will create a new annot with props, or modify an existing annot if it has the same NM with props.
	 * @param props, the annot properties, this properties set must include 'Type' and 'NM'
	 * @param undoable add undo step.
	 * @param notifyEvent notify the annot event to the doc view.
	 * @param callback 
	 */
	public void addAnnot(AnnotProperties props, boolean undoable, boolean notifyEvent, DM_Event.EventCallback callback, AppParams params){
		// An existing NM turns the add into a modify; only a new NM goes to the type's handler,
		// which does the creating.
		DM_Annot annot = getAnnot(props.getNM());
		if(annot != null){
			// A true result means the annot was already handled, so the normal modify is skipped;
			// in this class it always returns false.
			if(modifyAnnotForCurrentCpdfUser( props, annot, undoable, callback, params)){
				return;
			}
			modifyAnnot( annot, props, undoable, notifyEvent, callback, params);
		}else{
			AnnotHandler annotHandler = mApp.getReadModule().getAnnotHandlerMgr().getAnnotHandler(props.getType());
			if(annotHandler == null){
				//default annot handler for the new annot type.
				annotHandler = mApp.getReadModule().getAnnotHandlerMgr().getAnnotHandler("Default");
			}
			if(annotHandler != null){
				annotHandler.onDocEvent(mPageIndex, props,  undoable, notifyEvent, callback,params);
			}else{
				if(callback != null){
					// With no handler at all the callback reports failure with code 1.
					callback.onEvent(null, false, 1, this);
				}
			}
		}
	}

	/**
	 * this method will create a new annot with props, or modify an existing annot if it has the same NM with props.
	 * @param NM Unique Name of the annot to be modified/added.
	 * @param props, the annot properties to be modified or add to the annot, this properties set must include 'Type' and 'NM'
	 * @param undoable add undo step.
	 * @param notifyEvent notify the annot event to the doc view.
	 * @param callback 
	 */
	public void modifyAnnot(String NM, AnnotProperties props, boolean undoable, boolean notifyEvent, DM_Event.EventCallback callback, AppParams params){
		// An unknown NM falls back to addAnnot, which looks the NM up again using props.getNM().
		DM_Annot annot = getAnnot(NM);
		if(annot == null){
			addAnnot( props, undoable,  notifyEvent, callback, params);
		}else{
			if(modifyAnnotForCurrentCpdfUser( props, annot, undoable, callback, params)){
				return;
			}
			modifyAnnot( annot, props, undoable, notifyEvent, callback, params);
		}
	}
	
	/**
	 * modify the annot.
	 * @param annot
	 * @param props
	 * @param undoable
	 * @param notifyEvent
	 * @param callback
	 */
	public void modifyAnnot(DM_Annot annot, AnnotProperties props, boolean undoable, boolean notifyEvent, DM_Event.EventCallback callback, AppParams params){
		//nothing to change: report success at once
		if( annot.getModifiedDate()!= null && 
			props.getModifiedDate() != null &&
			annot.getModifiedDate().equals(props.getModifiedDate()) &&
			annot.haveSameProperties(props)){
			if(callback != null){
				callback.onEvent(null, true, 0, this);
			}
			return;
		}
			
		// An annot without a handler cannot be changed, and the caller is told of failure with
		// code 1.
		AnnotHandler annotHandler = annot.getAnnotHandler();
		if(annotHandler != null){
			annotHandler.onAnnotEvent(annot, props, undoable, notifyEvent, callback, params);
		}else{
			if(callback != null){
				callback.onEvent(null, false, 1, this);
			}
		}
	}
	
	public void removeAnnot(String NM, boolean undoable, boolean notifyEvent, DM_Event.EventCallback callback, AppParams params){
		DM_Annot annot = getAnnot(NM);
		if(annot != null){
			removeAnnot( annot, undoable, notifyEvent, callback, params);
		}else{
			if(callback != null){
				callback.onEvent(null, false, 1, this);
			}
		}
	}
	
	public void removeAnnot(DM_Annot annot, boolean undoable, boolean notifyEvent, DM_Event.EventCallback callback, AppParams params){
		// The annot is cleared as current before its handler removes it, so the document never
		// keeps a current annot that is gone.
		if(annot == mDmDocument.getCurrentAnnot()){
			mDmDocument.setCurrentAnnot(null, false);
		}
		AnnotHandler annotHandler = annot.getAnnotHandler();
		// With no handler the callback is never called.
		if(annotHandler != null){
			annotHandler.onAnnotAction(annot, undoable, notifyEvent, callback, params);
		}
	}

	
	
	protected void _removeAllJavaAnnots()  
	{
		mAnnotList.clear();
	}
	
	protected void _removeAllAnnotsFromJava() 
	{
		mAnnotList.clear();
	}

	
	boolean modifyAnnotForCurrentCpdfUser( AnnotProperties props, DM_Annot annot, boolean undoable, DM_Event.EventCallback callback, AppParams params){
		return false;
	}
	
	public boolean onTouchEvent(PageView pv, MotionEvent event1, MotionEvent event2, int eventAction, PointF touchPos)
	{
		DM_Annot curAnnot = null;
		AnnotHandler annotHandler;
		boolean isEventImpled = false;
		
			switch(eventAction)
			{
				default:
					return false;
				case MotionEvent.ACTION_DOWN:
					// On touch down the current annot gets the event first; only if it does not
					// take the event is a new annot searched for under the point.
					curAnnot = mDmDocument.getCurrentAnnot();
					if(curAnnot != null){
						//a group reply annot gives the event to its group annot first
						if(curAnnot.getReplyType() != null && curAnnot.getReplyTo() != null && curAnnot.getReplyType().equalsIgnoreCase("Group")){
							DM_Annot deal = getAnnot(curAnnot.getReplyTo());
							if(deal != null){
								AnnotHandler dealHandler = deal.getAnnotHandler();
								if(dealHandler != null){
									if(dealHandler.onTouchPage(pv, event1, event2, eventAction, touchPos, curAnnot)){
										return true;
									}
								}
							}
						}						
						
						annotHandler = curAnnot.getAnnotHandler();
						// This handler is not checked for null, so a current annot without a
						// handler throws here.
						if(annotHandler.onTouchPage(pv, event1, event2, eventAction, touchPos, curAnnot)){
							return true;
						}
					}
					
					// A copy is passed because isPointOnPage may move the point, and touchPos must
					// stay as given for the handlers.
					PointF newTouchPos = new PointF(touchPos.x,touchPos.y);
					pv.isPointOnPage(newTouchPos);
					curAnnot = getAnnotAtPoint(newTouchPos);
					break;
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
				// Code 102 is handled like move and up, going to the current annot.
				case 102:
					curAnnot = mDmDocument.getCurrentAnnot();
					break;
					
				//custom event codes
				case 100:
				case 101:{
					DM_Annot currentAnnot = mDmDocument.getCurrentAnnot();
					if(currentAnnot != null)
					{	
						annotHandler = currentAnnot.getAnnotHandler();
						if(annotHandler.onTouchPage(pv, event1, event2, eventAction, touchPos, currentAnnot))
						{//consume
							return true;
						}else{
							// Even if the current annot's handler does not take the event, the
							// event counts as handled when that handler cleared the current annot.
							isEventImpled =  mDmDocument.getCurrentAnnot() == null;
						}
					}
					PointF newTouchPos2 = new PointF(touchPos.x,touchPos.y);
					pv.isPointOnPage(newTouchPos2);
			    	ArrayList<DM_Annot> as = getAnnotsAtPoint(newTouchPos2);
			    	DM_Annot a;
			    	// Goes from the topmost annot under the point down, and stops at the first
			    	// handler that takes the event.
			    	for(int i = as.size() - 1; i >= 0; i--)
			    	{
				    	a = as.get(i);
				    	annotHandler = a.getAnnotHandler();
				    	if(annotHandler != null)
				    	{
				    		if(annotHandler.isAnnotSupported(a))
				    		{	
				    			/*
				    	   		 * if this annot is with 'RT' and 'IRT' property, it means that this is a group reply annot.
				    	   		 * so we get the 'RT' value as its reply, and see if it is with 'Group', 
				    	   		 * if yes, so it should be the reply annot. we should give the event up to its group annot.
			    	   			 */
								if(a.getReplyType() != null && a.getReplyTo() != null && a.getReplyType().equalsIgnoreCase("Group")){
									DM_Annot deal = getAnnot(a.getReplyTo());
									if(deal != null){
										AnnotHandler dealHandler = deal.getAnnotHandler();
										if(dealHandler != null){
											// The reply annot itself is passed, not the group
											// annot, so the group's handler knows which member was
											// touched.
											if(dealHandler.onTouchPage(pv, event1, event2, eventAction, touchPos, a)){
												return true;
											}
										}
									}
								}
				    			
				    			if(annotHandler.onTouchPage(pv, event1, event2, eventAction, touchPos, a)){//consume
				    				return true;
				    			}
				    		}
				    	}
			    	}
					
					// When no annot takes the event, the result says only whether the current
					// annot was cleared above.
					return isEventImpled;
				}
				
			}
			
			if(curAnnot != null){
				annotHandler = curAnnot.getAnnotHandler();
				// A group reply gives the event to its group annot's handler first, and its own
				// handler gets it only if that one declines.
				if(curAnnot.getReplyType() != null && curAnnot.getReplyTo() != null && curAnnot.getReplyType().equalsIgnoreCase("Group")){
					DM_Annot deal = getAnnot(curAnnot.getReplyTo());
					if(deal != null){
						AnnotHandler dealHandler = deal.getAnnotHandler();
						if(dealHandler != null){
							if(dealHandler.onTouchPage(pv, event1, event2, eventAction, touchPos, curAnnot)){
								return true;
							}
						}
					}
				}
				if(annotHandler != null)
				{
					if(annotHandler.isAnnotSupported(curAnnot))
					{
						return annotHandler.onTouchPage(pv, event1, event2, eventAction, touchPos, curAnnot);
					}
				}
			}
			
			return false;
		}
		
}
