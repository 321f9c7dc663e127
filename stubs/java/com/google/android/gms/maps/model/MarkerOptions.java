// Stands in for Google Maps' com.google.android.gms.maps.model.MarkerOptions.
package com.google.android.gms.maps.model;

public class MarkerOptions {

	LatLng position;
	BitmapDescriptor icon = BitmapDescriptorFactory.defaultMarker();

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	/**
	 * The title is dropped here; Google Maps shows it in the marker's info window.
	 */
	public MarkerOptions title(String title) {
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}
}
