/*
 * Opens one page, whose URL and title come from the launching intent's extras, in a WebView; the
 * back key and home button step back through the page history before leaving. A broadcast
 * receiver, passed to Util.registerMessageReceiver in onCreate for DISPLAY_MESSAGE intents, reads
 * an integer type. For types 1, 3, 4, 5 and 6 it fills a banner view with a title and body,
 * animates it in, points its click at a matching screen, and has NotificationHandler hide it five
 * seconds later. onDestroy unregisters the receiver.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Util;
import com.talnomex.conference.App;
import com.talnomex.marketingmix.R;

import java.util.Locale;

public class WebCalendarActivity extends SherlockActivity{
	/**
	 * Taken from the intent extras; url is also compared in onPageFinished to find the start page.
	 */
	String url, title;
	WebView webView;
	/**
	 * Guard so initGui sets the client and loads the URL at most once per instance.
	 */
	boolean loading = false;
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	private ProgressDialog progressDialog;

	private void initNoData() {
		noDataLL = (LinearLayout) findViewById(R.id.no_data_ll);
		noDataImg = findViewById(R.id.no_data_img);
		noDataText = (TextView) findViewById(R.id.no_data_text);
	}

	/**
	 * Shows the no-data panel with the given text; showImg chooses whether its image is shown or
	 * removed from layout.
	 */
	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(text);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page);
		
		// The launching intent must carry extras; a missing url or title falls back to an empty
		// string.
		url = getIntent().getExtras().getString("url","");
		title = getIntent().getExtras().getString("title","");
		
		Util.registerMessageReceiver(this, mHandleMessageReceiver, new IntentFilter(
				"com.talnomex.conference.DISPLAY_MESSAGE"));
		
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
		
		initNoData();

		// Shown before the load starts and dismissed by the first onPageFinished.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.getting_data_));
		progressDialog.show();

		initGui();
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Both home ids go through onBackPressed, so they also step back through the page history
		// before closing.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case com.slidingmenu.lib.R.id.abs__home:
			onBackPressed();
			break;
		}
		return false;
	}
	@Override
	public void onBackPressed() {
		// Leaves the activity only when goBack finds no earlier page.
		if (!goBack())
			super.onBackPressed();
	}
	
	private void initGui() {
		webView = (WebView) findViewById(R.id.webView);

		if (!loading) {
			loading = true;
			webView.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageFinished(WebView view, String url) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					
					// Clearing history whenever the start URL finishes loading means back from the
					// start page always leaves the activity; after start, page A, start again, the
					// entries before it are dropped.
					if(url.equals(WebCalendarActivity.this.url)){
						webView.clearHistory();
					}
				}
			});
			webView.setWebChromeClient(new WebChromeClient());
			webView.getSettings().setJavaScriptEnabled(true);
			webView.loadUrl(url);
			Log.d("URL", url);
		}
	}

	public boolean goBack() {
		// Index 0 is the first entry, so any index above it means an earlier page exists.
		if (webView.copyBackForwardList().getCurrentIndex() > 0) {
			webView.goBack();
			return true;
		}
		return false;
	}
	
	/**
	 * True when an active network exists and is connected or connecting; false when there is no
	 * active network.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;

	}
	
	// Create a broadcast receiver to get message and show on screen
		private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {

				// getInt returns 0 for a missing type, which matches no branch, so such broadcasts
				// change nothing; extras must be present.
				int type = intent.getExtras().getInt("type");

				// Private message: the banner shows message and body. On an extra-large screen a
				// tap opens MainActivity with the person id and type 1. Otherwise it hides the
				// banner and opens the conversation with id, name and image timestamp.
				if (type == 1) {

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
						public void onClick(View v) {
							if (Util.isIfXlarge()) {
								Intent intent = new Intent(context,
										MainActivity.class);
								intent.putExtra("id_notification", personId);
								intent.putExtra("type_notification", 1);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							} else {
								Intent notificationIntent = new Intent(context,
										PrivateConversationActivity.class);
								notificationIntent.putExtra(
										"id",
										personId);
								notificationIntent.putExtra(
										"name",
										personName);
								notificationIntent
										.putExtra(
												"image_timestamp",
												imageTimestamp);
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

					// Each banner gets its own handler; 5000 ms later handleMessage hides the
					// view.
					NotificationHandler mHideHandler = new NotificationHandler(
							notificationBtn);
					mHideHandler.sendMessageDelayed(new Message(), 5000);
				} else if (type == 3) {
					String newMessage = intent.getExtras().getString("message");

					final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
					TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
					TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

					notificationBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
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

					NotificationHandler mHideHandler = new NotificationHandler(
							notificationBtn);
					mHideHandler.sendMessageDelayed(new Message(), 5000);
				} else if (type == 4) {
					String newMessage = intent.getExtras().getString("message");

					final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
					TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
					TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

					final Locale l = App.getContext().getResources()
							.getConfiguration().locale;
					final String language = l.getLanguage();

					notificationBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							Intent intentAppointment = new Intent(context,
									CalendarAppointmentDetailsActivity.class);
							intentAppointment.putExtra(
									"appointment_id",
									intent.getExtras().getInt(
											"invId"));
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

					NotificationHandler mHideHandler = new NotificationHandler(
							notificationBtn);
					mHideHandler.sendMessageDelayed(new Message(), 5000);
				} else if (type == 5
						|| type == 6) {

					String newMessage = intent.getExtras().getString("message");

					final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
					TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
					TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

					notificationBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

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
					notificationBtn.startAnimation(AnimationUtils.loadAnimation(
							context, R.anim.notification));

					NotificationHandler mHideHandler = new NotificationHandler(
							notificationBtn);
					mHideHandler.sendMessageDelayed(new Message(), 5000);
				}

			}
		};

		/**
		 * Any message it handles hides the view it was built with; the message contents are
		 * ignored.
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

		@Override
		protected void onDestroy() {
			// unregisterReceiver throws if the receiver is not registered; catching that lets
			// super.onDestroy still run.
			try {
				unregisterReceiver(mHandleMessageReceiver);
			} catch (Exception e) {

			}

			super.onDestroy();
		}

}
