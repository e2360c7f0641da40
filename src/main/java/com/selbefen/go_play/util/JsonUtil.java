/*
 * Flattens one level of a JSON object into a HashMap, either the top-level object or its "data"
 * member. Nested objects and arrays stay as org.json values, and any JSONException yields null
 * instead of being thrown.
 */
package com.selbefen.go_play.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	public static Map<String, Object> parseJsonToMap(String json) {
		Map<String, Object> res = null;
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(json);
			Iterator it = jsonObject.keys();
			res = new HashMap<String, Object>();
			String key;
			Object value;
			while (it.hasNext()) {
				key = (String) it.next();
				value = jsonObject.get(key);
				res.put(key, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			res = null;
		}

		return res;
	}
	
	public static Map<String, Object> parseDataToMap(String json)  {
		Map<String, Object> res = null;
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(json);
			// Throws, so the method returns null, when "data" is missing or is not an object.
			JSONObject data = jsonObject.getJSONObject("data");
			
			Iterator it = data.keys();
			res = new HashMap<String, Object>();
			String key;
			Object value;
			while (it.hasNext()) {
				key = (String) it.next();
				value = data.get(key);
				res.put(key, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			res = null;
		}
		return res;
	}
}
