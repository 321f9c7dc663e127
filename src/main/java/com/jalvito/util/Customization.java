package com.jalvito.util;

/**
 * What this build of the app is for (the client and its image hosts), and the look of the chosen
 * event, read back from the saved config.
 */
public class Customization {

	/** The client whose events the config lists. */
	public static final String CLIENT_ID = "1";
	/** A single-event build asks for its config by event token instead of by client id. */
	public static boolean oneEvent = false;
	public static int EVENT_ID = -1;

	private static final String IMAGES = "http://images.conference.example/";
	public static String STATIC_USER = IMAGES + "people/" + CLIENT_ID + "/";
	public static String STATIC_SPONSOR = IMAGES + "sponsor/" + CLIENT_ID + "/";
	public static String STATIC_ICON = IMAGES + "menuicon/" + CLIENT_ID + "/";
	public static String STATIC_CONTACT = IMAGES + "contact/" + CLIENT_ID + "/";
	public static String STATIC_NEWS = IMAGES + "news/" + CLIENT_ID + "/";

	private static String API_VERSION = "";
	private static String actionbarBackground;
	/** 0 for a dark event colour, 1 for a light one; set by ActionBarUtil.analizeColor. */
	static int themeType;

	public static String getEventToken() {
		return PreferencesUtil.getString("EVENT_TOKEN");
	}

	public static int getEVENT_TYPE() {
		return PreferencesUtil.getInt("EVENT_TYPE");
	}

	public static String getAPI_VERSION() {
		return API_VERSION;
	}

	public static void setAPI_VERSION(String version) {
		API_VERSION = version;
	}

	/** The event colour as "#RRGGBB" or "#AARRGGBB"; until Splash sets it, the saved COLOR. */
	public static String getActionbarBackground() {
		if (actionbarBackground == null) {
			return "#" + Integer.toHexString(PreferencesUtil.getInt("COLOR"));
		}
		return actionbarBackground;
	}

	public static void setActionbarBackground(String color) {
		actionbarBackground = color;
	}

	public static int getThemeType() {
		return themeType;
	}
}
