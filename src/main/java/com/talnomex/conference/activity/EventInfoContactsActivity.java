/*
 * Builds the event's contact list from App.getEventInfo().getContacts(), inflating one row per
 * contact with a name, an optional description, an avatar fetched at a size-specific URL, and
 * email and phone buttons that start send or dial intents. onCreate sets orientation and theme
 * before super.onCreate, binds the no-data views, registers a broadcast receiver, decodes the
 * rounded placeholder and only then builds the rows. The receiver shows an animated banner for
 * message types 1, 3, 4, 5 and 6, each with its own click target, and a NotificationHandler hides
 * the banner 5000 ms later. The receiver is unregistered in onDestroy.
 */
package com.talnomex.conference.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.model.Contact;
import com.talnomex.marketingmix.R;

public class EventInfoContactsActivity extends SherlockActivity {
	/**
	 * Views and inflater bound in initGui and reused by initSessionGui for every row.
	 */
	LayoutInflater inflater;
	ViewGroup placeList;
	TextView text;
	
	/**
	 * no data
	 */
	private LinearLayout noDataLL;
	
	/**
	 * no data
	 */
	private View noDataImg;
	
	/**
	 * no data
	 */
	private TextView noDataText;
	
	/**
	 * Resources
	 */
	private Resources res = null;
	
	/**
	 * Default avatar placeholder
	 */
	private Bitmap placeholder = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Extra-large screens leave orientation to the system; every other size is locked to
		// portrait.
		if(Util.isIfXlarge()){
			// for Xlarge screen
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}else{
			// for Large or normal screen
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// The theme has to be set before super.onCreate so that it applies when the activity's
		// views are created.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.event_info_contacts);
		
		// Runs after setContentView because findViewById needs the inflated layout, and before
		// initGui because an empty contact list calls showNoData, which uses these fields.
		initNoData();
		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		getSupportActionBar().setTitle(R.string.contact);
		
		ActionBarUtil.initActionBar(getSupportActionBar());

		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
		
		// Only broadcasts carrying this action reach mHandleMessageReceiver; the registration is
		// undone in onDestroy.
		Util.registerMessageReceiver(this, mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));
		
		res = getResources();
		// The placeholder must exist before initGui, because each row passes it to ImageManager
		// while its avatar loads.
		placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(res, R.drawable.user_picture_placeholder));

		
		initGui();
		
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Event info contacts view");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so each visible period forms one analytics session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	@Override
	protected void onStop()	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	private void initGui(){
		text = (TextView) findViewById(R.id.event_info_contacts_text);
		placeList = (ViewGroup) findViewById(R.id.event_info_contacts_list);
		inflater = LayoutInflater.from(this);
		
		initSessionGui();
	}
	
	private void initNoData(){
		noDataLL = (LinearLayout) findViewById(R.id.no_data_ll);
		noDataImg = (View) findViewById(R.id.no_data_img);
		noDataText = (TextView) findViewById(R.id.no_data_text);
	}
	
	/**
	 * showImg only toggles the image; the container and text are shown either way.
	 */
	public void showNoData(String text, boolean showImg){
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg?View.VISIBLE:View.GONE);
		noDataText.setText(text);
	}
	
	public void hideNoData(){
		noDataLL.setVisibility(View.GONE);
	}
	
	/**
	 * Clearing the container first means a repeat call rebuilds the list instead of appending
	 * duplicate rows.
	 */
	private void initSessionGui() {
		placeList.removeAllViews();
		if(App.getEventInfo().getContacts().size() == 0){
			showNoData(getString(R.string.no_contactc), false);
		}else{
			for (final Contact contact : App.getEventInfo().getContacts()) {
				View v = inflater.inflate(R.layout.element_contacts_row, null);
				final Button email = (Button) v.findViewById(R.id.element_contacts_row_email);
				final Button phone = (Button) v.findViewById(R.id.element_contacts_row_phone);
				TextView txt = (TextView) v.findViewById(R.id.element_contacts_row_title);
				
				FrameLayout layout = (FrameLayout) v.findViewById(R.id.element_contacts_row_avatar_layout);
				ImageView avatar = (ImageView) v.findViewById(R.id.element_contacts_row_avatar);
				TextView desc = (TextView) v.findViewById(R.id.element_contacts_row_position);
				
				// The avatar is requested at 50 dp in pixels; at a density of 2.0 this gives 100,
				// so the URL ends in "<id>/100x100.jpg" after the STATIC_CONTACT prefix.
				int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
				String url = Customization.STATIC_CONTACT + contact.getId() + "/" + px + "x" + px + ".jpg";
				// The contact's timestamp and the shared rounded placeholder are handed to
				// ImageManager together with the target view and URL.
				ImageManager.getInstance().getImage(avatar, url,contact.getTimestamp(),placeholder, true);
				
				txt.setText(contact.getName());
				
				// TextUtils.isEmpty treats both null and "" as empty, so the description line is
				// hidden rather than left blank.
				if (TextUtils.isEmpty(contact.getDescription())) {
					desc.setVisibility(View.GONE);
				} else {
					desc.setVisibility(View.VISIBLE);
					desc.setText(contact.getDescription());
				}
				
				boolean isEmail = false;
				boolean isPhone = false;

				// An empty string counts as no email; the same rule applies to the phone just
				// below.
				if (contact.getEmail().length() > 0) {
					isEmail = true;
				}

				if (contact.getPhone().length() > 0) {
					isPhone = true;
				}
				
				// When only one button will be visible it gets the single-cell background; with
				// both visible, the layout's own backgrounds stay.
				if(isEmail && !isPhone){
					email.setBackgroundResource(R.drawable.selector_btn_cell_single);
				}
				
				if(!isEmail && isPhone){
					phone.setBackgroundResource(R.drawable.selector_btn_cell_single);
				}

				if (isEmail) {
					email.setVisibility(View.VISIBLE);
					email.setText(contact.getEmail());
				} else
					email.setVisibility(View.GONE);

				if (isPhone) {
					phone.setText(contact.getPhone());
					phone.setVisibility(View.VISIBLE);
				} else
					phone.setVisibility(View.GONE);

				// The listener is set even on a hidden button, but a GONE view receives no clicks,
				// so only visible buttons act.
				email.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
							// EXTRA_EMAIL expects an array of addresses, so the single address is
							// wrapped in a one-element array.
							emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { contact.getEmail() });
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
							// keep only the digits of the phone number
							String number = "";
							// Every non-digit is dropped, so "(12) 345-67" becomes "1234567"; a
							// leading plus sign is removed as well.
							for (int i = 0; i < contact.getPhone().length(); i++) {
								if (Character.isDigit(contact.getPhone().charAt(i))) {
									number += contact.getPhone().charAt(i);
								}
							}

							System.err.println(number);

							// ACTION_DIAL opens the dialer with the number filled in and does not
							// place the call itself.
							Intent intent = new Intent(Intent.ACTION_DIAL);
							intent.setData(Uri.parse("tel:" + number.trim()));
							startActivity(intent);

						} catch (Exception e) {
							Log.e("com.talnomex.conference", "Error", e);
						}
					}
				});
				
				// Background drawables can bring their own padding, so the 10 dp horizontal
				// padding is applied after the backgrounds may have changed.
				email.setPadding((int)Calculation.convertDpToPixel(10, this), 0, (int)Calculation.convertDpToPixel(10, this), 0);
				phone.setPadding((int)Calculation.convertDpToPixel(10, this), 0, (int)Calculation.convertDpToPixel(10, this), 0);

				placeList.addView(v);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Both the platform home id and the library's abs__home id close the screen, covering the
		// native and the compatibility action bar.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case com.slidingmenu.lib.R.id.abs__home: {
			finish();
			break;
		}
		default:
			break;
		}
		return false;
	}
	
	@Override
	protected void onDestroy() {
		// Any exception from unregistering, for example when the receiver is no longer registered,
		// is ignored so that super.onDestroy still runs.
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}

		super.onDestroy();
	}

	/**
	 * Every branch reuses the same banner views, replaces its click listener, sets title and body,
	 * plays the notification animation and schedules a hide after 5000 ms; types other than 1, 3,
	 * 4, 5 and 6 are ignored.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Every branch reads from getExtras(), so each broadcast this receiver handles is
			// expected to carry extras.
			int type = intent.getExtras().getInt("type");

			if (type == 1) {
				String newMessage = intent.getExtras().getString("message");
				// Declared final because the click listener below reads these values after
				// onReceive has returned.
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				String msgBody = intent.getExtras().getString("body");

				final LinearLayout notificationBtn = (LinearLayout) EventInfoContactsActivity.this
						.findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) EventInfoContactsActivity.this
						.findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) EventInfoContactsActivity.this
						.findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						
						// On extra-large screens the main screen opens with the id and type 1 and
						// FLAG_ACTIVITY_CLEAR_TOP; on other sizes the banner is hidden and a
						// private conversation opens with id, name and image timestamp.
						if (Util.isIfXlarge()) {	
							Intent intent = new Intent(context, MainActivity.class);
							intent.putExtra("id_notification", personId);
							intent.putExtra("type_notification", 1);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							
						}else{	
							Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
							notificationIntent.putExtra("id", personId);
							notificationIntent.putExtra("name", personName);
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

				Handler handler = new NotificationHandler(notificationBtn);
				handler.sendMessageDelayed(new Message(), 5000);
			} else if (type == 3) {
				String newMessage = intent.getExtras().getString("message");

				final LinearLayout notificationBtn = (LinearLayout) EventInfoContactsActivity.this
						.findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) EventInfoContactsActivity.this
						.findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) EventInfoContactsActivity.this
						.findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {

						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);

					}
				});
				// Type 3 takes its title from a string resource and shows the broadcast message as
				// the body; a click hides the banner and opens the news screen.
				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));

				Handler handler = new NotificationHandler(notificationBtn);
				handler.sendMessageDelayed(new Message(), 5000);
			} 
			else if (type == 4) {
				String newMessage = intent.getExtras().getString("message");

				LinearLayout notificationBtn = (LinearLayout) EventInfoContactsActivity.this
						.findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) EventInfoContactsActivity.this
						.findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) EventInfoContactsActivity.this
						.findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
						// "invId" is read from the captured broadcast intent when the banner is
						// clicked, not when the broadcast arrives.
						intentAppointment.putExtra("appointment_id", intent.getExtras().getInt("invId"));
						intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentAppointment);

					}
				});
				notifTitle.setText(context.getResources().getString(R.string.appointment));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));

				Handler handler = new NotificationHandler(notificationBtn);
				handler.sendMessageDelayed(new Message(), 5000);
			} else if (type == 5 || type == 6) {
				String newMessage = intent.getExtras().getString("message");

				LinearLayout notificationBtn = (LinearLayout) EventInfoContactsActivity.this
						.findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) EventInfoContactsActivity.this
						.findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) EventInfoContactsActivity.this
						.findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {

						Intent notificationIntent = new Intent(context, CalendarViewPagerActivity.class);
						notificationIntent.putExtra("title", context.getString(R.string.appointment));
						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(notificationIntent);

					}
				});
				notifTitle.setText(context.getResources().getString(R.string.appointment));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));

				Handler handler = new NotificationHandler(notificationBtn);
				handler.sendMessageDelayed(new Message(), 5000);
			}
		}
	};

	/**
	 * handler for notification
	 */
	public class NotificationHandler extends Handler {
		View v;
		public NotificationHandler(View v) {
			this.v = v;
		}

		@Override
		public void handleMessage(Message msg) {
			// Any message hides the view it was given; the message's content is never read.
			v.setVisibility(View.GONE);
		}
	};
}
