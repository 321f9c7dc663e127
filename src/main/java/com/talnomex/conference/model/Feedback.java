/*
 * Holds one category's feedback form in five lists, filled by adding to the live lists the getters
 * return. Serialization of a Feedback succeeds only if QuestionClosed, QuestionOpen and Rate are
 * serializable too, since their elements are written along with the lists.
 */
package com.talnomex.conference.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The feedback of a category with the user's answers so far: overall and additional questions, and session rates. */
public class Feedback implements Serializable {

	private List<QuestionClosed> overallAssessmentClosedQuestions = new ArrayList<QuestionClosed>();
	private List<QuestionOpen> overallAssessmentOpenQuestions = new ArrayList<QuestionOpen>();
	private List<QuestionClosed> additionalClosedQuestions = new ArrayList<QuestionClosed>();
	private List<QuestionOpen> additionalOpenQuestions = new ArrayList<QuestionOpen>();
	private List<Rate> ratePanels = new ArrayList<Rate>();

	public List<QuestionClosed> getOverallAssessmentClosedQuestions() {
		return overallAssessmentClosedQuestions;
	}

	public List<QuestionOpen> getOverallAssessmentOpenQuestions() {
		return overallAssessmentOpenQuestions;
	}

	public List<QuestionClosed> getAdditionalClosedQuestions() {
		return additionalClosedQuestions;
	}

	public List<QuestionOpen> getAdditionalOpenQuestions() {
		return additionalOpenQuestions;
	}

	public List<Rate> getRatePanels() {
		return ratePanels;
	}
}
