/*
 * Static helpers shared across the app: network type detection, date and time, device identifiers,
 * screen measurements, hashing, string and stream utilities, named timers and a distance formula.
 * Network state and date each have a debug override held in a static field. When set, the override
 * replaces the real reading for every caller until it is cleared. init must run before the density
 * conversions, because they use mDensity, which stays 0 until then. isTablet keeps its first
 * answer for the life of the process.
 */
package com.dalmeria.studio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.dalmeria.studio.data.Record;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final public class Global {
	
	/**
	 * NONE is 0 and the connected types are 1 and 2, which hasNetworkConnection tests with >= 1.
	 */
	public static final int NETWORK_ERROR = 99;
	public static final int NETWORK_NONE = 0;
	public static final int NETWORK_MOBILE = 1;
	public static final int NETWORK_WIFI = 2;
	
	/**
	 * Minimum screen diagonal, in inches, at which isTablet reports a tablet.
	 */
	public static final float TABLET_MIN_DIAMETER = 5.7f;
	
	/**
	 * Null in either debug field means the real reading is used.
	 */
	private static String debugDateAndTime = null;
	private static Integer debugNetworkConnection = null;
	
	public static float mDensity;
	public static Boolean mIsTablet = null;
	
	/**
	 * Start times in milliseconds keyed by timer name; starting a name twice keeps only the later
	 * time.
	 */
	private static Record activeTimers = new Record();
	
	/**
	 * Caches display density; getDensity, getDpFromPx and getPxFromDp all read this value.
	 */
	public static void init(Context context) {

		mDensity = context.getResources().getDisplayMetrics().density;

	}
	
	public static final int getMemoryClass(Context context) {
		return ((ActivityManager)context.getSystemService( Context.ACTIVITY_SERVICE)).getMemoryClass();
	}
	
	public static boolean hasNetworkConnection(Context context) {
		
		return (getNetworkConnection(context) >= 1);
		
	}
	
	@SuppressLint("NewApi")
	public static Integer getNetworkConnection(Context context) {
		
		// For testing purpouses
		if(debugNetworkConnection != null) {
			
			// With an override set, the system is never asked.
			Log.w("Global", "Network connection read from debug value!");
			
			return debugNetworkConnection;
			
		}

		if(context != null)
			try {

				ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

				NetworkInfo[] info = connectivityManager.getAllNetworkInfo();

				// Returns on the first connected WIFI or MOBILE entry in the system's order; no
				// connected entry gives NONE, and a null context or an exception gives ERROR.
				for(NetworkInfo networkInfo : info) {

					if(networkInfo.getTypeName().equalsIgnoreCase("WIFI") && networkInfo.isConnected())
						return Global.NETWORK_WIFI;
					
					if(networkInfo.getTypeName().equalsIgnoreCase("MOBILE") && networkInfo.isConnected())
						return Global.NETWORK_MOBILE;

				}

				return Global.NETWORK_NONE;

			} catch(Exception e) {

				e.printStackTrace();

			}

		return Global.NETWORK_ERROR;

	}
	
	public static Boolean isLandscape(Context context) {

		final int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

		// Only rotation from the natural orientation is checked: 90 and 270 return true, 0 and 180
		// return false.
		if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
			return false;

		return true;

	}
	
	public static String getDateAndTime() {
		
		if(debugDateAndTime != null) {
			
			Log.w("Global", "Date and time read from debug value!");
			
			return debugDateAndTime;
			
		} 
		
		// HH is the 24-hour clock, and the US locale keeps the digits ASCII.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime());
		
	}
	
	public static String validURL(String url) {
    	
    	if(url == null || url.trim().length() <= 2 || url.equals("null"))
    		return "";
    	
    	else if(Global.match("^(s?ftp|https?)://", url, 0) == null)
    		url = "http://" + url.trim();
    	
    	// Newlines are removed after trimming, so a value pasted across lines becomes one line.
    	return url.trim().replaceAll("\n", "");
    	
    }
	
	public static String getDeviceKey(Activity activity) {
		
		TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		
		return telephonyManager.getDeviceId();
		
	}
	
	public static float getDensity() {
		
		return mDensity;
		
	}
	
	// Builds a device identifier from the Android id, the device id and the SIM serial number
	public static String getUUID(Context context) {
		
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		final String tmDevice, tmSerial; 
		tmDevice = "" + (tm.getDeviceId() == null ? "" : tm.getDeviceId());
		tmSerial = "" + (tm.getSimSerialNumber() == null ? "" : tm.getSimSerialNumber());

		final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		// Null ids were replaced by empty strings above, so hashCode is never called on null; the
		// Android id hash fills the high 64 bits.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
		
		return deviceUuid.toString();

	}
	
	/**
	 * Null clears the override; either way a warning is logged.
	 */
	public static void setDebugNetworkConnection(Integer networkConnection) {

		if(networkConnection != null)
			Log.w("Global", "Network connection set to custom value!");
		else
			Log.w("Global", "Network connection reverted to real values.");
		
		debugNetworkConnection = networkConnection;
		
	}
	
	public static void setDebugDateAndTime(String dateAndTime) {
		
		Log.w("Global", "Date and time set to custom value!");
		
		debugDateAndTime = dateAndTime;
		
	}
	
	/**
	 * Returns the whole timer record, not just the new entry.
	 */
	public static Record startTimer(String name) {
		
		activeTimers.put(name, System.currentTimeMillis());
		
		return activeTimers;
		
	}
	
	public static long endTimer(String name) {
		
		// An unknown name logs and returns -1; otherwise the elapsed milliseconds are logged in
		// seconds (1500 becomes 1.5 s) and the entry is removed, so the same name cannot be ended
		// twice without a new start.
		if(!activeTimers.containsKey(name)) {
			
			Log.e("Timer", "Timer with name " + name + " not found in active timers.");
			
			return -1;
			
		} else {
			
			long time = System.currentTimeMillis() - activeTimers.getLong(name);
			
			LogCat.info("T " + name + ": " + time * 1.0 / 1000 + " s");
			
			activeTimers.remove(name);
			
			return time;
			
		}
		
	}
	
	public static String md5(String text) {
		
		try {
			
			// Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
           
            digest.reset();
            // getBytes uses the platform default charset, so non-ASCII text hashes by that
            // encoding.
            digest.update(text.getBytes());
           
            byte[] messageDigest = digest.digest();
           
            int len = messageDigest.length;
            
            // Two lowercase hex characters per byte, high nibble first: a 16-byte digest gives 32
            // characters, and byte 0x3F gives "3f".
            StringBuilder hex = new StringBuilder(len << 1);
            
            // Create Hex String
            for(int i = 0; i < len; i++) {
            	
            	hex.append(Character.forDigit((messageDigest[i] & 0xF0) >> 4, 16));
            	hex.append(Character.forDigit(messageDigest[i] & 0x0F, 16));
            	
            }
            
            return hex.toString();
	        
		} catch(NoSuchAlgorithmException e) {
			
			e.printStackTrace();
			
		}
		
		// Reached only when MD5 is unavailable.
		return null;
		
	}
	
	public static boolean isTablet(Context context) {
		
		// The first result is cached, so a later configuration change does not alter the answer.
		if(mIsTablet != null)
			return mIsTablet;
		
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

	    // For example, 1280 by 800 pixels at 160 dpi is 8 by 5 inches, a diagonal of about 9.43,
	    // so the device counts as a tablet.
	    float yInches = (float) metrics.heightPixels / metrics.densityDpi;
	    float xInches = (float) metrics.widthPixels / metrics.densityDpi;

	    double diagonalInches = Math.sqrt( yInches * yInches + xInches * xInches);
	    
	    mIsTablet = (diagonalInches >= TABLET_MIN_DIAMETER);
	    
	    return mIsTablet;
		
	}
	
	/**
	 * Returns group 0, the whole match, followed by each capture group of the first match only; a
	 * group that did not take part is a null entry, and no match returns null.
	 */
	public static ArrayList<String> match(String pattern, String text, int flags) {

		Pattern compiledPattern = Pattern.compile(pattern, flags);
		Matcher compiledMatcher = compiledPattern.matcher(text);

		if(compiledMatcher.find()) {

			ArrayList<String> result = new ArrayList<String>();

			for(int i = 0; i <= compiledMatcher.groupCount(); i++)
				result.add(compiledMatcher.group(i));

			return result;

		} else
			return null;

	}
	
	public static int getDpFromPx(int px) {
		
		// The cast truncates, so 3 px at density 2.0 gives 1 dp.
		return (int) (px / mDensity);
		
	}
	
	public static int getPxFromDp(int dp) {

		return (int) (dp * mDensity);

	}
	
	/**
	 * Empty elements before the last are skipped together with their delimiter, but the last is
	 * always appended: {"a","","b"} gives "a,b" and {"a",""} gives "a,".
	 */
	public static String join(String delimiter, String values[]) {
		
		if(values.length == 0)
			return "";
		
		int i;
		
		StringBuilder output = new StringBuilder();

		for(i = 0; i < values.length - 1; i++) {
			
			if(values[i].length() > 0)
				output.append(values[i] + delimiter);
			
		}

		output.append(values[i]);

		return output.toString();

	}

	public static void sendEmail(Context context, String email, String message) {

		// The subject carries the package name, and the chooser lets the user pick the sending
		// app.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, message);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
		intent.putExtra(Intent.EXTRA_SUBJECT, "Debug: " + context.getPackageName());

		context.startActivity(Intent.createChooser(intent, "Send debug message"));

	}

	// False when reading or writing failed, so the copy may be incomplete.
	public static boolean copyStream(InputStream input, OutputStream output) {

		try {

			// Copies in 1 KB chunks until read returns -1; neither stream is closed here, so the
			// caller owns both.
			int size = 1024, n;

			byte[] buffer = new byte[size];

			while((n = input.read(buffer, 0, size)) != -1)
				output.write(buffer, 0, n);

		} catch(Exception e) { return false; }

		return true;

	}

	public static void noSleep(Activity activity) {

		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}

	private static double deg2rad(double deg) {

		return (deg * (Math.PI / 180));

	}

	public static double getDistanceFromLatLonInMeter(double lat1, double lon1, double lat2, double lon2) {

		// Haversine formula with the radius in kilometres; the result is converted to metres on
		// return.
		final double R = 6371; // Radius of the earth in km

		double dLat = deg2rad(lat2 - lat1);
		double dLon = deg2rad(lon2 - lon1);

		double a =	Math.sin(dLat / 2) * Math.sin(dLat / 2) +
					Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) *
					Math.sin(dLon / 2) * Math.sin(dLon / 2);

		// One degree of latitude apart on the same meridian gives about 111195 m.
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

		return (R * c) * 1000;

	}
	
	public static boolean isTelephonyEnabled(Context context) {
	    
	    return (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
	    
	  }
	
	@SuppressLint("NewApi")
	public static String getAvaliableInternalStorage() {

		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());

		// Available bytes are converted to megabytes.
		@SuppressWarnings("deprecation")
		double avail = (double) stat.getAvailableBlocks() * stat.getBlockSize() / (1024 * 1024);
		
		// Strictly more than 1024 MB switches to GB, so exactly 1024 MB reads "1024.0MB" and 2048
		// MB reads "2.0GB".
		if(avail / 1024 > 1)
			return (avail / 1024) + "GB";
		else
			return avail + "MB";

	}
	
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Doubles the power-of-two factor while both halved sides still exceed the request: a 4000
        // by 3000 image asked for 1000 by 750 goes 1 to 2, then stops because 1500 / 2 is not
        // above 750.
        if(height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
                inSampleSize *= 2;
        }

        return inSampleSize;
	}
	
	public static boolean isGooglePlayServicesAvailable(Context context) {
		
		return false;

	}

}
