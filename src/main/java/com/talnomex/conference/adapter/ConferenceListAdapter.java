/*
 * Lists ConfigEvent entries on the start screens and turns a tap into a call on the hosting
 * activity. setListAdapter replaces the list and redraws. getView binds title and place and
 * installs a new click listener on every bind, so a recycled row always acts on the event it
 * currently shows.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnomex.conference.activity.StartActivity;
import com.talnomex.conference.activity.StartLoginActivity;
import com.talnomex.conference.model.Config;
import com.talnomex.conference.model.ConfigEvent;
import com.talnomex.marketingmix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The events to choose from on the start screens. A tap hands the chosen event, as a config of
 * one event, back to the screen's saveConfig, which stores it and opens the splash screen.
 */
public class ConferenceListAdapter extends BaseAdapter {

	/**
	 * Must be a StartActivity or a StartLoginActivity: the click handler casts to one or the
	 * other, and any other context fails with ClassCastException.
	 */
	private Context con;
	private List<ConfigEvent> events = new ArrayList<ConfigEvent>();

	public ConferenceListAdapter(Context con) {
		this.con = con;
	}

	public void setListAdapter(List<ConfigEvent> events) {
		this.events = events;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return events.size();
	}

	@Override
	public Object getItem(int position) {
		return events.get(position);
	}

	@Override
	public long getItemId(int position) {
		return events.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(con).inflate(R.layout.conference_list_row, parent, false);
		// Final so the click listener below captures this row's event; because the listener is
		// replaced on each bind, a recycled row never opens the event it showed before.
		final ConfigEvent event = events.get(position);
		((TextView) convertView.findViewById(R.id.conference_list_row_title)).setText(Html.fromHtml(event.getTitle()));
		((TextView) convertView.findViewById(R.id.conference_list_row_place)).setText(Html.fromHtml(event.getPlace()));
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The screen receives a new Config that holds only the tapped event, not the whole
				// list.
				Config config = new Config();
				config.getEventsList().add(event);
				if (con instanceof StartActivity)
					((StartActivity) con).saveConfig(config);
				else
					((StartLoginActivity) con).saveConfig(config);
			}
		});
		return convertView;
	}
}
