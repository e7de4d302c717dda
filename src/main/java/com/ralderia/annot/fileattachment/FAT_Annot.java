/*
 * Models a file-attachment annotation: DM_Annot plus an icon type, attached file path and name,
 * description, size, and the file's creation and modification strings. Both constructors start the
 * icon type at -1; the five-argument one then sets bbox, color and icon type. clone and
 * setProperties copy these extra fields from another annotation or from a FileAttachmentProps.
 * getTypeValueByIconId turns an icon number into its name.
 */
package com.ralderia.annot.fileattachment;

import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;

public class FAT_Annot extends DM_Annot{
	private int mIconType;
	private String mPath;
	private String mFileName;
	/**
	 * mDesc and mFileSize are public, so they can be written directly as well as through setDesc
	 * and setFileSize.
	 */
	public String mDesc;
	public int mFileSize = 0;
	private String mFileCreation;
	private String mFileModification;

	public FAT_Annot(DM_Page pageModule, String annotType) {
		super(pageModule, annotType);
		// The icon type stays -1 until setIconType is called; getTypeValueByIconId maps -1 through
		// its default branch to PushPin.
		mIconType = -1;
	}
	
	public FAT_Annot(DM_Page pageModule, String annotType, DM_RectF annotRect, int color, int iconType) {
		super(pageModule, annotType);
		mIconType = -1;
		setBBox(annotRect);
		setColor(color);
		setIconType(iconType);
	}
	
	@Override
	public FAT_Annot clone() {
		// The constructor already copies bbox, color and icon type; the file fields and handler
		// are then copied one by one.
		FAT_Annot annot = new FAT_Annot(mPage, mType, mRect, mColor, mIconType);
		annot.setIconType(mIconType);
		annot.setPath(mPath);
		annot.setCreation(mFileCreation);
		annot.setModification(mFileModification);
		annot.setFileSize(mFileSize);
		annot.setFileName(mFileName);
		annot.setDesc(mDesc);
		annot.setAnnotHandler(mAnnotHandler);
		return annot;
	}
	
	@Override
	public void setProperties( AnnotProperties properties) {
		super.setProperties(properties);
        // Class.cast throws ClassCastException if properties is not a FileAttachmentProps; by then
        // super.setProperties has already applied the common properties.
        FileAttachmentProps prop = FileAttachmentProps.class.cast(properties);
        setIconType(prop.getIconType());
		setPath(prop.getPath());
		setFileName(prop.getFileName());
		setFileSize(prop.getFileSize());
		setCreation(prop.getCreation());
		setModification(prop.getModification());
		setDesc(prop.getDesc());
	}
	public String getCreation() {
		return mFileCreation;
	}
	public void setCreation(String fileCreation) {
		this.mFileCreation = fileCreation;
	}
	public String getModification() {
		return mFileModification;
	}
	public void setModification(String fileModification) {
		this.mFileModification = fileModification;
	}

	public void setIconType(int iconType) {
		mIconType = iconType;
	}

	public int getIconType(){
		return mIconType;
    }

	public void setPath(String path) {
		mPath = path;
	}

	public String getPath() {
		return mPath;
	}

	public void setFileSize(int size) {
		mFileSize = size;
	}
	
	public int getFilesize() {
		return mFileSize;
	}

	public void setFileName(String fileName) {
		mFileName = fileName;
	}
	
	public String getFileName() {
		return mFileName;
	}
	
    public String getDesc(){
    		// A null description comes back as an empty string, so callers never get null from
    		// this getter.
    		if(mDesc!=null)
    			return mDesc;
    		return "";
    	}

    public void setDesc(String desc){
    		mDesc=desc;
    	}
	/**
	 * Example: 1 gives Paperclip, 3 gives Tag; any value outside 0 to 3, including the initial -1,
	 * keeps the PushPin default.
	 */
	public String getTypeValueByIconId(int iconType){
        String typeValue="PushPin";
        switch(iconType){
            case 0://Graph:
                typeValue="Graph";
                break;
            case 1://Paperclip:
                typeValue="Paperclip";
                break;
            case 2://PushPin:
                typeValue="PushPin";
                break;
            case 3://Tag:
                typeValue="Tag";
                break;
            default:
                break;
        }
        return typeValue;
    }

}
