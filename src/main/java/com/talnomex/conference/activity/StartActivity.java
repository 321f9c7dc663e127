/*
 * Runs the launch screen. It loads the event configuration from the web, or from a copy read from
 * file when that request fails. It then loads the user profile when a user id is stored, and next
 * the schedule. Finally it writes the chosen event's settings into preferences and either moves on
 * to SplashActivity or shows an event list. Each network step is a callback that starts the next
 * request, so calls run config, then optionally profile, then schedule, then saveConfig. Two flags
 * shared with onResume and SplashHandler, service and time, let whichever finishes second, the
 * data load or the screen timing, perform the navigation.
 */
package com.talnomex.conference.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.Customization;
import com.jalvito.util.LoadFeedback;
import com.jalvito.util.LogUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.talnomex.conference.App;
import com.talnomex.conference.DisplayMetricsInfoProvider;
import com.talnomex.conference.adapter.ConferenceListAdapter;
import com.talnomex.conference.model.ColorCategory;
import com.talnomex.conference.model.Config;
import com.talnomex.conference.model.ConfigEvent;
import com.talnomex.conference.model.Err;
import com.talnomex.conference.model.MenuElement;
import com.talnomex.conference.model.Page;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class StartActivity extends SherlockActivity {
	ListView list;
	ConferenceListAdapter adapter;
	/**
	 * Set once the screen may navigate, by onResume or SplashHandler; saveConfig only leaves this
	 * screen or shows the list when it is true.
	 */
	boolean time = false;
	/**
	 * Set at the end of every saveConfig call, even when the config holds no events; SplashHandler
	 * only acts on the config once it is true.
	 */
	boolean service = false;
	/**
	 * When true, onResume skips the timing logic and SplashHandler goes straight to SplashActivity
	 * without reading the config.
	 */
	boolean logged = false;
	/**
	 * Chooses in onResume between the delayed SplashHandler path and setting time at once.
	 */
	boolean firstLoad = false;
	LinearLayout listLayout;
	LinearLayout loginLayout;
	/**
	 * Request code handed to the Play Services error dialog so its result can be told apart from
	 * other activity results.
	 */
	private final static int PLAY_SERVICES_REQUEST = 1234;
	/**
	 * Last config passed to saveConfig; SplashHandler reads it, so it is assigned before service
	 * becomes true.
	 */
	Config config;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Orientation is first set from the cached xlarge flag before the layout exists, then
		// corrected below once the inflated layout shows which resource variant was picked.
		if (Util.isIfXlarge()) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onCreate(savedInstanceState);
		Crashlytics crashlytics = new Crashlytics();
		Fabric.with(this, crashlytics);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.start);

		View xlarge = findViewById(R.id.xlarge_test);
		if (xlarge != null) {
			// the xlarge layout variant was loaded
			Util.setIfXlarge(true);
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			// Any other layout variant locks the screen to portrait and caches false, so the early
			// check at the top of onCreate matches on the next launch.
			Util.setIfXlarge(false);
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		
		int userId = PreferencesUtil.getInt("USER_ID");

		list = (ListView) findViewById(R.id.start_list);
		listLayout = (LinearLayout) findViewById(R.id.start_list_layout);
		adapter = new ConferenceListAdapter(this);
		list.setAdapter(adapter);
		// A multi-event build asks for the config by client id, a single-event build by the event
		// token; both responses go to WebServiceCallback, which keeps the URL for its retry
		// button.
		if (!Customization.oneEvent) {
			String url = "https://conference-api.example/api/v2/config?client_id=" + Customization.CLIENT_ID;
			WebServiceClient.doGet(url, new WebServiceCallback(url));
		} else {
			String url = "https://conference-api.example/api/v2/config?token="
					+ Customization.getEventToken();
			WebServiceClient.doGet(url, new WebServiceCallback(url));
		}
	    
		// Any result other than SUCCESS shows the Play Services resolution dialog; loading carries
		// on regardless, since the config request has already been sent.
		int isGooglePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(
	        this);
	    if(isGooglePlayServicesAvailable != ConnectionResult.SUCCESS)
	    	GooglePlayServicesUtil.getErrorDialog(isGooglePlayServicesAvailable, this, PLAY_SERVICES_REQUEST).show();
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int height = displayMetrics.heightPixels;
		int width = displayMetrics.widthPixels;
		DisplayMetricsInfoProvider dmip = DisplayMetricsInfoProvider.getInstance();
		dmip.setScreenHeight(height);
		dmip.setScreenWidth(width);
		
	
		LoadFeedback lf = new LoadFeedback();
		lf.loadData();
		
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Both the platform home id and the ActionBarSherlock home id close the screen; returning
		// false leaves the item to the default menu handling as well.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
			
		case com.slidingmenu.lib.R.id.abs__home:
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
	 * Takes over the config and, when there is one event or the build is single-event, flattens
	 * that event into preferences; with several events it only shows the list. It navigates only
	 * if time is already true, otherwise SplashHandler does so later by reading config and
	 * service. An empty event list writes nothing, but service is still set.
	 */
	public void saveConfig(Config configResp) {
		config = configResp;
		if (configResp.getEventsCount() > 0) {
			// In a single-event build only the first event is used even if more are returned.
			if (Customization.oneEvent || config.getEventsCount() <= 1) {
				ConfigEvent event = configResp.getEventsList().get(0);

				PreferencesUtil.putString("TWEET_TAG",
						event.getTwitterTag());
				PreferencesUtil.putString("FACEBOOK_URL",
						event.getFacebookUrl());
				PreferencesUtil.putString("STARPIN_URL",
						event.getStarpinUrl());
				PreferencesUtil.putString("TWITTER_URL",
						event.getTwitterUrl());
				PreferencesUtil.putInt("EVENT_TYPE",
						event.getEventType());

				// Each list is stored as a count plus indexed keys, e.g. three menu elements give
				// MENU_ELEMENT_COUNT 3 and MENU_ELEMENT_ID_0 through MENU_ELEMENT_ID_2; readers
				// must rely on the count, since entries beyond it from an earlier, longer list are
				// not removed here.
				PreferencesUtil.putInt("MENU_ELEMENT_COUNT",
						event.getMenuElements().size());
				for (int i = 0; i < event.getMenuElements().size(); i++) {
					MenuElement el = event.getMenuElements().get(i);
					PreferencesUtil.putInt("MENU_ELEMENT_ID_" + i,
							el.getId());
					PreferencesUtil.putString("MENU_ELEMENT_NAME_" + i,
							el.getName());
				}
				PreferencesUtil.putInt("PLACE_GROUP_COUNT",
						event.getPlacesGroups().size());
				for (int i = 0; i < event.getPlacesGroups().size(); i++) {
					MenuElement el = event.getPlacesGroups().get(i);
					PreferencesUtil.putInt("PLACE_GROUP_ID_" + i,
							el.getId());
					PreferencesUtil.putString("PLACE_GROUP_NAME_" + i,
							el.getName());
				}
				PreferencesUtil.putInt("PAGE_COUNT",
						event.getPages().size());
				for (int i = 0; i < event.getPages().size(); i++) {
					Page el = event.getPages().get(i);
					PreferencesUtil.putInt("PAGE_ID_" + i, el.getId());
					PreferencesUtil.putString("PAGE_NAME_" + i,
							el.getName());
				}

				// Category ids are keyed by position but names and colours by category id: a
				// category with id 7 in first place writes COLOR_CAT_ID_0 = 7, COLOR_CAT_NAME_7
				// and COLOR_CAT_COLOR_7, so readers go from index to id to the other values.
				int i = 0;
				for (ColorCategory color : event.getCategories()) {
					PreferencesUtil.putInt("COLOR_CAT_ID_" + i, color.getId());
					PreferencesUtil.putString("COLOR_CAT_NAME_" + color.getId(),
							color.getName());
					PreferencesUtil.putInt("COLOR_CAT_COLOR_" + color.getId(),
							color.getColor());
					i++;

				}
				PreferencesUtil.putInt("COLOR_CAT_COUNT", i);
				PreferencesUtil.putBoolean("SEPARATE_PEOPLE", true);
				// Event type 2 turns asking the speaker off; every other type turns it on.
				if (event.getEventType() == 2) {

					PreferencesUtil.putBoolean("ASK_THE_SPEAKER",
							false);
				} else {
					PreferencesUtil.putBoolean("ASK_THE_SPEAKER",
							true);
				}
				PreferencesUtil.putInt("EVENT_ID", event.getId());
				PreferencesUtil.putString("EVENT_TOKEN",
						event.getToken());
				PreferencesUtil.putString("API_VERSION",
						event.getApiVersion());
				System.err.println("asd api " + event.getApiVersion());
				PreferencesUtil.putString("TITLE", event.getTitle());
				// The subtitle is the place, followed by a comma and the start date as day, full
				// month name and four-digit year when a start date exists; the month name follows
				// the device's default locale.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						"dd MMMM yyyy");
				String str = event.getPlace();
				if (event.getStartDate() != null) {
					str += ", " + simpleDateFormat.format(event.getStartDate());
				}

				PreferencesUtil.putString("SUBTITLE", str);
				PreferencesUtil.putInt("COLOR", event.getColor());
				PreferencesUtil.putString("MENU_TITLE",
						event.getMenuTitle());
				PreferencesUtil.putInt("MENU_ICON_TIMESTAMP",
						event.getIconTimestamp());
				// Leaves now only if the screen timing already allowed it, passing the event's pin
				// flag on to SplashActivity.
				if (time) {
					Intent intent = new Intent(StartActivity.this,
							SplashActivity.class);
					intent.putExtra("usepin", event.isUsePin());
					startActivity(intent);
					finish();
				}
			} else {
				// With several events the list is shown here only when timing allows; otherwise
				// SplashHandler shows it later.
				if (time) {
					adapter.setListAdapter(config.getEventsList());
					listLayout.setVisibility(View.VISIBLE);
				}
			}
		}

		service = true;
	}

	/**
	 * Fallback for a failed schedule request: reads session.json from the content directory in 1
	 * KB chunks and hands the bytes to the parser's session list. Returns true whenever the file
	 * exists and could be opened, even if reading stopped early; false when it is missing or
	 * cannot be opened.
	 */
	private boolean readOfflineState() {
		boolean ret = false;
		byte[] bytes = null;
		String contentDir = SDCardUtil.getContentDir(App.getContext());
		String filePath = contentDir + "/session.json";

		File f = new File(filePath);
		if (f.exists()) {
			try {
				FileInputStream fis = new FileInputStream(f);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				byte[] buf = new byte[1024];
				try {
					for (int readNum; (readNum = fis.read(buf)) != -1;) {
						bos.write(buf, 0, readNum);

						System.out.println("read " + readNum + " bytes,");

					}
				} catch (IOException ex) {
					// parse whatever was read before the failure
				}

				bytes = bos.toByteArray();
				JSonParser parser = new JSonParser();
				parser.getSessionList(bytes);
				ret = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				ret = false;
			}
		}
		return ret;
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtil.logD("onResume startActivity");
		// Unless logged, a first-load pass schedules SplashHandler two seconds later; otherwise
		// the screen is marked ready at once so saveConfig may navigate as soon as data arrives.
		if (!logged) {
			if (firstLoad) {
				SplashHandler handler = new SplashHandler();
				Message m = new Message();
				handler.sendMessageDelayed(m, 2000);
				firstLoad = true;
			} else {
				time = true;
			}
		}

	}

	/**
	 * Handles the config response and picks the next request: with USER_ID below zero it goes
	 * straight to the schedule, otherwise it loads the profile first. Both carry the parsed config
	 * forward so saveConfig receives it at the end of the chain.
	 */
	private class WebServiceCallback implements
			WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url = "";

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] bytes) {
			JSonParser parser = new JSonParser();

			final Config configResp = parser.getConfig(bytes);

			// A response that does not parse to a config ends the chain here: no request follows
			// and no dialog is shown.
			if (configResp != null) {
				int id = PreferencesUtil.getInt("USER_ID");
				if (id < 0) {
					int sessionVersion = PreferencesUtil
							.getInt("SESSION_VERSION");
					if (sessionVersion != -1) {
						sessionVersion = PreferencesUtil
								.getInt("SESSION_VERSION");
					}

					int contactVersion = PreferencesUtil
							.getInt("PEOPLE_VERSION");
					if (contactVersion != -1) {
						contactVersion = PreferencesUtil
								.getInt("PEOPLE_VERSION");
					}
					String url = NetworkUtils.SCHEDULE_SERVICE ;
					WebServiceClient.doGet(url,
							new WebServiceCallbackSchedule(url, configResp));
				} else {
					String url = NetworkUtils.PROFILE_SERVICE;
					WebServiceClient.doGet(url,
							new WebServiceCallbackProfile(url, configResp));
				}
			}

		}

		@Override
		public void onError(Exception exc) {
			if (exc instanceof Exception) {
				JSonParser parser = new JSonParser();
				final Config configResp = parser.getConfigFromFile();
				if (configResp != null) {
					int id = PreferencesUtil.getInt("USER_ID");
					if (id < 0) {
						int sessionVersion = PreferencesUtil
								.getInt("SESSION_VERSION");
						if (sessionVersion != -1) {
							sessionVersion = PreferencesUtil
									.getInt("SESSION_VERSION");
						}

						int contactVersion = PreferencesUtil
								.getInt("PEOPLE_VERSION");
						if (contactVersion != -1) {
							contactVersion = PreferencesUtil
									.getInt("PEOPLE_VERSION");
						}
						String url = NetworkUtils.SCHEDULE_SERVICE ;
						WebServiceClient.doGet(url,
								new WebServiceCallbackSchedule(url, configResp));
					} else {
						String url = NetworkUtils.PROFILE_SERVICE;
						WebServiceClient.doGet(url,
								new WebServiceCallbackProfile(url, configResp));
					}
				}else{
					final WarningDialog dialog = new WarningDialog(StartActivity.this, "Error", true,true);
					dialog.show();
					dialog.setTitle(getString(R.string.error));
					dialog.setInfoText(getString(R.string.internet_connection_error_first));
					dialog.setOkButtonText(getString(R.string.reload));
					dialog.setCancelButtonText(getString(R.string.exit));
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {
	
						@Override
						public void onClick(View arg0) {
							WebServiceClient.doGet(url, 
									new WebServiceCallback(url));
							dialog.dismiss();
						}
					});
					
					
					dialog.setCancelButtonOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
							StartActivity.this.finish();
						}
					});
					
				}
			}
		}
	}

	/**
	 * Receives the schedule, stores it through the parser and then calls saveConfig with the
	 * config passed down the chain.
	 */
	private class WebServiceCallbackSchedule implements
			WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		boolean check = true;
		String url;
		Config config;

		public WebServiceCallbackSchedule(String url, Config configResp) {
			this.url = url;
			config = configResp;
		}

		@Override
		public void onResponseReceived(byte[] bytes) {
			JSonParser parser = new JSonParser();

			// Error code 3 resets the stored user and counters, clears all preferences and
			// restarts this activity, so the whole chain starts again from the config request; the
			// rest of the response is ignored.
			if (parser.isError(bytes) != null) {
				Err err = parser.isError(bytes);
				if (err.getCode() == 3) {
					PreferencesUtil.putInt("USER_ID", -1);
					PreferencesUtil.putString("USER_TOKEN", "");
					PreferencesUtil.putInt("FEEDBACK_VERSION", 1);
					PreferencesUtil.putInt("EVENT_INFO_VERSION", -1);

					PreferencesUtil.putInt("NEWS_EXCLAMATION", 0);
					PreferencesUtil.putInt("MSG_EXCLAMATION", 0);

					PreferencesUtil.putInt("PEOPLE_VERSION", -1);

					PreferencesUtil.clearPreferences();

					startActivity(new Intent(StartActivity.this,
							StartActivity.class));
					StartActivity.this.finish();
					return;
				}
			}

			boolean isActualVersion = false;

			if (check)
				isActualVersion = parser.isActualScheduleVersion(bytes);
			
			// The session list is parsed only when the parser reports the received schedule as not
			// the current version; either way saveConfig finishes the chain.
			if (!isActualVersion) {
				parser.getSessionList(bytes);
			}
			saveConfig(config);

		}

		@Override
		public void onError(Exception exc) {
			// Falls back to the session file; if it can be read the chain finishes normally,
			// otherwise a dialog offers Reload, which repeats the schedule request with the same
			// config, or Exit.
			if(!readOfflineState()){
				
				if (exc instanceof Exception) {
					final WarningDialog dialog = new WarningDialog(StartActivity.this, "Error", true,true);
					dialog.show();
					dialog.setTitle(getString(R.string.error));
					dialog.setInfoText(getString(R.string.internet_connection_error_first));
					dialog.setOkButtonText(getString(R.string.reload));
					dialog.setCancelButtonText(getString(R.string.exit));
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {
	
						@Override
						public void onClick(View arg0) {
							WebServiceClient.doGet(url, new WebServiceCallbackSchedule(
									url, config));
							dialog.dismiss();
						}
					});
	
					
					dialog.setCancelButtonOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
							StartActivity.this.finish();
						}
					});
				}
			}else{
				saveConfig(config);
			}

		}
	}

	/**
	 * Loads the signed-in user's profile, caches it in preferences and then requests the schedule
	 * with the config passed down the chain.
	 */
	private class WebServiceCallbackProfile implements
			WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		boolean check = true;
		String url;
		Config config;

		public WebServiceCallbackProfile(String url, Config configResp) {
			this.url = url;
			config = configResp;
		}

		@Override
		public void onResponseReceived(byte[] bytes) {
			JSonParser parser = new JSonParser();
			// Stores the display name and a company text built from HTML-decoded company and
			// position, e.g. company X and position Y give "X / Y", and just "X" when the position
			// is empty.
			final Person result = parser.getPerson(bytes);

			PreferencesUtil.remove("GCM_TOKEN");

			String userName = result.getFirstName() + " "
					+ result.getLastName();
			PreferencesUtil.putString("USER_NAME", userName);
			String userCompanyPos = Html.fromHtml(result.getCompany())
					+ (TextUtils.isEmpty(result.getPosition()) ? ""
							: (" / " + Html.fromHtml(result.getPosition())));
			PreferencesUtil.putString("USER_COMPANY", userCompanyPos);
			PreferencesUtil.putInt("USER_IMAGE_TIMESTAMP",
					result.getImageTimestamp());

			PreferencesUtil.putInt("USER_ID", result.getId());

			int sessionVersion = PreferencesUtil.getInt("SESSION_VERSION");
			if (sessionVersion != -1) {
				sessionVersion = PreferencesUtil.getInt("SESSION_VERSION");
			}

			int contactVersion = PreferencesUtil.getInt("PEOPLE_VERSION");
			if (contactVersion != -1) {
				contactVersion = PreferencesUtil.getInt("PEOPLE_VERSION");
			}
			String url = NetworkUtils.SCHEDULE_SERVICE ;
			WebServiceClient.doGet(url,
					new WebServiceCallbackSchedule(url, config));

		}

		@Override
		public void onError(Exception exc) {
			String userName = PreferencesUtil.getString("USER_NAME");
			String userCompanyPos = PreferencesUtil.getString("USER_COMPANY");
			int imageTime = PreferencesUtil.getInt("USER_IMAGE_TIMESTAMP");
			int userId = PreferencesUtil.getInt("USER_ID");
			if(TextUtils.isEmpty(userName)){
				if (exc instanceof Exception) {
					final WarningDialog dialog = new WarningDialog(StartActivity.this, "Error", true,true);
					dialog.show();
					dialog.setTitle(getString(R.string.error));
					dialog.setInfoText(getString(R.string.internet_connection_error_first));
					dialog.setOkButtonText(getString(R.string.reload));
					dialog.setCancelButtonText(getString(R.string.exit));
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {
	
						@Override
						public void onClick(View arg0) {
							WebServiceClient.doGet(url, new WebServiceCallbackProfile(
									url, config));
							dialog.dismiss();
							
						}
					});
					dialog.setCancelButtonOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
							StartActivity.this.finish();
						}
					});
				}
			}else{
				PreferencesUtil.putString("USER_NAME", userName);
				PreferencesUtil
						.putString("USER_COMPANY", userCompanyPos);
				PreferencesUtil
						.putInt("USER_IMAGE_TIMESTAMP", imageTime);

				PreferencesUtil.putInt("USER_ID", userId);

				int sessionVersion = PreferencesUtil.getInt("SESSION_VERSION");
				if (sessionVersion != -1) {
					sessionVersion = PreferencesUtil.getInt("SESSION_VERSION");
				}

				int contactVersion = PreferencesUtil.getInt("PEOPLE_VERSION");
				if (contactVersion != -1) {
					contactVersion = PreferencesUtil.getInt("PEOPLE_VERSION");
				}
				String url = NetworkUtils.SCHEDULE_SERVICE ;
				WebServiceClient.doGet(url,
						new WebServiceCallbackSchedule(url, config));
			}

		}
	}

	/**
	 * Runs after the delay set in onResume: navigates if the data has already arrived, otherwise
	 * only marks time so saveConfig navigates once it does. Its one-event test mirrors the one in
	 * saveConfig.
	 */
	public class SplashHandler extends Handler {

		/*
		 * handleMessage() defines the operations to perform when the Handler
		 * receives a new Message to process.
		 */

		@Override
		public void handleMessage(Message msg) {
			if (logged) {
				startActivity(new Intent(StartActivity.this,
						SplashActivity.class));
				finish();
			} else {
				if (service) {
					if (Customization.oneEvent || config.getEventsCount() <= 1) {
						Intent intent = new Intent(StartActivity.this,
								SplashActivity.class);
						intent.putExtra("usepin", config.getEventsList().get(0)
								.isUsePin());
						startActivity(intent);
						finish();
					} else {
						adapter.setListAdapter(config.getEventsList());
						listLayout.setVisibility(View.VISIBLE);
					}
				}
			}
			// Set in every case, so a saveConfig call arriving after this message can still
			// navigate.
			time = true;
		}
	}
}
