/*
 * Keeps the signed-in user's session and profile in SharedStorage under the key constants below,
 * and reads them back with the given empty-string, zero or true defaults. login writes the profile
 * fields, while logout removes only token, email and credits. Both then cast the context to
 * AppActivity and report the new state, so the context must be an AppActivity. Logged-in status
 * depends only on a non-empty stored token. Credits are refreshed on their own through
 * updateFromAPI or updateCredits.
 */
package air.Novinarnica;

import android.content.Context;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.SharedStorage;

public class User {
	// keys
	public static final String USER_TOKEN         = "user_token";
	public static final String USER_EMAIL         = "user_email";
	public static final String USER_CREDITS       = "user_credits";
	public static final String USER_NOTIFICATIONS = "user_notifications";
	public static final String USER_FIRST_NAME    = "user_first_name";
	public static final String USER_LAST_NAME     = "user_last_name";
	public static final String USER_SEX           = "user_sex";
	public static final String USER_BIRTH_YEAR    = "user_birthYear";
	public static final String USER_COUNTRY       = "user_country";
	public static final String USER_CITY          = "user_city";
	public static final String USER_NEWSPAPERS    = "user_newspapers";
	public static final String USER_BOOKS         = "user_books";
	public static final String USER_NEWSPAPERS_SIZE = "user_newspapers_size";
	public static final String USER_BOOKS_SIZE      = "user_book_size";

	public static final String INSTRUCTIONS_SHOWN_TO = "instructions_shown_to";

	// getters/setters
	public static Boolean isLoggedIn(Context context) {
		// A missing token reads as "", so a user who never logged in, or has logged out, counts as
		// logged out.
		return !SharedStorage.getString(context, User.USER_TOKEN, "").equals("");
	}

	public static String getToken(Context context) {
		return SharedStorage.getString(context, User.USER_TOKEN, "");
	}

	public static String getEmail(Context context) {
		return SharedStorage.getString(context, User.USER_EMAIL, "");
	}

	/**
	 * login stores credits as a String, but updateCredits and updateFromAPI store an int. Any
	 * exception while reading the value gives 0.
	 */
	public static int getCurrentCredits(Context context) {
		try {
			return SharedStorage.getInt(context, User.USER_CREDITS, 0);
		} catch(Exception e) {
			return 0;
		}
	}

	public static String getLastName(Context context) {
		return SharedStorage.getString(context, User.USER_LAST_NAME, "");
	}

	/**
	 * Reads the value stored under the birth-year key.
	 */
	public static String getBirthDay(Context context) {
		return SharedStorage.getString(context, User.USER_BIRTH_YEAR, "");
	}

	public static String getFirstName(Context context) {
		return SharedStorage.getString(context, User.USER_FIRST_NAME, "");
	}

	public static void setNewspapersSize(Context context, int size) {
		SharedStorage.put(context, User.USER_NEWSPAPERS_SIZE, size);
	}

	public static void setBooksSize(Context context, int size) {
		SharedStorage.put(context, User.USER_BOOKS_SIZE, size);
	}

	public static int getNewsPapersSize(Context context) {
		return SharedStorage.getInt(context, User.USER_NEWSPAPERS_SIZE, 0);
	}

	public static int getBooksSize(Context context) {
		return SharedStorage.getInt(context, User.USER_BOOKS_SIZE, 0);
	}

	public static void allowNotifications(Context context, boolean user_notifications) {
		SharedStorage.put(context, USER_NOTIFICATIONS, user_notifications);
	}

	public static boolean allowsNotifications(Context context) {
		// Notifications count as allowed until the user turns them off.
		return SharedStorage.getBoolean(context, USER_NOTIFICATIONS, true);
	}

	// core
	public static void login(Context context, String token, String email, String credits,
	                         String firstName, String lastName,  String gender, String birthYear,
	                         String country, String city) {
		// Nine values are written before the state change is reported, so listeners of
		// userLoginStateChanged already see the new profile.
		SharedStorage.put(context, User.USER_TOKEN, token);
		SharedStorage.put(context, User.USER_EMAIL, email);
		SharedStorage.put(context, User.USER_CREDITS, credits);
		SharedStorage.put(context, User.USER_FIRST_NAME, firstName);
		SharedStorage.put(context, User.USER_LAST_NAME, lastName);
		SharedStorage.put(context, User.USER_SEX, gender);
		SharedStorage.put(context, User.USER_BIRTH_YEAR, birthYear);
		SharedStorage.put(context, User.USER_COUNTRY, country);
		SharedStorage.put(context, User.USER_CITY, city);

		((AppActivity)context).userLoginStateChanged(true);
	}

	/**
	 * Logout the underlying environment which extends the AppActivity
	 * @param context the AppActivity (this will be implicitly cast)
	 */
	public static void logout(Context context) {
		// remove values
		SharedStorage.remove(context, USER_TOKEN, USER_EMAIL, USER_CREDITS);

		// notify
		((AppActivity)context).userLoginStateChanged(false);
	}

	public static void updateFromAPI(Context context, Record data) {
		// Only the "credits" field of the response is used, and it is stored as an int.
		SharedStorage.put(context, User.USER_CREDITS, data.getInt("credits"));
	}

	public static void updateCredits(Context context, int credits) {
		SharedStorage.put(context, User.USER_CREDITS, credits);
	}
}
