/*
 * Shows a Twitter feed page in a WebView and lets the user post a tagged tweet through Scribe
 * OAuth. onCreate reads the tag and feed URL from preferences, restores a saved access token when
 * both of its parts exist, and loads the feed. Pressing send posts at once with a token; without
 * one, TwitterAuthTask fetches a request token and opens the authorization page in the same
 * WebView. The WebView client catches the callback URL, trades the verifier for an access token on
 * a background thread, saves it, posts the pending text and reloads the feed. One progressDialog
 * is shared by every page load and task.
 */
package com.talnomex.conference.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.marketingmix.R;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TwitterApi;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

public class TwitterActivity extends SherlockActivity {

	/**
	 * Preference keys for the two parts of the access token: written after a successful sign-in
	 * and read back in onCreate.
	 */
	public static final String TWITTER_TOKEN = "twitter_token";
	public static final String TWITTER_SECRET = "twitter_secret";
	public static final String APIKEY = "YOUR_TWITTER_API_KEY";
	public static final String APISECRET = "YOUR_TWITTER_API_SECRET";
	/**
	 * Any URL starting with this prefix is treated by the WebView client as the end of sign-in
	 * rather than as a page to load.
	 */
	public static final String CALLBACK = "oauth://twitter";
	WebView mWebView;
	AlertDialog dialog;
	private ProgressDialog progressDialog;
	RelativeLayout tweetsText;
	ImageView tweetsTextShadow;
	EditText tweetsEditText;
	Button tweetsSend;
	OAuthService mService;
	/**
	 * Set by TwitterAuthTask and consumed when the callback URL arrives, so sign-in must run
	 * before the verifier exchange.
	 */
	Token mRequestToken;
	/**
	 * Non-null means signed in; set in onCreate from preferences or by the callback exchange on a
	 * background thread.
	 */
	Token accessToken;

	String tweetTag;
	String twitterUrl;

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

		setContentView(R.layout.tweets);

		tweetTag = PreferencesUtil.getString("TWEET_TAG");
		twitterUrl = PreferencesUtil.getString("TWITTER_URL");

		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);

		mWebView = (WebView) findViewById(R.id.tweets_webview);

		mWebView.setScrollbarFadingEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setUserAgentString("AndroidWebView");

		tweetsText = (RelativeLayout) findViewById(R.id.tweets_text);
		tweetsTextShadow = (ImageView) findViewById(R.id.tweets_text_shadow);
		tweetsEditText = (EditText) findViewById(R.id.tweets_edit_text);
		tweetsSend = (Button) findViewById(R.id.tweets_send_btn);

		tweetsText.setVisibility(View.GONE);
		tweetsTextShadow.setVisibility(View.GONE);

		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
				try {
					super.onPageFinished(view, url);
				} catch (Exception e) {
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
					final String url) {
				// Every navigation shows the loading message; onPageFinished or the token exchange
				// dismisses it.
				if (!progressDialog.isShowing())
					progressDialog.show();
				progressDialog.setMessage(getString(R.string.loading_));
				if (url.startsWith(CALLBACK)) {
					// A callback whose query starts with denied carries no verifier, so the feed
					// is reloaded instead of exchanging a token.
					if (url.startsWith(CALLBACK + "?denied")) {
						mWebView.loadUrl(twitterUrl);
					} else {
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... arg0) {
								try {
									String verifier = Uri.parse(url)
											.getQueryParameter("oauth_verifier");

									Verifier v = new Verifier(verifier);
									accessToken = mService.getAccessToken(
											mRequestToken, v);
								} catch (Exception e) {
								}
								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								progressDialog.dismiss();
								// A null token means the exchange failed, so nothing is saved and
								// the user goes back to the feed.
								if (accessToken == null) {
									Toast.makeText(TwitterActivity.this, R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
									loadTweets();
									return;
								}
								PreferencesUtil.putString(TWITTER_TOKEN,
										accessToken.getToken());
								PreferencesUtil.putString(TWITTER_SECRET,
										accessToken.getSecret());
								// Posts the text typed before sign-in; false skips the sending
								// message because the dialog was just dismissed.
								sendTweet(false);
								loadTweets();
								super.onPostExecute(result);
							}
						}.execute();
					}
				}
				// Returning true for callback URLs keeps the WebView from loading the oauth scheme
				// itself; all other URLs load normally.
				return url.startsWith(CALLBACK);
			}

		});

		String token = PreferencesUtil.getString(TWITTER_TOKEN);
		String secret = PreferencesUtil.getString(TWITTER_SECRET);
		
		// A stored token is used only when both token and secret are non-empty; otherwise the
		// first send starts sign-in.
		if(!token.equalsIgnoreCase("") && !secret.equalsIgnoreCase(""))
			accessToken = new Token(token, secret);
		else 
			accessToken = null;

		// No callback is set here, which is enough for signing posts with a saved token; the send
		// button rebuilds the service with the callback before sign-in.
		mService = new ServiceBuilder().provider(TwitterApi.SSL.class).apiKey(APIKEY)
				.apiSecret(APISECRET).build();

		tweetsSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (accessToken != null)
					sendTweet(true);
				else {
					if (!progressDialog.isShowing())
						progressDialog.show();
					progressDialog.setMessage(getString(R.string.loading_));
					getSupportActionBar().setTitle(
							R.string.sign_in_with_twitter_title);
					// The callback makes the authorization page redirect to CALLBACK, where
					// shouldOverrideUrlLoading takes over.
					mService = new ServiceBuilder().provider(TwitterApi.SSL.class)
							.apiKey(APIKEY)
							.apiSecret(APISECRET)
							.callback(CALLBACK).build();
					TwitterAuthTask authTask = new TwitterAuthTask();
					authTask.execute();
				}
			}

		});

		 // The dialog is created only after the client and listener are set; both use it, which
		 // works because no page finishes and no click is handled before onCreate returns.
		 progressDialog = new ProgressDialog(this);
		 progressDialog.show();
		 progressDialog.setMessage(getString(R.string.loading_));
		 
		 loadTweets();
		 
		 FlurryAgent.onPageView();
		 FlurryAgent.logEvent("Twitter view");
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
	 * Shows the composer, resets the title changed during sign-in and loads the feed;
	 * onPageFinished dismisses the dialog.
	 */
	public void loadTweets() {
		tweetsText.setVisibility(View.VISIBLE);
		tweetsTextShadow.setVisibility(View.VISIBLE);
		getSupportActionBar().setTitle(R.string.twitter_title);
		if(!progressDialog.isShowing()) progressDialog.show();
		progressDialog.setMessage(getString(R.string.loading_));
		mWebView.loadUrl(twitterUrl);
	}

	/**
	 * Empty text only shows a toast. Otherwise it posts the tag, a space and the text, signed with
	 * accessToken, on a background thread: tag #conf and text Hello send "#conf Hello". Success
	 * hides the keyboard, clears the field and reloads the feed; failure dismisses the dialog and
	 * shows a toast.
	 */
	public void sendTweet(final boolean showDialog) {
		if (tweetsEditText.getText().toString().length() > 0) {
			if(showDialog) {
				if(!progressDialog.isShowing()) progressDialog.show();
				progressDialog.setMessage(getString(R.string.sending_tweet_));
			}
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... arg0) {

					OAuthRequest req = new OAuthRequest(Verb.POST,
							"https://api.twitter.com/1.1/statuses/update.json");
					req.addBodyParameter("status", tweetTag + " "
							+ tweetsEditText.getText().toString());
					mService.signRequest(accessToken, req);
					try {
						// isSuccessful is true for a 2xx status; only OAuthException is turned
						// into false.
						return req.send().isSuccessful();
					} catch (OAuthException e) {
						return false;
					}
				}

				@Override
				protected void onPostExecute(Boolean sent) {
					if (!sent) {
						progressDialog.dismiss();
						Toast.makeText(TwitterActivity.this, R.string.tweet_not_sent, Toast.LENGTH_SHORT).show();
						return;
					}
					InputMethodManager imm = (InputMethodManager) getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							tweetsEditText.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					tweetsEditText.setText("");
					loadTweets();
					mWebView.loadUrl(twitterUrl);
					Toast.makeText(
							TwitterActivity.this,
							getResources().getString(R.string.tweet_sent),
							Toast.LENGTH_SHORT).show();
					super.onPostExecute(sent);
				}
			}.execute();
		} else
			Toast.makeText(this, R.string.type_in_message, Toast.LENGTH_SHORT)
					.show();
	}

	/**
	 * Runs the network request for a request token off the main thread, keeps it in mRequestToken
	 * for the callback, and returns the authorization URL, or null if an OAuthException occurred.
	 */
	private class TwitterAuthTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {

			String authURL = null;
			try {
				mRequestToken = mService.getRequestToken();
				authURL = mService.getAuthorizationUrl(mRequestToken);
				System.err.println("..authorization..");
			} catch (OAuthException e) {
				e.printStackTrace();
			}
			return authURL;
		}

		@Override
		protected void onPostExecute(String authURL) {
			// Without an authorization URL the sign-in stops and the feed is shown again.
			if (authURL == null) {
				Toast.makeText(TwitterActivity.this, R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
				loadTweets();
				return;
			}
			mWebView.setBackgroundColor(Color.WHITE);
			mWebView.loadUrl(authURL);
			System.err.println("..loading url..");
			System.err.println("..url loaded..");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getSupportMenuInflater().inflate(R.menu.socials_menu, menu);
		menu.findItem(R.id.social_refresh).setIcon(
				ActionBarUtil.getRefreshIcon());
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both home ids close the screen, refresh reloads the feed and returns true; any other
		// item returns false.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case com.slidingmenu.lib.R.id.abs__home:
			finish();
			break;
		case R.id.social_refresh:
			loadTweets();
			return true;
		}
		return false;
	}
}
