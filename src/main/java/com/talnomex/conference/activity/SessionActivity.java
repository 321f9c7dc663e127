/*
 * Shows the details of one conference session, picked by the "ID" extra, and lets the user act on
 * it. onCreate finds the session and its speakers in the App-wide lists, then initGui builds the
 * list header and footer and hands off to initSessionGui and, for sessions in feedback, initRates.
 * Buttons post a favourite toggle or a star rating to the web service, and callbacks update the
 * screen. A broadcast receiver shows an in-app banner for incoming messages and news, which hides
 * itself after five seconds.
 */
package com.talnomex.conference.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.StringManager;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.adapter.UsersListAdapter;
import com.talnomex.conference.model.ColorCategory;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.Rate;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SessionFactory;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionActivity extends SherlockActivity
{

	/**
	 * Divider above the panelist rows; hidden when the panelist adapter reports no rows.
	 */
	View topLine;
	private TextView title;
	private TextView subtitle;
	private TextView category;
	private ImageView categoryColor;
	private TextView address;
	private TextView info;
	private TextView wwwBtnTxt;

	/**
	 * Stays null when no scheduled session matches sessionId; most of initGui and initSessionGui
	 * read it without checking.
	 */
	private Session session;
	private ListView listView;

	/**
	 * The activity itself, kept so anonymous listeners can use it as a Context.
	 */
	private Context con;

	private LinearLayout wwwBtn;
	private TextView addFavouritesBtn;
	private TextView addCalendarBtn;

	private ProgressDialog progressDialog;
	/**
	 * Favourite endpoint for this session, built in initGui and reused by every retry from
	 * WebServiceCallback.
	 */
	private String url;
	private int sessionId;

	/**
	 * Set while a favourite retry started from the error dialog is in flight, so repeated taps on
	 * Reload send only one request.
	 */
	private boolean loading;
	private TextView panelistText;

	private View categoryDot;

	private LinearLayout layoutRates;

	private RatingBar rating;
	/**
	 * The App feedback entry whose id equals this session's id; the rating bar edits its value in
	 * place before sendData posts it.
	 */
	private Rate rate;

	private ImageView isFavouriteImg;

	private UsersListAdapter adapter;

	/**
	 * Speakers of this session, in the order of the session's speaker ids; ids with no entry in
	 * the person map are left out.
	 */
	private List<Person> panelist = new ArrayList<Person>();

	@SuppressLint("NewApi") @Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Extra-large screens may rotate freely; all others are locked to portrait.
		if (Util.isIfXlarge())
		{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		else
		{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// The theme is applied before super.onCreate and setContentView, because views inflated
		// afterwards take their styling from it.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.session);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.info_title);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
		con = this;

		// The receiver is registered here and unregistered in onDestroy, so banners appear only
		// while this screen exists.
		Util.registerMessageReceiver(this, mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));

		// -1 is the default when the extra is missing; then no lookup happens and session stays
		// null.
		sessionId = getIntent().getIntExtra("ID", -1);
		if (sessionId != -1)
		{
			// After the process has ended, App holds no schedule; the one saved with the last load
			// stands in.
			if (App.getSessionList() == null)
				new JSonParser().getSessionListFromFile();
			// The loop does not stop at the first match, so if two sessions shared an id, the last
			// one would win and its speakers would be added too.
			for (Session ses : App.getSessionList())
			{
				if (ses.getId() == sessionId)
				{
					session = ses;
					// Speaker ids are mapped to Person objects one by one. For example, ids [5, 9]
					// with only 5 in the map give a panelist list holding just person 5.
					for (int i = 0; i < ses.getSpeakersIds().size(); i++)
					{
						Person p = App.getPersonMap().get(ses.getSpeakersIds().get(i));
						if (p != null)
						{
							panelist.add(p);
						}
					}

				}
			}
		}
		initGui();
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Session View");
	}
	
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Both the platform home id and the library's home id close the screen. The method returns
	 * false in every case, even for handled items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		switch (item.getItemId())
		{
			case android.R.id.home:
				this.finish();
				break;
			case com.slidingmenu.lib.R.id.abs__home:
				this.finish();
				break;
		}
		return false;
	}

	/**
	 * Builds the header and footer around the panelist list, then fills them in. It must run after
	 * onCreate has set session and panelist.
	 */
	private void initGui()
	{
		listView = (ListView) findViewById(R.id.listview);
		LayoutInflater inflater;
		inflater = getLayoutInflater();

		ViewGroup mTop = (ViewGroup) inflater.inflate(R.layout.session_header, listView, false);
		// The header is added as not selectable, so taps on it never reach the item click
		// listener.
		listView.addHeaderView(mTop, null, false);

		topLine = mTop.findViewById(R.id.top_line);
		
		// translucent variant of the action bar colour
		String colorAlpha = Customization.getActionbarBackground().replaceAll("#", "");

		if(colorAlpha.length() > 6){
			
			// Only the last six hex digits, the RGB part, are kept. For example "#FF336699"
			// becomes "FF336699", which is trimmed to "336699".
			colorAlpha = colorAlpha.substring(colorAlpha.length() - 6);
			
		}
			
		// The prefix becomes the alpha byte of an #AARRGGBB string: "336699" turns into
		// "#3E336699".
		colorAlpha = "#3E" + colorAlpha;
		
		mTop.findViewById(R.id.session_alpha_color).setBackgroundColor(Color.parseColor(colorAlpha));

		ViewGroup mBottom = (ViewGroup) inflater.inflate(R.layout.session_footer, listView, false);
		layoutRates = (LinearLayout) mBottom.findViewById(R.id.layout_rating);
		listView.addFooterView(mBottom, null, false);
		
		
		
		TextView btnRate = (TextView)mTop.findViewById(R.id.btnRate);
		TextView commentsCount = (TextView)mTop.findViewById(R.id.tvCommentsCount);	
		LinearLayout circle = (LinearLayout)mTop.findViewById(R.id.lnCircle);
		
		// Sessions out of feedback get no question button, count or circle. Only the visibility
		// set here keeps the button from being used.
		if (session != null && session.isInFeedback()) {
			commentsCount.setText(Integer.toString(session.getQuestions()));				

			btnRate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					Intent intent = new Intent(getApplicationContext(), SendQuestionActivity.class);
					intent.putExtra("id", sessionId);
					intent.putExtra("name", session.getTitle());
					startActivity(intent);
				}
			});
			
			
		}else{
			btnRate.setVisibility(View.GONE);
			commentsCount.setVisibility(View.GONE);
			circle.setVisibility(View.GONE);
		}
		
		
		// Opens the question screen with the session id and title.
		btnRate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent(getApplicationContext(), SendQuestionActivity.class);
				intent.putExtra("id", sessionId);
				intent.putExtra("name", session.getTitle());
				startActivity(intent);
			}
		});		
		
		View pollBtn = mTop.findViewById(R.id.session_btn_poll);
		// The poll and slides buttons appear only when the session has a poll or at least one
		// slide deck.
		pollBtn.setVisibility(session.hasPoll() ? View.VISIBLE : View.GONE);
		pollBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(con, SessionPollActivityV2.class).putExtra("id", sessionId).putExtra("name", session.getTitle()));
			}
		});
		View slidesBtn = mTop.findViewById(R.id.session_btn_slides);
		slidesBtn.setVisibility(session.getSlideDecks().isEmpty() ? View.GONE : View.VISIBLE);
		slidesBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The slide deck list travels in the intent, so the target screen needs no lookup
				// of its own.
				startActivity(new Intent(con, SessionSlideDecsActivity.class).putExtra("id", sessionId).putExtra("name", session.getTitle())
						.putExtra("list", session.getSlideDecks()));
			}
		});

		title = (TextView) mTop.findViewById(R.id.session_name);
		subtitle = (TextView) mTop.findViewById(R.id.session_address);
		category = (TextView) mTop.findViewById(R.id.session_category);
		categoryColor = (ImageView) mTop.findViewById(R.id.session_category_color);
		categoryDot = mTop.findViewById(R.id.category_dot);
		address = (TextView) mTop.findViewById(R.id.session_description);
		info = (TextView) mTop.findViewById(R.id.session_info);
		panelistText = (TextView) mTop.findViewById(R.id.session_section_panelist);
		panelistText.setTextColor(Color.parseColor(Customization.getActionbarBackground()));
		panelistText.setText(StringManager.getString(this, "panelists"));
		wwwBtn = (LinearLayout) mBottom.findViewById(R.id.session_btn_www);
		wwwBtnTxt = (TextView) mBottom.findViewById(R.id.session_btn_www_txt);
		((TextView) mBottom.findViewById(R.id.session_btn_www_txt_color)).setTextColor(Color.parseColor(Customization
				.getActionbarBackground()));
		addFavouritesBtn = (TextView) mTop.findViewById(R.id.session_btn_add_favourites);
		addCalendarBtn = (TextView) mTop.findViewById(R.id.session_btn_add_calendar);
		isFavouriteImg = (ImageView) mTop.findViewById(R.id.session_favorite);

		// For example, session 42 gives SESSION_SERVICE + "/42/favourite"; the same URL is posted
		// to both add and remove a favourite.
		url = NetworkUtils.SESSION_SERVICE + "/" + sessionId + "/favourite";

		initSessionGui();

		if (session.isInFeedback())
		{
			initRates();
		}
		else
		{
			hideRates();
		}

		// Runs after initSessionGui, which creates the adapter; calling it earlier would find
		// adapter still null.
		if (adapter.getCount() == 0)
		{
			topLine.setVisibility(View.GONE);
		}
	}

	public void hideRates()
	{
		layoutRates.setVisibility(View.GONE);
	}

	/**
	 * Looks up the rating for this session in App feedback, shows it, and posts every change the
	 * user makes. With no feedback loaded, the rating section is hidden.
	 */
	public void initRates()
	{
		TextView text = (TextView) findViewById(R.id.feedback_rate_text);
		TextView text2 = (TextView) findViewById(R.id.feedback_rate_text2);
		rating = (RatingBar) findViewById(R.id.feedback_rate_ratingbar);

		if (App.getFeedback() != null)
		{
			List<Rate> ra = App.getFeedback().getRatePanels();
			for (Rate r : ra)
			{
				if (session.getId() == r.getId())
				{
					rate = r;
					break;
				}
			}
			// Remembers the stored value, so a failed send can roll the bar back to it.
			lastValueRate = rate.getRate();
			text.setText(getString(R.string.rate));
			text2.setVisibility(View.GONE);
			rating.setRating(rate.getRate());

			// Each change writes the new whole-star value into rate and then calls sendData.
			// sendData ignores new calls while one send is still in progress.
			rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
			{

				@Override
				public void onRatingChanged(RatingBar ratingBar, float value, boolean arg2)
				{
					rate.setRate((int) value);
					sendData();
				}
			});
		}
		else
		{
			layoutRates.setVisibility(View.GONE);
		}
	}

	/**
	 * Syncs the star icon and the button label with SessionFactory's favourite state; called at
	 * setup and after each favourite response.
	 */
	private void checkSessionFavourite()
	{
		if (SessionFactory.isSessionFavourite(session))
		{
			isFavouriteImg.setVisibility(View.VISIBLE);
			addFavouritesBtn.setText(getResources().getString(R.string.btn_remove_from_favourites));
		}
		else
		{
			// INVISIBLE rather than GONE keeps the icon's space, so the header layout does not
			// shift when the state flips.
			isFavouriteImg.setVisibility(View.INVISIBLE);
			addFavouritesBtn.setText(getResources().getString(R.string.btn_add_to_favourites));
		}
	}

	/**
	 * Fills the header and footer from session, hiding each optional text whose value is an empty
	 * string. It also creates the panelist adapter and wires the list and button listeners.
	 */
	private void initSessionGui()
	{
		title.setText(session.getTitle());

		if (!session.getWww().equalsIgnoreCase(""))
		{
			wwwBtn.setVisibility(View.VISIBLE);
			wwwBtnTxt.setText(session.getWww());
			Log.d("WWW", session.getWww());
			if (session.getSpeakersIds().size() > 0)
			{
				// With speakers above it, the web button switches to its single-cell background.
				wwwBtn.setBackgroundResource(R.drawable.selector_btn_cell_single);
			}
			wwwBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					try
					{
						String url = session.getWww();
						if (!url.startsWith("http://") && !url.startsWith("https://"))
						{
							url = "http://" + url;
						}
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(browserIntent);
					}
					catch (Exception e)
					{
						Log.e("com.talnomex.conference", "Error", e);
					}

				}
			});
		}
		else
		{
			wwwBtn.setVisibility(View.GONE);
		}
		if (session.getSubtitle().equalsIgnoreCase(""))
		{
			subtitle.setVisibility(View.GONE);
		}
		else
		{
			subtitle.setText(session.getSubtitle());
		}
		if (session.getAddress().equalsIgnoreCase(""))
		{
			address.setVisibility(View.GONE);
		}
		else
		{
			address.setText(session.getAddress());
		}
		if (session.getInfo().equalsIgnoreCase(""))
		{
			info.setVisibility(View.GONE);
		}
		else
		{
			info.setText(session.getInfo());
		}
		// A negative category id means no category. The three category views become INVISIBLE
		// instead of GONE, so they keep their space.
		if (session.getCategoryId() >= 0)
		{
			ColorCategory cc = ActionBarUtil.getColorCategory(session.getCategoryId());
			category.setText(Html.fromHtml(cc.getName()));
			categoryColor.setBackgroundColor(cc.getColor());
			// The dot's background must be a GradientDrawable, meaning a shape drawable in the
			// layout, or this cast fails.
			GradientDrawable draw = (GradientDrawable) categoryDot.getBackground();
			draw.setColor(cc.getColor());
		}
		else
		{
			category.setVisibility(View.INVISIBLE);
			categoryColor.setVisibility(View.INVISIBLE);
			categoryDot.setVisibility(View.INVISIBLE);
		}
		checkSessionFavourite();
		adapter = new UsersListAdapter(this, panelist);
		listView.setAdapter(adapter);
		if (panelist.size() == 0)
		{
			panelistText.setVisibility(View.GONE);
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
			{
				// List positions count header views. With one header, tapping the first speaker
				// gives position 1, which becomes index 0 in panelist.
				position -= listView.getHeaderViewsCount();
				Intent intent = new Intent(con, ProfileActivity.class);
				intent.putExtra("ID", panelist.get(position).getId());
				// Rows flagged as a category are headings, not people, so no profile opens for
				// them.
				if (!panelist.get(position).isCategory())
				{
					con.startActivity(intent);
				}
			}
		});

		addFavouritesBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Logged-out users get the login dialog instead of a request.
				if (Util.isLogged())
				{
					WebServiceClient.doPost(url, new HashMap<>(), new WebServiceCallback(url));
				}
				else
				{
					WarningDialog.initLoginDialog(con);
				}

			}
		});

		addCalendarBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				Calendar cal = Calendar.getInstance();
				Intent intent = new Intent(Intent.ACTION_EDIT);
				intent.setType("vnd.android.cursor.item/event");
				intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, session.getStartDate().getTime());
				intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false);
				intent.putExtra(CalendarContract.Events.EVENT_LOCATION, session.getAddress());
				// The end time is optional. Without it the calendar app picks its own default
				// length.
				if (session.getEndDate() != null)
				{
					intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, session.getEndDate().getTime());
				}
				intent.putExtra(CalendarContract.Events.TITLE, session.getTitle());
				intent.putExtra(CalendarContract.Events.DESCRIPTION, session.getSubtitle());
				// Checking for a handler first avoids ActivityNotFoundException on devices with no
				// calendar app; the user gets a toast instead.
				if (intent.resolveActivity(getPackageManager()) != null)
				{
					startActivity(intent);
				}
				else
				{
					Toast.makeText(SessionActivity.this, getResources().getString(R.string.no_calendar_app), Toast.LENGTH_SHORT).show();
				}

			}
		});

	}

	@Override
	protected void onDestroy()
	{
		try
		{
			// Any exception from unregistering is swallowed, so super.onDestroy still runs.
			unregisterReceiver(mHandleMessageReceiver);
		}
		catch (Exception e)
		{

		}
		super.onDestroy();
	}

	/**
	 * Handles the favourite POST. On success the server's flag becomes the stored favourite state.
	 * On failure a dialog offers to send the same request again.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback
	{
		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallback(String url)
		{
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response)
		{
			JSonParser parser = new JSonParser();
			int favourite = parser.getFavouriteResponse(response);
			// Only a parsed value of 1 marks the session as favourite; any other value clears it.
			SessionFactory.setSessionFavourite(session, (favourite == 1) ? true : false);
			checkSessionFavourite();

		}

		@Override
		public void onError(Exception exception)
		{
			// Clearing the flag here lets the dialog opened below start a new retry.
			loading = false;

			if (exception instanceof Exception)
			{
				final WarningDialog dialog = new WarningDialog(con, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));

				dialog.setOkButtonOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (!loading)
						{
							loading = true;
							WebServiceClient.doPost(url, new HashMap<>(), new WebServiceCallback(url));
							dialog.dismiss();
						}
					}

				});
			}
		}
	};

	private boolean rateInProgress = false;
	private int lastValueRate = 0;

	/**
	 * Posts the current rating unless a send is already running. Shows a progress dialog that the
	 * rates callback dismisses.
	 */
	private void sendData()
	{
		if (!rateInProgress)
		{
			rateInProgress = true;
			progressDialog = new ProgressDialog(this);
			progressDialog.show();
			progressDialog.setMessage(getString(R.string.sending_vote));

			// This local url shadows the favourite url field.
			String url = NetworkUtils.FEEDBACK_SERVICE;

			JSONObject data = new JSONObject();
			try
			{
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// The payload looks like {"date":"2000-01-31
				// 14:05:00","answers":[],"rate_panels":[{"session_id":42,"question_rate":4}]},
				// with the date taken from the device clock.
				data.put("date", formatter.format(Calendar.getInstance().getTime()));
				JSONArray answers = new JSONArray();
				data.put("answers", answers);
				JSONArray ratepanels = new JSONArray();
				JSONObject jRate = new JSONObject();
				jRate.put("session_id", rate.getId());
				jRate.put("question_rate", rate.getRate());
				ratepanels.put(jRate);
				data.put("rate_panels", ratepanels);
				WebServiceClient.doPost(url, data, new WebServiceRatesCallback(url));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Ends a rating send. Success makes the sent value the new rollback point. Failure restores
	 * the last confirmed value on the bar.
	 */
	private class WebServiceRatesCallback implements WebServiceClient.IWebserviceCallback
	{
		ByteArrayInputStream stream = null;
		String url;

		public WebServiceRatesCallback(String url)
		{
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response)
		{
			// The guard is cleared before anything else, so later rating changes can post again.
			rateInProgress = false;
			lastValueRate = rate.getRate();

			JSonParser parser = new JSonParser();
			boolean isOk = parser.isValid(response);
			progressDialog.dismiss();
			if (isOk)
			{
				// Only a response the parser judges valid is handed to getFeedback.
				parser.getFeedback(response);
			}

		}

		@Override
		public void onError(Exception exception)
		{
			// Putting back the last confirmed value undoes the user's change on screen. rate
			// itself keeps the unsent value until the next change.
			rating.setRating(lastValueRate);
			rateInProgress = false;

			if (exception instanceof Exception)
			{

				progressDialog.dismiss();

				final WarningDialog dialog = new WarningDialog(SessionActivity.this, "Error", true, false);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.ok));

				dialog.setOkButtonOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{

						dialog.dismiss();
					}

				});
			}
		}
	};

	/**
	 * Hides the given view when any message arrives; used to dismiss the banner after a delay.
	 */
	public class NotificationHandler extends Handler
	{
		View v;

		public NotificationHandler(View v)
		{
			this.v = v;
		}

		@Override
		public void handleMessage(Message msg)
		{
			v.setVisibility(View.GONE);
		}
	};

	/**
	 * Handles two broadcast types: 1 is a private message and 3 is news. Any other type is
	 * ignored.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, Intent intent)
		{
			// The intent must carry extras, since getExtras is dereferenced without a check.
			int type = intent.getExtras().getInt("type");

			if (type == 1)
			{
				final String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				String msgBody = intent.getExtras().getString("body");

				final LinearLayout notificationBtn = (LinearLayout) SessionActivity.this.findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) SessionActivity.this.findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) SessionActivity.this.findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// On extra-large screens the main activity opens with the notification id
						// and CLEAR_TOP. On other screens the private conversation opens and the
						// banner is hidden.
						if (Util.isIfXlarge())
						{
							Intent intent = new Intent(context, MainActivity.class);
							intent.putExtra("id_notification", personId);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							SessionActivity.this.startActivity(intent);

						}
						else
						{
							Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
							notificationIntent.putExtra("id", personId);
							notificationIntent.putExtra("name", personName);
							notificationIntent.putExtra("image_timestamp", imageTimestamp);
							notificationBtn.setVisibility(View.GONE);
							SessionActivity.this.startActivity(notificationIntent);
						}
					}
				});
				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);

				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				NotificationHandler handler = new NotificationHandler(notificationBtn);
				// Five seconds after showing, the handler hides the banner, whether or not it was
				// tapped.
				handler.sendMessageDelayed(new Message(), 5000L);

			}
			else if (type == 3)
			{
				String newMessage = intent.getExtras().getString("message");

				final LinearLayout notificationBtn = (LinearLayout) SessionActivity.this.findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) SessionActivity.this.findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) SessionActivity.this.findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						SessionActivity.this.startActivity(notificationIntent);
					}
				});
				// News banners use a fixed header string for the title and the broadcast message
				// as the body.
				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);

				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				NotificationHandler handler = new NotificationHandler(notificationBtn);
				// Each broadcast starts its own five second timer, so an earlier timer can hide a
				// banner shown later.
				handler.sendMessageDelayed(new Message(), 5000L);
			}
		}
	};
	
	
}
