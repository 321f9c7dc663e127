/*
 * Robolectric tests drive the app's main screen against a local HTTP server held in the inherited
 * server field. Before each test the cached session list is cleared and StartActivity is run until
 * it launches its next screen. The tests then build MainActivity and check the side menu, the
 * two-day schedule pager, the detail pane on xlarge landscape layouts, the reload dialog when the
 * server is down, and the way back after signing in. Static helpers send requests as the app does,
 * store a sign-in in preferences, and reach a pager page or the detail fragment.
 */
package com.talnomex.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Sha1;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.SessionActivity;
import com.talnomex.conference.activity.SignInActivity;
import com.talnomex.conference.activity.StartActivity;
import com.talnomex.conference.activity.WelcomeActivity;
import com.talnomex.conference.fragment.PrivateConversationFragment;
import com.talnomex.conference.fragment.SessionFragment;
import com.talnomex.marketingmix.R;

import conference.server.Server;

public class MainTest extends StandInTest {

	@Before
	public void savedEvent() throws Exception {
		// Clearing the session list first means StartActivity cannot reuse a list left over from
		// an earlier test.
		App.setSessionList(null);
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Each test begins only after StartActivity has launched its follow-on screen.
		waitUntil(() -> shadowOf(start).getNextStartedActivity() != null);
	}

	/** A request to the stand-in as the app sends it; the reply's data. */
	static JSONObject call(Server server, String path, String form, String token) throws Exception {
		// The URL is the server's base URL plus path, and a token, when given, goes in the
		// X-User-Token header.
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
		if (token != null) c.setRequestProperty("X-User-Token", token);
		// With a form the connection is opened for output and the body is written as UTF-8, which
		// makes HttpURLConnection send a POST. Without a form the request stays a GET.
		if (form != null) {
			c.setDoOutput(true);
			try (OutputStream o = c.getOutputStream()) {
				o.write(form.getBytes("UTF-8"));
			}
		}
		// The whole reply is read and parsed as JSON, and only its "data" object is returned. A
		// reply without "data" throws JSONException, and an error status makes getInputStream
		// throw IOException.
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject("data");
		}
	}

	/** Signs in as SignInActivity does and keeps what it keeps; the token. */
	static String signIn(Server server, String email, String name) throws Exception {
		// The password is sent as the SHA-1 hash of "secret" from Sha1.getHash. The email is
		// joined into the form as given.
		JSONObject d = call(server, "/api/v2/auth/signin", "pin=1234&email=" + email + "&password=" + Sha1.getHash("secret"), null);
		// The user's id, token and display name are stored under the USER_ID, USER_TOKEN and
		// USER_NAME keys, so screens built afterwards find a signed-in user.
		PreferencesUtil.putInt("USER_ID", d.getInt("id"));
		PreferencesUtil.putString("USER_TOKEN", d.getString("token"));
		PreferencesUtil.putString("USER_NAME", name);
		return d.getString("token");
	}

	static MainActivity main(Intent i) {
		return Robolectric.buildActivity(MainActivity.class, i).setup().get();
	}

	/**
	 * The method waits until the adapter reports two pages, one per day, then selects the day and
	 * treats the pager's child at that index as the day's list.
	 */
	static ListView page(MainActivity main, int day) throws Exception {
		ViewPager vp = (ViewPager) main.findViewById(R.id.viewPager);
		waitUntil(() -> vp.getAdapter().getCount() == 2);
		vp.setCurrentItem(day);
		ListView list = (ListView) vp.getChildAt(day);
		// The explicit measure and layout at 480x2000 turn the list's rows into child views, so
		// getChildAt and performItemClick can reach them.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list;
	}

	static Fragment detail(MainActivity main) {
		// This returns whatever fragment sits in the content_details container, or null when none
		// has been placed there.
		return main.getSupportFragmentManager().findFragmentById(R.id.content_details);
	}

	@Test
	public void signedInTheMenuShowsTheUserAndTheEventEntries() throws Exception {
		signIn(server, "anna@example.com", "Anna Nowak");
		// The MSG_EXCLAMATION preference is set to 1 before MainActivity is built, so the menu is
		// created with it already in place.
		PreferencesUtil.putInt("MSG_EXCLAMATION", 1);
		MainActivity main = main(new Intent());
		// Clicking home opens the side menu. Laying it out 4000 pixels tall keeps every entry a
		// child view, so texts can read them all.
		shadowOf(main).clickMenuItem(android.R.id.home);
		View menu = main.findViewById(R.id.menu_list);
		menu.measure(0, 0);
		menu.layout(0, 0, 480, 4000);
		String shown = texts(menu);
		// The event name, the signed-in user's name and each menu entry must all appear in the
		// menu's text.
		for (String entry : new String[] { "Marketing Mix", "Anna Nowak", "Schedule", "Speakers", "Messages", "Venue", "About the event", "My profile" })
			assertTrue(entry + " in " + shown, shown.contains(entry));
	}

	@Test
	public void theScheduleListsEachDayAndOpensASession() throws Exception {
		MainActivity main = main(new Intent());
		ListView day1 = page(main, 0);
		assertEquals(4, day1.getCount());
		// texts joins a row's title and room with a line break, so "Opening keynote\nMain hall"
		// checks that both are in the same row.
		assertTrue(texts(day1).contains("Opening keynote\nMain hall"));
		assertTrue(texts(page(main, 1)).contains("Closing panel"));
		// The row is clicked at position 1 with id 12. SessionActivity receives 12 as "ID", so the
		// item id is what gets passed, not the position.
		day1.performItemClick(day1.getChildAt(1), 1, 12);
		assertEquals(12, follow(main, SessionActivity.class).getIntent().getIntExtra("ID", -1));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void onXlargeTheSessionOpensInTheDetailPane() throws Exception {
		MainActivity main = main(new Intent());
		ListView day1 = page(main, 0);
		// In xlarge landscape the same kind of click places a SessionFragment in the detail pane
		// instead of starting SessionActivity. The wait is needed because the fragment appears
		// later.
		day1.performItemClick(day1.getChildAt(0), 0, 11);
		waitUntil(() -> detail(main) instanceof SessionFragment);
		assertTrue(texts(main.contentDetails).contains("Opening keynote"));
	}

	@Test
	public void withNoNetworkTheScheduleOffersReload() throws Exception {
		App.setSessionList(null);
		// With both the cache and the server gone, the schedule cannot load and warning() expects
		// the dialog. The server is restarted before OK is pressed, so the reload can fill both
		// pages.
		server.stop();
		MainActivity main = main(new Intent());
		warning();
		startServer();
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_ok_btn).performClick();
		page(main, 0);
	}

	@Test
	public void anEntryThatNeedsAnAccountComesBackAfterSigningIn() throws Exception {
		MainActivity main = main(new Intent());
		shadowOf(main).clickMenuItem(android.R.id.home);
		ListView menu = (ListView) main.findViewById(R.id.menu_list);
		menu.measure(0, 0);
		menu.layout(0, 0, 480, 4000);
		// With nobody signed in, position 5 in the menu asks for an account. After OK,
		// WelcomeActivity receives "pos" 4, one less than the clicked list position.
		menu.performItemClick(menu.getChildAt(5), 5, 5);
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_ok_btn).performClick();
		WelcomeActivity welcome = follow(main, WelcomeActivity.class);
		assertEquals(4, welcome.getIntent().getIntExtra("pos", -1));
		// button3 leads to SignInActivity. Signing in there returns to MainActivity titled
		// "Messages", the entry picked before signing in.
		welcome.findViewById(R.id.button3).performClick();
		SignInActivity signIn = follow(welcome, SignInActivity.class);
		((EditText) signIn.findViewById(R.id.sign_in_email)).setText("anna@example.com");
		((EditText) signIn.findViewById(R.id.sign_in_password)).setText("secret");
		shadowOf(signIn).clickMenuItem(R.id.sign_in);
		MainActivity back = follow(signIn, MainActivity.class);
		assertEquals("Messages", back.getSupportActionBar().getTitle());
		ListView conversations = (ListView) back.findViewById(android.R.id.list);
		// The conversation list loads later, so the wait covers both the adapter being set and the
		// row for Mark Stone appearing.
		waitUntil(() -> conversations.getAdapter() != null && texts(conversations).contains("Mark Stone"));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void onXlargeTheChatBannerOpensTheConversationInMain() throws Exception {
		signIn(server, "anna@example.com", "Anna Nowak");
		SessionActivity a = Robolectric.buildActivity(SessionActivity.class, new Intent().putExtra("ID", 11)).setup().get();
		// This broadcast of type 1 with id 2 plays a private-message push from Mark Stone. The
		// banner it shows opens MainActivity with id_notification 2, and on xlarge that
		// MainActivity shows the conversation in its detail pane.
		a.sendBroadcast(new Intent("com.talnomex.conference.DISPLAY_MESSAGE").putExtra("type", 1).putExtra("id", 2).putExtra("name", "Mark Stone")
				.putExtra("message", "New message").putExtra("body", "Hello").putExtra("image_timestamp", 1700000002));
		waitUntil(() -> a.findViewById(R.id.button_notification_ll).getVisibility() == View.VISIBLE);
		a.findViewById(R.id.button_notification_ll).performClick();
		MainActivity main = follow(a, MainActivity.class);
		assertEquals(2, main.getIntent().getIntExtra("id_notification", -1));
		waitUntil(() -> detail(main) instanceof PrivateConversationFragment && texts(main.contentDetails).contains("Do you share the slides?"));
	}
}
