/*
 * Lets the user propose a meeting. The invitee id and name and the meeting time in seconds arrive
 * as intent extras, and the place and the invitee can be picked in sub-activities for result. The
 * done menu item checks that a place and an invitee are set and then posts the meeting to the
 * calendar service. A valid reply closes the screen, an error reply shows a toast, and a network
 * failure offers a retry dialog. A registered broadcast receiver also shows a temporary in-app
 * banner for incoming messages and news.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Place;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CalendarAddAppointmentActivity extends SherlockActivity {

	/**
	 * Request codes let onActivityResult tell the place picker's result from the invitee picker's
	 * result.
	 */
	static final int REQUEST_INVITE = 5018;
	static final int REQUEST_PLACE  = 5019;
	TextView tvPerson;
	TextView tvPlace;
	/**
	 * -1 means no invitee has been chosen; the done action refuses to send while this is negative.
	 */
	int userId = -1;
	String userName;
	/**
	 * Meeting time is in seconds: it is multiplied by 1000 for display but sent unchanged as
	 * "timestamp".
	 */
	long meetingTime;
	/**
	 * Stays null until the place picker returns; the done action blocks sending until then.
	 */
	Place  place;
	EditText message;
	LayoutInflater inflater;	
	
	private Resources res;
	
	boolean loading = false;
	
    private Bitmap placeholder;
    
    private ProgressDialog progressDialog;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		if (Util.isIfXlarge())
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	    else
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		ActionBarUtil.setTheme();
		// The theme is applied before super.onCreate and setContentView so the inflated layout
		// uses it.
		setTheme(ActionBarUtil.THEME);
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.calendar_add_appointment);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBarUtil.initActionBar(getSupportActionBar());
	    getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
	    getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
		// The receiver is registered here and unregistered in onDestroy.
		Util.registerMessageReceiver(this, mHandleMessageReceiver, new IntentFilter(
				"com.talnomex.conference.DISPLAY_MESSAGE"));
		
		// A missing extra leaves userId at -1 and meetingTime at 0.
		userId   =  getIntent().getIntExtra("user_id", -1);
		userName =  getIntent().getStringExtra("user_name");
		meetingTime = getIntent().getLongExtra("meeting_time", 0l);
		getSupportActionBar().setTitle(userName);
		
		res = getResources();
		placeholder = BitmapFactory.decodeResource(res, R.drawable.empty_placeholder);
		
		LinearLayout placeBtn = (LinearLayout) findViewById(R.id.place_btn);
		LinearLayout personBtn = (LinearLayout) findViewById(R.id.person_btn);
		tvPlace = (TextView) findViewById(R.id.place_txt);
		tvPerson = (TextView) findViewById(R.id.person_txt);
		message = (EditText) findViewById(R.id.message);
		
		((TextView) findViewById(R.id.time_title)).setTextColor(Color.parseColor(Customization.getActionbarBackground()));
		((TextView) findViewById(R.id.place_title)).setTextColor(Color.parseColor(Customization.getActionbarBackground()));
		((TextView) findViewById(R.id.person_title)).setTextColor(Color.parseColor(Customization.getActionbarBackground()));
		((TextView) findViewById(R.id.message_title)).setTextColor(Color.parseColor(Customization.getActionbarBackground()));
		
		findViewById(R.id.place_arrow_bg).setBackgroundColor(Color.parseColor(Customization.getActionbarBackground()));
		findViewById(R.id.person_arrow_bg).setBackgroundColor(Color.parseColor(Customization.getActionbarBackground()));
		
		TextView time = (TextView) findViewById(R.id.time_txt);
		
		//day of week, date
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, d MMMM");
		//hours, minutes
		
		Calendar ca =  Calendar.getInstance();
		// Converts seconds to milliseconds; for example, a meeting_time of 3600 becomes 3,600,000
		// ms.
		ca.setTimeInMillis(meetingTime * 1000);
		Date da = ca.getTime();
		
		// The time part follows the device's 12- or 24-hour setting, while the date part uses the
		// fixed pattern above.
		java.text.DateFormat tf = android.text.format.DateFormat.getTimeFormat(App.getContext());
		String timeString = tf.format(da);
		time.setText(dateFormat.format(da) + " " + timeString);
		
		tvPerson.setText(userName);
		
		placeBtn.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CalendarAddAppointmentActivity.this, CalendarPlaceActivity.class);
				startActivityForResult(intent, REQUEST_PLACE);
			}
		});
		
		personBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CalendarAddAppointmentActivity.this, CalendarInviteActivity.class);
				startActivityForResult(intent, REQUEST_INVITE);
			}
		});

		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Event info sponsor details view");
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Extras are read only on RESULT_OK, so a cancelled picker keeps the previous invitee or
		// place.
		if (requestCode == REQUEST_INVITE && resultCode == RESULT_OK) {
			userId   = data.getIntExtra("id", -1);
			tvPerson.setText(data.getStringExtra("name") );
		}
		
		if (requestCode == REQUEST_PLACE && resultCode == RESULT_OK) {
			place = (Place) data.getSerializableExtra("place");
			tvPlace.setText(place.getName());
		}
		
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
	
	/**************************************************************************************************************************
	 ** 
	 ** MENU
	 **
	 **************************************************************************************************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.calendar_add_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		case com.slidingmenu.lib.R.id.abs__home:
			this.finish();
			break;
		// Place is checked before invitee, so if both are missing only the place toast appears.
		case R.id.done:
				if (place == null) {
					Toast.makeText(this, R.string.choose_place, Toast.LENGTH_LONG).show();
					
				} else if (userId < 0) {
					Toast.makeText(this, R.string.invite_person, Toast.LENGTH_LONG).show();
				} else {
					sendAppointment();
				}
			
			break;
		}
		
		return false;
	}
	
	/**
	 * Requires place to be non-null; it is reached only after the done checks or from the retry
	 * button.
	 */
	private void sendAppointment() {
		// loading stays true until the reply or error arrives; the retry button checks it before
		// starting another request.
		loading = true;
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.sending_data_));
		String url = NetworkUtils.CALENDAR_SERVICE + "/meeting";
		
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("invited_person_id", "" + userId);
		params.put("timestamp" , "" + meetingTime);
		// The place is sent in one of three forms. A custom place with customId -1 sends its name
		// as place_name, a custom place with customId 4 sends custom_place_id "4", and a
		// non-custom place sends place_id.
		if (place.isCustomPlace()) {
			if (place.getCustomId() < 0) {
				params.put("place_name", place.getName());
			} else {
				params.put("custom_place_id", "" + place.getCustomId());
			}
		} else {
			params.put("place_id", "" + place.getId());
		}
		params.put("message", message.getText().toString());
		
		// The post is asynchronous; the progress dialog and the loading flag are cleared in
		// WebServiceCallback.
		WebServiceClient.doPost(url, params, new WebServiceCallback(url));
	}
	
	@Override
	protected void onDestroy() {
		// Exceptions from unregistering are ignored so that super.onDestroy still runs.
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}
	/**
	 * Type 1 shows a private-message banner and type 3 shows a news banner; other types are
	 * ignored. getExtras() is assumed to be non-null.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int type = intent.getExtras().getInt("type");
			if (type == 1) {
			String newMessage = intent.getExtras().getString("message");
			final int id = intent.getExtras().getInt("id");
			final String name = intent.getExtras().getString("name");
			final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
			
			String msgBody = intent.getExtras().getString("body");
			
			final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
			final TextView notifTitle =  (TextView) findViewById(R.id.button_notification_title);
			TextView notifBody =  (TextView) findViewById(R.id.button_notification_body);
			
			notificationBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Extra-large screens reopen MainActivity with the notification id and
					// FLAG_ACTIVITY_CLEAR_TOP; other screens open the conversation directly and
					// hide the banner first.
					if (Util.isIfXlarge()) {
						Intent intent = new Intent(context, MainActivity.class);
						intent.putExtra("id_notification", id);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					} else {
						Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
						notificationIntent.putExtra("id", id);
						notificationIntent.putExtra("name", name);
						notificationIntent.putExtra("image_timestamp", imageTimestamp);
						
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				}
			});
			

			notifTitle.setText(newMessage);
			notifBody.setText(msgBody);
			notificationBtn.setVisibility(View.VISIBLE);
			notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
			// Each broadcast schedules its own handler, which hides the banner 5,000 ms later.
			new NotificationHandler(notificationBtn).sendMessageDelayed(new android.os.Message(), 5 * 1000);
			} else if (type == 3) {
				String newMessage = intent.getExtras().getString("message");
				
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				final TextView notifTitle =  (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody =  (TextView) findViewById(R.id.button_notification_body);
				
				notificationBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});
				
				
				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);
				
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				new NotificationHandler(notificationBtn).sendMessageDelayed(new android.os.Message(), 5 * 1000);
			}
		}
	};
	
	/**
	 * Hides the view it was given on any message; the message content is not read.
	 */
	public class NotificationHandler extends Handler {
		
		View v;
		
		public NotificationHandler(View v) {
			this.v = v;
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			v.setVisibility(View.GONE);
		}
	};
	
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

		String url;
		ByteArrayInputStream stream = null;
		
		public WebServiceCallback(String urlString) {
			url = urlString;
		}
		
		/**
		 * A reply that the parser accepts closes the screen; otherwise, the parsed error message
		 * is shown and the user stays on the form.
		 */
		@Override public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			loading = false;
			if (progressDialog != null)
			progressDialog.dismiss();
			if (parser.isValid(response)) {
				finish();
			} else {
				ConnectionError error = parser.getError(response);
				Toast.makeText(CalendarAddAppointmentActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
		
		/**
		 * The progress dialog and loading flag are cleared first so that the retry button can send
		 * again.
		 */
		@Override public void onError(Exception exception) {
			loading = false;
			if (progressDialog != null)
			progressDialog.dismiss();
			if (exception instanceof Exception) {
				
				 // "Error" is only the initial body text; the real title and body are set after
				 // show() creates the views.
				 final WarningDialog dialog = new WarningDialog(CalendarAddAppointmentActivity.this, "Error", true, true);
				 dialog.show();
				 dialog.setTitle(getString(R.string.error));
				 dialog.setInfoText(getString(R.string.internet_connection_error));
				 dialog.setOkButtonText(getString(R.string.reload));
				 dialog.setCancelButtonText(getString(R.string.cancel));
				 dialog.setOkButtonOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// The loading check ignores taps while a request is in flight, so
							// repeated taps cannot start parallel posts.
							if (!loading) {
								loading = true;
								sendAppointment();
								dialog.dismiss();  
							}
						}
					});
				
			}
		}
	}
	
}
