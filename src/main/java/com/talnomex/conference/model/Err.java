package com.talnomex.conference.model;

/** The code of an error reply (3: the user's token is no longer valid). */
public class Err {

	private int code;

	public Err(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
