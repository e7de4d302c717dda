/*
 * A process-wide singleton whose list and flags are shared by the album screen and its caller.
 * Nothing here clears the checked list, so picks last until a caller changes them.
 */
package com.ralderia.home.photo2pdf.uil;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the pictures picked in UilLocalAlbum until the scanner takes them: the checked items, the
 * most that may be checked in one visit (currentSize) and whether the pick was confirmed.
 */
public class UilLocalImageHelper {
	private static UilLocalImageHelper mInstance = new UilLocalImageHelper();

	private List<UilPhoto> mCheckedItems = new ArrayList<UilPhoto>();
	/**
	 * Default limit; lowering it with setCurrentSize does not remove items already checked.
	 */
	private int mCurrentSize = 5;
	private boolean mResultOk = false;

	private UilLocalImageHelper() {
	}

	public static UilLocalImageHelper getmInstance() {
		return mInstance;
	}

	/**
	 * Returns the live list, which callers change directly.
	 */
	public List<UilPhoto> getCheckedItems() {
		return mCheckedItems;
	}

	public int getCurrentSize() {
		return mCurrentSize;
	}

	public void setCurrentSize(int currentSize) {
		mCurrentSize = currentSize;
	}

	public boolean isResultOk() {
		return mResultOk;
	}

	public void setResultOk(boolean resultOk) {
		mResultOk = resultOk;
	}

	/**
	 * The pictures of the device's media store, newest first.
	 */
	public List<UilPhoto> loadLocalPhotos(Context context) {
		List<UilPhoto> photos = new ArrayList<UilPhoto>();
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		// A null cursor yields an empty list rather than an error.
		if (cursor == null) {
			return photos;
		}
		try {
			while (cursor.moveToNext()) {
				// Column 0 is DATA, the only column requested; rows without a path are skipped.
				String path = cursor.getString(0);
				if (path != null) {
					photos.add(new UilPhoto(path));
				}
			}
		} finally {
			cursor.close();
		}
		return photos;
	}
}
