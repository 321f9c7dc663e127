/*
 * Binds Person rows into the shared element_person_row layout with the section header hidden, and
 * loads each avatar through ImageManager. A tap starts PrivateConversationActivity with the
 * person's id, full name and image timestamp as extras. setItems swaps the list by reference and
 * redraws.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.model.Person;
import com.talnomex.marketingmix.R;

import java.util.ArrayList;
import java.util.List;

/** Recipients of a new private message; a tap opens the conversation with that person. */
public class PersonSearchListAdapter extends BaseAdapter {

	private Context context;
	private List<Person> items = new ArrayList<Person>();
	/**
	 * Decoded once here and passed to every avatar request, rather than decoding the resource for
	 * each row.
	 */
	private Bitmap placeholder;

	public PersonSearchListAdapter(Context context) {
		this.context = context;
		placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.user_picture_placeholder);
	}

	public void setItems(List<Person> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		// Ids are positions, so they don't follow a person when the list is replaced.
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		if (view == null)
			view = LayoutInflater.from(context).inflate(R.layout.element_person_row, parent, false);
		final Person p = items.get(position);
		// The row layout has a section header that this adapter doesn't use, so it is hidden on
		// every bind, recycled rows included.
		view.findViewById(R.id.element_person_section).setVisibility(View.GONE);
		((TextView) view.findViewById(R.id.element_person_name)).setText(p.getFirstName() + " " + p.getLastName());
		((TextView) view.findViewById(R.id.element_person_company)).setText(Html.fromHtml(p.getCompany()));
		// Calculation.convertDpToPixel turns 50dp into pixels, and that number names a square
		// file; e.g. a result of 100 requests <id>/100x100.jpg under STATIC_USER.
		int px = (int) Calculation.convertDpToPixel(50, context);
		ImageManager.getInstance().getImage((ImageView) view.findViewById(R.id.element_person_avatar),
				Customization.STATIC_USER + p.getId() + "/" + px + "x" + px + ".jpg", p.getImageTimestamp(), placeholder, true);
		view.findViewById(R.id.element_person_row).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, PrivateConversationActivity.class);
				intent.putExtra("id", p.getId());
				// The name extra is built the same way as the row text: first name, a space, last
				// name.
				intent.putExtra("name", p.getFirstName() + " " + p.getLastName());
				intent.putExtra("image_timestamp", p.getImageTimestamp());
				context.startActivity(intent);
			}
		});
		return view;
	}
}
