/*
 * Shows the bundled venue floor-plan image full screen in a TouchImageView, with the title bar
 * removed. onCreate requests the no-title feature before setContentView, and initImage then
 * decodes the drawable into a Bitmap and sets it on the view. Each creation also records a page
 * view and an event named after this class.
 */
package com.talnomex.conference.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import com.jalvito.view.TouchImageView;
import com.flurry.android.FlurryAgent;
import com.talnomex.marketingmix.R;

public class ImagePinchActivity extends Activity {
	private  Context con;
	private String imageUrl;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		con = this;
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_pinch);
		initImage();

		FlurryAgent.onPageView();
		FlurryAgent.logEvent(getClass().getSimpleName());
	}

	private void initImage() {
		TouchImageView imgView = (TouchImageView) findViewById(R.id.image);
		imgView.setVisibility(View.VISIBLE);
		 Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
		          R.drawable.venuefloorplan);
		imgView.setImageBitmap(bitmap);
	}
}
