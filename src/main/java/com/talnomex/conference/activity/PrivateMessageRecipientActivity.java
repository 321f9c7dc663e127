/*
 * Shows a list of attendees, loaded page by page, from which a private-message recipient is
 * chosen, plus an action-bar search box that swaps the list for server search results. loadPeople
 * requests a page, and WebServiceCallback2 appends it to attendees, advances page and marks the
 * list fully loaded when a page comes back short; the loading flag keeps page requests from
 * overlapping. searchPeople sends a search whose WebServiceCallback replaces the adapter contents
 * without touching attendees, so clearing the text or collapsing the search view restores the
 * accumulated list. A broadcast receiver registered in onCreate and unregistered in onDestroy
 * shows an in-app banner for incoming events, which NotificationHandler hides five seconds later.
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
import android.view.View;
import android.view.animation.AnimationUtils;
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
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.StringManager;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.adapter.PersonSearchListAdapter;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;
import com.talnomex.util.LoadMoreListView;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class PrivateMessageRecipientActivity extends SherlockActivity {
	
	EditText search;
	ImageButton cancel;
	LoadMoreListView list;
	/**
	 * Page size sent with both the paged and the search requests; it is also the threshold for
	 * spotting the last page, so with 10 a page of 7 people means nothing is left to load.
	 */
	int limit = 10;
	/**
	 * Next page number to request; starts at 1 and is advanced only after a valid page response.
	 */
	int page = 1;
	/**
	 * Set when a page request starts and cleared on response or error; the load-more listener and
	 * the retry dialog check it so only one page request runs at a time.
	 */
	boolean loading = false;
	/**
	 * Remembers whether the last page was reached so the list's load-more state can be restored
	 * after searching has overridden it.
	 */
	boolean allLoaded = false;
	boolean firstLoaded = false;
	private ProgressDialog progressDialog;
	PersonSearchListAdapter adapter;
	/**
	 * Accumulated attendee pages. Search results never go in here, so this is the base list shown
	 * whenever no search text is present.
	 */
	List<Person> attendees = new ArrayList<Person>();
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	
	
	/**
	 * Must run after setContentView and before any response arrives, because showNoData and
	 * hideNoData use these views without null checks.
	 */
	private void initNoData() {
		noDataLL = (LinearLayout) findViewById(R.id.no_data_ll);
		noDataImg = (View) findViewById(R.id.no_data_img);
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
	
	/**
	 * Hides its view on whatever message it receives; used with a delayed empty message to close
	 * the notification banner after a fixed time.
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
   * The search and cancel fields are assigned only here, when the menu is built, so the text
   * watcher and cancel button are wired up at the same point.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      getSupportMenuInflater().inflate(R.menu.news_menu, menu);
      menu.findItem(R.id.news_search).setIcon(ActionBarUtil.getSearchIcon());
      RelativeLayout searchLayout = (RelativeLayout) menu.findItem(R.id.news_search).getActionView();    
      search = (EditText) searchLayout.findViewById(R.id.search_edit_text);
      cancel = (ImageButton) searchLayout.findViewById(R.id.search_clear_button);
      ActionBarUtil.setEditTextTheme(search, 1);
      cancel.setImageResource(ActionBarUtil.getXIcon());
      search.setHint(R.string.send_to_hint);
      cancel.setVisibility(View.GONE);
      
      // Each text change, including clearing to empty, calls searchPeople, so typing "abc" sends
      // three separate search requests.
      search.addTextChangedListener(new TextWatcher() {            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                    searchPeople(s.toString());
            }
    });      
      
cancel.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                    // Setting empty text fires afterTextChanged, which takes searchPeople's empty
                    // branch and restores the attendee list.
                    search.setText("");
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
            }
    });
      
      MenuItem menuItem = menu.findItem(R.id.news_search);        

menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                            // Restores the load-more state that expanding the search view
                            // overrode, using the remembered allLoaded flag.
                            if(!allLoaded)
                            		list.setAllLoaded(false);
                            else
                            		list.setAllLoaded(true);
                            adapter.setItems(attendees);
                            if(attendees.size() > 0)
                            	hideNoData();
                            else showNoData(getString(R.string.no_people), false);
                            return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                            search.requestFocus();
                            InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            mgr.showSoftInput(search, InputMethodManager.SHOW_FORCED);
                            // While the search view is open the list shows nothing and is marked
                            // fully loaded, so scrolling cannot trigger page loads that would mix
                            // attendee pages into search results.
                            list.setAllLoaded(true);
                            adapter.setItems(new ArrayList<Person>());
                            showNoData(getString(R.string.no_people), false);
                            return true;
                    }
          
      });
      
      return super.onCreateOptionsMenu(menu);
  }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {


		// Extra-large screens may rotate freely; others are locked to portrait.
		if(Util.isIfXlarge())
	    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	    else
	    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	
		ActionBarUtil.setTheme();	
		
		// The theme has to be applied before super.onCreate and setContentView so the inflated
		// views pick it up.
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.private_conversation_recipient);
		
		
	    getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
        ActionBarUtil.initActionBar(getSupportActionBar());
        getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
        getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(StringManager.getString(this, "new_private_message"));
        
		// The receiver field is initialised at construction, so it is ready here; onDestroy
		// unregisters it.
		Util.registerMessageReceiver(this, mHandleMessageReceiver,
	            new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));
		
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
	
	private void initGui()
	{
		list = (LoadMoreListView) findViewById(R.id.listview);
		adapter = new PersonSearchListAdapter(this);
		list.setAdapter(adapter);
		
		// Fires as the user scrolls near the end; skipped while a page request is still in flight.
		list.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
			public void onLoadMore() {
				System.err.println("onLoadMore");
				if (!loading)
					loadPeople();
			}
		});
			
		// firstLoaded is false on a fresh instance, so the first page is always requested when the
		// screen opens.
		if(!firstLoaded)
			loadPeople();
	}

  /**
   * Both home ids close the screen; false is returned for every item, handled or not.
   */
  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        this.finish();
	        break;
	    case com.slidingmenu.lib.R.id.abs__home:
	        this.finish();
	        break;
	    
	    }
	    return false;
	} 
  
  @Override
  public void onBackPressed() {
	  this.finish();
	  super.onBackPressed();
  }
  
	/**
	 * Callback for search requests. It keeps its URL so the error dialog can resend the same
	 * query, and it changes only the adapter, never attendees, page or loading.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url = null;
		
		public WebServiceCallback(String s){
			url  = s;
		}
		
		public void onResponseReceived(byte[] response) {
			
			JSonParser parser = new JSonParser();
			if (parser.isValid(response)) {
				List<Person> resultList = parser.getPeopleSearch(response,false,"/attendees.json");
				adapter.setItems(resultList);	
				// Invalidating makes the list rebuild its rows for the replaced item set.
				adapter.notifyDataSetInvalidated();
					if(resultList.size() > 0)
						hideNoData();
					else
						showNoData("No People", false);
					
			}

			else {
				// An invalid body is turned into an error message shown as a toast; the current
				// list stays as it was.
				ConnectionError error = parser.getError(response);
				Toast.makeText(PrivateMessageRecipientActivity.this, error.getMessage(),
						Toast.LENGTH_SHORT).show();
			}

		}

		public void onError(Exception exception) {
			
			// On a transport error the empty state is shown at once, and the dialog's reload
			// button resends the same search URL with a fresh callback.
			showNoData("No People", false);
			if (exception instanceof Exception) {
				final WarningDialog dialog = new WarningDialog(
						PrivateMessageRecipientActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						WebServiceClient
								.doGet(url,
										new WebServiceCallback(
												url));
						dialog.dismiss();
					}
				});

			}
		}
	}
	
	private void searchPeople(String search) {
		// Empty text means the search was cleared, so the base attendee list comes back instead of
		// a request.
		if (search.length() > 0) {
			cancel.setVisibility(View.VISIBLE);
			String searchText = search;
			try {
				// Encodes the query for the URL, e.g. "Ann Lee" becomes "Ann+Lee". UTF-8 is always
				// supported in Java, so the catch branch's fallback to the raw text is not reached
				// in practice.
				searchText = URLEncoder.encode(search, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Search requests carry only text and limit, with no page, so at most one batch of
			// results is shown, e.g. PEOPLE_SEARCH_SERVICE + "?text=Ann+Lee&limit=10".
			String url = NetworkUtils.PEOPLE_SEARCH_SERVICE + "?text=" + searchText
					+ "&limit=" + limit;
			WebServiceClient.doGet(url, new WebServiceCallback(url));

		} else {
			cancel.setVisibility(View.GONE);
			// Puts the load-more footer back to what the paged list had before searching began.
			if(!allLoaded)
        		list.setAllLoaded(false);
        else
        		list.setAllLoaded(true);
			adapter.setItems(attendees);
			adapter.notifyDataSetInvalidated();
			if(attendees.size() > 0)
				hideNoData();
			else showNoData(getString(R.string.no_people), false);
			
		}

	}
	

	/**
	 * Callback for paged attendee requests. It owns the progress of paging: it appends results,
	 * advances page, clears loading and detects the last page.
	 */
	private class WebServiceCallback2 implements WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url = null;
		
		public WebServiceCallback2(String s){
			url  = s;
		}
		
		public void onResponseReceived(byte[] response) {
			
			JSonParser parser = new JSonParser();
			if (parser.isValid(response)) {
					
				List<Person> resultList = parser.getPeopleSearch(response,false,"/attendees.json");
				// Pages are appended, so after three full pages with a limit of 10, attendees
				// holds 30 people.
				attendees.addAll(resultList);
				adapter.setItems(attendees);
				// Tells the list the pending load-more finished so it can fire again on the next
				// scroll.
				list.onLoadMoreComplete();
				if(attendees.size() > 0)
					hideNoData();
				else
					showNoData("No People", false);
				// A short page ends paging: with limit 10, a page of 4 sets allLoaded. A page of
				// exactly 10 leads to one more request, which may come back empty.
				if (resultList.size() < limit) {
					list.allLoaded();
					allLoaded = true;
				}
				// Advanced only here, on success, so a failed or invalid response leaves page
				// unchanged and a retry asks for the same page again.
				page++;
				loading = false;
				if (!firstLoaded)
					firstLoaded = true;
			}

			else {
				// loading is cleared so later scrolling can retry, but page is not advanced.
				loading = false;
				ConnectionError error = parser.getError(response);
				Toast.makeText(PrivateMessageRecipientActivity.this, error.getMessage(),
						Toast.LENGTH_SHORT).show();
			}

		}

		public void onError(Exception exception) {
			// Cleared before the dialog opens so either the dialog's reload button or a later
			// scroll can start the next request.
			loading = false;
			
			if (exception instanceof Exception) {
				final WarningDialog dialog = new WarningDialog(
						PrivateMessageRecipientActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// If another page request started while the dialog was open, the click
						// does nothing and the dialog stays up.
						if (!loading) {
							loading = true;
							WebServiceClient
									.doGet(url,
											new WebServiceCallback2(
													url));
							dialog.dismiss();
						}
					}
				});

			}
		}
	}
	
	/**
	 * Marks a load as in flight and requests the current page, e.g. page 2 with limit 10 gives
	 * "?page=2&limit=10&person_type=attendee"; WebServiceCallback2 then updates page and loading.
	 */
	private void loadPeople() {
		System.err.println("loadPeople");
		loading = true;
		String url = NetworkUtils.PEOPLE_SERVICE + "?page=" + page + "&limit="
				+ limit + "&person_type=attendee" ;
		WebServiceClient.doGet(url, new WebServiceCallback2(
				url));
		
	}
  
	/**
	 * Each handled type fills the same banner views with a title and body, sets what a tap opens,
	 * shows the banner with an animation and schedules it to hide after 5000 ms; any other type
	 * value is ignored.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			int type = intent.getExtras().getInt("type");
			// new message
			if (type == 1) {
				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt(
						"image_timestamp");
				final String msgBody = intent.getExtras().getString("body");

				final LinearLayout notificationBtn = (LinearLayout) PrivateMessageRecipientActivity.this
						.findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) PrivateMessageRecipientActivity.this
						.findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) PrivateMessageRecipientActivity.this
						.findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// On extra-large screens the tap goes through MainActivity, passing the
						// person id and type 1 and clearing activities above it; elsewhere the
						// conversation screen opens directly with id, name and image timestamp.
						if (Util.isIfXlarge()) {
							Intent intent = new Intent(context,
									MainActivity.class);
							intent.putExtra("id_notification", personId);
							intent.putExtra("type_notification", 1);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} else {
							Intent notificationIntent = new Intent(
									context,
									PrivateConversationActivity.class);
							notificationIntent.putExtra("id", personId);
							notificationIntent.putExtra("name", personName);
							notificationIntent.putExtra("image_timestamp",
									imageTimestamp);
							// The banner is hidden before leaving so it is gone when the user
							// returns.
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
				// A new handler is made for each broadcast, and its delayed empty message hides
				// this banner after five seconds.
				new NotificationHandler(notificationBtn).sendMessageDelayed(
						new Message(), 5000);
			}
			// news notification
			else if (type == 3) {
				String newMessage = intent.getExtras().getString("message");

				final LinearLayout notificationBtn = (LinearLayout) PrivateMessageRecipientActivity.this
						.findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) PrivateMessageRecipientActivity.this
						.findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) PrivateMessageRecipientActivity.this
						.findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent notificationIntent = new Intent(
								context, NewsActivity.class);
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
			}
			// appointment notification, opens the appointment details
			else if (type == 4) {
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) PrivateMessageRecipientActivity.this
						.findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) PrivateMessageRecipientActivity.this
						.findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) PrivateMessageRecipientActivity.this
						.findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intentAppointment = new Intent(
								context,
								CalendarAppointmentDetailsActivity.class);
						// The appointment id is read from the broadcast intent when the banner is
						// tapped, since the final intent is captured by the listener.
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
				new NotificationHandler(notificationBtn).sendMessageDelayed(
						new Message(), 5000);
			}
			// appointment notification, opens the calendar
			else if (type == 5 || type == 6) {
				// Types 5 and 6 are handled the same way: the banner opens the calendar pager with
				// the appointment title.
				String newMessage = intent.getExtras().getString("message");

				final LinearLayout notificationBtn = (LinearLayout) PrivateMessageRecipientActivity.this
						.findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) PrivateMessageRecipientActivity.this
						.findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) PrivateMessageRecipientActivity.this
						.findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent notificationIntent = new Intent(
								context,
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
	
	/**
	 * Unregistering is wrapped so any exception it throws is ignored and super.onDestroy still
	 * runs.
	 */
	@Override
	  protected void onDestroy() {
	      try {
	        unregisterReceiver(mHandleMessageReceiver);
	      } catch (Exception e) {
	      }
	      super.onDestroy();
	}
}
