/*
 * Shows the color-category legend in a dialog-styled screen and, while that screen exists, pops up
 * in-app notification banners for broadcasts. initGui rebuilds the category list from preferences:
 * first a count, then an id per index, then a name and a color stored under that id. onCreate
 * registers mHandleMessageReceiver for the DISPLAY_MESSAGE action, and onDestroy unregisters it.
 * Each handled broadcast type fills the shared banner views, attaches a click action that opens a
 * matching screen, and animates the banner in. A NotificationHandler then hides the banner after
 * five seconds.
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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.adapter.CategoriesListAdapter;
import com.talnomex.conference.model.ColorCategory;
import com.talnomex.marketingmix.R;

import java.util.ArrayList;
import java.util.List;

public class LegendActivity extends SherlockActivity {
	CategoriesListAdapter adapter;

	
	@Override
	public void onResume() {
		super.onResume();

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

		}
		// Both home ids finish the screen, but false is still returned in every case.
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both branches set the same dialog theme and remove the title; they differ only in
		// orientation. The theme and window feature are set before super.onCreate and
		// setContentView, because window features must be requested before content is added.
		if (Util.isIfXlarge()) {
			setTheme(R.style.CustomHoloDialog);
			requestWindowFeature((long) Window.FEATURE_NO_TITLE);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setTheme(R.style.CustomHoloDialog);
			requestWindowFeature((long) Window.FEATURE_NO_TITLE);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.categories);

		ImageButton exit = (ImageButton) findViewById(R.id.exit);
		// The exit button and the title view are null-checked, so a layout without them still
		// loads.
		if (exit != null)
			exit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		TextView name = (TextView) findViewById(R.id.textView_name);
		if (name != null)
			name.setText(getResources().getString(R.string.legend));
		initGui();
		// Any broadcast with this action that arrives while the screen exists drives the banner;
		// the matching unregister is in onDestroy.
		Util.registerMessageReceiver(this, mHandleMessageReceiver, new IntentFilter(
				"com.talnomex.conference.DISPLAY_MESSAGE"));
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Private conversation view");
	}
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	private void initGui() {
		ListView listView = (ListView) findViewById(R.id.schedule_list);
		adapter = new CategoriesListAdapter(this);
		listView.setAdapter(adapter);
		List<ColorCategory> categories = new ArrayList<ColorCategory>();
		// Names and colors are keyed by category id, not by index. For example, count 2 with ids 7
		// and 9 reads COLOR_CAT_NAME_7 and COLOR_CAT_COLOR_7, then the _9 keys. A count of 0
		// leaves the legend empty.
		int count = PreferencesUtil.getInt("COLOR_CAT_COUNT");
		for (int i = 0; i < count; i++) {
			int id = PreferencesUtil.getInt("COLOR_CAT_ID_" + i);
			categories.add(new ColorCategory(id, PreferencesUtil
					.getString("COLOR_CAT_NAME_" + id), PreferencesUtil
					.getInt("COLOR_CAT_COLOR_" + id)));
		}
		// The adapter is given the finished list and told to refresh the list view.
		adapter.setItems(categories);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		// Any exception is swallowed so that super.onDestroy still runs.
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
			// receiver may already be unregistered
		}
		super.onDestroy();
	}

	/**
	 * Branches on the "type" extra: 1 opens a conversation, 3 opens news, 4 opens one appointment,
	 * and 5 or 6 open the calendar pager. Any other type is ignored. Every branch reuses the same
	 * three banner views, so a newer broadcast replaces the text and the click action of an
	 * earlier one.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			int type = intent.getExtras().getInt("type");
			if (type == 1) {
				final String newMessage = intent.getExtras().getString(
						"message");
				final int personId = intent.getExtras().getInt(
						"id");
				final String personName = intent.getExtras().getString(
						"name");
				final int imageTimestamp = intent.getExtras().getInt(
						"image_timestamp");
				final String msgBody = intent.getExtras().getString("body");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
			
						// On extra-large screens the click goes through MainActivity, passing the
						// person id and type 1 and clearing activities above it. On other screens
						// it opens the conversation directly with the id, name and image
						// timestamp, hiding the banner first.
						if (Util.isIfXlarge()) {

							Intent intent = new Intent(context,  MainActivity.class);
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
							notificationBtn.setVisibility(View.GONE);
							startActivity(notificationIntent);
						}

					}
				});
				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);
				notificationBtn.setVisibility(View.VISIBLE);

				Animation animation = AnimationUtils.loadAnimation(context,
						R.anim.notification);
				notificationBtn.startAnimation(animation);
				// A new handler is created for each broadcast and hides the banner 5000 ms later,
				// whether or not the banner was clicked.
				NotificationHandler nHandler = new NotificationHandler(
						notificationBtn);
				Message msg = new Message();
				nHandler.sendMessageDelayed(msg, 5000);
			} else if (type == 3) {
				final String newMessage = intent.getExtras().getString(
						"message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						
						Intent notificationIntent = new Intent(context,
								NewsActivity.class);

						// As in type 1 on smaller screens, the banner is hidden before the news
						// screen starts.
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);

					}
				});
				notifTitle.setText(context.getResources().getString(
						R.string.news_notif_header));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);

				Animation animation = AnimationUtils.loadAnimation(context,
						R.anim.notification);
				notificationBtn.startAnimation(animation);
				NotificationHandler nHandler = new NotificationHandler(
						notificationBtn);
				Message msg = new Message();
				nHandler.sendMessageDelayed(msg, 5000);
			}
			else if (type == 4) {
				final String newMessage = intent.getExtras().getString(
						"message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {

						// Types 4 and 5/6 leave the banner visible after a click; only the delayed
						// handler hides it.
						Intent intentAppointment = new Intent(context,
								CalendarAppointmentDetailsActivity.class);

						// The appointment id is read from the broadcast intent when the banner is
						// clicked, not when the broadcast arrives.
						intentAppointment.putExtra("appointment_id",
								intent.getExtras().getInt("invId"));
						intentAppointment
								.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intentAppointment);

					}
				});
				notifTitle.setText(context.getResources().getString(
						R.string.appointment));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);

				Animation animation = AnimationUtils.loadAnimation(context,
						R.anim.notification);
				notificationBtn.startAnimation(animation);
				NotificationHandler nHandler = new NotificationHandler(
						notificationBtn);
				Message msg = new Message();
				nHandler.sendMessageDelayed(msg, 5000);
			}
			else if (type == 5 || type == 6) {
				final String newMessage = intent.getExtras().getString(
						"message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context,
								CalendarViewPagerActivity.class);

						notificationIntent.putExtra("title", context.getString(R.string.appointment));
						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(notificationIntent);

					}
				});
				notifTitle.setText(context.getResources().getString(
						R.string.appointment));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);

				Animation animation = AnimationUtils.loadAnimation(context,
						R.anim.notification);
				notificationBtn.startAnimation(animation);
				NotificationHandler nHandler = new NotificationHandler(
						notificationBtn);
				Message msg = new Message();
				nHandler.sendMessageDelayed(msg, 5000);
			}

		}
	};

	/** Hides the given view when a message is delivered. */
	public class NotificationHandler extends Handler {

		/**
		 * The view to hide; the handler holds it until the delayed message is handled.
		 */
		View v;

		public NotificationHandler(View v) {
			this.v = v;
		}

		@Override
		public void handleMessage(Message msg) {

			// Runs when the delayed message comes due. The message content is ignored, and every
			// message simply hides the view.
			v.setVisibility(View.GONE);

		}
	}

}
