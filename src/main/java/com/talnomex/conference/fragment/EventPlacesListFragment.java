/*
 * Shows a list of places, each row with the place's name above its address, and passes the tapped
 * place to a listener when one is set. A subclass may fill places first; otherwise the event
 * info's places are read when the activity is created.
 */
package com.talnomex.conference.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnomex.conference.App;
import com.talnomex.conference.model.Place;

import java.util.List;

/**
 * Lists places (by default the event info's places) by name and address; the chosen one is handed to the comm interface.
 */
public class EventPlacesListFragment extends ListFragment {

	/**
	 * The adapter and the click handler both index this one list, so a row's position is also its
	 * index here.
	 */
	protected List<Place> places;
	private EventPlacesMapFragment.PlacesMapCommunicationInterface commInterface;

	public void setCommInterface(EventPlacesMapFragment.PlacesMapCommunicationInterface commInterface) {
		this.commInterface = commInterface;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (places == null) {
			places = App.getEventInfo().getPlaces();
		}
		// The base adapter would put toString() into text1, so getView overwrites both rows of
		// simple_list_item_2.
		setListAdapter(new ArrayAdapter<Place>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, places) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				((TextView) v.findViewById(android.R.id.text1)).setText(getItem(position).getName());
				((TextView) v.findViewById(android.R.id.text2)).setText(getItem(position).getAddress());
				return v;
			}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Taps do nothing until setCommInterface has been called.
		if (commInterface != null) {
			commInterface.onPlaceChosen(places.get(position));
		}
	}
}
