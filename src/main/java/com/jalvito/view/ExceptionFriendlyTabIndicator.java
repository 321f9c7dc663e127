/*
 * setViewPager must be called before notifyDataSetChanged or setCurrentItem, since both read
 * viewPager. notifyDataSetChanged rebuilds the tab TextViews from the adapter and reselects the
 * pager's current page. Selection runs both ways through setCurrentItem: a tab click moves the
 * pager, and the pager's onPageSelected comes back here to highlight and centre the matching tab
 * before the outside listener hears of it.
 */
package com.jalvito.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs for a ViewPager, one per page, showing the adapter's page titles. It becomes the pager's page
 * change listener and passes the events on to its own listener. A pager without an adapter gives no tabs
 * rather than an exception.
 */
public class ExceptionFriendlyTabIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

	private final LinearLayout tabs;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;

	public ExceptionFriendlyTabIndicator(Context context) {
		this(context, null);
	}

	public ExceptionFriendlyTabIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		tabs = new LinearLayout(context);
		addView(tabs, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(ViewPager view) {
		viewPager = view;
		// This takes the pager's single listener slot, so other code must register through
		// setOnPageChangeListener here or it would unhook the tabs.
		view.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	public void notifyDataSetChanged() {
		tabs.removeAllViews();
		PagerAdapter adapter = viewPager.getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < count; i++) {
			final int index = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(padding, 0, padding, 0);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentItem(index);
				}
			});
			tabs.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// Called after the rebuild so the fresh tabs get their highlight and scroll position.
		setCurrentItem(viewPager.getCurrentItem());
	}

	public void setCurrentItem(int item) {
		// Skipping the pager when it already shows the item keeps the onPageSelected callback from
		// setting it again.
		if (viewPager.getCurrentItem() != item) {
			viewPager.setCurrentItem(item);
		}
		for (int i = 0; i < tabs.getChildCount(); i++) {
			View tab = tabs.getChildAt(i);
			tab.setSelected(i == item);
			tab.setBackgroundColor(i == item ? 0x33000000 : 0);
		}
		// getChildAt gives null when item has no tab, as with no adapter; otherwise the tab is
		// centred: a 100px tab at left 500 in a 300px strip scrolls to 500 - (300 - 100) / 2 =
		// 400.
		View tab = tabs.getChildAt(item);
		if (tab != null) {
			smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		setCurrentItem(position);
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}
}
