/*
 * Feeds a list of meeting places set through setItems, one row each with the name and, when
 * present, the address on a second line. Each row's root view is a CheckedTextView, so a
 * single-choice list can show which place is chosen while the adapter itself keeps no selection.
 */
package com.talnomex.conference.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.talnomex.conference.model.Place;
import com.talnomex.marketingmix.R;
import com.talnomex.util.LoadMoreListView;

import java.util.ArrayList;
import java.util.List;

/** The meeting places to choose from; the list (single choice) marks the chosen row. */
public class CalendarPlaceListAdapter extends BaseAdapter {

	private Activity activity;
	private List<Place> items = new ArrayList<Place>();

	public CalendarPlaceListAdapter(Activity activity, LoadMoreListView list) {
		this.activity = activity;
	}

	public void setItems(List<Place> items) {
		// Takes the caller's list as it is and redraws the rows.
		this.items = items;
		notifyDataSetChanged();
	}

	public int getCount() {
		return items.size();
	}

	public Place getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		// Ids are positions, so a choice is identified by its index into the current items.
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		if (view == null)
			view = activity.getLayoutInflater().inflate(R.layout.element_calendar_place_row, parent, false);
		Place p = items.get(position);
		((CheckedTextView) view).setText(p.getName() + (TextUtils.isEmpty(p.getAddress()) ? "" : "\n" + p.getAddress()));
		return view;
	}
}
