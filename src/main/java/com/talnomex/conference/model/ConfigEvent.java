/*
 * Mutable bean for one event of the configuration, filled field by field through setters. String
 * fields start as empty strings and the four lists as empty ArrayLists, so a partly filled event
 * returns no null from them.
 */
package com.talnomex.conference.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** One event of the configuration: its settings, menu, place groups, pages and session categories. */
public class ConfigEvent {

	private int id;
	private String token = "";
	private String apiVersion = "";
	private String title = "";
	private String place = "";
	/**
	 * The only object field without a default; it stays null until setStartDate, so readers must
	 * check before using it.
	 */
	private Date startDate;
	private int color;
	private String menuTitle = "";
	private int iconTimestamp;
	private boolean usePin;
	private int eventType;
	private String twitterTag = "";
	private String facebookUrl = "";
	private String starpinUrl = "";
	private String twitterUrl = "";
	/**
	 * The four lists have no setters; they are filled by adding to the list a getter returns.
	 */
	private List<MenuElement> menuElements = new ArrayList<MenuElement>();
	/**
	 * Place groups reuse MenuElement, so each is only an id and a label.
	 */
	private List<MenuElement> placesGroups = new ArrayList<MenuElement>();
	private List<Page> pages = new ArrayList<Page>();
	private List<ColorCategory> categories = new ArrayList<ColorCategory>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public String getMenuTitle() {
		return menuTitle;
	}

	public void setMenuTitle(String menuTitle) {
		this.menuTitle = menuTitle;
	}

	public int getIconTimestamp() {
		return iconTimestamp;
	}

	public void setIconTimestamp(int iconTimestamp) {
		this.iconTimestamp = iconTimestamp;
	}

	public boolean isUsePin() {
		return usePin;
	}

	public void setUsePin(boolean usePin) {
		this.usePin = usePin;
	}

	public int getEventType() {
		return eventType;
	}

	public void setEventType(int eventType) {
		this.eventType = eventType;
	}

	public String getTwitterTag() {
		return twitterTag;
	}

	public void setTwitterTag(String twitterTag) {
		this.twitterTag = twitterTag;
	}

	public String getFacebookUrl() {
		return facebookUrl;
	}

	public void setFacebookUrl(String facebookUrl) {
		this.facebookUrl = facebookUrl;
	}

	public String getStarpinUrl() {
		return starpinUrl;
	}

	public void setStarpinUrl(String starpinUrl) {
		this.starpinUrl = starpinUrl;
	}

	public String getTwitterUrl() {
		return twitterUrl;
	}

	public void setTwitterUrl(String twitterUrl) {
		this.twitterUrl = twitterUrl;
	}

	/**
	 * Returns the live list rather than a copy, so a change made through it is seen by every
	 * holder of this event.
	 */
	public List<MenuElement> getMenuElements() {
		return menuElements;
	}

	public List<MenuElement> getPlacesGroups() {
		return placesGroups;
	}

	public List<Page> getPages() {
		return pages;
	}

	/**
	 * Categories keep the order in which they were added.
	 */
	public List<ColorCategory> getCategories() {
		return categories;
	}
}
