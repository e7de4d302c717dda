/*
 * Tests text for null or empty, and copies plain text to the system clipboard.
 */
package com.ralderia.app.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Empty checks, and copying text to the clipboard.
 */
public class StringUtils {

	public static boolean isEmpty(CharSequence text) {
		// Whitespace counts as text, so " " is not empty.
		return text == null || text.length() == 0;
	}

	public static void copyToClipboard(Context context, String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard is skipped silently when the service is missing; the clip is labelled
		// "text".
		if (clipboard != null)
			clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
	}
}
