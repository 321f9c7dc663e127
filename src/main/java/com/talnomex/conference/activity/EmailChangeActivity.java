/*
 * Shows an email field that is filled in from the profile web service and hands a validated
 * address to EditProfileActivity. readData starts a GET in onCreate, and WebServiceCallbackRead
 * parses the reply into a Person and copies its email into etMail. Because of this, anything typed
 * before the reply arrives can be replaced. On Done, a valid address starts EditProfileActivity
 * with fixed from and socialType extras plus the caller's pos, then closes this screen. An invalid
 * address keeps the screen open and shows a toast.
 */
package com.talnomex.conference.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;

import java.io.ByteArrayInputStream;

public class EmailChangeActivity extends SherlockActivity {
	EditText etMail;
	Button button;
	/**
	 * Holds the caller's "email" extra; it is null when the caller sent none.
	 */
	String pass;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.edit_profile_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case com.slidingmenu.lib.R.id.abs__home:
			finish();
			break;
		case android.R.id.home:
			finish();
			break;
		case R.id.done:
			String mail = etMail.getText().toString();
			// Only the typed text is checked, not the value loaded from the service, so an
			// unchanged prefilled address passes through the same validation.
			if (isValidEmail(mail)) {
				Intent intent = new Intent(this, EditProfileActivity.class);
				intent.putExtra("from", 2);
				intent.putExtra("email", mail);
				intent.putExtra("socialType", 2);
				// pos is copied from this screen's intent, with -1 when it is absent.
				intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
				startActivity(intent);
				finish();
			} else {
				Toast toast = Toast
						.makeText(
								getApplicationContext(),
								"Please type your email address in a correct format",
								Toast.LENGTH_SHORT);
				// Places the toast at the top centre, 300 pixels down, so it stays clear of the
				// soft keyboard.
				toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
						300);
				toast.show();
			}
			// Done returns true whether or not the address was valid; the other cases fall through
			// to false.
			return true;
		default:
			break;
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_change);

		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
		getSupportActionBar().setTitle("Log in");
		etMail = (EditText) findViewById(R.id.mail_place);
		Intent intent = getIntent();
		pass = getIntent().getStringExtra("email");
		readData();
	}

	private void readData() {
		String url = NetworkUtils.PROFILE_SERVICE;
		WebServiceClient.doGet(url, new WebServiceCallbackRead(url));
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

	public final static boolean isValidEmail(CharSequence target) {
		return !TextUtils.isEmpty(target)
				&& android.util.Patterns.EMAIL_ADDRESS.matcher(target)
						.matches();
	}

	private class WebServiceCallbackRead implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallbackRead(String url) {
			this.url = url;
		}

		/**
		 * A null Person, for example when parsing fails, leaves the field as it is; otherwise its
		 * email replaces the field's text.
		 */
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			Person result = parser.getPerson(response);
			System.err.println("result: " + result);
			if (result != null)
				etMail.setText(result.getEmail());
		}

		/**
		 * Errors are not reported, so a failed request leaves the field empty or with whatever the
		 * user typed.
		 */
		public void onError(Exception exception) {
			if (exception instanceof Exception) {
			}
		}
	}
}
