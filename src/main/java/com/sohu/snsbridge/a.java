package com.sohu.snsbridge;

/**
 * Short names of the string checks: a is empty, b is blank, c is not empty.
 */
public class a {

	public static boolean a(String str) {
		return StringUtil2.isEmpty(str);
	}

	public static boolean b(String str) {
		return StringUtil2.isBlank(str);
	}

	public static boolean c(String str) {
		return StringUtil2.isNotEmpty(str);
	}
}
