// Stand-in for the backend SDK's JSON object (com.eldavik.android.json, served by no registry):
// named values in insertion order, printed as JSON.
package com.eldavik.android.json;

import java.util.LinkedHashMap;
import java.util.Map;

public class JsonObject {
	private final Map<String, Object> map = new LinkedHashMap<String, Object>();

	public JsonObject put(String key, String value) {
		map.put(key, value);
		return this;
	}

	public JsonObject put(String key, long value) {
		map.put(key, value);
		return this;
	}

	public JsonObject put(String key, double value) {
		map.put(key, value);
		return this;
	}

	/** Read by the in-process server (com.eldavik.android.EldaVik). */
	public Object get(String key) {
		return map.get(key);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, Object> e : map.entrySet()) {
			if (sb.length() > 1) sb.append(',');
			sb.append('"').append(e.getKey()).append("\":");
			Object v = e.getValue();
			if (v instanceof String) sb.append('"').append(((String) v).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
			else sb.append(v);
		}
		return sb.append('}').toString();
	}
}
