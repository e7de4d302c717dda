/*
 * Records an annotation's properties twice: a current set in the plain fields and a previous set
 * in the mOld fields. Each set is filled from another undo item, a DM_Annot or an AnnotProperties.
 * setCurrentValue writes only the current set and setOldValue only the previous set. Both also
 * overwrite the shared page index, type and NM. Dash lists are placed in new ArrayLists, and a
 * null source list leaves the existing list in place.
 */
package com.ralderia.doc.model;

import com.ralderia.app.common.AppParams;

import java.util.ArrayList;

public abstract class DM_UndoItem implements IDM_UndoItem
{
	public DM_UndoItem()
	{
	}
	
	/**
	 * Copies only the current set plus page, type and NM; the mOld fields, mTag, mOpType and
	 * mDatas keep their values, and a null argument changes nothing.
	 */
	public void setCurrentValue(DM_UndoItem undoItem)
	{
		if (undoItem == null)
			return;

		this.mPageIndex = undoItem.mPageIndex;
		this.mType = undoItem.mType;
		this.mNM = undoItem.mNM;
		this.mBBox = undoItem.mBBox;
		this.mColor = undoItem.mColor;
		this.mOpacity = undoItem.mOpacity;
		this.mLineWidth = undoItem.mLineWidth;
		this.mFlags = undoItem.mFlags;
		this.mSubject = undoItem.mSubject;
		this.mAuthor = undoItem.mAuthor;
		this.mCreationDate = undoItem.mCreationDate;
		this.mModifiedDate = undoItem.mModifiedDate;
		this.mContents = undoItem.mContents;
		this.mIntent = undoItem.mIntent;
		this.mBorderStyle = undoItem.mBorderStyle;
		if (undoItem.mDashes != null)
			this.mDashes = new ArrayList<Float>(undoItem.mDashes);
		this.mReplyTo = undoItem.mReplyTo;
		this.mReplyType = undoItem.mReplyType;
		this.mCUserId = undoItem.mCUserId;
	}
	
	/**
	 * Copies only the previous set plus page, type and NM, and leaves the current fields as they
	 * were.
	 */
	public void setOldValue(DM_UndoItem oldundoItem)
	{
		this.mPageIndex = oldundoItem.mPageIndex;
		this.mType = oldundoItem.mType;
		this.mNM = oldundoItem.mNM;
		this.mOldBBox = oldundoItem.mOldBBox;
		this.mOldColor = oldundoItem.mOldColor;
		this.mOldOpacity = oldundoItem.mOldOpacity;
		this.mOldLineWidth = oldundoItem.mOldLineWidth;
		this.mOldFlags = oldundoItem.mOldFlags;
		this.mOldSubject = oldundoItem.mOldSubject;
		this.mOldAuthor = oldundoItem.mOldAuthor;
		this.mOldCreationDate = oldundoItem.mOldCreationDate;
		this.mOldModifiedDate = oldundoItem.mOldModifiedDate;		
		this.mOldContents = oldundoItem.mOldContents;
		this.mOldIntent = oldundoItem.mOldIntent;
		this.mOldBorderStyle = oldundoItem.mOldBorderStyle;
		if (oldundoItem.mOldDashes != null)
			this.mOldDashes = new ArrayList<Float>(oldundoItem.mOldDashes);
		this.mOldReplyTo = oldundoItem.mOldReplyTo;
		this.mOldReplyType = oldundoItem.mOldReplyType;
		this.mOldCUserId = oldundoItem.mOldCUserId;
		return;
	}
	
	/**
	 * When the annot has no page, mPageIndex keeps its prior value; the box is rebuilt as a new
	 * DM_RectF.
	 */
	public void setCurrentValue(DM_Annot annot)
	{
		if (annot == null)
			return;
		if (annot.getPage() != null)
			mPageIndex = annot.getPage().getPageIndex();
		mType = annot.getType();
		mNM = annot.getNM();
		mBBox = new DM_RectF(annot.getBBox());
		mColor = annot.getColor();
		mOpacity = annot.getOpacity();
		mLineWidth = annot.getLineWidth();
		mFlags = annot.getFlags();
		mSubject = annot.getSubject();
		mAuthor = annot.getAuthor();
		mCreationDate = annot.getCreationDate();
		mModifiedDate = annot.getModifiedDate();
		mContents = annot.getContents();
		mIntent = annot.getIntent();
		mBorderStyle = annot.getBorderStyle();
		if (annot.getDashes() != null)
			this.mDashes = new ArrayList<Float>(annot.getDashes());
		mReplyTo = annot.getReplyTo();
		mReplyType = annot.getReplyType();
		mCUserId = annot.getCuserId();
		return;
	}
	
	/**
	 * Fills the previous set from the annot, following the same page and box rules as
	 * setCurrentValue.
	 */
	public void setOldValue(DM_Annot annot)
	{
		if (annot.getPage() != null)
			mPageIndex = annot.getPage().getPageIndex();
		mType = annot.getType();
		mNM = annot.getNM();
		mOldBBox = new DM_RectF(annot.getBBox());
		mOldColor = annot.getColor();
		mOldOpacity= annot.getOpacity();
		mOldLineWidth = annot.getLineWidth();
		mOldFlags = annot.getFlags();
		mOldSubject = annot.getSubject();
		mOldAuthor = annot.getAuthor();
		mOldCreationDate = annot.getCreationDate();
		mOldModifiedDate = annot.getModifiedDate();
		mOldContents = annot.getContents();
		mOldIntent = annot.getIntent();
		mOldBorderStyle = annot.getBorderStyle();
		if (annot.getDashes() != null)
			mOldDashes = new ArrayList<Float>(annot.getDashes());
		mOldReplyTo = annot.getReplyTo();
		mOldReplyType = annot.getReplyType();
		mOldCUserId = annot.getCuserId();
		return;
	}
	
	public void setCurrentValue(AnnotProperties aptItem)
	{
		this.mPageIndex = aptItem.getPageIndex();
		this.mType = aptItem.getType();
		this.mNM = aptItem.getNM();
	
		// bit flags of the properties the item actually carries
		final long props = aptItem.suppliedProperties();
		if ((props & 0x2L) != 0)
			this.mBBox = new DM_RectF(aptItem.getBBox());
		if ((props & 0x4L) != 0)
			this.mColor = aptItem.getColor();
		if ((props & 0x8L) != 0)
			this.mOpacity = aptItem.getOpacity();
		if ((props & 0x10L) != 0)
			this.mLineWidth = aptItem.getLineWidth();
		if ((props & 0x20L) != 0)
			this.mFlags = aptItem.getFlags();
		if ((props & 0x40L) != 0)
			this.mSubject = aptItem.getSubject();
		if ((props & 0x100L) != 0)
			this.mAuthor = aptItem.getAuthor();
		if ((props & 0x200L) != 0)
			this.mCreationDate = aptItem.getCreationDate();
		if ((props & 0x400L) != 0)
			this.mModifiedDate = aptItem.getModifiedDate();
		if ((props & 0x1000L) != 0)
			this.mContents = aptItem.getContents();
		if ((props & 0x2000L) != 0)
			this.mIntent = aptItem.getIntent();
		if ((props & 0x4000L) != 0)
			this.mBorderStyle = aptItem.getBorderStyle();
		// Dashes need both the bit and a non-null list; otherwise mDashes stays as it was.
		if ((props & 0x8000L) != 0
				&& aptItem.getDashes() != null)
			this.mDashes = new ArrayList<Float>(aptItem.getDashes());
		if ((props & 0x10000L) != 0)
			this.mReplyTo = aptItem.getReplyTo();
		if ((props & 0x20000L) != 0)
			this.mReplyType = aptItem.getReplyType();
		if ((props & 0x40000L) != 0)
			this.mCUserId = aptItem.getCuserId();
		return;
	}
	
	/**
	 * Uses the same bits as setCurrentValue but writes the mOld fields; page, type and NM are
	 * always overwritten.
	 */
	public void setOldValue(AnnotProperties aptItem)
	{
		this.mPageIndex = aptItem.getPageIndex();
		this.mType = aptItem.getType();
		this.mNM = aptItem.getNM();
	
		final long props = aptItem.suppliedProperties();
		if ((props & 0x2L) != 0)
			this.mOldBBox = new DM_RectF(aptItem.getBBox());
		if ((props & 0x4L) != 0)
			this.mOldColor = aptItem.getColor();
		if ((props & 0x8L) != 0)
			this.mOldOpacity = aptItem.getOpacity();
		if ((props & 0x10L) != 0)
			this.mOldLineWidth = aptItem.getLineWidth();
		if ((props & 0x20L) != 0)
			this.mOldFlags = aptItem.getFlags();
		if ((props & 0x40L) != 0)
			this.mOldSubject = aptItem.getSubject();
		if ((props & 0x100L) != 0)
			this.mOldAuthor = aptItem.getAuthor();
		if ((props & 0x200L) != 0)
			this.mOldCreationDate = aptItem.getCreationDate();
		if ((props & 0x400L) != 0)
			this.mOldModifiedDate = aptItem.getModifiedDate();
		if ((props & 0x1000L) != 0)
			this.mOldContents = aptItem.getContents();
		if ((props & 0x2000L) != 0)
			this.mOldIntent = aptItem.getIntent();
		if ((props & 0x4000L) != 0)
			this.mOldBorderStyle = aptItem.getBorderStyle();
		if ((props & 0x8000L) != 0
				&& aptItem.getDashes() != null)
			this.mOldDashes = new ArrayList<Float>(aptItem.getDashes());
		if ((props & 0x10000L) != 0)
			this.mOldReplyTo = aptItem.getReplyTo();
		if ((props & 0x20000L) != 0)
			this.mOldReplyType = aptItem.getReplyType();
		if ((props & 0x40000L) != 0)
			this.mOldCUserId = aptItem.getCuserId();
		return;
	}
	
	
	private static final long serialVersionUID = 1L; 
	/**
	 * Shared by both sets, so each setter called last decides these.
	 */
	public int mPageIndex;
	/**
	 * No method of this class writes mTag or mOpType.
	 */
	public int mTag;
	public int mOpType;

	/**
	 * Boxed and reference fields stay null until a setter supplies them, which separates unset
	 * from zero.
	 */
	public String mType;
	public String mNM;
	public DM_RectF mBBox;
	public Integer mColor;
	public Integer mOpacity;
	public Float mLineWidth;
	public Integer mFlags;
	public String mSubject;
	public String mAuthor;
	public String mCreationDate;
	public String mModifiedDate;
	public String mContents;
	public String mIntent;
	public String mBorderStyle;
	public ArrayList<Float> mDashes;
	public String mReplyTo;
	public String mReplyType;
	public String mCUserId;
	/**
	 * Each instance gets its own AppParams, which none of the setters touch.
	 */
	public AppParams mDatas = new AppParams();

	/**
	 * The previous set mirrors the current fields one for one.
	 */
	public DM_RectF mOldBBox;
	public Integer mOldColor;
	public Integer mOldOpacity;
	public Float mOldLineWidth;
	public Integer mOldFlags;
	public String mOldSubject;
	public String mOldAuthor;
	public String mOldCreationDate;
	public String mOldModifiedDate;
	public String mOldContents;
	public String mOldIntent;
	public String mOldBorderStyle;
	public ArrayList<Float> mOldDashes;
	public String mOldReplyTo;
	public String mOldReplyType;
	public String mOldCUserId;
	public AppParams mOldDatas = new AppParams();
}
