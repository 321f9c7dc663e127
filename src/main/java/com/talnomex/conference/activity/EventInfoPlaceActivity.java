/*
 * Shows one venue from the loaded event info, with its name, address, contact buttons and a fixed
 * map marker, plus a banner for pushed in-app messages. onCreate finds the Place whose id came in
 * the PLACE_ID extra. initGui then binds the views and the map before calling initSessionGui to
 * fill them, so place and map must be set before that call. A broadcast receiver is registered in
 * onCreate and unregistered in onDestroy; it shows a notification strip that routes to another
 * screen by message type, and a NotificationHandler hides that strip five seconds later.
 */
package com.talnomex.conference.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talnomex.conference.App;
import com.talnomex.conference.model.Place;
import com.talnomex.marketingmix.R;

public class EventInfoPlaceActivity extends SherlockActivity {
	/**
	 * Intent extra key for the int id of the place to show; a missing extra reads as 0.
	 */
	public static final String PLACE_ID = "place_id";

	TextView title, address;
	Button email, phone, www;
	Button openInMaps;
	TextView emailText, phoneText, wwwText;
	/**
	 * Id read from the intent; place is the matching entry from App's event info, chosen in
	 * onCreate.
	 */
	int placeId;
	Place place;
	/**
	 * Taken from the layout's MapView in initGui and used by initSessionGui for the marker and
	 * camera.
	 */
	GoogleMap map;
	MapView mapView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Large screens may rotate freely; all other screens are locked to portrait before the
		// layout is inflated.
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// The theme is applied before super.onCreate and setContentView so that the inflated views
		// pick it up.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.directions_info);
		this.getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.info_place_title);

		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);

		// Listens for in-app message broadcasts on this action for the activity's lifetime;
		// onDestroy unregisters the same receiver instance.
		Util.registerMessageReceiver(this, mHandleMessageReceiver, new IntentFilter(
				"com.talnomex.conference.DISPLAY_MESSAGE"));

		placeId = getIntent().getIntExtra(PLACE_ID, 0);

		// Linear scan over all places without a break, so if two places share the id, the last one
		// wins.
		for (Place p : App.getEventInfo().getPlaces()) {
			if (p.getId() == placeId) {
				place = p;
			}
		}

		// Runs after the lookup because initSessionGui reads the place's fields.
		initGui(savedInstanceState);
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Event info place view");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session is opened here and closed in onStop, so it covers the time the
		// screen is visible.
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private void initGui(Bundle savedInstanceState) {
		title = (TextView) findViewById(R.id.directions_info_title);
		address = (TextView) findViewById(R.id.directions_info_address);
		email = (Button) findViewById(R.id.directions_info_email);
		phone = (Button) findViewById(R.id.directions_info_phone);
		www = (Button) findViewById(R.id.directions_info_www);
		emailText = (TextView) findViewById(R.id.directions_info_email_header);
		phoneText = (TextView) findViewById(R.id.directions_info_phone_header);
		wwwText = (TextView) findViewById(R.id.directions_info_www_header);
		openInMaps = (Button) findViewById(R.id.directions_info_open_in_maps);

		// This MapView sits directly in the layout rather than in a fragment, so its lifecycle is
		// driven by hand: onCreate with the saved state, then onResume so it renders.
		MapView mapView = (MapView) findViewById(R.id.mapview);
		mapView.onCreate(savedInstanceState);
		mapView.onResume();

		// Prepares the maps factories, so BitmapDescriptorFactory and CameraUpdateFactory are
		// ready when initSessionGui uses them.
		MapsInitializer.initialize(this);

		map = mapView.getMap();

		// The map is a static preview with gestures and zoom buttons off; the Open in maps button
		// hands navigation to an external app.
		map.getUiSettings().setAllGesturesEnabled(false);
		map.getUiSettings().setZoomControlsEnabled(false);

		initSessionGui();
	}

	private void initSessionGui() {
		title.setText(place.getName());
		address.setText(place.getAddress());
		www.setText(place.getUrl());

		// A contact field counts as present only when its string is non-empty; an empty field
		// hides both its button and its header label.
		boolean isEmail = false;
		boolean isPhone = false;
		boolean isWww = false;

		if (place.getEmail().length() > 0) {
			isEmail = true;
		}

		if (place.getPhone().length() > 0) {
			isPhone = true;
		}

		if (place.getUrl().length() > 0) {
			isWww = true;
		}

		if (isEmail == true) {
			email.setVisibility(View.VISIBLE);
			email.setText(place.getEmail());
		} else {
			email.setVisibility(View.GONE);
			emailText.setVisibility(View.GONE);
		}

		if (isPhone == true) {
			phone.setText(place.getPhone());
			phone.setVisibility(View.VISIBLE);
		} else {
			phone.setVisibility(View.GONE);
			phoneText.setVisibility(View.GONE);
		}

		if (isWww == true) {
			www.setText(place.getUrl());
			www.setVisibility(View.VISIBLE);
		} else {
			www.setVisibility(View.GONE);
			wwwText.setVisibility(View.GONE);
		}

		www.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String url = place.getUrl();
					if (!url.startsWith("http://")
							&& !url.startsWith("https://")) {
						url = "http://" + url;
					}
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					        android.net.Uri.parse(url));
					startActivity(browserIntent);

				} catch (Exception e) {
					Log.e("com.talnomex.conference", "Error", e);
				}
			}
		});

		email.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// ACTION_SEND with the address in EXTRA_EMAIL lets the user pick a mail app
					// with the recipient already filled in; errors such as no matching app are
					// caught and logged.
					final Intent emailIntent = new Intent(
							android.content.Intent.ACTION_SEND);
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
							new String[] { place.getEmail() });
					emailIntent.setType("plain/text");
					startActivity(emailIntent);
				} catch (Exception e) {
					Log.e("com.talnomex.conference", "Error", e);
				}
			}
		});

		phone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// keep only the digits of the phone number for dialing
					String number = "";
					// For example, "+1 (555) 010-99" becomes "155501099"; the plus sign, spaces,
					// brackets and dashes are all dropped.
					for (int i = 0; i < place.getPhone().length(); i++) {
						if (Character.isDigit(place.getPhone().charAt(i)) == true) {
							number += place.getPhone().charAt(i);
						}
					}
					System.err.println(number);
					// ACTION_DIAL only opens the dialer with the number entered; the user still
					// places the call.
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:" + number.trim()));
					startActivity(intent);
				} catch (Exception e) {
					Log.e("com.talnomex.conference", "Error", e);
				}
			}
		});

		// Coordinates are stored as strings on Place and parsed here; the same two values feed the
		// marker, the camera and the directions link.
		final double lat = Double.parseDouble(place.getLat());
		final double lng = Double.parseDouble(place.getLon());

		map.addMarker(new MarkerOptions()
				.position(new LatLng(lat, lng))
				.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));

		// Zoom level 17 centres the camera closely on the marker, at about street level.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng),
				17));

		openInMaps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// daddr sets the destination; for lat 52.2 and lng 21.0 the URI ends with
				// daddr=52.2,21.0.
				Intent navigation = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://maps.google.com/maps?daddr=" + lat
								+ "," + lng));
				startActivity(navigation);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both the platform home id and the library's action bar home id close this screen; false
		// is returned in every case.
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
	protected void onDestroy() {
		try {
			// Exceptions are swallowed so that a failed unregister cannot keep super.onDestroy
			// from running.
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	/**
	 * Each handled type reads the message extras and points the banner's click at the right
	 * screen. It then fills the title and body, shows the banner with the notification animation
	 * and schedules a NotificationHandler to hide it after 5000 ms. Types other than 1, 3, 4, 5
	 * and 6 are ignored.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			int type = intent.getExtras().getInt("type");

			if (type == 1) {
				/*
				 * USER TYPE
				 */
				final String newMessage = intent.getExtras().getString("message");
				final int id = intent.getExtras().getInt("id");
				final String name = intent.getExtras().getString("name");
				final int image_timestamp = intent.getExtras().getInt("image_timestamp");
				final String msgBody = intent.getExtras().getString("body");

				LinearLayout btnNotification = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notificationText = (TextView) findViewById(R.id.button_notification_title);
				TextView notificationBody = (TextView) findViewById(R.id.button_notification_body);

				btnNotification.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// On large screens the main activity is brought forward with CLEAR_TOP and
						// told which notification to open; otherwise the private conversation
						// screen opens directly with the sender's id, name and image timestamp.
						if (Util.isIfXlarge()) {
							Intent intent = new Intent(context, MainActivity.class);
							intent.putExtra("id_notification", id);
							intent.putExtra("type_notification", 1);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} else {
							Intent notificationIntent = new Intent(context,
									PrivateConversationActivity.class);
							notificationIntent.putExtra("id", id);
							notificationIntent.putExtra("name", name);
							notificationIntent.putExtra("image_timestamp", image_timestamp);
							// The banner is hidden before leaving, so it is not still shown on
							// return.
							btnNotification.setVisibility(View.GONE);
							startActivity(notificationIntent);
						}
					}
				});

				notificationText.setText(newMessage);
				notificationBody.setText(msgBody);
				btnNotification.setVisibility(View.VISIBLE);
				btnNotification.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.notification));
				NotificationHandler notificationHandler = new NotificationHandler(
						btnNotification);
				// An empty Message is enough because handleMessage ignores its contents and only
				// hides the view.
				notificationHandler.sendMessageDelayed(new Message(), 5000);
			} else if (type == 3) {
				/*
				 * NEWS TYPE
				 */
				final String newMessage = intent.getExtras().getString("message");

				LinearLayout btnNotification = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notificationText = (TextView) findViewById(R.id.button_notification_title);
				TextView notificationBody = (TextView) findViewById(R.id.button_notification_body);

				// News messages carry no id; a tap opens the news list and hides the banner.
				btnNotification.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context,
								NewsActivity.class);
						btnNotification.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});

				// News shows a fixed header string, with the broadcast text as the body.
				notificationText.setText(context.getResources().getString(
						R.string.news_notif_header));
				notificationBody.setText(newMessage);
				btnNotification.setVisibility(View.VISIBLE);
				btnNotification.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.notification));
				NotificationHandler notificationHandler = new NotificationHandler(
						btnNotification);
				notificationHandler.sendMessageDelayed(new Message(), 5000);
			} else if (type == 4) {
				/*
				 * INVITATION TYPE
				 */
				final String newMessage = intent.getExtras().getString("message");

				LinearLayout btnNotification = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notificationText = (TextView) findViewById(R.id.button_notification_title);
				TextView notificationBody = (TextView) findViewById(R.id.button_notification_body);

				btnNotification.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intentAppointment = new Intent(context,
								CalendarAppointmentDetailsActivity.class);
						// The invitation id is read from the broadcast intent at click time, not
						// when the message arrives.
						intentAppointment.putExtra("appointment_id",
								intent.getExtras().getInt("invId"));
						intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentAppointment);
					}
				});

				notificationText.setText(context.getResources().getString(
						R.string.appointment));
				notificationBody.setText(newMessage);
				btnNotification.setVisibility(View.VISIBLE);
				btnNotification.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.notification));
				NotificationHandler notificationHandler = new NotificationHandler(
						btnNotification);
				notificationHandler.sendMessageDelayed(new Message(), 5000);
			} else if (type == 5 || type == 6) {
				final String newMessage = intent.getExtras().getString("message");

				LinearLayout btnNotification = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notificationText = (TextView) findViewById(R.id.button_notification_title);
				TextView notificationBody = (TextView) findViewById(R.id.button_notification_body);

				// Types 5 and 6 share one route to the calendar pager, titled with the appointment
				// string.
				btnNotification.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intentAppointment = new Intent(context,
								CalendarViewPagerActivity.class);
						intentAppointment.putExtra("title",
								context.getString(R.string.appointment));
						intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentAppointment);
					}
				});

				notificationText.setText(context.getResources().getString(
						R.string.appointment));
				notificationBody.setText(newMessage);
				btnNotification.setVisibility(View.VISIBLE);
				btnNotification.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.notification));
				NotificationHandler notificationHandler = new NotificationHandler(
						btnNotification);
				notificationHandler.sendMessageDelayed(new Message(), 5000);
			}
		}
	};

	/**
	 * Handler created in onReceive on the main thread, so the delayed hide also runs on the UI
	 * thread and can touch the view it holds.
	 */
	public class NotificationHandler extends Handler {
		View v;

		public NotificationHandler(View v) {
			this.v = v;
		}

		@Override
		public void handleMessage(Message msg) {
			v.setVisibility(View.GONE);
		}
	}
}
