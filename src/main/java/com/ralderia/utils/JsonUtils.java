/*
 * Turns the top-level fields of a JSON object into a map of strings.
 */
package com.ralderia.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * JSON helpers.
 */
public class JsonUtils {

	/** The fields of a JSON object as strings; an unreadable text gives an empty map. */
	public static Map<String, String> toMap(String json) {
		Map<String, String> map = new HashMap<String, String>();
		if (json == null)
			return map;
		try {
			JSONObject object = new JSONObject(json);
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Numbers and booleans become their text, so 1 gives "1"; nested objects and
				// arrays become their JSON text; a JSON null is stored as a null value.
				map.put(key, object.isNull(key) ? null : object.get(key).toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return map;
	}
}
