/*
 * Shows one calendar meeting and lets the user cancel, accept or reject it. onCreate reads the
 * meeting id from the intent and starts a chain of three requests: the meeting, then the person's
 * profile, then the places list. Each callback starts the next one, and only the places callback
 * calls initData, which fills the text and picks the action buttons by meeting status. The
 * callbacks pass data to each other through shared fields (appointment, person, place,
 * progressDialog, loading). Accept reloads the meeting through the same chain, while cancel and
 * reject close the screen once the server reply parses as valid. A broadcast receiver shows an
 * in-screen banner for type 1 and type 3 messages and hides it again after five seconds.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.util.WebServiceClient.IWebserviceCallback;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.model.CalendarDayAppointment;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.Place;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;

import java.io.ByteArrayInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarAppointmentDetailsActivity extends SherlockActivity {

	/**
	 * One dialog field is reused by every request: each new request replaces it, and each callback
	 * dismisses whichever dialog is current at that moment.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Set by PersonCallback only when the profile response parses; otherwise it keeps its earlier
	 * value, null on first load.
	 */
	Person person;
	/**
	 * Set by PlacesCallback when a listed place matches the meeting; a null or custom place turns
	 * off the tap-through to PlaceActivity.
	 */
	Place place;
	/**
	 * Set by WebServiceCallback; initData and every button handler read it, so they rely on the
	 * meeting response having arrived first.
	 */
	CalendarDayAppointment appointment;
	TextView time;
	TextView tvPlace;
	TextView tvPerson;
	TextView message;
	View messageLayout;
	View acceptLayout;

	LinearLayout personBtn;
	LinearLayout placeBtn;
	Button acceptBtn;
	Button rejectBtn;
	Button cancelBtn;
	
	View placeArrow;

	LayoutInflater inflater;
	/**
	 * Comes from the "appointment_id" extra and stays -1 if the extra is absent; it is reused to
	 * reload the meeting after a successful accept.
	 */
	int appointmentId = -1;
	/**
	 * Guards the reload buttons in the error dialogs: a retry runs only while this is false and
	 * then sets it true, and each onError sets it back to false.
	 */
	boolean loading = false;

	private Resources res;
	private Bitmap placeholder;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Extra-large screens may rotate freely, while other screens are locked to portrait.
		// Orientation and theme are set before super.onCreate so the first layout already uses
		// them.
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_appointment_details);

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
		// Receives in-app message broadcasts for the banner; onDestroy unregisters the same
		// receiver.
		Util.registerMessageReceiver(this, mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));

		// A missing extra yields -1, so the request below would then ask for meeting -1.
		appointmentId = getIntent().getIntExtra("appointment_id", -1);

		getSupportActionBar().setTitle(getString(R.string.appointment));

		res = getResources();
		placeholder = BitmapFactory.decodeResource(res, R.drawable.empty_placeholder);

		placeBtn = (LinearLayout) findViewById(R.id.place_btn);
		personBtn = (LinearLayout) findViewById(R.id.person_btn);
		acceptLayout = (View) findViewById(R.id.accept_layout);
		acceptBtn = (Button) findViewById(R.id.accept_btn);
		rejectBtn = (Button) findViewById(R.id.reject_btn);
		cancelBtn = (Button) findViewById(R.id.cancel_btn);
		
		// All action buttons start hidden, and only initData reveals them by status, so none can
		// be tapped before the meeting is loaded.
		acceptLayout.setVisibility(View.GONE);
		rejectBtn.setVisibility(View.GONE);
		cancelBtn.setVisibility(View.GONE);
		// Color.parseColor throws IllegalArgumentException if the customization string is not a
		// valid color, so these lines need a well-formed value.
		findViewById(R.id.accept_bg).setBackgroundColor(Color.parseColor(Customization.getActionbarBackground()));
		// theme type 0 is the dark theme
		if (Customization.getThemeType() == 0) {
			acceptBtn.setTextColor(App.getContext().getResources().getColor(R.color.actiobar_dark_font));
			acceptBtn.setBackgroundResource(R.drawable.selector_background_dark);
		} else {
			acceptBtn.setTextColor(App.getContext().getResources().getColor(R.color.actiobar_light_font));
			acceptBtn.setBackgroundResource(R.drawable.selector_background_light);
		}
		
		((TextView) findViewById(R.id.time_title)).setTextColor(Color.parseColor(Customization.getActionbarBackground()));
		((TextView) findViewById(R.id.place_title)).setTextColor(Color.parseColor(Customization.getActionbarBackground()));
		((TextView) findViewById(R.id.person_title)).setTextColor(Color.parseColor(Customization.getActionbarBackground()));
		((TextView) findViewById(R.id.message_title)).setTextColor(Color.parseColor(Customization.getActionbarBackground()));

		findViewById(R.id.place_arrow_bg).setBackgroundColor(Color.parseColor(Customization.getActionbarBackground()));
		findViewById(R.id.person_arrow_bg).setBackgroundColor(Color.parseColor(Customization.getActionbarBackground()));
		
		time = (TextView) findViewById(R.id.time_txt);
		tvPlace = (TextView) findViewById(R.id.place_txt);
		tvPerson = (TextView) findViewById(R.id.person_txt);
		message = (TextView) findViewById(R.id.message_txt);
		messageLayout = (View) findViewById(R.id.message_layout);
		placeArrow = (View) findViewById(R.id.place_arrow_bg);

		// This only starts the request chain; the text views stay empty until PlacesCallback calls
		// initData.
		getAppointment(appointmentId);

		// Flurry
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Event info sponsor details view");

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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both home ids close the screen: one is the sliding-menu library's action bar home id,
		// the other is the platform's own.
		switch (item.getItemId()) {

		case com.slidingmenu.lib.R.id.abs__home:
			finish();
			break;

		case android.R.id.home:
			finish();
			break;
		}
		return false;
	}

	private void initData() {
		// The date part uses the default locale's weekday, day number and month name, while the
		// time part follows the device's 12/24-hour setting.
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE, d MMMM");
		Calendar calendar = Calendar.getInstance();
		// The meeting date is in seconds. The L suffix makes the product a long, so a value such
		// as 1700000000 becomes 1700000000000 ms instead of overflowing int.
		calendar.setTimeInMillis(appointment.getMeetingDate() * 1000L);
		Date date = calendar.getTime();
		DateFormat df = android.text.format.DateFormat.getTimeFormat(App.getContext());
		String thisTime = df.format(date);
		time.setText(sdf.format(date) + " " + thisTime);

		// Name, position and company are joined with line breaks, skipping empty parts, and a
		// break is added only when text already precedes it. For example, name "N", empty position
		// and company "C" give "N\nC".
		String personS = appointment.getPersonName();
		if (!TextUtils.isEmpty(appointment.getPersonPosition())) {
			personS += (TextUtils.isEmpty(personS) ? "" : "\n") + appointment.getPersonPosition();
		}
		if (!TextUtils.isEmpty(appointment.getPersonCompany())) {
			personS += (TextUtils.isEmpty(personS) ? "" : "\n") + appointment.getPersonCompany();
		}
		tvPerson.setText(personS);

		// Place name and address are joined by the same rule as the person lines above.
		String placeS = appointment.getPlace();
		if (!TextUtils.isEmpty(appointment.getPlaceAddress())) {
			placeS += (TextUtils.isEmpty(placeS) ? "" : "\n") + appointment.getPlaceAddress();
		}
		tvPlace.setText(placeS);

		// message info
		if (TextUtils.isEmpty(appointment.getNote())) {
			messageLayout.setVisibility(View.GONE);
		} else {
			messageLayout.setVisibility(View.VISIBLE);
			message.setText(appointment.getNote());
		}

		// place info
		if (place != null && !place.isCustomPlace()) {
			placeBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(CalendarAppointmentDetailsActivity.this, PlaceActivity.class);
					intent.putExtra("place", place);
					startActivity(intent);
				}
			});
		}else{
			placeArrow.setVisibility(View.GONE);
		}

		// cancel
		cancelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				progressDialog = new ProgressDialog(CalendarAppointmentDetailsActivity.this);
				progressDialog.show();
				progressDialog.setMessage(getString(R.string.sending_data_));

				// Cancel is an HTTP DELETE on the meeting URL. Because this URL does not end in
				// "/reject", a retry from the error dialog also sends a DELETE.
				String userUrl = NetworkUtils.CALENDAR_SERVICE + "/meeting/" + appointment.getId();
				WebServiceClient.doDelete(userUrl, new WebServiceCallbackCancelReject(userUrl));
			}
		});
		
		//accept
		acceptBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				progressDialog = new ProgressDialog(CalendarAppointmentDetailsActivity.this);
				progressDialog.show();
				progressDialog.setMessage(getString(R.string.sending_data_));

				// Accept posts an empty parameter map; its callback reloads the meeting so the new
				// status and buttons show.
				String userUrl = NetworkUtils.CALENDAR_SERVICE + "/meeting/" + appointment.getId()+"/accept";
				Map<String, String> params = new HashMap<String, String>();
				WebServiceClient.doPost(userUrl, params, new WebServiceCallbackAccept(userUrl));
			}
		});
		
		//reject
		rejectBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				progressDialog = new ProgressDialog(CalendarAppointmentDetailsActivity.this);
				progressDialog.show();
				progressDialog.setMessage(getString(R.string.sending_data_));

				// Reject shares its callback with cancel; on retry the callback tells the two
				// apart by the "/reject" suffix of the stored URL.
				String userUrl = NetworkUtils.CALENDAR_SERVICE + "/meeting/" + appointment.getId()+"/reject";
				Map<String, String> params = new HashMap<String, String>();
				WebServiceClient.doPost(userUrl, params, new WebServiceCallbackCancelReject(userUrl));
			}
		});
		
		//waiting -- accept & reject
		//pending -- cancel
		//other status -- no buttons
		if(appointment.getMeetingStatus().equals("pending")){
			cancelBtn.setVisibility(View.VISIBLE);
			acceptLayout.setVisibility(View.GONE);
			rejectBtn.setVisibility(View.GONE);
			
		}else if(appointment.getMeetingStatus().equals("waiting")){
			acceptLayout.setVisibility(View.VISIBLE);
			rejectBtn.setVisibility(View.VISIBLE);
			cancelBtn.setVisibility(View.GONE);
			
		}else{
			acceptLayout.setVisibility(View.GONE);
			rejectBtn.setVisibility(View.GONE);
			cancelBtn.setVisibility(View.GONE);
		}

	}

	/**
	 * This starts a chain of three requests: meeting, then the person's profile, then the places
	 * list. The screen is filled only at the end, in initData. The progress dialog shown here
	 * stays up through the first two steps and is dismissed by PlacesCallback, by an onError or
	 * by a meeting response that the parser rejects.
	 */
	private void getAppointment(int id) {
		loading = true;

		progressDialog = new ProgressDialog(CalendarAppointmentDetailsActivity.this);
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.getting_data_));

		String userUrl = NetworkUtils.CALENDAR_SERVICE + "/meeting/" + id;
		WebServiceClient.doGet(userUrl, new WebServiceCallback(userUrl));
	}

	@Override
	protected void onDestroy() {
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, so that failure is caught and ignored here.
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	/**
	 * Hides the stored view when any message arrives. Built with no looper argument, it posts to
	 * the looper of the thread that creates it, here the one running onReceive.
	 */
	public class NotificationHandler extends Handler {

		View v;

		@Override
		public void handleMessage(Message msg) {
			v.setVisibility(View.GONE);
		}

		public NotificationHandler(View v) {
			this.v = v;
		}
	}

	/**
	 * Reads the "type" extra: 1 shows a private-message banner, 3 shows a news banner, and any
	 * other type is ignored.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			int type = intent.getExtras().getInt("type");

			if (type == 1) {
				final String newMessage = intent.getExtras().getString("message");
				final int id = intent.getExtras().getInt("id");
				final String name = intent.getExtras().getString("name");
				final int timeStamp = intent.getExtras().getInt("image_timestamp");
				String body = intent.getExtras().getString("body");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// On extra-large screens the tap opens MainActivity with the notification
						// id and CLEAR_TOP. Otherwise it hides the banner and opens the
						// conversation directly, passing id, name and image timestamp.
						if (Util.isIfXlarge()) {
							Intent notificationIntent = new Intent(context, MainActivity.class);
							notificationIntent.putExtra("id_notification", id);
							notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(notificationIntent);
						} else {
							Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
							notificationIntent.putExtra("id", id);
							notificationIntent.putExtra("name", name);
							notificationIntent.putExtra("image_timestamp", timeStamp);
							notificationBtn.setVisibility(View.GONE);
							startActivity(notificationIntent);
						}
					}
				});
				notifTitle.setText(newMessage);
				notifBody.setText(body);

				notificationBtn.setVisibility(View.VISIBLE);

				Animation animation = AnimationUtils.loadAnimation(context, R.anim.notification);
				notificationBtn.startAnimation(animation);

				NotificationHandler nh = new NotificationHandler(notificationBtn);
				// Each banner hides itself after 5000 ms unless a tap has already hidden it.
				nh.sendMessageDelayed(new Message(), 5000);

			} else if (type == 3) {

				final String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);

					}
				});
				// The news banner takes its title from a fixed string resource and uses the
				// broadcast message as its body.
				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				Animation animation = AnimationUtils.loadAnimation(context, R.anim.notification);
				notificationBtn.startAnimation(animation);
				NotificationHandler nh = new NotificationHandler(notificationBtn);
				nh.sendMessageDelayed(new Message(), 5000);
			}
		}
	};

	/**
	 * Handles both cancel and reject. It keeps the request URL so the error dialog can resend the
	 * same request.
	 */
	private class WebServiceCallbackCancelReject implements IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallbackCancelReject(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// The screen closes only when the parser accepts the reply; an invalid reply leaves
			// the user here with the dialog dismissed.
			if (parser.isValid(response)) {
				finish();
			}
		}

		@Override
		public void onError(Exception exception) {
			loading = false;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (exception instanceof Exception) {
				final WarningDialog dialog = new WarningDialog(CalendarAppointmentDetailsActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!loading) {
							loading = true;
							// A URL ending in "/reject" is re-posted, and any other URL is resent
							// as a DELETE, which is the cancel request.
							if (url.endsWith("/reject"))
								WebServiceClient.doPost(url, new HashMap<String, String>(), new WebServiceCallbackCancelReject(url));
							else
								WebServiceClient.doDelete(url, new WebServiceCallbackCancelReject(url));
							dialog.dismiss();
						}
					}
				});
			}
		}
	}
	
	/**
	 * After accept, any reply, valid or not, triggers a full reload of the meeting.
	 */
	private class WebServiceCallbackAccept implements IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallbackAccept(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// getAppointment opens a fresh progress dialog, sets loading and reruns the three-step
			// chain, so initData redraws with the updated status.
			getAppointment(appointmentId);
		}

		@Override
		public void onError(Exception exception) {
			loading = false;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (exception instanceof Exception) {
				final WarningDialog dialog = new WarningDialog(CalendarAppointmentDetailsActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!loading) {
							loading = true;
							WebServiceClient.doPost(url, new HashMap<String, String>(), new WebServiceCallbackAccept(url));
							dialog.dismiss();
						}
					}
				});
			}
		}
	}
	
	/**
	 * The last step of the load chain; it dismisses the dialog that getAppointment opened.
	 */
	private class PlacesCallback implements IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;

		public PlacesCallback(String url) {
			super();
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (parser.isValid(response)) {
				List<Place> resultList = parser.getCalendarPlaces(response);
				// Each entry is checked first against the meeting's place id, then against its
				// custom place id; ids of 0 or less count as unset. For example, place id 0 with
				// custom id 7 matches the first entry whose custom id is 7. place is not cleared
				// beforehand, so if nothing matches it keeps its earlier value.
				for (Place p : resultList) {
					if(appointment.getPlaceId() > 0 && p.getId() == appointment.getPlaceId()){
						place = p;
						break;
					}else if(appointment.getCustomPlaceId() > 0 && p.getCustomId()==appointment.getCustomPlaceId()){
						place = p;
						break;
					}
				}
				// initData runs only when the list parses, so an invalid reply leaves the screen
				// unfilled with the dialog closed.
				initData();
			}
		}

		@Override
		public void onError(Exception exception) {
			loading = false;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (exception instanceof Exception) {
				final WarningDialog dialog = new WarningDialog(CalendarAppointmentDetailsActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!loading) {
							loading = true;
							WebServiceClient.doGet(url, new PlacesCallback(url));
							dialog.dismiss();
						}
					}
				});
			}
		}
	}

	/**
	 * The second step of the load chain, started by WebServiceCallback with the profile URL.
	 */
	private class PersonCallback implements IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;

		public PersonCallback(String url) {
			super();
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			// This step does not dismiss the progress dialog, because the places request that
			// follows still keeps it on screen. A rejected profile leaves person null, which
			// nothing on the places path reads, so the places are asked for all the same.
			if (parser.isValid(response)) {
				person = parser.getPerson(response);
			}
			String userUrl = NetworkUtils.CALENDAR_SERVICE + "/places";
			WebServiceClient.doGet(userUrl, new PlacesCallback(userUrl));
		}

		@Override
		public void onError(Exception exception) {
			loading = false;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (exception instanceof Exception) {
				final WarningDialog dialog = new WarningDialog(CalendarAppointmentDetailsActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!loading) {
							loading = true;
							WebServiceClient.doGet(url, new PersonCallback(url));
							dialog.dismiss();
						}
					}
				});
			}
		}
	}

	/**
	 * The first step of the load chain: it fetches the meeting and then starts the profile
	 * request.
	 */
	private class WebServiceCallback implements IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallback(String url) {
			super();
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			if (parser.isValid(response)) {
				appointment = parser.getCalendarDayAppointment(response);
				// The profile URL comes from the meeting's person id, so this step needs the
				// parsed appointment.
				String userUrl = NetworkUtils.PROFILE_SERVICE + "/"+appointment.getPersonId();
				WebServiceClient.doGet(userUrl, new PersonCallback(userUrl));

			} else if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}

		@Override
		public void onError(Exception exception) {
			loading = false;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (exception instanceof Exception) {
				final WarningDialog dialog = new WarningDialog(CalendarAppointmentDetailsActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!loading) {
							loading = true;
							// The retry restarts the chain from the meeting request by calling
							// doGet directly instead of getAppointment, so no new progress dialog
							// opens.
							WebServiceClient.doGet(url, new WebServiceCallback(url));
							dialog.dismiss();
						}
					}
				});
			}
		}
	}

}
