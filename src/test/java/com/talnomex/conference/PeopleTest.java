/*
 * Robolectric tests cover the people directory and profiles: paging and name search in the list,
 * the reload dialog when the server is down, which contact rows a profile shows or hides, tag
 * buttons that filter the list, a speaker profile reached from a chat, and the two-pane layout on
 * extra-large landscape screens. Most tests go through `open`, which starts the app from its first
 * activity, signs in user 5 and selects a menu entry. `open` keeps the main activity's controller
 * in `mainCtl` so a test can pause and resume it. Helpers lay the list out at a fixed size, find
 * rows by their text and find tag buttons by walking the view tree. Some tests read or reset
 * static fields, such as MeetingFragment.staticPeople and the attendee fields of the profile
 * activities.
 */
package com.talnomex.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnomex.conference.activity.CalendarViewPagerActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.activity.ProfileActivity;
import com.talnomex.conference.activity.ProfileActivityMeeting;
import com.talnomex.conference.activity.SessionActivity;
import com.talnomex.conference.activity.SplashActivity;
import com.talnomex.conference.activity.StartActivity;
import com.talnomex.conference.activity.WebPageActivity;
import com.talnomex.conference.fragment.MeetingFragment;
import com.talnomex.conference.fragment.ProfileFragment;
import com.talnomex.marketingmix.R;
import com.talnomex.util.LoadMoreListView;

/** The people directory and the profiles (issue: people and profiles). */
public class PeopleTest extends StandInTest {

	/**
	 * Set by open() so that a test can later pause and resume the same main activity.
	 */
	private ActivityController<MainActivity> mainCtl;

	/** The event started, user 5 signed in, the main screen with the menu entry opened. */
	private MainActivity open(String entry) throws Exception {
		// The start activity must hand over to the splash screen, and the splash must start its
		// next activity, before sign-in. The wait for a non-null session list then holds the test
		// until the app has loaded it.
		SplashActivity splash = follow(Robolectric.buildActivity(StartActivity.class).setup().get(), SplashActivity.class);
		waitUntil(() -> shadowOf(splash).getNextStartedActivity() != null);
		signIn(5);
		mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = mainCtl.get();
		waitUntil(() -> App.getSessionList() != null);
		select(main, entry);
		// Runs the work posted to the main looper, so the selected screen is in place when this
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private static ListView laidOut(Activity a, int id) {
		ListView list = (ListView) a.findViewById(id);
		// A ListView creates views only for the rows that fit during layout, so the list is
		// measured and laid out at 480 by 800 by hand before row() or texts() read its children.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list;
	}

	private static View row(ListView list, String name) {
		// Only children currently laid out are searched, so the name must be among the visible
		// rows. The inner person-row view is returned; a name that is not found fails the test.
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(name)) return list.getChildAt(i).findViewById(R.id.element_person_row);
		throw new AssertionError(name + " not listed");
	}

	/** The profile's button of the tag. */
	private static View tag(View v, String text) {
		// Depth-first search in child order that returns the first Button whose text exactly
		// equals the tag, or null if there is none.
		if (v instanceof android.widget.Button && ((TextView) v).getText().toString().equals(text)) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (tag(((ViewGroup) v).getChildAt(i), text) != null) return tag(((ViewGroup) v).getChildAt(i), text);
		return null;
	}

	private static int people(MainActivity main) {
		ListView list = (ListView) main.findViewById(R.id.listview);
		// The adapter's count includes footer views, so they are subtracted. For example, 11
		// entries with one footer give 10 people.
		return list.getAdapter().getCount() - ((ListView) list).getFooterViewsCount();
	}


	@Test
	public void directoryLoadsMoreAndSearchesByName() throws Exception {
		// Nine attendees with ids 6 to 14 are added. Together with the three seeded people that
		// makes 12: the first page shows 10, and a scroll reporting 11 of 11 rows visible reaches
		// the end and loads the other 2.
		JSONArray seed = ((JSONObject) server.seed("people")).getJSONArray("people");
		for (int i = 6; i <= 14; i++)
			seed.put(new JSONObject().put("id", i).put("first_name", "Guest").put("last_name", "Zeta " + i).put("person_type", "attendee").put("tags", new JSONArray()));
		MainActivity main = open("Attendees");
		waitUntil(() -> people(main) == 10);
		LoadMoreListView list = (LoadMoreListView) laidOut(main, R.id.listview);
		list.onScroll(list, 0, 11, 11);
		waitUntil(() -> people(main) == 12);

		// The search box lives in the people fragment's options menu, so that menu is built
		// directly through the static fragment reference.
		com.actionbarsherlock.internal.view.menu.MenuBuilder menu = new com.actionbarsherlock.internal.view.menu.MenuBuilder(main);
		MeetingFragment.staticPeople.onCreateOptionsMenu(menu, main.getSupportMenuInflater());
		EditText search = MessagesTest.searchBox(menu);
		// Lower-case "kowal" matches part of a last name, leaving one row and the empty-state view
		// hidden. A query that matches nobody gives zero rows, shows the no_people text and shows
		// the empty-state view.
		search.setText("kowal");
		waitUntil(() -> people(main) == 1);
		assertTrue(texts(laidOut(main, R.id.listview)).contains("Lena Kowalska"));
		assertFalse(main.findViewById(R.id.no_data_ll).isShown());
		search.setText("nobody here");
		waitUntil(() -> people(main) == 0);
		assertEquals(main.getString(R.string.no_people), ((TextView) main.findViewById(R.id.no_data_text)).getText().toString());
		assertTrue(main.findViewById(R.id.no_data_ll).isShown());
	}

	@Test
	public void directoryWithNoNetworkShowsTheReloadDialog() throws Exception {
		// The test opens Schedule first so the app finishes loading, then stops the server so that
		// only the directory's own request fails. After a restart and OK, the three seeded people
		// appear.
		MainActivity main = open("Schedule");
		server.stop();
		select(main, "Attendees");
		shadowOf(Looper.getMainLooper()).idle();
		warning();
		startServer();
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_ok_btn).performClick();
		waitUntil(() -> people(main) == 3);
	}

	private ProfileActivity profile(MainActivity main, String name) throws Exception {
		waitUntil(() -> people(main) > 0);
		// The list is laid out again on each call so that rows exist for the click, even after an
		// earlier profile has been opened.
		row(laidOut(main, R.id.listview), name).performClick();
		return follow(main, ProfileActivity.class);
	}

	@Test
	public void profileShowsThePersonAndItsContactRows() throws Exception {
		MainActivity main = open("Attendees");
		ProfileActivity anna = profile(main, "Anna Nowak");
		// The whole window's text is checked for each expected string separately, and the failure
		// message names the missing one.
		String shown = texts(anna.getWindow().getDecorView());
		for (String s : new String[] { "Anna Nowak", "Marketing Manager", "Brandwise", "Runs the brand team", "Branding", "Social media", "anna@example.com" })
			assertTrue(s + " in " + shown, shown.contains(s));
		assertNotNull(((ImageView) anna.findViewById(R.id.user_profile_avatar_img_btn)).getDrawable());
		// This person has no phone number row.
		assertFalse(anna.findViewById(R.id.user_profile_phone_btn).isShown());

		// Each button is checked through the intent it starts. Email sends ACTION_SEND as
		// text/plain with the address in an array extra. Add contact sends ACTION_INSERT with the
		// name. Set meeting opens the calendar with user id 1 and the name. The private-message
		// button opens a conversation with id 1.
		anna.findViewById(R.id.user_profile_email_btn).performClick();
		Intent i = shadowOf(anna).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, i.getAction());
		assertEquals("text/plain", i.getType());
		assertEquals("anna@example.com", i.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		anna.findViewById(R.id.user_profile_add_contact_btn).performClick();
		i = shadowOf(anna).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, i.getAction());
		assertEquals("Anna Nowak", i.getStringExtra(ContactsContract.Intents.Insert.NAME));
		anna.findViewById(R.id.user_profile_set_meeting).performClick();
		i = shadowOf(anna).getNextStartedActivity();
		assertEquals(CalendarViewPagerActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(1, i.getIntExtra("user_id", -1));
		assertEquals("Anna Nowak", i.getStringExtra("user_name"));
		anna.findViewById(R.id.user_profile_private_msg_btn).performClick();
		assertEquals(1, follow(anna, PrivateConversationActivity.class).getIntent().getIntExtra("id", -1));

		ProfileActivity tom = profile(main, "Tom Berg");
		// The second person has no private-message button, but has a phone row that dials the
		// number as a tel: URI.
		assertFalse(tom.findViewById(R.id.user_profile_private_msg_btn).isShown());
		tom.findViewById(R.id.user_profile_phone_btn).performClick();
		i = shadowOf(tom).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, i.getAction());
		assertEquals("tel:46701234567", i.getDataString());

		assertFalse(profile(main, "Lena Kowalska").findViewById(R.id.user_profile_email_btn).isShown()); // her own, not public
		// With the static attendee cleared, the activity is built from an ID extra alone. The only
		// check is that setup completes without throwing.
		ProfileActivity.attendee = null; // as after a process restore
		Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("ID", -5)).setup();
	}

	@Test
	public void speakersHideTheContactRows() throws Exception {
		MainActivity main = open("Attendees");
		// On the speakers tab, the job title is shown but all four contact buttons are hidden.
		main.findViewById(R.id.people_tab_speakers).performClick();
		ProfileActivity mark = profile(main, "Mark Stone");
		assertTrue(texts(mark.getWindow().getDecorView()).contains("Founder"));
		for (int id : new int[] { R.id.user_profile_email_btn, R.id.user_profile_phone_btn, R.id.user_profile_add_contact_btn, R.id.user_profile_private_msg_btn })
			assertFalse(mark.findViewById(id).isShown());
	}

	@Test
	public void tappingATagShowsThePeopleWithIt() throws Exception {
		MainActivity main = open("Attendees");
		ProfileActivity anna = profile(main, "Anna Nowak");
		// Tapping a tag finishes the profile. The main activity is then paused and resumed, after
		// which the list shows only the two people with that tag.
		tag(anna.getWindow().getDecorView(), "Branding").performClick();
		assertTrue(anna.isFinishing());
		mainCtl.pause().resume();
		waitUntil(() -> people(main) == 2);
		String shown = texts(laidOut(main, R.id.listview));
		assertTrue(shown, shown.contains("Anna Nowak") && shown.contains("Lena Kowalska"));
	}

	@Test
	public void speakerProfileFromAChatListsTheirSessions() throws Exception {
		open("Schedule");
		// The field is cleared so that the wait below sees a value set by this chat. The menu item
		// is clicked again on each poll until the profile for id 2 has loaded.
		ProfileActivityMeeting.attendee = null;
		PrivateConversationActivity chat = Robolectric.buildActivity(PrivateConversationActivity.class,
				new Intent().putExtra("id", 2).putExtra("name", "Mark Stone").putExtra("image_timestamp", 0)).setup().get();
		waitUntil(() -> {
			shadowOf(chat).clickMenuItem(R.id.menu_profile);
			return ProfileActivityMeeting.attendee != null && ProfileActivityMeeting.attendee.getId() == 2;
		});
		ProfileActivityMeeting mark = follow(chat, ProfileActivityMeeting.class);
		ViewGroup sessions = (ViewGroup) mark.findViewById(R.id.lv_sessions);
		assertTrue(sessions.isShown());
		// The session list holds one child more than the speaker's four sessions. Tapping child 1
		// must open session 11.
		assertEquals(1 + 4, sessions.getChildCount());
		assertTrue(texts(sessions).contains("Opening keynote"));
		sessions.getChildAt(1).performClick();
		assertEquals(11, follow(mark, SessionActivity.class).getIntent().getIntExtra("ID", -1));
		// Tapping the private-message button here finishes this profile screen.
		mark.findViewById(R.id.user_profile_private_msg_btn).performClick();
		assertTrue(mark.isFinishing());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void onXlargeTheProfileOpensInThePaneAndItsTagSearches() throws Exception {
		MainActivity main = open("Attendees");
		waitUntil(() -> people(main) > 0);
		row(laidOut(main, R.id.listview), "Anna Nowak").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.contentDetails.isShown());
		ProfileFragment f = (ProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_details);
		assertTrue(texts(f.getView()).contains("Runs the brand team"));
		f.getView().findViewById(R.id.user_profile_set_meeting).performClick();
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(WebPageActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getStringExtra("url"), i.getStringExtra("url").contains("uid=1&"));
		assertNotNull(MeetingFragment.staticPeople);
		tag(f.getView(), "Branding").performClick();
		waitUntil(() -> people(main) == 2);

		row(laidOut(main, R.id.listview), "Lena Kowalska").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ProfileFragment lena = (ProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_details);
		assertFalse(lena.getView().findViewById(R.id.user_profile_email_btn).isShown()); // her own, not public
	}
}
