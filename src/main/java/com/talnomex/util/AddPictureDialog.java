package com.talnomex.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.talnomex.marketingmix.R;

/**
 * Asks whether a picture comes from the camera or the gallery. Like WarningDialog its views exist only after
 * the first show(), so the listeners are set after show().
 */
public class AddPictureDialog extends Dialog {

	Button cameraButton;
	Button galleryButton;

	public AddPictureDialog(Context context) {
		super(context, R.style.CustomDialogTheme);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_picture_dialog);
		cameraButton = (Button) findViewById(R.id.add_picture_camera_btn);
		galleryButton = (Button) findViewById(R.id.add_picture_gallery_btn);
		findViewById(R.id.add_picture_cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void setCameraOnClickListener(View.OnClickListener listener) {
		cameraButton.setOnClickListener(listener);
	}

	public void setGalleryOnClickListener(View.OnClickListener listener) {
		galleryButton.setOnClickListener(listener);
	}
}
