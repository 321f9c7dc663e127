package com.talnomex.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.PinActivity;
import com.talnomex.conference.activity.SplashActivity;
import com.talnomex.conference.activity.StartActivity;
import com.talnomex.conference.activity.StartLoginActivity;
import com.talnomex.conference.activity.WelcomeActivity;
import com.talnomex.marketingmix.R;

import conference.server.Area;
import conference.server.Req;

public class StartTest extends StandInTest {

	private SplashActivity start() throws Exception {
		// Builds StartActivity and waits for it to start SplashActivity, returning the splash
		// screen already set up.
		return follow(Robolectric.buildActivity(StartActivity.class).setup().get(), SplashActivity.class);
	}

	@Test
	public void oneEventIsSavedAndLeadsThroughSplashToPin() throws Exception {
		SplashActivity splash = start();
		// With the default seed of one event the splash is told to use a PIN, and the event's
		// title and first menu entry are saved.
		assertTrue(splash.getIntent().getBooleanExtra("usepin", false));
		assertEquals("Marketing Mix 2026", PreferencesUtil.getString("TITLE"));
		assertEquals(1, PreferencesUtil.getInt("MENU_ELEMENT_ID_0"));
		follow(splash, PinActivity.class);
	}

	@Test
	public void severalEventsAreListedAndTheTappedOneGoesOn() throws Exception {
		((JSONObject) server.seed("config")).getJSONObject("clients").put("1", new JSONArray("[1,2]"));
		StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.start_list);
		waitUntil(() -> list.getAdapter().getCount() == 2);
		list.measure(0, 0);
		// Laid out so that getChildAt(1) exists for the tap.
		list.layout(0, 0, 480, 800);
		list.getChildAt(1).performClick();
		SplashActivity splash = follow(a, SplashActivity.class);
		// The tapped event's id is saved, and for this event the splash is told not to use a PIN.
		assertFalse(splash.getIntent().getBooleanExtra("usepin", true));
		assertEquals(2, PreferencesUtil.getInt("EVENT_ID"));
	}

	@Test
	public void withNoNetworkTheCachedConfigIsUsedOrTheReloadDialogShows() throws Exception {
		server.stop();
		StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
		warning();
		// On a first run with no network and no cache, the dialog shows the first-run connection
		// text.
		assertEquals(a.getString(R.string.internet_connection_error_first), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_text)).getText().toString());

		startServer();
		// A successful start caches the config, so the next start with the server stopped still
		// reaches the splash.
		start();
		server.stop();
		SplashActivity splash = start();
		assertTrue(splash.getIntent().getBooleanExtra("usepin", false));
	}

	@Test
	public void aFailedScheduleReloadsItAndASignedOutAnswerStartsAfresh() throws Exception {
		// fails[0]-- > 0 holds only on the first call, so the first schedule request throws and
		// every later one passes.
		int[] fails = { 1 };
		Area down = r -> {
			if (r.path.equals("/api/v2/schedule") && fails[0]-- > 0) throw new Exception("down");
			return null;
		};
		server.areas.add(0, down);
		StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
		// OK retries the schedule, which now succeeds and leads on to the splash.
		warning().findViewById(R.id.warning_dialog_ok_btn).performClick();
		follow(a, SplashActivity.class);

		// The area is replaced with a not-signed-in error, while the preferences claim a signed-in
		// user.
		server.areas.set(0, r -> r.path.equals("/api/v2/schedule") ? Req.error(3, "Not signed in") : null);
		signIn(1);
		StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
		waitUntil(again::isFinishing);
		// StartActivity finishes and starts itself once, and nothing else.
		assertEquals(StartActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(again).getNextStartedActivity());
		// The stored user id is reset to -1.
		assertEquals(-1, PreferencesUtil.getInt("USER_ID"));
	}

	@Test
	public void splashRoutesBySignInAndByTheUsePinAnswer() throws Exception {
		// An error answer to usepin shows a warning; the area is removed before OK so the retry
		// succeeds.
		Area refused = r -> r.path.equals("/api/v2/usepin") ? Req.error(9, "Event closed") : null;
		server.areas.add(0, refused);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Dialog dialog = warning();
		server.areas.remove(refused);
		dialog.findViewById(R.id.warning_dialog_ok_btn).performClick();
		follow(splash, PinActivity.class);

		((JSONObject) server.seed("config")).getJSONArray("events").getJSONObject(0).put("use_pin", false);
		follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), WelcomeActivity.class);

		// A stored user id takes the splash straight to the main screen.
		PreferencesUtil.putInt("USER_ID", 1);
		follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
	}

	private void typePin(PinActivity pin, String digits) {
		int[] ids = { R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4 };
		// Fills only as many of the four boxes as there are digits, so a short string leaves the
		// rest empty.
		for (int i = 0; i < digits.length(); i++) ((EditText) pin.findViewById(ids[i])).setText(digits.substring(i, i + 1));
		pin.findViewById(R.id.pin_ok).performClick();
	}

	@Test
	public void pinRightWrongAndIncomplete() throws Exception {
		PinActivity pin = Robolectric.buildActivity(PinActivity.class).setup().get();
		typePin(pin, "12");
		assertEquals(pin.getString(R.string.fill_in_all_fields), lastToast());

		pin = Robolectric.buildActivity(PinActivity.class).setup().get();
		typePin(pin, "9999");
		// wrong is a separate final variable so the lambda can capture it while pin is reassigned.
		PinActivity wrong = pin;
		// The wrong-PIN toast comes after the server's answer, so it is awaited rather than read
		// at once.
		waitUntil(() -> wrong.getString(R.string.wrong_pin).equals(lastToast()));

		pin = Robolectric.buildActivity(PinActivity.class).setup().get();
		typePin(pin, "1234");
		WelcomeActivity welcome = follow(pin, WelcomeActivity.class);
		// The accepted PIN and a result of 0 are passed to the welcome screen.
		assertEquals("1234", welcome.getIntent().getStringExtra("pin"));
		assertEquals(0, welcome.getIntent().getIntExtra("result", -1));
	}

	@Test
	public void continueWithoutAnAccountShowsTheEventMenu() throws Exception {
		// Saves the event first so the welcome screen and main screen have a config to show.
		follow(start(), PinActivity.class);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// In the shown code button5 continues without an account.
		welcome.findViewById(R.id.button5).performClick();
		MainActivity main = follow(welcome, MainActivity.class);
		// The home item opens the menu, whose entries come from the saved event.
		shadowOf(main).clickMenuItem(android.R.id.home);
		String shown = texts(main.getWindow().getDecorView());
		for (String entry : new String[] { "Marketing Mix 2026", "Schedule", "Attendees", "News" })
			assertTrue(entry + " in " + shown, shown.contains(entry));
	}

	@Test
	public void startLoginSignsInFirstThenGetsTheEvents() throws Exception {
		StartLoginActivity a = Robolectric.buildActivity(StartLoginActivity.class).setup().get();
		waitUntil(() -> a.findViewById(R.id.start_login).isShown());
		EditText email = (EditText) a.findViewById(R.id.start_email);
		EditText password = (EditText) a.findViewById(R.id.start_password);
		a.findViewById(R.id.start_login).performClick();
		// Empty fields are refused before the address is checked.
		assertEquals("Fill in all fields", lastToast());
		email.setText("not-an-email");
		password.setText("secret");
		a.findViewById(R.id.start_login).performClick();
		assertEquals("Wrong e-mail", lastToast());
		email.setText(firstEmail());
		// The request is sent from the focused e-mail field.
		shadowOf(a).setCurrentFocus(email);
		a.findViewById(R.id.start_login).performClick();
		ListView list = (ListView) a.findViewById(R.id.start_list);
		waitUntil(() -> list.getAdapter().getCount() == 2);
		assertTrue(a.findViewById(R.id.start_list_layout).isShown());
	}

	/** The first person's e-mail, moved to a domain with a subdomain and a hyphen. */
	private String firstEmail() throws Exception {
		JSONObject first = ((JSONObject) server.seed("people")).getJSONArray("people").getJSONObject(0);
		first.put("email", first.getString("email").replace("@", "@mail-box."));
		return first.getString("email");
	}
}
