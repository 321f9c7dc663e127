/*
 * Shows the slide decks handed over by the launching intent, and overlays short-lived notification
 * banners when app-wide broadcasts arrive. onCreate sets orientation and theme, then reads the
 * session id, name and deck list extras. It uses the name as the action-bar title and binds the
 * deck list to an adapter. A broadcast receiver, registered during creation and unregistered in
 * onDestroy, fills one shared banner view per message type and schedules a Handler to hide it five
 * seconds later. Either handled action-bar home id closes the screen.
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
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.adapter.SlideDecksListAdapter;
import com.talnomex.conference.model.SlideDeck;
import com.talnomex.marketingmix.R;

import java.util.ArrayList;
import java.util.List;

public class SessionSlideDecsActivity extends SherlockActivity {
	
	/**
	 * Created once in onCreate and given the deck list exactly as received from the intent, null
	 * included.
	 */
	SlideDecksListAdapter adapter;
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	/**
	 * Set to -1 when the launching intent carries no "id" extra.
	 */
	int sessionId;
	String sessionName;
	/**
	 * Comes from the "list" extra; null if the sender put nothing under that key.
	 */
	private List<SlideDeck> slideDecks;
	
	/**
	 * Has to run after setContentView, because findViewById returns null until the layout is
	 * inflated; showNoData and hideNoData depend on these fields and fail if called before
	 * onCreate reaches initNoData.
	 */
	private void initNoData() {
		noDataLL = (LinearLayout) findViewById(R.id.no_data_ll);
		noDataImg = findViewById(R.id.no_data_img);
		noDataText = (TextView) findViewById(R.id.no_data_text);
	}

	/**
	 * The label is always filled from R.string.no_files; showImg only toggles the image between
	 * VISIBLE and GONE.
	 */
	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(getString(R.string.no_files));
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}
	
	/**
	 * The platform home id and the sliding-menu library's home id are handled the same way, both
	 * closing this screen.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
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
	
	/** CALLED WHEN THE ACTIVITY IS FIRST CREATED */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Extra-large screens may rotate freely; every other size is held in portrait.
		if (Util.isIfXlarge()) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		else { 
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// The theme is applied before super.onCreate and setContentView, so the layout inflates
		// with it.
		ActionBarUtil.setTheme();
		this.setTheme(ActionBarUtil.THEME);
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.slide_decks);
		
		this.getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Broadcasts can raise banners only while this receiver is registered, which lasts until
		// onDestroy unregisters it.
		Util.registerMessageReceiver(this, mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		sessionId = getIntent().getIntExtra("id", -1);
		sessionName = getIntent().getStringExtra("name");
		// The cast expects the sender to have put an ArrayList of SlideDeck; any other
		// serializable type throws ClassCastException here.
		slideDecks = (ArrayList<SlideDeck>) getIntent().getSerializableExtra("list");
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(sessionName);

		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getSupportActionBar().setLogo(R.drawable.menu_icon);
		getSupportActionBar().setIcon(R.drawable.menu_icon);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		

		// After initActionBar styles the bar, the icon and logo are set again. These final calls
		// replace the menu_icon drawables set above and anything initActionBar assigned to them.
		ActionBarUtil.setTheme();
		ActionBarUtil.initActionBar(getSupportActionBar());

		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
		
		ListView list = (ListView) findViewById(R.id.slide_decks_list);
		
		adapter = new SlideDecksListAdapter(this);
		adapter.setItems(slideDecks);
		
		list.setAdapter(adapter);
		
		
		
		Util.registerMessageReceiver(this, mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));
		
		// Placed after setContentView so the empty-state views can be found.
		initNoData();
		
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Session slidedecs view");
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}
	
	/**
	 * unregisterReceiver throws if the receiver is not registered; the empty catch lets
	 * super.onDestroy run in every case.
	 */
	@Override
	protected void onDestroy() {	
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {}
		super.onDestroy();
	}
	
	/**
	 * A plain Handler binds to the Looper of the thread that constructs it. handleMessage hides
	 * the held view whatever the message contains.
	 */
	public class NotificationHandler extends Handler {
		View v;
		public NotificationHandler(View v) {
			super();
			this.v = v;
		}

		@Override
		public void handleMessage(Message msg) {
			// Each scheduled message hides the banner on its own. Example: broadcasts at 0 s and 3
			// s both schedule a hide, so the banner disappears at 5 s, two seconds into the second
			// notice.
			v.setVisibility(View.GONE);
		}
	}
	// Shows an in-app notification banner; type 1 = private message, 3 = news, 4 = appointment alarm, 5/6 = appointment created/changed
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// getInt returns 0 when "type" is absent. A 0, a 2 or any value outside 1 and 3–6
			// matches no branch, so no banner appears.
			int type = intent.getExtras().getInt("type");
			if (type == 1) {
				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				String msgBody = intent.getExtras().getString("body");
				// Every branch reuses the same three banner views. Each broadcast replaces the
				// previous click listener and text, so the banner acts on the latest message only.
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// On extra-large screens MainActivity is brought to the front with
						// CLEAR_TOP and given the person id and type 1 to open. Other screens
						// start the conversation directly and hide the banner first.
						if(Util.isIfXlarge()) {
				    		// This local intent shadows the broadcast intent parameter inside the
				    		// click handler.
				    		Intent intent = new Intent(context, MainActivity.class);
				    		intent.putExtra("id_notification", personId);
				    		intent.putExtra("type_notification", 1);
				    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    		startActivity(intent);
			    		} else { 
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
				// Sends the hide message 5000 ms later; the handler's Looper delivers it.
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000L);
			} else if (type == 3) {
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});
				// The title is a fixed header, and the broadcast's message text goes into the
				// body.
				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000L);
			} else if (type == 4) {
				final String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
						// Reads invId from the captured broadcast intent when the banner is
						// tapped, not when the broadcast arrives. A missing key gives 0.
						intentAppointment.putExtra("appointment_id", intent.getExtras().getInt("invId"));
						intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentAppointment);
					}
				});
				notifTitle.setText(context.getResources().getString(R.string.appointment));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000L);
			} else if (type == 5 || type == 6) {
				final String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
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
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000L);
			}
			
		}
		
	};
}
