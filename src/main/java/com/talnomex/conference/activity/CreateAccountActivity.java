/*
 * Registers a new account from the first name, last name, email and password fields, sending them
 * with the "pin" extra from the launching intent to the sign-up web service. onCreate sets
 * orientation and theme, then initGui binds the fields and switches on the sign-up menu item.
 * Choosing sign-up checks that every field is filled, then saveData posts the fields with the
 * password SHA-1 hashed. WebServiceCallback parses the reply: on success it stores the user id and
 * token in preferences, opens EditProfileActivity and finishes with result code 122; on a network
 * error a dialog offers to post the same data again.
 */
package com.talnomex.conference.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Sha1;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.util.WebServiceClient.IWebserviceCallback;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.SignData;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * SuppressLint("NewApi") silences lint's warnings about calls newer than the minimum SDK anywhere
 * in this class.
 */
@SuppressLint("NewApi")
public class CreateAccountActivity extends SherlockActivity{

	/**
	 * These views are read three times: for the empty check, to build the request, and again in
	 * the success callback for the profile screen's extras.
	 */
	EditText firstName, lastName, email, password;
	private ProgressDialog progressDialog;
	/**
	 * Sent unchanged as the "pin" parameter; if the launching intent has no "pin" extra it stays
	 * null and null goes into the map.
	 */
	String pin;
	/**
	 * Starts true so the sign-up item stays hidden until initGui has bound the fields it reads;
	 * onCreateOptionsMenu checks it each time the menu is rebuilt.
	 */
	boolean menuHide = true;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.create_account_menu, menu);
		if(menuHide)
			menu.findItem(R.id.sign_up).setVisible(false);
		else
			menu.findItem(R.id.sign_up).setVisible(true);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Extra-large screens may rotate freely; all other screens are locked to portrait.
		if(Util.isIfXlarge())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The theme is chosen and applied before super.onCreate and setContentView so the window
		// and action bar are built with it.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.create_account);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.create_account_title);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
		
		// Read before initGui so the pin is in place before the sign-up item can be shown.
		pin = getIntent().getStringExtra("pin");
		initGui();

	}

	private void initGui() {
		invalidateOptionsMenu();

		firstName = (EditText) findViewById(R.id.create_account_first_name);
		lastName = (EditText) findViewById(R.id.create_account_last_name);
		email = (EditText) findViewById(R.id.create_account_email);
		password = (EditText) findViewById(R.id.create_account_password);
		
		TextView terms = (TextView) findViewById(R.id.create_account_text);
		
		terms.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://terms.example/legal"));
				startActivity(browserIntent);
			}
		});
		
		firstName.requestFocus();
		// The keyboard is requested 200 ms later, after the field has taken focus, posted on the
		// field so it runs on the UI thread.
		firstName.postDelayed(new Runnable() {

			public void run() {
				InputMethodManager keyboard = (InputMethodManager) 
						getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(firstName, 0);
			}
		}, 200);

		// The second invalidateOptionsMenu rebuilds the menu with menuHide now false, which makes
		// the sign-up item visible.
		menuHide = false;
		invalidateOptionsMenu();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		// Both home ids cancel, so the caller sees RESULT_CANCELED. After break the method returns
		// false.
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case com.slidingmenu.lib.R.id.abs__home:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.sign_up:
			// Each field must be non-empty. Nothing is trimmed, so a field holding only "  "
			// (length 2) passes.
			if(firstName.getText().toString().length() == 0 || firstName.getText().toString().equals("") || lastName.getText().toString().length() == 0 || lastName.getText().toString().equals("") ||
					email.getText().toString().length() == 0 || email.getText().toString().equals("") ||
					password.getText().toString().length() == 0 || password.getText().toString().equals("")){
				// Returns true to consume the click without sending anything.
				Toast.makeText(this, getString(R.string.fill_in_all_fields), Toast.LENGTH_LONG).show();
				return true;
			}
			saveData();
			return true;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		// Back reports RESULT_CANCELED, the same as the home button.
		setResult(RESULT_CANCELED);
		finish();
		super.onBackPressed();
	}

	private void saveData(){
		// The dialog is shown before the request and dismissed by the callback on either outcome.
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.creating_account_));
		String url = NetworkUtils.SIGNUP_SERVICE;
		Map<String, String> params = new HashMap<String, String>();
		params.put("pin", pin);
		params.put("first_name", firstName.getText().toString());
		params.put("last_name", lastName.getText().toString());
		params.put("email", email.getText().toString());
		// Only the SHA-1 hash of the password goes into the parameters; the plain text is never
		// sent.
		params.put("password", Sha1.getHash(password.getText().toString()));
		WebServiceClient.doPost(url, params, new WebServiceCallback(url));
	}

	private class WebServiceCallback implements IWebserviceCallback {


		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallback(String url){
			this.url = url;
		}

		public void onResponseReceived(final byte[] result) {
			JSonParser parser = new JSonParser();
			// If getSignData returns null, the dialog is only dismissed and the screen stays
			// unchanged. isValid then decides between success and the server's error message.
			SignData signData = parser.getSignData(result);
			progressDialog.dismiss();
			System.err.println("result: " + signData);
			if(signData != null) {
				if(parser.isValid(result)){
					// The user id and token are saved under USER_ID and USER_TOKEN before the next
					// screen opens.
					PreferencesUtil.putInt("USER_ID", signData.getId());
					PreferencesUtil.putString("USER_TOKEN", signData.getToken());
					Intent intent = new Intent(CreateAccountActivity.this, EditProfileActivity.class);
					// Forwards the caller's "pos" extra, or -1 when absent, along with the names
					// just entered.
					intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
					intent.putExtra("from", 0);
					intent.putExtra("first_name", firstName.getText().toString());
					intent.putExtra("last_name", lastName.getText().toString());
					Toast.makeText(CreateAccountActivity.this,  R.string.account_created, Toast.LENGTH_SHORT).show();
					startActivity(intent);
					// The caller gets 122 instead of RESULT_CANCELED. finish comes after
					// startActivity, so EditProfileActivity replaces this screen.
					setResult(122);
					finish();
				} else{
					ConnectionError signError = parser.getError(result);
					System.err.println("asd "+signError.getMessage() + " " + NetworkUtils.SIGNUP_SERVICE);
					Toast.makeText(CreateAccountActivity.this, signError.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}
		/**
		 * Dismisses the progress dialog and shows a warning whose reload button rebuilds the
		 * request from the current field values, as saveData does, with a fresh callback.
		 */
		public void onError(Exception e) {
			if(e instanceof Exception){
				progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(CreateAccountActivity.this, 
						getString(R.string.error), true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// The same progressDialog instance is shown again while the retry runs.
						progressDialog.show();
						String url = NetworkUtils.SIGNUP_SERVICE;
						Map<String, String> params = new HashMap<String, String>();
						params.put("pin", pin);
						params.put("first_name", firstName.getText().toString());
						params.put("last_name", lastName.getText().toString());
						params.put("email", email.getText().toString());
						params.put("password", Sha1.getHash(password.getText().toString()));
						WebServiceClient.doPost(url, params, new WebServiceCallback(url));
						dialog.dismiss();
					}

				});
			}
		}
	}

}
