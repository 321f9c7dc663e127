package com.talnomex.conference.model;

/** The message of an error reply, shown to the user. */
public class ConnectionError {

	private String message;

	public ConnectionError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
