/*
 * Shows a terms-of-service screen with an action bar styled through ActionBarUtil, and logs a page
 * view and a named event to Flurry when it is created. onStart opens the Flurry session and onStop
 * ends it, so the logging happens inside the session lifecycle. The home and back actions close
 * the screen.
 */
package com.talnomex.conference.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.marketingmix.R;

public class TermsOfServiceActivity extends SherlockActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Reads the large-screen flag that StartLoginActivity stored, before the activity is
		// created.
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// The theme has to be set before super.onCreate so that it applies to the views created
		// there.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.terms_of_service);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.terms_of_service_title);
		ActionBarUtil.initActionBar(getSupportActionBar());		
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
		
		initGui();
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Terms of service view");
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	private void initGui() {
		// The text comes from the terms_of_service layout; this lookup only fetches the view.
		TextView tos = (TextView)findViewById(R.id.terms_of_service_text);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both home ids close the screen; the method returns false in every case.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.abs__home:
			finish();
			break;
		}
		return false;
	}
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
}
