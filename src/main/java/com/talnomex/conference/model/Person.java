/*
 * Serializable bean for a person, built mostly through the ten-argument constructor. Setters exist
 * only for age, tags, the privacy flags, the password and avatar flags and the header flag.
 * Strings default to empty and tags to an empty ArrayList, but constructor arguments replace them
 * exactly as given, null included.
 */
package com.talnomex.conference.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A person of the event: attendee, speaker or the signed-in user. A row with category set is a
 * section header of a people list (its first name holds the header text).
 */
public class Person implements Serializable {

	/**
	 * Fixed explicitly so the serialized form does not depend on a UID computed from the class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The values type is meant to hold; the constructor stores any int without checking it against
	 * them.
	 */
	public static final int PersonTypeAttendee = 0;
	public static final int PersonTypeSpeaker = 1;
	public static final int PersonTypeSpeakerFeatured = 2;

	private int id;
	private String firstName = "";
	private String lastName = "";
	private String company = "";
	private String position = "";
	private String email = "";
	private int type;
	private String phone = "";
	private String desc = "";
	private int imageTimestamp;
	private int age;
	/**
	 * setTags replaces this list with the caller's, so passing null there makes getTags return
	 * null.
	 */
	private List<String> tags = new ArrayList<String>();
	private boolean emailPublic;
	private boolean phonePublic;
	private boolean privateMsgPublic;
	private boolean passwordSet;
	/**
	 * An int rather than a boolean; only setIsAvatarSet changes it.
	 */
	private int isAvatarSet;
	/**
	 * A header row goes through the same getters as a person, so list code must check isCategory
	 * before treating it as one.
	 */
	private boolean category;

	/**
	 * Leaves id and type at 0, which is PersonTypeAttendee, with every string empty.
	 */
	public Person() {
	}

	/**
	 * Age, tags and the privacy, password and avatar flags are not parameters here, so they keep
	 * their defaults (0, an empty list, false) until their setters run.
	 */
	public Person(int id, String firstName, String lastName, String company, String position, String email, int type, String phone, String desc, int imageTimestamp) {
		this.id = id;
		this.firstName = firstName;
		this.lastName = lastName;
		this.company = company;
		this.position = position;
		this.email = email;
		this.type = type;
		this.phone = phone;
		this.desc = desc;
		this.imageTimestamp = imageTimestamp;
	}

	public int getId() {
		return id;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getCompany() {
		return company;
	}

	public String getPosition() {
		return position;
	}

	public String getEmail() {
		return email;
	}

	public int getType() {
		return type;
	}

	public String getPhone() {
		return phone;
	}

	public String getDesc() {
		return desc;
	}

	public int getImageTimestamp() {
		return imageTimestamp;
	}

	public int getAge() {
		return age;
	}

	public List<String> getTags() {
		return tags;
	}

	public boolean isEmailPublic() {
		return emailPublic;
	}

	public boolean isPhonePublic() {
		return phonePublic;
	}

	public boolean isPrivateMsgPublic() {
		return privateMsgPublic;
	}

	public void setPrivateMsgPublic(boolean privateMsgPublic) {
		this.privateMsgPublic = privateMsgPublic;
	}

	public boolean isPasswordSet() {
		return passwordSet;
	}

	public int getIsAvatarSet() {
		return isAvatarSet;
	}

	public boolean isCategory() {
		return category;
	}

	public void setCategory(boolean category) {
		this.category = category;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	public void setEmailPublic(boolean emailPublic) {
		this.emailPublic = emailPublic;
	}

	public void setPhonePublic(boolean phonePublic) {
		this.phonePublic = phonePublic;
	}

	public void setPasswordSet(boolean passwordSet) {
		this.passwordSet = passwordSet;
	}

	public void setIsAvatarSet(int isAvatarSet) {
		this.isAvatarSet = isAvatarSet;
	}
}
