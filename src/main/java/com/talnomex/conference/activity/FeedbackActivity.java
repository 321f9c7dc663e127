/*
 * Shows a feedback menu for one category whose three buttons lead to QuestionsActivity (type 1 or
 * 2) or to RatesActivity with the category id. onCreate leaves the buttons unclickable, shows a
 * progress dialog and calls loadData. WebServiceCallback unlocks the buttons when the reply
 * parses; otherwise onError tries readOfflineState and offers a reload dialog only when that
 * returns false. A broadcast receiver shows a notification banner for message types 1, 3, 4, 5 and
 * 6, each hidden five seconds later by a NotificationHandler.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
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
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.StringManager;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.model.Feedback;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FeedbackActivity extends SherlockActivity {
	
	Button overall;
	Button ratepanels;
	Button additional;
	/**
	 * Category whose feedback is loaded, from the "categoryId" extra (0 if missing). It also names
	 * the cache file and is passed on to RatesActivity.
	 */
	int categoryId;
	
	private ProgressDialog progressDialog;
	/**
	 * Set when a request starts and cleared in onError; the reload button checks it so only one
	 * request runs at a time.
	 */
	private boolean loading = false;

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

		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Read before the layout is built because loadData and the rate button both depend on it.
		categoryId = getIntent().getIntExtra("categoryId", 0);
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));

		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
	
		// The "name" extra is parsed as HTML, so tags and entities in it render as styled text in
		// the title.
		getSupportActionBar().setTitle(Html.fromHtml(getIntent().getStringExtra("name")));
		
		Util.registerMessageReceiver(this, mHandleMessageReceiver, new IntentFilter(
				"com.talnomex.conference.DISPLAY_MESSAGE"));
		
		overall = (Button) findViewById(R.id.feedback_overall);
		ratepanels = (Button) findViewById(R.id.feedback_rate);
		// Label text is looked up by key through StringManager rather than from the layout.
		ratepanels.setText(StringManager.getString(this, "rate_panels_sessions"));
		additional = (Button) findViewById(R.id.feedback_additional);
		overall.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(FeedbackActivity.this, QuestionsActivity.class);
				// Type 1 marks the overall button; the additional button opens the same activity
				// with type 2.
				intent.putExtra("type", 1);
				startActivity(intent);
				
			}
		});
		
		ratepanels.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(FeedbackActivity.this, RatesActivity.class);
				intent.putExtra("categoryId", categoryId);
				startActivity(intent);
				
			}
		});
		
		
		additional.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(FeedbackActivity.this, QuestionsActivity.class);
				intent.putExtra("type", 2);
				startActivity(intent);
				
			}
		});
		
		// buttons stay disabled until the feedback data has been loaded
		overall.setClickable(false);
		additional.setClickable(false);
		ratepanels.setClickable(false);
		
		// The dialog is shown before loadData so it covers the whole request; onResponseReceived
		// or onError dismisses it.
		progressDialog = new ProgressDialog(FeedbackActivity.this);
		progressDialog.show();
		progressDialog
				.setMessage("Getting data...");

		
		loadData();
	}
	
	@Override
    public void onResume() {
        super.onResume();
      
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

	}
	
	private void loadData() {
		
		// For example, categoryId 7 requests FEEDBACK_SERVICE + "/7".
		String url = NetworkUtils.FEEDBACK_SERVICE + "/" + categoryId;//GET
		loading = true;

		// The callback keeps the URL so a reload from the error dialog repeats exactly the same
		// request.
		WebServiceClient
				.doGet(url,
						new WebServiceCallback(url));
	}
	
	private class WebServiceCallback implements
			WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;

		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {

				// The buttons unlock and the dialog closes only when the body parses to a non-null
				// Feedback, which the parser keeps in App; otherwise it goes as an error.
				JSonParser parser = new JSonParser();
				Feedback feedback = parser
						.getFeedback(response);
				
				
				// A reply that parses to null is passed to onError, so it goes through the same
				// offline fallback as a network failure.
				if (feedback != null) {
					
					overall.setClickable(true);
					additional.setClickable(true);
					ratepanels.setClickable(true);
					progressDialog.dismiss();
					

				} else onError(new Exception("invalid reply"));

		}

		@Override
		public void onError(Exception exception) {

			// Clearing the flag first lets the reload button start a new request.
			loading = false;
			progressDialog.dismiss();

			// When the cached file can be read, no error dialog appears; the buttons are unlocked
			// there only if the cached JSON parses.
			if (!readOfflineState(categoryId, overall, additional, ratepanels)) {
				if (exception instanceof Exception) {

					progressDialog.dismiss();
				
					// The dialog is shown first, then its title, text and button labels are filled
					// in.
					final WarningDialog dialog = new WarningDialog(FeedbackActivity.this,
							"Error", true, true);
					dialog.show();
					dialog.setTitle(getString(R.string.error));
					dialog.setInfoText(getString(R.string.internet_connection_error));
					dialog.setOkButtonText(getString(R.string.reload));
					dialog.setCancelButtonText(getString(R.string.cancel));
					// Reload acts only when no request is in flight: it re-shows the progress
					// dialog, sends the same URL with a fresh callback and closes this dialog.
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (!loading) {
								loading = true;
								progressDialog.show();
								WebServiceClient
										.doGet(url,
												new WebServiceCallback(url));
								dialog.dismiss();
							}
						}
					});

				}
			}

		}

	}

	// falls back to the cached feedback file of the category in the content directory; the
	// xlarge feedback pane falls back to it too
	static boolean readOfflineState(int categoryId, Button overall, Button additional, Button ratepanels) {

		// For category 7 the path is the content directory plus "/feedback7.json".
		String filename = SDCardUtil.getContentDir(App.getContext())
				+ "/feedback" + categoryId + ".json";
		File file = new File(filename);

		if (file.exists()) {
			try {
				FileInputStream fis = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				try {
					// Reads 1024-byte chunks until read returns -1. An IOException mid-read keeps
					// whatever was already copied, and that partial data is then parsed.
					for (int readNum; (readNum = fis.read(buf)) != -1;) {
						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException ex) {
				}
				byte[] bytes = bos.toByteArray();

				JSonParser parser = new JSonParser();
				Feedback feedback = parser.getFeedback(bytes);
				
				// Returns true whenever the file was opened, even if parsing gives null; in that
				// case the buttons stay unclickable.
				if (feedback != null) {
					
					overall.setClickable(true);
					additional.setClickable(true);
					ratepanels.setClickable(true);

				}

				return true;
			} catch (FileNotFoundException e) {
				// A file that cannot be opened counts as having no cache, so the caller shows the
				// error dialog.
				e.printStackTrace();
				return false;
			}

		}

		return false;

	}
	
	@Override
	protected void onDestroy() {
		
		// Any exception from unregistering is swallowed, so super.onDestroy still runs.
		try{unregisterReceiver(mHandleMessageReceiver);} catch(Exception e){}

		super.onDestroy();

	}

	@SuppressWarnings("deprecation")
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			// Type 1 opens a conversation, 3 news, 4 an appointment's details, and 5 or 6 the
			// calendar pager. Any other type leaves the banner untouched.
			int type = intent.getExtras().getInt("type");
			if(type == 1){
				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				String msgBody = intent.getExtras().getString("body");
				
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						
						if(Util.isIfXlarge()){
							Intent intent = new Intent(context, MainActivity.class);
							// Hands back this screen's own "pos" extra, or -1 if it has none,
							// along with the person id.
							intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
							intent.putExtra("id_notification", personId);
							intent.putExtra("type_notification", 1);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							FeedbackActivity.this.startActivity(intent);
						}else{
							Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
							
							notificationIntent.putExtra("id", personId);
							notificationIntent.putExtra("name", personName);
							notificationIntent.putExtra("image_timestamp", imageTimestamp);
							
							notificationBtn.setVisibility(View.GONE);
							FeedbackActivity.this.startActivity(notificationIntent);
						}
						
					}
				});
				
				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);
				
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				
				NotificationHandler handler = new NotificationHandler(notificationBtn);
				handler.sendMessageDelayed(new Message(), 5000);
				
			}else if(type == 3){
				
				String newMessage = intent.getExtras().getString("message");
								
								
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						
						Intent notificationIntent = new Intent(context, NewsActivity.class);
						
						notificationBtn.setVisibility(View.GONE);
						FeedbackActivity.this.startActivity(notificationIntent);
						
					}
				});
				
				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);
				
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				
				NotificationHandler handler = new NotificationHandler(notificationBtn);
				handler.sendMessageDelayed(new Message(), 5000);
			}else if(type == 4){
				
				String newMessage = intent.getExtras().getString("message");
								
								
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						
						
						Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
						// The appointment id is read from the broadcast intent when the banner is
						// tapped; the parameter is final so this listener can reach it.
						intentAppointment.putExtra("appointment_id", intent.getExtras().getInt("invId"));
						intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						FeedbackActivity.this.startActivity(intentAppointment);
						
					}
				});
				
				notifTitle.setText(context.getResources().getString(R.string.appointment));
				notifBody.setText(newMessage);
				
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				
				NotificationHandler handler = new NotificationHandler(notificationBtn);
				handler.sendMessageDelayed(new Message(), 5000);
			}else if(type == 5 || type == 6){
				
				String newMessage = intent.getExtras().getString("message");
								
								
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						
						Intent notificationIntent = new Intent(context, CalendarViewPagerActivity.class);
						
						notificationIntent.putExtra("title", context.getString(R.string.appointment));
						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
						
						FeedbackActivity.this.startActivity(notificationIntent);
						
					}
				});
				
				notifTitle.setText(context.getResources().getString(R.string.appointment));
				notifBody.setText(newMessage);
				
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				
				NotificationHandler handler = new NotificationHandler(notificationBtn);
				handler.sendMessageDelayed(new Message(), 5000);
			}
			

		}
	};
	
	/**
	 * Hides the view it was given on any message it handles, whatever the message holds.
	 */
	public class NotificationHandler extends Handler {

		View v;

		public NotificationHandler(View v) {
			this.v = v;
		}

		@Override
		public void handleMessage(Message msg) {
			
			this.v.setVisibility(View.GONE);

		}
	};
}
