/*
 * Mutable holder for a place's id, contact text and coordinates, filled field by field by
 * parsePlace for event info, places groups and calendar meeting places. Each text field starts as
 * an empty string and the coordinates as "0", so a place that was built but never filled returns
 * no null from its getters.
 */
package com.talnomex.conference.model;

import java.io.Serializable;

/**
 * A place of the event (venue, hotel, restaurant ...), or a custom place the user typed for an appointment.
 */
public class Place implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	/**
	 * Read from custom_id and custom by parsePlace; isCustomPlace tells a user-typed place from an
	 * event place, and customId is kept alongside id.
	 */
	private int customId;
	private boolean customPlace;
	private String name = "";
	private String address = "";
	private String url = "";
	private String email = "";
	private String phone = "";
	/**
	 * Coordinates are held as text and are not parsed here; the default "0" is the same value
	 * parsePlace uses when lat or lon is missing.
	 */
	private String lat = "0";
	private String lon = "0";

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getCustomId() {
		return customId;
	}

	public void setCustomId(int customId) {
		this.customId = customId;
	}

	public boolean isCustomPlace() {
		return customPlace;
	}

	public void setCustomPlace(boolean customPlace) {
		this.customPlace = customPlace;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLon() {
		return lon;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}
}
