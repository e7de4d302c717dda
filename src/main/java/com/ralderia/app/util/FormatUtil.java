/*
 * Formats the current time as a PDF date string and hands out random ids from PdfUtil.
 */
package com.ralderia.app.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Ids and dates in the forms a PDF uses.
 */
public class FormatUtil {

	public static String randomUuid(String separator) {
		return PdfUtil.randomUuid(separator);
	}

	/** Now as a PDF date, e.g. D:20240131235959+08'00'. */
	public static String currentPdfDate() {
		Date now = new Date();
		String date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(now);
		// getOffset gives the offset in milliseconds at this instant, daylight saving included,
		// and dividing by 60000 gives minutes: 330 becomes "+05'30'", and -210 becomes "-03'30'".
		int offset = TimeZone.getDefault().getOffset(now.getTime()) / 60000;
		char sign = offset >= 0 ? '+' : '-';
		offset = Math.abs(offset);
		return String.format(Locale.US, "D:%s%c%02d'%02d'", date, sign, offset / 60, offset % 60);
	}
}
