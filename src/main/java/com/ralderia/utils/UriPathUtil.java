/*
 * Gives the local file path for a Uri by passing it unchanged to
 * AppFileUtil.getFilePathFromGaleryUri.
 */
package com.ralderia.utils;

import android.content.Context;
import android.net.Uri;

import com.ralderia.app.util.AppFileUtil;

/**
 * The local path of a picked file.
 */
public class UriPathUtil {

	public static String getPathFromUri(Context context, Uri uri) {
		return AppFileUtil.getFilePathFromGaleryUri(context, uri);
	}
}
