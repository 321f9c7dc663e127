package com.talnomex.conference.model;

/** A question answered with a text; "" when not answered yet. */
public class QuestionOpen extends Question {

	private String answer;

	public QuestionOpen(int id, String text, String answer) {
		super(id, text);
		this.answer = answer;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}
}
