package com.talnomex.conference.model;

import java.io.Serializable;

/**
 * A file shown with a session (slides), opened by its url.
 */
public class SlideDeck implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String url;

	public SlideDeck(String name, String url) {
		this.name = name;
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}
}
