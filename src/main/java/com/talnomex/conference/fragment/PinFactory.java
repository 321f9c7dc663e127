/*
 * Turns a bitmap into a marker image. It puts the bitmap into a map-marker layout, lays that
 * layout out at its natural size, and snapshots its drawing cache. One layout is inflated in the
 * constructor and reused on every call, so each call replaces the image and cache left by the
 * previous one.
 */
package com.talnomex.conference.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talnomex.marketingmix.R;

public class PinFactory {

	/**
	 * The view that represents the marker
	 */
	private FrameLayout markerLayout;
	
	/**
	 * The slot in the marker layout that receives the caller's bitmap.
	 */
	private ImageView imgView;
	
	/**
	 * Constructor
	 * 
	 * @param ctx
	 *            The context in which this marker will ultimately appear
	 */
	public PinFactory(Context ctx) {


		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and never attached, so it is measured and laid out by hand in
		// generateOfferMarker.
		markerLayout = (FrameLayout) inflater.inflate(R.layout.map_marker, null);
		imgView = (ImageView) markerLayout.findViewById(R.id.photo_container);

		markerLayout.setDrawingCacheEnabled(true);
	}

	/**
	 * Renders the marker view containing the given bitmap, then gets a
	 * bitmap snapshot of the view's drawing cache, which is returned
	 * 
	 * @return Bitmap
	 */
	public Bitmap generateOfferMarker(Bitmap bmp) {
		Bitmap viewCapture = null;
		
		// Drops the previous snapshot so the cache is rebuilt with the new bitmap.
		markerLayout.destroyDrawingCache();
		
		imgView.setImageBitmap(bmp);

		// UNSPECIFIED on both axes lets the layout take its natural size from its content; layout
		// then places it at the origin with that measured size.
		markerLayout.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED));
		markerLayout.layout(0, 0, markerLayout.getMeasuredWidth(), markerLayout.getMeasuredHeight());

		markerLayout.buildDrawingCache(true);
		// The result stays null when no cache could be built, so callers must handle a null
		// return.
		if (markerLayout.getDrawingCache() != null) {
			viewCapture = Bitmap.createBitmap(markerLayout.getDrawingCache());
		} else {
			Log.d("CustomMapMarkers", "Item * generateMarker *** getDrawingCache is null");
		}
		return viewCapture;
	}
}
