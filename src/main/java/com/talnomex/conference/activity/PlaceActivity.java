/*
 * Shows one Place, received as the serializable "place" intent extra, inside a PlaceFragment. It
 * also listens for "DISPLAY_MESSAGE" broadcasts and shows them in an in-screen notification
 * banner. On first creation onCreate adds the fragment. After a recreate it gives the place to the
 * fragment the manager restored. The receiver is registered in onCreate and unregistered in
 * onDestroy. For each handled broadcast type, the receiver fills the banner, sets where a tap
 * leads, animates the banner in and schedules a NotificationHandler that hides it 5000 ms later.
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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.fragment.PlaceFragment;
import com.talnomex.conference.model.Place;
import com.talnomex.marketingmix.R;

public class PlaceActivity extends SherlockFragmentActivity {
	
	/**
	 * Set in onCreate from the "place" extra. If the intent has no extras, getExtras() returns
	 * null and onCreate throws before any title is set.
	 */
	Place place;
	
	@Override
	public void onResume(){		
		super.onResume();
	}
	
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		case android.R.id.home:
			finish();
			break;
		case R.id.abs__home:
			finish();
			break;
		}
		return false;	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		// Both branches apply the same theme. Only the orientation differs: large-screen devices
		// may rotate, and the rest are locked to portrait.
		if(Util.isIfXlarge()){
			setTheme(ActionBarUtil.THEME);
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setTheme(ActionBarUtil.THEME);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.places_category);
   
        // The action bar is styled only on smaller screens. The title below is set on every
        // device.
        if(!Util.isIfXlarge()){
        	getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
        	getSupportActionBar().setDisplayHomeAsUpEnabled(true);        
        	
        	ActionBarUtil.initActionBar(getSupportActionBar());
	        getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
	        getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
        }
		
		place = (Place) getIntent().getExtras().getSerializable("place");	
		
		getSupportActionBar().setTitle(place.getName());
		
		// A null savedInstanceState means first creation, so the fragment is added. Otherwise the
		// fragment manager has already restored the fragment in fragment_container, and it gets
		// the freshly read place.
		if (savedInstanceState == null)
			initGui();
		else
			((PlaceFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).setPlace(place);
				
		// The same receiver instance is unregistered in onDestroy.
		Util.registerMessageReceiver(this, mHandleMessageReceiver,
                new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));
		
		// The page view and event are logged on every onCreate, including recreation after
		// rotation.
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Private conversation view");

	}
	
	   /**
	    * The Flurry session runs while the activity is visible and ends in onStop.
	    */
	   @Override
	    protected void onStart() {
	        super.onStart();
	        // NOTE: Your API key is passed in here
	        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	    }

	    @Override
	    protected void onStop() {
	        super.onStop();
	        FlurryAgent.onEndSession(this);
	    }
		
	/**
	 * The fragment receives the place before the transaction is committed.
	 */
	private void initGui() {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		PlaceFragment fragment = new PlaceFragment();
		fragment.setPlace(place);
		fragmentTransaction.add(R.id.fragment_container, fragment);
		fragmentTransaction.commit();
		
		
	}

	@Override
    protected void onDestroy() {
        // Any exception from unregisterReceiver is swallowed, for example the
        // IllegalArgumentException thrown when the receiver is not registered with this context.
        // super.onDestroy still runs.
        try{
        	unregisterReceiver(mHandleMessageReceiver);
        } catch(Exception e) {} 
        super.onDestroy();
    }

    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {        	
        	// A missing "type" reads as 0. Types 1, 3, 4, 5 and 6 are handled, and every other
        	// type is ignored.
        	final int type = intent.getExtras().getInt("type");
    		// Type 1: on large screens a tap opens MainActivity with the person id and type 1.
    		// Elsewhere a tap hides the banner and opens the private conversation with id, name
    		// and image timestamp.
    		if(type == 1) {
    			final String newMessage = intent.getExtras().getString("message");
    			final int personId =intent.getExtras().getInt("id");
    			final String personName = intent.getExtras().getString("name");
    			final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
    			final String msgBody = intent.getExtras().getString("body");
    			
    			final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
    			final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
    			
    			notificationBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if(Util.isIfXlarge()){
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
    			
    			// Each broadcast gets its own handler. With broadcasts at 0 s and 3 s, the first
    			// handler hides the banner at 5 s, and the second sets GONE again at 8 s.
    			new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
    		} else if(type == 3) {				
    			// Type 3 uses a fixed news header as title, and a tap hides the banner and opens
    			// the news screen.
    			final String newMessage = intent.getExtras().getString("message");
    			
    			final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
    			final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
    			
    			notificationBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});    			
    			notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
    			notifBody.setText(newMessage);
    			notificationBtn.setVisibility(View.VISIBLE);
    			notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
    			
    			new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
    			
    		//Calendar invitation
    		} else if(type == 4) {
    			final String newMessage = intent.getExtras().getString("message");
    			
    			final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
    			final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
    			
    			notificationBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
						// invId is read when the banner is tapped, from the broadcast intent
						// captured by the listener, not when the broadcast arrives.
						intentAppointment.putExtra("appointment_id", intent.getExtras().getInt("invId"));
						intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentAppointment);
					}
				});    			
    			notifTitle.setText(context.getResources().getString(R.string.appointment));
    			notifBody.setText(newMessage);
    			notificationBtn.setVisibility(View.VISIBLE);
    			notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
    			
    			new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
    			
    		} else if(type == 5 || type == 6) {
    			// Types 5 and 6 share one banner that opens the calendar pager titled with the
    			// appointment string.
    			final String newMessage = intent.getExtras().getString("message");
    			
    			final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
    			final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
    			
    			notificationBtn.setOnClickListener(new OnClickListener() {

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
    			
    			new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
    			
    		}
        }
    };
    
	/**
	 * Any message hides the given view. The message contents are ignored. A Handler built with no
	 * looper argument binds to the looper of the thread that constructs it.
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
	};
}
