/*
 * Welcome screen that offers LinkedIn sign-in, account creation, existing-account sign-in,
 * Facebook sign-in, or entering the app directly. The first three start other activities with
 * "pin", "pos" and request code 221, and this screen closes when one of them returns result code
 * 122. The Facebook path opens a read session asking for email, then posts the access token and
 * pin to the connect service. A valid reply stores the user id and token and starts a profile GET,
 * whose result is written to preferences before moving on to an email or profile screen. The fade
 * overlay and progress dialog fields are shared by these callbacks.
 */
package com.talnomex.conference.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.StringManager;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.facebook.Session;
import com.facebook.SessionState;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.SignData;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class WelcomeActivity extends SherlockActivity {
	String facebookToken;
	AlertDialog dialog;

	View fade;

	String pin;
	/**
	 * Taken from the "result" extra, with 0 as the default; a value of 1 hides the create-account
	 * button in initGui.
	 */
	int result;

	WarningDialog d;
	
	ProgressDialog progressDialog;

	/**
	 * Kept as a field so that onStart and onStop add and remove the same callback instance.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Set before super.onCreate: extra-large screens may rotate freely, and all others are
		// locked to portrait.
		if (Util.isIfXlarge())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);

		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.action_bar_bcg));
		// The up arrow appears only when "showBack" is present and true; missing extras or a
		// missing key leave it off.
		if (getIntent() != null && getIntent().getExtras() != null
				&& getIntent().getExtras().containsKey("showBack")
				&& getIntent().getExtras().getBoolean("showBack")) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} else {
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		}
		getSupportActionBar().setTitle(R.string.welcome_title);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);

		// Falls back to a fixed pin when the launcher passes none; the pin goes to each sign-in
		// screen and into the Facebook post.
		if (getIntent().hasExtra("pin")) {
			pin = getIntent().getStringExtra("pin");
		} else {
			pin = "6666";
		}

		result = getIntent().getIntExtra("result", 0);

		initGui();
	}

	private void initGui() {
		TextView text = (TextView) findViewById(R.id.textView1);
		text.setText(StringManager.getString(this, "thank_you_for_attending"));
		Button linkedin = (Button) findViewById(R.id.button1);
		Button facebook = (Button) findViewById(R.id.button4);
		Button create = (Button) findViewById(R.id.button2);
		Button signin = (Button) findViewById(R.id.button3);
		Button enter = (Button) findViewById(R.id.button5);

		enter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishing after the start means pressing back in MainActivity does not return to
				// this screen.
				startActivity(new Intent(WelcomeActivity.this,
						MainActivity.class));
				finish();
			}
		});

		facebook.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The overlay fades to 60% opacity over 500 ms and stays there through
				// setFillAfter until the session callback clears it.
				fade = findViewById(R.id.welcome_fade);
				AlphaAnimation fade_in = new AlphaAnimation(0.0f, 0.6f);
				fade_in.setDuration(500);
				fade_in.setFillAfter(true);
				fade.startAnimation(fade_in);
				fade.setVisibility(View.VISIBLE);

				Session.OpenRequest openRequest = new Session.OpenRequest(
						WelcomeActivity.this)
						.setPermissions(Arrays.asList("email"))
						.setCallback(statusCallback);
				// A fresh session is built and made active on each tap, so onStart, onStop and
				// onActivityResult act on this new session.
				Session session = new Session.Builder(WelcomeActivity.this)
						.build();
				Session.setActiveSession(session);
				session.openForRead(openRequest);
			}
		});

		linkedin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WelcomeActivity.this,
						LinkedInActivity.class);
				intent.putExtra("pin", pin);
				// "pos" is forwarded from this activity's own intent and defaults to -1 when
				// absent.
				intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
				startActivityForResult(intent, 221);

			}
		});

		create.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WelcomeActivity.this,
						CreateAccountActivity.class);
				intent.putExtra("pin", pin);
				intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
				startActivityForResult(intent, 221);

			}
		});

		signin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WelcomeActivity.this,
						SignInActivity.class);
				intent.putExtra("pin", pin);
				intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
				startActivityForResult(intent, 221);
			}

		});

		if (result == 1) {
			create.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		case com.slidingmenu.lib.R.id.abs__home:
			finish();
			break;
		}
		return false;
	};

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Re-attaches the callback whenever the activity becomes visible, matching the removal in
		// onStop, so state changes are delivered only while the activity is started.
		Session session = Session.getActiveSession();
		if (session != null) {
			Session.getActiveSession().addCallback(statusCallback);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Session session = Session.getActiveSession();
		if (session != null) {
			Session.getActiveSession().removeCallback(statusCallback);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A child sign-in screen that returns 122 for request 221 closes this screen as well; the
		// session hand-off below still runs.
		if (requestCode == 221 && resultCode == 122) {
			finish();
		}

		// Every result that carries data is also passed to the active session, which is how the
		// Facebook login result reaches it; an active session must exist at that point.
		if (data != null) {
			Session.getActiveSession().onActivityResult(this, requestCode,
					resultCode, data);
		}
	}

	private class SessionStatusCallback implements Session.StatusCallback {

		@Override
		public void call(Session session, SessionState state,
				Exception exception) {

			// Any state other than OPENING ends the wait, so the overlay is removed on both
			// success and failure.
			if (state != SessionState.OPENING) {
				fade.clearAnimation();
				fade.setVisibility(View.GONE);
			}

			if (state == SessionState.CLOSED_LOGIN_FAILED) {
				WarningDialog wDialog = new WarningDialog(
						WelcomeActivity.this,
						getString(R.string.cannot_sign_in_with_this_facebook_account_),
						true, false);
				wDialog.show();
			}

			// Each callback for an opened session posts the token, so every opened state that
			// reaches here sends its own request.
			if (session.isOpened()) {
				sendFacebookData(session.getAccessToken());
			}
		}
	}

	public void sendFacebookData(String token) {
		final String url = NetworkUtils.CONNECT_FB_SERVICE;
		final Map<String, String> params = new HashMap<String, String>();

		params.put("pin", pin);
		params.put("token", token);

		// Stored in the field so that WebServiceCallback can dismiss it, and show it again for a
		// retry.
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		progressDialog.setMessage("Pobieranie danych...");
		WebServiceClient.doPost(url, params, new WebServiceCallback(url, params));
	}

	private class WebServiceCallback implements
			WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;
		Map<String, String> mParams;

		public WebServiceCallback(String url, Map<String, String> params) {
			this.url = url;
			mParams = params;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			// When the parser returns null, the progress dialog is only dismissed and nothing else
			// happens.
			SignData result = parser.getSignData(response);
			
			progressDialog.dismiss();
			
			System.err.println("result: " + result);
			if (result != null) {
				// The id and token are saved before the profile GET is started.
				if (parser.isValid(response)) {
					PreferencesUtil.putInt("USER_ID", result.getId());
					PreferencesUtil.putString("USER_TOKEN", result.getToken());
					
					final String url = NetworkUtils.PROFILE_SERVICE;
					WebServiceClient.doGet(url, new WebServiceCallbackProfile(url));
				} else {
					WarningDialog wDialog = new WarningDialog(
							WelcomeActivity.this,
							getString(R.string.cannot_sign_in_with_this_facebook_account_),
							true, false);
					wDialog.show();
				}
			}
		}

		@Override
		public void onError(Exception exception) {
			if (exception instanceof Exception) {
				progressDialog.dismiss();
				
				final WarningDialog dialog = new WarningDialog(
						WelcomeActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				// Reload shows the same progress dialog again and re-posts the saved url and
				// params with a fresh callback.
				dialog.setOkButtonOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						progressDialog.show();
						WebServiceClient.doPost(url, mParams, new WebServiceCallback(url, mParams));
						dialog.dismiss();
					}
				});
			}
		}
	}
	
	private class WebServiceCallbackProfile implements
	WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;
		boolean check = true;

		public WebServiceCallbackProfile(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			Person result = parser.getPerson(response);

			// The stored GCM token is removed on every successful profile load.
			PreferencesUtil.remove("GCM_TOKEN");

			PreferencesUtil.putString("USER_NAME", result.getFirstName()
					+ " " + result.getLastName());
			// Company and position have HTML markup stripped and are joined with " / ". For
			// example, company "Acme" and position "CTO" give "Acme / CTO", while an empty
			// position gives just "Acme".
			PreferencesUtil.putString(
					"USER_COMPANY",
					Html.fromHtml(result.getCompany())
							+ (TextUtils.isEmpty(result.getPosition()) ? "" : (" / " + Html.fromHtml(result.getPosition()))));
			PreferencesUtil.putInt("USER_IMAGE_TIMESTAMP",
					result.getImageTimestamp());
			PreferencesUtil.putInt("USER_ID", result.getId());

			Toast.makeText(WelcomeActivity.this, R.string.signed_in,
					Toast.LENGTH_SHORT).show();
			
			Intent intent = new Intent(WelcomeActivity.this,
					EmailChangeActivity.class);
			intent.putExtra("from", "face");
			intent.putExtra("socialType", 2);
			intent.putExtra("pos", getIntent().getIntExtra("pos", -1));

			// The Facebook session is closed and its token cleared once the profile is stored, so
			// the next Facebook tap starts a new login.
			Session session = Session.getActiveSession();
			if (session != null && !session.isClosed()) {
				session.closeAndClearTokenInformation();
			}

			startActivity(intent);

			finish();
		}

		@Override
		public void onError(Exception exception) {
			// On failure, the code falls back to the profile already in preferences. An empty
			// USER_NAME means there is none, so a retry-or-exit dialog is shown; otherwise the
			// stored values are written back and the flow continues to profile editing.
			String userName = PreferencesUtil.getString("USER_NAME");
			String userCompany = PreferencesUtil.getString("USER_COMPANY");
			int userImgTimestamp = PreferencesUtil.getInt("USER_IMAGE_TIMESTAMP");
			int userId = PreferencesUtil.getInt("USER_ID");
			
			if(TextUtils.isEmpty(userName)){
				if (exception instanceof Exception) {
					final WarningDialog dialog = new WarningDialog(
							WelcomeActivity.this, "Error", true, true);
					dialog.show();
					dialog.setTitle(getString(R.string.error));
					dialog.setInfoText(getString(R.string.internet_connection_error_first));
					dialog.setOkButtonText(getString(R.string.reload));
					dialog.setCancelButtonText(getString(R.string.exit));
					dialog.setOkButtonOnClickListener(new OnClickListener() {
	
						@Override
						public void onClick(View v) {
							// The retry builds a new callback with the same url, so another
							// failure comes back through this same method.
							WebServiceClient.doGet(url, new WebServiceCallbackProfile(url));
							dialog.dismiss();
						}
					});
					dialog.setCancelButtonOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							finish();
						}
					});
				}
			} else {
				PreferencesUtil.putString("USER_NAME", userName);
				PreferencesUtil.putString("USER_COMPANY", userCompany);
				PreferencesUtil.putInt("USER_IMAGE_TIMESTAMP", userImgTimestamp);
				PreferencesUtil.putInt("USER_ID", userId);
				
				Toast.makeText(WelcomeActivity.this, R.string.signed_in,
						Toast.LENGTH_SHORT).show();
				
				Intent intent = new Intent(WelcomeActivity.this,
						EditProfileActivity.class);
				intent.putExtra("from", 2);
				intent.putExtra("socialType", 2);
				intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
				
				Session session = Session.getActiveSession();
				if (session != null && !session.isClosed()) {
					session.closeAndClearTokenInformation();
				}
	
				startActivity(intent);
	
				finish();
			}
		}
	}
}
