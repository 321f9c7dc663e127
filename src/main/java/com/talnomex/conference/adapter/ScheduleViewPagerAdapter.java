/*
 * A plain PagerAdapter whose pages are ListViews created on demand, one for each inner list that
 * SessionFactory.getSortSession builds from a session list. Days come from App's session list when
 * it is present. Otherwise load fetches the schedule service, parses the reply with JSonParser,
 * and notifies the pager before running its callback; on failure, a dialog offers to retry the
 * same load. Each live page's row adapter is kept by position, so favourite changes redraw rows
 * without rebuilding pages. Tapping a session opens SessionFragment in MainActivity's detail pane
 * when that pane exists, and SessionActivity otherwise.
 */
package com.talnomex.conference.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.SessionActivity;
import com.talnomex.conference.fragment.SessionFragment;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SessionFactory;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The schedule: one page per day, each a list of that day's sessions.
 */
public class ScheduleViewPagerAdapter extends PagerAdapter {

	private final Activity activity;
	/**
	 * Each inner list is one day's sessions, and the page title and today's index read only its
	 * first session, so every inner list must be non-empty.
	 */
	private List<List<Session>> days = new ArrayList<List<Session>>();
	/**
	 * Holds the row adapters of the pages currently instantiated, keyed by position; refreshFav
	 * and refreshAll act only on these.
	 */
	private final SparseArray<BaseAdapter> pages = new SparseArray<BaseAdapter>();

	public ScheduleViewPagerAdapter(Activity activity) {
		this.activity = activity;
		if (App.getSessionList() != null)
			days = SessionFactory.getSortSession(App.getSessionList());
	}

	/** Fetches the schedule when it isn't loaded yet; done runs once the pages are known. */
	public void load(final Runnable done) {
		// When App already holds sessions, no request is made and done runs at once on the calling
		// thread.
		if (App.getSessionList() != null) {
			done.run();
			return;
		}
		WebServiceClient.doGet(NetworkUtils.SCHEDULE_SERVICE, new WebServiceClient.IWebserviceCallback() {
			@Override
			public void onResponseReceived(byte[] response) {
				// The response bytes are parsed and regrouped, and the pager is notified before
				// done runs, so it already knows the new page count.
				days = SessionFactory.getSortSession(new JSonParser().getSessionList(response));
				notifyDataSetChanged();
				done.run();
			}

			@Override
			public void onError(Exception e) {
				// show is called before the setters, so title, texts and buttons are filled in on
				// a dialog that is already showing.
				final WarningDialog dialog = new WarningDialog(activity, "Error", true, true);
				dialog.show();
				dialog.setTitle(activity.getString(R.string.error));
				dialog.setInfoText(activity.getString(R.string.internet_connection_error));
				dialog.setOkButtonText(activity.getString(R.string.reload));
				dialog.setCancelButtonText(activity.getString(R.string.cancel));
				// Reload dismisses the dialog and calls load again with the same done, so every
				// further failure offers another retry.
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						load(done);
					}
				});
			}
		});
	}

	/** Today's page, else the first. */
	public int getActualElement() {
		// Compares year and day of year in the default time zone against each day's first session
		// start; with no match, or with no days at all, it returns 0.
		Calendar now = Calendar.getInstance();
		for (int i = 0; i < days.size(); i++) {
			Calendar c = Calendar.getInstance();
			c.setTime(days.get(i).get(0).getStartDate());
			if (c.get(Calendar.YEAR) == now.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR))
				return i;
		}
		return 0;
	}

	public void refreshFav(int position) {
		// Does nothing for a page that isn't instantiated; that page is bound fresh whenever it is
		// created.
		if (pages.get(position) != null)
			pages.get(position).notifyDataSetChanged();
	}

	public void refreshAll() {
		// Walks the SparseArray by index, with valueAt giving each live page's adapter whatever
		// its position key.
		for (int i = 0; i < pages.size(); i++)
			pages.valueAt(i).notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return days.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return new SimpleDateFormat("EEE, d MMM").format(days.get(position).get(0).getStartDate());
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page object returned by instantiateItem is the ListView itself, so identity is the
		// test.
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
		pages.remove(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Final so the click listener can map a clicked row index to its session.
		final List<Session> sessions = days.get(position);
		ListView list = new ListView(activity);
		BaseAdapter adapter = new DayAdapter(sessions);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				int sessionId = sessions.get(pos).getId();
				// A non-null contentDetails selects the detail pane; any other activity, or a
				// MainActivity without it, gets SessionActivity with the session id under "ID".
				if (activity instanceof MainActivity && ((MainActivity) activity).contentDetails != null)
					((MainActivity) activity).showDetails(new SessionFragment(sessionId));
				else
					activity.startActivity(new Intent(activity, SessionActivity.class).putExtra("ID", sessionId));
			}
		});
		// Registered so that refreshFav and refreshAll reach this page's rows; destroyItem removes
		// it again.
		pages.put(position, adapter);
		container.addView(list);
		return list;
	}

	private class DayAdapter extends BaseAdapter {
		private final List<Session> sessions;
		/**
		 * android.text.format.DateFormat.getTimeFormat follows the device's 12- or 24-hour
		 * setting.
		 */
		private final DateFormat time = android.text.format.DateFormat.getTimeFormat(activity);

		DayAdapter(List<Session> sessions) {
			this.sessions = sessions;
		}

		@Override
		public int getCount() {
			return sessions.size();
		}

		@Override
		public Object getItem(int position) {
			return sessions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return sessions.get(position).getId();
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			if (v == null)
				v = activity.getLayoutInflater().inflate(R.layout.element_schedule_row, parent, false);
			Session s = sessions.get(position);
			// The end time is appended only when present, giving "start - end" or just "start".
			String t = time.format(s.getStartDate());
			if (s.getEndDate() != null)
				t += " - " + time.format(s.getEndDate());
			((TextView) v.findViewById(R.id.schedule_row_time)).setText(t);
			((TextView) v.findViewById(R.id.schedule_row_title)).setText(s.getTitle());
			((TextView) v.findViewById(R.id.schedule_row_place)).setText(s.getAddress());
			View color = v.findViewById(R.id.schedule_row_color);
			// A negative category id hides the swatch but keeps its space, and the colour is read
			// from preferences under COLOR_CAT_COLOR_ plus the id, e.g. COLOR_CAT_COLOR_3 for
			// category 3.
			color.setVisibility(s.getCategoryId() >= 0 ? View.VISIBLE : View.INVISIBLE);
			color.setBackgroundColor(PreferencesUtil.getInt("COLOR_CAT_COLOR_" + s.getCategoryId()));
			// The favourite marker is read afresh on every bind, which is why notifying this
			// adapter is enough to update it.
			v.findViewById(R.id.schedule_row_fav).setVisibility(SessionFactory.isSessionFavourite(s) ? View.VISIBLE : View.INVISIBLE);
			return v;
		}
	}
}
