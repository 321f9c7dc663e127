/*
 * Loads the people directory from the server page by page, and shows server search results instead
 * while the action-bar search has text. Paging state (page, loading, allLoaded, people) is reset
 * when the view is created or the tab changes; each page reply then appends to people, advances
 * page and ends paging once a reply holds fewer than limit rows. Search replies replace the
 * adapter's items without touching people, so clearing the search shows the loaded pages again.
 * staticPeople holds the live instance, and tagClick carries a tag that searchTag consumes once.
 */
package com.talnomex.conference.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.StringManager;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.PersonWithSectionListAdapter;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;
import com.talnomex.util.LoadMoreListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The people directory: attendees and speakers (two tabs when SEPARATE_PEOPLE is set), loaded page
 * by page, searched by name in the action bar, and by a profile's tag through tagClick.
 */
public class MeetingFragment extends SherlockFragment {

	/** A tag tapped on a profile; the directory searches it on resume or in searchTag(). */
	public static String tagClick = "";
	/** The directory being shown, or null. */
	public static MeetingFragment staticPeople;

	/**
	 * Page size for directory requests and the cap for search requests; a page reply shorter than
	 * this ends paging.
	 */
	int limit = 10;
	/**
	 * The 1-based page of the next request; it advances only after a successful page reply.
	 */
	int page = 1;
	/**
	 * True while a page request is in flight, so load-more and tab switches start no second one;
	 * searches never set it.
	 */
	boolean loading = false;
	boolean allLoaded = false;
	/**
	 * Sent as person_type: "attendee" or "speaker" with tabs, "all" without.
	 */
	String personType = "attendee";
	/**
	 * Pages loaded so far, kept apart from search results.
	 */
	List<Person> people = new ArrayList<Person>();
	PersonWithSectionListAdapter adapter;
	LoadMoreListView list;
	EditText search;
	/**
	 * Null before the menu is built and after the view is destroyed; searchTag uses this to choose
	 * between expanding the search box and searching directly.
	 */
	MenuItem searchItem;
	private View main;
	private LinearLayout noDataLL;
	private TextView noDataText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called and no search box exists.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		main = inflater.inflate(R.layout.people, container, false);
		staticPeople = this;
		noDataLL = (LinearLayout) main.findViewById(R.id.no_data_ll);
		noDataText = (TextView) main.findViewById(R.id.no_data_text);
		main.findViewById(R.id.no_data_img).setVisibility(View.GONE);
		if (!PreferencesUtil.getBoolean("SEPARATE_PEOPLE"))
			personType = "all";
		else {
			main.findViewById(R.id.people_tabs).setVisibility(View.VISIBLE);
			initTab(R.id.people_tab_attendees, "attendees", "attendee");
			initTab(R.id.people_tab_speakers, "speakers", "speaker");
		}
		list = (LoadMoreListView) main.findViewById(R.id.listview);
		adapter = new PersonWithSectionListAdapter(getActivity());
		// The host must be a MainActivity, or this cast throws.
		adapter.xlarge = ((MainActivity) getActivity()).contentDetails != null;
		list.setAdapter(adapter);
		list.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
			public void onLoadMore() {
				if (!loading)
					loadPeople();
			}
		});
		// The fields outlive the view, so a recreated view starts again from page 1 with an empty
		// list.
		page = 1;
		allLoaded = false;
		people.clear();
		loadPeople();
		return main;
	}

	private void initTab(int id, String label, final String type) {
		Button tab = (Button) main.findViewById(id);
		tab.setText(StringManager.getString(getActivity(), label));
		tab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// While a page is loading the switch is refused, so a reply for the old type
				// cannot be appended after the switch.
				if (loading || type.equals(personType))
					return;
				personType = type;
				page = 1;
				allLoaded = false;
				people.clear();
				// Shows the emptied list, with its no-data text, before the first page of the new
				// type arrives.
				showPeople();
				loadPeople();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		searchTag();
	}

	@Override
	public void onDestroyView() {
		if (staticPeople == this)
			staticPeople = null;
		searchItem = null;
		super.onDestroyView();
	}

	/** Searches the people having the tag in tagClick, if one was tapped. */
	public void searchTag() {
		if (!tagClick.equals("")) {
			String tag = tagClick;
			// Cleared first so the tag is searched only once, even when onResume runs again.
			tagClick = "";
			if (searchItem == null)
				searchPeople(tag);
			else {
				searchItem.expandActionView();
				// Setting the text fires the TextWatcher, which runs searchPeople.
				search.setText(tag);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.news_menu, menu);
		MenuItem item = searchItem = menu.findItem(R.id.news_search);
		item.setIcon(ActionBarUtil.getSearchIcon());
		RelativeLayout searchLayout = (RelativeLayout) item.getActionView();
		search = (EditText) searchLayout.findViewById(R.id.search_edit_text);
		ImageButton cancel = (ImageButton) searchLayout.findViewById(R.id.search_clear_button);
		ActionBarUtil.setEditTextTheme(search, 1);
		cancel.setImageResource(ActionBarUtil.getXIcon());
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty text reaches searchPeople, which shows the loaded directory again.
				search.setText("");
			}
		});
		search.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				// Each edit sends its own request, and each reply replaces the list when it
				// arrives.
				searchPeople(s.toString());
			}
		});
		item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			public boolean onMenuItemActionExpand(MenuItem item) {
				search.requestFocus();
				return true;
			}

			public boolean onMenuItemActionCollapse(MenuItem item) {
				search.setText("");
				return true;
			}
		});
		super.onCreateOptionsMenu(menu, inflater);
	}

	private void showPeople() {
		list.setAllLoaded(allLoaded);
		adapter.setItems(people, true);
		showNoData(people.isEmpty());
	}

	private void showNoData(boolean show) {
		noDataLL.setVisibility(show ? View.VISIBLE : View.GONE);
		noDataText.setText(R.string.no_people);
	}

	/** Searches by name or tag; an empty text shows the directory again. */
	private void searchPeople(String text) {
		// An empty text returns to the paged list instead of searching.
		if (text.length() == 0) {
			showPeople();
			return;
		}
		try {
			// UTF-8 is always supported, so the catch is not expected to run; if it did, the text
			// would be sent unencoded.
			text = URLEncoder.encode(text, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		// For text "ana lee" with limit 10 this ends in "?text=ana+lee&limit=10"; search results
		// are never paged.
		String url = NetworkUtils.PEOPLE_SEARCH_SERVICE + "?text=" + text + "&limit=" + limit;
		WebServiceClient.doGet(url, new WebServiceCallback(url, true));
	}

	private void loadPeople() {
		loading = true;
		// For the second page of speakers: "?page=2&limit=10&person_type=speaker".
		String url = NetworkUtils.PEOPLE_SERVICE + "?page=" + page + "&limit=" + limit + "&person_type=" + personType;
		WebServiceClient.doGet(url, new WebServiceCallback(url, false));
	}

	/**
	 * One instance per request; it keeps the url and kind so the error dialog can retry the same
	 * request.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		String url;
		boolean isSearch;

		public WebServiceCallback(String url, boolean isSearch) {
			this.url = url;
			this.isSearch = isSearch;
		}

		public void onResponseReceived(byte[] response) {
			// Cleared before the detached check, so a reply that comes after the fragment left
			// does not block later paging.
			if (!isSearch)
				loading = false;
			if (getActivity() == null)
				return;
			JSonParser parser = new JSonParser();
			if (!parser.isValid(response)) {
				Toast.makeText(getActivity(), parser.getError(response).getMessage(), Toast.LENGTH_SHORT).show();
				return;
			}
			List<Person> result = parser.getPeopleSearch(response, false, "/people.json");
			if (isSearch) {
				// A search shows all its results at once, so load-more is turned off while people
				// and page stay untouched.
				list.setAllLoaded(true);
				adapter.setItems(result, false);
				showNoData(result.isEmpty());
				return;
			}
			people.addAll(result);
			page++;
			// With limit 10, a reply of 7 sets allLoaded; a reply of exactly 10 leaves it false,
			// so the next page is asked for even if it is empty.
			allLoaded = result.size() < limit;
			list.onLoadMoreComplete();
			showPeople();
		}

		public void onError(Exception exception) {
			if (!isSearch)
				loading = false;
			if (getActivity() == null)
				return;
			// Stops the load-more spinner for search errors as well.
			list.onLoadMoreComplete();
			final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
			dialog.show();
			dialog.setTitle(getString(R.string.error));
			dialog.setInfoText(getString(R.string.internet_connection_error));
			dialog.setOkButtonText(getString(R.string.reload));
			dialog.setCancelButtonText(getString(R.string.cancel));
			dialog.setOkButtonOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A failed page request did not advance page, so the retry asks for the same
					// page; it is skipped if another page load started meanwhile.
					if (isSearch)
						WebServiceClient.doGet(url, new WebServiceCallback(url, true));
					else if (!loading)
						loadPeople();
					dialog.dismiss();
				}
			});
		}
	}
}
