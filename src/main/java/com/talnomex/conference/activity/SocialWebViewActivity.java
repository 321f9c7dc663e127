/*
 * Shows one of two social pages in a WebView, chosen by the "social_type" extra: 1 loads the
 * STARPIN_URL preference and 2 loads FACEBOOK_URL. Any other value closes the progress dialog and
 * loads nothing. A progress dialog covers each load and is closed by the WebViewClient when the
 * page finishes. The refresh menu item reloads the same page type, and Flurry records a page view
 * and an event when a page is chosen, plus a session between onStart and onStop.
 */
package com.talnomex.conference.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.marketingmix.R;

public class SocialWebViewActivity extends SherlockActivity {
	public static final int socialWebFacebook = 2;
	public static final int socialWebStarpin = 1;
	WebView mWebView;
	/**
	 * Holds the "social_type" extra; the default 0 matches neither constant, so the screen stays
	 * blank.
	 */
	int type = 0;
	String url;
	AlertDialog dialog;
	private ProgressDialog progressDialog;

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.social_webview);

		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBarUtil.initActionBar(getSupportActionBar());

		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);

		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.setScrollbarFadingEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		// JavaScript is enabled and the user agent is replaced with a fixed "AndroidWebView"
		// string for every page loaded here.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setUserAgentString("AndroidWebView");
		mWebView.setWebViewClient(new WebViewClient() {
			// This is the only place the loading dialog is closed after a load starts; exceptions
			// from both calls are silently ignored.
			public void onPageFinished(WebView view, String url) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
				try {
					super.onPageFinished(view, url);
				} catch (Exception e) {
				}
			};

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}

		});

		// The dialog is created before the type check because loadStarpin and loadFacebook read
		// its state.
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.loading_));

		// The url is read from preferences once here; refresh reloads that same url instead of
		// reading it again.
		type = getIntent().getIntExtra("social_type", 0);
		if (type == socialWebStarpin) {
			url = PreferencesUtil.getString("STARPIN_URL");
			loadStarpin();
			FlurryAgent.onPageView();
			FlurryAgent.logEvent("Starpin view");
		} else if (type == socialWebFacebook) {
			url = PreferencesUtil.getString("FACEBOOK_URL");
			loadFacebook();
			FlurryAgent.onPageView();
			FlurryAgent.logEvent("Facebook view");
		} else {
			progressDialog.dismiss();
		}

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

	/**
	 * Sets the Facebook title and shows the loading dialog only if it is not already visible, so
	 * it is never stacked twice.
	 */
	public void loadFacebook() {
		getSupportActionBar().setTitle(R.string.facebook_title);
		if (!progressDialog.isShowing())
			progressDialog.show();
		;
		progressDialog.setMessage(getString(R.string.loading_));
		mWebView.loadUrl(url);
	
	}

	public void loadStarpin() {
		getSupportActionBar().setTitle(R.string.starpin_title);
		if (!progressDialog.isShowing())
			progressDialog.show();

		progressDialog.setMessage(getString(R.string.loading_));
		mWebView.loadUrl(url);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.socials_menu, menu);
		menu.findItem(R.id.social_refresh).setIcon(
				ActionBarUtil.getRefreshIcon());
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// check selected menu item
		case android.R.id.home:
			finish();
			break;
		case com.slidingmenu.lib.R.id.abs__home:
			finish();
			break;
		case R.id.social_refresh:
		{
			// Refresh depends on type, so with an unknown type it does nothing but still reports
			// the item as handled.
			if (type == socialWebFacebook)
				loadFacebook();
			else if (type == socialWebStarpin)
				loadStarpin();
			return true;
		}
		}
		return false;
	}
}
