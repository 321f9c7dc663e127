package com.jalvito.util;

import android.content.Context;
import android.text.format.DateUtils;

public class Calculation {

	public static float convertDpToPixel(float dp, Context context) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/** "5 minutes ago" and the like, for a moment the given number of seconds back. */
	public static String changeSecondsToDate(int seconds, Context context) {
		long now = System.currentTimeMillis();
		return DateUtils.getRelativeTimeSpanString(now - seconds * 1000L, now, DateUtils.MINUTE_IN_MILLIS).toString();
	}
}
