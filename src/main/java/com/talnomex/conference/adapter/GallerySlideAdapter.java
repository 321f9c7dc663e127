/*
 * Holds fragments built by the caller and pages through them in the order added; each addItem
 * appends one and tells the pager that the count grew.
 */
package com.talnomex.conference.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of the gallery slide show, one fragment per photo.
 */
public class GallerySlideAdapter extends FragmentStatePagerAdapter {

	private List<Fragment> items = new ArrayList<Fragment>();

	public GallerySlideAdapter(FragmentManager fm) {
		super(fm);
	}

	public void addItem(Fragment fragment) {
		items.add(fragment);
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		// Returns the stored instance itself, so the pager gets the same fragment object each time
		// it asks for this position.
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}
}
