/*
 * Shows a person's scheduled days as a swipeable pager of pages, one per day, backed by a calendar
 * web service. onCreate builds the action bar, tab indicator and no-data panel and registers a
 * broadcast receiver; each onResume calls loadData, which shows a progress dialog and starts an
 * asynchronous GET of the days list. WebServiceCallback parses the reply and either creates the
 * pager through switchToViewPager, refreshes the existing adapter, or shows the no-data panel. On
 * a network error it falls back to a cached JSON file, and offers a reload dialog if there is
 * none. Incoming broadcasts about private messages or news show a banner that NotificationHandler
 * hides after five seconds.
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
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.view.ExceptionFriendlyTabIndicator;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.adapter.CalendarViewPagerAdapter;
import com.talnomex.conference.model.Err;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CalendarViewPagerActivity extends SherlockFragmentActivity {

	/**
	 * Stays null until the first non-empty day list arrives; the null check in the callback
	 * decides between building the pager and updating this adapter.
	 */
	CalendarViewPagerAdapter adapter;
	LayoutInflater inflater;
	ExceptionFriendlyTabIndicator mIndicator;
	String place;
	String message;
	ViewPager vp;
	String userName;
	/**
	 * Keeps -1 when the launching intent has no "user_id" extra; it is handed to the adapter with
	 * userName.
	 */
	int userId = -1;

	/**
	 * Last parsed day list, from either the network reply or the offline file; null when parsing
	 * yields nothing.
	 */
	List<Long> calendarDays = null;

	ArrayList<Bundle> savedPositions = new ArrayList<Bundle>();

	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;

	private Resources res;
	private Bitmap placeholder;

	/**
	 * Set just before each request and cleared when the callback returns either way; the reload
	 * button checks it so repeated taps start only one request at a time.
	 */
	private boolean loading = false;

	private View progress;

	private ProgressDialog progressDialog;

	/**
	 * Reads the "type" extra and handles only 1 and 3; any other type is ignored. Each broadcast
	 * rebinds the banner's click listener, so a tap always acts on the latest message.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {

			int type = intent.getExtras().getInt("type");
			// type 1: private message, type 3: news
			if (type == 1) {
				final String newMessage = intent.getExtras().getString("message");
				final int sender_id = intent.getExtras().getInt("id");
				final String name = intent.getExtras().getString("name");
				final int user_image_timestamp = intent.getExtras().getInt(
						"image_timestamp");
				String notificationBody = intent.getExtras().getString("body");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notificationTitleText = (TextView) findViewById(R.id.button_notification_title);
				TextView notificationBodyText = (TextView) findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						// On extra-large screens the conversation is opened through MainActivity
						// with the sender id, and CLEAR_TOP brings an existing MainActivity
						// forward; elsewhere PrivateConversationActivity opens directly, and the
						// banner is hidden first.
						if (Util.isIfXlarge()) {
							Intent intent = new Intent(context, MainActivity.class);
							intent.putExtra("id_notification", sender_id);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
						else {

							Intent intent = new Intent(context,
									PrivateConversationActivity.class);
							intent.putExtra("id", sender_id);
							intent.putExtra("name", name);
							intent.putExtra("image_timestamp",
									user_image_timestamp);
							notificationBtn.setVisibility(View.GONE);

							startActivity(intent);
						}

					}
				});

				notificationTitleText.setText(newMessage);
				notificationBodyText.setText(notificationBody);
				notificationBtn.setVisibility(View.VISIBLE);
				Animation anim = AnimationUtils.loadAnimation(context,
						R.anim.notification);
				notificationBtn.startAnimation(anim);

				// Posts an empty message with a 5000 ms delay; when it arrives,
				// NotificationHandler sets the banner to GONE.
				NotificationHandler h = new NotificationHandler(
						notificationBtn);
				h.sendMessageDelayed(new Message(), 5000);

			}
			else if (type == 3) {
				final String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notificationTitleText = (TextView) findViewById(R.id.button_notification_title);
				TextView notificationBodyText = (TextView) findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intent = new Intent(context,
								NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);

						startActivity(intent);
					}
				});

				// Unlike type 1, where the message is the title, news uses a fixed header string
				// and puts the message in the body.
				notificationTitleText.setText(context.getResources().getString(
						R.string.news_notif_header));
				notificationBodyText.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				Animation anim = AnimationUtils.loadAnimation(context,
						R.anim.notification);
				notificationBtn.startAnimation(anim);

				NotificationHandler h = new NotificationHandler(
						notificationBtn);
				h.sendMessageDelayed(new Message(), 5000);
			}

		}
	};

	/**
	 * Must run after setContentView and before showNoData or hideNoData, which use these three
	 * fields.
	 */
	private void initNoData() {
		noDataLL = (LinearLayout) findViewById(R.id.no_data_ll);
		noDataImg = findViewById(R.id.no_data_img);
		noDataText = (TextView) findViewById(R.id.no_data_text);
	}

	/**
	 * The text always comes from the no_scheduled resource. img true shows the picture; false sets
	 * it to GONE so it takes no space.
	 */
	public void showNoData(String message, boolean img) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(img ? View.VISIBLE : View.GONE);
		noDataText.setText(R.string.no_scheduled);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Extra-large screens may rotate freely, and all others are locked to portrait, before the
		// activity is created.
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// The theme is applied before super.onCreate and setContentView so the inflated views use
		// it.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_view_pager);

		// style the action bar with background
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.action_bar_bcg));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBarUtil.initActionBar(getSupportActionBar());

		// remove the action bar logo
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);

		// set logo text
		getSupportActionBar().setTitle(R.string.appointments);

		// Listens for the DISPLAY_MESSAGE broadcast that drives the banner; onDestroy unregisters
		// it.
		Util.registerMessageReceiver(this, mHandleMessageReceiver, new IntentFilter(
				"com.talnomex.conference.DISPLAY_MESSAGE"));

		userId = getIntent().getIntExtra("user_id", -1);
		userName = getIntent().getStringExtra("user_name");

		// An explicit user name wins; otherwise the "title" extra is shown.
		getSupportActionBar().setTitle(userName != null ? userName : getIntent().getStringExtra("title"));
		progress = findViewById(R.id.progresslayout);
		res = getResources();
		placeholder = BitmapFactory.decodeResource(res, R.drawable.empty_placeholder);

		initNoData();

		// Cleared so the first successful load builds the pager rather than updating an old
		// adapter.
		adapter = null;

		vp = (ViewPager) findViewById(R.id.viewPager);
		mIndicator = (ExceptionFriendlyTabIndicator) findViewById(R.id.indicator);
		RelativeLayout mIndicatorLayout = (RelativeLayout) findViewById(R.id.indicatorLayout);
		ActionBarUtil.initTabIndicator(mIndicator, mIndicatorLayout);

		// The legend and its divider are hidden on this screen.
		View legendDivider = (View) findViewById(R.id.legend_divider);
		TextView legend = (TextView) findViewById(R.id.legend);
		legendDivider.setVisibility(View.GONE);
		legend.setVisibility(View.GONE);

		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Event info sponsor details view");
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshes pages already shown before new data is requested.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		// Runs on every resume, so the days are fetched again each time the screen returns to the
		// foreground.
		loadData();
	}

	private void loadData() {

		// Created once and reused on later resumes.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.getting_data_));

		String url = NetworkUtils.CALENDAR_SERVICE + "/days";

		loading = true;

		// The request runs asynchronously; the callback keeps the URL so the error dialog can
		// retry the same request.
		WebServiceClient.doGet(url,
				new WebServiceCallback(url));
	}

	/**
	 * Builds a new adapter from the given days on each call, replaces the pager's page listener,
	 * and returns to the first page.
	 */
	public void switchToViewPager(List<Long> days) {
		LogUtil.logD("Switched to ViewPager");
		// Gives the pager a fixed, non-zero id ("VP".hashCode() is 86*31+80 = 2746), because the
		// fragment manager attaches page fragments to their container by id.
		vp.setId("VP".hashCode());
		adapter = new CalendarViewPagerAdapter(getSupportFragmentManager(), this, userId, userName, days);
		vp.setAdapter(adapter);
		vp.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int arg0) {
				// Keeps the indicator's highlighted tab in step when the user swipes the pager.
				mIndicator.onPageSelected(arg0);

			}

		});
		vp.setCurrentItem(0);

		mIndicator.setViewPager(vp);
		mIndicator.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		mIndicator.setViewPager(vp);

	}

	/**
	 * Like the list variant, but keeps an existing adapter and creates one without a day list only
	 * when none exists.
	 */
	public void switchToViewPager() {

		vp.setId("VP".hashCode());
		if (adapter == null) {
			adapter = new CalendarViewPagerAdapter(getSupportFragmentManager(), this, userId, userName);
		}
		vp.setAdapter(adapter);
		vp.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int arg0) {
				mIndicator.onPageSelected(arg0);

			}

		});
		vp.setCurrentItem(0);

		mIndicator.setViewPager(vp);
		mIndicator.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		mIndicator.setViewPager(vp);

	}

	/**
	 * Handles one days request; each retry creates a new instance for the same URL.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			// Both loading indicators are cleared first, whatever the reply contains.
			progress.setVisibility(View.GONE);
			loading = false;

			JSonParser parser = new JSonParser();

			// isError returns an Err for an error reply and null otherwise. Code 3 clears the
			// stored user data and sends the user back to StartActivity.
			if (parser.isError(response) != null) {
				Err err = parser.isError(response);
				// error code 3: reset the stored user data and return to the start screen
				if (err.getCode() == 3) {
					PreferencesUtil.putInt("USER_ID", -1);
					PreferencesUtil.putString("USER_TOKEN", "");
					PreferencesUtil.putInt("FEEDBACK_VERSION", 1);
					PreferencesUtil.putInt("EVENT_INFO_VERSION", -1);
					PreferencesUtil.putInt("NEWS_EXCLAMATION", 0);
					PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
					PreferencesUtil.putInt("PEOPLE_VERSION", -1);
					PreferencesUtil.clearPreferences();
					startActivity(new Intent(CalendarViewPagerActivity.this,
							StartActivity.class));
					finish();
				}
			}

			// A null or empty list both lead to the no-data panel.
			calendarDays = parser.getCalendarDays(response);
			LogUtil.logD("data loaded from response. Size " + (calendarDays != null ? calendarDays.size() : 0));
			if (calendarDays != null && calendarDays.size() > 0) {

				hideNoData();
				// The first load creates the pager; later loads pass the new list to the same
				// adapter, so fragments and the current page are kept.
				if (adapter != null) {
					adapter.setData(calendarDays);
					adapter.notifyDataSetChanged();
				}
				else {
					switchToViewPager(calendarDays);
				}
				if (progressDialog != null) {
					progressDialog.dismiss();
				}

			}
			else {
				showNoData(getString(R.string.no_scheduled), false);
			}
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

		}

		@Override
		public void onError(Exception exception) {
			// Clears the loading flag and progress indicators before trying the offline copy.
			loading = false;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			progress.setVisibility(View.GONE);

			// The warning dialog appears only when readOfflineState returns false, which means no
			// cached file could be opened.
			if (!readOfflineState()) {
				if (exception instanceof Exception) {
					final WarningDialog dialog = new WarningDialog(
							CalendarViewPagerActivity.this, "Error", true, true);
					dialog.show();
					dialog.setTitle(getString(R.string.error));
					dialog.setInfoText(getString(R.string.internet_connection_error));
					dialog.setOkButtonText(getString(R.string.reload));
					dialog.setCancelButtonText(getString(R.string.cancel));
					dialog.setOkButtonOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							// Ignores taps while a request is running; the dialog closes only when
							// a new request has actually started.
							if (!loading) {
								loading = true;
								WebServiceClient.doGet(url,
										new WebServiceCallback(url));
								dialog.dismiss();
							}

						}
					});

				}
			}
		}
	}

	/**
	 * Reads calendardays.json from the content directory in 1024-byte chunks and parses it as a
	 * days list. An IOException during reading keeps the bytes read so far. A non-empty list
	 * always builds a new pager.
	 */
	private boolean readOfflineState() {

		boolean loaded = false;

		String filename = SDCardUtil.getContentDir(App.getContext()) + "/calendardays.json";

		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		File file = new File(filename);
		if (file.exists()) {

			FileInputStream fis;
			try {
				fis = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				try {

					int readNum;

					while ((readNum = fis.read(buf)) != -1) {

						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}

				}
				catch (IOException ex) {
				}

				byte[] bytes = bos.toByteArray();

				JSonParser parser = new JSonParser();
				calendarDays = parser.getCalendarDays(bytes);

				if (calendarDays != null && calendarDays.size() > 0) {
					hideNoData();

					switchToViewPager(calendarDays);
				}

				// Reports success once the file is opened, even if it holds no days, so an empty
				// cache also suppresses the error dialog.
				loaded = true;

			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}

		}

		return loaded;
	}

	/**
	 * Hides the given view when any message arrives, on the looper of the thread that created the
	 * handler.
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

	/**
	 * Starts the analytics session here; onStop ends it, so the two calls stay paired with the
	 * activity's visible lifetime.
	 */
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
		// Both the platform home id and the sliding-menu library's home id close the screen. The
		// method returns false for every item.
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
	protected void onDestroy() {

		// unregisterReceiver throws for a receiver not registered with this context; the catch
		// swallows any exception so super.onDestroy still runs.
		try {
			unregisterReceiver(mHandleMessageReceiver);
		}
		catch (Exception e) {

		}

		super.onDestroy();
	}

}
