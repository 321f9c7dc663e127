/*
 * Shows a centre crop of the image file named by the "image-path" extra and lets the user save or
 * discard it. onCreate decodes the file, cuts the largest centred region with the aspectX:aspectY
 * ratio, optionally rescales it to outputX by outputY, and keeps it in the cropped field. The save
 * button compresses that bitmap as JPEG over the same path and finishes with RESULT_OK. Discard, a
 * write failure or an undecodable file finishes with RESULT_CANCELED.
 */
package com.talnomex.conference.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.talnomex.marketingmix.R;

import java.io.FileOutputStream;

/**
 * Crops the picture at extra image-path to the middle aspectX:aspectY part, scales it to
 * outputX x outputY and, on save, writes it back to the same file and returns RESULT_OK.
 */
public class CropImage extends Activity {

	private Bitmap cropped;
	private String path;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_image);
		path = getIntent().getStringExtra("image-path");
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		// A path that cannot be decoded ends the screen at once, before any layout work that would
		// need a bitmap.
		if (bitmap == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		int aspectX = getIntent().getIntExtra("aspectX", 1);
		int aspectY = getIntent().getIntExtra("aspectY", 1);
		// Width is capped both by the image width and by the width the full height allows at this
		// ratio, so the crop always fits. Example: 4000x3000 with 1:1 gives w = min(4000, 3000) =
		// 3000 and h = 3000. Integer division truncates, so 3000 wide at 16:9 gives h = 1687.
		int w = Math.min(bitmap.getWidth(), bitmap.getHeight() * aspectX / aspectY);
		int h = w * aspectY / aspectX;
		// The offsets centre the crop: in the 4000x3000 example x = (4000 - 3000) / 2 = 500 and y
		// = 0.
		cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2, w, h);
		// Scaling is on unless "scale" is false; a missing outputX or outputY keeps the cropped
		// size on that axis.
		if (getIntent().getBooleanExtra("scale", true))
			cropped = Bitmap.createScaledBitmap(cropped, getIntent().getIntExtra("outputX", w), getIntent().getIntExtra("outputY", h), true);
		((ImageView) findViewById(R.id.crop_image_view)).setImageBitmap(cropped);
		findViewById(R.id.crop_image_save).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Writes over the source file, so the caller reads the result from the same
					// path it passed in.
					FileOutputStream out = new FileOutputStream(path);
					cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.close();
					setResult(RESULT_OK);
				} catch (Exception e) {
					setResult(RESULT_CANCELED);
				}
				finish();
			}
		});
		findViewById(R.id.crop_image_discard).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
