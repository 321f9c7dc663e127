package com.talnomex.conference.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The current poll question of a session with its answers.
 */
public class PollQuestion {

	public String question;
	public List<PollAnswer> answers = new ArrayList<PollAnswer>();

	public static class PollAnswer {
		public int id;
		public String text;
	}
}
