/*
 * Shows news items from a web service as a list of inflated rows, with an action-bar search box
 * that filters them by content and a cached JSON file as the fallback when the request fails.
 * onCreate shows a progress dialog and calls loadData, whose WebServiceCallback parses the
 * response into the shared news list and redraws through initSessionGui; filterNews redraws from
 * the same list for a query. A broadcast receiver registered in onCreate turns push messages into
 * a banner that NotificationHandler hides five seconds later. fromNotification decides whether
 * leaving the screen first brings up MainActivity.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.model.News;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class NewsActivity extends SherlockActivity {

    /**
     * Row container that initSessionGui and filterNews empty and refill with one inflated news_row
     * per item.
     */
    ViewGroup newsViews;
    LayoutInflater inflater;
    /**
     * Replaced as a whole by a non-empty parse result from the server or the offline file; items
     * are never appended.
     */
    List<News> news = new ArrayList<News>();
    /**
     * Set to true when a request starts and back to false only in onError; the reload button
     * starts a new request only while it is false.
     */
    boolean loading = false;
    /**
     * Holds the NOTIFICATION extra, -1 when it is absent; runHomeOrFinish only reacts to the value
     * 1.
     */
    int fromNotification;
    /**
     * Both views come from the search action view and stay null until onCreateOptionsMenu runs;
     * filterNews is reached only through this box's watcher, so cancel is set by then.
     */
    EditText search;
    ImageButton cancel;
    
    private ProgressDialog progressDialog;
    
    private LinearLayout noDataLL;
    private View noDataImg;
    private TextView noDataText;
    
    /**
     * Must run after setContentView, because findViewById looks only in the inflated layout;
     * showNoData and hideNoData dereference these fields.
     */
    private void initNoData(){
    	noDataLL = (LinearLayout) findViewById(R.id.no_data_ll);
        noDataImg = (View)findViewById(R.id.no_data_img);
        noDataText = (TextView)findViewById(R.id.no_data_text);
    }
    
    /**
     * The label is set from the no_news string resource, and showImg alone decides whether the
     * image is shown.
     */
    public void showNoData(String text, boolean showImg){
    	noDataLL.setVisibility(View.VISIBLE);
    	noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
    	noDataText.setText(getString(R.string.no_news));
    }
    
    public void hideNoData(){
    	noDataLL.setVisibility(View.GONE);
    }
    
	/**
	 * Updates fromNotification when an intent is delivered to this running activity; with no
	 * extras the previous value is kept.
	 */
	@Override
	public void onNewIntent(Intent intent)  {
	    Bundle extras=intent.getExtras();
	        
	    if (extras!=null) 
	      fromNotification=extras.getInt("NOTIFICATION", -1);
	    
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Stores 0 under the NEWS_EXCLAMATION preference each time the screen comes to the
		// foreground.
		PreferencesUtil.putInt("NEWS_EXCLAMATION", 0);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.news_menu, menu);
		
		menu.findItem(R.id.news_search).setIcon(ActionBarUtil.getSearchIcon());

		RelativeLayout searchLayout = (RelativeLayout) menu.findItem(R.id.news_search).getActionView();
		search = (EditText) searchLayout.findViewById(R.id.search_edit_text);
		cancel = (ImageButton) searchLayout.findViewById(R.id.search_clear_button);

		ActionBarUtil.setEditTextTheme(search, 1);
		cancel.setImageResource(ActionBarUtil.getXIcon());
		// Starts hidden; filterNews shows it only while the query is non-empty.
		cancel.setVisibility(View.GONE);

		search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, including the clear done by the cancel button.
				NewsActivity.this.filterNews(s.toString());

			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Emptying the box fires afterTextChanged, so filterNews restores the full list
				// and hides this button.
				search.setText("");
                
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
			}
		});

		MenuItem menuItem = menu.findItem(R.id.news_search);

		menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				search.requestFocus();
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(search, InputMethodManager.SHOW_FORCED);

				return true; // Return true to expand action view
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
				return true;
			}
		});

		return super.onCreateOptionsMenu(menu);
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		// Only extra-large screens may rotate; all others are locked to portrait.
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// The theme is applied before super.onCreate so that the views created afterwards use it.
		ActionBarUtil.setTheme();
		this.setTheme(ActionBarUtil.THEME);
        super.onCreate(savedInstanceState);
		
		fromNotification = getIntent().getIntExtra("NOTIFICATION", -1);

		setContentView(R.layout.news);
		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.news_title);
		getSupportActionBar().setDisplayUseLogoEnabled(true);

		ActionBarUtil.initActionBar(getSupportActionBar());

		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
		
        // The same receiver is unregistered in onDestroy.
        Util.registerMessageReceiver(this, mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));
        
        // The dialog stays up until the web service callback dismisses it on success or on error.
        progressDialog = new ProgressDialog(this);
        progressDialog.show();  
        progressDialog.setMessage(getString(R.string.getting_data));
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        // initNoData and initGui follow loadData; the callback touches newsViews and the no-data
        // views, so both must be set by the time it fires.
        loadData();
		initNoData();
        initGui();
        
        FlurryAgent.onPageView();
		FlurryAgent.logEvent("News view");
	}
    
    @Override
	protected void onStart()  {
	    super.onStart();
	    
	    // Each session opened here is closed in onStop.
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
    
    @Override
	protected void onStop() {
	    super.onStop();

	    FlurryAgent.onEndSession(this);
	}

	
	/**
	 * Sets up the inflater and container and draws whatever is currently in news.
	 */
	private void initGui()
	{
		newsViews = (ViewGroup) findViewById(R.id.news_list);
		inflater = LayoutInflater.from(this);

		initSessionGui();
	}
	
    /**
     * Matches case-insensitively on content as a substring: the query "KEY" keeps an item whose
     * content is "The keynote starts soon". An empty query shows every item again through
     * initSessionGui.
     */
    private void filterNews(String text) {
        if (text.length() > 0 && !text.equals("")) {
            cancel.setVisibility(View.VISIBLE);
            newsViews.removeAllViews();

            for (News n : news) {
                if (n.getContent().toLowerCase().contains(text.toLowerCase())) {
                    View view;
                    TextView content;
                    TextView time;

                    view = inflater.inflate(R.layout.news_row, null);

                    content = (TextView) view.findViewById(R.id.news_row_text);
                    time = (TextView) view.findViewById(R.id.news_row_time);
                    ImageView imgView = (ImageView) view.findViewById(R.id.photo_container);
                    // Rows whose timestamp is 0 or less hide the image view instead of requesting
                    // an image.
                    if (n.getTimestamp() > 0) {
                        ImageManager.getInstance().getImage(imgView, n.getImgUrl(), n.getTimestamp(), null);
                    } else {
                        imgView.setVisibility(View.GONE);
                    }
                    
                    content.setText(n.getContent());
                    time.setText(n.getDate());

                    newsViews.addView(view);
                }
            }
        } else {
            cancel.setVisibility(View.GONE);
            initSessionGui();
        }
    }
	
	/**
	 * Rebuilds every row from news, then shows the no-data panel without an image when the list is
	 * empty and hides it otherwise.
	 */
	private void initSessionGui(){
	    newsViews.removeAllViews();

        for (News n : news) {
    		
    		ImageManager imgMan = ImageManager.getInstance();
    		
    		View view;
    		TextView content;
    		TextView time;
        	ImageView imgView;
    		
    		view = inflater.inflate(R.layout.news_row, null);

    		content = (TextView) view.findViewById(R.id.news_row_text);
    		time = (TextView) view.findViewById(R.id.news_row_time);
    		imgView = (ImageView) view.findViewById(R.id.photo_container);
    		
    		if (n.getTimestamp() > 0) {
    			imgMan.getImage(imgView, n.getImgUrl(), n.getTimestamp(), null);
    		} else {
    			imgView.setVisibility(View.GONE);
    		}

    		content.setText(n.getContent());
    		time.setText(n.getDate());
    
    		newsViews.addView(view);
    	}
        
        if (news.size() > 0){
        	hideNoData();
        } else {
        	showNoData(getString(R.string.no_news), false);
        }
	}
	
	/**
	 * When opened from a notification (fromNotification == 1), MainActivity is started with
	 * CLEAR_TOP and SINGLE_TOP, so an existing instance is brought forward rather than stacked;
	 * this screen is finished in every case.
	 */
	private void runHomeOrFinish() {
		if (fromNotification == 1) {
		    Intent intent = new Intent(this, MainActivity.class);
		    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
		                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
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
		switch (item.getItemId()) {
		case android.R.id.home:
			runHomeOrFinish();
			break;
		case com.slidingmenu.lib.R.id.abs__home:
			runHomeOrFinish();
			break;
		default:
			break;
		}
		return false;
	}
	
	/**
	 * Puts the current local time into the query in yyyy-MM-dd HH:mm:ss form; the one space
	 * between date and time becomes %20 and the colons are left as they are.
	 */
	private void loadData() {
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = Calendar.getInstance().getTime();
		String stringDate = dateformat.format(date);
		
		String url = NetworkUtils.NEWS_SERVICE + "?date=" + stringDate;
		url = url.replace(" ", "%20");
		loading = true;
		
		// The callback keeps the URL so that the reload button can repeat the same request.
		WebServiceClient.doGet(url, new WebServiceCallback(url));
	}

    /**
     * Handles one request; a fresh instance is built for each retry.
     */
    private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;
		
		public WebServiceCallback(String url) {
			super();
			this.url = url;
		}

		/**
		 * A non-empty result replaces both the app-wide copy and this screen's list and redraws
		 * it; a null or empty result leaves the current rows as they are. The dialog is dismissed
		 * in both cases.
		 */
		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			List<News> newsList = parser.getNews(response);
			
			if (newsList != null && newsList.size() > 0) {
				App.setNews(newsList);
				news = newsList;
				initSessionGui();
			}
			
			progressDialog.dismiss();
		}			
		

		/**
		 * Falls back to the cached file first; only when that read fails does it show the no-data
		 * panel and a dialog whose OK button retries.
		 */
		@Override
    	public void onError(Exception exception) {
        	loading = false;
        	progressDialog.dismiss();
        	
        	if (!readOfflineState()) {
        		showNoData("No News", false);
        		
                if (exception instanceof Exception)
                {
                	progressDialog.dismiss();
        			final WarningDialog dialog = new WarningDialog(NewsActivity.this, "Error", true, true);
        			dialog.show();
        			dialog.setTitle(getString(R.string.error));
            		dialog.setInfoText(getString(R.string.internet_connection_error));
            		dialog.setOkButtonText(getString(R.string.reload));
            		dialog.setCancelButtonText(getString(R.string.cancel));
            		
            		dialog.setOkButtonOnClickListener(new View.OnClickListener() {	
            			@Override
            			public void onClick(View v) {
            		    	// The check keeps repeated taps from starting several requests at
            		    	// once.
            		    	if (!loading) {
            		        	loading = true;
            		        	progressDialog.show();

            		    		// Uses the URL stored in this callback, so the retry keeps the
            		    		// date of the first request.
            		    		WebServiceClient.doGet(url, new WebServiceCallback(url));
            		        	dialog.dismiss();
            		    	}
            			}
            		});
                }
        	}
        }
    }
    
	/**
     * Receiving push messages
     * */
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                	// Branches on the type extra: 1 opens a conversation, 3 reopens this news
                	// screen, 4 opens one appointment, 5 and 6 open the appointment calendar, and
                	// any other value is ignored. Each handled branch fills the shared banner,
                	// sets its click target, animates it in and schedules it to hide after 5000
                	// ms.
                	int type = intent.getExtras().getInt("type");
                	
                	if (type == 1) {
	                    final String newMessage = intent.getExtras().getString("message");
	                    final int personId = intent.getExtras().getInt("id");
	                    final String personName = intent.getExtras().getString("name");
	        			final int imageTimestamp = intent.getExtras().getInt("image_timestamp");	
	        			final String msgBody = intent.getExtras().getString("body");	        			
	                    
	                    final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
	                    
	                    TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
	                    TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
	                    
	                    notificationBtn.setOnClickListener(new View.OnClickListener() {
	    					@Override
	    					public void onClick(View v) {
	    						// Extra-large screens route through MainActivity with the person
	    						// id and type 1; other screens open the conversation directly and
	    						// hide the banner first.
	    						if (Util.isIfXlarge()) {
	    						    Intent intent = new Intent(context, MainActivity.class);
	    						    intent.putExtra("id_notification", personId);
	    						    intent.putExtra("type_notification", 1);
	    						    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    						    startActivity(intent);

	    	                    } else {
		    						Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
		    						notificationIntent.putExtra("id", personId);
		    						notificationIntent.putExtra("name", personName);
		    						notificationIntent.putExtra("image_timestamp",imageTimestamp);
		    						
		                    		notificationBtn.setVisibility(View.GONE);
		                    		startActivity(notificationIntent);
	    						}
	    					}    		
	                    });
	                    
	                    notifTitle.setText(newMessage);
	                    notifBody.setText(msgBody);
	                    notificationBtn.setVisibility(View.VISIBLE);
	                    
	                    notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
	                    
	                    // Every message gets its own handler, and each one hides the same banner
	                    // view when its delay runs out.
	                    new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
                	} else if (type == 3) {
	                    final String newMessage = intent.getExtras().getString("message");
	                    
	                    final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
	                    
	                    TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
	                    TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
	                    
	                    notificationBtn.setOnClickListener(new View.OnClickListener() {
	    					@Override
	    					public void onClick(View v) {
	    						// Opens another instance of this activity, which loads the news
	    						// again.
	    						Intent notificationIntent = new Intent(context, NewsActivity.class);
	    						
	                    		notificationBtn.setVisibility(View.GONE);
	                    		startActivity(notificationIntent);
	    					}    		
	                    });
	                    
	                    notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
	                    notifBody.setText(newMessage);
	                    notificationBtn.setVisibility(View.VISIBLE);
	                    
	                    notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
	                    
	                    new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);    	                        
                	} else if (type == 4) {
	                    final String newMessage = intent.getExtras().getString("message");
	                    
	                    final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
	                    
	                    TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
	                    TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
	                    
	                    notificationBtn.setOnClickListener(new View.OnClickListener() {
	    					@Override
	    					public void onClick(View v) {
	    						Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
	    						// The invId extra is read from the received broadcast when the
	    						// banner is tapped.
	    						intentAppointment.putExtra("appointment_id", intent.getExtras().getInt("invId"));
	    						intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    						
	    						startActivity(intentAppointment);
	    					}    		
	                    });
	                    
	                    notifTitle.setText(context.getResources().getString(R.string.appointment));
	                    notifBody.setText(newMessage);
	                    notificationBtn.setVisibility(View.VISIBLE);
	                    
	                    notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
	                    
	                    new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);    	
                	} else if (type == 5 || type == 6) {
	                    final String newMessage = intent.getExtras().getString("message");
	                    
	                    final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
	                    
	                    TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
	                    TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
	                    
	                    notificationBtn.setOnClickListener(new View.OnClickListener() {
	    					@Override
	    					public void onClick(View v) {
	    						Intent notificationIntent = new Intent(context, CalendarViewPagerActivity.class);
	    						notificationIntent.putExtra("title", context.getString(R.string.appointment));
	    						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

	                    		startActivity(notificationIntent);
	    					}    		
	                    });
	                    
	                    notifTitle.setText(context.getResources().getString(R.string.appointment));
	                    notifBody.setText(newMessage);
	                    notificationBtn.setVisibility(View.VISIBLE);
	                    
	                    notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
	                    
	                    new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);    	
                	}
                }
            };
	
	/**
	 * Read json text from local storage
	 * @return boolean readSuccess
	 */
	private boolean readOfflineState() {
		// Returns false when news.json is missing or cannot be opened. Once it opens, true is
		// returned even if parsing yields nothing, in which case the screen is left unchanged.
		boolean succes = false;
	    String fileName = SDCardUtil.getContentDir(App.getContext()) + "/news.json";
		File jsonFile = new File(fileName);
		
		if (jsonFile.exists()) {
	        FileInputStream fis;
	        
			try {
				fis = new FileInputStream(jsonFile);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();  
		        byte[] buf = new byte[1024];  
		        try {  
		            // Copies the file in 1024-byte chunks; an IOException stops the loop and the
		            // bytes read so far are still parsed.
		            for (int readNum; (readNum = fis.read(buf)) != -1;) {  
		                bos.write(buf, 0, readNum);   
		                System.out.println("read " + readNum + " bytes,"); 
		            }
		        } catch (IOException ex) {  
		        }
		        byte[] bytes = bos.toByteArray(); 
		        
		        JSonParser parser = new JSonParser();
				
		        List<News> newsList = null;
		        newsList = parser.getNews(bytes);
		        
				// Same rule as for a server response: only a non-empty list replaces the current
				// one.
				if (newsList != null && newsList.size() > 0) {
					App.setNews(newsList);
					news = newsList;
					initSessionGui();
				}
				
				succes = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		
	    return succes;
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
	 * Hides the given view when any message arrives; the five-second delay comes from the caller's
	 * sendMessageDelayed.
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
