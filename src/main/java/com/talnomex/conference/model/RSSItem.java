/*
 * Holds the four strings of one feed item, unchanged after construction, as getRSSNews takes them
 * from an item's title, description, pubDate and link elements, each empty when absent.
 */
package com.talnomex.conference.model;

/** An item of the RSS feed. */
public class RSSItem {

	private String title;
	private String text;
	private String date;
	private String link;

	public RSSItem(String title, String text, String date, String link) {
		this.title = title;
		this.text = text;
		this.date = date;
		this.link = link;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public String getDate() {
		return date;
	}

	public String getLink() {
		return link;
	}
}
