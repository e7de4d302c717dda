/*
 * Both checks delegate to StringUtil2, so null and zero-length strings count as empty.
 */
package com.sohu.snsbridge;

/**
 * Empty checks of strings.
 */
public class StringUtil {

	public static boolean isEmpty(String str) {
		return StringUtil2.isEmpty(str);
	}

	public static boolean isNotEmpty(String str) {
		return StringUtil2.isNotEmpty(str);
	}
}
