/*
 * Shows one sponsor's details, chosen by the "sponsor_id" intent extra. onCreate finds the sponsor
 * in the event info's sponsor groups and closes the screen if there is no match. It then fills the
 * people list, the logo image, a description that can be collapsed, and website, email and phone
 * rows that act on a tap. Between onCreate and onDestroy, a broadcast receiver shows chat and news
 * banners, and NotificationHandler hides each banner five seconds later. Flurry page views are
 * logged, and a Flurry session is opened in onStart and closed in onStop.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.LogUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.adapter.UsersListAdapter;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.Sponsor;
import com.talnomex.marketingmix.R;
import com.talnomex.util.LoadMoreListView;

import java.util.List;

public class EventInfoSponsorDetailsActivity extends SherlockActivity {

    /**
     * Set by the lookup in onCreate; every later method and click listener reads it and assumes it
     * is non-null.
     */
    Sponsor sponsor;
    int sponsorId;
    TextView text;
    ViewGroup infoList;
    LayoutInflater inflater;
    LoadMoreListView list;
    UsersListAdapter adapter;
    /**
     * Decoded once in onCreate and passed to ImageManager as the image shown before the sponsor
     * logo loads.
     */
    private Bitmap placeholder;
    private Resources res;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Extra-large screens follow the device orientation; all other screens are locked to
		// portrait.
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// The theme is set before super.onCreate and setContentView so that the window and the
		// inflated layout use it.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_info_sponsor_details);
        
        getSupportActionBar().setBackgroundDrawable(this.getResources().getDrawable(R.drawable.action_bar_bcg));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.info_sponosor_title);
        ActionBarUtil.initActionBar(getSupportActionBar());				
        getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
        getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
		// Registered here and unregistered in onDestroy; mHandleMessageReceiver listens for this
		// action.
		Util.registerMessageReceiver(this, mHandleMessageReceiver, new IntentFilter(
				"com.talnomex.conference.DISPLAY_MESSAGE"));
		
        
        // A missing extra gives 0, which only matches a sponsor whose id is 0.
        sponsorId = getIntent().getIntExtra("sponsor_id", 0);
        
        // The groups are searched in this order: lead sponsors, exhibitors, shoppingc, then
        // shoppingn. A later group is searched only when every earlier group had no match. Within
        // a group the loops do not break, so if an id appears twice, the last match wins.
        for(List<Sponsor> listSponsor : App.getEventInfo().getLeadSponsors()) {
        	for(Sponsor s : listSponsor) {
        		if(s.getId() == sponsorId){
        			sponsor = s;
        		}
        	}
        }
        
        if(sponsor == null) {
	        for(List<Sponsor> listSponsor : App.getEventInfo().getExhibitors()) {
	        	for(Sponsor s : listSponsor) {
	        		if(s.getId() == sponsorId){
	        			sponsor = s;
	        		}
	        	}
	        }
	        if(sponsor == null) {
		        for(List<Sponsor> listSponsor : App.getEventInfo().getShoppingc()) {
		        	for(Sponsor s : listSponsor) {
		        		if(s.getId() == sponsorId){
		        			sponsor = s;
		        		}
		        	}
		        }
		        if(sponsor == null) {
			        for(List<Sponsor> listSponsor : App.getEventInfo().getShoppingn()) {
			        	for(Sponsor s : listSponsor) {
			        		if(s.getId() == sponsorId){
			        			sponsor = s;
			        		}
			        	}
			        }
		        }
	        }
        }
        
        // If no group holds the id, the activity closes before any view uses the null sponsor.
        if(sponsor == null) {
        	finish();
        	return;
        }
        
        list=(LoadMoreListView)findViewById(R.id.listview);
			// The people list is filled only when the sponsor has people; its height is then fixed
			// to fit every row.
			if(sponsor.getPeopleGroups() !=null) {
				List<Person> persons = sponsor.getPeopleGroups();
				LogUtil.logE("SPONSOR PEOPLE: " + sponsor.getPeopleGroups().toString());
	            adapter= new UsersListAdapter(this, persons);
	            list.setAdapter(adapter);
	    		setListViewHeightBasedOnChildren(list);
			}

		res = getResources();
		// The placeholder must exist before initGui, because initSessionGui passes it to
		// ImageManager.
		placeholder = BitmapFactory.decodeResource(res, R.drawable.empty_placeholder);
        initGui();
		
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Event info sponsor details view");
    }
	
	/**
	 * Sets the list's height to the sum of its measured rows plus the dividers between them, so
	 * all rows show at full height. One row view is reused as convertView for every position. On
	 * SDK above 21, 10 px is added per row. For example, three 60 px rows with a 2 px divider on
	 * SDK 23 give (60+10)*3 + 2*2 = 214 px. On older SDKs the same rows give 180 + 4 = 184 px.
	 */
	public static void setListViewHeightBasedOnChildren(LoadMoreListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter != null) {

			int desiredWidth = MeasureSpec.makeMeasureSpec( listView.getWidth() , MeasureSpec.UNSPECIFIED);
			int totalHeight = 0;
			View view = null;
			for (int i = 0; i < listAdapter.getCount(); i++) {
				view = listAdapter.getView(i, view, listView);
				// Only the first inflated row gets layout params; the later positions reuse that
				// same view.
				if (i == 0) {
					ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
					view.setLayoutParams(params);
				}
				view.measure(desiredWidth, MeasureSpec.UNSPECIFIED);
				if (Build.VERSION.SDK_INT > 21) {
					totalHeight += view.getMeasuredHeight() + 10;
				} else {
					totalHeight += view.getMeasuredHeight();
				}
				
			}
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = totalHeight
					+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
			listView.setLayoutParams(params);

		}
	}
	
	@Override 
	protected void onStart() { 
		super.onStart(); 
		// Start the Flurry session 
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY"); 
	}
	
	@Override 
	protected void onStop() { 
		super.onStop(); 
		// Stop the Flurry Session 
		FlurryAgent.onEndSession(this); 
	}
    
	/**
	 * Must run after setContentView, and after sponsor and placeholder are set, because
	 * initSessionGui reads all three.
	 */
	private void initGui() {
        infoList = (ViewGroup) findViewById(R.id.event_info_sponsor_details_list);
        inflater = LayoutInflater.from(this);
        initSessionGui();
    }
	
	private void initSessionGui() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
        ImageView avatar = (ImageView) findViewById(R.id.event_info_sponsor_details_avatar);
    	// The logo URL is the sponsor prefix, then the id, then "/500.jpg"; for id 42 the path
    	// ends in "42/500.jpg". The timestamp passed with it goes to ImageManager as well.
    	String url = Customization.STATIC_SPONSOR + sponsor.getId() + "/500.jpg";
        ImageManager.getInstance().getImage(avatar, url, sponsor.getTimestamp(), placeholder, false);

        final TextView description = (TextView) findViewById(R.id.event_info_sponsor_details_info);
        final TextView description2 = (TextView) findViewById(R.id.event_info_sponsor_details_info2);
        description2.setVisibility(View.GONE);
        // A one-element array lets the click listener flip the state, because a captured local
        // must be final.
        final Boolean[] expanded = new Boolean[]{false};
        String temp = sponsor.getDescription();
        LogUtil.logE("TEMP LENGTH: "+temp.length());
        // Long descriptions are shortened and can be expanded with the "more" toggle
        if(temp.length() >80) {
        	description2.setVisibility(View.VISIBLE);
            String word = temp.substring(0, 80);
            String rest = temp.substring(80, temp.length());
            LogUtil.logE("SUBSTRING: "+word);
            word = word+"...";
            description.setText(word);
            final String finalWord = word;
            description2.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if(expanded[0]) {
						expanded[0] = false;
						description.setText(finalWord);
						description2.setText(R.string.more);
					} else {
						expanded[0] = true;
						description.setText(sponsor.getDescription());
						description2.setText(R.string.less);
					}
				}
			});
        } else {
        	description.setText(sponsor.getDescription());
        }
        
        // Clearing first keeps the contact rows from being added twice if this method runs again.
        infoList.removeAllViews();

        // Each contact row is added only when its string is non-empty; all three rows share one
        // row layout.
        if (sponsor.getUrl().length() > 0) {
	    	final View view = inflater.inflate(R.layout.element_sponsor_details_row, null);

	    	TextView label = (TextView) view.findViewById(R.id.element_sponsor_details_row_title);
	    	label.setText(R.string.website);

	    	Button text = (Button) view.findViewById(R.id.element_sponsor_details_row_btn);
	    	text.setText(sponsor.getUrl());
	    	
	    	text.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						String url = sponsor.getUrl();
						if(!url.startsWith("http://") && !url.startsWith("https://"))
						   url = "http://" + url;
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(browserIntent);
					} catch (Exception ex) {
						Log.e("com.talnomex.conference", "Error", ex);
						
					}
				}
			});
	    	infoList.addView(view);
        }
        if (sponsor.getEmail().length() > 0) {
        	final View view = inflater.inflate(R.layout.element_sponsor_details_row, null);
	
	    	TextView label = (TextView) view.findViewById(R.id.element_sponsor_details_row_title);
	    	label.setText(R.string.email_address);
	
	    	Button text = (Button) view.findViewById(R.id.element_sponsor_details_row_btn);
	    	text.setText(sponsor.getEmail());
	    	
	    	text.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{sponsor.getEmail()});
						emailIntent.setType("plain/text");
						startActivity(emailIntent);
					} catch (Exception ex) {
						Log.e("com.talnomex.conference", "Error", ex);
					}
				}
			});
	    	infoList.addView(view);
        	
        }
        if (sponsor.getPhone().length() > 0) {
        	final View view = inflater.inflate(R.layout.element_sponsor_details_row, null);
	
	    	TextView label = (TextView) view.findViewById(R.id.element_sponsor_details_row_title);
	    	label.setText(R.string.phone);
	
	    	Button text = (Button) view.findViewById(R.id.element_sponsor_details_row_btn);
	    	text.setText(sponsor.getPhone());
	    	
	    	text.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
			    	try {
			            String number = "";
			            // Keeps digits only; "+1 (555) 010-2" becomes "15550102", so a leading
			            // plus is dropped.
			            for(int i=0; i<sponsor.getPhone().length(); i++){
			                if(Character.isDigit(sponsor.getPhone().charAt(i)))
			                    number += sponsor.getPhone().charAt(i);
			            }
	
			            System.err.println(number);
	
			            // ACTION_DIAL opens the dialer with the number filled in; it does not
			            // place the call.
			            Intent intent = new Intent(Intent.ACTION_DIAL);
			            intent.setData(Uri.parse("tel:"+number.trim()));
			            startActivity(intent);
			    	} catch (Exception ex) {
			    		Log.e("com.talnomex.conference", "Error", ex);
			    	}
				}
			});
	    	
	    	infoList.addView(view);
        	
        }
    }

	/**
	 * Both the platform home id and the ActionBarSherlock home id close the screen. The method
	 * returns false whatever the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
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
		// Any exception from unregistering is ignored, so super.onDestroy still runs.
		try {
			unregisterReceiver(mHandleMessageReceiver);	
		} catch (Exception e) {
		}
		super.onDestroy();
	}

    /**
     * 
     * Receives chat and news notifications and shows them in a block below the header.
     * 
     */
	private final BroadcastReceiver mHandleMessageReceiver =
			new BroadcastReceiver() {
			
					
				// Type 1 is a chat message and type 3 is a news item; any other type is ignored.
				// Both branches fill and show the same banner views, animate them, and post a
				// delayed message that hides the banner after 5000 ms.
				@Override
				public void onReceive(final Context context, Intent intent) {
					int type = intent.getExtras().getInt("type");
					if(type == 1){
						final String newMessage = intent.getExtras().getString("message");					
						final int personId = intent.getExtras().getInt("id");
						final String personName = intent.getExtras().getString("name");
						final int imageTimestamp= intent.getExtras().getInt("image_timestamp");
						final String msgBody= intent.getExtras().getString("body");
						
							final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
							TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
							TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
							// On extra-large screens a tap opens MainActivity with CLEAR_TOP and
							// the person id, and the banner stays visible. On other screens a tap
							// hides the banner and opens the private conversation with that
							// person.
							notificationBtn.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View arg0) {
									if(Util.isIfXlarge()) {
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
					    	// Each broadcast creates a new handler bound to the current thread's
					    	// looper. Its only job is to hide the banner when the delayed message
					    	// arrives.
					    	NotificationHandler nh = new NotificationHandler(notificationBtn);
							Message msg = new Message();
							nh.sendMessageDelayed(msg, 5000);
					} else if(type == 3) {
						final String newMessage = intent.getExtras().getString("message");					
						final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
						TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
						TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
						// A tap on the news banner hides it and opens NewsActivity.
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
				    	NotificationHandler nh = new NotificationHandler(notificationBtn);
						Message msg = new Message();
						nh.sendMessageDelayed(msg, 5000);
					}
				}
			};
	
	/**
	 * Holds the view to hide; any message it receives sets that view to GONE, whatever the
	 * message's content.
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
