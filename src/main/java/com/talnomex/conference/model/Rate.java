package com.talnomex.conference.model;

import java.io.Serializable;

/** The user's rating of a session (id is the session's); 0 when not rated yet. */
public class Rate implements Serializable {

	private int id;
	private int rate;

	public Rate(int id, int rate) {
		this.id = id;
		this.rate = rate;
	}

	public int getId() {
		return id;
	}

	public int getRate() {
		return rate;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}
}
