/*
 * Both copy paths and the store path end in writeStream, which copies in 8 KB chunks and closes
 * its output in a finally block; the callers close their inputs the same way.
 */
package com.ralderia.home.photo2pdf.utils;

import android.content.Context;

import com.ralderia.app.common.TaggedResultListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers of the scanner: copying documents out and keeping picked images in app storage.
 */
public class FileUtils {

	/**
	 * Copies srcPath to destPath (creating its folder) and reports the outcome to listener before
	 * returning. An existing destination is replaced only when overwrite is true.
	 */
	public static void copyFile(String srcPath, String destPath, boolean overwrite, TaggedResultListener<Object, Void, Void> listener) {
		boolean success = false;
		File dest = new File(destPath);
		// With overwrite false and an existing destination nothing is copied, and the listener
		// still hears success false.
		if (overwrite || !dest.exists()) {
			try {
				if (dest.getParentFile() != null) {
					dest.getParentFile().mkdirs();
				}
				InputStream in = new FileInputStream(srcPath);
				try {
					writeStream(in, dest);
					success = true;
				} finally {
					in.close();
				}
			} catch (IOException e) {
				// An IOException, such as from a missing source or an unwritable folder, leaves
				// success false instead of propagating.
				e.printStackTrace();
			}
		}
		if (listener != null) {
			// Called once per call whether or not the copy ran, with only the success flag filled
			// in.
			listener.onResult(success, null, null, null);
		}
	}

	public static void copyFile(String srcPath, String destPath, TaggedResultListener<Object, Void, Void> listener) {
		copyFile(srcPath, destPath, true, listener);
	}

	/**
	 * Writes the stream into the app's files folder under fileName and returns the file.
	 */
	public static File storeFileToInternalStorage(Context context, InputStream in, String fileName) throws IOException {
		// An existing file of that name is replaced, and the caller's stream is closed even when
		// writing fails.
		File file = new File(context.getFilesDir(), fileName);
		try {
			writeStream(in, file);
		} finally {
			in.close();
		}
		return file;
	}

	private static void writeStream(InputStream in, File dest) throws IOException {
		OutputStream out = new FileOutputStream(dest);
		try {
			byte[] buffer = new byte[8192];
			int n;
			// read may return fewer bytes than the buffer holds, so only n bytes are written; -1
			// marks the end.
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
	}
}
