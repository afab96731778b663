/*
 * Chooses the language the app uses; it returns null, so the device's locale is always kept.
 */
package com.dalmeria.studio;

import android.content.Context;

/**
 * The language the app shows, when it overrides the device's (DalmeriaActivity.updateLocale).
 */
public class Polyglot {

	/**
	 * @return a language code such as "sr", or null to keep the device's locale. This app has no
	 *         language setting of its own, so it always follows the device.
	 */
	public static String getLocale(Context context) {
		return null;
	}
}
