package com.ralderia.app.util;

import com.ralderia.app.AppCore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * Uploads a file to a folder of an FTP server, off the main thread, and reports the progress and
 * the result ("FTP_UPLOAD_SUCCESS", "FTP_UPLOAD_FAIL" or "FTP_CONNECT_FAIL") to the listener.
 */
public class FileUploader {

	/**
	 * Both callbacks run on the worker thread, not the caller's.
	 */
	public interface TransferListener {
		void onTransferResult(String result, long total, File file);

		default void onProgress(String state, long done, File file) {
		}
	}

	private final String host;
	private final int port;
	private final String userID;
	private final String token;

	public FileUploader(String host, int port, String userID, String token) {
		this.host = host;
		this.port = port;
		this.userID = userID;
		this.token = token;
	}

	/**
	 * Returns at once; the result arrives later through the listener.
	 */
	public void upload(final File file, final String dir, final TransferListener listener) {
		AppCore.getInstance().getThreadManager().execute(new Runnable() {
			@Override
			public void run() {
				uploadNow(file, dir, listener);
			}
		});
	}

	private void uploadNow(File file, String dir, TransferListener listener) {
		URLConnection connection;
		OutputStream out;
		try {
			// Leading and trailing slashes are stripped, so "/docs/in/" becomes "docs/in"; a null
			// or empty dir uploads to the root.
			String folder = dir == null ? "" : dir.replaceAll("^/+|/+$", "");
			// The user, token and file name are URL-encoded so that ':', '@' or '/' in them cannot
			// split the URL; host and folder are inserted as they are. ";type=i" asks for a binary
			// transfer.
			URL url = new URL("ftp://" + URLEncoder.encode(userID, "UTF-8") + ":" + URLEncoder.encode(token, "UTF-8")
					+ "@" + host + ":" + port + "/" + (folder.length() > 0 ? folder + "/" : "")
					+ URLEncoder.encode(file.getName(), "UTF-8") + ";type=i");
			connection = url.openConnection();
			connection.setDoOutput(true);
			// Any IOException before the output stream exists is reported as FTP_CONNECT_FAIL,
			// with a total of 0.
			out = connection.getOutputStream();
		} catch (IOException e) {
			listener.onTransferResult("FTP_CONNECT_FAIL", 0, file);
			return;
		}
		InputStream in = null;
		try {
			in = new ProgressInputStream(new FileInputStream(file), listener, file);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer, 0, buffer.length)) != -1)
				out.write(buffer, 0, count);
			// Success is reported only after close returns; a failing close reports
			// FTP_UPLOAD_FAIL instead.
			out.close();
			// The total reported is the file's length at the moment of reporting.
			listener.onTransferResult("FTP_UPLOAD_SUCCESS", file.length(), file);
		} catch (IOException e) {
			listener.onTransferResult("FTP_UPLOAD_FAIL", 0, file);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}
}
