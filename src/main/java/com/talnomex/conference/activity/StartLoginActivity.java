/*
 * Opens the app by sending a user with a stored USER_ID straight to SplashActivity, and otherwise
 * shows a login form after a two-second delay. On submit it posts the e-mail and hashed password,
 * parses the response into a Config and hands it to saveConfig. If the request fails it uses the
 * config JSonParser reads from a file, and if there is none it shows a dialog that can resend the
 * same request. saveConfig either lists several events or writes the single event's settings into
 * preferences and moves on to SplashActivity. The logged flag set in onCreate decides what
 * onResume and SplashHandler do.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.Customization;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Sha1;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.adapter.ConferenceListAdapter;
import com.talnomex.conference.model.ColorCategory;
import com.talnomex.conference.model.Config;
import com.talnomex.conference.model.ConfigEvent;
import com.talnomex.conference.model.MenuElement;
import com.talnomex.conference.model.Page;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class StartLoginActivity extends SherlockActivity {
	
	/**
	 * Filled and made visible only when the config holds more than one event and
	 * Customization.oneEvent is off.
	 */
	ListView list;
	EditText email, password;
	Button login;
	LinearLayout listLayout, loginLayout;
	
	ConferenceListAdapter adapter;
	ProgressDialog progressDialog;
	
	Config config;
	
	/**
	 * Set only when a stored USER_ID is found; onResume and SplashHandler read it to skip the
	 * login form.
	 */
	boolean logged = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Uses the size flag stored by an earlier run, because the layout that decides it is not
		// inflated yet; it is set again below once the layout exists.
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		super.onCreate(savedInstanceState);
		
		requestWindowFeature((long) Window.FEATURE_NO_TITLE);
		setContentView(R.layout.start_login);
		View xlarge = (View) findViewById(R.id.xlarge_test);
		// The flag becomes true only when the inflated layout contains xlarge_test; other
		// activities read it through Util.isIfXlarge().
		if (xlarge != null) {
			Util.setIfXlarge(true);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			Util.setIfXlarge(false);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		progressDialog = new ProgressDialog(this);
		int userid = PreferencesUtil.getInt("USER_ID");
		// A negative USER_ID means no one is logged in; the views are looked up only in this
		// branch, so they stay null when the activity forwards at once.
		if (userid < 0) {
			list = (ListView) findViewById(R.id.start_list);
			listLayout = (LinearLayout) findViewById(R.id.start_list_layout);
			adapter = new ConferenceListAdapter(this);
			list.setAdapter(adapter);
			
			email = (EditText) findViewById(R.id.start_email);
			password = (EditText) findViewById(R.id.start_password);
			login = (Button) findViewById(R.id.start_login);
			loginLayout = (LinearLayout) findViewById(R.id.start_login_layout);
			
			email.requestFocus();
			
			login.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (password.getText().toString().length() > 0 && email.getText().toString().length() > 0) {
						if (email.getText().toString().matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+")) {
							String url = "https://conference-api.example/api/all/auth/signin";
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("email", email.getText().toString());
							// The password is sent as the result of Sha1.getHash, not as typed.
							params.put("password", Sha1.getHash(password.getText().toString()));
							progressDialog.show();
							progressDialog.setMessage("Logging in...");
							// The callback keeps url and params so the Reload button can repeat
							// exactly this request.
							WebServiceClient.doPost(url, params, new WebServiceCallback(url, params));
						} else {
							Toast.makeText(StartLoginActivity.this, "Wrong e-mail", Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(StartLoginActivity.this, "Fill in all fields", Toast.LENGTH_LONG).show();
					}
					
				}
			});
		} else {
			logged = true;
			Intent intent = new Intent(this, SplashActivity.class);
			startActivity(intent);
			finish();
		}
		
	}
	
	/**
	 * Handles the sign-in reply, keeping the request it belongs to so that it can be resent.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;
		Map<String, String> params;
		public WebServiceCallback(String url, Map<String, String> params) {
			this.url = url;
			this.params = params;
		}
		@Override
		public void onResponseReceived(byte[] response) {
			progressDialog.dismiss();
			// Hides the soft keyboard that the login form showed before the response is handled.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			JSonParser parser = new JSonParser();
			Config configResp = parser.getConfig(response);
			// If the response does not parse into a Config, the progress dialog is closed and the
			// form stays as it is.
			if (configResp != null) {
				saveConfig(configResp);
			}
		}
		@Override
		public void onError(Exception exception) {
			progressDialog.dismiss();
			if (exception instanceof Exception) {
				// fall back to the locally stored config when the request fails
				JSonParser parser = new JSonParser();
				// When there is no stored config either, the user can retry or cancel through the
				// dialog.
				Config configResp = parser.getConfigFromFile();
				if (configResp != null) {
					saveConfig(configResp);
				} else {
					final WarningDialog dialog = new WarningDialog(StartLoginActivity.this, "Error", true, true);
					dialog.show();
					dialog.setTitle("Error");
					dialog.setInfoText("Internet connection error");
					dialog.setOkButtonText("Reload");
					dialog.setCancelButtonText("Cancel");
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							progressDialog.show();
							// A fresh callback with the same url and params means a second failure
							// goes through this same fallback again.
							WebServiceClient.doPost(url, params, new WebServiceCallback(url, params));
							dialog.dismiss();
						}
					});
				}	
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both home ids only close the activity; the method returns false in every case.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.abs__home:
			finish();
			break;
		}
		return false;
	}
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	/**
	 * With zero events nothing happens. With two or more events, and oneEvent off, the user picks
	 * from the list; otherwise the first event is stored and the app moves on.
	 */
	public void saveConfig(Config configResp) {
		config = configResp;
		if (config.getEventsCount() > 0) {
			if (!Customization.oneEvent && config.getEventsCount() > 1) {
				adapter.setListAdapter(config.getEventsList());
				listLayout.setVisibility(View.VISIBLE);
			} else {
				ConfigEvent event = configResp.getEventsList().get(0);
				PreferencesUtil.putString("TWEET_TAG", event.getTwitterTag());
				PreferencesUtil.putString("FACEBOOK_URL", event.getFacebookUrl());
				PreferencesUtil.putString("STARPIN_URL", event.getStarpinUrl());
				PreferencesUtil.putString("TWITTER_URL", event.getTwitterUrl());
				
				PreferencesUtil.putInt("EVENT_TYPE", event.getEventType());
				
				// Each list is stored as a count plus keys indexed by position; three menu
				// elements give MENU_ELEMENT_COUNT 3 and MENU_ELEMENT_ID_0 to MENU_ELEMENT_ID_2.
				PreferencesUtil.putInt("MENU_ELEMENT_COUNT", event.getMenuElements().size());
				for (int i = 0; i < event.getMenuElements().size(); i++) {
					MenuElement element = event.getMenuElements().get(i);
					PreferencesUtil.putInt("MENU_ELEMENT_ID_" + i, element.getId());
					PreferencesUtil.putString("MENU_ELEMENT_NAME_" + i, element.getName());
				}
				PreferencesUtil.putInt("PLACE_GROUP_COUNT", event.getPlacesGroups().size());
				for (int i = 0; i < event.getPlacesGroups().size(); i++) {
					MenuElement element = event.getPlacesGroups().get(i);
					PreferencesUtil.putInt("PLACE_GROUP_ID_" + i, element.getId());
					PreferencesUtil.putString("PLACE_GROUP_NAME_" + i, element.getName());
				}
				PreferencesUtil.putInt("PAGE_COUNT", event.getPages().size());
				for (int i = 0; i < event.getPages().size(); i++) {
					Page element = event.getPages().get(i);
					PreferencesUtil.putInt("PAGE_ID_" + i, element.getId());
					PreferencesUtil.putString("PAGE_NAME_" + i, element.getName());
				}
				int k = 0;
				// Category ids are keyed by position, but names and colours by category id. A
				// category with id 7 at position 0 gives COLOR_CAT_ID_0 = 7, COLOR_CAT_NAME_7 and
				// COLOR_CAT_COLOR_7.
				for (ColorCategory cat : event.getCategories()) {
					PreferencesUtil.putInt("COLOR_CAT_ID_" + k, cat.getId());
					PreferencesUtil.putString("COLOR_CAT_NAME_" + cat.getId(), cat.getName());
					PreferencesUtil.putInt("COLOR_CAT_COLOR_" + cat.getId(), cat.getColor());
					k++;
				}
				PreferencesUtil.putInt("COLOR_CAT_COUNT", k);
				
				PreferencesUtil.putBoolean("SEPARATE_PEOPLE",  true);
				// Only event type 2 turns ASK_THE_SPEAKER off.
				if (event.getEventType() == 2) {
					PreferencesUtil.putBoolean("ASK_THE_SPEAKER", false);
				} else {
					PreferencesUtil.putBoolean("ASK_THE_SPEAKER", true);
				}
				
				
				PreferencesUtil.putInt("EVENT_ID", event.getId());
				PreferencesUtil.putString("EVENT_TOKEN", event.getToken());
				
				PreferencesUtil.putString("API_VERSION", event.getApiVersion());
				System.err.println("asd api "+event.getApiVersion());
				
				PreferencesUtil.putString("TITLE", event.getTitle()); 
				SimpleDateFormat df = new SimpleDateFormat("dd MMMM yyyy");
				
				// The subtitle is the place, followed by a comma and the start date as day, full
				// month name and year when a start date exists.
				String subtitle = event.getPlace();
				if (event.getStartDate() != null) {
					subtitle += ", " + df.format(event.getStartDate());
				}
				PreferencesUtil.putString("SUBTITLE", subtitle);
				PreferencesUtil.putInt("COLOR", event.getColor());
				PreferencesUtil.putString("MENU_TITLE", event.getMenuTitle());
				PreferencesUtil.putInt("MENU_ICON_TIMESTAMP", event.getIconTimestamp());
				Intent intent = new Intent(StartLoginActivity.this,
						SplashActivity.class);
				// SplashActivity receives the event's PIN setting as the usepin extra.
				intent.putExtra("usepin", event.isUsePin());
				
				startActivity(intent);
				finish();
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each resume while logged out queues one message that reveals the login form two seconds
		// later.
		if (!logged) {
			SplashHandler mHandler = new SplashHandler();
			Message msg = new Message();
			mHandler.sendMessageDelayed(msg, 2000);
		}
	}
	
	public class SplashHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// If logged has become true by the time the message arrives, the activity forwards to
			// the splash screen instead of showing the form.
			if (logged) {
				Intent intent = new Intent(StartLoginActivity.this, SplashActivity.class);
				startActivity(intent);
				finish();
			} else {
				loginLayout.setVisibility(View.VISIBLE);
				// The keyboard is requested 200 ms after the form is made visible, so it opens on
				// the e-mail field.
				email.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						InputMethodManager keyboard = (InputMethodManager) 
					        getSystemService(Context.INPUT_METHOD_SERVICE);
					    keyboard.showSoftInput(email, 0); 
						
					}
				}, 200);
				
			}
		}
	}
}
