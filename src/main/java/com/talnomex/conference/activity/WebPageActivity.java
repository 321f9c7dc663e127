/*
 * Shows one web page in a WebView, using the address and action-bar title from the launching
 * intent's "url" and "title" extras. onCreate sets up the action bar, shows a progress dialog and
 * calls initGui, which attaches the WebView clients and starts the load; the WebViewClient
 * dismisses that dialog when a page finishes. Back presses step through the WebView history before
 * leaving the activity. While the activity exists, a broadcast receiver shows a notification
 * banner that opens a related screen when tapped and is hidden again after five seconds.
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
import android.view.View.OnClickListener;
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
import com.talnomex.marketingmix.R;

public class WebPageActivity extends SherlockActivity {
	String title;
	String url;

	WebView webView;

	/**
	 * Guards initGui so the WebView gets its clients and its first load only once per activity
	 * instance.
	 */
	boolean loading = false;
	
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	
	/**
	 * Must run after setContentView, because the lookups search the current layout; showNoData and
	 * hideNoData depend on these fields being set.
	 */
	private void initNoData() {
		noDataLL = (LinearLayout) findViewById(R.id.no_data_ll);
		noDataImg = (View) findViewById(R.id.no_data_img);
		noDataText = (TextView) findViewById(R.id.no_data_text);
	}
	
	/**
	 * When showImg is false the image is set to GONE rather than INVISIBLE, so it takes no space
	 * and the text fills the panel.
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

		// getExtras() must return non-null here; a missing key falls back to an empty string
		// rather than null.
		url = getIntent().getExtras().getString("url", "");
		title = getIntent().getExtras().getString("title", "");

		// Registered here and unregistered only in onDestroy, so banners can be triggered at any
		// point in the activity's lifetime.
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

		// Created before initGui so that onPageFinished always finds a dialog to check and
		// dismiss.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.getting_data_));
		progressDialog.show();

		initGui();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;

		case com.slidingmenu.lib.R.id.abs__home:
			onBackPressed();
			break;
		}
		return false;
	};

	@Override
	public void onBackPressed() {
		// goBack returns false once no earlier history entry exists, and only then does the
		// default back handling close the activity.
		if (!goBack())
			super.onBackPressed();
	}

	private void initGui() {
		webView = (WebView) findViewById(R.id.webView);
		if (!loading) {
			loading = true;

			webView.setWebViewClient(new WebViewClient() {
				public void onPageFinished(WebView view, String url) {
					// onPageFinished fires for every finished load, including links followed
					// later, so the isShowing check lets repeat calls skip the dismissal.
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					// When the starting URL finishes loading, earlier entries are wiped, so the
					// starting page becomes the bottom of the back stack and goBack cannot move
					// behind it.
					if (url.equals(WebPageActivity.this.url)) {
						webView.clearHistory();
					}
				}
			});
			webView.setWebChromeClient(new WebChromeClient());
			// JavaScript stays enabled for every page loaded in this view, not only the starting
			// one.
			webView.getSettings().setJavaScriptEnabled(true);
			webView.loadUrl(url);
			Log.d("URL", url);
		}
	}

	public boolean goBack() {
		// Index 0 is the oldest entry, so a value above 0 means there is a page to return to. For
		// example, after the start page and one followed link, the index is 1 and going back
		// returns to the start page.
		if (webView.copyBackForwardList().getCurrentIndex() > 0) {
			webView.goBack();
			return true;
		}

		return false;
	}

	/**
	 * A network that is still connecting counts as online, and a null active network means
	 * offline.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	private ProgressDialog progressDialog;

	@Override
	protected void onDestroy() {
		// Any exception from unregistering is swallowed so that super.onDestroy still runs.
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}

		super.onDestroy();
	}

	/**
	 * Dispatches on the int "type" extra: 1 leads to a conversation or the main screen, 3 to news,
	 * 4 to an appointment, and 5 or 6 to the calendar. Any other value, including the default of 0
	 * for a missing key, shows nothing. Each branch fills the same banner views, sets its own tap
	 * target, animates the banner in and schedules a hide 5000 ms later.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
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

						// On extra-large screens, a tap opens MainActivity with the person id as
						// "id_notification". FLAG_ACTIVITY_CLEAR_TOP reuses an existing
						// MainActivity in the task by clearing the activities above it.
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
							notificationIntent.putExtra("id", personId);
							notificationIntent.putExtra("name", personName);
							notificationIntent.putExtra("image_timestamp",
									imageTimestamp);
							// Only this path and the news path hide the banner on tap; the other
							// paths rely on the delayed hide.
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

				// A new handler is created for each broadcast and bound to the looper of the
				// thread that creates it. The empty Message only serves to trigger the hide after
				// 5000 ms.
				NotificationHandler h = new NotificationHandler(notificationBtn);
				h.sendMessageDelayed(new Message(), 5000);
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

				notifTitle.setText(context.getResources()
						.getString(R.string.news_notif_header));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.notification));

				NotificationHandler h = new NotificationHandler(notificationBtn);
				h.sendMessageDelayed(new Message(), 5000);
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
						// The appointment id is read from the broadcast intent at tap time, under
						// the "invId" key, and passed on as "appointment_id".
						intentAppointment.putExtra("appointment_id", intent
								.getExtras().getInt("invId"));
						intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentAppointment);
					}
				});

				notifTitle.setText(context.getResources().getString(
						R.string.appointment));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.notification));

				NotificationHandler h = new NotificationHandler(notificationBtn);
				h.sendMessageDelayed(new Message(), 5000);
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

				NotificationHandler h = new NotificationHandler(notificationBtn);
				h.sendMessageDelayed(new Message(), 5000);
			}
		}
	};

	/**
	 * Holds one view and hides it with GONE whenever any message arrives; the message's contents
	 * are ignored.
	 */
	public class NotificationHandler extends Handler {

		View v;

		public NotificationHandler(View v) {
			this.v = v;
		}

		public void handleMessage(Message msg) {
			v.setVisibility(View.GONE);
		}
	}

}
