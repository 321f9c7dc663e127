/*
 * Immutable record of one event contact, set only through the constructor. The empty-string
 * defaults are always overwritten there, so a null argument is stored and returned as null.
 */
package com.talnomex.conference.model;

/**
 * A contact person of the event, shown on the contacts screen.
 */
public class Contact {

	private int id;
	private int timestamp;
	private String name = "";
	private String description = "";
	private String email = "";
	private String phone = "";

	public Contact(int id, int timestamp, String name, String description, String email, String phone) {
		this.id = id;
		this.timestamp = timestamp;
		this.name = name;
		this.description = description;
		this.email = email;
		this.phone = phone;
	}

	public int getId() {
		return id;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getEmail() {
		return email;
	}

	public String getPhone() {
		return phone;
	}
}
