/*
 * Copies the resource named by an intent's uri to a local file on a worker thread. request starts
 * the thread and marks the downloader busy; fetch opens an asset or a URL connection, writes to a
 * ".part" file beside the target and renames it only when the copy completes uncancelled.
 * Cancellation sets a flag and closes the shared input stream from the caller's thread, which also
 * breaks a blocked read. resolveString chooses a free file name in a folder, and getView builds a
 * touch-absorbing progress cover once and reuses it.
 */
package com.ralderia.read.plugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.TaggedResultListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches the file that an intent's data names (http, https, file or an asset) into a local path
 * on a worker thread, with a progress view that covers the frame meanwhile. The listener gets
 * (success, the local path) once, from the worker thread.
 */
public class FileDownloader implements PluginHost {
	private static final String ASSET_PREFIX = "file:///android_asset/";

	private View progressView;
	/**
	 * Volatile fields are written and read by both the caller's thread and the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile boolean running;
	/**
	 * Held in a field so handleEvent can close it from another thread and end a blocked read.
	 */
	private volatile InputStream input;

	@Override
	public View getView() {
		// Built on first use and kept, so every getter returns the same cover view.
		if (progressView == null) {
			Context context = AppCore.getInstance().getAppContext();
			FrameLayout layout = new FrameLayout(context);
			layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			// the cover takes the touches so that the frame below waits for the file
			layout.setClickable(true);
			ProgressBar bar = new ProgressBar(context);
			bar.setIndeterminate(true);
			layout.addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			progressView = layout;
		}
		return progressView;
	}

	public View getProgressView() {
		return getView();
	}

	public View createView() {
		return getView();
	}

	@Override
	public boolean isReady() {
		// Ready again only once the worker has finished, whether it succeeded or not.
		return !running;
	}

	@Override
	public boolean canHandle(Intent intent) {
		Uri uri = intent == null ? null : intent.getData();
		// The asset prefix begins with "file", so assets pass the file scheme check.
		if (uri == null || uri.getScheme() == null)
			return false;
		String scheme = uri.getScheme().toLowerCase();
		return scheme.equals("http") || scheme.equals("https") || scheme.equals("file");
	}

	/** any event stops the download; its listener then reports failure */
	@Override
	public void handleEvent(Object event) {
		cancelled = true;
		InputStream in = input;
		if (in != null) {
			try {
				// Closing the stream makes a read in progress on the worker fail, so fetch returns
				// false at once.
				in.close();
			} catch (Exception e) {
			}
		}
	}

	public void cancel(String reason) {
		handleEvent(reason);
	}

	@Override
	public void request(final Intent request, final String name, final TaggedResultListener<Object, Void, Void> listener) {
		// The flag is cleared before the thread starts, so an earlier cancel does not stop this
		// download.
		cancelled = false;
		running = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean success = fetch(request.getData(), new File(name));
				// Cleared before the listener runs, so isReady is already true inside the
				// callback.
				running = false;
				if (listener != null)
					listener.onResult(success, name, null, null);
			}
		}).start();
	}

	public void download(Intent request, String path, TaggedResultListener<Object, Void, Void> listener) {
		request(request, path, listener);
	}

	private boolean fetch(Uri uri, File target) {
		if (uri == null)
			return false;
		// Data goes to a ".part" file first, so the target never holds a partial copy.
		File temp = new File(target.getPath() + ".part");
		OutputStream out = null;
		try {
			String url = uri.toString();
			// Asset uris are read through the asset manager, using the path after the prefix.
			if (url.startsWith(ASSET_PREFIX)) {
				input = AppCore.getInstance().getAppContext().getAssets().open(url.substring(ASSET_PREFIX.length()));
			} else {
				URLConnection connection = new URL(url).openConnection();
				// Connection waits up to 15 seconds to connect and 30 seconds between reads.
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(30000);
				input = connection.getInputStream();
			}
			if (target.getParentFile() != null)
				target.getParentFile().mkdirs();
			out = new FileOutputStream(temp);
			byte[] buffer = new byte[8192];
			int count;
			// The flag is checked before each read, so a cancel stops the copy within one 8 KB
			// block.
			while (!cancelled && (count = input.read(buffer)) != -1)
				out.write(buffer, 0, count);
			out.close();
			out = null;
			// A cancelled copy is discarded even when the stream ended normally.
			if (cancelled)
				return false;
			// An existing target is deleted first so the rename can replace it.
			if (target.exists())
				target.delete();
			return temp.renameTo(target);
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
			}
			try {
				if (input != null)
					input.close();
			} catch (Exception e) {
			}
			// Cleared so a later cancel does not close a stream already finished.
			input = null;
			// After a successful rename no ".part" file is left, so this only removes leftovers
			// from failed or cancelled copies.
			temp.delete();
		}
	}

	/**
	 * The name the file gets in the folder: the last segment of the intent's path, with " (n)"
	 * before the extension while a file of that name is already there.
	 */
	@Override
	public String resolveString(Intent request, String defVal) {
		Uri uri = request == null ? null : request.getData();
		String name = uri == null ? null : uri.getLastPathSegment();
		// getName strips any directory part so the name stays inside the folder.
		if (name != null)
			name = new File(name).getName();
		// Empty, ".", ".." or no name at all fall back to "download.pdf".
		if (name == null || name.length() == 0 || name.equals(".") || name.equals(".."))
			name = "download.pdf";
		if (defVal == null || !new File(defVal, name).exists())
			return name;
		// With "a.pdf" present the result is "a (1).pdf", or "a (2).pdf" if that exists too; a
		// leading dot as in ".x" is not taken as an extension, giving ".x (1)".
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		int n = 1;
		while (new File(defVal, base + " (" + n + ")" + ext).exists())
			n++;
		return base + " (" + n + ")" + ext;
	}

	public String getFileName(Intent request, String folder) {
		return resolveString(request, folder);
	}
}
