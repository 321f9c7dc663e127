package com.jalvito.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnomex.conference.App;

/**
 * The app's settings, kept in one SharedPreferences file. A missing int reads -1 (so USER_ID < 0
 * means signed out), a missing string "" and a missing boolean false.
 */
public class PreferencesUtil {

	private static SharedPreferences prefs() {
		return App.getContext().getSharedPreferences("conference", Context.MODE_PRIVATE);
	}

	public static int getInt(String key) {
		return prefs().getInt(key, -1);
	}

	public static String getString(String key) {
		return prefs().getString(key, "");
	}

	public static boolean getBoolean(String key) {
		return prefs().getBoolean(key, false);
	}

	public static void putInt(String key, int value) {
		prefs().edit().putInt(key, value).commit();
	}

	public static void putString(String key, String value) {
		prefs().edit().putString(key, value).commit();
	}

	public static void putBoolean(String key, boolean value) {
		prefs().edit().putBoolean(key, value).commit();
	}

	public static void remove(String key) {
		prefs().edit().remove(key).commit();
	}

	public static void clearPreferences() {
		prefs().edit().clear().commit();
	}
}
