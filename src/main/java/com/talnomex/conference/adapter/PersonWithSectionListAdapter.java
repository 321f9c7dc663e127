/*
 * Binds people rows, computes each row's header letter from its own person and the one above, and
 * opens a profile on tap. Headers appear once per letter only when the list is ordered by that
 * letter, because the code compares only neighbours. Before opening, the person is stored in App's
 * person map under its id. The intent or fragment then carries only the id and the image
 * timestamp.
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
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.ProfileActivity;
import com.talnomex.conference.fragment.ProfileFragment;
import com.talnomex.conference.model.Person;
import com.talnomex.marketingmix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * People rows, with a letter header above each new initial when sections are on. A tap opens the
 * person's profile: ProfileActivity, or on xlarge a ProfileFragment in MainActivity's detail pane.
 */
public class PersonWithSectionListAdapter extends BaseAdapter {

	/**
	 * Public and set from outside; when true, a tap casts the context to MainActivity and shows
	 * the profile in its detail pane instead of starting ProfileActivity.
	 */
	public boolean xlarge = false;
	private Context context;
	private List<Person> items = new ArrayList<Person>();
	/**
	 * Set together with the items; false hides every header.
	 */
	private boolean sections;
	private Bitmap placeholder;

	public PersonWithSectionListAdapter(Context context) {
		this.context = context;
		placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.user_picture_placeholder);
	}

	public void setItems(List<Person> items, boolean sections) {
		this.items = items;
		this.sections = sections;
		notifyDataSetChanged();
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	private String letter(Person p) {
		// Uses the last name, or the first name when the last is empty, and gives the empty string
		// when both are empty; e.g. an empty last name and a first name starting with 'm' give
		// 'M'.
		String name = p.getLastName().length() > 0 ? p.getLastName() : p.getFirstName();
		return name.length() > 0 ? name.substring(0, 1).toUpperCase() : "";
	}

	public View getView(int position, View view, ViewGroup parent) {
		if (view == null)
			view = LayoutInflater.from(context).inflate(R.layout.element_person_row, parent, false);
		final Person p = items.get(position);
		TextView section = (TextView) view.findViewById(R.id.element_person_section);
		section.setText(letter(p));
		// Visible when sections are on and the row is either first or has a different letter from
		// the row above; e.g. letters A, A, B show headers at rows 0 and 2 only. The text is set
		// even while the header is hidden.
		section.setVisibility(sections && (position == 0 || !letter(p).equals(letter(items.get(position - 1)))) ? View.VISIBLE : View.GONE);
		((TextView) view.findViewById(R.id.element_person_name)).setText(p.getFirstName() + " " + p.getLastName());
		// Joins position and company with ', ' only when both are non-empty; otherwise plain
		// concatenation yields whichever one exists, or the empty string.
		String company = p.getPosition().length() > 0 && p.getCompany().length() > 0 ? p.getPosition() + ", " + p.getCompany() : p.getPosition() + p.getCompany();
		((TextView) view.findViewById(R.id.element_person_company)).setText(Html.fromHtml(company));
		int px = (int) Calculation.convertDpToPixel(50, context);
		ImageManager.getInstance().getImage((ImageView) view.findViewById(R.id.element_person_avatar),
				Customization.STATIC_USER + p.getId() + "/" + px + "x" + px + ".jpg", p.getImageTimestamp(), placeholder, true);
		view.findViewById(R.id.element_person_row).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openProfile(p);
			}
		});
		return view;
	}

	private void openProfile(Person p) {
		// The person is cached by id first, because the screen that opens receives only the id and
		// the image timestamp.
		App.getPersonMap().put(p.getId(), p);
		if (xlarge) {
			((MainActivity) context).showDetails(new ProfileFragment(p.getId(), p.getImageTimestamp()));
		} else {
			Intent intent = new Intent(context, ProfileActivity.class);
			intent.putExtra("ID", p.getId());
			intent.putExtra("timestamp", p.getImageTimestamp());
			context.startActivity(intent);
		}
	}
}
