/*
 * Shows a list of speakers that arrives whole in the launching Intent, using a sectioned adapter
 * inside a load-more list view, and swaps in an empty-state panel when there are no rows. A
 * broadcast receiver registered in onCreate turns app messages into a temporary banner whose tap
 * opens a chat, news, appointment or calendar screen, and a NotificationHandler hides that banner
 * after five seconds. A name filter over the speakers and a web service callback for delegate
 * search both feed the same adapter and empty-state panel. onCreate must run first, because it
 * sets up the list, the adapter and the empty-state views that the other methods use.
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
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.StringManager;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.adapter.EventInfoPersonWithSectionListAdapter;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;
import com.talnomex.util.LoadMoreListView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

public class EventInfoSpeakersActivity extends SherlockActivity {
	
	public EditText search;
	ImageButton cancel;
	TabHost mTabHost;
	RelativeLayout searchLayout;
	LinearLayout tabsLayout;

	private EventInfoPersonWithSectionListAdapter adapter;
	
	/**
	 * Static, so the search flag and the pending tag are shared by every instance of this activity
	 * and outlive any one of them; searchPeople filters only while this flag is true.
	 */
	public static boolean searchEnabled = false;
	/**
	 * A non-empty value marks a pending tag search; searchTag and onResume consume it by resetting
	 * it to empty and turning searchEnabled on.
	 */
	public static String tagClick = "";
	private boolean loading;
	public boolean firstLoaded = false;

	int page = 1;
	boolean isAttendees = true;

	boolean clearSearch = false;

	private ProgressDialog progressDialog;
	
	private LinearLayout noDataLL;
	private TextView noDataText;
	private View noDataImg;
	
	/**
	 * Must run after setContentView, because it looks these views up in the inflated layout;
	 * showNoData and hideNoData rely on these fields being set.
	 */
	private void initNoData() {
		noDataLL = (LinearLayout) findViewById(R.id.no_data_ll);
		noDataImg = findViewById(R.id.no_data_img);
		noDataText = (TextView) findViewById(R.id.no_data_text);
	}

	/**
	 * With showImg false the image is set to GONE rather than INVISIBLE, so it takes no space and
	 * the text moves up.
	 */
	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(text);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
		
	}

	int type = 0;
	LoadMoreListView list;

	
	/**
	 * attendeesSearched is cleared and refilled on each successful web service response, then
	 * handed to the adapter.
	 */
	List<Person> attendeesLoaded = new ArrayList<Person>();
	List<Person> attendeesSearched = new ArrayList<Person>();


	
	private List<Person> speakers;
	/**
	 * Assigned in onCreate, so it points at the most recently created instance of this activity.
	 */
	public static EventInfoSpeakersActivity staticPeople;


	/**
	 * Left empty, so reaching the end of the list requests nothing more.
	 */
	private LoadMoreListView.OnLoadMoreListener lOnLoadMore = new LoadMoreListView.OnLoadMoreListener() {
		@Override
		public void onLoadMore() {
			// No further pages are loaded.
		}
	};
	
	
	/**
	 * Listens for the DISPLAY_MESSAGE action and picks a banner by the int extra "type": 1 is
	 * chat, 3 is news, 4 is a calendar item, and 5 or 6 is an appointment; any other type shows
	 * nothing.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {

			// The broadcast must carry extras, because getExtras returns null when there are none
			// and this call would then throw.
			int type = intent.getExtras().getInt("type");

			if (type == 1)// chat message
			{
				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt(
						"image_timestamp");
				String msgBody = intent.getExtras().getString("body");

				LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						
						// On extra-large screens the chat opens inside MainActivity, which is
						// passed the sender id and the "pos" this activity was started with (-1 if
						// absent); on other screens PrivateConversationActivity opens directly.
						if (Util.isIfXlarge()) {
							Intent notificationIntent = new Intent(context, MainActivity.class);
							notificationIntent.putExtra("pos", getIntent().getIntExtra("pos", -1));
							notificationIntent.putExtra("id_notification",
									personId);
							notificationIntent.putExtra("type_notification", 1);
							notificationIntent
									.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(notificationIntent);
						} else {
							Intent notificationIntent = new Intent(context,
									PrivateConversationActivity.class);
							notificationIntent.putExtra("id", personId);
							notificationIntent.putExtra("name", personName);
							notificationIntent.putExtra("image_timestamp",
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
				// Each banner gets its own handler that hides it 5000 ms later; if a second banner
				// appears within that time, the first handler's message still hides the shared
				// view early.
				new NotificationHandler(notificationBtn).sendMessageDelayed(
						new Message(), 5000);
			} else if (type == 3)// news
			{
				String newMessage = intent.getExtras().getString("message");

				LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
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
				new NotificationHandler(notificationBtn).sendMessageDelayed(
						new Message(), 5000);
			} else if (type == 4)// calendar notification
			{
				String newMessage = intent.getExtras().getString("message");

				LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// invId is read only when the banner is tapped, from the intent captured
						// by this listener.
						int invId = intent.getExtras().getInt("invId");
						Intent intentAppointment = new Intent(context,
								CalendarAppointmentDetailsActivity.class);
						intentAppointment.putExtra("appointment_id", invId);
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
				new NotificationHandler(notificationBtn).sendMessageDelayed(
						new Message(), 5000);
			} else if (type == 5 || type == 6) {
				String newMessage = intent.getExtras().getString("message");

				LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new View.OnClickListener() {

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

				notifTitle.setText(context.getResources().getString(
						R.string.appointment));
				notifBody.setText(newMessage);

				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.notification));
				new NotificationHandler(notificationBtn).sendMessageDelayed(
						new Message(), 5000);

			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Extra-large screens may rotate freely; all others are locked to portrait. The theme is
		// applied before super.onCreate and setContentView so that the views are inflated with it.
		if (Util.isIfXlarge())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		ActionBarUtil.setTheme();
		this.setTheme(ActionBarUtil.THEME);
		
		
		super.onCreate(savedInstanceState);
		LogUtil.logD("People fragment created "+this);
		setContentView(R.layout.people);
		
		this.getSupportActionBar().setBackgroundDrawable(this.getResources().getDrawable(R.drawable.action_bar_bcg));
		ActionBarUtil.initActionBar(getSupportActionBar());
		
		getSupportActionBar()
		.setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Util.registerMessageReceiver(this, mHandleMessageReceiver, new IntentFilter(
				"com.talnomex.conference.DISPLAY_MESSAGE"));

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.getting_data_));



		staticPeople = this;

		initNoData();

		list = (LoadMoreListView) findViewById(R.id.listview);
		adapter = new EventInfoPersonWithSectionListAdapter(this);
		adapter.xlarge=false;


		// The launching Intent must carry a serializable List of Person under "list"; if the extra
		// is missing, speakers is null and the size check below throws.
		speakers = (List<Person>) getIntent().getSerializableExtra("list");

		list.setAdapter(adapter);
		adapter.setItems(speakers, true);
		if (speakers.size()>0){
			hideNoData();
		}else{
			showNoData(StringManager.getString(this, "no_speakers"), false);
		}
		
		System.err.println("!allLoaded");
		// allLoaded is left false at the end of onCreate, but onResume runs afterwards and sets it
		// back to true.
		list.setOnLoadMoreListener(lOnLoadMore);
		list.setAllLoaded(true);// do not show next page load
		
		list.setOnLoadMoreListener(lOnLoadMore);
		list.setAllLoaded(false);// show next page load
	
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Consumes a pending tag the same way onResume does, but can be called without a lifecycle
	 * change; invalidateOptionsMenu asks for the options menu to be rebuilt so it can reflect
	 * searchEnabled.
	 */
	public void searchTag(){
		if (!tagClick.equalsIgnoreCase(""))// if has to search tag
		{
			tagClick = "";

			searchEnabled = true;
			invalidateOptionsMenu();
		}
	}
	
	@Override
	public void onResume() {

		if (!tagClick.equalsIgnoreCase(""))// if has to search tag
		{
			tagClick = "";

			searchEnabled = true;
			invalidateOptionsMenu();
		}

		// On every resume the bar shows the plain speakers title instead of a custom view, and the
		// list is marked as fully loaded.
		getSupportActionBar().setDisplayShowCustomEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.speakers_name));
		isAttendees = false;
		list.setAllLoaded(true);
		
		super.onResume();
		
	}

	/**
	 * Ignores the content of the message and hides the view it was built with, so only the delay
	 * chosen by the sender matters.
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
	 * Replaces the reference without refreshing the adapter; the rows shown change only the next
	 * time setItems is called, for example by searchPeople.
	 */
	public void setSpeakers(List<Person> speakers) {
		this.speakers = speakers;
		
	}

	/**
	 * Both the platform home id and the library home id close the activity; the method returns
	 * false in every case.
	 */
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
	
	public void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the window token of the search field, so search must be attached to a window when
		// this is called.
		imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	// SEARCHING

	private void searchPeople(String search) {
		// Matches case-insensitively as a substring of "first last". For example, "n sm" matches
		// "Ann Smith" because "ann smith" contains it, and an empty query matches every speaker.
		if (searchEnabled) {
				String s=search.toLowerCase();
				List<Person> foundSpeakers=new ArrayList<Person>();
				for (Person speaker: speakers){
					String all=speaker.getFirstName()+" "+speaker.getLastName();
					if(all.toLowerCase().contains(s))
						foundSpeakers.add(speaker);
				}
				adapter.setItems(foundSpeakers, true);
				if(foundSpeakers.size()>0){
					hideNoData();
				}else
					showNoData(StringManager.getString(this, "no_speakers"), false);
		}
	}

	/**
	 * Handles the reply to a people search request. It keeps the url so that the retry button can
	 * repeat the same GET with a new callback.
	 */
	private class WebServiceCallback2 implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;

		String url;

		public WebServiceCallback2(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {

			JSonParser parser = new JSonParser();

			// A valid response is parsed as delegates and replaces attendeesSearched and the
			// adapter rows. An invalid one is parsed as an error whose message is shown in a
			// toast, leaving the list as it was.
			if (parser.isValid(response)) {
				List<Person> resultList = parser.getPeopleSearch(response,
						false, "/delegates.json");
				attendeesSearched.clear();
				attendeesSearched.addAll(resultList);
				adapter.setItems(attendeesSearched, false);
				if(attendeesSearched.size()>0){
					hideNoData();
				}else
					showNoData(getString(R.string.no_delegates), false);

			} else {
				ConnectionError error = parser.getError(response);
				Toast.makeText(EventInfoSpeakersActivity.this,
						error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(final Exception exception) {

			if (exception instanceof Exception) {
				// The retry dialog appears only when the adapter holds no rows; if data is already
				// on screen, the failure shows nothing.
				if (adapter.getCount() == 0) {
					final WarningDialog dialog = new WarningDialog(
							EventInfoSpeakersActivity.this, "Error", true, true);
					dialog.show();
					dialog.setTitle(getString(R.string.error));
					dialog.setInfoText(getString(R.string.internet_connection_error));
					dialog.setOkButtonText(getString(R.string.reload));
					dialog.setCancelButtonText(getString(R.string.cancel));
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Repeats the same request with a fresh callback, so a second failure
							// can show a new dialog, and then closes this one.
							WebServiceClient.doGet(url,
									new WebServiceCallback2(url));
							dialog.dismiss();
						}
					});

				}
			}
		}

	}

}
