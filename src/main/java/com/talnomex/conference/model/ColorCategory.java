/*
 * Immutable value holding a session category's id, name and colour, set once through the
 * constructor and only read afterwards.
 */
package com.talnomex.conference.model;

/** A session category with its colour (ARGB). */
public class ColorCategory {

	private int id;
	private String name;
	private int color;

	public ColorCategory(int id, String name, int color) {
		this.id = id;
		this.name = name;
		this.color = color;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getColor() {
		return color;
	}
}
