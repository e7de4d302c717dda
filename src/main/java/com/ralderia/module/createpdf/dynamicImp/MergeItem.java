/*
 * Holds one merge candidate's thumbnail, title, file path and selection flag; toString returns the
 * title, so list widgets showing the item display it.
 */
package com.ralderia.module.createpdf.dynamicImp;

import android.graphics.Bitmap;

public class MergeItem {
	private Bitmap thumbnail;
	private String title;
	private String path;
	private boolean selected;
	
	public Bitmap getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String toString() {
		return getTitle();
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	public String getPath() {
		return path;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	/**
	 * The position is ignored and every item may be moved.
	 */
	public boolean canReorder(int position) {
		
		return true;
	}
}
