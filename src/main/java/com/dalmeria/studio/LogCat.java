/*
 * Static logging helper that drops messages whose level is above a threshold read from the app's
 * manifest meta-data. Lower numbers are more severe, and a message prints when its level is at
 * most mDebugLevel. memory and size log heap use in readable units.
 */
package com.dalmeria.studio;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class LogCat {
	public final static int LEVEL_ASSERT = 0;
	public final static int LEVEL_ERROR = 1;
	public final static int LEVEL_WARNING = 2;
	public final static int LEVEL_INFO = 3;
	public final static int LEVEL_DEBUG = 4;
	public final static int LEVEL_VERBOSE = 5;
	public final static int LEVEL_ABSOLUTE = 6;
	/**
	 * While this is 0, only LEVEL_ASSERT passes isDebugValue, so verbose through error print
	 * nothing; init sets it from the manifest.
	 */
	public static int mDebugLevel;

	public static void init(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			// A missing key makes getInt return 0, the same as leaving the level unset.
			ApplicationInfo applicationInfo = packageManager
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			// Without any meta-data the debug level stays unchanged
			if (applicationInfo.metaData != null)
				mDebugLevel = applicationInfo.metaData
						.getInt("com.dalmeria.studio.debug");

		} catch (PackageManager.NameNotFoundException e) {
		}

	}

	public static void verbose(Object value) {
		print(value, LEVEL_VERBOSE);
	}

	public static void debug(Object value) {
		print(value, LEVEL_DEBUG);
	}

	public static void info(Object value) {
		print(value, LEVEL_INFO);
	}

	public static void warning(Object value) {
		print(value, LEVEL_WARNING);
	}

	public static void error(Object value) {
		print(value, LEVEL_ERROR);
	}

	private static void print(Object value, int level) {
		String str = "";
		if (value != null)
			str = value.toString();
		else
			str = " - NULL VALUE - ";

		// LEVEL_ABSOLUTE has no case below, so it prints nothing even when allowed.
		if (isDebugValue(level))
			switch (level) {
			case LEVEL_VERBOSE:
				Log.v("LogCat", str);
				break;
			case LEVEL_DEBUG:
				Log.d("LogCat", str);
				break;
			case LEVEL_INFO:
				Log.i("LogCat", str);
				break;
			case LEVEL_WARNING:
				Log.w("LogCat", str);
				break;
			case LEVEL_ERROR:
				Log.e("LogCat", str);
				break;
			// Assert messages go out at info priority.
			case LEVEL_ASSERT:
				Log.i("LogCat", str);
				break;
			}
	}

	public static boolean isDebugValue(int level) {
		return level <= mDebugLevel;
	}

	public static void memory() {
		try {
			Runtime info = Runtime.getRuntime();
			long freeSize = info.freeMemory();
			long totalSize = info.totalMemory();
			long usedSize = totalSize - freeSize;

			// Used memory is the current heap's total minus its free part.
			info(LogCat.size(usedSize) + " / " + LogCat.size(totalSize));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Divides by 1024 until the value is below 1024 and formats it with three decimals in the
	 * default locale; 1536 gives 1.500 Kb and 1024 gives 1.000 Kb, while 1024 Pb or more falls
	 * through to the ERROR string.
	 */
	public static String size(float amt) {
		String[] prefix = { "", "K", "M", "G", "T", "P" };

		for (String unit : prefix) {
			if (amt < 1024.0f)
				return String.format("%.3f", amt) + " " + unit + "b";

			amt /= 1024.0f;
		}

		return "ERROR: " + amt;
	}
}
