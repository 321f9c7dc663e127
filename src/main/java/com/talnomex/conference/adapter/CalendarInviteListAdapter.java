/*
 * Lists attendees to invite, reusing PersonSearchListAdapter's rows, and turns each row into a
 * picker: a tap puts the person's id and full name into the result intent with RESULT_OK and
 * finishes the hosting activity.
 */
package com.talnomex.conference.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.talnomex.conference.model.Person;
import com.talnomex.marketingmix.R;

/** The attendees to invite to a meeting; a tap returns the person (id, name) to the caller with RESULT_OK. */
public class CalendarInviteListAdapter extends PersonSearchListAdapter {

	private Activity activity;

	public CalendarInviteListAdapter(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// The listener is set on every bind, so a recycled row always answers with the person now
		// shown in it.
		view = super.getView(position, view, parent);
		final Person p = (Person) getItem(position);
		view.findViewById(R.id.element_person_row).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.setResult(Activity.RESULT_OK, new Intent().putExtra("id", p.getId())
						.putExtra("name", p.getFirstName() + " " + p.getLastName()));
				activity.finish();
			}
		});
		return view;
	}
}
