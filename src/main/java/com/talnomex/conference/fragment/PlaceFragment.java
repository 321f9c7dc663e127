/*
 * Fills a detail view for the place given to setPlace, which must be called before the view is
 * created, since place and its url and phone are read without null checks. Website, email, phone
 * and map become buttons, each starting an intent when tapped and hidden when its text is empty.
 */
package com.talnomex.conference.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talnomex.conference.activity.PlaceMapActivity;
import com.talnomex.conference.model.Place;
import com.talnomex.marketingmix.R;

/**
 * The details of one place: name, address, website, email and phone, and a way to its map.
 */
public class PlaceFragment extends Fragment {

	private Place place;

	public void setPlace(Place place) {
		this.place = place;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.place, container, false);
		((TextView) v.findViewById(R.id.place_name)).setText(place.getName());
		((TextView) v.findViewById(R.id.place_address)).setText(place.getAddress());
		String url = place.getUrl().startsWith("http") ? place.getUrl() : "http://" + place.getUrl();
		setButton(v, R.id.place_www, place.getUrl(), new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		setButton(v, R.id.place_email, place.getEmail(), new Intent(Intent.ACTION_SEND).setType("plain/text")
				.putExtra(Intent.EXTRA_EMAIL, new String[] { place.getEmail() }));
		// Only digits and "+" are dialled, so "+1 (555) 010-99" becomes "tel:+155501099".
		setButton(v, R.id.place_phone, place.getPhone(), new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + place.getPhone().replaceAll("[^0-9+]", ""))));
		setButton(v, R.id.place_map, getString(R.string.show_on_map), new Intent(getActivity(), PlaceMapActivity.class).putExtra("place", place));
		return v;
	}

	private void setButton(View v, int id, String text, final Intent intent) {
		Button button = (Button) v.findViewById(id);
		button.setText(text);
		// TextUtils.isEmpty treats null and "" alike, so a missing email or website hides its
		// button.
		button.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(intent);
			}
		});
	}
}
