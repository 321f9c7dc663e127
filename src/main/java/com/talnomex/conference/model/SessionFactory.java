/*
 * Splits a session list into per-day lists in start order without changing the caller's list, and
 * reads or sets a session's favourite flag.
 */
package com.talnomex.conference.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Helpers over the session list: grouping by day and the user's favourites.
 */
public class SessionFactory {

	/** Sessions sorted by start, one list per day. */
	public static List<List<Session>> getSortSession(List<Session> sessions) {
		// Sorting a copy leaves the caller's list in its own order.
		List<Session> sorted = new ArrayList<Session>(sessions);
		Collections.sort(sorted, new Comparator<Session>() {
			@Override
			public int compare(Session a, Session b) {
				// A session whose start date is null makes this comparison throw.
				return a.getStartDate().compareTo(b.getStartDate());
			}
		});
		List<List<Session>> days = new ArrayList<List<Session>>();
		Calendar last = null;
		for (Session s : sorted) {
			Calendar c = Calendar.getInstance();
			c.setTime(s.getStartDate());
			// A session opens a new day when its year or day of year differs from the first
			// session of the current day, in the device's time zone; the year check keeps Jan 1
			// apart from the same day number of another year. E.g. starts at 09:00, 14:00 and next
			// day 09:00 give two lists, of two and of one.
			if (last == null || c.get(Calendar.YEAR) != last.get(Calendar.YEAR)
					|| c.get(Calendar.DAY_OF_YEAR) != last.get(Calendar.DAY_OF_YEAR)) {
				days.add(new ArrayList<Session>());
				last = c;
			}
			days.get(days.size() - 1).add(s);
		}
		return days;
	}

	public static boolean isSessionFavourite(Session session) {
		return session.isFavourite();
	}

	public static void setSessionFavourite(Session session, boolean favourite) {
		session.setFavourite(favourite);
	}
}
