/*
 * Walks the sign-in and sign-up flows with Robolectric against the test server, starting from the
 * welcome screen: e-mail, new account, password reset, Facebook, LinkedIn and setting a first
 * password. Each test checks the preferences and the server's people seed at the end. Failures are
 * made by removing a seed entry, by adding a throwing handler at the front of server.areas, or by
 * stopping the server. The test then presses the warning dialog's OK and checks that the flow
 * carries on from there.
 */
package com.talnomex.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Sha1;
import com.jalvito.util.WarningDialog;
import com.talnomex.conference.activity.CreateAccountActivity;
import com.talnomex.conference.activity.EditProfileActivity;
import com.talnomex.conference.activity.EmailChangeActivity;
import com.talnomex.conference.activity.LinkedInActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.PinActivity;
import com.talnomex.conference.activity.ResetPasswordActivity;
import com.talnomex.conference.activity.SessionActivity;
import com.talnomex.conference.activity.SetPasswordActivity;
import com.talnomex.conference.activity.SignInActivity;
import com.talnomex.conference.activity.SplashActivity;
import com.talnomex.conference.activity.StartActivity;
import com.talnomex.conference.activity.WelcomeActivity;
import com.talnomex.marketingmix.R;

/** Signing in and up (e-mail, Facebook, LinkedIn), resetting and setting the password. */
public class AccountTest extends StandInTest {

	/** From the launcher through the PIN to the welcome screen. */
	private WelcomeActivity welcome() throws Exception {
		// The start, splash and PIN screens are followed from the launcher. WelcomeActivity is
		// then built directly with the pin and pos extras given here, not followed from
		// PinActivity.
		follow(follow(Robolectric.buildActivity(StartActivity.class).setup().get(), SplashActivity.class), PinActivity.class);
		return Robolectric.buildActivity(WelcomeActivity.class, new Intent().putExtra("pin", "1234").putExtra("pos", 4)).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String dialogText(int id) throws Exception {
		// This reads a text view of the warning dialog that warning() returns.
		return ((TextView) warning().findViewById(id)).getText().toString();
	}

	/** Whether the "done" item shows, in the options menu the activity makes now. */
	private static boolean doneShown(Activity a) {
		// A fresh menu is built on each call, so the result reflects the activity's state at that
		// moment, such as the e-mail typed so far.
		RoboMenu menu = new RoboMenu(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu.findItem(R.id.done).isVisible();
	}

	private JSONObject person(String email) throws Exception {
		JSONArray all = ((JSONObject) server.seed("people")).getJSONArray("people");
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getString("email").equals(email)) return all.getJSONObject(i);
		// This returns null when no person has the address; the Facebook test relies on that.
		return null;
	}

	@Test
	public void signInWithEmailOpensTheMainScreenWithTheUser() throws Exception {
		WelcomeActivity welcome = welcome();
		welcome.findViewById(R.id.button3).performClick();
		SignInActivity signIn = follow(welcome, SignInActivity.class);
		shadowOf(signIn).clickMenuItem(R.id.sign_in);
		// Empty fields are refused with a toast.
		assertEquals(signIn.getString(R.string.fill_in_all_fields), lastToast());

		type(signIn, R.id.sign_in_email, "anna@example.com");
		type(signIn, R.id.sign_in_password, "wrong");
		shadowOf(signIn).clickMenuItem(R.id.sign_in);
		assertEquals(signIn.getString(R.string.incorrect_email_or_password_), dialogText(R.id.warning_dialog_text));

		type(signIn, R.id.sign_in_password, "secret");
		// A one-element array lets the lambda count down. fails[0]-- > 0 is true only on the first
		// schedule request (1 > 0), then false (0 > 0).
		int[] fails = { 1 };
		// The handler goes at the front of server.areas. It throws only for the schedule path
		// while fails[0] is above zero, and returns null otherwise.
		server.areas.add(0, r -> {
			if (r.path.equals("/api/v2/schedule") && fails[0]-- > 0) throw new Exception("down");
			return null;
		});
		shadowOf(signIn).clickMenuItem(R.id.sign_in);
		assertEquals(signIn.getString(R.string.internet_connection_error), dialogText(R.id.warning_dialog_text));
		// OK retries the sign-in. The schedule now loads, so MainActivity opens with a non-empty
		// session list.
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_ok_btn).performClick();
		MainActivity main = follow(signIn, MainActivity.class);
		assertEquals(1, PreferencesUtil.getInt("USER_ID"));
		assertFalse(App.getSessionList().isEmpty());
		String shown = texts(main.findViewById(R.id.menu_user_ll));
		assertTrue(shown, shown.contains("Anna Nowak") && shown.contains("Brandwise / Marketing Manager"));
	}

	@Test
	public void createAccountThenCompleteTheProfile() throws Exception {
		WelcomeActivity welcome = welcome();
		welcome.findViewById(R.id.button2).performClick();
		CreateAccountActivity create = follow(welcome, CreateAccountActivity.class);
		type(create, R.id.create_account_first_name, "Ola");
		type(create, R.id.create_account_last_name, "Nowa");
		shadowOf(create).clickMenuItem(R.id.sign_up);
		// The e-mail and password are still empty.
		assertEquals(create.getString(R.string.fill_in_all_fields), lastToast());

		type(create, R.id.create_account_email, "anna@example.com");
		type(create, R.id.create_account_password, "pass1");
		shadowOf(create).clickMenuItem(R.id.sign_up);
		// The first address already belongs to a seed person, and the server's message is shown as
		// a toast.
		waitUntil(() -> "This e-mail is already registered".equals(lastToast()));

		type(create, R.id.create_account_email, "ola@example.com");
		shadowOf(create).clickMenuItem(R.id.sign_up);
		EditProfileActivity edit = follow(create, EditProfileActivity.class);
		assertEquals("Ola", ((EditText) edit.findViewById(R.id.edit_profile_first_name)).getText().toString());
		type(edit, R.id.edit_profile_company, "Ola Studio");
		shadowOf(edit).clickMenuItem(R.id.done);
		follow(edit, MainActivity.class);
		JSONObject ola = person("ola@example.com");
		assertEquals("Ola Studio", ola.getString("company_name"));
		// The server stores the SHA-1 hash of the password typed at sign-up.
		assertEquals(Sha1.getHash("pass1"), ola.getString("password"));
		assertEquals(ola.getInt("id"), PreferencesUtil.getInt("USER_ID"));
	}

	@Test
	public void resetThePasswordFromTheSignInScreen() throws Exception {
		SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
		signIn.findViewById(R.id.sign_in_text).performClick();
		ResetPasswordActivity reset = follow(signIn, ResetPasswordActivity.class);
		type(reset, R.id.reset_password_email, "not an e-mail");
		// Done is hidden for a malformed address and shown for a well-formed one, even an unknown
		// one, which the server then rejects with wrong_email.
		assertFalse(doneShown(reset));
		type(reset, R.id.reset_password_email, "nobody@mail-box.example.com");
		assertTrue(doneShown(reset));
		shadowOf(reset).clickMenuItem(R.id.done);
		waitUntil(() -> reset.getString(R.string.wrong_email).equals(lastToast()));

		type(reset, R.id.reset_password_email, "anna@example.com");
		shadowOf(reset).clickMenuItem(R.id.done);
		assertEquals(reset.getString(R.string.password_reset), dialogText(R.id.warning_dialog_title));
		// One reset request raises the person's reminders count to 1.
		assertEquals(1, person("anna@example.com").getInt("reminders"));
	}

	/** Taps the shown OK of the login dialog that the activity shows now, and checks that it leads to the welcome screen. */
	private static WelcomeActivity logInFromTheDialog(Activity a) throws Exception {
		View ok = warning().findViewById(R.id.warning_dialog_ok_btn);
		// The OK button must be visible, since it is the way on to the welcome screen.
		assertEquals(View.VISIBLE, ok.getVisibility());
		ok.performClick();
		return follow(a, WelcomeActivity.class);
	}

	@Test
	public void theLoginDialogsLeadToTheWelcomeScreen() throws Exception {
		follow(Robolectric.buildActivity(StartActivity.class).setup().get(), SplashActivity.class);
		MainActivity main = select(Robolectric.buildActivity(MainActivity.class).setup().get(), "Messages");
		// Messages needs a signed-in user. The welcome screen it leads to carries pos 4.
		assertEquals(4, logInFromTheDialog(main).getIntent().getIntExtra("pos", -1));
		SessionActivity session = Robolectric.buildActivity(SessionActivity.class, new Intent().putExtra("ID", 11)).setup().get();
		// Adding a favourite while signed out shows the same kind of dialog.
		session.findViewById(R.id.session_btn_add_favourites).performClick();
		logInFromTheDialog(session);
	}

	@Test
	public void setAPasswordForAnAccountWithoutOne() throws Exception {
		server.tokens.put("t5", 5);
		PreferencesUtil.putInt("USER_ID", 5);
		PreferencesUtil.putString("USER_TOKEN", "t5");
		SetPasswordActivity set = Robolectric.buildActivity(SetPasswordActivity.class).setup().get();
		set.findViewById(R.id.set_password_ok).performClick();
		// An empty password is refused with a toast.
		assertEquals(set.getString(R.string.fill_in_the_field), lastToast());
		type(set, R.id.set_password_password, "lena-pass");
		set.findViewById(R.id.set_password_ok).performClick();
		follow(set, MainActivity.class);
		assertEquals(Sha1.getHash("lena-pass"), person("lena@example.com").getString("password"));
	}

	@Test
	public void facebookSignInConfirmsTheEmailCompletesTheProfileAndAsksForAPassword() throws Exception {
		WelcomeActivity welcome = welcome();
		welcome.findViewById(R.id.button4).performClick();
		EmailChangeActivity mail = follow(welcome, EmailChangeActivity.class);
		EditText place = (EditText) mail.findViewById(R.id.mail_place);
		// The e-mail field is filled from the server's Facebook data.
		waitUntil(() -> place.getText().toString().equals("eva.lind@example.com"));
		place.setText("eva@");
		shadowOf(mail).clickMenuItem(R.id.done);
		// "eva@" is refused on the device with a toast.
		assertEquals("Please type your email address in a correct format", lastToast());
		place.setText("eva@lind.example");
		shadowOf(mail).clickMenuItem(R.id.done);

		EditProfileActivity edit = follow(mail, EditProfileActivity.class);
		EditText last = (EditText) edit.findViewById(R.id.edit_profile_last_name);
		waitUntil(() -> last.getText().toString().equals("Lind"));
		shadowOf(edit).clickMenuItem(R.id.done);
		SetPasswordActivity set = follow(edit, SetPasswordActivity.class);
		// The confirmed address replaces the Facebook one. No person keeps the old address, and
		// the signed-in id is that of the person with the new one.
		assertNull(person("eva.lind@example.com"));
		assertEquals(person("eva@lind.example").getInt("id"), PreferencesUtil.getInt("USER_ID"));
		type(set, R.id.set_password_password, "eva-pass");
		set.findViewById(R.id.set_password_ok).performClick();
		assertEquals("Messages", follow(set, MainActivity.class).getSupportActionBar().getTitle());
	}

	@Test
	public void facebookConnectErrorOffersAReloadThatCarriesOn() throws Exception {
		JSONObject people = (JSONObject) server.seed("people");
		// Without the facebook seed entry the sign-in request fails. The entry is put back before
		// OK, so the retry succeeds.
		Object who = people.remove("facebook");
		WelcomeActivity welcome = welcome();
		welcome.findViewById(R.id.button4).performClick();
		assertEquals(welcome.getString(R.string.internet_connection_error), dialogText(R.id.warning_dialog_text));
		Dialog dialog = ShadowDialog.getLatestDialog();
		people.put("facebook", who);
		dialog.findViewById(R.id.warning_dialog_ok_btn).performClick();
		// OK closes the dialog and retries, which leads on to the e-mail screen.
		assertFalse(dialog.isShowing());
		follow(welcome, EmailChangeActivity.class);
	}

	/** Does what the WebView would: opens the page the activity loads and follows its redirect to the app's callback. */
	private static void authorizeInTheWebView(LinkedInActivity a) throws Exception {
		WebView web = (WebView) a.findViewById(R.id.linkedin_webview);
		waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
		String page;
		try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
			page = new String(in.readAllBytes(), "UTF-8");
		}
		String redirect = page.replaceAll("(?s).*url=([^\"]+)\".*", "$1").replace("&amp;", "&");
		assertTrue(redirect, redirect.startsWith("oauth://linkedin?"));
		// Robolectric's WebView loads no pages, so the callback address is handed to the
		// activity's WebViewClient directly.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
	}

	@Test
	public void linkedInSignInThroughOAuthCompletesTheProfile() throws Exception {
		WelcomeActivity welcome = welcome();
		welcome.findViewById(R.id.button1).performClick();
		LinkedInActivity linkedIn = follow(welcome, LinkedInActivity.class);
		authorizeInTheWebView(linkedIn);
		EditProfileActivity edit = follow(linkedIn, EditProfileActivity.class);
		// The LinkedIn path opens the editor with from 2 and pos 4.
		assertEquals(2, edit.getIntent().getIntExtra("from", -1));
		assertEquals(4, edit.getIntent().getIntExtra("pos", -1));
		EditText first = (EditText) edit.findViewById(R.id.edit_profile_first_name);
		waitUntil(() -> first.getText().toString().equals("Oskar"));
		assertEquals(person("oskar.holm@example.com").getInt("id"), PreferencesUtil.getInt("USER_ID"));
	}

	@Test
	public void linkedInConnectErrorOffersAReloadThatCarriesOn() throws Exception {
		JSONObject people = (JSONObject) server.seed("people");
		// Removing the linkedin seed entry makes the step after authorization fail, as the
		// Facebook test does for its entry.
		Object who = people.remove("linkedin");
		LinkedInActivity linkedIn = Robolectric.buildActivity(LinkedInActivity.class, new Intent().putExtra("pin", "1234")).setup().get();
		authorizeInTheWebView(linkedIn);
		assertEquals(linkedIn.getString(R.string.internet_connection_error), dialogText(R.id.warning_dialog_text));
		Dialog dialog = ShadowDialog.getLatestDialog();
		people.put("linkedin", who);
		dialog.findViewById(R.id.warning_dialog_ok_btn).performClick();
		assertFalse(dialog.isShowing());
		follow(linkedIn, EditProfileActivity.class);
	}

	@Test
	public void linkedInOAuthFailuresShowAnErrorAndReloadStartsOver() throws Exception {
		// The server is stopped before the activity starts, so the first OAuth request fails and
		// the error dialog shows at once.
		server.stop();
		LinkedInActivity linkedIn = Robolectric.buildActivity(LinkedInActivity.class, new Intent().putExtra("pin", "1234")).setup().get();
		assertEquals(linkedIn.getString(R.string.internet_connection_error), dialogText(R.id.warning_dialog_text));
		// The first dialog shown is no longer showing once the error appears.
		assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
		startServer();
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_ok_btn).performClick();
		WebView web = (WebView) linkedIn.findViewById(R.id.linkedin_webview);
		waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
		// The server is stopped again after the authorization page has loaded, so the callback's
		// token exchange fails.
		server.stop();
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "oauth://linkedin?oauth_verifier=ver-1");
		assertEquals(linkedIn.getString(R.string.internet_connection_error), dialogText(R.id.warning_dialog_text));
		// The failed page's address is kept, so the wait below can tell when the retry has loaded
		// a new authorization page.
		String first = shadowOf(web).getLastLoadedUrl();
		startServer();
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_ok_btn).performClick();
		waitUntil(() -> !first.equals(shadowOf(web).getLastLoadedUrl()));
		authorizeInTheWebView(linkedIn);
		follow(linkedIn, EditProfileActivity.class);
	}
}
