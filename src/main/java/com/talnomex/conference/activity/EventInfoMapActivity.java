/*
 * Shows the event's places in one container, either as a map or a list under two action-bar tabs,
 * or as a no-data fragment when the event has no places. Both place fragments report a chosen
 * place through one shared callback, which opens the place details screen. While the activity
 * exists, a broadcast receiver turns incoming app messages into a banner. Tapping the banner opens
 * the related screen, and a delayed handler hides it five seconds after it appears. Analytics
 * sessions are opened in onStart and closed in onStop.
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
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.fragment.EventPlacesListFragment;
import com.talnomex.conference.fragment.EventPlacesMapFragment;
import com.talnomex.conference.fragment.NoDataFragment;
import com.talnomex.conference.model.Place;
import com.talnomex.marketingmix.R;

public class EventInfoMapActivity extends SherlockFragmentActivity {
	
	LayoutInflater inflater;
	TextView text;
	/**
	 * Each fragment is created the first time its tab is selected and then kept, so switching tabs
	 * back and forth reuses the same instances.
	 */
	private EventPlacesMapFragment mMapFragment;
	private EventPlacesListFragment mListFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Extra-large screens may rotate freely, while every other screen size is locked to
		// portrait.
		if(Util.isIfXlarge())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The theme is applied before super.onCreate and setContentView, so the views inflated
		// from the layout pick it up.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_info_directions);
		
		getSupportActionBar().setBackgroundDrawable(this.getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.directions_title);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
        // Listens for display-message broadcasts for as long as the activity lives; the receiver
        // is unregistered in onDestroy.
        Util.registerMessageReceiver(this, mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));
		
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Event info directions view");
		// A null place list and an empty one are handled the same way: the no-data fragment is
		// shown and no tabs are created, so neither place fragment is ever built.
		if(App.getEventInfo().getPlaces() == null || App.getEventInfo().getPlaces().isEmpty()){
			showNoData();
		}else{
			initTabs();
		}
	}
	
	/**
	 * Replaces whatever the container holds and commits at once, because no tab transaction exists
	 * on this path.
	 */
	private void showNoData(){
		NoDataFragment noDataFragment = new NoDataFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.places_info_container, noDataFragment);
		    ft.commit();
	}
	
	
	private void initTabs(){
		
		
		ActionBar ab = getSupportActionBar();
		
		ActionBar.TabListener listener = new ActionBar.TabListener() {
			
			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
			
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				// Tabs are told apart by comparing their visible text with the map string, and
				// every other tab gets the list fragment. If the two label strings were ever
				// equal, both tabs would show the map.
				if (tab.getText().equals(getResources().getString(R.string.map))) {
					if (mMapFragment == null) {
						mMapFragment = new EventPlacesMapFragment();
						mMapFragment.setCommInterface(mPlacesMapComm);
						}
					// The transaction comes from the action bar and is not committed here; the tab
					// machinery handles the commit.
					ft.replace(R.id.places_info_container, mMapFragment);
				} else {
					if(mListFragment == null){
						mListFragment = new EventPlacesListFragment();
						mListFragment.setCommInterface(mPlacesMapComm);
					}
					ft.replace(R.id.places_info_container, mListFragment);
				}
				
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		};
	
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		ActionBar.Tab tab = ab.newTab();
		tab.setText(R.string.map);
		tab.setTabListener(listener);
		
		ActionBar.Tab tab2 = ab.newTab();
		tab2.setText(R.string.list);
		tab2.setTabListener(listener);

		// The map tab is added first without selection and the list tab is added selected.
		// Selecting the list tab fires onTabSelected for it, so the list is what appears first.
		ab.addTab(tab, false);
		ab.addTab(tab2, true);
		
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
     
            // Both the platform home id and the library's home id close the activity. The method
            // returns false in every case, including after finishing.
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
		// Any exception from unregistering is swallowed, so super.onDestroy still runs.
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();

	}
	
	private EventPlacesMapFragment.PlacesMapCommunicationInterface mPlacesMapComm = new EventPlacesMapFragment.PlacesMapCommunicationInterface() {
		
		@Override
		public void onPlaceChosen(Place place) {
			// Only the place's id is passed, under the key place_id.
			Intent i = new Intent(EventInfoMapActivity.this, EventInfoPlaceActivity.class);
			i.putExtra("place_id", place.getId());
			startActivity(i);
		}
	};

	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			
			// The type decides the banner text and where a tap leads. Types other than 1, 3, 4, 5
			// and 6 change nothing; for example, type 2 is ignored.
			int type = intent.getExtras().getInt("type");
			if(type == 1){
				final String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				final String msgBody = intent.getExtras().getString("body");
				// The banner views are looked up in this activity's layout on every broadcast. As
				// a result, each message reuses the same banner and replaces its previous click
				// listener.
				final LinearLayout notificationBtn = (LinearLayout)findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView)findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView)findViewById(R.id.button_notification_body);
				
				notificationBtn.setOnClickListener(new View.OnClickListener(){
	
					@Override
					public void onClick(View arg0) {
						// On extra-large screens a type 1 tap goes through MainActivity, carrying
						// the person id and notification type 1. On other screens it opens the
						// conversation directly and hides the banner first.
						if (Util.isIfXlarge() ) {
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
					}});	

				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);
				
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				NotificationHandler nt = new NotificationHandler(notificationBtn);
				// The empty message only serves as a timer: a banner shown at time 0 is hidden at
				// 5000 ms by NotificationHandler, whatever the message holds.
				nt.sendMessageDelayed(new Message(), 5000);
			} else if(type ==3){
				final String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout)findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView)findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView)findViewById(R.id.button_notification_body);
				
				notificationBtn.setOnClickListener(new View.OnClickListener(){
	
					@Override
					public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}});	

				// A news banner gets a fixed header string, and the broadcast text becomes its
				// body.
				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);
				
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				NotificationHandler nt = new NotificationHandler(notificationBtn);
				nt.sendMessageDelayed(new Message(), 5000);
			} else if(type ==4){
				final String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout)findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView)findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView)findViewById(R.id.button_notification_body);
				
				notificationBtn.setOnClickListener(new View.OnClickListener(){
	
					@Override
					public void onClick(View arg0) {
						Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
						// The invId extra is read from the broadcast intent when the banner is
						// tapped, not when the broadcast arrives. The banner is not hidden on this
						// tap and is left for the timer.
						intentAppointment.putExtra("appointment_id", intent.getExtras().getInt("invId"));
						intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentAppointment);
					}});	

				notifTitle.setText(context.getResources().getString(R.string.appointment));
				notifBody.setText(newMessage);
				
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				NotificationHandler nt = new NotificationHandler(notificationBtn);
				nt.sendMessageDelayed(new Message(), 5000);
			} else if(type ==5 || type ==6){
				final String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout)findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView)findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView)findViewById(R.id.button_notification_body);
				
				notificationBtn.setOnClickListener(new View.OnClickListener(){
	
					@Override
					public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context, CalendarViewPagerActivity.class);
						notificationIntent.putExtra("title", context.getString(R.string.appointment));
						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(notificationIntent);
					}});	

				notifTitle.setText(context.getResources().getString(R.string.appointment));
				notifBody.setText(newMessage);
				
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				NotificationHandler nt = new NotificationHandler(notificationBtn);
				nt.sendMessageDelayed(new Message(), 5000);
			}
		}
	};
	
	/**
	 * Holds the banner view and hides it when any message arrives. A new handler is made for each
	 * broadcast, so each shown banner schedules its own hide.
	 */
	public class NotificationHandler extends Handler {
		View v;
		
		public NotificationHandler(View v){
			this.v = v;
		}
		
		@Override
		public void handleMessage(Message msg) {
			v.setVisibility(View.GONE);
		}
	}
	
}
