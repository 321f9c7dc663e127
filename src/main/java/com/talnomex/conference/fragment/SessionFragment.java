/*
 * Shows the detail screen for one conference session and lets the user mark it as a favourite or
 * add it to a calendar. onCreate finds the session by id in App's session list and collects its
 * speakers from App's person map. onCreateView then builds a list whose header and footer initGui
 * and initSessionGui fill with the session's fields. The favourite button posts to a per-session
 * URL, and WebServiceCallback stores the returned state in SessionFactory, refreshes the button
 * and asks MainActivity to refresh its favourites. session and panelist must be set in onCreate
 * before the view is built, because initSessionGui reads both.
 */
package com.talnomex.conference.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.StringManager;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.util.WebServiceClient.IWebserviceCallback;
import com.slidingmenu.lib.SlidingMenu;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.SendQuestionActivity;
import com.talnomex.conference.adapter.UsersListAdapter;
import com.talnomex.conference.model.ColorCategory;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SessionFactory;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class SessionFragment extends SherlockFragment {

	private Context con;
	private UsersListAdapter adapter;
	private Session session;
	private TextView title;
	private TextView subtitle;
	private TextView category;
	private ImageView categoryColor;
	private TextView address;
	private View categoryDot;
	private TextView panelistText;
	private ImageView isFavouriteImg;
	private TextView addFavouritesBtn;
	private TextView addCalendarBtn;
	private ListView listView;
	private String url;
	private List<Person> panelist = new ArrayList<Person>();
	/**
	 * -1 means no id was given; onCreate only looks the session up when the id differs from it.
	 */
	private int sessionId = -1;
	View main;
	public SlidingMenu sm;
	private TextView info;
	private TextView wwwBtnTxt;
	private LinearLayout wwwBtn;
	protected ListFragment mFrag;
	/**
	 * Set when a retry post starts and cleared in onError, so rapid taps on the dialog's Reload
	 * button send only one request.
	 */
	private boolean loading;
	View topLine;

	private Fragment mContent;

	private IcsAdapterView.OnItemSelectedListener itemSelectedListener;

	public SessionFragment() {
	}

	public SessionFragment(int session_id) {
		sessionId = session_id;
		setArguments(new Bundle());
		getArguments().putInt("id", session_id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		main = inflater.inflate(R.layout.session, container, false);

		// This retained instance outlives the activity it was created with, so the error dialog
		// takes the current one.
		con = getActivity();
		initGui();
		return main;
	}

	public void onCreate(Bundle savedInstanceState) {

		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		// A retained instance keeps sessionId, session and panelist across configuration changes;
		// onCreate is then not run again, so panelist is not filled twice. A fragment the framework
		// rebuilds from saved state gets the id back from its arguments.
		setRetainInstance(true);
		if (getArguments() != null)
			sessionId = getArguments().getInt("id");
		if (sessionId != -1) {
			// After the process has ended, App holds no schedule; the one saved with the last load
			// stands in.
			if (App.getSessionList() == null)
				new JSonParser().getSessionListFromFile();
			// Linear scan over all sessions; if two share the id, both matches' speakers are
			// appended and the later one becomes session. Each speaker is added exactly as the
			// person map returns it.
			for (Session ses : App.getSessionList()) {
				if (ses.getId() == sessionId) {
					session = ses;
					for (int i = 0; i < ses.getSpeakersIds().size(); i++) {
						panelist.add(App.getPersonMap().get(ses.getSpeakersIds().get(i)));
					}
				}
			}
		}
		// Kept for the error dialog built later in WebServiceCallback.
		con = getActivity();
	}

	private void initGui() {
		listView = (ListView) main.findViewById(R.id.listview);

		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Inflated against the list for its layout params but not attached; addHeaderView with
		// null data and false keeps the header from being selectable as a list item.
		ViewGroup mTop = (ViewGroup) inflater.inflate(R.layout.session_header, listView, false);
		listView.addHeaderView(mTop, null, false);

		topLine = (View) mTop.findViewById(R.id.top_line);

		// Builds a translucent tint from the action bar colour: strip '#', keep the last six hex
		// digits so any alpha is dropped, then prefix alpha 3E. For example "#FF336699" becomes
		// "FF336699", then "336699", then "#3E336699", about 24% opaque.
		String colorAlpha = Customization.getActionbarBackground().replaceAll("#", "");
		if (colorAlpha.length() > 6)
			colorAlpha = colorAlpha.substring(colorAlpha.length() - 6);
		colorAlpha = "#3E" + colorAlpha;
		mTop.findViewById(R.id.session_alpha_color).setBackgroundColor(Color.parseColor(colorAlpha));

		ViewGroup mBottom = (ViewGroup) inflater.inflate(R.layout.session_footer, listView, false);
		listView.addFooterView(mBottom, null, false);
		mBottom.findViewById(R.id.layout_rating).setVisibility(View.GONE);

		title = (TextView) mTop.findViewById(R.id.session_name);
		subtitle = (TextView) mTop.findViewById(R.id.session_address);
		category = (TextView) mTop.findViewById(R.id.session_category);
		categoryColor = (ImageView) mTop.findViewById(R.id.session_category_color);
		categoryDot = (View) mTop.findViewById(R.id.category_dot);
		address = (TextView) mTop.findViewById(R.id.session_description);
		info = (TextView) mTop.findViewById(R.id.session_info);
		panelistText = (TextView) mTop.findViewById(R.id.session_section_panelist);
		panelistText.setText(StringManager.getString(getSherlockActivity(), "panelists"));
		panelistText.setTextColor(Color.parseColor(Customization.getActionbarBackground()));

		wwwBtn = (LinearLayout) mBottom.findViewById(R.id.session_btn_www);
		wwwBtnTxt = (TextView) mBottom.findViewById(R.id.session_btn_www_txt);
		TextView wwwBtnTxtColor = (TextView) mBottom.findViewById(R.id.session_btn_www_txt_color);
		wwwBtnTxtColor.setTextColor(Color.parseColor(Customization.getActionbarBackground()));

		addFavouritesBtn = (TextView) mTop.findViewById(R.id.session_btn_add_favourites);
		addCalendarBtn = (TextView) mTop.findViewById(R.id.session_btn_add_calendar);
		isFavouriteImg = (ImageView) mTop.findViewById(R.id.session_favorite);
		// One endpoint serves both adding and removing; the server's reply decides the new state.
		url = NetworkUtils.SESSION_SERVICE + "/" + sessionId + "/favourite";
		initSessionGui();
		// The session's questions, poll (the live one, else the fixed yes/no one) and slide decks, in MainActivity's panes.
		OnClickListener open = new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity host = (MainActivity) getActivity();
				if (v.getId() == R.id.btnRate) {
					startActivity(new Intent(host, SendQuestionActivity.class).putExtra("id", sessionId).putExtra("name", session.getTitle()));
				} else if (v.getId() == R.id.session_btn_slides) {
					SessionSlideDecsFragment f = new SessionSlideDecsFragment(sessionId, session.getTitle());
					f.setList(session.getSlideDecks());
					host.showDetails(f);
				} else {
					host.showDetails(session.hasPoll() ? new SessionPollFragmentV2(sessionId, session.getTitle()) : new SessionPollFragment(sessionId, session.getTitle()));
				}
			}
		};
		for (int id : new int[] { R.id.btnRate, R.id.session_btn_poll, R.id.session_btn_slides })
			mTop.findViewById(id).setOnClickListener(open);
		mTop.findViewById(R.id.btnRate).setVisibility(session.isInFeedback() ? View.VISIBLE : View.GONE);
		mTop.findViewById(R.id.lnCircle).setVisibility(session.isInFeedback() ? View.VISIBLE : View.GONE);
		((TextView) mTop.findViewById(R.id.tvCommentsCount)).setText(Integer.toString(session.getQuestions()));
		mTop.findViewById(R.id.session_btn_poll).setVisibility(session.hasPoll() || session.isInFeedback() ? View.VISIBLE : View.GONE);
		mTop.findViewById(R.id.session_btn_slides).setVisibility(session.getSlideDecks().isEmpty() ? View.GONE : View.VISIBLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Person p = panelist.get(position - listView.getHeaderViewsCount());
				if (!p.isCategory())
					((MainActivity) getActivity()).showDetails(new ProfileFragment(p.getId()));
			}
		});
		// adapter only exists after initSessionGui, so this check must follow it; with no
		// panelists the divider line above the list is hidden.
		if (adapter.getCount() == 0)
			topLine.setVisibility(View.GONE);
	}

	/**
	 * Syncs the star icon and button label with SessionFactory's stored flag. INVISIBLE keeps the
	 * icon's space, so the layout does not shift when it is toggled.
	 */
	private void checkSessionFavourite() {
		if (SessionFactory.isSessionFavourite(session)) {
			isFavouriteImg.setVisibility(View.VISIBLE);
			addFavouritesBtn.setText(getResources().getString(R.string.btn_remove_from_favourites));

		} else {
			isFavouriteImg.setVisibility(View.INVISIBLE);
			addFavouritesBtn.setText(getResources().getString(R.string.btn_add_to_favourites));
		}
	}

	private void initSessionGui() {
		title.setText(session.getTitle());
		// An empty link hides the footer button entirely.
		if (!session.getWww().equalsIgnoreCase("")) {
			wwwBtn.setVisibility(View.VISIBLE);
			wwwBtnTxt.setText(session.getWww());
			// When panelist rows sit above the footer, the button gets the single-cell background.
			if (session.getSpeakersIds().size() > 0) {
				wwwBtn.setBackgroundResource(R.drawable.selector_btn_cell_single);
			}
			wwwBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						String url = session.getWww();
						if (!url.startsWith("http://") && !url.startsWith("https://"))
							url = "http://" + url;
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(browserIntent);
					} catch (Exception e) {
						Log.e("com.talnomex.conference", "Error", e);
					}
				}
			});
		} else {
			wwwBtn.setVisibility(View.GONE);
		}

		if (session.getSubtitle().length() == 0) {
			subtitle.setVisibility(View.GONE);
		} else {
			subtitle.setText(session.getSubtitle());
		}

		if (session.getAddress().length() == 0) {
			address.setVisibility(View.GONE);
		} else {
			address.setText(session.getAddress());

		}

		if (session.getInfo().equalsIgnoreCase("")) {
			info.setVisibility(View.GONE);
		} else {
			info.setText(session.getInfo());
		}

		// A negative category id means no category; INVISIBLE rather than GONE keeps the header
		// layout unchanged.
		if (session.getCategoryId() >= 0) {
			ColorCategory cc = ActionBarUtil.getColorCategory(session.getCategoryId());
			category.setText(Html.fromHtml(cc.getName()));
			categoryColor.setBackgroundColor(cc.getColor());
			// The dot's background must be a shape drawable for this cast; its colour is changed
			// in place to the category colour.
			GradientDrawable draw = (GradientDrawable) categoryDot.getBackground();
			draw.setColor(cc.getColor());
		} else {
			category.setVisibility(View.INVISIBLE);
			categoryColor.setVisibility(View.INVISIBLE);
			categoryDot.setVisibility(View.INVISIBLE);
		}
		checkSessionFavourite();

		adapter = new UsersListAdapter(getActivity(), panelist);
		listView.setAdapter(adapter);
		if (panelist.size() == 0) {
			panelistText.setVisibility(View.GONE);
		}

		addFavouritesBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The session id travels in the URL, so the body is empty; users who are not
				// logged in get the login dialog and nothing is sent.
				if (Util.isLogged()) {
					WebServiceClient.doPost(url, new HashMap<String, String>(), new WebServiceCallback(url));
				} else {
					WarningDialog.initLoginDialog(getSherlockActivity());
				}
			}
		});
		addCalendarBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				// ACTION_EDIT with the event MIME type asks a calendar app to open a prefilled new
				// event; times are epoch milliseconds from Date.getTime().
				Intent intent = new Intent(Intent.ACTION_EDIT);
				intent.setType("vnd.android.cursor.item/event");
				intent.putExtra("beginTime", session.getStartDate().getTime());
				intent.putExtra("allDay", false);
				intent.putExtra("eventLocation", session.getAddress());

				// endTime is sent only when the session has an end date; otherwise the calendar
				// app picks its own.
				if (session.getEndDate() != null)
					intent.putExtra("endTime", session.getEndDate().getTime());
				intent.putExtra("title", session.getTitle());
				intent.putExtra("description", session.getSubtitle());

				// Checking resolveActivity first avoids an exception on devices with no calendar
				// app; those get a toast instead.
				if (intent.resolveActivity(getSherlockActivity().getPackageManager()) != null)
					startActivity(intent);
				else
					Toast.makeText(getSherlockActivity(), getResources().getString(R.string.no_calendar_app), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Keeps the URL so the Reload button can repeat the same post with a fresh callback.
	 */
	private class WebServiceCallback implements IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			// A parsed value of 1 marks the session as a favourite; any other value unmarks it.
			int favourite = parser.getFavouriteResponse(response);

			SessionFactory.setSessionFavourite(session, (favourite == 1));
			if (getActivity() == null) return; // the pane shows another screen
			checkSessionFavourite();
			((MainActivity) getActivity()).refreshFavs();
		}

		@Override
		public void onError(Exception exception) {
			// Cleared so the next Reload tap is allowed to post again.
			loading = false;
			if (getActivity() == null) return;
			if (exception instanceof Exception) {
				final WarningDialog dialog = new WarningDialog(con, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Only the first tap while no retry is pending posts; the dialog closes
						// after the request starts.
						if (!loading) {
							loading = true;
							WebServiceClient.doPost(url, new HashMap<String, String>(), new WebServiceCallback(url));
							dialog.dismiss();
						}
					}
				});
			}
		}
	}
}
