/*
 * Answers where files go: it lists the mounted storage roots, hands out the context's cache and
 * files folders, and builds the app's save and download folders on external storage, creating them
 * when they are missing. Several methods are other names for one result, such as getRootPaths,
 * getStoragePaths and getSdcardPaths, or getTempDir and getCacheFolder.
 */
package com.ralderia.app;

import android.content.Context;
import android.os.Environment;

import com.ralderia.app.util.AppFileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Where the app keeps and finds files: the storage roots of the device, the cache and temporary
 * folders, and the app's own folders for downloads and new documents.
 */
public class AppStorage {

	private final Context context;

	public AppStorage(Context context) {
		this.context = context;
	}

	/**
	 * The roots of the storage volumes that are mounted: the primary external storage first,
	 * then any secondary volume (found through the app's folder on each volume).
	 */
	public List<String> getStorageRoots() {
		List<String> roots = new ArrayList<String>();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			roots.add(Environment.getExternalStorageDirectory().getPath());
		// getExternalFilesDirs gives one folder per volume and null for a volume that is not
		// available, hence the skip below.
		File[] dirs = context.getExternalFilesDirs(null);
		if (dirs != null) {
			for (File dir : dirs) {
				if (dir == null)
					continue;
				String path = dir.getPath();
				// Cutting at "/Android/data/" turns
				// "/storage/emulated/0/Android/data/<package>/files" into "/storage/emulated/0".
				// The primary root then matches the entry added above, and the contains check
				// keeps it only once. A path where the marker is missing or at index 0 is kept
				// whole.
				int index = path.indexOf("/Android/data/");
				if (index > 0)
					path = path.substring(0, index);
				if (!roots.contains(path))
					roots.add(path);
			}
		}
		return roots;
	}

	public List<String> getRootPaths() {
		return getStorageRoots();
	}

	public List<String> getStoragePaths() {
		return getStorageRoots();
	}

	public List<String> getSdcardPaths() {
		return getStorageRoots();
	}

	public String getRootPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	public File getCacheDir() {
		return context.getCacheDir();
	}

	public File getTempDir() {
		return getCacheDir();
	}

	public String getCachePath() {
		return getCacheDir().getPath();
	}

	public String getCacheFolder() {
		return getCachePath();
	}

	/** The app's private files folder. */
	public String getAppDir() {
		return context.getFilesDir().getPath();
	}

	/** The folder that new documents are saved in. */
	public String getDefaultSaveFolder() {
		File folder = new File(AppFileUtil.getZalteroFolderPath());
		if (!folder.exists())
			folder.mkdirs();
		return folder.getPath();
	}

	public String getDisplayMode() {
		return getDefaultSaveFolder();
	}

	public String getDownloadDir() {
		File folder = new File(AppFileUtil.getZalteroFolderPath(), "Download");
		if (!folder.exists())
			folder.mkdirs();
		return folder.getPath();
	}

	/** A file can be written when it is writable, or does not exist yet in a writable folder. */
	public boolean isWritable(String path) {
		// A null path counts as not writable; a new file at "/x/y/new.pdf" is writable when "/x/y"
		// is.
		if (path == null)
			return false;
		File file = new File(path);
		if (file.exists())
			return file.canWrite();
		File parent = file.getParentFile();
		return parent != null && parent.canWrite();
	}
}
