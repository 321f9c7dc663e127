/*
 * Lists one day's time slots of a user, as given by setItems, with their time range, a status line
 * and an optional place. getActualElement finds the slot containing the current time so a pager
 * can jump to it. A tap on a free slot starts CalendarAddAppointmentActivity with this adapter's
 * user and the slot start; a tap on a slot with a positive meeting id opens
 * CalendarAppointmentDetailsActivity.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnomex.conference.activity.CalendarAddAppointmentActivity;
import com.talnomex.conference.activity.CalendarAppointmentDetailsActivity;
import com.talnomex.conference.model.CalendarDayInterval;
import com.talnomex.marketingmix.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A day's slots of a user. A tap on a free slot proposes a meeting there (to that user, or to someone to
 * choose when it is the own calendar, userId -1); a tap on one of the user's meetings opens it.
 */
public class CalendarDayListAdapter extends BaseAdapter {

	private Context context;
	private int userId;
	private String userName;
	/**
	 * Replaced by setItems with the caller's list, which is then read directly.
	 */
	private List<CalendarDayInterval> items = new ArrayList<CalendarDayInterval>();
	private DateFormat time;
	/** In MainActivity's two-pane layout; the meeting screens open as activities either way. */
	public boolean xlarge = false;

	public CalendarDayListAdapter(Context context, int userId, String userName) {
		this.context = context;
		this.userId = userId;
		this.userName = userName;
		// Follows the device's 12 or 24 hour setting for the slot times.
		time = android.text.format.DateFormat.getTimeFormat(context);
	}

	public void setItems(List<CalendarDayInterval> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	/** The slot of now, else the first. */
	public int getActualElement() {
		// Slot times are seconds, start inclusive and end exclusive: with slots 9:00–10:00 and
		// 10:00–11:00, exactly 10:00 picks the second. If no slot contains now, or the list is
		// empty, 0 is returned.
		long now = System.currentTimeMillis() / 1000;
		for (int i = 0; i < items.size(); i++)
			if (now >= items.get(i).getStart() && now < items.get(i).getEnd())
				return i;
		return 0;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		if (view == null)
			view = LayoutInflater.from(context).inflate(R.layout.element_calendar_day_row, parent, false);
		final CalendarDayInterval i = items.get(position);
		((TextView) view.findViewById(R.id.calendar_row_time)).setText(time.format(new Date(i.getStart() * 1000L)) + " - "
				+ time.format(new Date(i.getEnd() * 1000L)));
		String s = i.getStatus();
		// Any status other than free, pending, waiting or accepted shows as busy; the person name
		// fills the chosen string's format argument.
		int title = "free".equals(s) ? R.string.calendar_free : "pending".equals(s) ? R.string.calendar_pending
				: "waiting".equals(s) ? R.string.calendar_waiting : "accepted".equals(s) ? R.string.calendar_accepted : R.string.calendar_busy;
		((TextView) view.findViewById(R.id.calendar_row_title)).setText(context.getString(title, i.getPersonName()));
		TextView place = (TextView) view.findViewById(R.id.calendar_row_place);
		place.setText(i.getPlace());
		// An empty or null place hides its line rather than leaving a blank row.
		place.setVisibility(TextUtils.isEmpty(i.getPlace()) ? View.GONE : View.VISIBLE);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The status is read at tap time; a slot that is neither free nor has a positive
				// meeting id ignores the tap.
				if ("free".equals(i.getStatus()))
					context.startActivity(new Intent(context, CalendarAddAppointmentActivity.class).putExtra("user_id", userId)
							.putExtra("user_name", userName).putExtra("meeting_time", i.getStart()));
				else if (i.getMeetingId() > 0)
					context.startActivity(new Intent(context, CalendarAppointmentDetailsActivity.class).putExtra("appointment_id",
							i.getMeetingId()));
			}
		});
		return view;
	}
}
