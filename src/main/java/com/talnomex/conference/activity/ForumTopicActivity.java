/*
 * Shows one forum topic's messages and lets the user post to it, or start a new topic when the
 * topic id is 0. onCreate reads the launch extras, builds the local "me" author and calls initGui,
 * which wires the views and requests the first page. Older pages are fetched in batches of limit
 * when the scroll view reaches the top, using lastMessageId as the older_than cursor.
 * WebServiceCallback merges each response into the shared messages list and inserts rows at the
 * top (older) or bottom (newer), while the loading flag keeps fetches from overlapping. Posts go
 * through sendData and WebServiceCallbackSend, and a broadcast receiver either shows a five-second
 * banner or refreshes the newest messages.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.model.ForumMessage;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;
import com.talnomex.util.ObservableScrollView;
import com.talnomex.util.ScrollViewListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ForumTopicActivity extends SherlockActivity implements ScrollViewListener{
	
	EditText messageText;
	ImageButton send;
	EditText newTopicEditText;
	TextView newTopicText;
	ViewGroup customMessages;
	ObservableScrollView messageScroll;
	
	LayoutInflater inflater;
	
	int topicId;
	String topicName;
	
	boolean chatEnabledWith;
	
	/**
	 * Page size sent as the limit parameter; an older-page response with fewer rows than this ends
	 * paging by clearing isScrollable.
	 */
	final int limit = 10;
	
	int topicImageTimestamp = 0;
	
	List<ForumMessage> messages = new ArrayList<ForumMessage>();
	/**
	 * Set when rows are inserted at the top; the global layout listener then shifts the scroll
	 * position and resets it.
	 */
	boolean scrollMessages = false;
	boolean setScrollHeight = false;
	
	/**
	 * Guards against overlapping fetches: set before a GET is sent and cleared only in
	 * WebServiceCallback, or at once when paging is disabled.
	 */
	private boolean loading;
	
	private ProgressDialog progressDialog;
	
	/**
	 * Id used as the older_than cursor; -1 means no older page has arrived yet, which makes
	 * loadData show a progress dialog and the callback scroll to the bottom.
	 */
	int lastMessageId=-1;
	int firstMessageId=-1;
	/**
	 * Content height recorded at the previous prepend; 0 means no height has been recorded yet.
	 */
	int lastScrollHeight=0;
	
	/**
	 * When true the keyboard is hidden on open; when false the message field takes focus and the
	 * keyboard is forced up.
	 */
	boolean fromList = true;
	
	/**
	 * 1 means the screen was opened from a notification, so leaving it starts MainActivity; -1
	 * when the extra is absent.
	 */
	int fromNotification;
	
	 public int offset = 0;
	
	 private Resources res;
	
	 private Bitmap placeholder;

	 /**
	  * Cleared once the history is exhausted or when the offline cache is read; loadData then only
	  * resets loading.
	  */
	 boolean isScrollable = true;

	/**
	 * Stored user id, compared with each author id so the user's own messages are labelled from
	 * me.
	 */
	int userId =-1;

	 /**
	  * Author used for the user's own rows, both for fetched messages and for locally appended
	  * sent ones.
	  */
	 Person me;

	 int userImageTimestamp = 0;

	private LinearLayout noDataLL;
		
	private View noDataImg;
	
	private TextView noDataText;
	
	
	/**
	 * Must run before showNoData or hideNoData, which dereference these views; onCreate calls it
	 * before initGui for that reason.
	 */
	private void initNoData() {
		this.noDataLL = (LinearLayout) findViewById(R.id.no_data_ll);
		this.noDataImg = (View) findViewById(R.id.no_data_img);
		this.noDataText = (TextView) findViewById(R.id.no_data_text);
	}
	
	public void showNoData(String text, boolean showImg){
		this.noDataLL.setVisibility(View.VISIBLE);
		this.noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		this.noDataText.setText(text);
	}
	
	public void hideNoData(){
		this.noDataLL.setVisibility(View.GONE);
	}
	
	 /**
	  * Also called from onCreate with the launch intent; it only updates fields and does not
	  * reload messages, and clears the stored MSG_EXCLAMATION counter whenever extras are present.
	  */
	 @Override
		public void onNewIntent(Intent intent) {

			Bundle extras = intent.getExtras();
			if (extras != null) {
				PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
				topicName = extras.getString("name");
				topicId = extras.getInt("id", -1);
				topicImageTimestamp = extras.getInt("image_timestamp", 0);
				fromNotification = extras.getInt("NOTIFICATION",-1);

			}
		}
	
	/**
	 * Tracks whether the loading row currently sits at index 0 of customMessages.
	 */
	boolean footerAdded = false;
	
	/**
	 * Inserts the loading row at index 0 so it shows above the oldest message; the flag makes
	 * repeated calls add only one row.
	 */
	private void addLoadingFooter(){
		if (!footerAdded){
			View view = LayoutInflater.from(this).inflate(R.layout.load_more_footer, null);
			System.err.println("addloadingfooter");
			view.setVisibility(View.VISIBLE);
			customMessages.addView(view, 0);
			footerAdded=true;
		}
	}
	
	/**
	 * Removes whatever is at index 0, relying on the footer still being there; the callbacks call
	 * this before inserting new rows at index 0.
	 */
	private void removeLoadingFooter(){
		if (footerAdded){
			if (customMessages.getChildCount()>0){
				customMessages.removeViewAt(0);
				footerAdded=false;
			}
		}
	}
	
	/**
	 * Requests the next older page. For example, with topicId 7 and lastMessageId 42 the URL is
	 * FORUM_SERVICE + "7/?limit=10&older_than=42"; on the first load the cursor is omitted and a
	 * progress dialog is shown instead.
	 */
	public void loadData(){
		if (!loading){
			loading = true;
			if (isScrollable){
				addLoadingFooter();
				String url = NetworkUtils.FORUM_SERVICE + topicId + "/?limit=" + limit;
				if (lastMessageId>=0)
					url += "&older_than=" + lastMessageId;
				else{
					progressDialog = new ProgressDialog(this);
					progressDialog.show();
					progressDialog.setMessage(getString(R.string.getting_messages_));
				}
				// The callback clears loading and removes the footer on both success and error.
				WebServiceClient.doGet(url, new WebServiceCallback(url));
			}
			else
				loading=false;
		}
	}
	
	
	

	/**
	 * Fetches the latest page without a cursor; the callback, flagged isNew, keeps only the
	 * messages after the last one shown and appends them at the bottom.
	 */
	public void loadNewerData(){
		if (!loading){
			loading = true;
			String url = NetworkUtils.FORUM_SERVICE + topicId + "/?limit=" + limit;
			WebServiceClient.doGet(url, new WebServiceCallback(url, true));
		}
	}
	
	
	/**
	 * Posts the typed text with thread_id; an empty message only shows a toast and sends nothing.
	 */
	public void sendData(){
		if(messageText.getText().toString().length()>0){
				String url = NetworkUtils.FORUM_SERVICE;
				Map<String,String> params = new HashMap<String,String>();
				params.put("message", messageText.getText().toString());
				params.put("thread_id", topicId +"");
		
				
					
					// Topic id 0 creates a new topic, so a non-empty title is required and added
					// as the title parameter.
					if (topicId == 0){
						if (newTopicEditText.getText().toString().length() > 0){
							progressDialog = new ProgressDialog(this);
							progressDialog.show();
							progressDialog.setMessage(getString(R.string.sending_message_));
							params.put("title", newTopicEditText.getText().toString());
							WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url));
						}else{
							Toast.makeText(this, getString(R.string.type_in_title), Toast.LENGTH_SHORT).show(); 
						}
					}
					else{
						progressDialog = new ProgressDialog(this);
						progressDialog.show();
						progressDialog.setMessage(getString(R.string.sending_message_));
						WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url));
					}
		}
		else {
			Toast.makeText(this, getString(R.string.type_in_msg), Toast.LENGTH_SHORT).show(); 
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Clears the stored MSG_EXCLAMATION counter each time the screen comes to the front.
		PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        /** Called when the activity is first created. */
		if (Util.isIfXlarge()) {
			setTheme(R.style.CustomHoloDialog);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setTheme(ActionBarUtil.THEME);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// The theme and window feature are set before super.onCreate and setContentView so the
		// window is built with them.
		ActionBarUtil.setTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.private_messages);
        
        topicName = getIntent().getStringExtra("name");
        topicId = getIntent().getIntExtra("id", -1);
        fromList = getIntent().getBooleanExtra("from_list", true);
        chatEnabledWith = getIntent().getBooleanExtra("enabled", true);
        fromNotification = getIntent().getIntExtra("NOTIFICATION",-1);
        if(!Util.isIfXlarge()){
        	getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
        	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        	ActionBarUtil.initActionBar(getSupportActionBar());
        	getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
			getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
        }else{
        	
        	// Large screens have no action bar here, so the layout's own exit button and title
        	// view stand in for it when present.
        	ImageButton exit = (ImageButton) findViewById(R.id.exit);
        	if(exit != null){
        		exit.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ForumTopicActivity.this.finish();
						
					}
				});
        	}
        	TextView name = (TextView) findViewById(R.id.textView_name);
        	if(name != null){
        		name.setText(topicName);
        	}
        }
        userImageTimestamp = PreferencesUtil.getInt("USER_IMAGE_TIMESTAMP");
		// Re-reads the launch extras through onNewIntent, which also clears the MSG_EXCLAMATION
		// counter.
		onNewIntent(getIntent());
		
		
		if(!Util.isIfXlarge())getSupportActionBar().setTitle(topicName);
		
		res = getResources();
		// Rounded placeholder shown in every avatar until the real image loads.
		placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(res, R.drawable.user_picture_placeholder));
		userId = PreferencesUtil.getInt("USER_ID");
		me = new Person(userId, getString(R.string.me), "", "", "", "", 0, "", "",userImageTimestamp);
		// Runs before initGui, because initGui can call showNoData for a new topic.
		initNoData();
		initGui();
		Util.registerMessageReceiver(this, mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));

		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Private conversation view");
        
    }
	
	// ##################### FLURRY ANALYTCIS #########################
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
	// #################################################################
	
	private void initGui(){
		// Binds the views that the callbacks and sendData use; they must be set before any request
		// is sent.
		messageText = (EditText) findViewById(R.id.private_conversation_edit_text);
		send = (ImageButton) findViewById(R.id.private_conversation_send_btn);
		newTopicEditText = (EditText) findViewById(R.id.private_conversation_title_edit_text);
		newTopicText = (TextView) findViewById(R.id.private_conversation_title_text);
		customMessages = (ViewGroup) findViewById(R.id.private_conversation_message_list);
	
		messageScroll = (ObservableScrollView) findViewById(R.id.private_conversation_scroll);
	
		messageScroll.setScrollViewListener(this);
		RelativeLayout msgLayout = (RelativeLayout) findViewById(R.id.private_conversation_text);
		if (!chatEnabledWith)
			msgLayout.setVisibility(View.GONE);
		
		// After a page is prepended, the content grows and the viewport would jump to older text.
		// The listener scrolls to newHeight minus oldHeight minus 48dp, so the row that was at the
		// top stays in view: with heights 2000 then 3200 and density 2, it scrolls to 3200 - 2000
		// - 96 = 1104. The first time, the old height is 0, so it only records the height.
		final ViewTreeObserver vto = messageScroll.getChildAt(0).getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int height = messageScroll.getChildAt(0).getMeasuredHeight(); 
				if (scrollMessages){
					if (lastScrollHeight>0){
						 int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
						System.err.println("scrollmessages scroll to " + (height-lastScrollHeight-px));
						messageScroll.scrollTo(0, height-lastScrollHeight-px);
					}
					lastScrollHeight = height;
					scrollMessages=false;
				}
				if (setScrollHeight){
					lastScrollHeight=height;
					setScrollHeight=false;
				}
				
	        }
		});
		
		
		send.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendData();
			}
		});
		
		inflater = LayoutInflater.from(this);

		if (fromList){
			getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(messageText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		else{
			messageText.requestFocus();
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(messageText, InputMethodManager.SHOW_FORCED);
		}
		System.err.println("load data initgui");
		// Any id that is not positive, including the -1 default, is treated as a new topic: there
		// is nothing to load, so the title field and hint are shown.
		if(topicId>0)loadData();
		else {
			showNoData(getString(R.string.new_topic), false);
			newTopicEditText.setVisibility(View.VISIBLE);
			newTopicText.setVisibility(View.VISIBLE);
		}
	}
	

	@Override
	protected void onPause() {
		// Hides the keyboard before the screen loses focus.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(messageText.getWindowToken(), 0);
		super.onPause();
	}
	
	/**
	 * When opened from a notification, brings MainActivity to the top with CLEAR_TOP and
	 * SINGLE_TOP so there is a screen to return to, then finishes.
	 */
	private void runHomeOrFinish(){
		if (fromNotification==1){
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); 
			startActivity(intent);
		}
		finish();
	}
	@Override
	public void onBackPressed() {
		runHomeOrFinish();
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Both the platform and the ActionBarSherlock home ids lead to runHomeOrFinish; the method
		// always returns false.
		switch (item.getItemId()) {
		case android.R.id.home:
			runHomeOrFinish();
			break;
		case R.id.abs__home:
			runHomeOrFinish();
			break;
		}
		return false;
	}
	
	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
		// Loads only when y crosses from 10 or more to below 10, so repeated events near the top
		// do not re-trigger: y 4 with oldy 15 loads, y 3 with oldy 5 does not.
		System.err.println("y:" + y + " oldy:" + oldy);
		// Load older messages when the list is scrolled back to the top
		if (y < 10 && oldy >= 10 && !loading){
			System.err.println("load data onscrollchanged");
			loadData();
		}
	}
	
	 /**
	  * Hides the given view on any message it receives; each banner schedules one with a 5000 ms
	  * delay.
	  */
	 public class NotificationHandler extends Handler {
			View v;
			public NotificationHandler(View v ) {
				this.v = v;
			}
			@Override
			public void handleMessage(Message msg) {
				v.setVisibility(View.GONE);
			}
		}
	 /**
	  * Dispatches on the type extra: 1 is a chat message, 3 is news, 4 is an appointment with an
	  * invId, and 5 or 6 open the calendar. Each of these types shows the shared banner with an
	  * animation and hides it after five seconds.
	  */
	 private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				System.err.println("mhandlemessagereceiver");
				int type = intent.getExtras().getInt("type");
				if (type == 1) {
					
					String newMessage = intent.getExtras().getString("message");
					final int personId = intent.getExtras().getInt("id");
					final String personName = intent.getExtras().getString("name");
					final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
					//If we are in the Contact activity with this person don't show push notification
					if(personId != topicId){
						
					String msgBody = intent.getExtras().getString("body");
					final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
					TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
					TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
					notificationBtn.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							 // Large screens pass the id and type to MainActivity; other screens
							 // open the conversation directly and hide the banner first.
							 if (Util.isIfXlarge()){
								 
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
					new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);															
																										
					}
					else{
					
						PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
						loadNewerData();
						
					}
				
			}else 
				if (type == 3) {
					
					String msgBody = intent.getExtras().getString("message");
					TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
					TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
									
					final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);	
					notificationBtn.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								
								Intent notificationIntent = new Intent(context, NewsActivity.class);
								notificationBtn.setVisibility(View.GONE);
								startActivity(notificationIntent);
								
							}
						});
				    notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
					notifBody.setText(msgBody);					
					notificationBtn.setVisibility(View.VISIBLE);
					notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
					new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);					
					
				
				}else 
				if (type == 4) {
					
					String msgBody = intent.getExtras().getString("message");
					TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
					TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
									
					final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);	
					notificationBtn.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								
								Intent intentAppointment = new Intent(context,
										CalendarAppointmentDetailsActivity.class);
								// Reads invId from the broadcast intent captured by this listener,
								// not from the click.
								intentAppointment.putExtra("appointment_id",
										intent.getExtras().getInt("invId"));
								intentAppointment
								.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intentAppointment);
								
							}
						});
					notifTitle.setText(context.getResources().getString(R.string.appointment));
					notifBody.setText(msgBody);					
					notificationBtn.setVisibility(View.VISIBLE);
					notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
					new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);					
					
				
				}else if (type == 5 || type == 6) {
					
					String msgBody = intent.getExtras().getString("message");
					TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
					TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
									
					final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);	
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
				   	
				   	notifTitle.setText(context.getResources().getString(R.string.appointment));
				   	notifBody.setText(msgBody);					
					notificationBtn.setVisibility(View.VISIBLE);
					notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
					new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);					
					
				
					
				}
								

			}
		};
	

	/**
	 * Handles GET responses for forum pages. isNew separates a newest-page refresh from an
	 * older-page fetch, and url is kept for the retry and to tell the parser whether the request
	 * carried a cursor.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		
		ByteArrayInputStream stream = null;
		String url;
		boolean isNew = false;
		
		public WebServiceCallback(String url){
			
			this.url = url;
			
		}
		public WebServiceCallback(String url, boolean isNew){
			
			this.url = url;
			this.isNew = isNew;
			
		    
		}

		@Override
		public void onResponseReceived( byte[] response ) {
			// Dismisses the dialog from the last loadData or sendData, since loadNewerData creates
			// none.
			progressDialog.dismiss();
			JSonParser parser = new JSonParser();
			// The second argument is true only for requests without older_than, meaning the first
			// page and newest-page refreshes.
			List<ForumMessage> respMessages = parser.getForumMessages(response, !url.contains("older_than"));
			if (respMessages!=null){
				List<ForumMessage> newMessages = new ArrayList<ForumMessage>();
				// Walks the response from its end back to the last shown id, inserting each row at
				// index 0 to keep order. If the page lists 48, 49, 50, 51, 52 and 50 is shown
				// last, it collects 52 and 51, stops, and yields [51, 52]; with no match, the
				// whole page counts as new.
				if (isNew){
					List<ForumMessage> onlyNewMsg = new ArrayList<ForumMessage>();
					// with no message shown yet, the whole page is new
					ForumMessage last = messages.isEmpty() ? null : messages.get(messages.size()-1);
					if (last != null) System.err.println("last message: "+last.getMessage());
					for (int i = respMessages.size()-1; i >=0; i--){
						ForumMessage msg = respMessages.get(i);
						System.err.println(msg.getMessage());
						if (last != null && msg.getId()==last.getId()){
							break;
						}
						onlyNewMsg.add(0, msg);
					}
					newMessages.addAll(messages);
					newMessages.addAll(onlyNewMsg);
					respMessages = onlyNewMsg;
					System.err.println("respmessages: "+onlyNewMsg.size());
				}
				else{
					// An older page goes in front of the messages already held.
					newMessages.addAll(respMessages);
					newMessages.addAll(messages);
				}
				messages = newMessages;
				if (messages.size()>0){
					hideNoData();
				}
				else{
					showNoData(getResources().getString(R.string.no_messages), false);
				}		
				// Insertion index for older rows, so the page keeps its order above the existing
				// ones: first row at 0, second at 1, and so on.
				int iterator = 0;
				// Removed before the loop so index 0 no longer holds the footer when rows are
				// inserted there.
				removeLoadingFooter();
				for (ForumMessage message : respMessages) {
					System.err.println("added to view: " + message.getMessage());
					View view = new View(ForumTopicActivity.this);
					int px;
					view = inflater.inflate(R.layout.element_forum_topic_message_row, null);
					ImageView img = (ImageView) view.findViewById(R.id.element_private_message_avatar);
					TextView date = (TextView) view.findViewById(R.id.element_private_message_time);
					TextView text = (TextView) view.findViewById(R.id.element_private_message_text);
					TextView author = (TextView) view.findViewById(R.id.element_private_message_author);
					if (message.getAuthor().getId()!= userId){
						author.setText(message.getAuthor().getFirstName() + " " + message.getAuthor().getLastName());
					}
					else{
						author.setText(me.getFirstName() + " " + me.getLastName());
					}
					
					 px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
					String url = Customization.STATIC_USER + message.getAuthor().getId()+ "/" + px + "x" + px + ".jpg";
					
					ImageManager.getInstance().getImage(img, url, message.getAuthor().getImageTimestamp(), placeholder, true);
					date.setText(Calculation.changeSecondsToDate((int) message.getSecondsAgo(),ForumTopicActivity.this));
					text.setText(Html.fromHtml(message.getMessage()));
					
					// New rows go to the bottom, and the scroll runs after layout through post so
					// it reaches the real end.
					if (isNew){
						customMessages.addView(view,customMessages.getChildCount());
						messageScroll.post(new Runnable() {
							@Override
							public void run() {
								messageScroll.fullScroll(View.FOCUS_DOWN);
								
							}
						});
						
					}
					else{
						// Tells the layout listener to keep the viewport steady once this prepend
						// is measured.
						scrollMessages = true;
						customMessages.addView(view, iterator);
					}
					iterator ++;
				}
				if (!isNew){
					// A short older page means no earlier messages remain, so later scrolls to the
					// top do nothing.
					if (respMessages.size()<limit){
						isScrollable=false;
						
					}
				}
				// On the first page, jumps to the bottom so the newest messages are visible.
				if (lastMessageId<0){
					messageScroll.post(new Runnable() {
						@Override
						public void run() {
							messageScroll.fullScroll(View.FOCUS_DOWN);
							
						}
					});
				}
				// The first message of an older page, the one now at the top, becomes the next
				// older_than cursor.
				if (!isNew){
					if (respMessages.size()>0)
						lastMessageId = respMessages.get(0).getId();
				}
			}
			else{
				removeLoadingFooter();
			}
			// Reset on both the parsed and unparsed paths so later scrolls and pushes can fetch
			// again.
			loading=false;
			System.err.println("loading false");
		}

		@Override
		public void onError(Exception exception) {
			loading=false;
			removeLoadingFooter();
			progressDialog.dismiss();
			// The error dialog only appears when nothing is shown and no cache could be read;
			// readOfflineState disables paging even when it returns false.
			if(messages.isEmpty() && !readOfflineState()){
			showNoData(getResources().getString(R.string.no_messages), false);
			if (exception instanceof Exception){
				final WarningDialog errorDialog = new WarningDialog(ForumTopicActivity.this, "Error", true, true);
				errorDialog.show();
				errorDialog.setTitle(getString(R.string.error));
				errorDialog.setInfoText(getString(R.string.internet_connection_error));
				errorDialog.setOkButtonText(getString(R.string.reload));
				errorDialog.setCancelButtonText(getString(R.string.cancel));
				errorDialog.setOkButtonOnClickListener(new OnClickListener() {			
					@Override
					public void onClick(View v) {
						if (!loading){
							loading = true;
							progressDialog.show();
							// The retry reuses the same URL and isNew flag, so a failed older page
							// or refresh is repeated as it was.
							WebServiceClient.doGet(url, new WebServiceCallback(url, isNew));
							errorDialog.dismiss();
						}
					}
				});
			}}
		}
	}
	
	/**
	 * Handles the POST of a new message; url is kept so the error dialog can resend.
	 */
	private class WebServiceCallbackSend implements WebServiceClient.IWebserviceCallback {
		
		ByteArrayInputStream stream = null;
		String url;
		

		
		public WebServiceCallbackSend(String url){
			
			this.url = url;
		}

		@Override
		public void onResponseReceived( byte[] response ) {
			JSonParser parser = new JSonParser();
			progressDialog.dismiss();
			// If the response is not valid, nothing is appended and the typed text stays in the
			// field.
			if (parser.isValid(response)){
				// For a new topic, the server's topic id replaces 0, so later sends and refreshes
				// go to the created thread.
				if (topicId == 0){
					hideNoData();
					newTopicEditText.setVisibility(View.GONE);
					newTopicText.setVisibility(View.GONE);
					topicId = parser.getSentTopicId(response);
				}
				int id = parser.getSentMessageId(response);
			
				View view = new View(ForumTopicActivity.this);
				int px;
				view = inflater.inflate(R.layout.element_forum_topic_message_row, null);
				ImageView img = (ImageView) view.findViewById(R.id.element_private_message_avatar);
				TextView date = (TextView) view.findViewById(R.id.element_private_message_time);
				TextView text = (TextView) view.findViewById(R.id.element_private_message_text);
				TextView author = (TextView) view.findViewById(R.id.element_private_message_author);
				author.setText(me.getFirstName() + " " + me.getLastName());
				
				 px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
				 
				
				 String url = Customization.STATIC_USER + userId + "/" + px + "x" + px + ".jpg";
					
				 ImageManager.getInstance().getImage(img, url, userImageTimestamp,
							placeholder, true);
				
				date.setText(Calculation.changeSecondsToDate(0,ForumTopicActivity.this));
				// The row text is read from the field when the response arrives, before it is
				// cleared below, so it shows what the field holds then.
				text.setText(Html.fromHtml(messageText.getText().toString()));
				ForumMessage message = new ForumMessage();
				message.setId(id);
				message.setMessage(messageText.getText().toString());
				message.setAuthor(me);
				message.setSecondsAgo(0);
				// Appended with the server id so a later newest-page refresh can find it as the
				// last shown message and skip it.
				messages.add(message);
				if (messages.size()>0){
					hideNoData();
				}
				else{
					showNoData(getResources().getString(R.string.no_messages), false);
				}		
				customMessages.addView(view);
				messageText.setText("");
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(messageText.getWindowToken(), 0);
				
				messageScroll.post(new Runnable() {
					@Override
					public void run() {
						messageScroll.fullScroll(View.FOCUS_DOWN);
						
					}
				});
			}
			
			
		}

		@Override
		public void onError(Exception exception) {
			
			// The retry rebuilds the parameters from the current fields, adding the title only
			// while topicId is still 0.
			if (exception instanceof Exception){
				progressDialog.dismiss();
				final WarningDialog errorDialog = new WarningDialog(ForumTopicActivity.this, "Error", true, true);
				errorDialog.show();
				errorDialog.setTitle(getString(R.string.error));
				errorDialog.setInfoText(getString(R.string.internet_connection_error));
				errorDialog.setOkButtonText(getString(R.string.reload));
				errorDialog.setCancelButtonText(getString(R.string.cancel));
				errorDialog.setOkButtonOnClickListener(new OnClickListener() {			
					@Override
					public void onClick(View v) {
				            progressDialog.show();
				            Map<String,String> params = new HashMap<String,String>();
							params.put("message", messageText.getText().toString());
							params.put("thread_id", topicId +"");
							if (topicId==0)
								params.put("title", newTopicEditText.getText().toString());
							WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url));
							errorDialog.dismiss();
					}
				});
			}
		}
		
	}
	/**
	 * Fills the list from a cached JSON file named after the topic, for example
	 * forummessages7.json for topic 7, and returns true only if the file exists and parses. Paging
	 * is turned off first, whatever the result.
	 */
	private boolean readOfflineState() {
		isScrollable=false;
		 String filename = SDCardUtil.getContentDir(App.getContext()) + "/forummessages" + topicId + ".json";
		  File file = new File(filename);
		  
		  if(file.exists()) {
			  
			  
			  FileInputStream fis;
			try {
				
				fis = new FileInputStream (file);
			
			
		  ByteArrayOutputStream bos = new ByteArrayOutputStream();
	   		  // Copies the file in 1024-byte chunks; an IOException stops the copy, and the bytes
	   		  // read so far still go to the parser.
	   		  byte[] buf = new byte[1024];
	   		  try {
	   		    for (int readNum; (readNum = fis.read(buf)) != -1;) {
	   		        bos.write(buf, 0, readNum);
	   		        System.out.println("read " + readNum + " bytes,");
	   		    }
	   		  } catch (IOException ex) {
	   			  
	   		  }
	   		  byte[] bytes = bos.toByteArray();

				JSonParser parser = new JSonParser();
				List<ForumMessage> respMessages = parser.getForumMessages(bytes, false);
				if (respMessages == null)
					return false;
				messages=respMessages;
				if (messages.size() > 0) {
					hideNoData();
				} else {
					showNoData(getResources().getString(R.string.no_messages),
							false);
				}
			int iterator = 0;
			// Cached rows are inserted at 0, 1, 2 and so on, keeping file order above any rows
			// already shown.
			for (ForumMessage message : respMessages) {
				View view = new View(ForumTopicActivity.this);
				int px;
				view = inflater.inflate(
						R.layout.element_forum_topic_message_row, null);
				ImageView img = (ImageView) view
						.findViewById(R.id.element_private_message_avatar);
				TextView date = (TextView) view
						.findViewById(R.id.element_private_message_time);
				TextView text = (TextView) view
						.findViewById(R.id.element_private_message_text);
				TextView author = (TextView) view
						.findViewById(R.id.element_private_message_author);
				if (message.getAuthor().getId() != userId) {
					author.setText(message.getAuthor().getFirstName() + " "
							+ message.getAuthor().getLastName());
				} else {
					author.setText(me.getFirstName() + " " + me.getLastName());
				}

				
				px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
				String url = Customization.STATIC_USER + message.getAuthor().getId()+ "/" + px + "x" + px + ".jpg";
				ImageManager.getInstance().getImage(img, url, message.getAuthor().getImageTimestamp(), placeholder, true);
				date.setText(Calculation.changeSecondsToDate(
						(int) message.getSecondsAgo(), ForumTopicActivity.this));
				text.setText(Html.fromHtml(message.getMessage()));

				scrollMessages = true;
				customMessages.addView(view, iterator);
				iterator++;
			}
			return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
		  }
		return false;
	}
	
	@Override
	protected void onDestroy() {
		try {
		// Wrapped because unregisterReceiver throws when the receiver is not registered, and
		// onDestroy should still reach super.
		unregisterReceiver(mHandleMessageReceiver);
		}catch(Exception e) {
			// Ignored; only prevents a crash when the receiver is not registered
		}
		
		super.onDestroy();
	}
}
