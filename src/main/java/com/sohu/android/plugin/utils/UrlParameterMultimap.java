/*
 * Holds ordered query parameters in which a key may repeat, built by chaining add.
 */
package com.sohu.android.plugin.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Query parameters in the order given; one key may have several values.
 */
public final class UrlParameterMultimap extends LinkedHashMap<String, List<String>> {

    public static UrlParameterMultimap newMultimap() {
        return new UrlParameterMultimap();
    }

    public UrlParameterMultimap add(String key, String value) {
        // The first add of a key creates its list. For example, add("a","1"), add("b","2"),
        // add("a","3") gives {a=[1,3], b=[2]}.
        List<String> values = get(key);
        if (values == null) {
            values = new ArrayList<String>();
            put(key, values);
        }
        values.add(value);
        return this;
    }
}
