package com.ralnevan.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random UUID made on first use and kept in SharedPreferences, so it stays the same for the
 * install.
 */
public class UuidProvider {

	private static final String PREFS_NAME = "com.ralnevan.android.uuid";
	private static final String UUID_KEY = "uuid";

	private static UuidProvider instance = null;

	private UuidProvider() {
	}

	public static synchronized UuidProvider getInstance() {
		if (instance == null) {
			instance = new UuidProvider();
		}
		return instance;
	}

	public synchronized String getUuid(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String uuid = prefs.getString(UUID_KEY, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			prefs.edit().putString(UUID_KEY, uuid).commit();
		}
		return uuid;
	}
}
