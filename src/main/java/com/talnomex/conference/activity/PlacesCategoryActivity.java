/*
 * Shows the places of one category, whose id and name arrive as intent extras, as Map and List
 * tabs in the action bar, or as a no-data message when the list is empty. onCreate starts a GET
 * request, and its callback parses the reply into lastCategoryPlaces, the list every tab fragment
 * reads. If the request fails while that list is still empty, a cached JSON file for the category
 * is read instead; if there is no such file, a warning dialog offers a reload that repeats the
 * same request. A broadcast receiver registered for the activity's lifetime shows a banner for
 * incoming notifications and hides it again after five seconds.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.fragment.EventPlacesMapFragment;
import com.talnomex.conference.fragment.NoDataFragment;
import com.talnomex.conference.fragment.PlacesCategoryListFragment;
import com.talnomex.conference.fragment.PlacesCategoryMapFragment;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Place;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class PlacesCategoryActivity extends SherlockFragmentActivity{

	/**
	 * Both values are read from the launching intent's extras in onCreate; the name becomes the
	 * action bar title.
	 */
	String categoryName;
	int categoryId;
	/**
	 * Set to true only when the reload button starts a request. It is cleared after a successful
	 * parse, after an offline load, and when onError runs while no places are held, so repeated
	 * taps cannot start parallel requests.
	 */
	boolean loading=false;

	/**
	 * Starts empty and is reset to an empty list whenever parsing returns null, so size() calls
	 * here never see null. Both tab fragments receive this same list, and onError checks its size
	 * to decide whether a failure needs handling at all.
	 */
	ArrayList<Place> lastCategoryPlaces=new ArrayList<Place>();

	@Override
	public void onResume() {
		super.onResume();
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The platform home id and the abs__home id are handled the same way: both close the
		// activity.
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; goto parent activity.
			finish();
			break;
		case com.slidingmenu.lib.R.id.abs__home:
			// app icon in action bar clicked; goto parent activity.
			finish();
			break;
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The theme has to be applied before super.onCreate and setContentView, or the inflated
		// layout would not use it. Extra-large screens may rotate freely; all other screens stay
		// in portrait.
		ActionBarUtil.setTheme();
		if (Util.isIfXlarge()) {
			setTheme(ActionBarUtil.THEME);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		} else {

			setTheme(ActionBarUtil.THEME);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.places_category);

		// The custom action bar background, up arrow and empty icon are applied only on screens
		// that are not extra large.
		if (!Util.isIfXlarge()) {
			getSupportActionBar().setBackgroundDrawable(
					getResources().getDrawable(R.drawable.action_bar_bcg));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			ActionBarUtil.initActionBar(getSupportActionBar());

			getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
			getSupportActionBar().setLogo(R.drawable.icon_empty_ab);

		}

		// getExtras() is dereferenced directly, so the starting intent must carry extras,
		// including category_id and category_name.
		categoryId = getIntent().getExtras().getInt("category_id");
		categoryName = getIntent().getExtras().getString("category_name");
		getSupportActionBar().setTitle(categoryName);

		// Starts the network load; the UI below the action bar stays empty until the callback or
		// the offline fallback fills the fragment container.
		initGui();

		// Paired with unregisterReceiver in onDestroy.
		Util.registerMessageReceiver(this, mHandleMessageReceiver, new IntentFilter(
				"com.talnomex.conference.DISPLAY_MESSAGE"));
		FlurryAgent.onPageView();
		// custom event
		FlurryAgent.logEvent("Private conversation view");

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Flurry sessions are opened in onStart and closed in onStop so that each visible period
		// forms one session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	
	
	private void initGui() {
		// The callback built here is passed down to both tab fragments; choosing a place opens
		// PlaceActivity with the Place object as the "place" extra.
		initPlacesCategoryMapListTabs(categoryId,
				new EventPlacesMapFragment.PlacesMapCommunicationInterface() {

					@Override
					public void onPlaceChosen(Place place) {
						Intent intent = new Intent(
								PlacesCategoryActivity.this,
								PlaceActivity.class);
						intent.putExtra("place", place);
						startActivity(intent);
					}
				});
	}

	public void initPlacesCategoryMapListTabs(int categoryId,
			EventPlacesMapFragment.PlacesMapCommunicationInterface lPlacesMapComm) {
		// For categoryId 7 the request URL becomes PLACES_CATEGORY_SERVICE + "?category_id=7".
		String url = NetworkUtils.PLACES_CATEGORY_SERVICE + "?" + "category_id"
				+ "=" + categoryId;
		WebServiceClient.doGet(url, new GetPlacesCategoryWebServiceCallback(
				url, categoryId, lPlacesMapComm));
	}

	// ----------------------- Webservice calls

	private class GetPlacesCategoryWebServiceCallback implements
			WebServiceClient.IWebserviceCallback {

		/**
		 * The URL is kept so that the reload button can send exactly the same request again
		 * through this callback.
		 */
		String url;
		int categoryId;
		ByteArrayInputStream stream = null;
		EventPlacesMapFragment.PlacesMapCommunicationInterface lPlacesMapComm;

		public GetPlacesCategoryWebServiceCallback(String url, int categoryId,
				EventPlacesMapFragment.PlacesMapCommunicationInterface lPlacesMapComm) {
			this.url = url;
			this.categoryId = categoryId;
			this.lPlacesMapComm = lPlacesMapComm;

			// The dialog is only prepared here; it is shown only when the reload button is
			// pressed, and it is dismissed on the next response or error.
			progressDialog = new ProgressDialog(PlacesCategoryActivity.this);
			progressDialog.setMessage(getString(R.string.getting_data_));

		}

		private ProgressDialog progressDialog;

		@Override
		public void onResponseReceived(byte[] response) {

			// The dialog is dismissed before parsing, whether or not the reply is valid.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			JSonParser parser = new JSonParser();
			// On an invalid reply, only a toast with the parser's error message appears; the
			// fragment container and lastCategoryPlaces keep what they had.
			if (parser.isValid(response)) {
				ArrayList<Place> resultList = parser.getPlacesCategoryPlaces(
						response, categoryId);
				lastCategoryPlaces = resultList;
				if (lastCategoryPlaces == null)
					lastCategoryPlaces = new ArrayList<Place>();

				loading = false;
				setPlacesCategoryFragment(lPlacesMapComm);

			} else {
				ConnectionError error = parser.getError(response);
				Toast.makeText(PlacesCategoryActivity.this, error.getMessage(),
						Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		public void onError(Exception exception) {
			LogUtil.logD("WebServiceCallback on error");
			if (exception instanceof Exception) {
				// A failure after places have already been shown is ignored, so the current tabs
				// stay on screen.
				if (lastCategoryPlaces.size() == 0) {
					loading = false;

					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
						System.err.println("progress dismiss");
					}

					// The warning dialog appears only when no readable cache file exists for this
					// category.
					if (!readPlacesCategoryOfflineState(categoryId,
							lPlacesMapComm)) {

						// no internet connection
						final WarningDialog dialog = new WarningDialog(
								PlacesCategoryActivity.this, "Error", true,
								true);
						dialog.show();
						dialog.setTitle(getString(R.string.error));
						dialog.setInfoText(getString(R.string.internet_connection_error));

						dialog.setOkButtonText(getString(R.string.reload));
						dialog.setCancelButtonText(getString(R.string.cancel));
						dialog.setOkButtonOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The loading guard lets only the first tap start a request; later
								// taps are ignored until loading is cleared again.
								if (!loading) {
									loading = true;
									progressDialog.show();
									// reuse this callback so the shown dialog gets dismissed
									WebServiceClient.doGet(url,
											GetPlacesCategoryWebServiceCallback.this);
									dialog.dismiss();
								}
							}
						});

					}
				}
			}
		}
	}

	// Loads the cached category places from the content directory, if present
	private boolean readPlacesCategoryOfflineState(int categoryId,
			EventPlacesMapFragment.PlacesMapCommunicationInterface lPlacesMapComm) {
		// For categoryId 7 the path is the content directory followed by "/placescategory7.json".
		String filename = SDCardUtil.getContentDir(App.getContext())
				+ "/placescategory" + categoryId + ".json";
		File file = new File(filename);
		// Returns true whenever the file exists and can be opened, even if parsing yields nothing;
		// in that case the list becomes empty and the no-data fragment is shown.
		if (file.exists()) {
			try {
				FileInputStream fis = new FileInputStream(file);

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				int readNum;
				byte[] buf = new byte[1024]; // can be any suitable size
				try {
					// Copies the file in chunks of at most 1024 bytes until read returns -1. An
					// IOException stops the loop, and parsing goes ahead with the bytes copied so
					// far.
					while ((readNum = fis.read(buf)) != -1) {
						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum
								+ " bytes,");
					}
				} catch (IOException ex) {
				}

				byte[] bytes = bos.toByteArray();
				JSonParser parser = new JSonParser();
				ArrayList<Place> resultList = parser
						.getPlacesCategoryPlaces(bytes,categoryId);

				lastCategoryPlaces = resultList;
				if (lastCategoryPlaces == null)
					lastCategoryPlaces = new ArrayList<Place>();

				loading = false;

				setPlacesCategoryFragment(lPlacesMapComm);

				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();

			}
		}
		// Reached when the file is missing or could not be opened.
		return false;
	}

	private void setPlacesCategoryFragment(final EventPlacesMapFragment.PlacesMapCommunicationInterface lPlacesMapComm) {
		// A non-empty list produces the two tabs; an empty list produces the no-data fragment.
		if(lastCategoryPlaces.size()>0){
			ActionBar ab = getSupportActionBar();
			// Old tabs are removed first, so a later call, for example after a reload, does not
			// add a second Map/List pair.
			ab.removeAllTabs();

			ActionBar.TabListener listener = new ActionBar.TabListener() {

				@Override
				public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
				}

				@Override
				public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
					// The tab is identified by comparing its text with the map string; any other
					// tab shows the list. Each selection creates a new fragment that is bound to
					// the shared list.
					if (tab.getText().equals(
							getResources().getString(R.string.map))) {
						PlacesCategoryMapFragment mapFragment = new PlacesCategoryMapFragment();
						mapFragment.setData(lastCategoryPlaces);
						mapFragment.setCommInterface(lPlacesMapComm);
						ft.replace(R.id.fragment_container, mapFragment);
					} else {
						PlacesCategoryListFragment listFragment = new PlacesCategoryListFragment();
						listFragment.setData(lastCategoryPlaces);
						listFragment.setCommInterface(lPlacesMapComm);
						ft.replace(R.id.fragment_container, listFragment);
					}

				}

				@Override
				public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
				}
			};

			ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

			ActionBar.Tab mapTab = ab.newTab();
			mapTab.setText(R.string.map);
			mapTab.setTabListener(listener);

			ActionBar.Tab listTab = ab.newTab();
			listTab.setText(R.string.list);
			listTab.setTabListener(listener);

			// Adding the list tab with selected set to true fires onTabSelected, so the list is
			// shown first and the map tab starts unselected.
			ab.addTab(mapTab, false);
			ab.addTab(listTab, true);
		}else{
			// The no-data fragment is committed here explicitly, because no tab callback supplies
			// a transaction in this branch.
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			NoDataFragment noDataFrag = new NoDataFragment();
			noDataFrag.setText(getString(R.string.no_places));
			ft.replace(R.id.fragment_container, noDataFrag);
			ft.commit();
		}
	}

	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Types 1, 3, 4, 5 and 6 each fill and show the banner; any other type is ignored.
			// Each branch sets a click target, starts the notification animation and schedules the
			// banner to hide.
			int type = intent.getExtras().getInt("type");
			// Type 1 carries a message, person id, name, image timestamp and body; the message
			// becomes the banner title and the body becomes the banner text.
			if (type == 1) {
				final String newMessage = intent.getExtras().getString(
						"message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt(
						"image_timestamp");
				final String msgBody = intent.getExtras().getString("body");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// On extra-large screens the tap goes to MainActivity with the person id
						// and notification type 1, clearing the activities above it; on other
						// screens it opens PrivateConversationActivity directly.
						if (Util.isIfXlarge()) {

							Intent intent = new Intent(context,
									MainActivity.class);
							intent.putExtra("id_notification", personId);
							intent.putExtra("type_notification", 1);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);

						} else {
							Intent notificationIntent = new Intent(context,
									PrivateConversationActivity.class);

							notificationIntent.putExtra("id", personId);
							notificationIntent.putExtra("name", personName);
							notificationIntent.putExtra("image_timestamp",
									imageTimestamp);
							// The banner is hidden before leaving only in this phone branch.
							notificationBtn.setVisibility(View.GONE);
							startActivity(notificationIntent);
						}

					}
				});
				// Showing received message
				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);
				// anim
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.notification));
				NotificationHandler hand = new NotificationHandler(
						notificationBtn);
				// The handler hides the banner after 5 * 1000 = 5000 ms; the empty Message carries
				// no data and only triggers handleMessage.
				hand.sendMessageDelayed(new Message(), 5 * 1000);

			} else if (type == 3) {
				final String newMessage = intent.getExtras().getString(
						"message");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context,
								NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);

					}
				});
				// Showing received message
				notifTitle.setText(context.getResources().getString(
						R.string.news_notif_header));
				notifBody.setText(newMessage);
				// anim
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.notification));
				NotificationHandler hand = new NotificationHandler(
						notificationBtn);
				hand.sendMessageDelayed(new Message(), 5 * 1000);
			} else if (type == 4) {
				final String newMessage = intent.getExtras().getString(
						"message");

				LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intentAppointment = new Intent(context,
								CalendarAppointmentDetailsActivity.class);
						// invId is read from the broadcast intent when the banner is tapped, not
						// when the broadcast arrives.
						intentAppointment.putExtra("appointment_id",
								intent.getExtras().getInt("invId"));
						intentAppointment
								.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentAppointment);
					}
				});
				// Showing received message
				notifTitle.setText(context.getResources().getString(
						R.string.appointment));
				notifBody.setText(newMessage);
				// anim
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.notification));
				NotificationHandler hand = new NotificationHandler(
						notificationBtn);
				hand.sendMessageDelayed(new Message(), 5 * 1000);
			} else if (type == 5
					|| type == 6) {
				final String newMessage = intent.getExtras().getString(
						"message");

				LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context,
								CalendarViewPagerActivity.class);
						notificationIntent.putExtra("title",
								context.getString(R.string.appointment));
						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(notificationIntent);

					}
				});
				// Showing received message
				notifTitle.setText(context.getResources().getString(
						R.string.appointment));
				notifBody.setText(newMessage);
				// anim
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.notification));
				NotificationHandler hand = new NotificationHandler(
						notificationBtn);
				hand.sendMessageDelayed(new Message(), 5 * 1000);
			}

		}

	};

	/**
	 * The no-argument Handler constructor binds to the looper of the thread that creates it, so
	 * the delayed message is handled on that same thread, where it hides the view.
	 */
	public class NotificationHandler extends Handler {
		View v;

		public NotificationHandler(View v) {
			super();
			this.v = v;
		}

		@Override
		public void handleMessage(Message msg) {
			v.setVisibility(View.GONE);
		};
	}

	@Override
	protected void onDestroy() {
		try {
			// unregisterReceiver throws when the receiver is not registered; the exception is
			// ignored so that super.onDestroy still runs.
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {

		}
		super.onDestroy();
	}

}
