/*
 * Displays the event's title and description from App.getEventInfo and, while the screen exists,
 * shows a banner for broadcast messages. onCreate registers mHandleMessageReceiver and fills the
 * two text views. Each received message picks, by its type extra, which activity the banner opens
 * when tapped. A NotificationHandler hides the banner five seconds after it appears, and onDestroy
 * unregisters the receiver.
 */
package com.talnomex.conference.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.marketingmix.R;

public class EventInfoAboutActivity extends SherlockActivity {
	TextView title, text;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Extra-large screens follow the device rotation, while all others are locked to portrait.
		if (Util.isIfXlarge())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_info_about);

		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.about);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);

		Util.registerMessageReceiver(this, mHandleMessageReceiver, new IntentFilter(
				"com.talnomex.conference.DISPLAY_MESSAGE"));
		initGui();
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Event info about view");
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
		title = (TextView) findViewById(R.id.event_info_about_title);
		text = (TextView) findViewById(R.id.event_info_about_text);

		initSessionGui();
	}

	private void initSessionGui() {
		// The title is parsed as HTML so markup in it is rendered, while the details below are set
		// as plain text.
		title.setText(Html.fromHtml(App.getEventInfo().getTitle()));
		text.setText(App.getEventInfo().getDetails());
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
		default:
			break;
		}
		// Returns false for every item, including the home items it handles by finishing.
		return false;
	}

	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			// Type 1 opens a private conversation, 3 news, 4 one appointment, and 5 or 6 the
			// calendar; any other type shows nothing.
			int type = intent.getExtras().getInt("type");
			if (type == 1) {
				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt(
						"image_timestamp");
				String msgBody = intent.getExtras().getString("body");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (Util.isIfXlarge()) {
							Intent intent = new Intent(context,
									MainActivity.class);
							intent.putExtra("id_notification", personId);
							// On extra-large screens the message is routed through MainActivity,
							// which receives both the sender id and the notification type.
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
							// The banner is hidden before leaving so it is already gone if the
							// user returns here.
							notificationBtn.setVisibility(View.GONE);

							startActivity(notificationIntent);
						}

					}
				});
				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.notification));
				new NotificationHandler(notificationBtn).sendMessageDelayed(
						new Message(), 5000);
			} else if (type == 3) {
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context,
								NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);

						startActivity(notificationIntent);

					}
				});
				notifTitle.setText(context.getResources().getString(
						R.string.news_notif_header));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.notification));
				new NotificationHandler(notificationBtn).sendMessageDelayed(
						new Message(), 5000);
			} else if (type == 4) {
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intentAppointment = new Intent(context,
								CalendarAppointmentDetailsActivity.class);
						// invId is read from the broadcast intent when the banner is tapped, not
						// when the message arrives; this works because the intent parameter is
						// final and captured.
						intentAppointment.putExtra("appointment_id", intent
								.getExtras().getInt("invId"));
						intentAppointment
								.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentAppointment);

					}
				});
				notifTitle.setText(context.getResources().getString(
						R.string.appointment));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.notification));
				// Unlike types 1 and 3, the appointment banners stay visible after being tapped
				// until this 5000 ms timer hides them.
				new NotificationHandler(notificationBtn).sendMessageDelayed(
						new Message(), 5000);
			} else if (type == 5 || type == 6) {
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context,
								CalendarViewPagerActivity.class);
						notificationIntent.putExtra("title",
								context.getString(R.string.appointment));
						notificationIntent
								.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(notificationIntent);
					}
				});
				notifTitle.setText(context.getResources().getString(
						R.string.appointment));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.notification));
				new NotificationHandler(notificationBtn).sendMessageDelayed(
						new Message(), 5000);
			}

		}
	};

	@Override
	protected void onDestroy() {
		try {
			// Unregistering is wrapped so that an exception here cannot stop super.onDestroy from
			// running.
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	/**
	 * Each banner gets its own instance, so an earlier timer can hide a newer banner before its
	 * own five seconds have passed.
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
