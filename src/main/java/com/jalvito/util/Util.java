package com.jalvito.util;

/**
 * Small app-wide flags.
 */
public class Util {

	/** Whether the xlarge layouts are in use, as StartActivity found out (kept across runs). */
	public static boolean isIfXlarge() {
		return PreferencesUtil.getBoolean("IF_XLARGE");
	}

	public static void setIfXlarge(boolean xlarge) {
		PreferencesUtil.putBoolean("IF_XLARGE", xlarge);
	}

	public static boolean isLogged() {
		return PreferencesUtil.getInt("USER_ID") >= 0;
	}
}
