/*
 * Sends debug and error messages to the Android log under one tag.
 */
package com.jalvito.util;

import android.util.Log;

public class LogUtil {

	private static final String TAG = "conference";

	public static void logD(String msg) {
		Log.d(TAG, msg);
	}

	public static void logE(String msg) {
		Log.e(TAG, msg);
	}
}
