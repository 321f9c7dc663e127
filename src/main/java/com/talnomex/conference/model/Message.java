/*
 * Mutable bean filled through setters with no defaults, so message and when stay null and id stays
 * 0 until they are set.
 */
package com.talnomex.conference.model;

import java.util.Date;

/** One private message of a conversation; toMe when the partner sent it. */
public class Message {

	private int id;
	private String message;
	private boolean toMe;
	private Date when;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isToMe() {
		return toMe;
	}

	public void setToMe(boolean toMe) {
		this.toMe = toMe;
	}

	public Date getWhen() {
		return when;
	}

	public void setWhen(Date when) {
		this.when = when;
	}
}
