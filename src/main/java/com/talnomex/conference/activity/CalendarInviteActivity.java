/*
 * Shows a paged list of conference attendees and lets the user search them from an action bar
 * search field. loadPeople asks the people service for one page, and WebServiceCallback2 appends
 * it to attendees, moves page forward and marks the end when a page comes back short. Typing calls
 * searchPeople, whose WebServiceCallback puts the search results in the adapter without touching
 * attendees. Clearing the field or collapsing the search view brings the paged list back. A
 * broadcast receiver, live from onCreate to onDestroy, shows a notification bar for incoming
 * broadcasts, and NotificationHandler hides it five seconds later.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnActionExpandListener;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.adapter.CalendarInviteListAdapter;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;
import com.talnomex.util.LoadMoreListView;
import com.talnomex.util.LoadMoreListView.OnLoadMoreListener;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class CalendarInviteActivity extends SherlockActivity{
	
	/**
	 * Shows either the accumulated attendees or one set of search results; setItems swaps between
	 * them.
	 */
	CalendarInviteListAdapter adapter;
	LoadMoreListView list;
	/**
	 * Page size for both the paged and the search requests, and the threshold for spotting the
	 * last page.
	 */
	int limit = 10;
	/**
	 * One-based number of the next page to request; it only moves on after a valid response, so a
	 * failed request is retried with the same page.
	 */
	int page = 1;
	/**
	 * Stops a second page request from starting while one is in flight; set in loadPeople and
	 * cleared on any reply or in onError.
	 */
	boolean loading = false;
	/**
	 * Copy of the list's end-of-data state, kept here so it can be put back on the list after a
	 * search changed it.
	 */
	boolean allLoaded = false;
	boolean firstLoaded = false;
	/**
	 * Every page loaded so far; search results never replace it.
	 */
	List<Person> attendees = new ArrayList<Person>();
	/**
	 * The address of the search whose reply is awaited; null while the text is empty.
	 */
	String searchUrl;
	EditText search;
	ImageButton cancel;
	
    private ProgressDialog progressDialog;
	
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	
	/**
	 * Must run after setContentView and before any callback calls showNoData or hideNoData, since
	 * those use these views unguarded.
	 */
	private void initNoData(){
		noDataLL = (LinearLayout)findViewById(R.id.no_data_ll);
		noDataImg = (View)findViewById(R.id.no_data_img);
		noDataText = (TextView)findViewById(R.id.no_data_text);
	}
	
	public void showNoData(String text,  boolean showImg){
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(text);
	}
	
	public void hideNoData(){
		noDataLL.setVisibility(View.GONE);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		
		// search and cancel are only assigned here, so they stay null until the menu is built;
		// onPause checks search for null for this reason.
		getSupportMenuInflater().inflate(R.menu.news_menu, menu);
		menu.findItem(R.id.news_search).setIcon(ActionBarUtil.getSearchIcon());
		
		RelativeLayout searchLayout = (RelativeLayout)menu.findItem(R.id.news_search).getActionView();
		
		search = (EditText)searchLayout.findViewById(R.id.search_edit_text);
		
    	search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    	// The Done action hides the keyboard and consumes the event; other actions return
		    	// false so default handling still runs.
		    	boolean result = false;
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		        	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        	imm.hideSoftInputFromWindow(search.getWindowToken(),0);	
		        	result = true;
		        }
                return result;

		    }
		});
		
		cancel = (ImageButton)searchLayout.findViewById(R.id.search_clear_button);
		
		ActionBarUtil.setEditTextTheme(search, 1);
		cancel.setImageResource(ActionBarUtil.getXIcon());

		
		search.setHint(R.string.invite);
		// Hidden until there is text; searchPeople toggles it on each edit.
		cancel.setVisibility(View.GONE);
		
		search.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			public void afterTextChanged(Editable s) {
				// Fires on every edit, so each keystroke sends a search request, and an empty
				// string restores the paged list instead.
				searchPeople(s.toString());
			}
		});
		
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Setting empty text triggers afterTextChanged, which calls searchPeople with an
				// empty string and so restores attendees.
				search.setText("");
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(),0);
			}
		});
		
		MenuItem menuItem = menu.findItem(R.id.news_search);
		menuItem.setOnActionExpandListener(new OnActionExpandListener() {
			
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				
				search.requestFocus();
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(search, InputMethodManager.SHOW_FORCED);
				
				
				// While the empty search view is open, paging is switched off and the list
				// emptied, so scrolling cannot load attendee pages into it.
				list.setAllLoaded(true);
				adapter.setItems(new ArrayList<Person>());
				showNoData(getString(R.string.no_people), false);
				return true;
			}
			
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        	imm.hideSoftInputFromWindow(search.getWindowToken(),0);
				
	        	// Collapsing puts back the end-of-data state recorded in allLoaded, together with
	        	// the full attendees list.
	        	if (!allLoaded) {
					list.setAllLoaded(false);
				}else{
					list.setAllLoaded(true);
				}
				adapter.setItems(attendees);
				
				if(attendees.size() > 0){
					hideNoData();
		        }else{
		        	showNoData(getString(R.string.no_people), false);
		        }
				return true;
			}
		});
		
		return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
    	
		// When Util.isIfXlarge() is true the orientation is left unspecified; otherwise it is
		// locked to portrait.
		if(Util.isIfXlarge()){
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);	
        	
        }else{
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
		
		// Set before anything else so that any way of finishing reports a cancelled result unless
		// this is changed later.
		setResult(RESULT_CANCELED);
		
        ActionBarUtil.setTheme();
        // Applied before super.onCreate and setContentView so the inflated layout and action bar
        // use this theme.
        setTheme(ActionBarUtil.THEME);
        
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.private_conversation_recipient);
		
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
        ActionBarUtil.initActionBar(getSupportActionBar());
        
        getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		getSupportActionBar().setTitle(getString(R.string.invite));
		
		// Must be matched by unregisterReceiver in onDestroy.
		Util.registerMessageReceiver(this, mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));
		
		// initNoData runs first because initGui starts loadPeople, and its callback calls
		// showNoData or hideNoData.
		initNoData();
		initGui();
		
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Private message recipient view");
	 }
	
	@Override
	protected void onStart() {
	    super.onStart();
        // Paired with onEndSession in onStop.
        FlurryAgent.onStartSession( this, "FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// search is null if the options menu was never created.
		if(search != null){
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    	imm.hideSoftInputFromWindow(search.getWindowToken(),0);
		}

	}
	

	
	/**
	 * GUI methods
	 */
	private void initGui(){
		
		list = (LoadMoreListView)findViewById(R.id.listview);
		
		adapter = new CalendarInviteListAdapter(this);
		list.setAdapter(adapter);
		
		list.setOnLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				System.err.println("onLoadMore");
				// The list may ask for more while a page is still pending; such calls are dropped.
				if (loading)
					return;
				loadPeople();
			}
		});
		
		// firstLoaded is false on a new instance, so the first page is always requested here;
		// WebServiceCallback2 sets it after the first valid page.
		if(!firstLoaded){
			loadPeople();
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        // Returns false after finishing, so handling of the item still goes on to other
	        // handlers.
	        finish();
	        break;
	    case com.slidingmenu.lib.R.id.abs__home:
	        finish();
	
	    default:
	        break;
	    }
	
	    return false;
	}
	
	@Override
	public void onBackPressed() {
		// finish is called before super.onBackPressed, which would also finish the activity.
		finish();
		super.onBackPressed();
	}
	
	/**
	 * Show people when searching
	 */
	private void searchPeople(String search){
		// Non-empty text queries the search service; empty text restores the paged attendees and
		// their end-of-data state.
		if(search.length() > 0){
			cancel.setVisibility(View.VISIBLE);
			
			String searchText = search;

            try {
            	// On an encoding failure the raw text is sent unencoded.
            	searchText = URLEncoder.encode(search, "utf-8");
            } catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			// The search request has no page parameter, so it returns at most limit results and is
			// never paged.
			String url = NetworkUtils.PEOPLE_SEARCH_SERVICE + "?text=" + searchText + "&limit=" + limit;
			searchUrl = url;
			WebServiceClient.doGet(url, new WebServiceCallback(url));
			
		}else{
			searchUrl = null;
			cancel.setVisibility(View.GONE);
			if (!allLoaded) {
				list.setAllLoaded(false);
			}else{
				list.setAllLoaded(true);
			}
			adapter.setItems(attendees);
			// Invalidated rather than just changed, because the adapter's data set was swapped out
			// entirely.
			adapter.notifyDataSetInvalidated();
			
			if(attendees.size() > 0){
				hideNoData();
	        }else{
	        	showNoData(getString(R.string.no_people), false);
	        }
			
		}
	}
	
	private void loadPeople(){
		System.err.println("loadPeople");
		loading = true;
		// Example: page 2 with limit 10 gives PEOPLE_SERVICE +
		// "?page=2&limit=10&person_type=attendee".
		String url = NetworkUtils.PEOPLE_SERVICE + "?page=" + page + "&limit=" + limit+"&person_type=attendee";
		
		WebServiceClient.doGet(url, new WebServiceCallback2(url));
	}
	
	@Override
	protected void onDestroy() {
		// Any exception from unregistering, such as a receiver that is not registered, is ignored
		// so super.onDestroy still runs.
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}
		
		super.onDestroy();
	}
	
	private final BroadcastReceiver mHandleMessageReceiver =  new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Type 1 carries message, id, name, image_timestamp and body; type 3 carries only
			// message; any other type is ignored.
			int type = intent.getExtras().getInt("type");
			if(type == 1){
				final String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				
				final String msgBody = intent.getExtras().getString("body");
				
				final LinearLayout notificationBtn  = (LinearLayout)findViewById(R.id.button_notification_ll);
				
				final TextView notifTitle =  (TextView)findViewById(R.id.button_notification_title);	
				final TextView notifBody =  (TextView)findViewById(R.id.button_notification_body);
				
				notificationBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// When Util.isIfXlarge() is true, a tap opens MainActivity with the id and
						// clears the activities above it; otherwise it hides the bar and opens
						// PrivateConversationActivity with id, name and image_timestamp.
						if(Util.isIfXlarge()){
							Intent i = new Intent(context, MainActivity.class);
							i.putExtra("id_notification", personId);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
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
				// Each broadcast posts its own hide message 5000 ms later, separate from any hide
				// still pending from an earlier broadcast.
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			}else if(type == 3){
				final String newMessage = intent.getExtras().getString("message");
				
				final LinearLayout notificationBtn  = (LinearLayout)findViewById(R.id.button_notification_ll);
				final TextView notifTitle =  (TextView)findViewById(R.id.button_notification_title);	
				final TextView notifBody =  (TextView)findViewById(R.id.button_notification_body);
				
				notificationBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						
						Intent notificationIntent = new Intent(context, NewsActivity.class);
		    			
		    			notificationBtn.setVisibility(View.GONE);
		    			startActivity(notificationIntent);
			 
					}
				});
				
				// The title comes from a fixed resource, and the broadcast's message becomes the
				// body.
				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);
				
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			}
			
		}
	};
	
	/**
	 * Created inside onReceive on the main thread, so it is tied to the main looper and
	 * handleMessage may change the view there.
	 */
	public class NotificationHandler extends Handler{
		
		View v;
		
		public NotificationHandler(View v){
			this.v = v;
		}
		
		// Hides the view once the delayed message arrives.
		@Override
		public void handleMessage(Message msg) {
			// Ignores the message's contents; only its arrival matters.
			v.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Handles search responses; it keeps the request url so that Reload in the error dialog
	 * repeats the same query.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		
		ByteArrayInputStream stream = null;
		String url;
		
		public WebServiceCallback(String url){
			this.url = url;
		}
		
		@Override
		public void onResponseReceived(byte[] response) {
			
			// A reply to an earlier text, cleared or typed on since, is dropped.
			if (!url.equals(searchUrl)) return;
			JSonParser parser = new JSonParser();
			
			if (parser.isValid(response)) {
				
				List<Person> resultList = parser.getPeopleSearch(response, false, "/attendees.json");

				// Search results replace the adapter's items but are never copied into attendees,
				// so the paged list survives the search.
				adapter.setItems(resultList);
				adapter.notifyDataSetInvalidated();
				
				if(resultList.size() > 0){
					hideNoData();
		        }else{
		        	showNoData(getString(R.string.no_people), false);
		        }
				
			}else{
				// The error text comes from the response body; the list is left as it was.
				ConnectionError error = parser.getError(response);
				Toast.makeText(CalendarInviteActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(Exception exception) {
			// A failed search empties the view to the no-people message and offers Reload, which
			// sends the same url with a new callback; a failed earlier search is dropped.
			if (!url.equals(searchUrl)) return;
			showNoData(getString(R.string.no_people), false);
			if (exception instanceof Exception) {
				final WarningDialog dialog = new WarningDialog(CalendarInviteActivity.this, "Error", true, true);

				dialog.show();

				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));

				dialog.setOkButtonOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						WebServiceClient.doGet(url, new WebServiceCallback(url));

						dialog.dismiss();
					}
				});

			}
			
		}
	};
	
/**
 * Handles paged attendee responses; the stored url holds the page number, so Reload requests the
 * same page again.
 */
private class WebServiceCallback2 implements WebServiceClient.IWebserviceCallback {
		
		ByteArrayInputStream stream = null;
		String url;
		
		public WebServiceCallback2(String url){
			this.url = url;
		}
		
		@Override
		public void onResponseReceived(byte[] response) {
			
			JSonParser parser = new JSonParser();
			
			if (parser.isValid(response)) {
				
				List<Person> resultList = parser.getPeopleSearch(response, false, "/attendees.json");
				// Appends rather than replaces, so the adapter always shows every page loaded so
				// far.
				attendees.addAll(resultList);
				adapter.setItems(attendees);
				list.onLoadMoreComplete();
		        
		        if(attendees.size() > 0){
					hideNoData();
		        }else{
		        	showNoData(getString(R.string.no_people), false);
		        }
		        
		        // A short page means there is nothing more to load
		        if(resultList.size() < limit){
		        	// Example: with limit 10, a page of 7 ends paging; a page of exactly 10 keeps
		        	// paging on, so the next request may return 0 rows before this fires.
		        	list.allLoaded();
		        	allLoaded = true;
		        }
		        
				// Advanced only here, after a valid response, so the next loadPeople asks for the
				// following page.
				page++;
				loading = false;
				if (!firstLoaded) {
					firstLoaded = true;
				}
				
			}else{
				ConnectionError error = parser.getError(response);
				// On an invalid response page is not advanced, and load-more may ask for it again.
				loading = false;
				list.onLoadMoreComplete();
				Toast.makeText(CalendarInviteActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
			}
			
		}

		@Override
		public void onError(Exception exception) {
			// Cleared so that either load-more or the dialog's Reload can start a new request.
			loading = false;
			if (exception instanceof Exception) {
				final WarningDialog dialog = new WarningDialog(CalendarInviteActivity.this, "Error", true, true);

				dialog.show();

				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));

				dialog.setOkButtonOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Stops Reload from sending a duplicate request if a load is already
						// running; the dialog stays open in that case.
						if (!loading) {
							loading = true;
							WebServiceClient.doGet(url, new WebServiceCallback2(url));
							dialog.dismiss();
						}
					}
				});

			}
		}
		
	};
	
	
}
