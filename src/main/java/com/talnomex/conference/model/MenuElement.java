package com.talnomex.conference.model;

/** An entry of an event's menu, or a place group: an id and its label. */
public class MenuElement {

	private int id;
	private String name;

	public MenuElement(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
