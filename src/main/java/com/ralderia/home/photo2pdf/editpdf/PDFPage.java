/*
 * Holds the data for one page in the PDF editor: the page bitmap, a separate selection-icon
 * bitmap, a title and the document session it belongs to. Each is set and read through plain
 * accessors with no checks.
 */
package com.ralderia.home.photo2pdf.editpdf;

import android.graphics.Bitmap;

import com.pellenia.android.appframework.DocumentSession;

public class PDFPage {
	private DocumentSession session;

	private String title;

	private Bitmap bitmap;

	private Bitmap chooseIcon;

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getChooseIconBitmap() {
		return chooseIcon;
	}

	public void setChooseIconBitmap(Bitmap bitmap) {
		this.chooseIcon = bitmap;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSession(DocumentSession session) {
		this.session = session;
	}

	public DocumentSession getSession() {
		return session;
	}

	@Override
	public String toString() {
		return getTitle();
	}

	/**
	 * Reordering is allowed for every position; the argument is ignored.
	 */
	public boolean canReorder(int position) {
		return true;
	}
}
