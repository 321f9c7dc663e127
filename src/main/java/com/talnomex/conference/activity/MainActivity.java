/*
 * Runs the main screen of the event app: a left sliding menu whose entries come from the saved
 * preferences, and a content area filled by the chosen entry. select(pos) maps an entry's kind
 * either to a fragment placed in content_frame or to an intent for another activity; gallery and
 * sponsors first fetch data from the web service and start their activity from the callback. The
 * entries list, the kind currently shown (currentKind) and the optional detail pane are shared
 * with the nested fragments, which call back through showDetails, showError and openConversation.
 * Intents may carry a "pos" to open and a notification to jump to a private conversation.
 */
package com.talnomex.conference.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.StringManager;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.view.ExceptionFriendlyTabIndicator;
import com.slidingmenu.lib.SlidingMenu;
import com.talnomex.conference.App;
import com.talnomex.conference.adapter.ScheduleViewPagerAdapter;
import com.talnomex.conference.fragment.CalendarViewPagerFragment;
import com.talnomex.conference.fragment.ForumTopicFragment;
import com.talnomex.conference.fragment.MeetingFragment;
import com.talnomex.conference.fragment.NewsFragment;
import com.talnomex.conference.fragment.PageFragment;
import com.talnomex.conference.fragment.PrivateConversationFragment;
import com.talnomex.conference.fragment.QuestionsListFragment;
import com.talnomex.conference.fragment.RSSFragment;
import com.talnomex.conference.fragment.RatesFragment;
import com.talnomex.conference.model.GalleryItem;
import com.talnomex.conference.model.MenuElement;
import com.talnomex.conference.model.Page;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: a sliding menu built from the saved event config, and the chosen screen in the
 * content area (on xlarge with a detail pane beside it).
 */
public class MainActivity extends SherlockFragmentActivity {

	// menu element ids of the config (see the seed config.json)
	public static final int SCHEDULE = 1, ATTENDEES = 2, SPEAKERS = 3, NEWS = 4, MESSAGES = 5, FORUM = 6, CALENDAR = 7,
			EVENT_INFO = 8, PLACES = 9, FEEDBACK = 10, GALLERY = 11, PAGES = 12, TWITTER = 13, FACEBOOK = 14, STARPIN = 15,
			RSS = 16, LEGEND = 17, SPONSORS = 18, TERMS = 19, PROFILE = 20;

	/** The detail pane; null but in the xlarge layout. */
	public View contentDetails;
	/**
	 * Created in onCreate and used by select, the options menu and ScheduleFragment, which changes
	 * its touch mode per page.
	 */
	private SlidingMenu slidingMenu;
	private MenuAdapter menuAdapter;
	/**
	 * Entry i is shown in list row i + 1, because the header takes row 0; "pos" extras index this
	 * list directly.
	 */
	private final List<MenuEntry> entries = new ArrayList<MenuEntry>();
	/**
	 * Changed only when a fragment replaces the content, so screens opened as activities leave it
	 * as it was; it decides the options menu and which list refreshList reloads.
	 */
	private int currentKind;
	private View header;

	/**
	 * kind is one of the menu element constants; id is the colour category, place group or page id
	 * for expanded entries and -1 for the rest.
	 */
	private static class MenuEntry {
		int kind;
		int id;
		String name;

		MenuEntry(int kind, int id, String name) {
			this.kind = kind;
			this.id = id;
			this.name = name;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Orientation and theme are set before super.onCreate and setContentView so that the theme
		// applies to the inflated layout; only xlarge screens may rotate.
		setRequestedOrientation(Util.isIfXlarge() ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		App.restoreFeedback(savedInstanceState); // before the feedback panes come back
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		contentDetails = findViewById(R.id.content_details);
		// a turned or restored screen shows its detail pane again if it showed it
		if (contentDetails != null && savedInstanceState != null && savedInstanceState.getBoolean("details"))
			contentDetails.setVisibility(View.VISIBLE);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.menu_icon);

		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.LEFT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		// initMenu fills entries, so it must run before any select call below.
		slidingMenu.setMenu(initMenu());

		// On restore the fragment manager brings the content fragment back itself, so only a fresh
		// start selects an entry.
		if (savedInstanceState == null) {
			int pos = getIntent().getIntExtra("pos", -1);
			// A missing or out-of-range "pos" falls back to the first entry, e.g. -1 or
			// entries.size() both open entry 0.
			select(pos >= 0 && pos < entries.size() ? pos : 0);
			handleNotification(getIntent());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate to show the detail pane again after rotation or process restore.
		outState.putBoolean("details", contentDetails != null && contentDetails.getVisibility() == View.VISIBLE);
		App.saveFeedback(outState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored so later getIntent calls see the newest extras instead of the launching intent's.
		setIntent(intent);
		int pos = intent.getIntExtra("pos", -1);
		// An invalid or missing "pos" keeps the current screen, but the notification is still
		// handled.
		if (pos >= 0 && pos < entries.size())
			select(pos);
		handleNotification(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// getView reads the unread counters from preferences, so redrawing on resume picks up
		// counts changed while away; fillUser picks up a sign-in or sign-out.
		menuAdapter.notifyDataSetChanged();
		fillUser();
	}

	/** The signed-in user's name, company and avatar in the menu header. */
	private void fillUser() {
		header.findViewById(R.id.menu_user_ll).setVisibility(Util.isLogged() ? View.VISIBLE : View.GONE);
		if (Util.isLogged()) {
			((TextView) header.findViewById(R.id.menu_user_name)).setText(PreferencesUtil.getString("USER_NAME"));
			((TextView) header.findViewById(R.id.menu_user_company)).setText(PreferencesUtil.getString("USER_COMPANY"));
			// The avatar is requested at 50dp in pixels, e.g. density 2.0 gives 100 and a URL
			// ending in "/100x100.jpg".
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
			String url = Customization.STATIC_USER + PreferencesUtil.getInt("USER_ID") + "/" + px + "x" + px + ".jpg";
			ImageManager.getInstance().getImage((ImageView) header.findViewById(R.id.menu_user_avatar), url,
					PreferencesUtil.getInt("USER_IMAGE_TIMESTAMP"), BitmapFactory.decodeResource(getResources(), R.drawable.empty_placeholder), true);
		}
	}

	/** A tapped private-message banner: that person's conversation. */
	private void handleNotification(Intent intent) {
		// Only a message notification is handled: the id extra must be present and the type 1,
		// with a missing type counting as 1.
		if (!intent.hasExtra("id_notification") || intent.getIntExtra("type_notification", 1) != 1)
			return;
		int id = intent.getIntExtra("id_notification", -1);
		Person p = App.getPersonMap().get(id);
		// An id not in the person map gives an empty name and image timestamp 0, but the
		// conversation still opens.
		String name = p == null ? "" : p.getFirstName() + " " + p.getLastName();
		// Every MESSAGES entry is selected in turn when signed in, so the last one stays shown;
		// signed out, the menu is left alone but the conversation below still opens.
		for (int i = 0; i < entries.size(); i++)
			if (entries.get(i).kind == MESSAGES && Util.isLogged())
				select(i);
		openConversation(this, id, name, p == null ? 0 : p.getImageTimestamp());
	}

	private View initMenu() {
		View v = getLayoutInflater().inflate(R.layout.menu_list, null);
		ListView list = (ListView) v.findViewById(R.id.menu_list);
		// Inflated against the list so its layout parameters apply, without attaching;
		// addHeaderView below adds it as an unselectable row.
		header = getLayoutInflater().inflate(R.layout.menu_header, list, false);
		((TextView) header.findViewById(R.id.menu_title)).setText(PreferencesUtil.getString("MENU_TITLE"));
		((TextView) header.findViewById(R.id.menu_event_title)).setText(PreferencesUtil.getString("TITLE"));
		((TextView) header.findViewById(R.id.menu_event_subtitle)).setText(PreferencesUtil.getString("SUBTITLE"));
		list.addHeaderView(header, null, false);

		// One configured element can yield several entries: EVENT_INFO and FEEDBACK one per colour
		// category, PLACES one per place group, PAGES one per page, every other kind a single
		// entry with id -1. Example: element "Feedback" with categories named A and B gives
		// "Feedback: A" and "Feedback: B".
		for (int i = 0; i < PreferencesUtil.getInt("MENU_ELEMENT_COUNT"); i++) {
			int kind = PreferencesUtil.getInt("MENU_ELEMENT_ID_" + i);
			String name = PreferencesUtil.getString("MENU_ELEMENT_NAME_" + i);
			if (kind == EVENT_INFO || kind == FEEDBACK) {
				for (int c = 0; c < PreferencesUtil.getInt("COLOR_CAT_COUNT"); c++) {
					int id = PreferencesUtil.getInt("COLOR_CAT_ID_" + c);
					// The id is read by index c but the category name is looked up by that id;
					// Html.fromHtml turns the stored markup into styled text.
					entries.add(new MenuEntry(kind, id, name + ": " + Html.fromHtml(PreferencesUtil.getString("COLOR_CAT_NAME_" + id))));
				}
			} else if (kind == PLACES) {
				for (int c = 0; c < PreferencesUtil.getInt("PLACE_GROUP_COUNT"); c++)
					entries.add(new MenuEntry(kind, PreferencesUtil.getInt("PLACE_GROUP_ID_" + c), PreferencesUtil.getString("PLACE_GROUP_NAME_" + c)));
			} else if (kind == PAGES) {
				for (int c = 0; c < PreferencesUtil.getInt("PAGE_COUNT"); c++)
					entries.add(new MenuEntry(kind, PreferencesUtil.getInt("PAGE_ID_" + c), PreferencesUtil.getString("PAGE_NAME_" + c)));
			} else {
				entries.add(new MenuEntry(kind, -1, name));
			}
		}
		menuAdapter = new MenuAdapter();
		list.setAdapter(menuAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The header is row 0, so row 1 maps to entries[0].
				select(position - 1);
			}
		});
		return v;
	}

	/** Opens the screen of menu entry pos and closes the menu. */
	private void select(int pos) {
		// With no configured entries there is nothing to open.
		if (entries.isEmpty())
			return;
		final MenuEntry e = entries.get(pos);
		// The menu closes before any outcome, including the login dialog.
		slidingMenu.showContent();
		// These four kinds need a signed-in user; otherwise the login dialog is shown with pos and
		// nothing opens.
		if (!Util.isLogged() && (e.kind == MESSAGES || e.kind == FORUM || e.kind == CALENDAR || e.kind == PROFILE)) {
			WarningDialog.initLoginDialog(this, pos);
			return;
		}
		// At most one of f and i ends up set; gallery, and sponsors before the event info is
		// loaded, leave both null and start their activity from the web callback.
		Fragment f = null;
		Intent i = null;
		switch (e.kind) {
		case SCHEDULE:
			f = new ScheduleFragment();
			break;
		case ATTENDEES:
			f = new MeetingFragment();
			break;
		case SPEAKERS:
			ArrayList<Person> speakers = new ArrayList<Person>();
			// Speakers are all people in the person map whose type is not attendee.
			for (Person p : App.getPersonMap().values())
				if (p.getType() != Person.PersonTypeAttendee)
					speakers.add(p);
			i = new Intent(this, EventInfoSpeakersActivity.class).putExtra("list", speakers);
			break;
		case NEWS:
			f = new NewsFragment();
			break;
		case MESSAGES:
		case FORUM:
			f = ConversationsFragment.newInstance(e.kind == FORUM);
			break;
		case CALENDAR:
			f = new CalendarViewPagerFragment(slidingMenu);
			break;
		case EVENT_INFO:
			i = new Intent(this, EventInfoCategoryActivity.class).putExtra("categoryId", e.id);
			break;
		case PLACES:
			i = new Intent(this, PlacesCategoryActivity.class).putExtra("category_id", e.id).putExtra("category_name", e.name);
			break;
		case FEEDBACK:
			// The two-pane layout shows feedback as a fragment in the content frame; a single pane
			// opens FeedbackActivity.
			if (contentDetails != null)
				f = FeedbackFragment.newInstance(e.id);
			else
				i = new Intent(this, FeedbackActivity.class).putExtra("categoryId", e.id).putExtra("name", e.name);
			break;
		case GALLERY:
			// The gallery is fetched on every selection and opens at item 0 only when the response
			// parses to a list; a failure shows the plain error dialog.
			WebServiceClient.doGet(NetworkUtils.GALLERY_SERVICE, new WebServiceClient.IWebserviceCallback() {
				@Override
				public void onResponseReceived(byte[] response) {
					ArrayList<GalleryItem> items = new JSonParser().getGallery(response);
					if (items != null)
						startActivity(new Intent(MainActivity.this, GallerySlideActivity.class).putExtra("list", items).putExtra("actual", 0));
				}

				@Override
				public void onError(Exception e) {
					showError();
				}
			});
			break;
		case PAGES:
			PageFragment page = new PageFragment();
			page.setPage(new Page(e.id, e.name));
			f = page;
			break;
		case TWITTER:
			i = new Intent(this, TwitterActivity.class);
			break;
		case FACEBOOK:
		case STARPIN:
			// social_type 2 is Facebook, 1 is the other social page.
			i = new Intent(this, SocialWebViewActivity.class).putExtra("social_type", e.kind == FACEBOOK ? 2 : 1);
			break;
		case RSS:
			RSSFragment rss = new RSSFragment();
			rss.setTitle(e.name);
			f = rss;
			break;
		case LEGEND:
			i = new Intent(this, LegendActivity.class);
			break;
		case SPONSORS:
			i = new Intent(this, EventInfoSponsorsActivity.class).putExtra("groupId", -1);
			// Without loaded event info the screen would have no sponsors, so the first colour
			// category's event info is fetched and the prepared intent is started only after it
			// parses; i is cleared so it does not start now.
			if (App.getEventInfo() == null) {
				// the sponsors come with the event info, which the event-info screens load
				final Intent sponsors = i;
				final String category = "" + PreferencesUtil.getInt("COLOR_CAT_ID_0");
				WebServiceClient.doGet(NetworkUtils.EVENT_CATEGORY_SERVICE + category, new WebServiceClient.IWebserviceCallback() {
					@Override
					public void onResponseReceived(byte[] response) {
						if (new JSonParser().getEventInfo(response, category) != null)
							startActivity(sponsors);
					}

					@Override
					public void onError(Exception e) {
						showError();
					}
				});
				i = null;
			}
			break;
		case TERMS:
			i = new Intent(this, TermsOfServiceActivity.class);
			break;
		case PROFILE:
			i = new Intent(this, EditProfileActivity.class).putExtra("from", 1).putExtra("pos", pos);
			break;
		}
		// An activity opened here leaves the content fragment, title and currentKind as they were.
		if (i != null)
			startActivity(i);
		if (f != null) {
			currentKind = e.kind;
			// Each new content starts with full-screen swipe for the menu; the schedule narrows it
			// on later pages.
			slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
			getSupportActionBar().setTitle(e.name);
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, f).commit();
			if (contentDetails != null)
				contentDetails.setVisibility(View.GONE);
			// Rebuilds the options menu for the new currentKind.
			supportInvalidateOptionsMenu();
		}
	}

	private void showError() {
		showError(null);
	}

	/** The network error; with a reload, its Reload button runs it. */
	private void showError(final Runnable reload) {
		// The third argument to WarningDialog is whether a cancel button appears, true only when a
		// reload is offered.
		final WarningDialog dialog = new WarningDialog(this, "Error", true, reload != null);
		dialog.show();
		dialog.setTitle(getString(R.string.error));
		dialog.setInfoText(getString(R.string.internet_connection_error));
		// Without a reload the single button reads OK and no listener is attached here.
		dialog.setOkButtonText(getString(reload == null ? R.string.ok : R.string.reload));
		if (reload != null) {
			dialog.setCancelButtonText(getString(R.string.cancel));
			dialog.setOkButtonOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					reload.run();
				}
			});
		}
	}

	/** Shows f in the detail pane (xlarge). */
	public void showDetails(Fragment f) {
		// Precondition: contentDetails is non-null, i.e. the two-pane layout; every caller in this
		// class checks that first.
		contentDetails.setVisibility(View.VISIBLE);
		getSupportFragmentManager().beginTransaction().replace(R.id.content_details, f).commit();
	}

	/**
	 * Two-pane shows the conversation in the detail pane; otherwise PrivateConversationActivity
	 * gets the id, name and image timestamp as extras.
	 */
	static void openConversation(MainActivity a, int id, String name, int imageTimestamp) {
		if (a.contentDetails != null)
			a.showDetails(new PrivateConversationFragment(name, id, true, imageTimestamp, 0, true));
		else
			a.startActivity(new Intent(a, PrivateConversationActivity.class).putExtra("id", id).putExtra("name", name)
					.putExtra("image_timestamp", imageTimestamp));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only the schedule and calendar screens contribute main_menu items.
		if (currentKind == SCHEDULE || currentKind == CALENDAR)
			getSupportMenuInflater().inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button can arrive with the platform id or the ActionBarSherlock compatibility
		// id; both toggle the menu.
		if (item.getItemId() == android.R.id.home || item.getItemId() == com.slidingmenu.lib.R.id.abs__home) {
			slidingMenu.toggle();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** A session's favourite mark changed (SessionFragment). */
	public void refreshFavs() {
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// Does nothing unless the schedule is the current content.
		if (f instanceof ScheduleFragment)
			((ScheduleFragment) f).refreshFavs();
	}

	public void refreshForum(int topicId) {
		refreshList(FORUM);
	}

	public void refreshMessages() {
		refreshList(MESSAGES);
	}

	/**
	 * Reloads only when the visible content is a ConversationsFragment showing the same kind, so a
	 * messages refresh leaves a shown forum list untouched.
	 */
	private void refreshList(int kind) {
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (f instanceof ConversationsFragment && kind == currentKind)
			((ConversationsFragment) f).load();
	}

	/**
	 * Rows map one to one to entries; item ids are the positions.
	 */
	private class MenuAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(int position) {
			return entries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			if (v == null)
				v = getLayoutInflater().inflate(R.layout.element_menu_row, parent, false);
			MenuEntry e = entries.get(position);
			((TextView) v.findViewById(R.id.menu_row_name)).setText(e.name);
			// The mark is shown for NEWS while NEWS_EXCLAMATION is above zero and for MESSAGES
			// while MSG_EXCLAMATION is.
			boolean unread = (e.kind == NEWS && PreferencesUtil.getInt("NEWS_EXCLAMATION") > 0)
					|| (e.kind == MESSAGES && PreferencesUtil.getInt("MSG_EXCLAMATION") > 0);
			v.findViewById(R.id.menu_row_mark).setVisibility(unread ? View.VISIBLE : View.GONE);
			return v;
		}
	}

	/** The schedule: one page per day. */
	public static class ScheduleFragment extends SherlockFragment {
		/**
		 * Kept to move to the current day from the options item and to refresh favourites on the
		 * visible page.
		 */
		private ViewPager vp;
		private ScheduleViewPagerAdapter adapter;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.schedule_view_pager, container, false);
			vp = (ViewPager) v.findViewById(R.id.viewPager);
			final ExceptionFriendlyTabIndicator indicator = (ExceptionFriendlyTabIndicator) v.findViewById(R.id.indicator);
			ActionBarUtil.initTabIndicator(indicator, (RelativeLayout) v.findViewById(R.id.indicatorLayout));
			v.findViewById(R.id.legend_divider).setVisibility(View.GONE);
			v.findViewById(R.id.legend).setVisibility(View.GONE);
			final TextView noData = (TextView) v.findViewById(R.id.no_data_text);
			final View noDataLL = v.findViewById(R.id.no_data_ll);
			adapter = new ScheduleViewPagerAdapter(getActivity());
			vp.setAdapter(adapter);
			indicator.setViewPager(vp);
			indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					((MainActivity) getActivity()).slidingMenu.setTouchModeAbove(position == 0 ? SlidingMenu.TOUCHMODE_FULLSCREEN : SlidingMenu.TOUCHMODE_MARGIN);
				}
			});
			// Runs after the days are loaded: the indicator is bound again to pick up the new
			// pages, the pager jumps to today's page, and the no-data text shows only when there
			// are no days.
			adapter.load(new Runnable() {
				@Override
				public void run() {
					indicator.setViewPager(vp);
					vp.setCurrentItem(adapter.getActualElement());
					noData.setText(R.string.no_sessions);
					noDataLL.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
				}
			});
			// Lets the schedule_now item from main_menu reach this fragment.
			setHasOptionsMenu(true);
			return v;
		}

		@Override
		public void onResume() {
			super.onResume();
			// Redraws the days on every resume, e.g. after returning from a session whose
			// favourite mark changed.
			adapter.refreshAll();
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			if (item.getItemId() == R.id.schedule_now) {
				// Scrolls smoothly back to the page getActualElement picks.
				vp.setCurrentItem(adapter.getActualElement(), true);
				return true;
			}
			return super.onOptionsItemSelected(item);
		}

		void refreshFavs() {
			adapter.refreshFav(vp.getCurrentItem());
		}
	}

	/** The user's conversations (or the forum's topics); the first row starts a new one. */
	public static class ConversationsFragment extends SherlockListFragment {
		private List<Person> people = new ArrayList<Person>();
		private List<MenuElement> topics = new ArrayList<MenuElement>();

		/**
		 * The flag lives in the arguments bundle, so a recreated fragment keeps showing the same
		 * list.
		 */
		static ConversationsFragment newInstance(boolean forum) {
			ConversationsFragment f = new ConversationsFragment();
			Bundle b = new Bundle();
			b.putBoolean("forum", forum);
			f.setArguments(b);
			return f;
		}

		private boolean forum() {
			return getArguments().getBoolean("forum");
		}

		@Override
		public void onResume() {
			super.onResume();
			// Reloads on every resume so new conversations or topics show after returning from
			// one.
			load();
		}

		void load() {
			WebServiceClient.doGet(forum() ? NetworkUtils.FORUM_SERVICE : NetworkUtils.MESSAGES_SERVICE, new WebServiceClient.IWebserviceCallback() {
				@Override
				public void onResponseReceived(byte[] response) {
					// The response can arrive after the fragment left its activity, where
					// getString and the adapter would have no context.
					if (getActivity() == null)
						return;
					JSonParser parser = new JSonParser();
					List<String> rows = new ArrayList<String>();
					// Row 0 is always the "new" row, so data row n is list element n - 1 in
					// onListItemClick.
					rows.add(getString(forum() ? R.string.new_topic : R.string.new_conversation));
					if (forum()) {
						topics = parser.getForumTopics(response);
						for (MenuElement t : topics)
							rows.add(t.getName());
					} else {
						people = parser.getConversations(response);
						for (Person p : people)
							rows.add(p.getFirstName() + " " + p.getLastName());
					}
					setListAdapter(new ArrayAdapter<String>(getActivity(), R.layout.element_conversation_row, rows));
				}

				@Override
				public void onError(Exception e) {
					if (getActivity() != null)
						((MainActivity) getActivity()).showError();
				}
			});
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			MainActivity a = (MainActivity) getActivity();
			if (forum()) {
				if (position == 0) {
					// Id 0 opens ForumTopicActivity for a topic not yet created.
					startActivity(new Intent(a, ForumTopicActivity.class).putExtra("id", 0).putExtra("name", getString(R.string.new_topic)));
				} else {
					// Offset by one for the "new" row at position 0.
					MenuElement t = topics.get(position - 1);
					if (a.contentDetails != null)
						a.showDetails(new ForumTopicFragment(t.getName(), t.getId(), true, 0, 0, true));
					else
						startActivity(new Intent(a, ForumTopicActivity.class).putExtra("id", t.getId()).putExtra("name", t.getName()));
				}
			} else if (position == 0) {
				startActivity(new Intent(a, PrivateMessageRecipientActivity.class));
			} else {
				Person p = people.get(position - 1);
				openConversation(a, p.getId(), p.getFirstName() + " " + p.getLastName(), p.getImageTimestamp());
			}
		}
	}

	/** xlarge: a category's feedback, as FeedbackActivity, offline too; its buttons open the questions and the rates in the detail pane. */
	public static class FeedbackFragment extends SherlockFragment implements View.OnClickListener {
		/**
		 * The three buttons stay unclickable until the category's feedback has loaded or its
		 * offline state was restored.
		 */
		private final int[] buttons = { R.id.feedback_overall, R.id.feedback_rate, R.id.feedback_additional };
		private View v;

		static FeedbackFragment newInstance(int categoryId) {
			FeedbackFragment f = new FeedbackFragment();
			Bundle b = new Bundle();
			b.putInt("categoryId", categoryId);
			f.setArguments(b);
			return f;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			v = inflater.inflate(R.layout.feedback, container, false);
			((Button) v.findViewById(R.id.feedback_rate)).setText(StringManager.getString(getActivity(), "rate_panels_sessions"));
			for (int id : buttons) {
				v.findViewById(id).setOnClickListener(this);
				v.findViewById(id).setClickable(false);
			}
			load();
			return v;
		}

		void load() {
			WebServiceClient.doGet(NetworkUtils.FEEDBACK_SERVICE + "/" + getArguments().getInt("categoryId"), new WebServiceClient.IWebserviceCallback() {
				@Override
				public void onResponseReceived(byte[] response) {
					// An unparsable response is handled like a network error.
					if (new JSonParser().getFeedback(response) == null)
						onError(null);
					else
						for (int id : buttons)
							v.findViewById(id).setClickable(true);
				}

				@Override
				public void onError(Exception e) {
					// Offline, the saved state is tried first; only when
					// FeedbackActivity.readOfflineState returns false does the error dialog
					// appear, and its Reload button runs load again.
					if (getActivity() != null && !FeedbackActivity.readOfflineState(getArguments().getInt("categoryId"), (Button) v.findViewById(R.id.feedback_overall),
							(Button) v.findViewById(R.id.feedback_additional), (Button) v.findViewById(R.id.feedback_rate)))
						((MainActivity) getActivity()).showError(new Runnable() {
							@Override
							public void run() {
								load();
							}
						});
				}
			});
		}

		@Override
		public void onClick(View b) {
			((MainActivity) getActivity()).showDetails(b.getId() == R.id.feedback_rate ? new RatesFragment()
					: new QuestionsListFragment(b.getId() == R.id.feedback_overall ? 1 : 2));
		}
	}
}
