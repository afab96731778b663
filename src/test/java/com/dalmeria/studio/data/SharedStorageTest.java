/*
 * Checks SharedStorage's static put, get and remove against the application's shared storage in a
 * single test. The steps build on each other: every read expects the value an earlier put or
 * remove left under that key.
 */
package com.dalmeria.studio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedStorageTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void readsTolerateAnotherStoredTypeAndMissingKeysGiveTheDefault() {
		// User.login stores the credits as text, updateCredits as a number; getCurrentCredits reads an int
		SharedStorage.put(mContext, "user_credits", "120");
		// A number stored as text is expected to read back through getInt, and a stored number
		// reads through getString as text; empty text gives the default 0.
		assertEquals(Integer.valueOf(120), SharedStorage.getInt(mContext, "user_credits", 0));
		SharedStorage.put(mContext, "user_credits", 80);
		assertEquals(Integer.valueOf(80), SharedStorage.getInt(mContext, "user_credits", 0));
		assertEquals("80", SharedStorage.getString(mContext, "user_credits", ""));
		SharedStorage.put(mContext, "user_credits", "");
		assertEquals(Integer.valueOf(0), SharedStorage.getInt(mContext, "user_credits", 0));

		// the first-sync flag: true until an import has run through
		assertTrue(SharedStorage.getBoolean(mContext, "sync_empty", true));
		SharedStorage.put(mContext, "sync_empty", false);
		assertFalse(SharedStorage.getBoolean(mContext, "sync_empty", true));

		// a null value (a missing "logout" flag) and remove leave the key unset
		SharedStorage.put(mContext, "doLogout", true);
		// Putting null removes the key, so the default false comes back, not the earlier true.
		SharedStorage.put(mContext, "doLogout", (Boolean) null);
		assertFalse(SharedStorage.getBoolean(mContext, "doLogout", false));
		// remove takes several keys at once; afterwards both reads fall back to the defaults they
		// are given.
		SharedStorage.remove(mContext, "user_credits", "sync_empty");
		assertEquals("none", SharedStorage.getString(mContext, "user_credits", "none"));
		assertTrue(SharedStorage.getBoolean(mContext, "sync_empty", true));
	}
}
