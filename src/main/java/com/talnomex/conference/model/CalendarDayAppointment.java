package com.talnomex.conference.model;

/** A meeting as one of its two people sees it: the other person, the place and the status. */
public class CalendarDayAppointment {

	private int id;
	private long meetingDate;
	private int personId;
	private String personName;
	private String personPosition;
	private String personCompany;
	private String place;
	private String placeAddress;
	private int placeId;
	private int customPlaceId;
	private String note;
	private String meetingStatus;

	public CalendarDayAppointment(int id, long meetingDate, int personId, String personName, String personPosition,
			String personCompany, String place, String placeAddress, int placeId, int customPlaceId, String note,
			String meetingStatus) {
		this.id = id;
		this.meetingDate = meetingDate;
		this.personId = personId;
		this.personName = personName;
		this.personPosition = personPosition;
		this.personCompany = personCompany;
		this.place = place;
		this.placeAddress = placeAddress;
		this.placeId = placeId;
		this.customPlaceId = customPlaceId;
		this.note = note;
		this.meetingStatus = meetingStatus;
	}

	public int getId() {
		return id;
	}

	/** In seconds. */
	public long getMeetingDate() {
		return meetingDate;
	}

	public int getPersonId() {
		return personId;
	}

	public String getPersonName() {
		return personName;
	}

	public String getPersonPosition() {
		return personPosition;
	}

	public String getPersonCompany() {
		return personCompany;
	}

	public String getPlace() {
		return place;
	}

	public String getPlaceAddress() {
		return placeAddress;
	}

	/** The event place, or 0 for a custom place. */
	public int getPlaceId() {
		return placeId;
	}

	public int getCustomPlaceId() {
		return customPlaceId;
	}

	public String getNote() {
		return note;
	}

	/** "pending" (sent by the user), "waiting" (an invitation to the user) or "accepted". */
	public String getMeetingStatus() {
		return meetingStatus;
	}
}
