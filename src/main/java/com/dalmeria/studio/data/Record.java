/*
 * Holds one keyed record built from JSON text, JSON objects, maps or alternating key/value
 * arguments, and gives lenient typed reads of it. Every way in passes values through convert, so
 * nested objects are always Records, arrays of objects are RecordSets and other arrays are
 * String[]. toJSON turns the same shapes back into org.json values, which RecordSet.toJSONArray
 * relies on. The typed getters share getNumber for numeric reads and fall back to defaults instead
 * of throwing, so server replies and database rows (whose numbers arrive as text) read the same
 * way. Entries keep their insertion order.
 */
package com.dalmeria.studio.data;

import android.text.Html;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A keyed record, read from JSON replies, database rows and plain key/value pairs. JSON objects
 * become Records, arrays of objects (and empty arrays) RecordSets, other arrays String[] and JSON
 * null Java null. The typed getters never throw: get gives "" and getInt/getFloat/getLong 0 for a
 * missing key, getBool, getRecord and getRecordSet give null.
 */
public class Record extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public Record() {
	}

	/**
	 * Alternating keys and values, e.g. new Record("id", 3, "name", "Politika").
	 */
	public Record(Object... keyValues) {
		// The test i + 1 < length stops before a last key that has no value, so an odd argument
		// count drops that key; e.g. ("id", 3, "name") gives only id. Each key is cast to String,
		// so a non-String key throws ClassCastException.
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			put((String) keyValues[i], keyValues[i + 1]);
		}
	}

	/**
	 * Parses the text of a JSON object; throws on null or malformed text.
	 */
	public Record(String json) throws JSONException {
		// parse must be static because it runs before the chained constructor starts.
		this(parse(json));
	}

	/**
	 * A null object gives an empty record.
	 */
	public Record(JSONObject object) {
		if (object != null) {
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// opt returns JSONObject.NULL for a JSON null, which convert turns into a Java
				// null stored under the key.
				put(key, convert(object.opt(key)));
			}
		}
	}

	/**
	 * Copies a map (a parsed JSON object or another Record), converting JSON values as above.
	 */
	public Record(Map<String, ?> map) {
		for (Map.Entry<String, ?> e : map.entrySet()) {
			put(e.getKey(), convert(e.getValue()));
		}
	}

	private static JSONObject parse(String json) throws JSONException {
		if (json == null) {
			throw new JSONException("No JSON text");
		}
		// A leading byte order mark would make the JSONObject parser reject the text.
		if (json.startsWith("\uFEFF")) {
			json = json.substring(1);
		}
		return new JSONObject(json);
	}

	/**
	 * JSON value to the Record form; values already in that form are kept as they are.
	 */
	static Object convert(Object value) {
		// Both kinds of null end as Java null, so get gives "" and getRecord gives null for them
		// alike.
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		// Already converted values are returned as the same instance, not copied, so the new
		// record shares them with its source.
		if (value instanceof Record || value instanceof RecordSet) {
			return value;
		}
		if (value instanceof JSONObject) {
			return new Record((JSONObject) value);
		}
		if (value instanceof Map) {
			return new Record((Map<String, ?>) value);
		}
		if (value instanceof JSONArray || value instanceof List) {
			List<Object> items = new ArrayList<Object>();
			if (value instanceof JSONArray) {
				for (int i = 0; i < ((JSONArray) value).length(); i++) {
					items.add(((JSONArray) value).opt(i));
				}
			} else {
				items.addAll((List<?>) value);
			}

			// An empty array leaves objects true, so it becomes an empty RecordSet; a single
			// non-object item makes the whole array text.
			boolean objects = true;
			for (Object item : items) {
				objects &= item instanceof Map || item instanceof JSONObject;
			}

			if (objects) {
				RecordSet set = new RecordSet();
				for (Object item : items) {
					// Each item is a Map or JSONObject here, so convert returns a Record (an
					// existing Record as itself) and the cast holds.
					set.add((Record) convert(item));
				}
				return set;
			}

			// Scalars as text; a nested array or object as its JSON text
			String[] strings = new String[items.size()];
			for (int i = 0; i < strings.length; i++) {
				Object item = items.get(i);
				boolean nested = item instanceof Map || item instanceof Collection || item instanceof JSONObject || item instanceof JSONArray;
				// Example: [1, "a", [2]] gives {"1", "a", "[2]"}; a JSON null item becomes "null"
				// through String.valueOf.
				strings[i] = nested ? toJSON(item).toString() : String.valueOf(item);
			}
			return strings;
		}
		return value;
	}

	/**
	 * Java value to a JSON value: maps to objects, collections and arrays to arrays, numbers and
	 * booleans as they are, null to JSON null, anything else as its text.
	 */
	static Object toJSON(Object value) {
		if (value == null) {
			return JSONObject.NULL;
		}
		if (value instanceof JSONObject || value instanceof JSONArray || value instanceof Number || value instanceof Boolean) {
			return value;
		}
		if (value instanceof Map) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				// Keys become text and values convert recursively, so a nested Record or RecordSet
				// turns into a nested JSONObject or JSONArray.
				map.put(String.valueOf(e.getKey()), toJSON(e.getValue()));
			}
			return new JSONObject(map);
		}
		// The String[] values produced by convert are Object[], so they go back out as JSON arrays
		// of strings.
		if (value instanceof Collection || value instanceof Object[]) {
			JSONArray array = new JSONArray();
			for (Object item : (value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value))) {
				array.put(toJSON(item));
			}
			return array;
		}
		return value.toString();
	}

	/**
	 * The value as text; "" when the key is missing or its value is null.
	 */
	public String get(String key) {
		// This overloads the map's get(Object); a caller holding a plain Map reference gets the
		// raw value instead, as getObject and superGet do.
		Object value = super.get(key);
		return value == null ? "" : value.toString();
	}

	public Object getObject(String key) {
		return super.get(key);
	}

	public Object superGet(String key) {
		return super.get(key);
	}

	/**
	 * Shared by getInt, getLong and getFloat: numbers pass through, booleans give 1 or 0, and text
	 * is trimmed and parsed, so " 3.9 " reads as 3 through getInt (intValue truncates), while
	 * unparsable text or a missing key reads as 0.
	 */
	private Double getNumber(String key) {
		Object value = super.get(key);
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? 1d : 0d;
		}
		if (value == null) {
			return 0d;
		}
		try {
			return Double.valueOf(value.toString().trim());
		} catch (Exception e) {
			return 0d;
		}
	}

	public Integer getInt(String key) {
		return getNumber(key).intValue();
	}

	public Long getLong(String key) {
		return getNumber(key).longValue();
	}

	public Float getFloat(String key) {
		return getNumber(key).floatValue();
	}

	/**
	 * null when the key is missing or null; true for true, a non-zero number, "true", "1" or
	 * "yes"; false otherwise.
	 */
	public Boolean getBool(String key) {
		Object value = super.get(key);
		if (value == null) {
			return null;
		}
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			// Any non-zero number counts as true, so 0.5 is true.
			return ((Number) value).doubleValue() != 0;
		}
		String text = value.toString().trim();
		return text.equalsIgnoreCase("true") || text.equals("1") || text.equalsIgnoreCase("yes");
	}

	/**
	 * The nested record, or null when missing. An empty array (how some servers send an empty
	 * object) gives an empty record.
	 */
	public Record getRecord(String key) {
		Object value = super.get(key);
		if (value instanceof Record) {
			return (Record) value;
		}
		// convert turns an empty JSON array into an empty RecordSet, so such a value reads as an
		// empty record; that Record is new and not stored, so edits to it are lost.
		if (value instanceof RecordSet && ((RecordSet) value).isEmpty()) {
			return new Record();
		}
		return null;
	}

	public RecordSet getRecordSet(String key) {
		Object value = super.get(key);
		return value instanceof RecordSet ? (RecordSet) value : null;
	}

	/**
	 * True for a missing key, null, blank text, "0", "false", "null", or an empty record, set or
	 * array.
	 */
	public boolean isEmpty(String key) {
		// Overloads the map's isEmpty(); a stored Boolean false or a number equal to zero counts
		// as empty, just like the text "0".
		Object value = super.get(key);
		if (value == null) {
			return true;
		}
		if (value instanceof Map) {
			return ((Map<?, ?>) value).isEmpty();
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).isEmpty();
		}
		if (value instanceof Object[]) {
			return ((Object[]) value).length == 0;
		}
		if (value instanceof Boolean) {
			return !(Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() == 0;
		}
		String text = value.toString().trim();
		return text.equals("") || text.equals("0") || text.equalsIgnoreCase("false") || text.equalsIgnoreCase("null");
	}

	/**
	 * Copies the other record's entries into this one and returns this one.
	 */
	public Record merge(Record other) {
		if (other != null) {
			// putAll overwrites keys already present and shares the other record's nested values
			// rather than copying them.
			putAll(other);
		}
		return this;
	}

	@Override
	public Record clone() {
		// The map's clone is shallow: nested Records and RecordSets are the same objects in both
		// copies.
		return (Record) super.clone();
	}

	public void debug() {
		Log.d("Record", toString());
	}

	/**
	 * Replaces the HTML text under key with its styled form.
	 */
	public void parseHTML(String key) {
		// A missing key gives an empty styled text; afterwards get returns the styled text's plain
		// string, without the markup.
		put(key, Html.fromHtml(get(key)));
	}

	/**
	 * Reads the date under key in inFormat, writes it back in outFormat and returns it; text that
	 * does not parse is left and returned as it was.
	 */
	public String formatDateCustom(String key, String inFormat, String outFormat, Locale locale) {
		// A missing key reads as "", which fails to parse, so the record is left unchanged and ""
		// is returned.
		String value = get(key);
		try {
			// Both formats use the given locale, so month and day names are read and written in
			// that language; e.g. inFormat "yyyy-MM-dd" with outFormat "dd.MM.yyyy" reorders the
			// same fields.
			String formatted = new SimpleDateFormat(outFormat, locale).format(new SimpleDateFormat(inFormat, locale).parse(value.trim()));
			put(key, formatted);
			return formatted;
		} catch (ParseException e) {
			return value;
		}
	}
}
