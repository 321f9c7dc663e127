/*
 * A RecyclerView adapter over a list given at construction. onCreateViewHolder inflates a row and
 * looks up its two text views once, and onBindViewHolder only sets their text. The list is held by
 * reference, so changes to it appear only after the owner notifies the adapter.
 */
package com.talnomex.conference.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnomex.conference.model.Person;
import com.talnomex.marketingmix.R;

import java.util.List;

/**
 * A sponsor's people: name, and position at company.
 */
public class SpeakersListAdapter extends RecyclerView.Adapter<SpeakersListAdapter.ViewHolder> {

	private List<Person> persons;

	/**
	 * Caches the row's two views so that binding doesn't search the layout again.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		TextView name;
		TextView position;

		public ViewHolder(View v) {
			super(v);
			name = (TextView) v.findViewById(R.id.element_speaker_row_name);
			position = (TextView) v.findViewById(R.id.element_speaker_row_position);
		}
	}

	public SpeakersListAdapter(List<Person> persons) {
		this.persons = persons;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.element_speaker_row, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		Person p = persons.get(position);
		holder.name.setText(p.getFirstName() + " " + p.getLastName());
		// The company follows ', ' only when non-empty; e.g. position P and company C give "P, C",
		// and an empty company leaves just P.
		holder.position.setText(p.getPosition() + (p.getCompany().length() > 0 ? ", " + p.getCompany() : ""));
	}

	@Override
	public int getItemCount() {
		return persons.size();
	}
}
