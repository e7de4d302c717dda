/*
 * Serves an HTTP file-sharing page over external storage. GET requests return a directory listing,
 * a file or a not-found page. Requests with a body are treated as a single-file multipart upload
 * and saved into a fixed upload folder. Both branches honour a preference that turns listings off,
 * in which case a fixed page is returned instead. isWithin checks every path against its root
 * before it is read or written, and the listingUploads flag tells buildListingHtml to unlock the
 * upload control right after an upload.
 */
package com.ralderia.home.wifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.ralderia.app.util.AppFileUtil;
import com.ralderia.home.cloud.CloudFormatUtil;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

class FileShareHandler implements HttpRequestHandler {

	/**
	 * Size of each read. The part headers and file name are parsed from the first read only, so
	 * they must fit within this many bytes.
	 */
	private static int BUFFER_SIZE = 16384;

	private static final String storageRoot = Environment
			.getExternalStorageDirectory() + "";
	private static final String uploadDir = Environment
			.getExternalStorageDirectory()
			+ File.separator
			+ "Zaltero/Upload/";

	private Context context = null;
	int port = 0;

	/**
	 * Reset at the start of every request and consumed by buildListingHtml, which runs when the
	 * response body is written rather than inside handle.
	 */
	private boolean listingUploads = false;

	public FileShareHandler(Context c, int port) {
		super();
		this.context = c;
		this.port = port;
	}

	@Override
	public void handle(HttpRequest request, HttpResponse response,
			HttpContext context) throws HttpException, IOException {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this.context);
		boolean doDirectoryListing = prefs.getBoolean("prefDirectotyListing",
				true);
		listingUploads = false;

		if (request instanceof HttpEntityEnclosingRequest) {
			HttpEntity entity = ((HttpEntityEnclosingRequest) request)
					.getEntity();
			InputStream instream = entity.getContent();

			long remaining = entity.getContentLength();
			int numOfBytes = 0, startPos = 0, extraBytes = 0, numOfFileName = 0;
			byte[] b = new byte[BUFFER_SIZE];
			byte[] bb = new byte[BUFFER_SIZE];

			numOfBytes = instream.read(b, 0, BUFFER_SIZE);
			// Decoded in the platform default charset. This text only locates the boundary, the
			// file name and the Content-Type header; the file bytes are copied from b.
			String s = new String(b, 0, numOfBytes - 1);

			if (s.indexOf("\r\n") < 0) {
				return;
			}

			// The first line of a multipart body is the delimiter, so boundary includes its
			// leading dashes. The closing delimiter adds CRLF before it and two dashes plus CRLF
			// after it.
			String boundary = s.substring(0, s.indexOf("\r\n"));
			// Skips the blank line that ends the part headers, so startPos is the offset of the
			// first file byte in b.
			startPos = findHeaderEnd(b) + 4;

			int contentTypeStart = s.indexOf("Content-Type:");
			if (contentTypeStart < 0) {
				return;
			}

			String dispositionString = s.substring(0, contentTypeStart);
			int fileNameStart = dispositionString.indexOf("filename=");
			int fileNameEnd = 0;

			// Walks from "filename=" to the last backslash after it, so a client that sends a full
			// Windows path such as C:\dir\a.pdf keeps only a.pdf.
			while (fileNameStart != -1) {
				numOfFileName++;
				fileNameEnd = fileNameStart;
				fileNameStart = dispositionString.indexOf("\\",
						fileNameStart + 1);
			}

			// With no backslash, fileNameEnd still points at "filename="; adding its 9 characters
			// lands on the opening quote, so filename="a.pdf" yields a.pdf.
			if (1 == numOfFileName) {
				fileNameEnd += 9;
			}

			String filename = uploadDir
					+ s.substring(fileNameEnd + 1,
							dispositionString.lastIndexOf("\""));

			File uploadDirFile = new File(uploadDir);
			if (!uploadDirFile.exists()) {
				uploadDirFile.mkdirs();
			}

			File outputfile = new File(filename);
			// Drops the upload if the canonical path would leave the upload folder, for example
			// through ".." segments.
			if (!isWithin(uploadDirFile, outputfile)) {
				return;
			}
			// An existing file is left in place, and the upload goes to the name that
			// AppFileUtil.getFileDuplicateName returns.
			if (outputfile.exists()) {
				String newFileName = AppFileUtil.getFileDuplicateName(filename);
				outputfile = new File(newFileName);
			}

			OutputStream sfileOutputStream = new FileOutputStream(outputfile);

			boolean firstRead = true;

			while (numOfBytes != -1) {
				// remaining counts the body bytes not yet read. The closing delimiter (CRLF,
				// boundary, then 4 more bytes) must be cut from the end of the data.
				remaining -= numOfBytes;

				// This read ends the body, so its last 2 + boundary.length() + 4 bytes are the
				// trailer; with a 40-byte boundary, 46 bytes are dropped.
				if (remaining == 0) {

					if (firstRead) {
						sfileOutputStream.write(b, startPos, numOfBytes
								- startPos - 2 - boundary.length() - 4);
					} else {
						sfileOutputStream
								.write(b, 0, numOfBytes - 2 - boundary.length()
										- 4);
					}

				} else if (remaining < boundary.length() + 4) {
					// The trailer is split across this read and the next one. The next read goes
					// into bb, and its length, extraBytes, is added back, so only the part of the
					// trailer lying in b is cut.
					if (firstRead) {
						extraBytes = instream.read(bb, 0, BUFFER_SIZE);
						sfileOutputStream
								.write(b, startPos, numOfBytes - startPos - 2
										- (boundary.length() + 4) + extraBytes);
					} else {

						extraBytes = instream.read(bb, 0, BUFFER_SIZE);
						sfileOutputStream
								.write(b, 0, numOfBytes - 2
										- (boundary.length() + 4) + extraBytes);

					}
				} else {
					if (firstRead) {
						sfileOutputStream.write(b, startPos, numOfBytes
								- startPos);
					} else {
						sfileOutputStream.write(b, 0, numOfBytes);
					}
				}

				numOfBytes = instream.read(b, 0, BUFFER_SIZE);

				firstRead = false;
			}

			sfileOutputStream.close();

			instream.close();

			HttpEntity responseEntity = null;

			// After an upload, the response is the upload folder's listing, with the upload
			// control enabled through listingUploads.
			if (doDirectoryListing) {
				listingUploads = true;
				responseEntity = resolveEntity("/Zaltero/Upload/", response);
			} else {

				// The fixed page is read only when the body is written; the writer is flushed but
				// not closed, which leaves the stream to the server.
				EntityTemplate body = new EntityTemplate(new ContentProducer() {
					public void writeTo(final OutputStream outstream)
							throws IOException {
						OutputStreamWriter writer = new OutputStreamWriter(
								outstream, "UTF-8");
						String template = WifiNetUtils
								.readRawResource(FileShareHandler.this.context,
										R.raw.cloud_nodirlisting);

						writer.write(template);
						writer.flush();
					}
				});

				responseEntity = body;
				response.setHeader("Content-Type", "text/html");
			}

			response.setEntity(responseEntity);

		} else {

			String uri = request.getRequestLine().getUri();

			HttpEntity responseEntity = null;

			if (doDirectoryListing) {
				responseEntity = resolveEntity(uri, response);

			} else {

				EntityTemplate body = new EntityTemplate(new ContentProducer() {
					public void writeTo(final OutputStream outstream)
							throws IOException {
						OutputStreamWriter writer = new OutputStreamWriter(
								outstream, "UTF-8");
						String template = WifiNetUtils
								.readRawResource(FileShareHandler.this.context,
										R.raw.cloud_nodirlisting);

						writer.write(template);
						writer.flush();
					}

				});

				responseEntity = body;
				response.setHeader("Content-Type", "text/html");
			}

			response.setEntity(responseEntity);
		}
	}

	private HttpEntity resolveEntity(String uri, HttpResponse response) {

		HttpEntity entity = null;
		// Percent-escapes are decoded before the path is built, so %20 in a link maps to a space
		// in the file name.
		String decodedUri = URLDecoder.decode(uri);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this.context);
		String target = "";

		// resolve target path, falling back to the preferred directory
		if (decodedUri.equalsIgnoreCase("/") || decodedUri.length() <= 0) {
			// The root URI opens the folder named by the prefDirectory preference, or the storage
			// root itself when that preference is unset.
			target = storageRoot
					+ "/"
					+ prefs.getString("prefDirectory", "");

		} else {
			target = storageRoot + decodedUri;
		}

		final File file = new File(target);
		// Checked on canonical paths, so a decoded URI whose ".." climbs out of storage falls
		// through to the not-found page.
		boolean insideRoot = isWithin(new File(storageRoot), file);

		if (insideRoot && file.isDirectory()) {
			EntityTemplate body = new EntityTemplate(new ContentProducer() {
				public void writeTo(final OutputStream outstream)
						throws IOException {
					OutputStreamWriter writer = new OutputStreamWriter(
							outstream, "UTF-8");
					String listIng = buildListingHtml(file);
					writer.write(listIng);
					writer.flush();
				}

			});
			body.setContentType("text/html");
			entity = body;
		} else if (insideRoot && file.exists()) {
			// The MIME type is guessed from the file name's extension only, and an unknown
			// extension gives null.
			String fileType = URLConnection.guessContentTypeFromName(file
					.getAbsolutePath());
			entity = new FileEntity(file, fileType);
			response.setHeader("Content-Type", fileType);

		} else {
			try {
				entity = new StringEntity(WifiNetUtils.readRawResource(
						this.context, R.raw.cloud_notfound));

				response.setHeader("Content-Type", "text/html");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return entity;
	}

	/**
	 * Compares canonical paths with a trailing separator, so /sdcard/Docs is inside /sdcard but
	 * /sdcard2 is not. A path that cannot be canonicalised counts as outside.
	 */
	private static boolean isWithin(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath
					: basePath + File.separator;
			return path.equals(basePath) || path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns the index of the first CRLF CRLF (the end of the part headers), or -1 when no match
	 * starts before the last five bytes.
	 */
	private int findHeaderEnd(final byte[] buf) {
		int i = 0;
		while (i < buf.length) {
			if ((buf[i] == '\r') && (buf[i + 1] == '\n') && (buf[i + 2] == '\r')
					&& (buf[i + 3] == '\n')) {
				break;
			}
			i++;
		}
		return i < buf.length - 5 ? i : -1;
	}

	/**
	 * Builds HTML representation of the entries of targetDir.
	 * 
	 * @param targetDir
	 *            the content that is to be represented as a string & hyperlinks
	 * @return returns HTML representation of the entries of targetDir
	 */
	private String buildListingHtml(File targetDir) {
		ArrayList<FileEntry> entries = collectEntries(targetDir);

		String template = WifiNetUtils.readRawResource(this.context,
				R.raw.cloud_dirlisting);

		String accumulator = "";
		int row = 0;
		for (FileEntry entry : entries) {
			// Rows alternate colours: the first, third and later odd rows are grey, and the even
			// rows are white. The two branches differ only in colours.
			if (row++ % 2 == 1) {
				accumulator += "<tr bgcolor=\"#FFFFFF\">";

				// Links are absolute, built from the device's local IP, this server's port and the
				// storage-relative path. Only the last path segment is shown as the link text, and
				// both are HTML-escaped.
				accumulator += "<td style=\"font-size:18px; text-align:left; padding-left:15px; padding-right:10px; padding-top:10px; padding-bottom:10px; border-right:2px solid #EFEFEF;\">"
						+ "<a href='http://"
						+ WifiNetUtils.getLocalIpAddress(this.context)
						+ ":"
						+ port
						+ "/"
						+ TextUtils.htmlEncode(entry.path)
						+ "'>"
						+ TextUtils.htmlEncode(entry.path.substring(entry.path.lastIndexOf("/") + 1,
								entry.path.length())) + "</a></td>";

				accumulator += "<td style=\"font-size:18px; text-align:center; padding-top:10px; padding-bottom:10px; border-right:2px solid #EFEFEF;\">"
						+ entry.type + "</td>";

				accumulator += "<td style=\"font-size:18px; text-align:center; padding-top:10px; padding-bottom:10px; border-right:2px solid #EFEFEF;\">"
						+ entry.modified + "</td>";

				accumulator += "<td style=\"font-size:18px; text-align:center; padding-top:10px; padding-bottom:10px;\">"
						+ entry.size + "</td>";
			} else {
				accumulator += "<tr bgcolor=\"#EFEFEF\"  style=\"color:#3F3F3F;\">";

				accumulator += "<td style=\"font-size:18px; text-align:left; padding-left:15px; padding-right:10px; padding-top:10px; padding-bottom:10px; border-right:2px solid #FFFFFF;\">"
						+ "<a href='http://"
						+ WifiNetUtils.getLocalIpAddress(this.context)
						+ ":"
						+ port
						+ "/"
						+ TextUtils.htmlEncode(entry.path)
						+ "'>"
						+ TextUtils.htmlEncode(entry.path.substring(entry.path.lastIndexOf("/") + 1,
								entry.path.length())) + "</a></td>";

				accumulator += "<td style=\"font-size:18px; text-align:center; padding-top:10px; padding-bottom:10px; border-right:2px solid #FFFFFF;\">"
						+ entry.type + "</td>";

				accumulator += "<td style=\"font-size:18px; text-align:center; padding-top:10px; padding-bottom:10px; border-right:2px solid #FFFFFF;\">"
						+ entry.modified + "</td>";

				accumulator += "<td style=\"font-size:18px; text-align:center; padding-top:10px; padding-bottom:10px;\">"
						+ entry.size + "</td>";
			}

			accumulator += "</tr>";
		}

		String listing = template.replace("%FOLDERLIST%", accumulator);

		// Only right after an upload is the disabled attribute removed from the upload control.
		// The flag is then cleared, so later listings keep the control disabled.
		if (listingUploads) {
			listingUploads = false;

			String forbidden = "disabled=\"disabled\" name=\"notuploading\"";
			listing = listing.replace(forbidden, "name=\"notuploading\"");
		}

		return listing;
	}

	/**
	 * FileEntry is used in conjunction with collectEntries method. An
	 * ArrayList objects hold all the FileEntries Elements. All FileEntry have
	 * four basic attributes: Path, Type, Modified, Size
	 */
	class FileEntry {
		String path;
		String type;
		String modified;
		String size;
	}

	/**
	 * Collect the entries listed from targetDir and maps each to a FileEntry
	 * object. FileEntry objects are then added to an ArrayList.
	 * 
	 * @param targetDir
	 *            contains the files
	 * @return list of files contained within this directory
	 */
	private ArrayList<FileEntry> collectEntries(File targetDir) {
		// Returns null for a null or non-directory argument, and an empty list when the directory
		// cannot be read.
		if (targetDir != null && targetDir.isDirectory()) {
			File[] targetDirFiles = targetDir.listFiles();

			ArrayList<File> filtered = new ArrayList<File>();
			ArrayList<FileEntry> entries = new ArrayList<FileEntry>();

			if (targetDirFiles != null) {
				for (File f : targetDirFiles) {
					// Hidden entries, whose names start with a dot, are left out; the rest are
					// sorted in File's path order.
					if (!f.getName().startsWith("."))
						filtered.add(f);
				}
				Collections.sort(filtered);

				DateFormat dformat = DateFormat.getDateInstance();
				for (File child : filtered) {
					String type = "";
					String size = "";
					if (child.isFile()) {
						type = "File";
						size = CloudFormatUtil.formatFileSize(child.length()
								+ "");
					} else {
						type = "Folder";
						File[] files = child.listFiles();
						// Subfolders that cannot be listed are skipped entirely rather than shown
						// with an unknown count.
						if (files == null)
							continue;
						size = files.length + " " + "Items";
					}

					// The path stored here drops the root and its separator, so with root /sdcard
					// the file /sdcard/Docs/a.pdf becomes Docs/a.pdf, which the listing appends to
					// the server address.
					FileEntry entry = new FileEntry();

					// chop off storage root prefix
					entry.path = child.getAbsolutePath().substring(
							storageRoot.length() + 1);

					entry.type = type;
					entry.modified = dformat.format(new Date(child
							.lastModified()));
					entry.size = size;
					entries.add(entry);
				}
			}
			return entries;
		}
		return null;
	}

}
