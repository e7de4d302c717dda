/*
 * Models an ink annotation whose drawing data (ink type, stroke points, pressures, and a generated
 * path with its flags) lives in the inherited mDatas store and is read and written through
 * InkHelper. create builds a fresh annotation with a random UUID name, the document's author and
 * matching creation and modified dates. clone and the two setProperties overloads copy that data
 * from another annotation, a property set or an undo item. clone carries pressure data and the
 * generated path over only when the ink type is 1.
 */
package com.ralderia.annot.ink;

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

public class IA_Annot extends DM_Annot {
	/**
	 * Keys for entries of mDatas; only DATA_INKTYPE is written here directly, by the constructor
	 * and by clone.
	 */
	protected static final int DATA_INKTYPE = 1;
	protected static final int DATA_PRESSURELIST = 2;
	protected static final int DATA_PSIPATH = 3;
	protected static final int DATA_PSIPATHFLAGS = 4;
	protected static final int DATA_INKLIST = 9;
	protected int mPageIndex = -1;

	/**
	 * The type string "Ink" goes to the base class and the ink type is stored at once, so
	 * getInkType answers on a new object before any other setter runs.
	 */
	public IA_Annot(DM_Page page, int inkType)
	{
		super(page, "Ink");
		mDatas.setValue(DATA_INKTYPE, inkType);
	}
	
	public ArrayList<ArrayList<PointF>> getInkList(){
		return InkHelper.getInkList(mDatas);
	}

	public void setInkList(ArrayList<ArrayList<PointF>> inkList){
		InkHelper.setInkList(mDatas, inkList);
	}

	@Override
	public DM_Annot clone()
	{
		// The clone keeps the same page and takes the general fields in one ndkSetGeneralInfo
		// call. The ink list passes through InkHelper.copyInkList before it is set.
		IA_Annot newAnnot = new IA_Annot(mPage, getInkType());
		newAnnot.ndkSetGeneralInfo(mType, mRect, mColor, mLineWidth, mFlags, mSubject, mNM, mAuthor,
				mCreationDate, mModifiedDate, mContents, mIntent, mBorderStyle, mDashes, mReplyTo, mReplyType);
		newAnnot.mDatas.setValue(DATA_INKTYPE, getInkType());
		newAnnot.setInkList(InkHelper.copyInkList(getInkList()));
		
		// Pressure-sensitive ink also carries pressure data and a generated path
		if (getInkType() == 1) {
			newAnnot.setPressureList(InkHelper.copyPressureList(getPressureList()));
			newAnnot.setPsiPath(InkHelper.copyPoints(getPsiPath()));
			newAnnot.setPsiPathFlags(getPsiPathFlags());
		}
			
		return newAnnot;
	}

	protected static IA_Annot create(DM_Document doc, DM_Page page,
			DM_RectF bbox, int color, int opacity, float lineWidth, int inkType,
			ArrayList<ArrayList<PointF>> inkList, ArrayList<ArrayList<Float>> pressureList) {
		// page may be null, as InkTool.createAnnot passes it. The modified date is taken from the
		// creation date, so both hold the same value rather than two clock reads.
		IA_Annot annot = new IA_Annot(page, inkType);
		annot.setNM(PdfUtil.randomUuid(null));
		annot.setBBox(bbox);
		annot.setColor(color);
		annot.setOpacity(opacity);
		annot.setLineWidth(lineWidth);
		String name = AnnotationUtil.getAuthorName(doc);
		annot.setAuthor(name);
		annot.setCreationDate(PdfUtil.currentPdfDate());
		annot.setModifiedDate(annot.getCreationDate());
		annot.setInkList(InkHelper.copyInkList(inkList));
		annot.setPressureList(InkHelper.copyPressureList(pressureList));
		return annot;
	}

	protected void ndkSetSpecialInfo(ArrayList<ArrayList<PointF>> inkList, ArrayList<ArrayList<Float>> pressureList,
			ArrayList<PointF> psiPath, ArrayList<Integer> psiPathFlags)
	{
		setInkList(inkList);
		setPressureList(pressureList);
		setPsiPath(psiPath);
		setPsiPathFlags(psiPathFlags);
	}

	protected int getInkType()
	{
		return InkHelper.getInkType(mDatas);
	}

	protected void setInkType(int inkType) {
		InkHelper.setInkType(mDatas, inkType);
	}

	protected ArrayList<ArrayList<Float>> getPressureList()
	{
		return InkHelper.getPressureList(mDatas);
	}

	protected void setPressureList(ArrayList<ArrayList<Float>> pressureList) {
		InkHelper.setPressureList(mDatas, pressureList);
	}

	protected ArrayList<PointF> getPsiPath()
	{
		return InkHelper.getPsiPath(mDatas);
	}

	protected void setPsiPath(ArrayList<PointF> psiPath) {
		InkHelper.setPsiPath(mDatas, psiPath);
	}

	protected ArrayList<Integer> getPsiPathFlags()
	{
		return InkHelper.getPsiPathFlags(mDatas);
	}

	protected void setPsiPathFlags(ArrayList<Integer> psiPathFlags) {
		InkHelper.setPsiPathFlags(mDatas, psiPathFlags);
	}

	@Override
	public void setProperties(AnnotProperties properties)
	{
		super.setProperties(properties);
		if (properties instanceof InkListAnnot) {
			InkListAnnot annot = (InkListAnnot) properties;
			// The ink list is replaced only when properties is an InkListAnnot whose
			// supplied-properties mask has the 0x200000000 bit set, so a property set without that
			// bit keeps the current strokes.
			if ((properties.suppliedProperties() & 0x200000000L) != 0L)
				setInkList(InkHelper.copyInkList(annot.getInkList()));
		}
	}

	@Override
	public void setProperties(DM_UndoItem undo, boolean useOld)
	{
		super.setProperties(undo, useOld);

		// useOld picks the undo item's mOldDatas or its mDatas. Each of the four entries is
		// applied only when non-null, so data lacking, say, a pressure list leaves the
		// annotation's current one in place.
		AppParams datas = useOld ? undo.mOldDatas : undo.mDatas;
		if (InkHelper.getInkList(datas) != null)
			setInkList(InkHelper.copyInkList(InkHelper.getInkList(datas)));
		if (InkHelper.getPressureList(datas) != null)
			setPressureList(InkHelper.copyPressureList(InkHelper.getPressureList(datas)));
		if (InkHelper.getPsiPath(datas) != null)
			setPsiPath(InkHelper.copyPoints(InkHelper.getPsiPath(datas)));
		if (InkHelper.getPsiPathFlags(datas) != null)
			setPsiPathFlags(InkHelper.getPsiPathFlags(datas));
	}
}
