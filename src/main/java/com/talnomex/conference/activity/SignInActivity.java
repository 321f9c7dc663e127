/*
 * Runs the sign-in screen: it checks that both fields are filled, then posts the pin extra, the
 * email and a SHA-1 hash of the password to the sign-in service. The result then passes through
 * three chained callbacks. WebServiceCallback stores the user id and token and requests the
 * profile, WebServiceCallbackProfile stores the profile in preferences and requests the schedule,
 * and WebServiceCallback2 stores the session list in App and opens MainActivity. Every stage's
 * error handler offers a reload that repeats that stage's own request. The shared progressDialog
 * is created in saveData, so it must exist before WebServiceCallback dismisses or re-shows it.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Sha1;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SignData;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignInActivity extends SherlockActivity {

	EditText email;
	EditText password;
	/**
	 * Taken from the launching intent's "pin" extra and sent unchanged with every sign-in post,
	 * including the retry.
	 */
	String pin;
	private ProgressDialog progressDialog;
	/**
	 * Starts true so the first menu build hides the sign-in item; initGui clears it and rebuilds
	 * the menu.
	 */
	boolean menuHide = true;

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {

		getSupportMenuInflater().inflate(R.menu.sign_in_menu, menu);
		// The sign-in action only becomes visible after initGui has bound the fields that
		// onOptionsItemSelected reads.
		if (menuHide)
			menu.findItem(R.id.sign_in).setVisible(false);
		else
			menu.findItem(R.id.sign_in).setVisible(true);
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Only extra-large screens may rotate; every other device is locked to portrait.
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		ActionBarUtil.setTheme();
		// The theme is applied before super.onCreate so it takes effect for the views created
		// afterwards.
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sign_in);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.sign_in_title);

		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);

		pin = getIntent().getStringExtra("pin");

		initGui();
	}

	/**
	 * Binds the two input fields, links the reset-password text to its own screen and opens the
	 * keyboard on the email field.
	 */
	private void initGui() {
		email = (EditText) findViewById(R.id.sign_in_email);
		password = (EditText) findViewById(R.id.sign_in_password);
		TextView resetPassword = (TextView) findViewById(R.id.sign_in_text);
		resetPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SignInActivity.this,
						ResetPasswordActivity.class);
				startActivity(intent);

			}
		});

		email.requestFocus();
		// The keyboard request runs 200 ms after focus is requested on the email field, so the
		// screen opens ready for typing.
		email.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(email, 0);
			}
		}, 200);

		// Clearing the flag and invalidating the menu makes onCreateOptionsMenu run again and show
		// the sign-in item.
		menuHide = false;
		invalidateOptionsMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Both home ids cancel in the same way, so the caller receives RESULT_CANCELED whichever
		// action bar supplies the id.
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case com.slidingmenu.lib.R.id.abs__home:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.sign_in:
			// A network request is made only when both fields are non-empty; otherwise a toast
			// asks for all fields.
			if (email.getText().toString().length() != 0
					&& !email.getText().toString().equals("")
					&& password.getText().toString().length() != 0
					&& !password.getText().toString().equals("")) {
				saveData();
			} else {
				Toast.makeText(SignInActivity.this,
						R.string.fill_in_all_fields, Toast.LENGTH_LONG).show();
			}
			// Returning true marks the sign-in item as handled even when validation failed;
			// unrecognised ids fall through and return false.
			return true;
		default:
			break;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
		super.onBackPressed();
	}

	/**
	 * Starts the first stage of the chain and keeps the progress dialog in the field so the
	 * callbacks can close it or show it again.
	 */
	private void saveData() {
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.signing_in_));

		String url = NetworkUtils.SIGNIN_SERVICE;
		Map<String, String> params = new HashMap<String, String>();
		params.put("pin", pin);
		params.put("email", email.getText().toString());
		// Only the SHA-1 hash of the password text is sent; the plain text never goes into the
		// request map.
		params.put("password", Sha1.getHash(password.getText().toString()));
		WebServiceClient.doPost(url, params, new WebServiceCallback(url));

	}

	/**
	 * Hides the soft keyboard from both fields' windows, whichever of them currently has focus.
	 */
	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
	}

	/**
	 * Final stage of the chain: it parses the schedule response into sessions and hands control to
	 * MainActivity.
	 */
	private class WebServiceCallback2 implements
			WebServiceClient.IWebserviceCallback {
		String url;
		ByteArrayInputStream stream = null;

		public WebServiceCallback2(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] result) {
			JSonParser parser = new JSonParser();
			// The session list is stored globally in App before MainActivity starts.
			List <Session> sessionList = parser.getSessionList(result, true);
			App.setSessionList(sessionList);
			Log.e("SESJE: ", sessionList.toString());
			Intent intent = new Intent(SignInActivity.this,
					MainActivity.class);
			// Passes on the caller's "pos" extra, which is -1 when absent, so MainActivity can
			// open at the position it was asked for.
			intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
			startActivity(intent);
			// Result code 122 tells the calling activity that sign-in finished successfully; the
			// cancel paths return RESULT_CANCELED instead.
			setResult(122);
			finish();
		}

		@Override
		public void onError(Exception ex) {
			final WarningDialog dialog = new WarningDialog(
					SignInActivity.this, "Error", true, true);
			dialog.show();
			dialog.setTitle(getString(R.string.error));
			dialog.setInfoText(getString(R.string.internet_connection_error));
			dialog.setOkButtonText(getString(R.string.reload));
			dialog.setCancelButtonText(getString(R.string.cancel));
			dialog.setOkButtonOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Reload repeats the same GET with a fresh callback for the stored url.
					WebServiceClient.doGet(url, new WebServiceCallback2(url));
					dialog.dismiss();
				}
			});
		}

	}

	/**
	 * Second stage: it saves the signed-in person's profile to preferences and then starts the
	 * schedule download.
	 */
	private class WebServiceCallbackProfile implements
			WebServiceClient.IWebserviceCallback {
		String url;
		ByteArrayInputStream stream = null;
		boolean check = true;

		public WebServiceCallbackProfile(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] result) {

			JSonParser parser = new JSonParser();
			Person person = parser.getPerson(result);

			PreferencesUtil.remove("GCM_TOKEN");
			PreferencesUtil.putString("USER_NAME", person.getFirstName() + " "
					+ person.getLastName());
			// Builds the company line from HTML-decoded parts; company "Foo" with position "Lead"
			// gives "Foo / Lead", and an empty position gives just "Foo".
			PreferencesUtil.putString("USER_COMPANY", Html.fromHtml(
					person.getCompany())
					+ (TextUtils.isEmpty(person.getPosition()) ? "" : " / "
							+ Html.fromHtml(person.getPosition())));
			PreferencesUtil.putInt("USER_IMAGE_TIMESTAMP",
					person.getImageTimestamp());
			PreferencesUtil.putInt("USER_ID", person.getId());

			Intent intent = new Intent(SignInActivity.this,
					MainActivity.class);
			intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
			
			hideKeyboard();
			
			// This local url shadows the field, so the schedule request does not change the
			// profile url that a retry would use.
			String url = NetworkUtils.SCHEDULE_SERVICE;
			Log.e("URL: ", url);
			WebServiceClient.doGet(url, new WebServiceCallback2(url));	
			
			
		}

		/**
		 * If the profile fetch fails, the outcome depends on whether a USER_NAME is already
		 * stored.
		 */
		@Override
		public void onError(Exception ex) {
			String name = PreferencesUtil.getString("USER_NAME");
			String company = PreferencesUtil.getString("USER_COMPANY");
			int img_time = PreferencesUtil.getInt("USER_IMAGE_TIMESTAMP");
			int id = PreferencesUtil.getInt("USER_ID");

			// With no stored name the user must retry or leave; with one, the stored profile
			// values are written back and MainActivity opens as on success.
			if (TextUtils.isEmpty(name)) {

				if (ex instanceof Exception) {
					final WarningDialog dialog = new WarningDialog(
							SignInActivity.this, "Error", true, true);
					dialog.show();
					dialog.setTitle(getString(R.string.error));
					dialog.setInfoText(getString(R.string.internet_connection_error_first));
					dialog.setOkButtonText(getString(R.string.reload));
					dialog.setCancelButtonText(getString(R.string.exit));
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							WebServiceClient.doGet(url,
									new WebServiceCallbackProfile(url));
							dialog.dismiss();
						}
					});
					// Exit closes the dialog and this activity without setting a result.
					dialog.setCancelButtonOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
							finish();
						}

					});
				}
			} else {
				PreferencesUtil.putString("USER_NAME", name);
				PreferencesUtil.putString("USER_COMPANY", company);
				PreferencesUtil.putInt("USER_IMAGE_TIMESTAMP", img_time);
				PreferencesUtil.putInt("USER_ID", id);
				Intent intent = new Intent(SignInActivity.this,
						MainActivity.class);
				intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
				hideKeyboard();
				startActivity(intent);
				setResult(122);
				finish();
			}
		}

	}

	/**
	 * First stage: it handles the sign-in post itself, stores the credentials it returns, and
	 * moves on to the profile request.
	 */
	private class WebServiceCallback implements
			WebServiceClient.IWebserviceCallback {

		String url;
		ByteArrayInputStream stream = null;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] result) {

			JSonParser parser = new JSonParser();
			SignData signData = parser.getSignData(result);
			// The dialog is closed as soon as the response is parsed; if getSignData yields null,
			// nothing else happens.
			progressDialog.dismiss();

			System.err.println("result: " + signData);

			if (signData != null) {
				// A parsed SignData still has to pass isValid; a response that parses but is not
				// valid is shown as an incorrect email or password.
				if (parser.isValid(result)) {

					// USER_ID and USER_TOKEN are stored before the profile request, which follows
					// immediately after them.
					PreferencesUtil.putInt("USER_ID", signData.getId());
					PreferencesUtil.putString("USER_TOKEN",
							signData.getToken());
					Toast.makeText(SignInActivity.this, R.string.signed_in,
							Toast.LENGTH_SHORT).show();

					String url = NetworkUtils.PROFILE_SERVICE;
					WebServiceClient.doGet(url,
							new WebServiceCallbackProfile(url));

				} else {

					ConnectionError error = parser.getError(result);
					System.err.println("asd api "
							+ Customization.getAPI_VERSION());
					System.err.println("asd " + error.getMessage() + " "
							+ NetworkUtils.SIGNIN_SERVICE);
					WarningDialog dialog = new WarningDialog(
							SignInActivity.this,
							getString(R.string.incorrect_email_or_password_),
							true, false);
					dialog.show();
				}

			}
		}

		@Override
		public void onError(Exception ex) {
			// On failure it offers a reload that re-shows the existing progress dialog and
			// re-posts the current field values with a fresh callback.
			if (ex instanceof Exception) {
				progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(
						SignInActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						progressDialog.show();
						String url = NetworkUtils.SIGNIN_SERVICE;
						Map<String, String> params = new HashMap<String, String>();
						params.put("pin", pin);
						params.put("email", email.getText().toString());
						params.put("password", Sha1.getHash(password.getText()
								.toString()));
						WebServiceClient.doPost(url, params,
								new WebServiceCallback(url));
						dialog.dismiss();
					}
				});
			}
		}
	}
}
