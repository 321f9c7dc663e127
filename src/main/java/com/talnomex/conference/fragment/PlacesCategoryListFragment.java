package com.talnomex.conference.fragment;

import com.talnomex.conference.model.Place;

import java.util.List;

/**
 * The list of a places group's places.
 */
public class PlacesCategoryListFragment extends EventPlacesListFragment {

	public void setData(List<Place> places) {
		this.places = places;
	}
}
