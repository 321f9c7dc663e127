/*
 * Shows one calendar day's schedule as a list and fetches it again from the calendar web service
 * each time the fragment resumes. onCreateView finds the list, the progress view and the
 * empty-state views, and onResume calls loadData. loadData builds the URL from the day timestamp
 * and an optional user id, then posts an asynchronous GET. The inner callback parses the bytes
 * into intervals, then either installs a new list adapter or shows the no-scheduled message.
 * onPause records the scroll position into index and top, and onResume applies it again, while the
 * loading flag keeps the error dialog's reload button from posting overlapping requests.
 */
package com.talnomex.conference.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.LogUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.slidingmenu.lib.R;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.CalendarDayListAdapter;
import com.talnomex.conference.model.CalendarDayInterval;
import com.talnomex.conference.parser.JSonParser;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

public class CalendarDayFragment extends SherlockFragment {

	private ListView listView;
	private View progress;
	CalendarDayListAdapter adapter;
	int userId = -1;
	String userName = "";
	/**
	 * Scroll position that onPause saves and onResume applies again: the adapter position of the
	 * row to show at the top, and its pixel offset from the list top.
	 */
	private int index;
	private int top;
	TabHost mTabHost;
	/**
	 * Set when a request is posted and cleared when its callback finishes; the reload button
	 * checks it so repeated taps start only one request.
	 */
	private boolean loading = false;
	long dayTimestamp;

	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	/**
	 * Intervals for this day; a constructor sets it, and each response replaces it with the parsed
	 * result, which may be null.
	 */
	List<CalendarDayInterval> list;

	/**
	 * For the framework, which re-creates the fragment through this constructor.
	 */
	public CalendarDayFragment() {
	}

	/**
	 * Stores the day and user that the request URL is built from; the int timestamp is widened to
	 * the long field, and the given list is kept until the first response replaces it.
	 */
	public CalendarDayFragment(int userId, String userName, int dayTimestamp,
			List<CalendarDayInterval> list) {
		this.userId = userId;
		this.userName = userName;
		this.dayTimestamp = dayTimestamp;
		this.list = list;
	}

	/**
	 * Same as the constructor above, but starts with an empty interval list.
	 */
	public CalendarDayFragment(int userId, String userName, long dayTimestamp) {
		this.userId = userId;
		this.userName = userName;
		this.dayTimestamp = dayTimestamp;
		list = new ArrayList<CalendarDayInterval>();
	}

	@Override
	public void onPause() {
		// Turns off the action bar's custom view while this fragment is paused.
		getSherlockActivity()
				.getSupportActionBar()
				.setDisplayShowCustomEnabled(
						false);
		super.onPause();

		// remember the scroll position of the list
		if (listView != null) {
			index = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);
			top = (v == null) ? 0 : v.getTop();
			// When the first row is partly scrolled off the top, the next row is saved instead:
			// first visible position 4 with top -30 and a second row at top 50 saves index 5 and
			// top 50.
			if (top < 0 && listView.getChildAt(1) != null) {
				index++;
				top = listView.getChildAt(1).getTop();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue;
		// Every branch returns the superclass result, so this fragment handles no menu item
		// itself.
		switch (item.getItemId()) {
		case android.R.id.home:

			returnValue = super.onOptionsItemSelected(item);
			break;

		case R.id.abs__home:

			returnValue = super.onOptionsItemSelected(item);
			break;

		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
		return returnValue;
	}

	@Override
	public void onResume() {
		// Runs on every resume, so each return to the fragment fetches the data again; it uses
		// progress, which onCreateView has already set by this point.
		loadData();
		super.onResume();

		if (listView != null) {
			// Applies the position saved by onPause; on the first show, index and top are both 0.
			listView.setSelectionFromTop(index, top);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	/**
	 * Must run before showNoData or hideNoData, because both use these three views directly.
	 */
	private void initNoData(View v) {
		noDataLL = (LinearLayout) v.findViewById(com.talnomex.marketingmix.R.id.no_data_ll);
		noDataImg = v.findViewById(com.talnomex.marketingmix.R.id.no_data_img);
		noDataText = (TextView) v.findViewById(com.talnomex.marketingmix.R.id.no_data_text);
	}

	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(text);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	private void checkNotNull(Object reference, String errorMessageTemplate) {
		if (reference == null) {
			throw new NullPointerException("");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(com.talnomex.marketingmix.R.layout.calendar_day, container, false);
		initNoData(v);
		listView = (ListView) v.findViewById(com.talnomex.marketingmix.R.id.schedule_list);
		progress = v.findViewById(com.talnomex.marketingmix.R.id.progresslayout);
		// Initial adapter; each response with intervals replaces it with a fresh one, and xlarge
		// is set only when the host MainActivity has a non-null contentDetails.
		adapter = new CalendarDayListAdapter(getActivity(), userId, userName);

		if (getActivity() instanceof MainActivity
				&& ((MainActivity) getActivity()).contentDetails != null)
			adapter.xlarge = true;

		View legendDivider = v.findViewById(com.talnomex.marketingmix.R.id.legend_divider);
		TextView legend = (TextView) v.findViewById(com.talnomex.marketingmix.R.id.legend);
		legendDivider.setVisibility(View.GONE);
		legend.setVisibility(View.GONE);

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void loadData() {
		progress.setVisibility(View.VISIBLE);
		// For dayTimestamp 1000 and userId 7 the URL ends in /1000/?uid=7; with userId -1 it ends
		// in /1000.
		String url = NetworkUtils.CALENDAR_SERVICE + "/"+dayTimestamp
				+ (userId >= 0 ? "/?uid=" + userId : "");
		loading = true;
		// The request runs asynchronously, and WebServiceCallback later hides the progress view
		// and clears loading.
		WebServiceClient.doGet(url, new WebServiceCallback(url));
	}

	/**
	 * Handles one GET and keeps its URL, so the error dialog can resend exactly the same request.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			// The fragment may have left its activity while the request ran.
			if (getActivity() == null) return;
			JSonParser parser = new JSonParser();
			list = parser.getCalendarDayIntervals(response);
			LogUtil.logD("data loaded from response. Size " + (list != null ? list.size() : 0));
			// A null or empty result shows the no-scheduled message and leaves the current adapter
			// in place.
			if (list != null && list.size() > 0) {
				hideNoData();
				// A new adapter is built for each response instead of refilling the old one.
				adapter = new CalendarDayListAdapter(getActivity(),
						userId, userName);
				adapter.setItems(list);
				listView.setAdapter(adapter);
			} else {
				showNoData(getString(com.talnomex.marketingmix.R.string.no_scheduled), false);
			}
			progress.setVisibility(View.GONE);
			loading = false;
		}

		@Override
		public void onError(final Exception exception) {
			if (getActivity() == null) return;
			// Cleared first so that the reload button in the dialog below can start a new request.
			loading = false;

			progress.setVisibility(View.GONE);
			showNoData(getString(com.talnomex.marketingmix.R.string.no_scheduled), false);

			if (exception instanceof Exception) {
				final WarningDialog dialog = new WarningDialog(getActivity(),
						"Error", true, true);
				dialog.show();
				dialog.setTitle(getString(com.talnomex.marketingmix.R.string.error));
				dialog.setInfoText(getString(com.talnomex.marketingmix.R.string.internet_connection_error));
				dialog.setOkButtonText(getString(com.talnomex.marketingmix.R.string.reload));
				dialog.setCancelButtonText(getString(com.talnomex.marketingmix.R.string.cancel));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Taps are ignored while a retry is running, and the dialog closes only
						// when a new request has been posted.
						if (!loading) {
							loading = true;
							progress.setVisibility(View.VISIBLE);
							WebServiceClient.doGet(url, new WebServiceCallback(
									url));
							dialog.dismiss();
						}
					}
				});
			}
		}
	}
}
