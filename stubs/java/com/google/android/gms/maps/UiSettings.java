// Stands in for Google Maps' com.google.android.gms.maps.UiSettings: the stand-in's map has no gestures or zoom controls to set.
package com.google.android.gms.maps;

public class UiSettings {

	public void setAllGesturesEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}
}
