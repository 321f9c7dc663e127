/*
 * Binds each Person of a list fixed at construction into a user row: the name, a company and
 * position line, and an avatar fetched through ImageManager at a 50dp square size. Company and
 * position each pass through Html.fromHtml and are joined as plain text.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.Customization;
import com.talnomex.conference.model.Person;
import com.talnomex.marketingmix.R;

import java.util.List;

/**
 * A session's speakers: avatar, name, and company / position.
 */
public class UsersListAdapter extends BaseAdapter {

	private final Context context;
	private final List<Person> people;
	private final Bitmap placeholder;

	public UsersListAdapter(Context context, List<Person> people) {
		this.context = context;
		this.people = people;
		// Decoded once for all rows rather than on each bind.
		placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.empty_placeholder);
	}

	@Override
	public int getCount() {
		return people.size();
	}

	@Override
	public Object getItem(int position) {
		return people.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are person ids, so they stay with the person.
		return people.get(position).getId();
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if (v == null)
			v = LayoutInflater.from(context).inflate(R.layout.element_user_row, parent, false);
		Person p = people.get(position);
		((TextView) v.findViewById(R.id.user_row_name)).setText(p.getFirstName() + " " + p.getLastName());
		// toString on the Html.fromHtml result keeps the text and drops markup; position joins
		// with " / " only when both parts are non-empty, e.g. "C / P", just "P" with no company,
		// or just "C" with no position.
		String company = Html.fromHtml(p.getCompany()).toString();
		if (p.getPosition().length() > 0)
			company += (company.length() > 0 ? " / " : "") + Html.fromHtml(p.getPosition());
		((TextView) v.findViewById(R.id.user_row_company)).setText(company);
		// Converts 50dp to pixels with the display density, e.g. 150 at density 3, so the request
		// names 150x150.jpg.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());
		ImageManager.getInstance().getImage((ImageView) v.findViewById(R.id.user_row_avatar),
				Customization.STATIC_USER + p.getId() + "/" + px + "x" + px + ".jpg", p.getImageTimestamp(), placeholder, true);
		return v;
	}
}
