package com.sohu.android.plugin.utils;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * This class offers methods to decode parts of URLs.
 */
public class Decoder {

    /**
     * The charset turns each run of percent-decoded bytes into text, so multi-byte sequences stay
     * together.
     */
    protected final Charset charset;

    public Decoder(Charset charset) {

        this.charset = charset;

    }

    /**
     * @param component Decodes userInfo. Return null if component was null Return emptystring if component was empty
     * @return
     */
    public String decodeUserInfo(String component) {

        if (component == null || component.isEmpty()) return component;

        return decodeComponent(component, true);

    }

    /**
     * @param component Decodes fragment. Return null if component was null Return emptystring if component was empty
     * @return
     */
    public String decodeFragment(String component) {

        if (component == null || component.isEmpty()) return component;

        return decodeComponent(component, false);

    }

    /**
     * @param queryString Query string. May be null.
     * @return {@link UrlParameterMultimap} decoded query string.
     */
    public UrlParameterMultimap parseQueryString(String queryString) {

        // An empty multimap is returned, never null, even for null or empty input.
        final UrlParameterMultimap queryParams = UrlParameterMultimap.newMultimap();

        // Don't parse empty or null query
        if (queryString == null || queryString.isEmpty()) {
            return queryParams;
        }

        // A piece with no '=' is stored with a null value, and "a=" gives an empty string. Empty
        // pieces from "a&&b" are added with an empty key.
        final String[] parameters = queryString.split("&");
        for (String parameter : parameters) {
            // The limit of 2 keeps any later '=' inside the value, so "k=a=b" gives the value
            // "a=b".
            final String[] keyAndValue = parameter.split("=", 2);
            final String key = decodeComponent(keyAndValue[0], true);
            final String value = (keyAndValue.length == 2 ? decodeComponent(keyAndValue[1], true) : null);
            queryParams.add(key, value);
        }
        return queryParams;
    }

    /**
     * @param text URL encoded text starting at the index position containing one or several percent-characters followed by two
     * hexa-decimal encoded byte octets
     * @param i Index of element at the first percent character (not the first hexa-character)
     * @return Array of bytes with one byte per percent-character
     */
    protected byte[] readPercentBytes(String text, int i) {
        // The buffer is as long as the whole text, enough for one byte per three characters. The
        // result is trimmed to the bytes actually read.
        final int size = text.length();
        final byte[] bytes = new byte[size];

        int index = 0;
        while (i < size) {
            // Stops at the first character that is not '%', or when fewer than two characters
            // follow it.
            if (text.charAt(i) != '%' || size < i + 3) {
                break;
            }

            // A non-hex pair such as "%zz" throws NumberFormatException, and nothing here catches
            // it.
            bytes[index++] = (byte) Integer.parseInt(text.substring(i + 1, i + 3), 16);

            i++;
            i++;
            i++;
        }

        return Arrays.copyOfRange(bytes, 0, index);
    }

    public String decodePath(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }

        final StringBuilder result = new StringBuilder();
        // Returning the delimiters keeps every '/' as written, so "a//b" keeps both slashes. Only
        // the segments are decoded.
        final StringTokenizer tokenizer = new StringTokenizer(path, "/", true);
        while (tokenizer.hasMoreElements()) {
            final String token = tokenizer.nextToken();
            if ("/".equals(token)) {
                result.append(token);
            } else if (!token.isEmpty()) {
                result.append(decodeComponent(token, false));
            }
        }

        return result.toString();
    }

    protected String decodeComponent(String source, boolean plusToSpace) {
        final StringBuilder sb = new StringBuilder();

        final int size = source.length();
        for (int i = 0; i < size; i++) {
            final char c = source.charAt(i);
            if (c == '+' && plusToSpace) {
                sb.append(' ');
                continue;
            }

            if (c != '%') {
                sb.append(c);
                continue;
            }

            // A trailing '%' with fewer than two characters after it is copied as is. The two
            // increments then skip past it.
            if (size < i + 3) {
                final String sub = source.substring(i, Math.min(source.length(), i + 2));
                sb.append(sub);

                i++;
                i++;
                continue;
            }

            final byte[] decodedBytes = readPercentBytes(source, i);
            sb.append(charset.decode(ByteBuffer.wrap(decodedBytes)));

            // Each decoded byte used three characters. The loop's own i++ adds the final one.
            i += 3 * decodedBytes.length - 1;
        }

        return sb.toString();
    }

}
