/*
 * Hosts a ViewPager of calendar days with a tab indicator and loads the list of day timestamps
 * from the calendar service each time the fragment resumes. loadData shows a progress dialog and
 * posts the GET. The callback either refills the existing pager adapter or builds one through
 * switchToViewPager. On a network error it falls back to a cached calendardays.json in the content
 * directory, and offers a reload dialog only when that file is missing. An error code of 3 from
 * the server clears the stored session and restarts at the start screen.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.view.ExceptionFriendlyTabIndicator;
import com.slidingmenu.lib.SlidingMenu;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.StartActivity;
import com.talnomex.conference.adapter.CalendarViewPagerAdapter;
import com.talnomex.conference.adapter.ScheduleViewPagerAdapter;
import com.talnomex.conference.model.Err;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CalendarViewPagerFragment extends SherlockFragment {

	CalendarViewPagerAdapter adapter;
	/**
	 * Day timestamps from the last parsed response or cached file; null until one of them has been
	 * parsed.
	 */
	List<Long> calendarDays = null;
	ExceptionFriendlyTabIndicator mIndicator;
	ArrayList<Bundle> savedPositions = new ArrayList<Bundle>();
	private int userId = -1;
	private String userName = "";
	/**
	 * Set when a request starts and cleared only in onError; the reload button checks it.
	 */
	private boolean loading = false;
	/**
	 * Only the one-argument constructor sets this, and the page-change listeners call it, so it
	 * must be set before the user changes pages.
	 */
	SlidingMenu slidingMenu;
	ViewPager vp;
	/**
	 * Belongs to the current activity and is shared by loads, retries and readOfflineState, which
	 * each dismiss it.
	 */
	private ProgressDialog progressDialog;

	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;

	public CalendarViewPagerFragment() {
	}

	public CalendarViewPagerFragment(SlidingMenu slidingMenu) {
		this.slidingMenu = slidingMenu;
	}

	private void initNoData(View v) {
		noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
		noDataImg = v.findViewById(R.id.no_data_img);
		noDataText = (TextView) v.findViewById(R.id.no_data_text);
	}

	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(R.string.no_scheduled);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance outlives configuration changes, so fields such as calendarDays and
		// slidingMenu carry over to the new view.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.schedule_view_pager, container,
				false);

		initNoData(v);

		// The retained adapter belongs to the old ViewPager, and the progress dialog to the old
		// activity. Clearing the adapter makes the next response build a new pager adapter through
		// switchToViewPager, and clearing the dialog makes the next load make one for this activity.
		adapter = null;
		progressDialog = null;
		vp = (ViewPager) v.findViewById(R.id.viewPager);
		// Gives the pager the same id on every inflation; both switchToViewPager versions set the
		// same value again.
		vp.setId("VP".hashCode());
		mIndicator = (ExceptionFriendlyTabIndicator) v
				.findViewById(R.id.indicator);

		RelativeLayout mIndicatorLayout = (RelativeLayout) v
				.findViewById(R.id.indicatorLayout);

		ActionBarUtil.initTabIndicator(mIndicator, mIndicatorLayout);

		View legendDivider = v.findViewById(R.id.legend_divider);
		TextView legend = (TextView) v.findViewById(R.id.legend);
		legendDivider.setVisibility(View.GONE);
		legend.setVisibility(View.GONE);

		return v;
	}

	@Override
	public void onStop() {
		// Turns off the action bar's custom view when the fragment stops.
		getSherlockActivity()
				.getSupportActionBar()
				.setDisplayShowCustomEnabled(
						false);
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes only an adapter that already belongs to this view; right after onCreateView it
		// is null, and the response builds a new one.
		if (adapter != null)
			adapter.notifyDataSetChanged();
		loadData();
	}

	private void loadData() {
		String url = NetworkUtils.CALENDAR_SERVICE + "/days";

		loading = true;
		// One ProgressDialog is created lazily and reused for every load and retry in this view.
		if (progressDialog == null)
			progressDialog = new ProgressDialog(getActivity());
		// Shows the dialog before setting its message; the callback dismisses it on success, on an
		// empty result and on error.
		progressDialog.show();
		progressDialog.setMessage(getActivity().getString(R.string.getting_data_));
		WebServiceClient.doGet(url, new WebServiceCallback(url));
	}

	/**
	 * Dismisses the progress dialog, then returns true whenever the cached file exists and can be
	 * opened, even if it parses to no days, in which case onError skips the reload dialog.
	 */
	private boolean readOfflineState() {
		boolean loaded = false;
		String filename = SDCardUtil.getContentDir(App.getContext())
				+ "/calendardays.json";

		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		File file = new File(filename);
		if (file.exists()) {
			try {

				FileInputStream fis;
				fis = new FileInputStream(file);

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] b = new byte[1024];
				int readNum;
				try {
					// Copies the file in 1024-byte chunks, so 2500 bytes arrive as 1024, 1024 and
					// 452; an IOException ends the loop, and parsing uses whatever was read so
					// far.
					while ((readNum = fis.read(b)) != -1) {
						bos.write(b, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException ex) {
				}
				byte[] bytes = bos.toByteArray();

				JSonParser parser = new JSonParser();
				calendarDays = parser.getCalendarDays(bytes);
				// A null or empty parse leaves in place the no-data message that onError showed
				// before calling this method.
				if (calendarDays != null && calendarDays.size() > 0) {
					hideNoData();
					// Always builds a new pager adapter from the cached days.
					switchToViewPager(calendarDays);
				}
				loaded = true;

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return loaded;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(
			MenuItem item) {
		boolean returnValue;

		System.err.println("onoptionsitemselected");
		switch (item.getItemId()) {
		case android.R.id.home:

			returnValue = super.onOptionsItemSelected(item);
			break;

		case com.slidingmenu.lib.R.id.abs__home:

			returnValue = super.onOptionsItemSelected(item);
			break;
		// The schedule_now item jumps to the adapter's current element and reports the item as
		// handled.
		case R.id.schedule_now:
			setActualElement(false);
			returnValue = true;
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
		return returnValue;
	}
	
	public void setActualElement(boolean start){
		// With no pages created yet this does nothing; otherwise the adapter supplies the index,
		// the pager scrolls to it smoothly, and the index and start flag go back to the adapter.
		if (vp.getChildCount() > 0) {
			int act = adapter.getActualElement();
			vp.setCurrentItem(act, true);
			adapter.setActualListElement(act, start);
		}
	}

	public void switchToViewPager() {
		vp.setId("VP".hashCode());
		// Reuses an existing adapter, or creates one without items.
		if (adapter == null)
			adapter = new CalendarViewPagerAdapter(getChildFragmentManager(),
					getActivity(), userId, userName);
		vp.setAdapter(adapter);
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int position) {
				// Keeps the tab indicator in step and lets the sliding menu open by a swipe
				// anywhere on the first page, but only from the edge on later pages, so horizontal
				// swipes there move the pager.
				mIndicator.onPageSelected(position);
				switch (position) {
				case 0:
					slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
					break;

				default:
					slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
					break;
				}
			}
		});
		vp.setCurrentItem(0);
		mIndicator.setViewPager(vp);

		// The indicator's listener applies the same touch-mode rule to page changes it reports.
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				switch (position) {
				case 0:
					slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
					break;

				default:
					slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
					break;
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		mIndicator.setViewPager(vp);
	}

	/**
	 * Unlike the overload above, this always replaces any adapter with a new one built from items
	 * and starts again on the first day.
	 */
	public void switchToViewPager(List<Long> items) {
		LogUtil.logD("Switched to ViewPager");
		
		vp.setId("VP".hashCode());
		adapter = new CalendarViewPagerAdapter(getChildFragmentManager(),
				getActivity(), userId, userName, items);
		vp.setAdapter(adapter);
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int position) {
				mIndicator.onPageSelected(position);
				switch (position) {
				case 0:
					slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
					break;

				default:
					slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
					break;
				}
			}
		});
		vp.setCurrentItem(0);
		mIndicator.setViewPager(vp);

		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				switch (position) {
				case 0:
					slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
					break;

				default:
					slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
					break;
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		mIndicator.setViewPager(vp);
	}

	/**
	 * Needs the pager to have an adapter, which switchToViewPager sets, and refreshes favourites
	 * on the page now shown.
	 */
	public void refreshFavs() {
		((CalendarViewPagerAdapter) vp.getAdapter()).refreshFav(vp
				.getCurrentItem());
	}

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
			// isError gives an Err only when the response carries a server error.
			if (parser.isError(response) != null) {
				Err err = parser.isError(response);
				if (err.getCode() == 3) {
					// error code 3: reset the stored session and return to the start screen
					PreferencesUtil.putInt("USER_ID", -1);
					PreferencesUtil.putString("USER_TOKEN", "");

					PreferencesUtil.putInt("FEEDBACK_VERSION", 1);

					PreferencesUtil.putInt("EVENT_INFO_VERSION", -1);
					PreferencesUtil.putInt("NEWS_EXCLAMATION", 0);
					PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
					PreferencesUtil.putInt("PEOPLE_VERSION", -1);

					PreferencesUtil.clearPreferences();

					startActivity(new Intent(getSherlockActivity(),
							StartActivity.class));
					getSherlockActivity().finish();
				}
			}
			// Parsing continues after the error check; a response with no days takes the no-data
			// branch.
			calendarDays = parser.getCalendarDays(response);
			LogUtil.logD("data loaded from response. Size "
					+ (calendarDays != null ? calendarDays.size() : 0));
			if (calendarDays != null && calendarDays.size() > 0) {
				hideNoData();
				// An existing pager adapter gets the new days in place; otherwise a new adapter
				// and listeners are set up.
				if (adapter != null) {
					adapter.setData(calendarDays);
					adapter.notifyDataSetChanged();
				} else {
					switchToViewPager(calendarDays);
				}
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} else {
				showNoData(getString(R.string.no_scheduled), false);
			}
			// Also reached when no days came back, so the dialog closes in both branches.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}

		@Override
		public void onError(final Exception exception) {
			if (getActivity() == null) return;
			// Cleared before the cached-file read so the reload button can start a new request.
			loading = false;

			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			showNoData(getString(R.string.no_scheduled), false);

			// read data (if any) from file and proceed
			if (!readOfflineState()) {
				if (exception instanceof Exception) {
					// Shown only when there is no cached file to fall back on.
					final WarningDialog dialog = new WarningDialog(
							getActivity(), "Error", true, true);
					dialog.show();
					dialog.setTitle(getString(R.string.error));
					dialog.setInfoText(getString(R.string.internet_connection_error));
					dialog.setOkButtonText(getString(R.string.reload));
					dialog.setCancelButtonText(getString(R.string.cancel));
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Taps are ignored while a retry is running, a ProgressDialog is
							// created if none exists yet, and the warning closes only once the
							// request has been posted.
							if (!loading) {
								loading = true;
								if (progressDialog == null)
									progressDialog = new ProgressDialog(
											getActivity());
								progressDialog.show();
								progressDialog.setMessage(getActivity()
										.getString(R.string.getting_data_));
								WebServiceClient.doGet(url,
										new WebServiceCallback(url));
								dialog.dismiss();
							}
						}
					});
				}
			}
		}
	}
}
