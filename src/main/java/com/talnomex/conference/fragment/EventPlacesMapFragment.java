/*
 * Builds a map with one marker per place and reports the place behind a tapped marker to a
 * listener. Places come from a subclass, or from the event info when none were set before the view
 * is created. A HashMap ties each marker back to its place so the click listener can look it up,
 * and the camera is placed on the first marker added. The MapView is created here by hand, so the
 * lifecycle methods forward resume, pause and destroy to it.
 */
package com.talnomex.conference.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talnomex.conference.App;
import com.talnomex.conference.model.Place;
import com.talnomex.marketingmix.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows places as pins on a map (by default the event info's places); a tapped pin is handed to the comm interface.
 */
public class EventPlacesMapFragment extends Fragment {

	/**
	 * Also used by the list fragment, so list and map report a chosen place the same way.
	 */
	public interface PlacesMapCommunicationInterface {
		void onPlaceChosen(Place place);
	}

	protected List<Place> places;
	private PlacesMapCommunicationInterface commInterface;
	private MapView mapView;

	public void setCommInterface(PlacesMapCommunicationInterface commInterface) {
		this.commInterface = commInterface;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (places == null) {
			places = App.getEventInfo().getPlaces();
		}
		mapView = new MapView(getActivity());
		// The MapView needs onCreate before its map is read below.
		mapView.onCreate(savedInstanceState);
		MapsInitializer.initialize(getActivity());
		GoogleMap map = mapView.getMap();

		// One bitmap serves every marker; when it is null, each marker uses the default red pin
		// instead.
		Bitmap pin = new PinFactory(getActivity()).generateOfferMarker(BitmapFactory.decodeResource(getResources(), R.drawable.info_logo));
		final Map<Marker, Place> markers = new HashMap<Marker, Place>();
		for (Place p : places) {
			// Coordinates are held as strings; one that does not parse throws
			// NumberFormatException here and the view is not built.
			LatLng position = new LatLng(Double.parseDouble(p.getLat()), Double.parseDouble(p.getLon()));
			markers.put(map.addMarker(new MarkerOptions().position(position).title(p.getName())
					.icon(pin != null ? BitmapDescriptorFactory.fromBitmap(pin) : BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))), p);
			// Runs only for the first marker: zoom 17 when there is a single place, 13 otherwise;
			// with three places the camera centres on the first at zoom 13.
			if (markers.size() == 1) {
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, places.size() == 1 ? 17 : 13));
			}
		}
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Returning false lets the map handle the tap itself; returning true consumes it.
				if (commInterface == null) {
					return false;
				}
				commInterface.onPlaceChosen(markers.get(marker));
				return true;
			}
		});
		return mapView;
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		mapView.onDestroy();
		super.onDestroyView();
	}
}
