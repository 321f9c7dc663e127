/*
 * Lets the user pick a calendar place from a list fetched from the calendar service, or type a
 * custom one in the list footer, and returns the choice to the caller as a "place" extra with
 * RESULT_OK. onCreate builds the list and starts loadPeople, whose callback WebServiceCallback2
 * appends the parsed places to the shared places list and marks the list fully loaded. On a
 * network error the callback falls back to readOfflineState, which parses a cached JSON file, and
 * shows a reload dialog only when that file cannot be read. The loading, allLoaded and firstLoaded
 * flags are shared by these paths so that only one request runs at a time. A broadcast receiver,
 * registered in onCreate and unregistered in onDestroy, briefly shows a notification bar for
 * private messages and news.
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
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.adapter.CalendarPlaceListAdapter;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Place;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;
import com.talnomex.util.LoadMoreListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CalendarPlaceActivity extends SherlockActivity {
	/**
	 * Shows either the full places list or a filtered copy of it, switched by searchPeople.
	 */
	CalendarPlaceListAdapter adapter;

	LoadMoreListView list;
	EditText otherPlace;


	int limit = 10;
	int page = 1;
	/**
	 * Set by loadPeople and the reload button, and cleared on every callback path; onLoadMore and
	 * the reload button skip a request while it is true.
	 */
	boolean loading = false;
	/**
	 * Becomes true after the first successful load, because the whole set arrives in one response;
	 * searchPeople uses it to restore the list's load-more state when the query is cleared.
	 */
	boolean allLoaded = false;
	/**
	 * initGui starts the first load only while this is false.
	 */
	boolean firstLoaded = false;

	/**
	 * Gathers places from every successful server response and from the offline file; new results
	 * are appended, never replaced.
	 */
	List<Place> places = new ArrayList<Place>();

	EditText search;
	ImageButton cancel;

	private LinearLayout noDataLL;
	private TextView noDataText;
	private View noDataImg;

	/**
	 * Must run before showNoData or hideNoData is called, so onCreate calls it before initGui
	 * starts a load whose callback uses them.
	 */
	private void initNoData() {
		noDataLL = (LinearLayout) findViewById(R.id.no_data_ll);
		noDataImg =  findViewById(R.id.no_data_img);
		noDataText = (TextView) findViewById(R.id.no_data_text);
	}
	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(text);
	}
	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	private ProgressDialog progressDialog;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.calendar_place_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Extra-large screens may rotate freely; all other devices are locked to portrait.
		if (Util.isIfXlarge()) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// Defaults to cancelled, so leaving by back or home returns no place; only the done action
		// replaces this with RESULT_OK.
		setResult(RESULT_CANCELED);
		// The theme is applied before super.onCreate so that the views inflated afterwards pick it
		// up.
		ActionBarUtil.setTheme();
		this.setTheme(ActionBarUtil.THEME);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_place);

		getSupportActionBar().setBackgroundDrawable(
				this.getResources().getDrawable(R.drawable.action_bar_bcg));
		ActionBarUtil.initActionBar(getSupportActionBar());

		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.choose_place));
		Util.registerMessageReceiver(this, mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));
		
		initNoData();
		initGui();

		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Private message recipient view");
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

	private void initGui() {
		list = (LoadMoreListView) findViewById(R.id.listview);
		// The footer holds the free-text field and is added as the last row, so it sits at
		// position getCount() - 1, which the done handler and the footer click both rely on.
		View footer = getLayoutInflater().inflate(R.layout.element_footer_calendar_place, null);
		otherPlace = (EditText) footer.findViewById(R.id.new_place);
		
		// Single choice lets getCheckedItemPosition name exactly one place or the footer.
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		adapter = new CalendarPlaceListAdapter(this, list);
		list.setAdapter(adapter);
		list.setDividerHeight(0);

		list.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				System.err.println("onLoadMore");
				if (!loading) {
					loadPeople();
				}
			}
		});
		
		list.addFooterView(footer);
		
		// Tapping the footer checks its own row, moves focus to the text field and forces the soft
		// keyboard open.
		footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				list.setItemChecked(list.getCount() - 1, true);
				otherPlace.requestFocus();
				
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm!=null)
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
		});
		if (!firstLoaded) loadPeople();
	}

	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case com.slidingmenu.lib.R.id.abs__home:
			finish();
			break;
		case R.id.done:
			// For example, if the list reports 6 rows, a check at position 5 means the footer, and
			// a custom Place with id and customId -1 is built from the typed name; an empty field
			// only shows a toast and keeps the screen open. Any other position returns the
			// adapter's item at that position.
			if (list.getCheckedItemCount() < 1) {
				Toast.makeText(this, R.string.select_place, Toast.LENGTH_LONG).show();
			} else {
				Intent i = new Intent();
				if (list.getCheckedItemPosition() == list.getCount() - 1) { // last item is the custom place footer
					if (TextUtils.isEmpty(otherPlace.getText().toString())) {
						Toast.makeText(this, R.string.fill_in_the_field, Toast.LENGTH_LONG).show();
					} else {
						Place place = new Place();
						place.setId(-1);
						place.setCustomId(-1);
						place.setCustomPlace(true);
						place.setName(otherPlace.getText().toString());
						i.putExtra("place", place);
						setResult(RESULT_OK, i);
						finish();
					}
				} else {
					i.putExtra("place", adapter.getItem(list.getCheckedItemPosition()));
					setResult(RESULT_OK, i);
					finish(); 
				}
			}
			break;
		}
		return false;
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Matches the query case-insensitively against each place's name, then its address. For
	 * example, "hall" keeps a place named "Main Hall" and also one whose address contains "Hall".
	 * An empty query restores the full list.
	 */
	private void searchPeople(String search) {
		if (search.length() > 0) {
			cancel.setVisibility(View.VISIBLE);

			List<Place> filtered = new ArrayList<Place>();
			for (Place p : places) {
				if (p.getName().toLowerCase().contains(search.toLowerCase())) {
					filtered.add(p);
				}
				else if (p.getAddress().toLowerCase().contains(search.toLowerCase())) {
					filtered.add(p);
				}
			}
			adapter.setItems(filtered);
			adapter.notifyDataSetInvalidated();
			
			if (places.size() > 0) {
				hideNoData();
			} else {
				showNoData(getString(R.string.no_places), false);
			}

		} else {
			cancel.setVisibility(View.GONE);
			
			// Clearing the search restores the list's load-more state from the flag kept by the
			// load paths.
			if (!allLoaded)
				list.setAllLoaded(false);
			else
				list.setAllLoaded(true);
			
			adapter.setItems(places);
			adapter.notifyDataSetInvalidated();
			
			if (places.size() > 0) {
				hideNoData();
			} else {
				showNoData(getString(R.string.no_places), false);
			}
		}
	}

	/**
	 * Sets loading before the request so that a second onLoadMore is ignored until a callback
	 * clears it; every call fetches the same URL.
	 */
	private void loadPeople() {
		loading = true;

		String url = NetworkUtils.CALENDAR_SERVICE + "/places";

		WebServiceClient.doGet(url, new WebServiceCallback2(url));
	}

	/**
	 * Keeps the URL so that the reload button in the error dialog can repeat the same request with
	 * a fresh callback.
	 */
	private class WebServiceCallback2 implements WebServiceClient.IWebserviceCallback {
		String url;
		ByteArrayInputStream stream = null;

		public WebServiceCallback2(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			if (parser.isValid(response)) {
				List<Place> resultList = parser.getCalendarPlaces(response);
				// Appends, so places grows with each successful response rather than being reset.
				places.addAll(resultList);
				adapter.setItems(places);
				list.onLoadMoreComplete();
				
				if (places.size() > 0) {
					hideNoData();
				} else {
					showNoData(getString(R.string.no_places), false);
				}

				// Marks the list fully loaded after one success, which stops further load-more
				// requests; page is incremented but not used in the URL.
				list.allLoaded();
				allLoaded = true;
				page++;
				loading = false;

				if (!firstLoaded) {
					firstLoaded = true;
				}
			}else {
				// On a response the parser rejects, its error message is shown, and loading is
				// cleared so that a later load-more can retry.
				ConnectionError error = parser.getError(response);
				loading = false;
				list.onLoadMoreComplete();
				Toast.makeText(CalendarPlaceActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(Exception exception) {
			// Clears loading and dismisses any progress dialog before trying the offline cache;
			// the warning dialog appears only if no cached data could be read.
			loading = false;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (!readOfflineState()) {
				if (exception instanceof Exception) {
					final WarningDialog dialog = new WarningDialog(CalendarPlaceActivity.this, "Error", true, true);
					dialog.show();
					dialog.setTitle(getString(R.string.error));
					dialog.setInfoText(getString(R.string.internet_connection_error));
					dialog.setOkButtonText(getString(R.string.reload));
					dialog.setCancelButtonText(getString(R.string.cancel));
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Guarded by loading so that repeated taps send only one request; the
							// dialog closes only when a request is actually sent.
							if (!loading) {
								loading = true;
								WebServiceClient.doGet(url, new WebServiceCallback2(url));
								dialog.dismiss();
							}
						}
					});
				}

			}
		}
	}

	/**
	 * Returns true after parsing the cached file and applying the same state changes as a
	 * successful online load; returns false if the file is missing or cannot be opened.
	 */
	private boolean readOfflineState() {
		
		String filename = SDCardUtil.getContentDir(App.getContext()) + "/calendarplaces.json";
		boolean isLoaded = true;

		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		boolean exists = false;
		File file = new File(filename);
		exists = file.exists();

		try {
			if (exists) {
				FileInputStream fis = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				try {
					// Reads in 1024-byte chunks; an IOException ends the loop, and whatever bytes
					// were read up to then are still parsed.
					for (int readNum; (readNum = fis.read(buf)) != -1;) {
						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException ex) {

				}

				byte[] bytes = bos.toByteArray();
				JSonParser parser = new JSonParser();
				List<Place> resultList = parser.getCalendarPlaces(bytes);
				places.addAll(resultList);
				adapter.setItems(places);
				list.onLoadMoreComplete();

				if (places.size() > 0) {
					hideNoData();
				} else {
					showNoData(getString(R.string.no_places), false);
				}
			} else {
				isLoaded = false;
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			isLoaded = false;
		}

		// Returning early leaves allLoaded, page and firstLoaded unchanged, so the caller falls
		// through to the error dialog.
		if (!isLoaded) {
			return false;
		}
		list.allLoaded();
		allLoaded = true;
		page++;
		loading = false;

		if (!firstLoaded) {
			firstLoaded = true;
		}
		return isLoaded;
	}

	@Override
	protected void onDestroy() {
		try {
			// Any exception from unregistering is swallowed, so super.onDestroy still runs.
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}
	
	// Shows an in-app notification bar for incoming private messages and news
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {

			// The type extra selects the bar's content: 1 for a private message and 3 for news;
			// any other type is ignored.
			int type = intent.getExtras().getInt("type");
			if (type == 1) { // private message
				
				final String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				final String msgBody = intent.getExtras().getString("body");
				

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// On extra-large screens the main activity is brought to the top with the
						// person's id; elsewhere the conversation opens directly and the bar is
						// hidden first.
						if (Util.isIfXlarge()) {
							Intent i = new Intent(context, MainActivity.class);
							i.putExtra("id_notification", personId);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
						} else {
							Intent i = new Intent(context, PrivateConversationActivity.class);
							i.putExtra("id", personId);
							i.putExtra("name", personName);
							i.putExtra("image_timestamp", imageTimestamp);
							notificationBtn.setVisibility(View.GONE);
							startActivity(i);
						}
					}
				});

				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);
				notificationBtn.setVisibility(View.VISIBLE);

				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				
				// Each broadcast schedules its own handler, which hides the bar 5000 ms later.
				NotificationHandler not = new NotificationHandler(notificationBtn);
				not.sendMessageDelayed(new Message(), 5000);

			} else if (type == 3) { // news
				
				final String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(i);
					}
				});

				// News uses a fixed header as the title and puts the message text in the body.
				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);

				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				
				NotificationHandler not = new NotificationHandler(notificationBtn);
				not.sendMessageDelayed(new Message(), 5000);
			}

		}
	};
	/**
	 * Hides the view it was given whenever it receives any message; the receiver uses it as a
	 * delayed auto-hide.
	 */
	public class NotificationHandler extends Handler {

		View v;

		public NotificationHandler(View v) {
			super();
			this.v = v;
		}
		@Override
		public void handleMessage(Message msg) {
			v.setVisibility(View.GONE);
		}

	}
}
