package com.jalvito.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Small app-wide flags, and the registration of the push banner's receivers.
 */
public class Util {

	/** The signature permission a DISPLAY_MESSAGE sender must hold: only this app holds it. */
	public static final String MESSAGE_PERMISSION = "com.talnomex.marketingmix.permission.DISPLAY_MESSAGE";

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

	/**
	 * Registers a push-banner receiver that only this app's broadcasts reach: the permission keeps
	 * other apps out on every version, and from API 33, which knows the flag, so does
	 * RECEIVER_NOT_EXPORTED.
	 */
	public static void registerMessageReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			context.registerReceiver(receiver, filter, MESSAGE_PERMISSION, null, Context.RECEIVER_NOT_EXPORTED);
		else
			context.registerReceiver(receiver, filter, MESSAGE_PERMISSION, null);
	}
}
