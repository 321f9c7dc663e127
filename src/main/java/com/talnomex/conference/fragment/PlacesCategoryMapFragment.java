package com.talnomex.conference.fragment;

import com.talnomex.conference.model.Place;

import java.util.List;

/**
 * The map of a places group's places.
 */
public class PlacesCategoryMapFragment extends EventPlacesMapFragment {

	public void setData(List<Place> places) {
		this.places = places;
	}
}
