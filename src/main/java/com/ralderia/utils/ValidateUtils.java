/*
 * Checks typed text against precompiled patterns; null never matches and never contains anything.
 */
package com.ralderia.utils;

import java.util.regex.Pattern;

/**
 * Checks of what the user typed: e-mail addresses, phone numbers and special characters.
 */
public class ValidateUtils {

	/**
	 * At least one dot is needed after the @: "a@b" fails, while "a.b+c@x-y.com" passes.
	 */
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	/** A mainland mobile number: 11 digits starting with 1. */
	private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");
	private static final Pattern SPECIAL = Pattern.compile("[^\\w\\u4e00-\\u9fa5]");

	public static boolean isEmail(String text) {
		return text != null && EMAIL.matcher(text.trim()).matches();
	}

	public static boolean isMobileNumber(String text) {
		return text != null && MOBILE.matcher(text.trim()).matches();
	}

	public static boolean isPhoneNumber(String text) {
		return isMobileNumber(text);
	}

	public static boolean hasSpecialChars(String text) {
		return text != null && SPECIAL.matcher(text).find();
	}
}
