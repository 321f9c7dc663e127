/*
 * Mutable holder for one scheduled session, filled by getSessionList and grouped by
 * SessionFactory. Text fields start as empty strings so readers need no null check, while both
 * dates start as null. speakersIds and slideDecks are created once and handed out as the live
 * lists, so callers add to them directly; there are no setters for them.
 */
package com.talnomex.conference.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One session of the schedule. The speakers are ids of App.getPersonMap().
 */
public class Session {

	private int id;
	private String title = "";
	private String subtitle = "";
	private String address = "";
	private String info = "";
	private String www = "";
	/**
	 * -1 marks a session without a category; getSessionList keeps -1 when the reply has no
	 * category_id.
	 */
	private int categoryId = -1;
	/**
	 * Must be set before getSortSession, which compares the start dates of all the sessions it is
	 * given.
	 */
	private Date startDate;
	/**
	 * Stays null when the reply's end is 0 or missing, so readers must check it.
	 */
	private Date endDate;
	private List<Integer> speakersIds = new ArrayList<Integer>();
	private boolean inFeedback;
	/**
	 * The count taken from the reply's questions member, 0 when absent.
	 */
	private int questions;
	private boolean favourite;
	private boolean poll;
	private ArrayList<SlideDeck> slideDecks = new ArrayList<SlideDeck>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getWww() {
		return www;
	}

	public void setWww(String www) {
		this.www = www;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public List<Integer> getSpeakersIds() {
		return speakersIds;
	}

	public boolean isInFeedback() {
		return inFeedback;
	}

	public void setInFeedback(boolean inFeedback) {
		this.inFeedback = inFeedback;
	}

	public int getQuestions() {
		return questions;
	}

	public void setQuestions(int questions) {
		this.questions = questions;
	}

	public boolean isFavourite() {
		return favourite;
	}

	public void setFavourite(boolean favourite) {
		this.favourite = favourite;
	}

	public boolean hasPoll() {
		return poll;
	}

	public void setPoll(boolean poll) {
		this.poll = poll;
	}

	public ArrayList<SlideDeck> getSlideDecks() {
		return slideDecks;
	}
}
