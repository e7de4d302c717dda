/*
 * Extends the shared annotation model with a vertex list, a fill flag and fill color, start and
 * end arrow styles, and a BE style and BE type. Values arrive through the setters, through
 * clone(), through setProperties with a PolygonProperties object, and through setProperties with a
 * PLG_UndoItem when an edit is undone or redone. Arrow and border style indexes are clamped to
 * fixed ranges, and getBEStyle never returns null. On every path the fill color is applied only
 * after the fill flag is set, and only when that flag equals 1.
 */
package com.ralderia.annot.polygon;

import android.graphics.PointF;

import com.ralderia.app.logger.AppLog;
import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.doc.model.DM_UndoItem;

import java.util.ArrayList;

public class PLG_Annot extends DM_Annot
{
	/**
	 * Never null after construction or setVertices; setVertices keeps the caller's list itself
	 * rather than a copy, so later edits to that list show up here.
	 */
	private ArrayList<PointF> mVertices;

	public ArrayList<PointF> getVertices()
	{
		return mVertices;
	}

	public void setVertices(ArrayList<PointF> vertices)
	{
		if (vertices == null) mVertices = new ArrayList<PointF>();
		else mVertices = vertices;

		// Builds a log text such as [(1.0, 2.0), (3.0, 4.0)], where only points after the first
		// get a leading comma.
		String str = "[";
		for(int i=0; i<getVertices().size(); i++)
		{
			if(i == 0)
			{
				str += "("+getVertices().get(i).x+", "+getVertices().get(i).y+")";
			}
			else
			{
				str += ", ("+getVertices().get(i).x+", "+getVertices().get(i).y+")";
			}
		}

		str += "]";

		AppLog.info("==/wz/vertices", "PLG_Annot.java/setVertices()/Size:"+getVertices().size()+", vertices():"+str);
	}

	/**
	 * Used as a flag: the code here copies the fill color only when this equals 1.
	 */
	private int mHasFillColor;

	public int getHasFillColor()
	{
		return mHasFillColor;
	}

	public void setHasFillColor(int hasFillColor)
	{
		mHasFillColor = hasFillColor;
	}

	private int mFillColor;

	public int getFillColor()
	{
		// Alpha is always reported as fully opaque, so a stored 0x00123456 reads back as
		// 0xFF123456.
		return (mFillColor & 0x00FFFFFF) | 0xFF000000;
	}

	// Only the RGB part is replaced; the stored alpha byte is kept.
	public void setFillColor(int color)
	{
		mFillColor = (color & 0x00FFFFFF) | (mFillColor & 0xFF000000);
	}

	/**
	 * Kept in the range 0 to 8; a value such as 9 or -1 is stored and returned as 0.
	 */
	private int mBorderStyleTag = 0;

	public int getBorderStyleTag()
	{
		return mBorderStyleTag >= 0 && mBorderStyleTag <= 8 ? mBorderStyleTag : 0;
	}

	public void setBorderStyleTag(int borderStyleTag)
	{
		this.mBorderStyleTag = borderStyleTag >= 0 && borderStyleTag <= 8 ? borderStyleTag : 0;
	}

	/**
	 * Arrow styles use the range 0 to 9; any value outside it, for example 10, is stored as 0.
	 */
	private int mStartArrowStyle;

	public int getStartArrowStyle()
	{
		return mStartArrowStyle >= 0 && mStartArrowStyle <= 9 ? mStartArrowStyle : 0;
	}

	public void setStartArrowStyle(int arrowStyle)
	{
		mStartArrowStyle = arrowStyle >= 0 && arrowStyle <= 9 ? arrowStyle : 0;
		return;
	}

	private int mEndArrowStyle;

	public int getEndArrowStyle()
	{
		return mEndArrowStyle >= 0 && mEndArrowStyle <= 9 ? mEndArrowStyle : 0;
	}

	public void setEndArrowStyle(int arrowStyle)
	{
		mEndArrowStyle = arrowStyle >= 0 && arrowStyle <= 9 ? arrowStyle : 0;
	}

	private String mBEStyle;

	public String getBEStyle()
	{
		return mBEStyle == null ? "" : mBEStyle;
	}

	public void setBEStyle(String style)
	{
		mBEStyle = style == null ? "" : style;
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

	/**
	 * Starts with an empty vertex list of initial capacity 16, no fill, arrow styles of 0 and an
	 * empty BE style.
	 */
	public PLG_Annot(DM_Page page, String type)
	{
		super(page, type);
		mVertices = new ArrayList<PointF>(16);
		mHasFillColor = 0;
		mStartArrowStyle = 0;
		mEndArrowStyle = 0;
		mBEStyle = "";
		mBEType = 0;
	}

	@Override
	public DM_Annot clone()
	{
		PLG_Annot newAnnot = new PLG_Annot(mPage, mType);
		newAnnot.ndkSetGeneralInfo(mType, mRect, mColor, mLineWidth, mFlags, mSubject, mNM, mAuthor,
				mCreationDate, mModifiedDate, mContents, mIntent, mBorderStyle, mDashes, mReplyTo, mReplyType);
		newAnnot.setVertices(PolygonHelper.copyVertices(getVertices()));

		newAnnot.setHasFillColor(getHasFillColor());
		// When the flag is not 1, the clone's fill color stays at its default of 0.
		if(getHasFillColor() == 1)
			newAnnot.setFillColor(getFillColor());

		newAnnot.setStartArrowStyle(getStartArrowStyle());
		newAnnot.setEndArrowStyle(getEndArrowStyle());
		newAnnot.setBEStyle(getBEStyle());
		newAnnot.setBEType(getBEType());

		return newAnnot;
	}

	/**
	 * Applies only the general annotation fields through the inherited setters, so the vertices,
	 * fill, arrows and BE values stay as they were.
	 */
	public void setNormalProperties(String displayName, int flags,
									DM_RectF bbox, int color, int opacity,
									float lineWidth, String borderStyle,
									String author, String creationDate,
									String modifiedDate, String contents,
									String intent, String subject,
									ArrayList<Float> dashes, String replyTo,
									String replyType) {
		setNM(displayName);
		setFlags(flags);
		setBBox(bbox);

		setColor(color);
		setOpacity(opacity);

		setLineWidth(lineWidth);
		setBorderStyle(borderStyle);

		setAuthor(author);
		setCreationDate(creationDate);
		setModifiedDate(modifiedDate);

		setContents(contents);
		setIntent(intent);

		setSubject(subject);

		setDashes(dashes);

		setReplyTo(replyTo);
		setReplyType(replyType);
	}

	// Each bit of suppliedProperties marks a polygon property that was supplied.
	@Override
	public void setProperties(AnnotProperties properties) {
		super.setProperties(properties);
		// The five flags are bits 41 to 45. A group whose bit is clear keeps its current value.
		long properityData = properties.suppliedProperties();
		// The cast needs the object to implement PolygonProperties; otherwise a ClassCastException
		// is thrown after the base properties were already applied.
		PolygonProperties annotProperties = (PolygonProperties)properties;
		if ((properityData & 0x20000000000L) != 0) {
			setVertices(annotProperties.getVertices());
		}
		if ((properityData & 0x40000000000L) != 0) {
			// Arrow styles arrive as names, which PolygonHelper.arrowIndex turns into indexes
			// before the 0 to 9 clamp.
			setStartArrowStyle(PolygonHelper.arrowIndex(annotProperties.getStartArrowStyleName()));
		}
		if ((properityData & 0x80000000000L) != 0) {
			setEndArrowStyle(PolygonHelper.arrowIndex(annotProperties.getEndArrowStyleName()));
		}
		if ((properityData & 0x100000000000L) != 0) {
			setHasFillColor(annotProperties.getHasFillColor());
			if(getHasFillColor() == 1)
				setFillColor(annotProperties.getFillColor());
		}
		if ((properityData & 0x200000000000L) != 0) {
			setBEStyle(annotProperties.getBEStyle());
			setBEType(annotProperties.getBEType());
		}
	}

	@Override
	public void setProperties(DM_UndoItem undoItem, boolean isUndo) {
		super.setProperties(undoItem, isUndo);
		// Undo restores the snapshot taken by the item's setOldValue; redo reapplies the values
		// stored by setCurrentValue.
		if(isUndo)
		{
			PLG_UndoItem item = (PLG_UndoItem)undoItem;
			if(item.mOldVertices == null)
			{
				setVertices(new ArrayList<PointF>());
			}
			else
			{
				setVertices(item.mOldVertices);
			}

			setHasFillColor(item.mOldHasFillColor);
			// The flag is applied first and then checked on the annotation, so a snapshot with the
			// flag off leaves the current fill color untouched.
			if(getHasFillColor() == 1)
				setFillColor(item.mOldFillColor);

			setStartArrowStyle(item.mOldStartArrowStyle);
			setEndArrowStyle(item.mOldEndArrowStyle);
			if(item.mOldBEStyle == null)
			{
				setBEStyle("");
			}
			else
			{
				setBEStyle(item.mOldBEStyle);
			}

			setBEType(item.mOldBEType);
		}
		else
		{
			PLG_UndoItem item = (PLG_UndoItem)undoItem;

			setVertices(item.getVertices());

			setHasFillColor(item.getHasFillColor());
			if(getHasFillColor() == 1)
				setFillColor(item.getFillColor());

			setStartArrowStyle(item.getStartArrowStyle());
			setEndArrowStyle(item.getEndArrowStyle());

			setBEStyle(item.getBEStyle());
			setBEType(item.getBEType());
		}
	}
}
