// Stands in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor: a marker image, a bitmap or a hue.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptor {

	final Bitmap bitmap;
	final float hue;

	BitmapDescriptor(Bitmap bitmap, float hue) {
		this.bitmap = bitmap;
		this.hue = hue;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public float getHue() {
		return hue;
	}
}
