/*
 * Static helpers: a null-or-zero-length test, a null-or-whitespace test, and a blocking GET whose
 * only result is the HTTP status code.
 */
package com.sohu.snsbridge;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * String checks, and the GET request that keeps a signed-in session alive.
 */
public class StringUtil2 {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/** Empty, or only white space. */
	public static boolean isBlank(String str) {
		// trim removes every character up to U+0020, so tabs and newlines alone also count as
		// blank.
		return str == null || str.trim().length() == 0;
	}

	/** Sends a GET to the URL and returns the response code. */
	public static int sendRequest(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setRequestMethod("GET");
			// getResponseCode sends the request and reads the status line. The body is never read,
			// and disconnect runs even when this throws.
			return connection.getResponseCode();
		} finally {
			connection.disconnect();
		}
	}
}
