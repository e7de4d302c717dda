/*
 * Gathers static helpers that work on path strings and files. They split and rebuild names, choose
 * free names, and tell document, audio and video types by extension. They also measure, delete,
 * copy, unzip and download files, and turn intents and content uris into local paths. The stream
 * helpers at the end do the byte work: writeFile creates the parent folder and copies with an 8 KB
 * buffer, and close swallows errors. Callers therefore open streams in try and close them in
 * finally. Methods that reach AppCore need it to be created first.
 */
package com.ralderia.app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.ralderia.app.AppCore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 文件工具：paths and names of files, sizes, copying, unzipping and downloading, and the app's
 * folders on the storage.
 */
public class AppFileUtil {

	/**
	 * Lower-case extensions without dots; contains compares them ignoring case, so "MP3" matches.
	 */
	private static final String[] AUDIO_EXTENSIONS = {"mp3", "wav", "amr", "aac", "m4a", "ogg", "mid", "midi", "3gpp"};
	private static final String[] VIDEO_EXTENSIONS = {"mp4", "3gp", "avi", "mkv", "mov", "wmv", "flv", "webm", "mpeg", "mpg"};

	/* ------------------------------ folders ------------------------------ */

	public static boolean isSDAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getSDPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/** The app's folder on the storage. */
	public static String getZalteroFolderPath() {
		// The folder sits at the top of the primary external storage, as "<root>/Zaltero"; it is
		// not created here.
		return getSDPath() + File.separator + "Zaltero";
	}

	public static String getAppCacheDir() {
		return AppCore.getInstance().getAppContext().getCacheDir().getPath();
	}

	public static String getAppFilesDir() {
		return AppCore.getInstance().getAppContext().getFilesDir().getPath();
	}

	/** Free bytes on the external storage. */
	public static long getSDFreeSize() {
		StatFs stat = new StatFs(getSDPath());
		// Counts only the blocks available to the app, so reserved space is left out; the product
		// of the two longs is the size in bytes.
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}

	/* ------------------------------ names ------------------------------ */

	public static String getFileName(String path) {
		if (path == null)
			return null;
		// Only '/' separates parts, so "a/b/c.pdf" gives "c.pdf", and a name with no slash comes
		// back whole.
		int index = path.lastIndexOf('/');
		return index < 0 ? path : path.substring(index + 1);
	}

	/** The extension without its dot; empty when the name has none. */
	public static String getFileExtension(String path) {
		String name = getFileName(path);
		if (name == null)
			return "";
		int index = name.lastIndexOf('.');
		// The last dot counts: "x.tar.gz" gives "gz" and "x." gives an empty extension. A dot in a
		// folder name is never seen, because only the file name is searched.
		return index < 0 ? "" : name.substring(index + 1);
	}

	public static String getFileNameWithoutExt(String path) {
		String name = getFileName(path);
		if (name == null)
			return null;
		int index = name.lastIndexOf('.');
		return index < 0 ? name : name.substring(0, index);
	}

	/** The folder that holds the file. */
	public static String getFileFolder(String path) {
		if (path == null)
			return null;
		int index = path.lastIndexOf('/');
		// A path with no slash, such as "c.pdf", has the empty string as its folder; "/c.pdf" also
		// gives "".
		return index < 0 ? "" : path.substring(0, index);
	}

	/** The path with its extension replaced by the given one (which includes its dot). */
	public static String replaceFileExtension(String path, String extension) {
		int slash = path.lastIndexOf('/');
		int dot = path.lastIndexOf('.');
		// Only a dot after the last slash starts an extension. With ".pdf", "/a.b/c" becomes
		// "/a.b/c.pdf" and "/a/c.txt" becomes "/a/c.pdf". The path must not be null.
		return (dot > slash ? path.substring(0, dot) : path) + extension;
	}

	/** The first of "name.ext", "name(1).ext", "name(2).ext", ... that does not exist yet. */
	public static String getFileDuplicateName(String path) {
		if (!new File(path).exists())
			return path;
		String folder = getFileFolder(path);
		String base = getFileNameWithoutExt(path);
		String extension = getFileExtension(path);
		// With an empty folder the candidates stay bare names, and a name without an extension
		// gets no trailing dot: "/d/note" is tried as "/d/note(1)", "/d/note(2)" and so on. The
		// loop ends only on a free name.
		String prefix = folder.length() > 0 ? folder + "/" : "";
		for (int i = 1; ; i++) {
			String candidate = prefix + base + "(" + i + ")" + (extension.length() > 0 ? "." + extension : "");
			if (!new File(candidate).exists())
				return candidate;
		}
	}

	/** The first of "folder", "folder(1)", ... that does not exist yet. */
	public static String getFolderDuplicateName(String path) {
		if (!new File(path).exists())
			return path;
		for (int i = 1; ; i++) {
			// The counter is added to the whole path, so "/d/pics" is tried as "/d/pics(1)",
			// "/d/pics(2)" until one is free.
			String candidate = path + "(" + i + ")";
			if (!new File(candidate).exists())
				return candidate;
		}
	}

	/** 1 for PDF, 2 for protected PDF (ppdf), 3 for OFD. */
	public static int getFileType(String path) {
		// The test ignores case, so "Report.OFD" gives 3; any other extension, no extension or a
		// null path gives 1.
		String extension = getFileExtension(path).toLowerCase(Locale.US);
		if ("ppdf".equals(extension))
			return 2;
		if ("ofd".equals(extension))
			return 3;
		return 1;
	}

	/** Whether the document is a file the app may write to (else it opens read-only). */
	public static boolean isContentFile(String path) {
		if (path == null)
			return false;
		File file = new File(path);
		// A missing or read-only file gives false.
		return file.exists() && file.canWrite();
	}

	public static boolean isSupportedAudioFile(String extension) {
		return contains(AUDIO_EXTENSIONS, extension);
	}

	public static boolean isSupportedVideoFile(String extension) {
		return contains(VIDEO_EXTENSIONS, extension);
	}

	private static boolean contains(String[] list, String extension) {
		if (extension == null)
			return false;
		for (String item : list) {
			if (item.equalsIgnoreCase(extension))
				return true;
		}
		return false;
	}

	/** The file extension (with its dot) for a MIME type, e.g. ".pdf" for application/pdf. */
	public static String getMIME_MapTableNew(String mimeType) {
		String extension = mimeType == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
		// An unknown or null type gives the empty string, not null.
		return extension == null ? "" : "." + extension;
	}

	/* ------------------------------ sizes ------------------------------ */

	public static boolean isFileExist(String path) {
		return path != null && new File(path).exists();
	}

	public static long getFileSize(String path) {
		File file = new File(path);
		// A missing file gives 0, the same as an empty one.
		return file.exists() ? file.length() : 0;
	}

	public static long getFolderSize(String path) {
		File file = new File(path);
		// A plain file or a missing path gives its own length, which is 0 when missing; a folder
		// adds up the sizes of everything under it, depth first.
		if (!file.isDirectory())
			return file.length();
		long size = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				size += getFolderSize(child.getPath());
		}
		return size;
	}

	/** A size in bytes as text: B, KB, MB or GB with up to two decimals. */
	public static String formatFileSize(long size) {
		// Example: 1536 gives "1.5KB" and 5000000 gives "4.77MB"; the decimal separator follows
		// the default locale.
		DecimalFormat format = new DecimalFormat("#.##");
		if (size < 1024)
			return size + "B";
		if (size < 1024 * 1024)
			return format.format(size / 1024.0) + "KB";
		if (size < 1024L * 1024 * 1024)
			return format.format(size / (1024.0 * 1024)) + "MB";
		return format.format(size / (1024.0 * 1024 * 1024)) + "GB";
	}

	public static String getFormatSize(long size) {
		return formatFileSize(size);
	}

	/* ------------------------------ file operations ------------------------------ */

	public static boolean deleteFile(String path) {
		// Gives false for a null path, a missing file or one that cannot be removed; a folder is
		// removed only when it is empty.
		return path != null && new File(path).delete();
	}

	public static boolean renameFile(String from, String to) {
		return new File(from).renameTo(new File(to));
	}

	/**
	 * Deletes what the folder holds, and the folder itself when deleteSelf is true. Returns false
	 * only when the folder itself could not be deleted.
	 */
	public static boolean deleteFolder(File folder, boolean deleteSelf) {
		// A null or missing folder counts as already deleted.
		if (folder == null || !folder.exists())
			return true;
		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) {
				// Sub-folders are emptied and then removed, depth first, before the top folder.
				if (child.isDirectory())
					deleteFolder(child, true);
				else
					child.delete();
			}
		}
		if (deleteSelf)
			return folder.delete();
		return true;
	}

	public static String readSmallStringFile(File file, String charset) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			// The whole file is read into memory before decoding; a read error or an unknown
			// charset name gives null.
			return new String(readAll(in), charset);
		} catch (IOException e) {
			return null;
		} finally {
			close(in);
		}
	}

	/** Copies a file of the app's assets to the target path. */
	public static boolean copyAssetsFileToSd(String targetPath, String assetPath) {
		InputStream in = null;
		try {
			in = AppCore.getInstance().getAppContext().getAssets().open(assetPath);
			// The target's missing parent folders are created, and an existing target is
			// overwritten.
			return writeFile(in, new File(targetPath));
		} catch (IOException e) {
			return false;
		} finally {
			close(in);
		}
	}

	/** Unpacks the zip file into the folder. */
	public static boolean unzip(String zipPath, String folder) {
		ZipInputStream in = null;
		try {
			in = new ZipInputStream(new FileInputStream(zipPath));
			File root = new File(folder).getCanonicalFile();
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				// Canonical paths resolve ".." and links, so an entry whose resolved path does not
				// begin with the root's path is skipped instead of written.
				File target = new File(root, entry.getName()).getCanonicalFile();
				if (!target.getPath().startsWith(root.getPath()))
					continue;
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					// Entries can arrive without their folder entries, so each file's parent
					// folders are made first.
					target.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(target);
					try {
						// copy reads only the current entry, because the zip stream reports its
						// end there; the stream then stays open for the next entry.
						copy(in, out);
					} finally {
						out.close();
					}
				}
			}
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			close(in);
		}
	}

	/** Downloads the URL into the file. */
	public static boolean downLoadBaseFile(File file, String url) {
		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Waits up to 15 seconds to connect and up to 30 seconds for each read.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			// Any status other than 200 returns false before the file is opened, so no file is
			// written.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			in = connection.getInputStream();
			return writeFile(in, file);
		} catch (IOException e) {
			return false;
		} finally {
			close(in);
			if (connection != null)
				connection.disconnect();
		}
	}

	/* ------------------------------ intents and uris ------------------------------ */

	/** Opens the file in another app that can view it. */
	public static void openFiles(Context activity, String path) {
		File file = new File(path);
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension(path).toLowerCase(Locale.US));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), mime == null ? "*/*" : mime);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			activity.startActivity(intent);
		} catch (android.content.ActivityNotFoundException e) {
			// When no app handles the type, the exception's message is shown as a toast instead of
			// being thrown.
			AppCore.getInstance().getToast().showToast(e.getMessage());
		}
	}

	/**
	 * The local path of the document an intent (ACTION_VIEW or ACTION_SEND) hands over: the
	 * file's path, or for a content uri its data column, or else a copy in the cache.
	 */
	public static String getFilePath(Context context, Intent intent) {
		Uri uri = intent.getData();
		// ACTION_VIEW carries the uri as data; a shared file comes in the EXTRA_STREAM extra,
		// which is read only when data is missing.
		if (uri == null && intent.getExtras() != null)
			uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
		return uri == null ? null : getFilePathFromGaleryUri(context, uri);
	}

	public static String getFilePathFromGaleryUri(Context context, Intent intent) {
		return getFilePath(context, intent);
	}

	public static String getFilePathFromGaleryUri(Context context, Uri uri) {
		if (uri == null)
			return null;
		// A file uri, or one with no scheme, is taken as a path as it stands, with no check that
		// the file exists.
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null)
			return uri.getPath();
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = null;
		String name = null;
		try {
			cursor = resolver.query(uri, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int data = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				// The data column is used only when it holds a path this process can read;
				// otherwise the display name is kept for the copy below.
				if (data >= 0 && cursor.getString(data) != null && new File(cursor.getString(data)).canRead())
					return cursor.getString(data);
				int display = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				if (display >= 0)
					name = getFileName(cursor.getString(display));
			}
		} catch (RuntimeException e) {
			// no columns to read: copy the stream below
		} finally {
			if (cursor != null)
				cursor.close();
		}
		// The fallback name is the uri's last segment cut to its part after any slash, or
		// "document" when the uri has no segment.
		if (name == null)
			name = uri.getLastPathSegment() == null ? "document" : getFileName(uri.getLastPathSegment());
		InputStream in = null;
		try {
			in = resolver.openInputStream(uri);
			if (in == null)
				return null;
			// The copy goes into the app's cache folder under that name and replaces an earlier
			// copy with the same name.
			File copy = new File(context.getCacheDir(), name);
			return writeFile(in, copy) ? copy.getPath() : null;
		} catch (IOException e) {
			return null;
		} finally {
			close(in);
		}
	}

	/* ------------------------------ streams ------------------------------ */

	private static boolean writeFile(InputStream in, File target) throws IOException {
		File parent = target.getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		OutputStream out = new FileOutputStream(target);
		try {
			copy(in, out);
			// writeFile never returns false: failures come out as IOException, which callers turn
			// into false or null.
			return true;
		} finally {
			out.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		// Streams are not closed here; the caller that opened them closes them.
		while ((count = in.read(buffer)) != -1)
			out.write(buffer, 0, count);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toByteArray();
	}

	private static void close(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				// Errors on close are ignored so that a finally block never throws.
				closeable.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}
}
