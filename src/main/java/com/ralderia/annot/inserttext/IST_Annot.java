/*
 * A Caret annotation model that keeps its page, type, bounding box and color, and derives a
 * rectangle-difference inset from the box size. The inset is the same on all four sides and is
 * recomputed each time an instance is constructed, clone included.
 */
package com.ralderia.annot.inserttext;

import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;

public class IST_Annot extends DM_Annot 
{
	 private DM_Page		mPage;
	 private String			mType; 
	 private DM_RectF 		mRect;
	 private int			mColor; 
	 private DM_RectF 		mRDRect;

	    /**
	     * Retrieves the Rectangle Difference of the annotation.
	     * 
	     * @return the Rectangle difference rectangle associated with this
	     *         annotation
	     */
	    public DM_RectF getRDRect()
	    {
	        return mRDRect;
	    }
	    
	    /**
	     * Sets the Rectangle Difference of the annotation.
	     * 
	     * @param diff a Rectangle difference rectangle
	     */
	    public void setRDRect( DM_RectF diff )
	    {
	    	mRDRect = diff;
	    }
	    
	    public IST_Annot( DM_Page page, String type,DM_RectF rect,int color)
	    {
	    	super(page,type);
	    	setBBox(rect);
	    	setColor(color);
	    		
	    	mPage = page;
	    	mType = type;
	    	mRect = rect;
	    	mColor = color;
	    	if( rect == null )	
	    	{
	    		mRDRect = new DM_RectF( 0, 0, 0, 0);
	    	}
	    	else
	    	{
	            // Height is top minus bottom, and the inset is one fifth of the smaller side.
	            // Width 50 and height 20 give 4 on each side, and a square of side 30 gives 6.
	            float fWidth = rect.right - rect.left;
	            float fHeight = rect.top - rect.bottom;
	            
	            float fValue = fWidth / 5;
	            
	            if(!(fHeight > fWidth))
	            {
	                fValue = fHeight / 5;
	            }
	            
	            DM_RectF rdRect = new DM_RectF(fValue, fValue, fValue, fValue);
	            
	            setRDRect(rdRect);
	    	}
	    }
	    
	    @Override
	    public IST_Annot clone()
	    {
	        // Only the handler is copied beyond the constructor arguments, so an inset set later
	        // with setRDRect is recomputed rather than kept.
	        IST_Annot newAnnot = new IST_Annot( mPage, mType, mRect, mColor );
	    	newAnnot.setAnnotHandler(mAnnotHandler);
	        
	        return newAnnot;
	    }
	    
	    @Override
	    public void setProperties( AnnotProperties pro )
	    {
	        super.setProperties( pro );
	    }
}
