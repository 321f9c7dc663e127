package com.talnomex.conference.model;

/** One message of a forum topic, with its author and its age in seconds. */
public class ForumMessage {

	private int id;
	private String message;
	private Person author;
	private long secondsAgo;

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

	public Person getAuthor() {
		return author;
	}

	public void setAuthor(Person author) {
		this.author = author;
	}

	public long getSecondsAgo() {
		return secondsAgo;
	}

	public void setSecondsAgo(long secondsAgo) {
		this.secondsAgo = secondsAgo;
	}
}
