/*
 * Holds one media annotation's file details next to the common annotation values. The constructor
 * fixes type, box and colour, the setters fill the file details, and clone copies both groups into
 * a new annotation.
 */
package com.ralderia.annot.multimedia;

import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;

/**
 * Screen annotation that plays an audio or video file: keeps the media file's path, name,
 * extension, size and modification date, and the path of its cover image.
 */
public class MM_Annot extends DM_Annot {
	private String mPath;
	private String mFileName;
	private String mExtensionName;
	private String mCoverPath;
	private String mModification;
	private int mFileSize;

	public MM_Annot(DM_Page page, String type, DM_RectF bbox, int color) {
		super(page, type);
		setBBox(bbox);
		setColor(color);
	}

	public String getPath() {
		return mPath;
	}

	public void setPath(String path) {
		mPath = path;
	}

	/**
	 * The media file on this device; empty when the media is only embedded in the document.
	 */
	public String getLocalPath() {
		return mPath;
	}

	public String getFileName() {
		return mFileName;
	}

	public void setFileName(String fileName) {
		mFileName = fileName;
	}

	public String getExtensionName() {
		return mExtensionName;
	}

	public void setExtensionName(String extensionName) {
		mExtensionName = extensionName;
	}

	public String getCoverPath() {
		return mCoverPath;
	}

	public void setCoverPath(String coverPath) {
		mCoverPath = coverPath;
	}

	public String getModification() {
		return mModification;
	}

	public void setModification(String modification) {
		mModification = modification;
	}

	public int getFileSize() {
		return mFileSize;
	}

	public void setFileSize(int fileSize) {
		mFileSize = fileSize;
	}

	@Override
	public DM_Annot clone() {
		// clone must copy the file details itself, since they are private to this class and no
		// base call can reach them; the general-info call carries the common fields from type
		// through reply type.
		MM_Annot annot = new MM_Annot(mPage, mType, mRect, mColor);
		annot.ndkSetGeneralInfo(mType, mRect, mColor, mLineWidth, mFlags, mSubject, mNM, mAuthor, mCreationDate,
				mModifiedDate, mContents, mIntent, mBorderStyle, mDashes, mReplyTo, mReplyType);
		annot.mPath = mPath;
		annot.mFileName = mFileName;
		annot.mExtensionName = mExtensionName;
		annot.mCoverPath = mCoverPath;
		annot.mModification = mModification;
		annot.mFileSize = mFileSize;
		// The copy keeps the original's handler, so both are handled alike.
		annot.setAnnotHandler(mAnnotHandler);
		return annot;
	}
}
