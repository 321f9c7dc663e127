/*
 * Robolectric tests of the feedback screens: overall and additional questions, per-session rates
 * and single-session votes, on phone layouts and in the main pane of extra-large landscape
 * layouts. Each test first runs the start sequence as person 1 through main(). It answers on
 * screen, saves through the save menu item, and reads person 1's stored feedback back from the
 * test server over HTTP. Stopping and restarting the server, clearing App's feedback or session
 * list, and deleting cached files drive the offline, reload and refusal paths. afterTheProcessEnds
 * rebuilds a screen from its saved state to check what survives the loss of App's feedback.
 * afternoon() and savedNow() pin the local hour and check the saved date against it.
 */
package com.talnomex.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.talnomex.conference.activity.FeedbackActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.QuestionsActivity;
import com.talnomex.conference.activity.RatesActivity;
import com.talnomex.conference.activity.SessionActivity;
import com.talnomex.conference.activity.SplashActivity;
import com.talnomex.conference.activity.StartActivity;
import com.talnomex.marketingmix.R;

import conference.server.Server;

public class FeedbackTest extends StandInTest {

	/** The app started (the event's config, schedule and feedback loaded), signed in as person 1: the main screen. */
	static MainActivity main(Server server) throws Exception {
		// Both are cleared so the wait below sees the start sequence load them anew rather than
		// reusing values left by an earlier call.
		App.setFeedback(null);
		App.setSessionList(null);
		follow(Robolectric.buildActivity(StartActivity.class).setup().get(), SplashActivity.class);
		waitUntil(() -> App.getFeedback() != null && App.getSessionList() != null);
		// The server must know tok-1 as person 1, and the app must hold the same token and id,
		// before any feedback is sent.
		server.tokens.put("tok-1", 1);
		PreferencesUtil.putInt("USER_ID", 1);
		PreferencesUtil.putString("USER_TOKEN", "tok-1");
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static Dialog shownDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns null unless the latest dialog is showing, so assertEquals(null, shownDialog())
		// means no dialog is on screen.
		return d != null && d.isShowing() ? d : null;
	}

	private FeedbackActivity workshopFeedback(MainActivity main) throws Exception {
		select(main, "Feedback: Workshop");
		FeedbackActivity f = follow(main, FeedbackActivity.class);
		// The overall button turning clickable marks the Workshop's feedback as loaded.
		waitUntil(() -> f.findViewById(R.id.feedback_overall).isClickable());
		return f;
	}

	private <T extends Activity> T tap(Activity from, int button, Class<T> next) throws Exception {
		from.findViewById(button).performClick();
		return follow(from, next);
	}

	/** The screen rebuilt from its saved state once the process, and App's feedback with it, has ended. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T afterTheProcessEnds(T a) {
		Bundle state = new Bundle();
		// The state is saved before App's feedback is cleared. The new instance of the same class
		// and intent must then restore from the bundle alone.
		new Instrumentation().callActivityOnSaveInstanceState(a, state);
		App.setFeedback(null);
		return Robolectric.buildActivity((Class<T>) a.getClass(), a.getIntent()).setup(state).get();
	}

	/** Row i of a questions or rates list. */
	private static View row(View screen, int list, int i) {
		// The lists are plain view groups, so i is a direct child index.
		return ((ViewGroup) screen.findViewById(list)).getChildAt(i);
	}

	private static RatingBar question(View screen, int i) {
		return (RatingBar) row(screen, R.id.feedback_questions_list, i).findViewById(R.id.feedback_question_closed_ratingbar);
	}

	private static EditText openQuestion(View screen, int i) {
		return (EditText) row(screen, R.id.feedback_questions_list, i).findViewById(R.id.feedback_question_open_et);
	}

	/** The rating bar of the session titled so, in a rates list. */
	private static RatingBar rateOf(View screen, String title) {
		ViewGroup list = (ViewGroup) screen.findViewById(R.id.feedback_rates_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.feedback_rate_text);
			// Rows without a title view are skipped, and the first row whose title equals the text
			// wins.
			if (t != null && t.getText().toString().equals(title)) return (RatingBar) list.getChildAt(i).findViewById(R.id.feedback_rate_ratingbar);
		}
		throw new AssertionError("no rate row " + title);
	}

	/** What the stand-in holds for person 1 in a feedback category. */
	private JSONObject held(int category) throws Exception {
		// Sends a GET for person 1's feedback in that category and returns the reply's data
		// object. Category 0 holds rate_panels; category 2 holds the overall and additional
		// answers.
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/api/v2/feedback/" + category).openConnection();
		c.setRequestProperty("X-User-Token", "tok-1");
		return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getJSONObject("data");
	}

	private int heldRate(int session) throws Exception {
		JSONArray panels = held(0).getJSONArray("rate_panels");
		for (int i = 0; i < panels.length(); i++)
			if (panels.getJSONObject(i).getInt("session_id") == session) return panels.getJSONObject(i).getInt("rate");
		throw new AssertionError("session not rated " + session);
	}

	@Test
	public void aCategoryUnlocksFromTheServerOrTheCachedFileElseTheReloadDialogShows() throws Exception {
		MainActivity main = main(server);
		FeedbackActivity f = workshopFeedback(main);
		assertEquals("Feedback: Workshop", f.getSupportActionBar().getTitle().toString());
		assertEquals("How practical were the workshops?", App.getFeedback().getOverallAssessmentClosedQuestions().get(0).getText());
		main(server); // the start caches category 0's feedback beside it

		server.stop();
		App.setFeedback(null);
		// With the server down and App's feedback cleared, the category must load from
		// feedback2.json without a dialog.
		workshopFeedback(main);
		assertEquals(null, shownDialog());
		assertEquals("How practical were the workshops?", App.getFeedback().getOverallAssessmentClosedQuestions().get(0).getText());

		// Once feedback2.json is deleted nothing is left offline, so the connection error shows
		// and the buttons stay locked until OK is pressed with the server back.
		new File(SDCardUtil.getContentDir(App.getContext()), "feedback2.json").delete();
		select(main, "Feedback: Workshop");
		FeedbackActivity offline = follow(main, FeedbackActivity.class);
		warning();
		assertEquals(offline.getString(R.string.internet_connection_error), ((TextView) shownDialog().findViewById(R.id.warning_dialog_text)).getText().toString());
		assertFalse(offline.findViewById(R.id.feedback_overall).isClickable());
		startServer();
		shownDialog().findViewById(R.id.warning_dialog_ok_btn).performClick();
		waitUntil(() -> offline.findViewById(R.id.feedback_overall).isClickable());
	}

	@Test
	public void overallQuestionsAreAnsweredSavedAndShownOnReopening() throws Exception {
		MainActivity main = main(server);
		QuestionsActivity q = tap(workshopFeedback(main), R.id.feedback_overall, QuestionsActivity.class);
		View screen = q.getWindow().getDecorView();
		// Two closed questions come first, then the open one.
		assertEquals("How practical were the workshops?\nWas there enough time for exercises?\nWhat would you change?\n", texts(screen.findViewById(R.id.feedback_questions_list)));
		question(screen, 1).setRating(4);
		openQuestion(screen, 2).setText("More exercises");
		shadowOf(q).clickMenuItem(R.id.save);
		waitUntil(q::isFinishing);
		// Saving finishes the screen once the server has taken it; the second closed answer is
		// stored as 4.
		assertEquals(4, held(2).getJSONObject("overall").getJSONArray("closed").getJSONObject(1).getInt("answer"));

		QuestionsActivity again = tap(workshopFeedback(main), R.id.feedback_overall, QuestionsActivity.class);
		screen = again.getWindow().getDecorView();
		assertEquals(4, question(screen, 1).getRating(), 0);
		assertEquals("More exercises", openQuestion(screen, 2).getText().toString());
		shadowOf(again).clickMenuItem(R.id.save);
		// A save with no changes finishes at once and shows no dialog.
		assertTrue(again.isFinishing());
		assertEquals(null, shownDialog());
		screen = afterTheProcessEnds(again).getWindow().getDecorView();
		// Rebuilt without App's feedback, question 0 is still unanswered and question 1 keeps 4.
		assertEquals(0, question(screen, 0).getRating(), 0);
		assertEquals(4, question(screen, 1).getRating(), 0);
	}

	/** Sets the local time to 14 h and returns the zone it replaces. */
	private static TimeZone afternoon() {
		TimeZone zone = TimeZone.getDefault();
		// The offset is 14 minus the current UTC hour, in hours: at 9 UTC it is +5 h and at 23 UTC
		// it is -9 h, both giving local hour 14. Callers restore the returned zone in a finally
		// block.
		TimeZone.setDefault(new SimpleTimeZone((14 - ZonedDateTime.now(ZoneOffset.UTC).getHour()) * 3600000, "afternoon"));
		return zone;
	}

	/** The last save's date, to the hour, is the local one. */
	private void savedNow() throws Exception {
		// The first 13 characters, "yyyy-MM-dd HH", of the server's saved date must match the
		// current local date and hour.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH").format(new Date()), held(0).getString("date").substring(0, 13));
	}

	@Test
	public void aRatingSetBackIsSavedAsSetAndARefusedSaveOffersReload() throws Exception {
		QuestionsActivity q = tap(workshopFeedback(main(server)), R.id.feedback_overall, QuestionsActivity.class);
		View screen = q.getWindow().getDecorView();
		question(screen, 0).setRating(3);
		question(screen, 1).setRating(4);
		// Question 1 is set back to 0 after 4, so the save must send 0 rather than drop it.
		question(screen, 1).setRating(0);
		JSONObject keynote = ((JSONObject) server.seed("schedule")).getJSONArray("sessions").getJSONObject(0);
		keynote.put("in_feedback", false); // the stand-in refuses the rate sent along
		shadowOf(q).clickMenuItem(R.id.save);
		warning();
		assertFalse(q.isFinishing());
		keynote.put("in_feedback", true);
		// With the session accepted again, OK resends the answers and the screen finishes.
		shownDialog().findViewById(R.id.warning_dialog_ok_btn).performClick();
		waitUntil(q::isFinishing);
		assertEquals(3, held(2).getJSONObject("overall").getJSONArray("closed").getJSONObject(0).getInt("answer"));
		assertEquals(0, held(2).getJSONObject("overall").getJSONArray("closed").getJSONObject(1).getInt("answer"));
	}

	@Test
	public void additionalQuestionsSaveAndAFailedSaveIsPostedAgainOnReload() throws Exception {
		QuestionsActivity q = tap(workshopFeedback(main(server)), R.id.feedback_additional, QuestionsActivity.class);
		View screen = q.getWindow().getDecorView();
		assertEquals("Would you join a longer workshop?\n", texts(screen.findViewById(R.id.feedback_questions_list)));
		question(screen, 0).setRating(5);
		server.stop();
		// The save fails with the server stopped, and the screen stays open behind the warning.
		shadowOf(q).clickMenuItem(R.id.save);
		warning();
		assertFalse(q.isFinishing());
		startServer();
		// After the restart the token is put on the server again before the retry.
		server.tokens.put("tok-1", 1);
		shownDialog().findViewById(R.id.warning_dialog_ok_btn).performClick();
		waitUntil(q::isFinishing);
		assertEquals(5, held(2).getJSONObject("additional").getJSONArray("closed").getJSONObject(0).getInt("answer"));
	}

	@Test
	public void sessionsAreRatedByDayAfterTheScheduleIsFetched() throws Exception {
		FeedbackActivity f = workshopFeedback(main(server));
		// With the session list cleared, the rates screen has to fetch the schedule itself. It is
		// ready once the list exists and no_data is hidden.
		App.setSessionList(null);
		RatesActivity r = tap(f, R.id.feedback_rate, RatesActivity.class);
		View screen = r.getWindow().getDecorView();
		waitUntil(() -> App.getSessionList() != null && !screen.findViewById(R.id.no_data_ll).isShown());
		String shown = texts(screen.findViewById(R.id.feedback_rates_list));
		// Coffee break is absent from the sessions offered for rating.
		assertTrue(shown, shown.contains("Opening keynote") && shown.contains("Closing panel") && !shown.contains("Coffee break"));
		rateOf(screen, "Closing panel").setRating(3);
		shadowOf(r).clickMenuItem(R.id.save);
		waitUntil(r::isFinishing);
		// Closing panel is session 23.
		assertEquals(3, heldRate(23));
		View back = afterTheProcessEnds(r).getWindow().getDecorView();
		// Rebuilt without App's feedback, the rates keep the saved values.
		assertEquals(0, rateOf(back, "Opening keynote").getRating(), 0);
		assertEquals(3, rateOf(back, "Closing panel").getRating(), 0);
	}

	@Test
	public void offlineTheRatesComeFromTheCachedScheduleAndARatingSetBackIsSentAsSet() throws Exception {
		FeedbackActivity f = workshopFeedback(main(server));
		App.setSessionList(null);
		server.stop();
		RatesActivity r = tap(f, R.id.feedback_rate, RatesActivity.class);
		View screen = r.getWindow().getDecorView();
		// With the server stopped, the rates must fill from the cached schedule and show no
		// dialog.
		waitUntil(() -> texts(screen.findViewById(R.id.feedback_rates_list)).contains("Closing panel") && shownDialog() == null);
		startServer();
		server.tokens.put("tok-1", 1);
		rateOf(screen, "Opening keynote").setRating(2);
		rateOf(screen, "Closing panel").setRating(3);
		// Closing panel is set back to 0 after 3, so 0 must be what the server stores for session
		// 23.
		rateOf(screen, "Closing panel").setRating(0);
		TimeZone zone = afternoon();
		try {
			shadowOf(r).clickMenuItem(R.id.save);
			waitUntil(r::isFinishing);
			savedNow();
		} finally {
			TimeZone.setDefault(zone);
		}
		assertEquals(2, heldRate(11));
		assertEquals(0, heldRate(23));

		RatesActivity refused = tap(f, R.id.feedback_rate, RatesActivity.class);
		((JSONObject) server.seed("schedule")).getJSONArray("sessions").getJSONObject(0).put("in_feedback", false);
		// The server now refuses session 11 in feedback, so saving this rating must leave the
		// screen open behind a warning.
		rateOf(refused.getWindow().getDecorView(), "Closing panel").setRating(5);
		shadowOf(refused).clickMenuItem(R.id.save);
		warning();
		assertFalse(refused.isFinishing());
	}

	@Test
	public void oneSessionIsRatedOnItsScreenAndAFailedVoteIsTakenBack() throws Exception {
		main(server);
		SessionActivity s = Robolectric.buildActivity(SessionActivity.class, new Intent().putExtra("ID", 11)).setup().get();
		ListView list = (ListView) s.findViewById(R.id.listview);
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		// The rating bar sits in the last adapter item of the session's list.
		RatingBar bar = (RatingBar) adapter.getView(adapter.getCount() - 1, null, list).findViewById(R.id.feedback_rate_ratingbar);
		TimeZone zone = afternoon();
		try {
			// Setting the rating sends the vote at once, with no save menu.
			bar.setRating(4);
			waitUntil(() -> shownDialog() == null);
			savedNow();
		} finally {
			TimeZone.setDefault(zone);
		}
		assertEquals(4, heldRate(11));

		server.stop();
		bar.setRating(2);
		warning();
		assertEquals(s.getString(R.string.internet_connection_error), ((TextView) shownDialog().findViewById(R.id.warning_dialog_text)).getText().toString());
		// The failed vote is taken back, so the bar returns to 4.
		assertEquals(4, bar.getRating(), 0);

		startServer();
		((JSONObject) server.seed("schedule")).getJSONArray("sessions").getJSONObject(0).put("in_feedback", false);
		// OK closes the warning with the server back but session 11 refused.
		shownDialog().findViewById(R.id.warning_dialog_ok_btn).performClick();
		bar.setRating(1); // an error reply
		// An error reply must leave no dialog showing.
		waitUntil(() -> shownDialog() == null);
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void onXlargeTheQuestionsAndTheRatesOpenInTheMainPane() throws Exception {
		MainActivity main = main(server);
		select(main, "Feedback: Workshop");
		waitUntil(() -> main.findViewById(R.id.feedback_overall) != null && main.findViewById(R.id.feedback_overall).isClickable());
		// On extra-large screens the questions and rates open in the content_details pane of
		// MainActivity.
		View pane = main.findViewById(R.id.content_details);

		main.findViewById(R.id.feedback_overall).performClick();
		waitUntil(() -> pane.findViewById(R.id.feedback_questions_list) != null);
		question(pane, 0).setRating(2);
		shadowOf(main).clickMenuItem(R.id.save);
		// Each save from the pane reaches the server: first 2, then 3.
		waitUntil(() -> held(2).getJSONObject("overall").getJSONArray("closed").getJSONObject(0).getInt("answer") == 2);
		question(pane, 0).setRating(3);
		shadowOf(main).clickMenuItem(R.id.save);
		waitUntil(() -> held(2).getJSONObject("overall").getJSONArray("closed").getJSONObject(0).getInt("answer") == 3);

		App.setSessionList(null);
		main.findViewById(R.id.feedback_rate).performClick();
		// Morning keynote is session 21 in the Workshop's rates.
		waitUntil(() -> texts(pane).contains("Morning keynote"));
		rateOf(pane, "Morning keynote").setRating(5);
		shadowOf(main).clickMenuItem(R.id.save);
		waitUntil(() -> heldRate(21) == 5 && shownDialog() == null);
		rateOf(pane, "Morning keynote").setRating(4);
		shadowOf(main).clickMenuItem(R.id.save);
		waitUntil(() -> heldRate(21) == 4);
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void onXlargeTheFeedbackPaneOffersReloadElseUsesTheCachedFile() throws Exception {
		MainActivity main = main(server);
		server.stop();
		select(main, "Feedback: Workshop");
		warning();
		assertFalse(main.findViewById(R.id.feedback_overall).isClickable());
		startServer();
		server.tokens.put("tok-1", 1);
		shownDialog().findViewById(R.id.warning_dialog_ok_btn).performClick();
		waitUntil(() -> main.findViewById(R.id.feedback_overall).isClickable());
		assertEquals(null, shownDialog());

		server.stop();
		App.setFeedback(null);
		select(main, "Feedback: Workshop");
		waitUntil(() -> App.getFeedback() != null && main.findViewById(R.id.feedback_overall).isClickable());
		assertEquals("How practical were the workshops?", App.getFeedback().getOverallAssessmentClosedQuestions().get(0).getText());
		assertEquals(null, shownDialog());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void onXlargeThePanesShowBannersRefusalsAndTheCachedScheduleAndSurviveARotation() throws Exception {
		main(server);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		select(main, "Feedback: Workshop");
		waitUntil(() -> main.findViewById(R.id.feedback_overall) != null && main.findViewById(R.id.feedback_overall).isClickable());
		View pane = main.findViewById(R.id.content_details);
		// A DISPLAY_MESSAGE broadcast of type 3 must show a banner in the pane.
		Intent news = new Intent("com.talnomex.conference.DISPLAY_MESSAGE").putExtra("type", 3).putExtra("message", "Doors open");
		App.setSessionList(null);
		main.findViewById(R.id.feedback_rate).performClick();
		main.findViewById(R.id.feedback_overall).performClick(); // before the schedule comes
		waitUntil(() -> App.getSessionList() != null);

		App.setSessionList(null);
		server.stop();
		main.findViewById(R.id.feedback_rate).performClick();
		// The server is down, so the rates come from the cached schedule with no dialog.
		waitUntil(() -> texts(pane).contains("Morning keynote") && shownDialog() == null);
		main.sendBroadcast(news);
		waitUntil(() -> pane.findViewById(R.id.button_notification_ll).isShown());
		startServer();
		server.tokens.put("tok-1", 1);
		JSONObject keynote = ((JSONObject) server.seed("schedule")).getJSONArray("sessions").getJSONObject(0);
		keynote.put("in_feedback", false);
		rateOf(pane, "Morning keynote").setRating(2);
		shadowOf(main).clickMenuItem(R.id.save);
		// warning() returns the dialog; cancel closes it without retrying.
		warning().findViewById(R.id.warning_dialog_cancel_btn).performClick();
		keynote.put("in_feedback", true);
		rateOf(pane, "Closing panel").setRating(3);
		rateOf(pane, "Closing panel").setRating(0);
		shadowOf(main).clickMenuItem(R.id.save);
		// The later save also carries the keynote's 2 that was refused, and Closing panel's 3 set
		// back to 0 is stored as 0.
		waitUntil(() -> heldRate(21) == 2);
		assertEquals(0, heldRate(23));

		main.findViewById(R.id.feedback_overall).performClick();
		waitUntil(() -> pane.findViewById(R.id.feedback_questions_list) != null);
		main.sendBroadcast(news);
		waitUntil(() -> pane.findViewById(R.id.button_notification_ll).isShown());
		question(pane, 0).setRating(3);
		question(pane, 1).setRating(4);
		question(pane, 1).setRating(0);
		// The save is refused once and cancelled, then repeated with the local hour pinned to 14.
		keynote.put("in_feedback", false);
		shadowOf(main).clickMenuItem(R.id.save);
		warning().findViewById(R.id.warning_dialog_cancel_btn).performClick();
		keynote.put("in_feedback", true);
		TimeZone zone = afternoon();
		try {
			shadowOf(main).clickMenuItem(R.id.save);
			waitUntil(() -> held(2).getJSONObject("overall").getJSONArray("closed").getJSONObject(0).getInt("answer") == 3);
			waitUntil(() -> App.getFeedback().getOverallAssessmentClosedQuestions().get(0).getAnswer() == 3); // the reply handled
			savedNow();
		} finally {
			TimeZone.setDefault(zone);
		}
		assertEquals(0, held(2).getJSONObject("overall").getJSONArray("closed").getJSONObject(1).getInt("answer"));

		c.recreate(); // a rotation
		assertEquals("How practical were the workshops?", ((TextView) c.get().findViewById(R.id.feedback_questions_list).findViewById(R.id.feedback_question_closed_text)).getText().toString());
		// After the rotation the pane still shows question 0 at 3.
		assertEquals(3, question(c.get().findViewById(R.id.content_details), 0).getRating(), 0);
		MainActivity back = afterTheProcessEnds(c.get());
		View questions = back.findViewById(R.id.content_details);
		assertTrue(texts(questions).contains("How practical were the workshops?"));
		// Rebuilt after the process ends, the pane shows the questions with their saved answers.
		assertEquals(3, question(questions, 0).getRating(), 0); // as saved
		question(questions, 1).setRating(2);
		shadowOf(back).clickMenuItem(R.id.save);
		waitUntil(() -> held(2).getJSONObject("overall").getJSONArray("closed").getJSONObject(1).getInt("answer") == 2);
		back.findViewById(R.id.feedback_rate).performClick();
		// The rates fragment transaction is run now, so the saved state includes it.
		back.getSupportFragmentManager().executePendingTransactions();
		// The rates pane restored after the process ends shows the keynote's saved 2.
		assertEquals(2, rateOf(afterTheProcessEnds(back).findViewById(R.id.content_details), "Morning keynote").getRating(), 0);
	}
}
