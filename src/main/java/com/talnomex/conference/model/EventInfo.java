/*
 * Mutable holder of one category's event information. Only title and details have setters; the
 * lists are filled by adding to the live lists the getters return. Every field starts non-null, as
 * an empty string or an empty list.
 */
package com.talnomex.conference.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The event information of one category: about text, contacts, places, speakers and sponsors.
 */
public class EventInfo {

	private String title = "";
	private String details = "";
	private List<Contact> contacts = new ArrayList<Contact>();
	private List<Place> places = new ArrayList<Place>();
	/**
	 * Typed as ArrayList, so callers get ArrayList methods or can pass it where an ArrayList is
	 * required.
	 */
	private ArrayList<Person> speakers = new ArrayList<Person>();
	/**
	 * A list of sponsor lists, so the sponsors arrive already split into groups; the three lists
	 * below have the same shape.
	 */
	private List<List<Sponsor>> leadSponsors = new ArrayList<List<Sponsor>>();
	private List<List<Sponsor>> exhibitors = new ArrayList<List<Sponsor>>();
	private List<List<Sponsor>> shoppingc = new ArrayList<List<Sponsor>>();
	private List<List<Sponsor>> shoppingn = new ArrayList<List<Sponsor>>();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public List<Contact> getContacts() {
		return contacts;
	}

	public List<Place> getPlaces() {
		return places;
	}

	public ArrayList<Person> getSpeakers() {
		return speakers;
	}

	public List<List<Sponsor>> getLeadSponsors() {
		return leadSponsors;
	}

	public List<List<Sponsor>> getExhibitors() {
		return exhibitors;
	}

	public List<List<Sponsor>> getShoppingc() {
		return shoppingc;
	}

	public List<List<Sponsor>> getShoppingn() {
		return shoppingn;
	}
}
