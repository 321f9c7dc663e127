// Stands in for the SlidingMenu library (com.slidingmenu.lib.SlidingMenu), not served: a ViewGroup that holds a
// menu view behind the content and slides the content aside to show it (no animation, no shadow).
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SlidingMenu extends ViewGroup {

	public static final int SLIDING_WINDOW = 0;
	public static final int SLIDING_CONTENT = 1;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;
	public static final int LEFT = 0;

	private View menu;
	private View content;
	private boolean showing;
	private boolean dragging;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private final int behindOffset;
	private int offset;
	private float downX;
	private final int slop;
	private final int margin;

	public SlidingMenu(Context context) {
		super(context);
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
		margin = (int) (48 * getResources().getDisplayMetrics().density);
		// the width of content that stays in view while the menu shows
		behindOffset = (int) (60 * getResources().getDisplayMetrics().density);
	}

	public void attachToActivity(Activity activity, int slideStyle) {
		// Any style but SLIDING_WINDOW takes the content frame here, and a second attach is not
		// refused; the library throws in both cases.
		ViewGroup parent = slideStyle == SLIDING_WINDOW ? (ViewGroup) activity.getWindow().getDecorView()
				: (ViewGroup) activity.findViewById(android.R.id.content);
		View child = parent.getChildAt(0);
		parent.removeView(child);
		parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setContent(child);
	}

	public void setMenu(View view) {
		removeView(menu);
		menu = view;
		menu.setVisibility(showing ? VISIBLE : INVISIBLE);
		addView(menu, 0);
	}

	private void setContent(View view) {
		removeView(content);
		content = view;
		addView(content);
	}

	/** Only LEFT (the menu on the left) is held. */
	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public int getTouchModeAbove() {
		return touchModeAbove;
	}

	public boolean isMenuShowing() {
		return showing;
	}

	public void showMenu() {
		slide(true);
	}

	public void showContent() {
		slide(false);
	}

	public void toggle() {
		slide(!showing);
	}

	private void slide(boolean show) {
		showing = show;
		dragging = false;
		offset = show ? menuWidth() : 0;
		if (menu != null) {
			menu.setVisibility(show ? VISIBLE : INVISIBLE);
		}
		requestLayout();
	}

	private int menuWidth() {
		return Math.max(0, getWidth() - behindOffset);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(w, h);
		int hSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
		if (menu != null) {
			menu.measure(MeasureSpec.makeMeasureSpec(Math.max(0, w - behindOffset), MeasureSpec.EXACTLY), hSpec);
		}
		if (content != null) {
			content.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), hSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (!dragging) {
			offset = showing ? menuWidth() : 0;
		}
		if (menu != null) {
			menu.layout(0, 0, menu.getMeasuredWidth(), b - t);
		}
		if (content != null) {
			content.layout(offset, 0, offset + r - l, b - t);
		}
	}

	// A drag starts on a rightward move from the allowed edge (menu closed) or any move over the content (menu open).
	private boolean startDrag(MotionEvent ev) {
		float dx = ev.getX() - downX;
		boolean allowed = showing ? downX >= offset
				: touchModeAbove == TOUCHMODE_FULLSCREEN || touchModeAbove == TOUCHMODE_MARGIN && downX < margin;
		if (!dragging && allowed && (showing ? Math.abs(dx) : dx) > slop) {
			dragging = true;
			menu.setVisibility(VISIBLE);
		}
		return dragging;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (menu == null || content == null) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			dragging = false;
			return showing && downX >= offset;
		case MotionEvent.ACTION_MOVE:
			return startDrag(ev);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (menu == null || content == null) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (startDrag(ev)) {
				offset = (int) Math.max(0, Math.min(menuWidth(), (showing ? menuWidth() : 0) + ev.getX() - downX));
				requestLayout();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			slide(dragging ? offset > menuWidth() / 2 : showing && downX < offset);
			return true;
		}
		return true;
	}
}
