/*
 * Shows one gallery picture full screen with pinch zoom, a like counter and buttons to like, share
 * or save it. The item must be handed in through setItem before the view is built, because
 * onCreateView reads its image name, vote count and voted flag straight away. A tap on like posts
 * to the gallery service, and the callback updates the label, count and badge size from the
 * server's answer. A failed post opens a dialog whose reload button sends the same post again.
 * Sharing copies the bitmap into the media store, saving writes it as a JPEG to the public
 * downloads folder, and the progress dialog field is shared by the like handler, the callback and
 * the reload button.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.view.TouchImageView;
import com.talnomex.conference.App;
import com.talnomex.conference.model.GalleryItem;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class ImageGalleryFragment extends Fragment {

	TouchImageView imgView;
	TextView title;
	ProgressBar progress;
	/**
	 * Set by setItem and changed in place by the callback when a like is added or removed, so the
	 * counts shown here follow the server's answers.
	 */
	GalleryItem item;

	TextView votes, voteText;
	LinearLayout votesLayout;
	View voteLayout;
	LinearLayout shareLayout;
	LinearLayout saveLayout;

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Consumes every menu selection by returning true; only the home item acts, closing the host
	 * activity.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			getActivity().finish();
		}

		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_image_gallery, container,
				false);

		imgView = (TouchImageView) v.findViewById(R.id.touchimageview);
		// Limits pinch zoom to five times the fitted size.
		imgView.setMaxZoom(5f);
		progress = (ProgressBar) v.findViewById(R.id.progress);

		int actionbarBg = Color
				.parseColor(Customization.getActionbarBackground());
		v.findViewById(R.id.bg).setBackgroundColor(Color.BLACK);

		// The spinner stays up until a real image arrives; the load listener hides it only when
		// the image shown is not the placeholder.
		progress.setVisibility(View.VISIBLE);

		Bitmap placeholder = BitmapFactory.decodeResource(getResources(),
				R.drawable.empty_placeholder);
		String url = "http://i3.images.example/" + item.image;
		ImageManager.getInstance().getImage(imgView, url, 0, placeholder,
				false, new ImageManager.OnImageLoadedListener() {

					@Override
					public void onImageLoaded(boolean placeholder) {

						if (!placeholder) {
							progress.setVisibility(View.GONE);
						}

					}
				});

		votes = (TextView) v.findViewById(R.id.votes);
		votesLayout = (LinearLayout) v.findViewById(R.id.votes_layout);

		voteText = (TextView) v.findViewById(R.id.vote_text);
		voteLayout = v.findViewById(R.id.vote_layout);

		shareLayout = (LinearLayout) v.findViewById(R.id.share_layout);
		saveLayout = (LinearLayout) v.findViewById(R.id.save_layout);

		// Concatenating with an empty string turns the int count into text.
		votes.setText("" + item.votes);

		ShapeDrawable circleDrawable = new ShapeDrawable(new OvalShape());
		// Badge colour and size follow strict thresholds: above 50 gives green at 60dp, 21 to 50
		// gives purple at 50dp, 20 or fewer gives the action bar colour at 40dp. For example, 50
		// votes lands in the middle band at 50dp.
		if (item.votes > 50) {
			circleDrawable.getPaint().setColor(Color.parseColor("#20890B"));
			votesLayout.getLayoutParams().width = (int) Calculation
					.convertDpToPixel(60, App.getContext());
			votesLayout.getLayoutParams().height = (int) Calculation
					.convertDpToPixel(60, App.getContext());
		} else if (item.votes > 20) {
			circleDrawable.getPaint().setColor(Color.parseColor("#790A9A"));
			votesLayout.getLayoutParams().width = (int) Calculation
					.convertDpToPixel(50, App.getContext());
			votesLayout.getLayoutParams().height = (int) Calculation
					.convertDpToPixel(50, App.getContext());
		} else {
			circleDrawable.getPaint().setColor(
					Color.parseColor(Customization.getActionbarBackground()));
			votesLayout.getLayoutParams().width = (int) Calculation
					.convertDpToPixel(40, App.getContext());
			votesLayout.getLayoutParams().height = (int) Calculation
					.convertDpToPixel(40, App.getContext());
		}
		circleDrawable.getPaint().setStyle(Paint.Style.FILL);
		circleDrawable.getPaint().setAntiAlias(true);

		// The oval is stretched over the layout, so the width and height set above decide the
		// circle's diameter.
		votesLayout.setBackground(circleDrawable);

		// The label starts from the voted flag in the item, so a photo already liked shows the
		// liked text.
		if (item.voted) {
			voteText.setText(getString(R.string.liked));
		} else
			voteText.setText(getString(R.string.like));

		voteLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is created once, on the first tap, and reused by later taps, the
				// callback and the reload button.
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(getActivity());
					progressDialog.setMessage(getActivity().getString(
							R.string.sending_data_));
				}

				// Guards against showing the dialog twice, although each tap still sends its own
				// post.
				if (!progressDialog.isShowing())
					progressDialog.show();

				// The post has an empty body and names only the item id; the server's reply says
				// whether the photo is now liked or not.
				String url = NetworkUtils.GALLERY_SERVICE + "/like/" + item.id;
				WebServiceClient.doPost(url, new HashMap<String, String>(),
						new WebServiceCallback(url));
			}
		});

		shareLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				sendIntent.setType("image/*");

				// get image from imageview
				Bitmap image = ((BitmapDrawable) imgView.getDrawable())
						.getBitmap();

				// insertImage returns the new media store URI as a string, or null if the insert
				// fails, in which case sharing stops without a message. The item id is used as the
				// image title.
				String pathofBmp = MediaStore.Images.Media.insertImage(
						getActivity().getContentResolver(), image,
						item.id + "", null);
				if (pathofBmp == null)
					return;
				Uri bmpUri = Uri.parse(pathofBmp);
				sendIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);

				startActivity(sendIntent);

			}
		});

		saveLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OutputStream fOut = null;

				// The file name comes from the item id, so saving the same photo again writes over
				// the earlier file.
				File file = new File(Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
						item.id + ".jpg");

				Bitmap image = ((BitmapDrawable) imgView.getDrawable())
						.getBitmap();
				try {
					fOut = new FileOutputStream(file);
					// Quality 100 is the highest JPEG setting.
					image.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

					// Tell the media scanner about the new file so that it is
					// immediately available to the user.
					MediaScannerConnection.scanFile(getActivity(),
							new String[] { file.getPath() },
							new String[] { "image/jpeg" }, null);

					// open the system gallery
					Intent intent = new Intent(Intent.ACTION_VIEW,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

					// Opens the gallery over all external images, not the saved file itself.
					startActivity(intent);
				} catch (FileNotFoundException e) {
					// A file that cannot be opened is only logged; the user sees nothing.
					e.printStackTrace();
				}
			}
		});

		return v;
	}

	/**
	 * Must be called before the fragment's view is created, or onCreateView has no item to read.
	 */
	public void setItem(GalleryItem item) {
		this.item = item;
	}

	/**
	 * Stays null until the first like tap or the first reload.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Keeps the posted URL so the reload button can build a new callback for the same request.
	 */
	class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			// The dialog is dismissed before the attachment check, so it does not stay on screen
			// after the fragment leaves its activity.
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			// Without an activity, getString would throw, so no view is updated.
			if (getActivity() == null)
				return;

			JSonParser jsParser = new JSonParser();

			boolean valid = jsParser.isValid(response);
			if (valid) {
				try {
					String json = WebServiceClient
							.convertResponseToString(response);
					// The server's flag decides the direction: true adds one vote, false takes one
					// away. Liking at 20 votes gives 21, and the badge grows from 40dp to 50dp
					// below.
					boolean liked = jsParser.getIsLikedPhoto(json);

					if (liked) {
						voteText.setText(getString(R.string.liked));
						item.votes++;
						item.voted = true;
					} else {
						voteText.setText(getString(R.string.like));
						item.votes--;
						item.voted = false;
					}
					votes.setText("" + item.votes);

					// The size bands repeat those in onCreateView so the badge tracks the new
					// count.
					if (item.votes > 50) {
						votesLayout.getLayoutParams().width = (int) Calculation
								.convertDpToPixel(60, App.getContext());
						votesLayout.getLayoutParams().height = (int) Calculation
								.convertDpToPixel(60, App.getContext());
					} else if (item.votes > 20) {
						votesLayout.getLayoutParams().width = (int) Calculation
								.convertDpToPixel(50, App.getContext());
						votesLayout.getLayoutParams().height = (int) Calculation
								.convertDpToPixel(50, App.getContext());
					} else {
						votesLayout.getLayoutParams().width = (int) Calculation
								.convertDpToPixel(40, App.getContext());
						votesLayout.getLayoutParams().height = (int) Calculation
								.convertDpToPixel(40, App.getContext());
					}
				} catch (UnsupportedEncodingException e) {
					// A response that cannot be decoded opens the same error dialog as a network
					// failure.
					onError(e);
				}
			} else {
				// A response the parser rejects is handled as an error through a blank exception.
				onError(new Exception());
			}
		}

		@Override
		public void onError(Exception exception) {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			if (getActivity() == null)
				return;

			if (exception instanceof Exception) {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(getActivity(),
						getString(R.string.error), true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));

				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				// Reload sends the same post again with a new callback, showing the shared
				// progress dialog first and creating it if it does not exist yet.
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (progressDialog == null) {
							progressDialog = new ProgressDialog(getActivity());
							progressDialog.setMessage(getActivity().getString(
									R.string.sending_data_));
						}

						if (!progressDialog.isShowing())
							progressDialog.show();

						String url = NetworkUtils.GALLERY_SERVICE + "/like/"
								+ item.id;
						WebServiceClient.doPost(url,
								new HashMap<String, String>(),
								new WebServiceCallback(WebServiceCallback.this.url), true);

						// The warning closes only after the new request is sent; if that request
						// fails, a new dialog opens.
						dialog.dismiss();
					}
				});
			}
		}
	}

}
