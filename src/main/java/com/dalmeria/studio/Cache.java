/*
 * Keeps values under string keys in one static map, each with an absolute expiry time and behind a
 * soft reference. put works out the expiry from the time-to-live; get returns the value only while
 * it has not expired and has not been collected, and removes the entry otherwise. Both are
 * synchronized, so threads can share it.
 */
package com.dalmeria.studio;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * An in-memory cache shared by the whole app (RemoteContent keeps its downloaded drawables here).
 * Values are held softly, so the system may drop them when memory runs low.
 */
public class Cache {

	private static final HashMap<String, Entry> sEntries = new HashMap<String, Entry>();

	private static class Entry {
		final SoftReference<Object> value;
		/**
		 * Absolute time in milliseconds; Long.MAX_VALUE means no expiry.
		 */
		final long expires;

		Entry(Object value, long expires) {
			this.value = new SoftReference<Object>(value);
			this.expires = expires;
		}
	}

	/**
	 * @return the value stored under key, or null when there is none, it expired or was dropped
	 */
	public static synchronized Object get(String key) {
		Entry entry = sEntries.get(key);

		if (entry == null)
			return null;

		Object value = entry.value.get();

		// Stale entries are removed only when read, never in the background.
		if (value == null || System.currentTimeMillis() > entry.expires) {
			sEntries.remove(key);
			return null;
		}

		return value;
	}

	/**
	 * @param ttl how long the value stays, in milliseconds; null keeps it for the app's lifetime
	 */
	public static synchronized void put(String key, Object value, Long ttl) {
		// E.g. a ttl of 60000 at time t expires at t + 60000; putting the same key again replaces
		// the entry.
		sEntries.put(key, new Entry(value, ttl == null ? Long.MAX_VALUE : System.currentTimeMillis() + ttl));
	}
}
