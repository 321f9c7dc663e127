package com.talnomex.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.WarningDialog;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.activity.ProfileActivity;
import com.talnomex.conference.activity.SendQuestionActivity;
import com.talnomex.conference.activity.SessionActivity;
import com.talnomex.conference.activity.SessionPollActivity;
import com.talnomex.conference.activity.SessionPollActivityV2;
import com.talnomex.conference.activity.SessionSlideDecsActivity;
import com.talnomex.conference.activity.StartActivity;
import com.talnomex.conference.fragment.ProfileFragment;
import com.talnomex.conference.fragment.SessionFragment;
import com.talnomex.conference.fragment.SessionPollFragment;
import com.talnomex.conference.fragment.SessionPollFragmentV2;
import com.talnomex.conference.fragment.SessionSlideDecsFragment;
import com.talnomex.marketingmix.R;

public class SessionTest extends StandInTest {
	/**
	 * The main screen of the latest open call; pane, paneButton and rebuilt work on it, and a test
	 * may swap it for a recreated or rebuilt instance.
	 */
	private MainActivity main;

	@Before
	public void savedEvent() throws Exception {
		// App keeps the schedule and feedback across tests, so both are cleared first; otherwise
		// the wait below could be met by the previous test's data.
		App.setSessionList(null);
		App.setFeedback(null);
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Both conditions are needed: StartActivity must have launched its next screen and the
		// feedback must have arrived before MainTest can show the schedule.
		waitUntil(() -> shadowOf(start).peekNextStartedActivity() != null && App.getFeedback() != null);
	}

	/** Opens row of the first day's schedule: the SessionActivity on a phone, the pane's SessionFragment on xlarge. */
	private SessionActivity open(int row) throws Exception {
		main = MainTest.main(new Intent());
		ListView day = MainTest.page(main, 0);
		// Position and id are both the row index here.
		day.performItemClick(day.getChildAt(row), row, row);
		// contentDetails exists only in the two-pane layout, so a null return tells the caller to
		// work on main's pane instead of an activity.
		if (main.contentDetails != null) {
			waitUntil(() -> MainTest.detail(main) instanceof SessionFragment);
			return null;
		}
		return follow(main, SessionActivity.class);
	}

	private static ListView laidOut(View root, int id) {
		ListView list = (ListView) root.findViewById(id);
		// An unattached ListView has no children until it is measured and laid out. The 3000-pixel
		// height lets every row of a session exist for getChildAt and texts.
		list.measure(0, 0);
		list.layout(0, 0, 480, 3000);
		return list;
	}

	private JSONObject held(int sessionId, String token) throws Exception {
		// A null token asks the schedule as a signed-out user, which is enough for shared counts
		// such as questions. The per-user favourite flag needs the signed-in token.
		JSONArray all = MainTest.call(server, "/api/v2/schedule", null, token).getJSONArray("sessions");
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getInt("id") == sessionId) return all.getJSONObject(i);
		// Falls through to null when no session has that id.
		return null;
	}

	private static String dialogText() throws Exception {
		// warning() first waits up to 10 s for a showing WarningDialog, so this also waits for the
		// dialog to appear.
		return ((TextView) warning().findViewById(R.id.warning_dialog_text)).getText().toString();
	}

	@Test
	public void aSessionShowsItsDetailsAndOpensASpeaker() throws Exception {
		SessionActivity a = open(3);
		ListView list = laidOut(a.getWindow().getDecorView(), R.id.listview);
		String shown = texts(list);
		// Row 3 must list its title, type, room, description, category and both speakers.
		for (String s : new String[] { "Brands and communities", "Panel discussion", "Main hall", "Questions from the audience welcome.", "Panel", "Mark Stone", "Julia Reed" })
			assertTrue(s + " in " + shown, shown.contains(s));
		assertEquals(a.getString(R.string.rate), ((TextView) a.findViewById(R.id.feedback_rate_text)).getText().toString());
		// The category swatch takes its colour from the session's category.
		assertEquals(Color.parseColor("#1976D2"), ((ColorDrawable) a.findViewById(R.id.session_category_color).getBackground()).getColor());
		// Position 2 is the first speaker row and 3 is its id. The check below shows that the id,
		// not the position, becomes the profile's ID extra.
		list.performItemClick(list.getChildAt(2), 2, 3);
		assertEquals(3, follow(a, ProfileActivity.class).getIntent().getIntExtra("ID", -1));
		App.setSessionList(null); // the process ends, and the screen comes back
		// Rebuilt from the same intent with App's list empty, the screen must fetch the schedule
		// itself and show exactly the same text.
		assertEquals(shown, texts(laidOut(Robolectric.buildActivity(SessionActivity.class, a.getIntent()).setup().get().getWindow().getDecorView(), R.id.listview)));
	}

	@Test
	public void aFavouriteIsMarkedAndUnmarked() throws Exception {
		// The token lets held read this user's favourite flag.
		String token = MainTest.signIn(server, "anna@example.com", "Anna Nowak");
		SessionActivity a = open(0);
		TextView button = (TextView) a.findViewById(R.id.session_btn_add_favourites);
		button.performClick();
		waitUntil(() -> a.findViewById(R.id.session_favorite).getVisibility() == View.VISIBLE);
		assertEquals(a.getString(R.string.btn_remove_from_favourites), button.getText().toString());
		// Row 0 of the first day is session 11, so the server's record confirms the change.
		assertTrue(held(11, token).getBoolean("favourite"));
		button.performClick();
		// Unmarking hides the marker as INVISIBLE, not GONE.
		waitUntil(() -> a.findViewById(R.id.session_favorite).getVisibility() == View.INVISIBLE);
		assertEquals(a.getString(R.string.btn_add_to_favourites), button.getText().toString());
		assertFalse(held(11, token).getBoolean("favourite"));
	}

	@Test
	public void signedOutOrOfflineTheFavouriteShowsADialog() throws Exception {
		SessionActivity a = open(0);
		a.findViewById(R.id.session_btn_add_favourites).performClick();
		// Signed out, the dialog shows without any request, so no wait is needed.
		assertEquals(a.getString(R.string.login_dialog_body), dialogText());
		MainTest.signIn(server, "anna@example.com", "Anna Nowak");
		server.stop();
		a.findViewById(R.id.session_btn_add_favourites).performClick();
		// Signed in but with the server down, the failure comes back asynchronously, so the same
		// button must change the dialog's text to the connection error.
		waitUntil(() -> a.getString(R.string.internet_connection_error).equals(dialogText()));
	}

	@Test
	public void aSessionGoesToTheDeviceCalendar() throws Exception {
		SessionActivity a = open(1);
		a.findViewById(R.id.session_btn_add_calendar).performClick();
		// With no activity able to edit an event, the tap only produces this toast.
		assertEquals(a.getString(R.string.no_calendar_app), lastToast());
		ComponentName calendar = new ComponentName("org.example.calendar", "org.example.calendar.Edit");
		// Registers an activity whose filter matches ACTION_EDIT with the event item type, so the
		// second tap resolves to it and starts it.
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(calendar);
		IntentFilter filter = new IntentFilter(Intent.ACTION_EDIT);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("vnd.android.cursor.item/event");
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(calendar, filter);
		a.findViewById(R.id.session_btn_add_calendar).performClick();
		Intent event = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, event.getAction());
		assertEquals(1781085600000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		// The end extra is 5,400,000 ms after the begin extra.
		assertEquals(1781091000000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
		assertEquals("Data-driven campaigns", event.getStringExtra(CalendarContract.Events.TITLE));
		assertEquals("Room 2", event.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
	}

	@Test
	public void aQuestionReachesTheSpeakers() throws Exception {
		SessionActivity a = open(0);
		// In the shown code btnRate leads to the question screen.
		a.findViewById(R.id.btnRate).performClick();
		SendQuestionActivity q = follow(a, SendQuestionActivity.class);
		EditText text = (EditText) q.findViewById(R.id.send_question_message);
		shadowOf(q).setCurrentFocus(text);
		// An empty message is refused locally with a toast, before any request.
		shadowOf(q).clickMenuItem(R.id.send);
		assertEquals(q.getString(R.string.type_in_question), lastToast());
		text.setText("Will the slides be shared?");
		shadowOf(q).clickMenuItem(R.id.send);
		// The activity finishes only after the server accepts the question; the count then rises
		// from zero to one.
		waitUntil(q::isFinishing);
		assertEquals(1, held(11, null).getInt("questions"));
	}

	@Test
	public void offlineTheQuestionOffersToSendAgain() throws Exception {
		SessionActivity a = open(0);
		a.findViewById(R.id.btnRate).performClick();
		SendQuestionActivity q = follow(a, SendQuestionActivity.class);
		((EditText) q.findViewById(R.id.send_question_message)).setText("Is there a recording?");
		// Stopped after the text is typed, so the failure is a network error and not empty-text
		// validation.
		server.stop();
		shadowOf(q).clickMenuItem(R.id.send);
		waitUntil(() -> q.getString(R.string.internet_connection_error).equals(dialogText()));
		startServer();
		// The dialog's OK button sends the question again.
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_ok_btn).performClick();
		waitUntil(q::isFinishing);
		assertEquals(1, held(11, null).getInt("questions"));
	}

	@Test
	public void theLivePollFollowsTheStandInAndAVoteShowsTheResult() throws Exception {
		SessionActivity a = open(0);
		a.findViewById(R.id.session_btn_poll).performClick();
		SessionPollActivityV2 p = follow(a, SessionPollActivityV2.class);
		TextView question = (TextView) p.findViewById(R.id.question_text);
		waitUntil(() -> "Did the keynote meet your expectations?".equals(question.getText().toString()));
		((JSONObject) server.seed("schedule")).getJSONArray("sessions").getJSONObject(0).getJSONObject("poll").put("question", "Was it too long?");
		waitUntil(() -> "Was it too long?".equals(question.getText().toString()));
		ViewGroup answers = (ViewGroup) p.findViewById(R.id.question_answers);
		// Child 1 of the answers is the second option, and its vote must be reported as the only
		// one.
		assertEquals("Partly", ((TextView) answers.getChildAt(1)).getText().toString());
		answers.getChildAt(1).performClick();
		TextView result = (TextView) p.findViewById(R.id.no_data_text);
		waitUntil(() -> result.getText().toString().equals("Partly: 1 of 1 votes (100%)"));
		// A message broadcast while the poll is showing brings up an in-screen notification.
		// Tapping it opens the conversation with the broadcast's image_timestamp carried through.
		p.sendBroadcast(new Intent("com.talnomex.conference.DISPLAY_MESSAGE").putExtra("type", 1).putExtra("id", 2).putExtra("name", "Mark Stone")
				.putExtra("message", "New message").putExtra("body", "Hello").putExtra("image_timestamp", 1700000002));
		waitUntil(() -> p.findViewById(R.id.button_notification_ll).getVisibility() == View.VISIBLE);
		p.findViewById(R.id.button_notification_ll).performClick();
		assertEquals(1700000002, follow(p, PrivateConversationActivity.class).getIntent().getIntExtra("image_timestamp", 0));
		server.stop();
		// With the server stopped, the next poll round must end in the warning dialog.
		warning();
	}

	@Test
	public void theSlideDecksOpen() throws Exception {
		SessionActivity a = open(1);
		a.findViewById(R.id.session_btn_slides).performClick();
		SessionSlideDecsActivity s = follow(a, SessionSlideDecsActivity.class);
		ListView decks = laidOut(s.getWindow().getDecorView(), R.id.slide_decks_list);
		// Row 1 is session 12, which has two decks. texts puts each title on its own line.
		assertEquals("Workshop handout\nExercises\n", texts(decks));
		decks.getChildAt(1).performClick();
		Intent view = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Tapping deck index 1 opens that deck's URL under session 12 in a viewer.
		assertTrue(view.getDataString().endsWith("/api/v2/session/12/slides/1"));
	}

	/** Taps a row of the first day on xlarge: the session's list in the pane. */
	private ListView pane(int row) throws Exception {
		ListView day = MainTest.page(main, 0);
		day.performItemClick(day.getChildAt(row), row, row);
		// Runs the fragment transaction now so that contentDetails already holds the new session's
		// views.
		main.getSupportFragmentManager().executePendingTransactions();
		return laidOut(main.contentDetails, R.id.listview);
	}

	private View paneButton(int row, int id) throws Exception {
		View b = pane(row).findViewById(id);
		// The pane must show the button itself before the test taps it.
		assertEquals(View.VISIBLE, b.getVisibility());
		return b;
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void onXlargeTheFavouriteAlsoMarksTheScheduleAndASpeakerOpensInThePane() throws Exception {
		String token = MainTest.signIn(server, "anna@example.com", "Anna Nowak");
		open(0);
		paneButton(0, R.id.session_btn_add_favourites).performClick();
		waitUntil(() -> held(11, token).getBoolean("favourite"));
		// The favourite must also reach the schedule page's row marker, not only the pane.
		waitUntil(() -> MainTest.page(main, 0).getChildAt(0).findViewById(R.id.schedule_row_fav).getVisibility() == View.VISIBLE);
		ListView day = MainTest.page(main, 0);
		// The second tap removes the favourite, and row 3 is tapped before its reply arrives.
		paneButton(0, R.id.session_btn_add_favourites).performClick();
		day.performItemClick(day.getChildAt(3), 3, 3);
		main.getSupportFragmentManager().executePendingTransactions(); // the pane moves on before the reply
		ListView session = laidOut(main.contentDetails, R.id.listview);
		// The late reply must still update App's schedule even though the pane now shows another
		// session.
		waitUntil(() -> !App.getSessionList().get(0).isFavourite());
		// A speaker tapped in the pane opens as a ProfileFragment inside the pane, not as a new
		// activity.
		session.performItemClick(session.getChildAt(2), 2, 3);
		main.getSupportFragmentManager().executePendingTransactions();
		assertTrue(MainTest.detail(main) instanceof ProfileFragment);
		assertTrue(texts(main.contentDetails).contains("Julia"));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void onXlargeQuestionsPollsAndSlidesOpenFromThePane() throws Exception {
		open(1);
		paneButton(1, R.id.btnRate).performClick();
		SendQuestionActivity q = follow(main, SendQuestionActivity.class);
		((EditText) q.findViewById(R.id.send_question_message)).setText("Can we get the exercises?");
		// This layout's own send button does the same as the menu item on a phone.
		q.findViewById(R.id.send_question_send_btn).performClick();
		waitUntil(q::isFinishing);
		assertEquals(1, held(12, null).getInt("questions"));

		paneButton(1, R.id.session_btn_slides).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		assertTrue(MainTest.detail(main) instanceof SessionSlideDecsFragment);
		assertEquals("Workshop handout\nExercises\n", texts(laidOut(main.contentDetails, R.id.slide_decks_list)));

		// Session 12's poll uses SessionPollFragment with yes/no buttons, while session 11 below
		// uses SessionPollFragmentV2.
		paneButton(1, R.id.session_btn_poll).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		assertTrue(MainTest.detail(main) instanceof SessionPollFragment);
		main.contentDetails.findViewById(R.id.button_no).performClick();
		waitUntil(() -> texts(main.contentDetails).contains("No: 1 of 1 votes (100%)"));

		paneButton(0, R.id.session_btn_poll).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		assertTrue(MainTest.detail(main) instanceof SessionPollFragmentV2);
		waitUntil(() -> texts(main.contentDetails).contains("Did the keynote meet your expectations?"));
		((TextView) ((ViewGroup) main.contentDetails.findViewById(R.id.question_answers)).getChildAt(0)).performClick();
		waitUntil(() -> texts(main.contentDetails).contains("Yes: 1 of 1 votes (100%)"));
		JSONObject poll = ((JSONObject) server.seed("schedule")).getJSONArray("sessions").getJSONObject(0).getJSONObject("poll");
		// A poll without a question must produce a single warning, and keep producing only that
		// one over the next round.
		poll.remove("question");
		Dialog error = onlyWarning();
		poll.put("question", "Was it too long?");
		// OK retries, so once the question is back it shows in the pane.
		error.findViewById(R.id.warning_dialog_ok_btn).performClick();
		waitUntil(() -> texts(main.contentDetails).contains("Was it too long?"));
		// Moves the pane to row 2 and then stops the server. The poll just left must neither
		// replace the pane nor leave it unusable.
		pane(2);
		server.stop();
		int[] ticks = { 0 };
		// waitUntil idles 100 ms before each check and the check passes on its 51st call, so about
		// 5.1 s of looper time pass.
		waitUntil(() -> ++ticks[0] > 50); // past the left poll's next round
		assertTrue(MainTest.detail(main) instanceof SessionFragment);
		assertTrue(texts(laidOut(main.contentDetails, R.id.listview)).startsWith("Coffee break\n"));
	}

	private static long warnings() {
		// Counts every WarningDialog shown so far, including ones already dismissed.
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof WarningDialog).count();
	}

	/** Waits for the warning, and on past the poll's next round: no other warning shows. */
	private static Dialog onlyWarning() throws Exception {
		long before = warnings();
		Dialog error = warning();
		int[] ticks = { 0 };
		// Lets about 5.1 s of looper time pass, long enough for another poll round to raise a
		// second warning if it were going to.
		waitUntil(() -> ++ticks[0] > 50);
		assertEquals(before + 1, warnings());
		return error;
	}

	@Test
	public void aPollLeftOrWithoutAQuestionPollsNoMore() throws Exception {
		// Both poll screen versions read this seeded poll, so changes made here are seen on their
		// next request.
		JSONObject poll = ((JSONObject) server.seed("schedule")).getJSONArray("sessions").getJSONObject(0).getJSONObject("poll");
		for (Class<? extends Activity> c : Arrays.asList(SessionPollActivity.class, SessionPollActivityV2.class)) {
			Intent i = new Intent().putExtra("id", 11).putExtra("name", "Keynote");
			ActivityController<? extends Activity> left = Robolectric.buildActivity(c, i).setup();
			TextView leftQuestion = (TextView) left.get().findViewById(R.id.question_text);
			waitUntil(() -> "Did the keynote meet your expectations?".equals(leftQuestion.getText().toString()));
			Object text = poll.get("question");
			poll.put("question", "Was it too long?");
			CountDownLatch reply = new CountDownLatch(1);
			boolean[] asked = { false };
			// Put ahead of the other areas, this one catches only the first poll request after the
			// change and blocks it on the latch for up to 10 s, holding the reply back.
			server.areas.add(0, r -> r.path.equals("/api/v2/poll") && !asked[0] && (asked[0] = true) && reply.await(10, TimeUnit.SECONDS) ? null : null);
			// Three seconds of looper time start the next poll round, whose request then blocks in
			// the area above.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the next round is sent
			waitUntil(() -> asked[0]);
			// Destroying the screen while its request is held stands for leaving it or rotating
			// it.
			left.destroy(); // before its reply, left or turned
			reply.countDown();
			// A fresh screen of the same class must show the changed question once the held reply
			// has been let through.
			TextView question = (TextView) Robolectric.buildActivity(c, i).setup().get().findViewById(R.id.question_text);
			waitUntil(() -> "Was it too long?".equals(question.getText().toString()));
			poll.remove("question");
			// Exactly one warning must appear, which shows that the destroyed screen does not
			// raise its own.
			onlyWarning().dismiss();
			// The destroyed screen's text must keep the old question, so the late reply did not
			// update it.
			assertEquals("Did the keynote meet your expectations?", leftQuestion.getText().toString());
			poll.put("question", text);
		}
	}

	/** The main screen as the framework rebuilds it from the state it saved, e.g. after the app was ended in the background. */
	private MainActivity rebuilt() {
		Bundle state = new Bundle();
		// Only the saved state is carried over; the old main is not destroyed here.
		new Instrumentation().callActivityOnSaveInstanceState(main, state);
		return Robolectric.buildActivity(MainActivity.class, new Intent()).setup(state).get();
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void onXlargeThePaneOutlivesARotationAndARebuild() throws Exception {
		MainTest.signIn(server, "anna@example.com", "Anna Nowak");
		open(1);
		Fragment session = MainTest.detail(main);
		// recreate stands for a rotation.
		main.recreate(); // a rotation
		// The same fragment object must be reattached to the new activity, so the test follows it
		// to find the new main.
		waitUntil(() -> session.getActivity() != main);
		main = (MainActivity) session.getActivity();
		server.stop();
		main.contentDetails.findViewById(R.id.session_btn_add_favourites).performClick();
		// The warning must be built on the current activity, not the destroyed one.
		assertSame(main, ((ContextWrapper) warning().getContext()).getBaseContext());
		startServer();
		App.setSessionList(null); // the process ends, and App's schedule with it
		// Clearing the schedule and the people map leaves the pane nothing cached to draw from.
		App.getPersonMap().clear();
		main = rebuilt();
		String pane = texts(laidOut(main.contentDetails, R.id.listview));
		// After the rebuild the pane must reload session 12 by itself, speakers included.
		assertTrue(pane, pane.startsWith("Data-driven campaigns\n") && pane.contains("Julia Reed"));
		// Each pair is a row and the button to tap: session 12's slides, session 12's poll and
		// session 11's poll.
		for (int[] rowButton : new int[][] { { 1, R.id.session_btn_slides }, { 1, R.id.session_btn_poll }, { 0, R.id.session_btn_poll } }) {
			paneButton(rowButton[0], rowButton[1]).performClick();
			main.getSupportFragmentManager().executePendingTransactions();
			Class<?> shown = MainTest.detail(main).getClass();
			// m is a separate variable so the lambdas below can capture it.
			MainActivity m = main = rebuilt();
			assertEquals(shown, MainTest.detail(m).getClass());
			// Beyond its class, each restored fragment must still work: decks list, version-1
			// voting, and the version-2 question loading.
			if (shown == SessionSlideDecsFragment.class)
				assertEquals("Workshop handout\nExercises\n", texts(laidOut(m.contentDetails, R.id.slide_decks_list)));
			else if (shown == SessionPollFragment.class) {
				m.contentDetails.findViewById(R.id.button_no).performClick();
				waitUntil(() -> ((TextView) m.contentDetails.findViewById(R.id.no_data_text)).getText().toString().equals("No: 1 of 1 votes (100%)"));
			} else
				waitUntil(() -> ((TextView) m.contentDetails.findViewById(R.id.question_text)).getText().toString().equals("Did the keynote meet your expectations?"));
		}
	}
}
