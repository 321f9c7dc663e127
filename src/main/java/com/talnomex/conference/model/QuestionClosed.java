package com.talnomex.conference.model;

/** A question answered with a rating; 0 when not answered yet. */
public class QuestionClosed extends Question {

	private int answer;

	public QuestionClosed(int id, String text, int answer) {
		super(id, text);
		this.answer = answer;
	}

	public int getAnswer() {
		return answer;
	}

	public void setAnswer(int answer) {
		this.answer = answer;
	}
}
