/*
 * Exercises the calendar screens against a local server whose seeded JSON the tests edit
 * beforehand and read back afterwards. The screens covered are the own and another person's
 * calendar, proposing a meeting through the place and person pickers, and opening, accepting,
 * rejecting and cancelling meetings. The offline and reload, rejected-token, recreation and
 * late-reply paths are covered as well. The shared state is the server field and the USER_ID and
 * USER_TOKEN preferences, which signIn writes before screens that talk to the server are built.
 * Each test that opens MainActivity first runs savedEventMenu. Helpers find a day's slot list by
 * walking the view tree, lay lists out so that row views exist, and hand picker results back by
 * hand.
 */
package com.talnomex.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Sha1;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.activity.CalendarAddAppointmentActivity;
import com.talnomex.conference.activity.CalendarAppointmentDetailsActivity;
import com.talnomex.conference.activity.CalendarInviteActivity;
import com.talnomex.conference.activity.CalendarPlaceActivity;
import com.talnomex.conference.activity.CalendarViewPagerActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.PlaceActivity;
import com.talnomex.conference.activity.ProfileActivity;
import com.talnomex.conference.activity.StartActivity;
import com.talnomex.conference.model.CalendarDayInterval;
import com.talnomex.conference.model.Place;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;

import conference.server.Req;

public class CalendarTest extends StandInTest {
	/**
	 * Times are in seconds. DAY2 is 86400 s after DAY1, and SLOT0 lies 32400 s into DAY1, so a
	 * list starting at SLOT0 counts as DAY1's page.
	 */
	static final long DAY1 = 1781049600, DAY2 = 1781136000, SLOT0 = 1781082000;

	/** A reply of the app's own web client. */
	private byte[] call(String url, Map<String, String> post) throws Exception {
		// The one-slot array lets the anonymous callback store a result that the waiting lambda
		// can see, since both capture only effectively final locals.
		byte[][] reply = new byte[1][];
		WebServiceClient.IWebserviceCallback cb = new WebServiceClient.IWebserviceCallback() {
			public void onResponseReceived(byte[] r) {
				reply[0] = r;
			}

			public void onError(Exception e) {
				// An error stores an empty array rather than null, so waitUntil still ends and the
				// caller gets zero bytes.
				reply[0] = new byte[0];
			}
		};
		// A null map picks GET, and any map, even an empty one, picks POST.
		if (post == null) WebServiceClient.doGet(url, cb);
		else WebServiceClient.doPost(url, post, cb);
		waitUntil(() -> reply[0] != null);
		return reply[0];
	}

	/** Signs in as SignInActivity does (password "secret"). */
	private void signIn(String email) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("email", email);
		p.put("password", Sha1.getHash("secret"));
		// The reply's data object supplies id and token. A failed call gives an empty body, which
		// the JSONObject constructor rejects, so a failed sign-in fails the test right here.
		JSONObject data = new JSONObject(new String(call(NetworkUtils.SIGNIN_SERVICE, p), "UTF-8")).getJSONObject("data");
		// These are the two values that restartsAtTheStart later expects to be cleared to -1 and
		// an empty string.
		PreferencesUtil.putInt("USER_ID", data.getInt("id"));
		PreferencesUtil.putString("USER_TOKEN", data.getString("token"));
	}

	private JSONObject calendar() throws Exception {
		// This is the JSON the server answers from. Edits made here change later replies, and
		// reads see what the app has stored, such as new or deleted meetings.
		return (JSONObject) server.seed("calendar");
	}

	private JSONObject meeting(int id) throws Exception {
		// A linear scan by id. null means the server no longer holds the meeting, which the cancel
		// and reject tests assert.
		JSONArray all = calendar().getJSONArray("meetings");
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getInt("id") == id) return all.getJSONObject(i);
		return null;
	}

	/** The laid-out slot list of the day shown under root, once loaded. */
	private ListView day(View root, long day) throws Exception {
		ListView[] found = new ListView[1];
		// dayList is re-run on each poll, because the list exists only after the days load and the
		// pager builds its page.
		waitUntil(() -> (found[0] = dayList(root, day)) != null);
		// Measuring and laying out at 480 by 2000 creates the row views; without this, getChildAt
		// and the row clicks would find no children.
		found[0].measure(0, 0);
		found[0].layout(0, 0, 480, 2000);
		return found[0];
	}

	private static ListView dayList(View v, long day) {
		// A schedule list qualifies only once its adapter has rows, because the first row's start
		// is what tells which day the page shows.
		if (v instanceof ListView && v.getId() == R.id.schedule_list && ((ListView) v).getAdapter() != null && ((ListView) v).getAdapter().getCount() > 0) {
			long start = ((CalendarDayInterval) ((ListView) v).getAdapter().getItem(0)).getStart();
			// The window is half-open: for example SLOT0 = DAY1 + 32400 matches DAY1, but it is
			// below DAY2 and so not on DAY2's page.
			return start >= day && start < day + 86400 ? (ListView) v : null;
		}
		// Depth-first over child views. The loop condition ends at once for a view that is not a
		// ViewGroup.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = dayList(((ViewGroup) v).getChildAt(i), day);
			if (l != null) return l;
		}
		return null;
	}

	private static String row(ListView list, int i) {
		// The index is a child index, which equals the adapter position only while the list sits
		// at its top, as after day's layout.
		return ((TextView) list.getChildAt(i).findViewById(R.id.calendar_row_title)).getText().toString();
	}

	/** The own calendar, as the banner of types 5 and 6 opens it. */
	private ActivityController<CalendarViewPagerActivity> ownCalendar() {
		// No user_id extra is given. The title extra is what the tests later read back from the
		// action bar.
		return Robolectric.buildActivity(CalendarViewPagerActivity.class, new Intent().putExtra("title", "Appointment")).setup();
	}

	/** Hands a picker's result back to the screen that started it. */
	private static void back(Activity picker, Activity caller) {
		// The picker must already have finished itself, for example through its done item. Its
		// result code and data then reach the caller's onActivityResult through the shadow.
		assertTrue(picker.isFinishing());
		shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	private static ListView loaded(Activity a, int count) throws Exception {
		ListView list = (ListView) a.findViewById(R.id.listview);
		// The list is laid out again on each poll. The count is the adapter's total with footers
		// included, so paging continues until exactly that many rows exist.
		waitUntil(() -> {
			list.measure(0, 0);
			list.layout(0, 0, 480, 2000); // its last row in view: the next page is asked for
			return list.getAdapter().getCount() == count;
		});
		return list;
	}

	private static void tapPerson(ListView list, String name) {
		// Every visible row whose texts contain the name is clicked through its
		// element_person_row. A row scrolled out of view has no child and is not found.
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(name)) list.getChildAt(i).findViewById(R.id.element_person_row).performClick();
	}

	/** The event's menu, saved by StartActivity on its way to SplashActivity. */
	private void savedEventMenu() throws Exception {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Only StartActivity's hand-off to its next screen is awaited; that next screen itself is
		// never built.
		waitUntil(() -> shadowOf(start).getNextStartedActivity() != null);
	}

	/** MainActivity on its menu's "Calendar" entry. */
	private MainActivity myCalendarFromTheMenu() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView menu = (ListView) main.findViewById(R.id.menu_list);
		// The loop starts at position 1, so the first menu row is skipped. Each row is built
		// through the adapter and compared by its texts, "Calendar" plus a newline.
		for (int i = 1; i < menu.getAdapter().getCount(); i++)
			if (texts(menu.getAdapter().getView(i, null, menu)).equals("Calendar\n")) menu.performItemClick(null, i, 0);
		return main;
	}

	@Test
	public void ownCalendarByDayFromTheMenuWithTheNowItem() throws Exception {
		// Half a day before now, so the added day's from-to window covers the current moment and
		// the "now" action has a day to move to.
		long today = System.currentTimeMillis() / 1000 - 43200;
		calendar().getJSONArray("days").put(new JSONObject().put("day", today).put("from", today).put("to", today + 86400));
		savedEventMenu();
		signIn("anna@example.com");
		MainActivity main = myCalendarFromTheMenu();
		ListView day1 = day(main.findViewById(R.id.content_frame), DAY1);
		assertEquals("Free", row(day1, 0));
		assertEquals("Invitation from Mark Stone", row(day1, 7));
		// The pager has no XML id and is looked up by the hash code of "VP".
		ViewPager pager = (ViewPager) main.findViewById("VP".hashCode());
		// Three pages: the two seeded days plus the one added above.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		shadowOf(main).clickMenuItem(R.id.schedule_now);
		// schedule_now jumps to the page holding the current time, which is the third, added day.
		assertEquals(2, pager.getCurrentItem());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void inTheTwoPaneLayoutASlotOpensTheMeetingScreen() throws Exception {
		savedEventMenu();
		signIn("anna@example.com");
		MainActivity main = myCalendarFromTheMenu();
		assertTrue(main.contentDetails != null);
		// Row 7 of DAY1 is the invitation. Even with a details pane, its click starts
		// CalendarAppointmentDetailsActivity with appointment id 2.
		day(main.findViewById(R.id.content_frame), DAY1).getChildAt(7).performClick();
		assertEquals(2, follow(main, CalendarAppointmentDetailsActivity.class).getIntent().getIntExtra("appointment_id", -1));
		android.support.v4.app.Fragment calendar = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		main.recreate(); // a rotation
		// The same fragment object is reattached after recreate, so the test waits for its
		// activity to change.
		waitUntil(() -> calendar.getActivity() != main);
		// The loading dialog must belong to the rebuilt activity, not the destroyed one.
		assertTrue(((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext() == calendar.getActivity()); // the loading dialog is the new screen's
		day(calendar.getActivity().findViewById(R.id.content_frame), DAY1);
	}

	@Test
	public void aPersonsCalendarFromTheProfileAndFromTheBanner() throws Exception {
		signIn("anna@example.com");
		// ProfileActivity takes person 3 from App's person map, so that profile is fetched and
		// parsed into the map first.
		App.getPersonMap().put(3, new JSonParser().getPerson(call(NetworkUtils.PROFILE_SERVICE + "/3", null)));
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("ID", 3)).setup().get();
		profile.findViewById(R.id.user_profile_set_meeting).performClick();
		CalendarViewPagerActivity julia = follow(profile, CalendarViewPagerActivity.class);
		assertEquals("Julia Reed", julia.getSupportActionBar().getTitle());
		ListView day1 = day(julia.getWindow().getDecorView(), DAY1);
		assertEquals("Free", row(day1, 0));
		assertEquals("Busy", row(day1, 4));
		assertEquals("Invitation from Mark Stone", row(day1, 7));

		// A type-5 broadcast makes the profile's notification banner visible, and clicking the
		// banner opens the own calendar.
		profile.sendBroadcast(new Intent("com.talnomex.conference.DISPLAY_MESSAGE").putExtra("type", 5).putExtra("message", "Julia accepted"));
		waitUntil(() -> profile.findViewById(R.id.button_notification_ll).getVisibility() == View.VISIBLE);
		profile.findViewById(R.id.button_notification_ll).performClick();
		CalendarViewPagerActivity own = follow(profile, CalendarViewPagerActivity.class);
		assertEquals("Appointment", own.getSupportActionBar().getTitle());
		// Row 2 of DAY2 is the signed-in user's proposal, meeting 3 in the seed.
		assertEquals("Proposed to Tom Berg", row(day(own.getWindow().getDecorView(), DAY2), 2));
	}

	@Test
	public void proposeAMeetingOnAFreeSlotWithAListedPlaceAndAnotherPerson() throws Exception {
		JSONArray people = ((JSONObject) server.seed("people")).getJSONArray("people");
		// Eight extra attendees, ids 6 to 13, push the invite list onto a second page.
		for (int id = 6; id <= 13; id++)
			people.put(new JSONObject().put("id", id).put("first_name", "Guest" + id).put("last_name", "Zimmer").put("person_type", "attendee"));
		signIn("anna@example.com");
		CalendarViewPagerActivity julia = Robolectric.buildActivity(CalendarViewPagerActivity.class,
				new Intent().putExtra("user_id", 3).putExtra("user_name", "Julia Reed")).setup().get();
		// Row 0 of DAY1 is a free slot. Its click opens the add screen with that slot's time and
		// person 3 as invitee.
		day(julia.getWindow().getDecorView(), DAY1).getChildAt(0).performClick();
		CalendarAddAppointmentActivity add = follow(julia, CalendarAddAppointmentActivity.class);
		assertEquals(SLOT0, add.getIntent().getLongExtra("meeting_time", 0));
		assertEquals("Julia Reed", ((TextView) add.findViewById(R.id.person_txt)).getText().toString());

		add.findViewById(R.id.place_btn).performClick();
		CalendarPlaceActivity places = follow(add, CalendarPlaceActivity.class);
		assertEquals("Choose a place", places.getSupportActionBar().getTitle());
		ListView list = loaded(places, 5); // three places (one of them Anna's own), the progress footer and the "other place" footer
		// Position 1 is the second place row, Venue cafe, whose id 2 is checked on the stored
		// meeting below.
		list.performItemClick(list.getChildAt(1), 1, 1);
		shadowOf(places).clickMenuItem(R.id.done);
		back(places, add);
		assertEquals("Venue cafe", ((TextView) add.findViewById(R.id.place_txt)).getText().toString());

		add.findViewById(R.id.person_btn).performClick();
		CalendarInviteActivity invite = follow(add, CalendarInviteActivity.class);
		tapPerson(loaded(invite, 12), "Guest9 Zimmer"); // page 2: the 11th attendee, and the progress footer
		back(invite, add);
		assertEquals("Guest9 Zimmer", ((TextView) add.findViewById(R.id.person_txt)).getText().toString());

		((EditText) add.findViewById(R.id.message)).setText("Coffee?");
		shadowOf(add).clickMenuItem(R.id.done);
		waitUntil(add::isFinishing);
		// Done posts the meeting and the server stores it as meeting 4.
		JSONObject m = meeting(4);
		// from 1 is the signed-in user.
		assertEquals(1, m.getInt("from"));
		// to 9 is Guest9, the person picked last, who replaced person 3.
		assertEquals(9, m.getInt("to"));
		assertEquals(SLOT0, m.getLong("time"));
		assertEquals(2, m.getInt("place_id"));
		assertEquals("Coffee?", m.getString("note"));
	}

	@Test
	public void proposeWithoutPlaceOrPersonWithAnotherPlaceAndAfterAReload() throws Exception {
		signIn("anna@example.com");
		CalendarViewPagerActivity own = ownCalendar().get();
		day(own.getWindow().getDecorView(), DAY1).getChildAt(0).performClick();
		CalendarAddAppointmentActivity add = follow(own, CalendarAddAppointmentActivity.class);
		// Done with neither a place nor a person chosen is refused with a toast asking for a place
		// first.
		shadowOf(add).clickMenuItem(R.id.done);
		assertEquals(add.getString(R.string.choose_place), lastToast());

		add.findViewById(R.id.place_btn).performClick();
		CalendarPlaceActivity places = follow(add, CalendarPlaceActivity.class);
		loaded(places, 5);
		shadowOf(places).clickMenuItem(R.id.done);
		assertEquals(places.getString(R.string.select_place), lastToast());
		EditText other = (EditText) places.findViewById(R.id.new_place);
		((View) other.getParent()).performClick();
		shadowOf(places).clickMenuItem(R.id.done);
		assertEquals(places.getString(R.string.fill_in_the_field), lastToast());
		other.setText("Hotel bar");
		shadowOf(places).clickMenuItem(R.id.done);
		back(places, add);

		shadowOf(add).clickMenuItem(R.id.done);
		assertEquals(add.getString(R.string.invite_person), lastToast());
		add.findViewById(R.id.person_btn).performClick();
		CalendarInviteActivity invite = follow(add, CalendarInviteActivity.class);
		loaded(invite, 4);
		MenuBuilder menu = new MenuBuilder(invite);
		invite.onCreateOptionsMenu(menu);
		MenuItem search = menu.findItem(R.id.news_search);
		search.expandActionView();
		((EditText) search.getActionView().findViewById(R.id.search_edit_text)).setText("berg");
		// Typing "berg" narrows the list to two rows, one of them the wanted person.
		tapPerson(loaded(invite, 2), "Tom Berg");
		back(invite, add);
		// With the server stopped the post fails and the warning shows.
		server.stop();
		shadowOf(add).clickMenuItem(R.id.done);
		warning();
		// The server is restarted and the sign-in repeated before Reload resends the meeting.
		startServer();
		signIn("anna@example.com");
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_ok_btn).performClick();
		waitUntil(add::isFinishing);
		JSONObject m = meeting(4);
		assertEquals(4, m.getInt("to"));
		// The typed place becomes the second custom place, and the meeting refers to it by
		// custom_place_id rather than place_id.
		assertEquals("Hotel bar", calendar().getJSONArray("custom_places").getJSONObject(1).getString("name"));
		assertEquals(2, m.getInt("custom_place_id"));
	}

	@Test
	public void openAMeetingItsPlaceAndCancelYourProposal() throws Exception {
		signIn("anna@example.com");
		// The controller is kept so the same screen can later be paused and resumed.
		ActivityController<CalendarViewPagerActivity> c = ownCalendar();
		CalendarViewPagerActivity own = c.get();
		day(own.getWindow().getDecorView(), DAY1).getChildAt(7).performClick();
		CalendarAppointmentDetailsActivity details = follow(own, CalendarAppointmentDetailsActivity.class);
		TextView person = (TextView) details.findViewById(R.id.person_txt);
		// Details load after the screen opens, so the person text is awaited before any check.
		waitUntil(() -> person.getText().length() > 0);
		assertTrue(person.getText().toString().startsWith("Mark Stone\n"));
		assertEquals("Venue cafe\nMain venue, ground floor", ((TextView) details.findViewById(R.id.place_txt)).getText().toString());
		assertEquals("Coffee after the workshop?", ((TextView) details.findViewById(R.id.message_txt)).getText().toString());
		assertTrue(details.findViewById(R.id.accept_layout).isShown());
		details.findViewById(R.id.place_btn).performClick();
		// The place intent is only inspected, never launched. It carries the meeting's Place as a
		// serializable extra.
		Intent place = shadowOf(details).getNextStartedActivity();
		assertEquals(PlaceActivity.class.getName(), place.getComponent().getClassName());
		assertEquals("Venue cafe", ((Place) place.getSerializableExtra("place")).getName());

		// Row 2 of DAY2 is the signed-in user's own proposal, meeting 3, which that user may
		// cancel.
		day(own.getWindow().getDecorView(), DAY2).getChildAt(2).performClick();
		details = follow(own, CalendarAppointmentDetailsActivity.class);
		View cancel = details.findViewById(R.id.cancel_btn);
		waitUntil(cancel::isShown);
		assertEquals("Hotel lobby", ((TextView) details.findViewById(R.id.place_txt)).getText().toString());
		// For this meeting neither the place arrow nor the message row shows.
		assertFalse(details.findViewById(R.id.place_arrow_bg).isShown());
		assertFalse(details.findViewById(R.id.message_layout).isShown());
		cancel.performClick();
		waitUntil(details::isFinishing);
		assertEquals(null, meeting(3));
		// Pausing and resuming the same controller reloads the calendar, so slot 2 of DAY2 turns
		// back to free.
		c.pause().resume();
		ListView day2 = day(own.getWindow().getDecorView(), DAY2);
		waitUntil(() -> "free".equals(((CalendarDayInterval) day2.getAdapter().getItem(2)).getStatus()));
	}

	@Test
	public void acceptOrRejectAnInvitation() throws Exception {
		signIn("anna@example.com");
		CalendarAppointmentDetailsActivity details = Robolectric.buildActivity(CalendarAppointmentDetailsActivity.class,
				new Intent().putExtra("appointment_id", 2)).setup().get();
		View accept = details.findViewById(R.id.accept_btn);
		waitUntil(accept::isShown);
		accept.performClick();
		// Accepting marks meeting 2 accepted on the server and hides the accept row; the cancel
		// button stays hidden too.
		waitUntil(() -> meeting(2).getBoolean("accepted") && !details.findViewById(R.id.accept_layout).isShown());
		assertFalse(details.findViewById(R.id.cancel_btn).isShown());
		assertEquals("Meeting with Mark Stone", row(day(ownCalendar().get().getWindow().getDecorView(), DAY1), 7));
		// The other side of meeting 2 now sees it as a meeting too, named after the first account.
		signIn("mark@example.com");
		assertEquals("Meeting with Anna Nowak", row(day(ownCalendar().get().getWindow().getDecorView(), DAY1), 7));

		signIn("tom@example.com");
		// This account is the invitee of meeting 3. Its reject deletes the meeting and frees slot
		// 2 of DAY2 for both sides.
		CalendarAppointmentDetailsActivity invited = Robolectric.buildActivity(CalendarAppointmentDetailsActivity.class,
				new Intent().putExtra("appointment_id", 3)).setup().get();
		View reject = invited.findViewById(R.id.reject_btn);
		waitUntil(reject::isShown);
		reject.performClick();
		waitUntil(invited::isFinishing);
		assertEquals(null, meeting(3));
		assertEquals("Free", row(day(ownCalendar().get().getWindow().getDecorView(), DAY2), 2));
		signIn("anna@example.com");
		assertEquals("Free", row(day(ownCalendar().get().getWindow().getDecorView(), DAY2), 2));
	}

	private static void restartsAtTheStart(Activity a) throws Exception {
		Intent[] next = new Intent[1];
		// The next started screen is polled for because the sign-out follows a server reply.
		waitUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(StartActivity.class.getName(), next[0].getComponent().getClassName());
		assertTrue(a.isFinishing());
		// A rejected token must reset USER_ID to -1 and USER_TOKEN to an empty string.
		assertEquals(-1, PreferencesUtil.getInt("USER_ID"));
		assertEquals("", PreferencesUtil.getString("USER_TOKEN"));
	}

	@Test
	public void aRejectedTokenSignsOutAndRestartsAtTheStart() throws Exception {
		savedEventMenu();
		PreferencesUtil.putInt("USER_ID", 1);
		// User 1 with a token the server refuses. Both MainActivity's calendar and the standalone
		// calendar must sign out.
		PreferencesUtil.putString("USER_TOKEN", "no-longer-valid");
		restartsAtTheStart(myCalendarFromTheMenu());
		// The preferences are set again because the first restart cleared them.
		PreferencesUtil.putInt("USER_ID", 1);
		PreferencesUtil.putString("USER_TOKEN", "no-longer-valid");
		restartsAtTheStart(ownCalendar().get());
	}

	@Test
	public void withNoNetworkTheCachedDaysAndPlacesAreUsedOrTheReloadDialogShows() throws Exception {
		savedEventMenu();
		signIn("anna@example.com");
		// The server is stopped before MainActivity opens, so with nothing cached the days request
		// fails and the warning offers a reload.
		server.stop();
		MainActivity main = myCalendarFromTheMenu();
		warning();
		assertEquals(main.getString(R.string.internet_connection_error),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_text)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_cancel_btn).performClick();
		shadowOf(main).clickMenuItem(R.id.schedule_now); // no days: nothing to move to

		CalendarViewPagerActivity own = ownCalendar().get();
		// The standalone calendar, also offline, shows the warning as well. Reload after the
		// restart and sign-in then loads DAY1.
		warning();
		startServer();
		signIn("anna@example.com");
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_ok_btn).performClick();
		day(own.getWindow().getDecorView(), DAY1);
		// Loading the places once while online lets the later offline place list fill from what
		// was stored.
		loaded(Robolectric.buildActivity(CalendarPlaceActivity.class).setup().get(), 5);
		server.stop();
		CalendarViewPagerActivity offline = ownCalendar().get();
		waitUntil(() -> offline.findViewById("VP".hashCode()) != null);
		// Offline, the pager is built from the two days loaded earlier.
		assertEquals(2, ((ViewPager) offline.findViewById("VP".hashCode())).getAdapter().getCount());
		loaded(Robolectric.buildActivity(CalendarPlaceActivity.class).setup().get(), 5);
	}

	/** Waits until every request sent so far has been answered and its reply handled. */
	private static void answered() throws Exception {
		// The counts come from the app's request executor. When completed equals submitted, no
		// request is pending, and idling the main looper then runs the posted reply handlers.
		ThreadPoolExecutor requests = requests();
		waitUntil(() -> requests.getCompletedTaskCount() == requests.getTaskCount());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Holds the stand-in's answers to the paths matching regex until the latch opens, then refuses them; asked[0] tells that one came. */
	private CountDownLatch hold(String regex, boolean[] asked) {
		CountDownLatch gate = new CountDownLatch(1);
		// Added first in areas, so this rule is tried before the normal handlers. The && chain
		// records the ask and then blocks. If await times out after 10 seconds it yields false,
		// and the request goes on to the normal handlers.
		server.areas.add(0, r -> r.path.matches(regex) && (asked[0] = true) && gate.await(10, TimeUnit.SECONDS) ? Req.error(1, "Try later") : null);
		return gate;
	}

	@Test
	public void theDaysSurviveARecreationAndRepliesAfterLeavingAreIgnored() throws Exception {
		savedEventMenu();
		signIn("anna@example.com");
		ActivityController<CalendarViewPagerActivity> c = ownCalendar();
		day(c.get().getWindow().getDecorView(), DAY1);
		// recreate runs the full teardown and rebuild, and the rebuilt screen must show DAY1
		// again.
		c.recreate(); // a rotation, or a restore after the process was ended
		day(c.get().getWindow().getDecorView(), DAY1);

		boolean[] asked = new boolean[1];
		// Only a calendar request by numeric id, with or without a trailing slash, is held.
		CountDownLatch gate = hold("/api/v2/calendar/\\d+/?", asked);
		ActivityController<CalendarViewPagerActivity> left = ownCalendar();
		waitUntil(() -> asked[0]);
		// The screen is destroyed while its request is still held. The test passes only if
		// handling the late refusal on the dead screen does not fail.
		left.pause().stop().destroy();
		gate.countDown();
		answered();

		asked[0] = false;
		gate = hold("/api/v2/calendar/days", asked);
		MainActivity main = myCalendarFromTheMenu();
		waitUntil(() -> asked[0]);
		// The calendar is replaced by the Schedule entry while its days request is held, so the
		// refusal arrives for a fragment no longer shown.
		select(main, "Schedule");
		shadowOf(Looper.getMainLooper()).idle();
		gate.countDown();
		answered();
	}

	@Test
	public void aRefusedMeetingOrARejectedReplyEndsTheProgressDialog() throws Exception {
		signIn("anna@example.com");
		CalendarAddAppointmentActivity add = Robolectric.buildActivity(CalendarAddAppointmentActivity.class,
				new Intent().putExtra("user_id", 3).putExtra("meeting_time", 1L)).setup().get();
		add.findViewById(R.id.place_btn).performClick();
		Place cafe = new Place();
		cafe.setId(2);
		cafe.setName("Venue cafe");
		// A hand-made Place is fed in as the picker's result, so no picker screen is built.
		shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("place", cafe));
		shadowOf(add).clickMenuItem(R.id.done);
		Dialog sending = ShadowDialog.getLatestDialog();
		// The sending dialog must close on the refusal, while the server's message is toasted and
		// the screen stays open.
		waitUntil(() -> !sending.isShowing());
		assertEquals("Not a meeting time of the event", lastToast());
		assertFalse(add.isFinishing());

		// Meeting 9 names person 99 as invitee, who is absent from the seed.
		calendar().getJSONArray("meetings").put(new JSONObject().put("id", 9).put("from", 1).put("to", 99).put("time", SLOT0).put("place_id", 1));
		for (int id : new int[] { 99, 9 }) { // no such meeting; a meeting with no such person, shown all the same
			Activity details = Robolectric.buildActivity(CalendarAppointmentDetailsActivity.class, new Intent().putExtra("appointment_id", id)).setup().get();
			Dialog loading = ShadowDialog.getLatestDialog();
			waitUntil(() -> !loading.isShowing());
			// Time text appears only when a meeting came back: filled for id 9, empty for id 99.
			assertEquals(id == 9, ((TextView) details.findViewById(R.id.time_txt)).getText().length() > 0);
		}
	}

	@Test
	public void aPageAnsweredWithAnErrorIsAskedForAgainAndAnEarlierSearchIsIgnored() throws Exception {
		JSONArray people = ((JSONObject) server.seed("people")).getJSONArray("people");
		for (int id = 6; id <= 13; id++)
			people.put(new JSONObject().put("id", id).put("first_name", "Guest" + id).put("last_name", "Zimmer").put("person_type", "attendee"));
		Set<String> refused = new HashSet<String>();
		// Each path's first page-2 request is refused. Set.add returns false on repeats, so the
		// retry is answered normally.
		server.areas.add(0, r -> "2".equals(r.query.get("page")) && refused.add(r.path) ? Req.error(1, "Try again") : null);
		signIn("anna@example.com");
		CalendarInviteActivity invite = Robolectric.buildActivity(CalendarInviteActivity.class).setup().get();
		// Loading reaches 12 rows only because the refused page was asked for again.
		loaded(invite, 12); // the second page, after its refusal
		assertEquals("Try again", lastToast());

		MenuBuilder menu = new MenuBuilder(invite);
		invite.onCreateOptionsMenu(menu);
		menu.findItem(R.id.news_search).expandActionView();
		EditText search = (EditText) menu.findItem(R.id.news_search).getActionView().findViewById(R.id.search_edit_text);
		// Typing and then clearing sends a search followed by the full list.
		search.setText("berg");
		search.setText("");
		answered();
		// After both replies are handled, the list must hold the full 12 rows, not the earlier
		// search's result.
		assertEquals(12, ((ListView) invite.findViewById(R.id.listview)).getAdapter().getCount());
	}

	/** Taps the button with the server away, then Reload in the warning once it is back, signed in as email. */
	private void tapOfflineThenReload(View button, String email) throws Exception {
		server.stop();
		button.performClick();
		warning();
		startServer();
		signIn(email);
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_ok_btn).performClick();
	}

	@Test
	public void aFailedAcceptCancelOrRejectIsSentAgainOnReload() throws Exception {
		signIn("anna@example.com");
		CalendarAppointmentDetailsActivity details = Robolectric.buildActivity(CalendarAppointmentDetailsActivity.class,
				new Intent().putExtra("appointment_id", 2)).setup().get();
		// The button shows only after the meeting loads, so it is awaited before the offline tap.
		waitUntil(details.findViewById(R.id.accept_btn)::isShown);
		tapOfflineThenReload(details.findViewById(R.id.accept_btn), "anna@example.com");
		waitUntil(() -> meeting(2).getBoolean("accepted"));

		// Resource ids are kept as strings in the table and parsed back at use. Each row pairs an
		// account with the button it may press on meeting 3.
		String[][] cases = { { "anna@example.com", "" + R.id.cancel_btn }, { "tom@example.com", "" + R.id.reject_btn } };
		for (String[] c : cases) {
			// The stop and start restore meeting 3 for each case, since the first case deletes it.
			server.stop();
			startServer(); // meeting 3 as seeded
			signIn(c[0]);
			CalendarAppointmentDetailsActivity m3 = Robolectric.buildActivity(CalendarAppointmentDetailsActivity.class,
					new Intent().putExtra("appointment_id", 3)).setup().get();
			View button = m3.findViewById(Integer.parseInt(c[1]));
			waitUntil(button::isShown);
			tapOfflineThenReload(button, c[0]);
			// The resent cancel or reject deletes meeting 3 and closes the screen.
			waitUntil(m3::isFinishing);
			assertEquals(null, meeting(3));
		}
	}

	@Test
	public void aPlaceOrTheOtherPlaceIsTakenByItsPositionInAListLongerThanTheScreen() throws Exception {
		// Eight more places, ids 3 to 10, give 13 rows with the two footers, more than a
		// 300-pixel-high layout shows.
		for (int id = 3; id <= 10; id++)
			calendar().getJSONArray("places").put(new JSONObject().put("id", id).put("name", "Room " + id).put("address", "Level " + id));
		signIn("anna@example.com");
		CalendarPlaceActivity places = Robolectric.buildActivity(CalendarPlaceActivity.class).setup().get();
		ListView list = loaded(places, 13);
		// Only the top rows get views now. Because the list sits at its top, the last child's
		// index equals its adapter position, so the chosen place must be the adapter's item there.
		list.layout(0, 0, 480, 300); // some rows out of view
		int last = list.getChildCount() - 1;
		list.performItemClick(list.getChildAt(last), last, last);
		shadowOf(places).clickMenuItem(R.id.done);
		assertEquals(((Place) list.getAdapter().getItem(last)).getName(), ((Place) shadowOf(places).getResultIntent().getSerializableExtra("place")).getName());

		CalendarPlaceActivity other = Robolectric.buildActivity(CalendarPlaceActivity.class).setup().get();
		loaded(other, 13).layout(0, 0, 480, 300);
		EditText name = (EditText) other.findViewById(R.id.new_place);
		((View) name.getParent()).performClick();
		name.setText("Hotel bar");
		shadowOf(other).clickMenuItem(R.id.done);
		assertEquals("Hotel bar", ((Place) shadowOf(other).getResultIntent().getSerializableExtra("place")).getName());
	}
}
