/*
 * Static helpers for cloud file lists. They turn timestamp strings into local epoch millis or
 * text, format epoch millis, build directory chains, measure free cache space and shorten byte
 * counts. The three string-timestamp methods work the same way: cut a fixed-length tail, replace
 * 'T' with a space, parse as yyyy-MM-dd HH:mm:ss, then add the default zone's raw offset. No
 * method keeps state between calls.
 */
package com.ralderia.home.cloud;

import android.os.StatFs;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.LogUtil;

import java.io.File;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class CloudFormatUtil {
	/**
	 * Returns epoch millis shifted by the default zone's raw offset, or 0 when the trimmed text
	 * does not parse.
	 */
	public static long parseTimestamp(String ts) {
		// Drops the last five characters and the T separator, so text shaped as
		// yyyy-MM-ddTHH:mm:ss plus a five-character tail becomes yyyy-MM-dd HH:mm:ss; strings
		// shorter than five characters throw here.
		String ts2 = ((String) ts.subSequence(0, ts.length() - 5)).replace("T", " ");
		Date curr;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			curr = formatter.parse(ts2);
		} catch (ParseException e) {
			return 0;
		}
		
		TimeZone tz = TimeZone.getDefault();
		// getRawOffset is the zone's standard offset only, so daylight saving is not added.
		long timeInMillis = curr.getTime() + tz.getRawOffset();
		
		return timeInMillis;
	}
	
	/**
	 * Same trim and shift as parseTimestamp, but it formats the shifted instant back into
	 * yyyy-MM-dd HH:mm:ss text.
	 */
	public static String formatTimestampText(String ts) {
		String ts2 = ((String) ts.subSequence(0, ts.length() - 5)).replace("T", " ");
		Date curr;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			curr = formatter.parse(ts2);
		} catch (ParseException e) {
			// On a parse failure the caller gets the trimmed text, not the original string.
			return ts2;
		}
		
		TimeZone tz = TimeZone.getDefault();
		long timeInMillis = curr.getTime() + tz.getRawOffset();
		String timesamp = formatter.format(new Date(timeInMillis));
		return timesamp;
	}

	public static String formatTimestampUtc(String ts) {
		// Cuts six trailing characters instead of five, so the input is expected to carry a
		// six-character tail after the seconds.
		String ts2 = ((String) ts.subSequence(0, ts.length() - 6)).replace("T", " ");
		Date curr;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			curr = formatter.parse(ts2);
		} catch (ParseException e) {
			return ts2;
		}
		
		TimeZone tz = TimeZone.getDefault();
		// Adds the raw offset plus a fixed 7 hours, that is 25,200,000 ms, before formatting.
		long timeInMillis = curr.getTime() + tz.getRawOffset() + (60 * 60 * 7) * 1000L;
		String timesamp = formatter.format(new Date(timeInMillis));
		return timesamp;
	}
	
	public static String formatTime(long ts) {
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String timesamp = null;
		try {
			Timestamp tst = new Timestamp(ts);
			timesamp = sDateFormat.format(tst);

		} catch (Exception ex) {
			// On any formatting failure the error is logged and the method returns null.
			LogUtil.log("Exception", ex.getMessage()+"");
			ex.printStackTrace();
		}
		return timesamp;
	}
	
	/**
	 * Creates each directory below the first path segment one level at a time, in order, because
	 * mkdir makes only one level. For "/a/b/c" it starts from "/a/" and creates "/a/b/" and then
	 * "/a/b/c/". The first segment itself is never created, and a path with no segments throws
	 * from nextToken.
	 */
	public static void createDirectories(String path) {
		StringTokenizer st = new StringTokenizer(path, "/");
		String fullPath = "/" + st.nextToken() + "/";
		while (st.hasMoreTokens()) {
			String nextDir = st.nextToken() + "/";
			fullPath = fullPath + nextDir;
			File newDir = new File(fullPath);
			if (!newDir.exists())
				newDir.mkdir();
		}
	}
	
	public static long getAvailableCacheBytes() {
		File cacheDir = AppCore.getInstance().getAppContext().getCacheDir();
		StatFs availStats = new StatFs(cacheDir.getPath());
		long blockSize = availStats.getBlockSize();
		long availBlocks = availStats.getAvailableBlocks();
		// Both factors are long, so the product does not overflow int on large volumes.
		long availableBytes = availBlocks * blockSize;
		return availableBytes;
	}
	
	/**
	 * Shortens a byte count given as decimal text to at most two fraction digits, truncated rather
	 * than rounded, in KB, MB or GB steps. KB is empty, so no unit is appended. For example,
	 * "1536" gives 512/1024*100 = 50.0 and returns "1.50". "1126" gives point 9.96 and returns
	 * "1.09". Empty text returns "", and non-numeric text throws NumberFormatException.
	 */
	public static String formatFileSize(String size) {
		if(size.length() == 0)
			return "";
		String KB = "";
		long fileSize = Long.valueOf(size);
		if (fileSize < 1024) {
			return size + KB;
		} else if (fileSize < 1048576) {
			// The fraction becomes a percentage of one unit, and only its leading characters are
			// kept below; point < 10 takes a single digit after a ".0" prefix.
			float point = fileSize % 1024 / 1024f * 100;
			if (point == 0) {
				return String.valueOf(fileSize >> 10) + KB;
			}
			if (point < 10) {
				return String.valueOf(fileSize >> 10) + ".0" + String.valueOf(point).substring(0, 1) + KB;
			} else {
				return String.valueOf(fileSize >> 10) + "."
						+ String.valueOf(point).substring(0, 2) + KB;
			}
		} else if (fileSize < 1073741824) {
			float point = fileSize % 1048576 / 1048576f * 100;
			if (point == 0) {
				return String.valueOf(fileSize >> 20) + KB;
			}
			if (point < 10) {
				return String.valueOf(fileSize >> 20) + ".0" + String.valueOf(point).substring(0, 1) + KB;
			} else {
				return String.valueOf(fileSize >> 20) + "."
						+ String.valueOf(point).substring(0, 2) + KB;
			}
		} else {
			float point = fileSize % 1073741824 / 1073741824f * 100;
			if (point == 0) {
				return String.valueOf(fileSize >> 30) + KB;
			}
			if (point < 10) {
				return String.valueOf(fileSize >> 30) + ".0" + String.valueOf(point).substring(0, 1) + KB;
			} else {
				return String.valueOf(fileSize >> 30) + "."
						+ String.valueOf(point).substring(0, 2) + KB;
			}
		}
	}
}
