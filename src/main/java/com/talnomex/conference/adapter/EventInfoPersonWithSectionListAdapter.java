package com.talnomex.conference.adapter;

import android.content.Context;

/** The speakers list of the event info: the people rows of PersonWithSectionListAdapter. */
public class EventInfoPersonWithSectionListAdapter extends PersonWithSectionListAdapter {

	public EventInfoPersonWithSectionListAdapter(Context context) {
		super(context);
	}
}
