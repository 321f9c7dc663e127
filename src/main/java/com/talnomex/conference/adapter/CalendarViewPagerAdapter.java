/*
 * Feeds a fragment pager one CalendarDayFragment per day start, given in epoch seconds, and keeps
 * a map from position to fragment for the pages it currently holds. instantiateItem records each
 * page and destroyItem drops it. The two list helpers therefore reach a page's schedule list only
 * while that page is live, and do nothing for the others. Page titles and today's index are both
 * computed from the same seconds values.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.ListView;

import com.talnomex.conference.fragment.CalendarDayFragment;
import com.talnomex.marketingmix.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** A user's calendar (userId -1: the signed-in user's own): one CalendarDayFragment page per day of the event. */
public class CalendarViewPagerAdapter extends FragmentStatePagerAdapter {

	private int userId;
	private String userName;
	private List<Long> days = new ArrayList<Long>();
	/**
	 * Maps the positions of live pages to their fragments; it is filled in instantiateItem and
	 * emptied in destroyItem, so it holds only pages the pager currently keeps.
	 */
	private final SparseArray<Fragment> pages = new SparseArray<Fragment>();

	public CalendarViewPagerAdapter(FragmentManager fm, Context context, int userId, String userName) {
		super(fm);
		this.userId = userId;
		this.userName = userName;
	}

	public CalendarViewPagerAdapter(FragmentManager fm, Context context, int userId, String userName, List<Long> days) {
		this(fm, context, userId, userName);
		this.days = days;
	}

	/** The days, in seconds. */
	public void setData(List<Long> days) {
		this.days = days;
	}

	@Override
	public int getCount() {
		return days.size();
	}

	@Override
	public Fragment getItem(int position) {
		return new CalendarDayFragment(userId, userName, days.get(position));
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Seconds are multiplied by 1000 because Date takes milliseconds, and 1000L keeps the
		// product in long; the pattern gives weekday, day of month and month abbreviation in the
		// default locale.
		return new SimpleDateFormat("EEE, d MMM").format(new Date(days.get(position) * 1000L));
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Recording the page here rather than in getItem captures fragments the superclass
		// restores or reuses as well as new ones.
		Object f = super.instantiateItem(container, position);
		pages.put(position, (Fragment) f);
		return f;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		pages.remove(position);
	}

	/** Today's page, else the first. */
	public int getActualElement() {
		// Now and each day start are both in seconds, and a page matches when now lies in [start,
		// start + 86400); e.g. start 1000 matches now 50000 but not 87400, which falls to a later
		// day or to 0.
		long now = System.currentTimeMillis() / 1000;
		for (int i = 0; i < days.size(); i++)
			if (now >= days.get(i) && now < days.get(i) + 24 * 3600)
				return i;
		return 0;
	}

	/** Scrolls the page's list to the slot of now (start: without animation). */
	public void setActualListElement(int position, boolean start) {
		// Returns without scrolling when the page isn't live, its fragment has no view yet, or its
		// list has no adapter yet.
		ListView list = list(position);
		if (list == null || list.getAdapter() == null)
			return;
		// The cast requires the day fragment's list to use CalendarDayListAdapter, which supplies
		// the index of the current slot.
		int i = ((CalendarDayListAdapter) list.getAdapter()).getActualElement();
		if (start)
			list.setSelection(i);
		else
			list.smoothScrollToPosition(i);
	}

	/** Redraws the page's list. */
	public void refreshFav(int position) {
		ListView list = list(position);
		if (list != null && list.getAdapter() != null)
			((CalendarDayListAdapter) list.getAdapter()).notifyDataSetChanged();
	}

	private ListView list(int position) {
		Fragment f = pages.get(position);
		// Null when the position isn't in the map or its fragment currently has no view.
		return f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(R.id.schedule_list);
	}
}
