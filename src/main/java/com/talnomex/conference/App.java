package com.talnomex.conference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.talnomex.conference.model.EventInfo;
import com.talnomex.conference.model.Feedback;
import com.talnomex.conference.model.News;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.Session;

/**
 * The application. It hands out its context to code without one, and holds the data the screens
 * share while the app runs: the schedule, the people by id, the feedback form, the event info and
 * the news.
 */
public class App extends Application {

	private static Context context;
	private static List<Session> sessionList;
	private static final Map<Integer, Person> personMap = new HashMap<Integer, Person>();
	private static Feedback feedback;
	private static EventInfo eventInfo;
	private static List<News> news;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}

	/** The schedule, or null before it was loaded. */
	public static List<Session> getSessionList() {
		return sessionList;
	}

	public static void setSessionList(List<Session> list) {
		sessionList = list;
	}

	/** The people known so far, by id; the parser fills it. */
	public static Map<Integer, Person> getPersonMap() {
		return personMap;
	}

	/** The feedback form and the user's answers, or null before it was loaded. */
	public static Feedback getFeedback() {
		return feedback;
	}

	public static void setFeedback(Feedback f) {
		feedback = f;
	}

	/** Keeps the feedback in a screen's saved state, since it is gone when the process ends. */
	public static void saveFeedback(Bundle state) {
		state.putSerializable("feedback", feedback);
	}

	/** After the process has ended, takes the feedback back from the screen's saved state. */
	public static void restoreFeedback(Bundle state) {
		if (feedback == null && state != null)
			feedback = (Feedback) state.getSerializable("feedback");
	}

	public static EventInfo getEventInfo() {
		return eventInfo;
	}

	public static void setEventInfo(EventInfo info) {
		eventInfo = info;
	}

	public static List<News> getNews() {
		return news;
	}

	public static void setNews(List<News> list) {
		news = list;
	}
}
