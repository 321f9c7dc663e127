/*
 * Holds one sponsor or exhibitor as parseSponsorGroups builds it. groupParam and groupName come
 * from the enclosing group object rather than the sponsor, so every sponsor in one group carries
 * the same two values. All fields except the people list are fixed by the constructor; the people
 * are added afterwards through the live list from getPeopleGroups.
 */
package com.talnomex.conference.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A sponsor or exhibitor of the event, in a named group, with its people.
 */
public class Sponsor {

	private int id;
	/**
	 * Filled from the reply's image_timestamp.
	 */
	private int timestamp;
	private String name = "";
	private String description = "";
	private String url = "";
	private String email = "";
	private String phone = "";
	/**
	 * Copied from the group's group_param, 0 when the group has none.
	 */
	private int groupParam;
	private String groupName = "";
	private List<Person> peopleGroups = new ArrayList<Person>();

	public Sponsor(int id, int timestamp, String name, String description, String url, String email, String phone, int groupParam, String groupName) {
		this.id = id;
		this.timestamp = timestamp;
		this.name = name;
		this.description = description;
		this.url = url;
		this.email = email;
		this.phone = phone;
		this.groupParam = groupParam;
		this.groupName = groupName;
	}

	public int getId() {
		return id;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getUrl() {
		return url;
	}

	public String getEmail() {
		return email;
	}

	public String getPhone() {
		return phone;
	}

	public int getGroupParam() {
		return groupParam;
	}

	public String getGroupName() {
		return groupName;
	}

	/**
	 * The live list; parseSponsorGroups appends each person of the sponsor's people array to it.
	 */
	public List<Person> getPeopleGroups() {
		return peopleGroups;
	}

	@Override
	public String toString() {
		// The id, a space and the name, e.g. id 7 and name Hall give "7 Hall".
		return id + " " + name;
	}
}
