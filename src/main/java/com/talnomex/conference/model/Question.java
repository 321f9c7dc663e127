/*
 * Holds a feedback question's server id and text, unchanged after construction; QuestionClosed and
 * QuestionOpen add the answer.
 */
package com.talnomex.conference.model;

import java.io.Serializable;

/** A feedback question. */
public class Question implements Serializable {

	private int id;
	private String text;

	public Question(int id, String text) {
		this.id = id;
		this.text = text;
	}

	public int getId() {
		return id;
	}

	public String getText() {
		return text;
	}
}
