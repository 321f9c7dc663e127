package com.talnomex.conference.model;

/** A news item of the event: its text, its date and, when it has one, its image. */
public class News {

	private int id;
	private String content;
	private String date;
	private String imgUrl;
	private int timestamp;

	public News(int id, String content, String date, String imgUrl, int timestamp) {
		this.id = id;
		this.content = content;
		this.date = date;
		this.imgUrl = imgUrl;
		this.timestamp = timestamp;
	}

	public int getId() {
		return id;
	}

	public String getContent() {
		return content;
	}

	public String getDate() {
		return date;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	/** The image's timestamp; 0 when the item has no image. */
	public int getTimestamp() {
		return timestamp;
	}
}
