/*
 * Represents a line annotation whose line-specific values (two end points, two ending style names
 * and a caption flag) are kept in the inherited mDatas store and are read and written only through
 * static helpers of LineArrowGeometry. The constructor seeds the defaults. create fills a new
 * annotation for drawing, and clone copies the general fields and then the line values. The two
 * setProperties overloads apply either a property object, limited to the fields it marks as
 * supplied, or one side of an undo item, limited to its non-null fields.
 */
package com.ralderia.annot.line;

import android.graphics.PointF;

import com.ralderia.app.common.AppParams;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.doc.model.DM_UndoItem;

import java.util.ArrayList;

public class LINE_Annot extends DM_Annot {

	static final int DATA_START_POINT = 1;
	static final int DATA_STOP_POINT = 2;
	static final int DATA_START_STYLE = 3;
	static final int DATA_STOP_STYLE = 4;
	static final int DATA_CAPTON = 5;

	protected int mPageIndex = -1;


	/**
	 * Seeds both endings as "None" and the caption flag as false, so an annotation built by
	 * create, which never sets styles, keeps these defaults.
	 */
	public LINE_Annot(DM_Page page) {
		super(page, "Line");
		ArrayList<String> endings = new ArrayList<String>();
		endings.add("None");
		endings.add("None");
		setEndingStyles(endings);
		setCaption(false);
	}

	public ArrayList<PointF> getEndingPoints(){
		return LineArrowGeometry.getPoints(mDatas);
	}
	
	public void setEndingPoints(ArrayList<PointF> points){
		LineArrowGeometry.setPoints(mDatas, points);
	}
	
	//get stored ending style names
	public ArrayList<String> getEndingStyles(){
		return LineArrowGeometry.getEndingNames(mDatas);
	}
	
	public void setEndingStyles(ArrayList<String> names){
		LineArrowGeometry.setEndingNames(mDatas, names);
	}
	
	public boolean isCaption(){
		return LineArrowGeometry.getStoredFlag(mDatas);
	}
	
	public void setCaption(boolean isCaption){
		LineArrowGeometry.setStoredFlag(mDatas, isCaption);
	}
	
	protected PointF getStartPoint() {
		return LineArrowGeometry.getStartPoint(mDatas);
	}
	
	protected void setStartPoint(PointF point) {
		LineArrowGeometry.setStartPoint(mDatas, point);
	}
	
	protected PointF getStopPoint() {
		return LineArrowGeometry.getStopPoint(mDatas);
	}
	
	protected void setStopPoint(PointF point) {
		LineArrowGeometry.setStopPoint(mDatas, point);
	}

	@Override
	public DM_Annot clone() {
		// The copy stays on the same page; its constructor defaults are then overwritten by the
		// source's points, styles and caption flag.
		LINE_Annot clone = new LINE_Annot(mPage);
		clone.ndkSetGeneralInfo(mType, mRect, mColor, mLineWidth, mFlags, mSubject, mNM,
				mAuthor, mCreationDate, mModifiedDate, mContents, mIntent, mBorderStyle, mDashes, mReplyTo, mReplyType);
		clone.setEndingPoints(getEndingPoints());
		clone.setEndingStyles(getEndingStyles());
		clone.setCaption(isCaption());
		return clone;
	}

	protected static LINE_Annot create(DM_Document doc, DM_Page page, String intent,
			DM_RectF pageRect, int color, int opacity, float thickness, PointF startPoint, PointF stopPoint)
	{
		LINE_Annot annot = new LINE_Annot(page);
		// Each created annotation gets a fresh random NM, and its modified date is copied from the
		// creation date, so both dates are equal when it is made.
		annot.setNM(PdfUtil.randomUuid(null));
		annot.setBBox(pageRect);
		annot.setColor(color);
		annot.setOpacity(opacity);
		annot.setLineWidth(thickness);
		annot.setAuthor(AnnotationUtil.getAuthorName(doc));
		String date = PdfUtil.currentPdfDate();
		annot.setCreationDate(date);
		annot.setModifiedDate(annot.getCreationDate());
		annot.setIntent(intent);
		annot.setStartPoint(startPoint);
		annot.setStopPoint(stopPoint);
		return annot;
	}

	/**
	 * Styles are packed as a two-element list, index 0 for the start style and index 1 for the
	 * stop style, matching the order getEndingStyles returns.
	 */
	protected void ndkSetSpecialInfo(PointF startPoint, PointF stopPoint, String startStyle, String stopStyle, boolean isCaption) {
		setStartPoint(startPoint);
		setStopPoint(stopPoint);

		ArrayList<String> endings = new ArrayList<String>();
		endings.add(startStyle);
		endings.add(stopStyle);
		setEndingStyles(endings);
		setCaption(isCaption);
	}

	@Override
	public void setProperties(AnnotProperties info) {
		super.setProperties(info);
		// For a property object that is not LineProperties, only the base properties from super
		// are applied.
		if (!(info instanceof LineProperties))
			return;
		LineProperties props = (LineProperties) info;
		// A line field changes only when its bit is set in suppliedProperties; fields whose bit is
		// clear keep their current values.
		long flags = info.suppliedProperties();
		if ((flags & 0x200000000L) != 0)
			setEndingPoints(props.getEndingPoints());
		if ((flags & 0x400000000L) != 0)
			setEndingStyles(props.getEndingStyles());
		if ((flags & 0x800000000L) != 0)
			setCaption(props.isCaption());
	}

	@Override
	public void setProperties(DM_UndoItem undoItem, boolean oldValues) {
		super.setProperties(undoItem, oldValues);
		// oldValues picks the pre-change snapshot for undo, or the new one for redo. A field that
		// is null in that snapshot is left unchanged.
		AppParams props = oldValues ? undoItem.mOldDatas : undoItem.mDatas;
		if (LineArrowGeometry.getPoints(props) != null)
			setEndingPoints(LineArrowGeometry.getPoints(props));
		if (LineArrowGeometry.getEndingNames(props) != null)
			setEndingStyles(LineArrowGeometry.getEndingNames(props));
		if (LineArrowGeometry.getStoredFlag(props) != null)
			setCaption(LineArrowGeometry.getStoredFlag(props));
	}

}
