/*
 * Binds each SlideDeck's name into a row. On each bind it sets a listener that starts an
 * ACTION_VIEW intent for the deck's URL, leaving the choice of app to the system.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnomex.conference.model.SlideDeck;
import com.talnomex.marketingmix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A session's slide decks; tapping one opens its file.
 */
public class SlideDecksListAdapter extends BaseAdapter {

	private final Context context;
	private List<SlideDeck> items = new ArrayList<SlideDeck>();

	public SlideDecksListAdapter(Context context) {
		this.context = context;
	}

	public void setItems(List<SlideDeck> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, not deck ids.
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if (v == null)
			v = LayoutInflater.from(context).inflate(R.layout.element_slide_deck_row, parent, false);
		// Final so the listener set below opens this row's deck, replacing whatever listener a
		// recycled row carried.
		final SlideDeck deck = items.get(position);
		((TextView) v.findViewById(R.id.slide_deck_name)).setText(deck.getName());
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(deck.getUrl())));
			}
		});
		return v;
	}
}
