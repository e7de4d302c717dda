/*
 * Opens a file by handing it to AppFileUtil, and maps file extensions to MIME types.
 */
package com.ralderia.app.util;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * Opens a file in another app that can view it.
 */
public class FileOpenUtil {

	public static void openFile(Context context, String path) {
		AppFileUtil.openFiles(context, path);
	}

	/** The MIME type of a file extension; the wildcard type when it is unknown. */
	public static String getMimeType(String extension) {
		// The extension is lowercased under Locale.US, because MimeTypeMap keys are lowercase and
		// a default locale such as Turkish would change "I" differently; it is expected without
		// the dot, e.g. "pdf".
		String mime = extension == null ? null
				: MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
		return mime == null ? "*/*" : mime;
	}
}
