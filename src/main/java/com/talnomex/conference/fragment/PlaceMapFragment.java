/*
 * Shows one place on the parent's map; call setPlace before the view is created, because places is
 * only read then.
 */
package com.talnomex.conference.fragment;

import com.talnomex.conference.model.Place;

import java.util.Collections;

/**
 * One place on a map.
 */
public class PlaceMapFragment extends EventPlacesMapFragment {

	public void setPlace(Place place) {
		places = Collections.singletonList(place);
	}
}
