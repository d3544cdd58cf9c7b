/*
 * Reads and writes single values in the application's default shared preferences, looking them up
 * anew from the context on every call. Each put opens its own editor and ends with apply(), which
 * updates the in-memory values at once and writes to disk in the background, so a get right after
 * a put already sees the new value.
 */
package com.dalmeria.studio;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static access to the application's default shared preferences.
 */
public class SharedStorage {

	public static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void put(Context context, String key, Boolean value) {
		getPreferences(context).edit().putBoolean(key, value).apply();
	}

	public static void put(Context context, String key, Integer value) {
		getPreferences(context).edit().putInt(key, value).apply();
	}

	public static void put(Context context, String key, Float value) {
		getPreferences(context).edit().putFloat(key, value).apply();
	}

	public static void put(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).apply();
	}

	/**
	 * The boxed default is unboxed for the platform call, so a null default throws
	 * NullPointerException. The same holds for getInt and getFloat.
	 */
	public static Boolean getBoolean(Context context, String key, Boolean defaultValue) {
		return getPreferences(context).getBoolean(key, defaultValue);
	}

	public static Integer getInt(Context context, String key, Integer defaultValue) {
		return getPreferences(context).getInt(key, defaultValue);
	}

	public static Float getFloat(Context context, String key, Float defaultValue) {
		return getPreferences(context).getFloat(key, defaultValue);
	}

	public static String getString(Context context, String key, String defaultValue) {
		return getPreferences(context).getString(key, defaultValue);
	}

	public static void remove(Context context, String... keys) {
		// All keys go through one editor and one apply(); with no keys nothing changes.
		SharedPreferences.Editor editor = getPreferences(context).edit();
		for (String key : keys) editor.remove(key);
		editor.apply();
	}
}
