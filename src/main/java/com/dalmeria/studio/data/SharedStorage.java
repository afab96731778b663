/*
 * Stores and reads single settings in the app's default SharedPreferences through static methods
 * that each take a Context. Reads go through getAll rather than the typed getters, so a value
 * saved under one type can be read as another without the ClassCastException those getters throw.
 * Numeric reads share getNumber, which turns anything unreadable into null so the caller's default
 * is used.
 */
package com.dalmeria.studio.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's key-value store over the default SharedPreferences. Putting null removes the key.
 * Reads accept a value stored under another type (e.g. "12" read with getInt) and give the default
 * when it cannot be read as the asked type.
 */
public class SharedStorage {

	public SharedStorage() {
	}

	private static SharedPreferences prefs(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c);
	}

	public static void put(Context c, String key, String v) {
		if (v == null) {
			remove(c, key);
		} else {
			// apply changes memory at once and writes to disk in the background.
			prefs(c).edit().putString(key, v).apply();
		}
	}

	public static void put(Context c, String key, Boolean v) {
		if (v == null) {
			remove(c, key);
		} else {
			prefs(c).edit().putBoolean(key, v).apply();
		}
	}

	public static void put(Context c, String key, Integer v) {
		if (v == null) {
			remove(c, key);
		} else {
			prefs(c).edit().putInt(key, v).apply();
		}
	}

	public static void put(Context c, String key, Float v) {
		if (v == null) {
			remove(c, key);
		} else {
			prefs(c).edit().putFloat(key, v).apply();
		}
	}

	public static void remove(Context c, String... keys) {
		// All keys are removed in one edit, so they disappear together.
		SharedPreferences.Editor editor = prefs(c).edit();
		for (String key : keys) {
			editor.remove(key);
		}
		editor.apply();
	}

	public static String getString(Context c, String key, String def) {
		Object value = prefs(c).getAll().get(key);
		// Any stored type is returned as text; e.g. an int 12 reads as "12".
		return value == null ? def : value.toString();
	}

	public static Boolean getBoolean(Context c, String key, Boolean def) {
		Object value = prefs(c).getAll().get(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		}
		if (value instanceof String) {
			String text = ((String) value).trim();
			if (text.equalsIgnoreCase("true") || text.equals("1")) {
				return true;
			}
			// Other text, such as "yes", matches neither test and falls through to the default.
			if (text.equalsIgnoreCase("false") || text.equals("0")) {
				return false;
			}
		}
		return def;
	}

	private static Double getNumber(Context c, String key) {
		Object value = prefs(c).getAll().get(key);
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? 1d : 0d;
		}
		try {
			// A missing key gives null and a stored string set is not a String, so the trim or the
			// cast throws; the catch turns both into null, as it does for text that is not a
			// number.
			return Double.valueOf(((String) value).trim());
		} catch (RuntimeException e) {
			// missing (null) or not a number
			return null;
		}
	}

	public static Integer getInt(Context c, String key, Integer def) {
		Double value = getNumber(c, key);
		// intValue truncates, so "12.7" reads as 12.
		return value == null ? def : Integer.valueOf(value.intValue());
	}

	public static Float getFloat(Context c, String key, Float def) {
		Double value = getNumber(c, key);
		return value == null ? def : Float.valueOf(value.floatValue());
	}
}
