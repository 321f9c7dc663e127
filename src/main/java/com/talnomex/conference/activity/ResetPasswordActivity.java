/*
 * Lets a user request a password reset by email. A text watcher checks the typed address against
 * an email pattern after every edit and shows or hides the done action through the menuHide flag
 * and a menu rebuild. Choosing done checks the address again, shows a progress dialog and posts
 * the address to the reminder service. The nested callback dismisses that dialog and then confirms
 * with a dialog that closes the screen, reports a wrong address, or offers a retry that posts the
 * current field text again.
 */
package com.talnomex.conference.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

public class ResetPasswordActivity extends SherlockActivity {

	/**
	 * Created in sendData and shown again by the error dialog's retry, so both requests share one
	 * spinner instance.
	 */
	private ProgressDialog progressDialog;
	EditText email;
	/**
	 * Starts true so the done action stays hidden until a valid address is typed;
	 * onCreateOptionsMenu reads it each time the menu is rebuilt.
	 */
	boolean menuHide = true;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getSupportMenuInflater().inflate(R.menu.edit_profile_menu, menu);

		if (menuHide) {
			menu.findItem(R.id.done).setVisible(false);
		} else {
			menu.findItem(R.id.done).setVisible(true);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Large screens may rotate freely; all others are locked to portrait.
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// The theme is set before super.onCreate so that it applies to the views inflated by
		// setContentView.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.reset_password_title);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
		initGui();

		FlurryAgent.onPageView();

		FlurryAgent.logEvent("Reset password view");
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private void initGui() {

		email = (EditText) findViewById(R.id.reset_password_email);

		TextWatcher tw = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@SuppressLint("NewApi")
			@Override
			public void afterTextChanged(Editable arg0) {
				if ((email.getText().toString().length() > 0)
						&& email.getText()
								.toString()
								.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+")) {
					menuHide = false;
					// Forces onCreateOptionsMenu to run again so that the done item's visibility
					// follows menuHide.
					invalidateOptionsMenu();
				} else {
					menuHide = true;
					invalidateOptionsMenu();
				}
			}
		};
		email.addTextChangedListener(tw);

		email.requestFocus();
		email.postDelayed(new Runnable() {
			public void run() {
				InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(email, 0);
			}
		}, 200);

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
		// Only the done item reports the event as handled; the two home cases finish the screen
		// and then fall through to return false.
		case R.id.done:
			resetPassword();
			return true;
		}
		return false;
	}

	public void resetPassword() {
		// The address is validated again because this public method does not depend on the menu
		// state; when validation fails, only a toast appears and nothing is sent.
		if ((email.getText().toString().length() > 0)
				&& email.getText()
						.toString()
						.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+")) {
			sendData();
		} else
			Toast.makeText(this, "Fill in email field", Toast.LENGTH_LONG)
					.show();
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Sending data
	 */
	private void sendData() {

		progressDialog = new ProgressDialog(ResetPasswordActivity.this);
		progressDialog.show();
		progressDialog.setMessage(this.getString(R.string.authorizing_pin_));
		String url = NetworkUtils.PW_REMIND_SERVICE;
		Map<String, String> params = new HashMap<String, String>();
		params.put("email", email.getText().toString());
		// The callback holds no copy of the address; a retry reads the field again, so any edits
		// made in between are what get sent.
		WebServiceClient.doPost(url, params, new WebServiceCallback(url));
	}

	private class WebServiceCallback implements
			WebServiceClient.IWebserviceCallback {
		String url;
		ByteArrayInputStream stream = null;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			// Dismissed before parsing so that the spinner closes whether the response is accepted
			// or rejected.
			progressDialog.dismiss();
			// Any response the parser accepts counts as success; anything else shows a
			// wrong-address message and leaves the screen open.
			if (parser.isValid(response)) {
				final WarningDialog wDialog = new WarningDialog(
						ResetPasswordActivity.this,
						getString(R.string.check_box_new_password), true, false);
				wDialog.show();
				wDialog.setTitle(getString(R.string.password_reset));
				wDialog.setOkButtonText(getString(R.string.great_thanks));
				wDialog.setOkButtonOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						wDialog.dismiss();
						// The screen closes only from the confirmation's OK button, so the user
						// stays here until the message is acknowledged.
						finish();
					}
				});
			} else {
				Toast.makeText(ResetPasswordActivity.this, R.string.wrong_email, Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		public void onError(final Exception exception) {
			if (exception instanceof Exception) {
				progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(
						ResetPasswordActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle("Error");
				dialog.setInfoText("Internet connection error");
				dialog.setOkButtonText("Reload");
				dialog.setCancelButtonText("Cancel");
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reuses the dismissed progress dialog and builds a fresh callback, so
						// another failure leads back to this same kind of dialog.
						progressDialog.show();
						String url = NetworkUtils.PW_REMIND_SERVICE;
						Map<String, String> params = new HashMap<String, String>();
						params.put("email", email.getText().toString());
						WebServiceClient.doPost(url, params,
								new WebServiceCallback(url));
						dialog.dismiss();
					}
				});
			}
		}
	}
}
