/*
 * Hands out random ids by passing the call to PdfUtil.
 */
package com.ralderia.app.util;

/**
 * Random ids.
 */
public class UuidUtil {

	public static String randomUuid(String separator) {
		return PdfUtil.randomUuid(separator);
	}
}
