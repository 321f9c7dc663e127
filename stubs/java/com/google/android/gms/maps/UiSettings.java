// Stands in for Google Maps' com.google.android.gms.maps.UiSettings: keeps the settings.
package com.google.android.gms.maps;

public class UiSettings {

	private boolean gestures = true;
	private boolean zoomControls = true;

	public void setAllGesturesEnabled(boolean enabled) {
		gestures = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	public boolean isScrollGesturesEnabled() {
		return gestures;
	}

	public boolean isZoomControlsEnabled() {
		return zoomControls;
	}
}
