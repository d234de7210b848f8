// Stand-in for the hosting app's framework: JSON through org.json, objects as HashMap and arrays as
// ArrayList; a top-level array comes back under the key "fakelist".
package cn.sharesdk.framework.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class d {
	@SuppressWarnings("unchecked")
	public HashMap<String, Object> a(String json) {
		try {
			Object value = toJava(new JSONTokener(json).nextValue());
			if (value instanceof HashMap) {
				return (HashMap<String, Object>) value;
			}
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("fakelist", value);
			return map;
		} catch (Throwable t) {
			e.c(t);
			return new HashMap<String, Object>();
		}
	}

	public String a(HashMap<String, Object> map) {
		return new JSONObject(map).toString();
	}

	private static Object toJava(Object value) throws Exception {
		if (value instanceof JSONObject) {
			JSONObject obj = (JSONObject) value;
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (Iterator<String> keys = obj.keys(); keys.hasNext();) {
				String key = keys.next();
				map.put(key, toJava(obj.get(key)));
			}
			return map;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(toJava(array.get(i)));
			}
			return list;
		}
		return value == JSONObject.NULL ? null : value;
	}
}
