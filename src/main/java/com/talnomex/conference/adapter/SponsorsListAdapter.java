/*
 * Flattens grouped sponsors into one row list that mixes group-name strings with Sponsor objects,
 * and picks each row's kind from the element's type. Header rows use their own view type and are
 * disabled, so only sponsor rows react to taps. Sponsor rows size their logo box from the screen
 * width and load the logo through ImageManager. Every group passed to setItems must be non-empty,
 * because the header text comes from the group's first sponsor.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.Customization;
import com.talnomex.conference.activity.EventInfoSponsorDetailsActivity;
import com.talnomex.conference.activity.PeopleGroupsActivity;
import com.talnomex.conference.model.Sponsor;
import com.talnomex.marketingmix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Sponsors by group: a header per group, then a row per sponsor (logo and name). A tap opens the sponsor's details,
 * its people button the sponsor's people.
 */
public class SponsorsListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private int logoHeight;
	private Bitmap placeholder;
	/** Group names (String) and sponsors, in list order. */
	private List<Object> rows = new ArrayList<Object>();

	// The only caller passes false for the three flags; their meaning isn't visible in the code.
	public SponsorsListAdapter(Context context, boolean xlarge, DisplayMetrics metrics, boolean grid, boolean compact) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		// The logo box is 30% of the screen width in pixels; e.g. a width of 1080 gives 324.
		logoHeight = (int) (metrics.widthPixels * .3);
		placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.empty_placeholder);
	}

	public void setItems(List<List<Sponsor>> groups) {
		// Rows are rebuilt from scratch on each call; e.g. groups [[a, b], [c]] give [a's group
		// name, a, b, c's group name, c].
		rows.clear();
		for (List<Sponsor> group : groups) {
			// get(0) throws on an empty group, so each group needs at least one sponsor.
			rows.add(group.get(0).getGroupName());
			rows.addAll(group);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types keep the list from passing a header view to a sponsor row, or the
		// reverse, as convertView.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return rows.get(position) instanceof Sponsor ? 1 : 0;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows are disabled, so they take no clicks or selection.
		return getItemViewType(position) == 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// getItemViewType ensures that any recycled view reaching this branch is a header view, so
		// it can be reused directly.
		if (!(rows.get(position) instanceof Sponsor)) {
			View v = convertView != null ? convertView : inflater.inflate(R.layout.sponsors_header, parent, false);
			((TextView) v.findViewById(R.id.sponsors_header_title)).setText((String) rows.get(position));
			return v;
		}
		final Sponsor sponsor = (Sponsor) rows.get(position);
		View v = convertView != null ? convertView : inflater.inflate(R.layout.element_sponsors_row, parent, false);
		// The layout params are replaced on every bind to give full width and logoHeight;
		// LinearLayout.LayoutParams match only a box whose parent is a LinearLayout.
		v.findViewById(R.id.element_sponsors_row_image_layout).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, logoHeight));
		// Requests the 500 image of this sponsor under STATIC_SPONSOR and passes the sponsor's
		// timestamp with it.
		ImageManager.getInstance().getImage((ImageView) v.findViewById(R.id.element_sponsors_row_image),
				Customization.STATIC_SPONSOR + sponsor.getId() + "/500.jpg", sponsor.getTimestamp(), placeholder);
		((TextView) v.findViewById(R.id.element_sponsors_row_name)).setText(sponsor.getName());
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				context.startActivity(new Intent(context, EventInfoSponsorDetailsActivity.class).putExtra("sponsor_id", sponsor.getId()));
			}
		});
		Button people = (Button) v.findViewById(R.id.element_sponsors_row_people);
		// The people button is hidden when the sponsor has no people groups; its listener is still
		// set, but a gone view takes no taps.
		people.setVisibility(sponsor.getPeopleGroups().isEmpty() ? View.GONE : View.VISIBLE);
		people.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				context.startActivity(new Intent(context, PeopleGroupsActivity.class).putExtra("sponsor_id", sponsor.getId()));
			}
		});
		return v;
	}
}
