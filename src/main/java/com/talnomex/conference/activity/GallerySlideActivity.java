/*
 * Shows a swipeable gallery of images. onCreate reads a serialized list of GalleryItem objects
 * from the launching intent and wraps each one in its own ImageGalleryFragment. It adds those
 * fragments to the pager adapter in list order and then jumps to the page given by the "actual"
 * extra. The no-data panel views are looked up once in initNoData and are then toggled by
 * showNoData and hideNoData. initNoData and initGui look up views in the gallery_slide layout, so
 * they must run after setContentView.
 */
package com.talnomex.conference.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Util;
import com.talnomex.conference.adapter.GallerySlideAdapter;
import com.talnomex.conference.fragment.ImageGalleryFragment;
import com.talnomex.conference.model.GalleryItem;
import com.talnomex.marketingmix.R;

import java.util.List;

public class GallerySlideActivity extends SherlockFragmentActivity {
	ViewPager viewPager;
	GallerySlideAdapter adapter;
	View main;
	List<GalleryItem> items;

	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;

	private void initNoData() {
		noDataLL = (LinearLayout) findViewById(R.id.no_data_ll);
		noDataImg = findViewById(R.id.no_data_img);
		noDataText = (TextView) findViewById(R.id.no_data_text);
	}

	/**
	 * Makes the no-data panel visible with the given message. The image is shown only when showImg
	 * is true; otherwise it is set to GONE, so it takes up no space in the layout.
	 */
	public void showNoData(String message, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);

		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(message);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case com.slidingmenu.lib.R.id.abs__home:
			finish();
			break;
		case android.R.id.home:
			finish();
			break;

		}
		// Both home ids close the screen. Every path returns false, so the item is never reported
		// as consumed, even after finish.
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Extra-large screens may rotate freely, and every other screen is locked to portrait.
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The theme is applied before super.onCreate and setContentView so that the views inflated
		// afterwards pick it up.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_slide);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.gallery));
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);

		initNoData();
		initGui();

		// The intent must carry a "list" extra, because the loop below iterates it directly. The
		// raw cast is unchecked, so each element is checked as a GalleryItem only when the loop
		// reads it. "actual" defaults to page 0.
		items = (List) getIntent().getSerializableExtra("list");
		int actual = getIntent().getIntExtra("actual", 0);
		for (GalleryItem gi : items) {
			ImageGalleryFragment igf = new ImageGalleryFragment();
			igf.setItem(gi);
			adapter.addItem(igf);
		}
		// This runs after every fragment has been added, so the adapter already has all its pages.
		// For example, actual = 2 with three items opens on the third image.
		viewPager.setCurrentItem(actual);
	}

	private void initGui() {
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		adapter = new GallerySlideAdapter(getSupportFragmentManager());
		viewPager.setAdapter(adapter);

	}

}
