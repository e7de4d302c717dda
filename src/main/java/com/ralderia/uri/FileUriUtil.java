/*
 * Builds a content uri whose authority is the package name plus ".fileprovider". When FileProvider
 * rejects the file, it falls back to a plain file uri.
 */
package com.ralderia.uri;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * The content uri under which other apps may read one of our files (the app's FileProvider).
 */
public class FileUriUtil {

	public static Uri getUriForFile(Context context, File file) {
		try {
			return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
		} catch (IllegalArgumentException e) {
			// a file outside the shared folders
			return Uri.fromFile(file);
		}
	}
}
