package com.talnomex.util;

/**
 * Hears the scrolling of an ObservableScrollView.
 */
public interface ScrollViewListener {

	void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
}
