package com.talnomex.conference.model;

/**
 * A page of the event (its name in the menu, its body the address of the page to show).
 */
public class Page {

	private int id;
	private String name = "";
	private String body = "";

	public Page(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
}
