/*
 * Records an annotation's polygon-specific state before and after an edit, so that
 * PLG_Annot.setProperties can undo or redo it. setOldValue fills the protected mOld fields from an
 * annotation or from a PolygonProperties object. setCurrentValue fills the private current fields
 * through their setters. After setCurrentValue, checkValueNull replaces null inherited fields with
 * empty values. getDescription names the edit from the inherited type and intent.
 */
package com.ralderia.annot.polygon;

import android.graphics.PointF;

import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.doc.model.DM_UndoItem;

import java.util.ArrayList;

/**
 * Values are stored without the range checks that PLG_Annot applies; those checks run when the
 * values are written back to an annotation.
 */
abstract class PLG_UndoItem extends DM_UndoItem
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Starts with empty vertex lists and an empty old BE style, so applying the item before any
	 * snapshot still has lists and a string to use.
	 */
	public PLG_UndoItem()
	{
		super();
		
		mVertices = new ArrayList<PointF>();
		mHasFillColor = 0;
		
		mOldVertices = new ArrayList<PointF>();
		mOldHasFillColor = 0;
		mOldStartArrowStyle = 0;
		mOldEndArrowStyle = 0;
		mOldBEStyle = "";
		mOldBEType = 0;
	}
	
	@Override
	public String getDescription()
	{
		// For type Polygon, intent PolygonCloud gives Cloud and any other non-null intent gives
		// Polygon; PolyLine gives Polyline. A null type, any other type, or Polygon with a null
		// intent falls through to Polygon.
		if(mType != null)
		{
			if("Polygon".equals(mType))
			{
				if(mIntent != null)
				{
					if("PolygonCloud".equals(mIntent))
					{
						return "Cloud";
					}
					else
					{
						return "Polygon";
					}
				}
			}
			else if("PolyLine".equals(mType))
			{
				return "Polyline";
			}
		}
		
		return "Polygon";
	}

	private ArrayList<PointF> mVertices;

	public ArrayList<PointF> getVertices()
	{
		return mVertices;
	}

	public void setVertices(ArrayList<PointF> vertices)
	{
		if (vertices == null)
			mVertices = new ArrayList<PointF>();
		else
			mVertices = vertices;
	}

	private int mHasFillColor;

	public int getHasFillColor()
	{
		return mHasFillColor;
	}

	public void setHasFillColor(int hasFillColor)
	{
		mHasFillColor = hasFillColor;
	}

	private String mBEStyle;

	public String getBEStyle()
	{
		return mBEStyle;
	}

	public void setBEStyle(String style)
	{
		mBEStyle = style;
	}

	private int mBEType;

	public int getBEType()
	{
		return mBEType;
	}

	public void setBEType(int type)
	{
		mBEType = type;
	}

	private int mFillColor;

	public int getFillColor()
	{
		return mFillColor;
	}

	public void setFillColor(int color)
	{
		mFillColor = color;
	}

	private int mEndArrowStyle;

	public int getEndArrowStyle()
	{
		return mEndArrowStyle;
	}

	public void setEndArrowStyle(int arrowStyle)
	{
		mEndArrowStyle = arrowStyle;
		return;
	}

	private int mStartArrowStyle;

	public int getStartArrowStyle()
	{
		return mStartArrowStyle;
	}

	public void setStartArrowStyle(int arrowStyle)
	{
		mStartArrowStyle = arrowStyle;
	}

	/**
	 * Neither setter path in this class sets this field, so it stays 0 unless setBorderStyleTag is
	 * called.
	 */
	private int mBorderStyleTag;

	public int getBorderStyleTag() {
		return mBorderStyleTag;
	}

	public void setBorderStyleTag(int borderStyleTag) {
		this.mBorderStyleTag = borderStyleTag;
	}
	
	/**
	 * Snapshot taken before the edit; PLG_Annot reads these fields directly when undoing.
	 */
	protected ArrayList<PointF> mOldVertices;
	protected int mOldHasFillColor;
	protected int mOldFillColor;
	
	protected int mOldStartArrowStyle;
	protected int mOldEndArrowStyle;
	
	protected String mOldBEStyle;
	protected int mOldBEType;

	@Override
	public void setCurrentValue(DM_Annot annot)
	{
		super.setCurrentValue(annot);
		PLG_Annot pla = (PLG_Annot)annot;
		setVertices(PolygonHelper.copyVertices(pla.getVertices()));

		setHasFillColor(pla.getHasFillColor());
		// The fill color is captured only when the flag is 1, so for an unfilled annotation this
		// field keeps its earlier value.
		if(getHasFillColor() == 1)
			setFillColor(pla.getFillColor());

		setStartArrowStyle(pla.getStartArrowStyle());
		setEndArrowStyle(pla.getEndArrowStyle());
		if(pla.getBEStyle() == null)
		{
			setBEStyle("");
		}
		else
		{
			setBEStyle(pla.getBEStyle());
		}
		setBEType(pla.getBEType());
		
		// Runs last, so nulls are replaced after the base class has copied its fields.
		checkValueNull();
	}

	/**
	 * Replaces each null inherited field with an empty string, an empty box or an empty dash list,
	 * so code that reads a stored item sees no nulls.
	 */
	private void checkValueNull(){
		if (mBBox == null) {
			mBBox = new DM_RectF();
		}

		if (mAuthor == null) {
			mAuthor = "";
		}

		if (mCreationDate == null) {
			mCreationDate = "";
		}

		if (mModifiedDate == null) {
			mModifiedDate = "";
		}

		if (mContents == null) {
			mContents = "";
		}

		if (mBorderStyle == null) {
			mBorderStyle = "";
		}

		if (mIntent == null) {
			mIntent = "";
		}

		if (mSubject == null) {
			mSubject = "";
		}

		if (mDashes == null) {
			mDashes = new ArrayList<Float>();
		}

		if (mReplyType == null) {
			mReplyType = "";
		}

		if (mReplyTo == null) {
			mReplyTo = "";
		}
	}

	@Override
	public void setOldValue(DM_Annot annot)
	{
		super.setOldValue(annot);
		PLG_Annot pla = (PLG_Annot)annot;

		// Stores a copy of the annotation's list.
		mOldVertices = PolygonHelper.copyVertices(pla.getVertices());

		mOldHasFillColor = pla.getHasFillColor();
		// The fill color is saved whatever the flag is; undo writes it back only if the saved flag
		// is 1.
		mOldFillColor = pla.getFillColor();

		mOldStartArrowStyle = pla.getStartArrowStyle();
		mOldEndArrowStyle = pla.getEndArrowStyle();
		
		mOldBEStyle = pla.getBEStyle();
		mOldBEType = pla.getBEType();
	}

	@Override
	public void setCurrentValue(AnnotProperties properties)
	{
		super.setCurrentValue(properties);
		PolygonProperties props = (PolygonProperties)properties;
		setVertices(PolygonHelper.copyVertices(props.getVertices()));

		if (properties instanceof PolygonProperties)
		{
			PolygonProperties annotProperties = (PolygonProperties)properties;
			setVertices(annotProperties.getVertices());

			setHasFillColor(annotProperties.getHasFillColor());
			if(getHasFillColor() == 1)
				setFillColor(annotProperties.getFillColor());

			// Arrow names become indexes here; the annotation clamps them to 0 to 9 when the item
			// is applied.
			setStartArrowStyle(PolygonHelper.arrowIndex(annotProperties.getStartArrowStyleName()));
			setEndArrowStyle(PolygonHelper.arrowIndex(annotProperties.getEndArrowStyleName()));

			if(annotProperties.getBEStyle() == null)
			{
				setBEStyle("");
			}
			else
			{
				setBEStyle(annotProperties.getBEStyle());
			}

			setBEType(annotProperties.getBEType());
			
			checkValueNull();
		}
	}

	@Override
	public void setOldValue(AnnotProperties properties)
	{
		super.setOldValue(properties);
		PolygonProperties props = (PolygonProperties)properties;
		
		mOldVertices = props.getVertices();

		mOldHasFillColor = props.getHasFillColor();
		mOldFillColor = props.getFillColor();

		mOldStartArrowStyle = PolygonHelper.arrowIndex(props.getStartArrowStyleName());
		mOldEndArrowStyle = PolygonHelper.arrowIndex(props.getEndArrowStyleName());

		mOldBEStyle = props.getBEStyle();
		mOldBEType = props.getBEType();
	}
}
