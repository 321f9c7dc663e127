package com.talnomex.conference.model;

/** One slot of a user's day: free, or booked by a meeting (as the signed-in user sees it). */
public class CalendarDayInterval {

	private long start;
	private long end;
	private String status;
	private int meetingId;
	private String personName;
	private String place;

	/** start/end in seconds; status "free", "busy" (someone else's meeting), "pending", "waiting" or "accepted". */
	public CalendarDayInterval(long start, long end, String status, int meetingId, String personName, String place) {
		this.start = start;
		this.end = end;
		this.status = status;
		this.meetingId = meetingId;
		this.personName = personName;
		this.place = place;
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}

	public String getStatus() {
		return status;
	}

	/** The meeting in this slot, or 0 when free or not the user's. */
	public int getMeetingId() {
		return meetingId;
	}

	public String getPersonName() {
		return personName;
	}

	public String getPlace() {
		return place;
	}
}
