// Stands in for Google Maps' com.google.android.gms.maps.model.Marker: a marker the map keeps.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {

	private final MarkerOptions options;
	private final List<Marker> owner;

	public Marker(MarkerOptions options, List<Marker> owner) {
		this.options = options;
		this.owner = owner;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public String getTitle() {
		return options.title;
	}

	public String getSnippet() {
		return options.snippet;
	}

	public BitmapDescriptor getIcon() {
		return options.icon;
	}

	public void remove() {
		owner.remove(this);
	}
}
