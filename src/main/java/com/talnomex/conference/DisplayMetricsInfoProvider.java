/*
 * Keeps one shared instance, created on first getInstance call, that stores a screen height and a
 * screen width handed in through its two setters.
 */
package com.talnomex.conference;

/**
 * The screen size, as StartActivity measured it.
 */
public class DisplayMetricsInfoProvider {

	private static DisplayMetricsInfoProvider instance;
	private int screenHeight;
	private int screenWidth;

	public static DisplayMetricsInfoProvider getInstance() {
		if (instance == null) {
			instance = new DisplayMetricsInfoProvider();
		}
		return instance;
	}

	public void setScreenHeight(int height) {
		screenHeight = height;
	}

	public void setScreenWidth(int width) {
		screenWidth = width;
	}
}
