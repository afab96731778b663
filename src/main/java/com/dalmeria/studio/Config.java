/*
 * Reads settings from string resources, trims them and converts them to boolean or int.
 */
package com.dalmeria.studio;

import android.content.Context;

/**
 * Reads the app's settings, kept as string resources named "__..." (__host, __https, __landscape,
 * __tablet, ...), so that resource qualifiers can give them per-device values.
 */
public class Config {

	public static String getString(int resId, Context context) {
		return context.getString(resId).trim();
	}

	public static boolean getBool(int resId, Context context) {
		// Only "true", in any letter case, gives true; any other text gives false.
		return Boolean.parseBoolean(getString(resId, context));
	}

	public static int getInt(int resId, Context context) {
		// A value that is not a whole number throws NumberFormatException.
		return Integer.parseInt(getString(resId, context));
	}
}
