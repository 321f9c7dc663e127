// Stands in for Google Maps' com.google.android.gms.maps.MapView, the map renderer of Play services (the served
// versions lack getMap()). It draws the markers as dots around the camera target on a plain ground, and a tap on a
// marker goes to the marker click listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {

	private final GoogleMap map = new GoogleMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setBackgroundColor(0xFFE8E4D8);
	}

	/**
	 * Empty here; Google Maps needs these lifecycle calls.
	 */
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public GoogleMap getMap() {
		return map;
	}

	private float[] point(LatLng p) {
		LatLng t = map.getCameraPosition().target;
		// Latitude is scaled linearly like longitude here, not by the Mercator projection Google
		// Maps uses.
		double scale = 256 * Math.pow(2, map.getCameraPosition().zoom) / 360;
		return new float[] { (float) (getWidth() / 2 + (p.longitude - t.longitude) * scale),
				(float) (getHeight() / 2 - (p.latitude - t.latitude) * scale) };
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Marker m : map.getMarkers()) {
			float[] xy = point(m.getPosition());
			if (m.getIcon().getBitmap() != null) {
				canvas.drawBitmap(m.getIcon().getBitmap(), xy[0] - m.getIcon().getBitmap().getWidth() / 2, xy[1] - m.getIcon().getBitmap().getHeight(), null);
			} else {
				paint.setColor(Color.HSVToColor(new float[] { m.getIcon().getHue(), 1f, 1f }));
				canvas.drawCircle(xy[0], xy[1], 12 * getResources().getDisplayMetrics().density, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			float reach = 24 * getResources().getDisplayMetrics().density;
			for (Marker m : map.getMarkers()) {
				float[] xy = point(m.getPosition());
				if (Math.abs(xy[0] - event.getX()) < reach && Math.abs(xy[1] - event.getY()) < reach) {
					if (map.markerClickListener != null) {
						// Its return value is ignored here; on false Google Maps centers the
						// marker and opens its info window.
						map.markerClickListener.onMarkerClick(m);
					}
					break;
				}
			}
		}
		return true;
	}
}
