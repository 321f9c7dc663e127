/*
 * Signs the user in through LinkedIn's OAuth 1.0a flow using the scribe library, then registers
 * the resulting token with the app's backend and loads the user's profile. onCreate builds the
 * OAuthService and starts LinkedInAuthTask, which fetches a request token in the background and
 * loads the authorization page into the WebView. When the page redirects to the oauth callback, a
 * worker thread exchanges the verifier for an access token, and sendData posts that token with the
 * intent's pin to the connect endpoint. WebServiceCallback stores the returned id and token and
 * requests the profile, which WebServiceCallbackProfile caches in preferences before opening
 * EditProfileActivity. The fields mRequestToken and accessToken carry state between these steps,
 * so each step depends on the one before it having finished.
 */
package com.talnomex.conference.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.util.WebServiceClient.IWebserviceCallback;
import com.flurry.android.FlurryAgent;
import com.slidingmenu.lib.R;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.SignData;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.util.LinkedInApiWithScope;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.scribe.builder.ServiceBuilder;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

public class LinkedInActivity extends SherlockActivity
{

	WebView mWebView;
	Dialog mDialog;
	AlertDialog dialog;
	OAuthService mService;
	/**
	 * Set in doInBackground and needed again when the verifier is exchanged for the access token.
	 */
	Token mRequestToken;
	/**
	 * Written on the worker thread after the exchange, then read by sendData and by the connect
	 * retry button.
	 */
	Token accessToken;
	String pin;
	private ProgressDialog progressDialog;
	/**
	 * LinkedIn redirects here after authorization, and shouldOverrideUrlLoading recognises the
	 * redirect by its "oauth" prefix.
	 */
	static final String CALLBACK = "oauth://linkedin";
	static final String APIKEY = "YOUR_LINKEDIN_API_KEY";
	static final String APISECRET = "YOUR_LINKEDIN_API_SECRET";
	
	/**
	 * Both the platform home id and the library's abs__home id cancel and close the screen, and
	 * the method returns false in every case, including the handled ones.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		case R.id.abs__home:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;	
		default:
			break;
		}
		return false;
	};
	
	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		finish();
		super.onBackPressed();
	}

	/**
	 * The theme is applied before super.onCreate so the action bar is built with it, and the
	 * orientation is locked to portrait except on extra-large screens.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		if(Util.isIfXlarge()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);

		this.setContentView(com.talnomex.marketingmix.R.layout.webview);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(com.talnomex.marketingmix.R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(com.talnomex.marketingmix.R.string.sign_in_with_linkedin_title);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(com.talnomex.marketingmix.R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(com.talnomex.marketingmix.R.drawable.icon_empty_ab);
		// This pin comes from the launching intent and is what sendData posts; it is not the OAuth
		// verifier.
		pin = this.getIntent().getStringExtra("pin");
		mWebView = (WebView) findViewById(com.talnomex.marketingmix.R.id.linkedin_webview);
		// The dialog stays up until the first page finishes loading in the WebView.
		progressDialog = new ProgressDialog(LinkedInActivity.this);
		progressDialog.show();
		progressDialog.setMessage(getString(com.talnomex.marketingmix.R.string.loading_));
		mService = new ServiceBuilder().provider(LinkedInApiWithScope.class).apiKey(APIKEY).apiSecret(APISECRET).callback(CALLBACK).build();
	    LinkedInAuthTask authTask = new LinkedInAuthTask();
	    authTask.execute();	   
	    FlurryAgent.onPageView();
		FlurryAgent.logEvent("LinkedIn view");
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
	 * Requires accessToken to be set, so it is only called after the token exchange; the request
	 * carries three parameters: the intent's pin, the token and the secret.
	 */
	public void sendData(){
		String url = NetworkUtils.CONNECT_LINKEDIN;
		Map<String, String> params = new HashMap<String, String>();
		params.put("pin", pin);
		params.put("oauth_token", accessToken.getToken());
		params.put("oauth_token_secret", accessToken.getSecret());
		WebServiceClient.doPost(url, params, new WebServiceCallback(url));
	}
	
	/**
	 * Shows that a step of the OAuth exchange failed; reload starts the sign-in again with a new
	 * request token, cancel abandons it.
	 */
	private void showAuthError() {
		progressDialog.dismiss();
		final WarningDialog dialog = new WarningDialog(LinkedInActivity.this, "Error", true, true);
		dialog.show();
		dialog.setTitle(getString(com.talnomex.marketingmix.R.string.error));
		dialog.setInfoText(getString(com.talnomex.marketingmix.R.string.internet_connection_error));
		dialog.setOkButtonText(getString(com.talnomex.marketingmix.R.string.reload));
		dialog.setCancelButtonText(getString(com.talnomex.marketingmix.R.string.cancel));
		dialog.setOkButtonOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				progressDialog.show();
				mWebView.setVisibility(View.VISIBLE);
				new LinkedInAuthTask().execute();
				dialog.dismiss();
			}
		});
		dialog.setCancelButtonOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
	}
	
	/**
	 * Handles the profile GET that follows a successful connect.
	 */
	private class WebServiceCallbackProfile implements IWebserviceCallback{
		ByteArrayInputStream stream = null;
		String url;
		boolean check = true;
		
		public WebServiceCallbackProfile(String url) {
			this.url = url;
		}
		
		@Override
		public void onResponseReceived(byte[] response)
		{
			JSonParser parser = new JSonParser();
			Person result = parser.getPerson(response);
			
			PreferencesUtil.remove("GCM_TOKEN");
			PreferencesUtil.putString("USER_NAME", result.getFirstName()+ " " +result.getLastName());
			// Company and position are HTML-decoded and joined with " / " only when position is
			// non-empty, so "Acme" and "CTO" give "Acme / CTO", while an empty position gives just
			// "Acme".
			PreferencesUtil.putString("USER_COMPANY", Html.fromHtml(result.getCompany()) + (TextUtils.isEmpty(result.getPosition())?"":" / " + Html.fromHtml(result.getPosition())));
			PreferencesUtil.putInt("USER_IMAGE_TIMESTAMP", result.getImageTimestamp());
			PreferencesUtil.putInt("USER_ID", result.getId());
			Toast.makeText(LinkedInActivity.this, com.talnomex.marketingmix.R.string.signed_in, Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(LinkedInActivity.this, EditProfileActivity.class);
			intent.putExtra("from", 2);
			intent.putExtra("socialType", 1);
			intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
			startActivity(intent);
			// Result code 122 is set on both paths that complete sign-in, while every path that
			// abandons it uses RESULT_CANCELED.
			setResult(122);
			finish();
		}
		
		@Override
		public void onError(Exception exception) {
			// If a name is already cached from an earlier sign-in, the failure is ignored and the
			// flow continues as on success; otherwise a dialog offers a reload or an exit.
			String userName = PreferencesUtil.getString("USER_NAME");
			String userCompany = PreferencesUtil.getString("USER_COMPANY");
			int userImgTimestamp = PreferencesUtil.getInt("USER_IMAGE_TIMESTAMP");
			int userId = PreferencesUtil.getInt("USER_ID");
			if(TextUtils.isEmpty(userName)){
				if(exception instanceof Exception){
					final WarningDialog dialog = new WarningDialog(LinkedInActivity.this, "Error", true, true);
					dialog.show();
					dialog.setTitle(getString(com.talnomex.marketingmix.R.string.error));
					dialog.setInfoText(getString(com.talnomex.marketingmix.R.string.internet_connection_error_first));
					dialog.setOkButtonText(getString(com.talnomex.marketingmix.R.string.reload));
					dialog.setCancelButtonText(getString(com.talnomex.marketingmix.R.string.exit));
					dialog.setOkButtonOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Reload repeats the same GET with a fresh callback instance.
							WebServiceClient.doGet(url, new WebServiceCallbackProfile(url));
							dialog.dismiss();
						}
					});
					dialog.setCancelButtonOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							finish();
						}
					});
				}
			}else{
				// These lines write back the values just read, so the cached profile stays as it
				// was.
				PreferencesUtil.putString("USER_NAME", userName);
				PreferencesUtil.putString("USER_COMPANY", userCompany);
				PreferencesUtil.putInt("USER_IMAGE_TIMESTAMP", userImgTimestamp);
				PreferencesUtil.putInt("USER_ID", userId);
				Toast.makeText(LinkedInActivity.this, com.talnomex.marketingmix.R.string.signed_in, Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(LinkedInActivity.this, EditProfileActivity.class);
				intent.putExtra("from", 2);
				intent.putExtra("socialType", 1);
				intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
				startActivity(intent);
				setResult(122);
				finish();
			}
		}
	}
	
	/**
	 * Fetches the request token and authorization URL off the main thread, then sets up and loads
	 * the WebView on the main thread.
	 */
	private class LinkedInAuthTask extends AsyncTask<Void, Void, String>
	{

		@Override
		protected String doInBackground(Void... arg0)
		{
			String authURL = null;
			try
			{
				// Both calls go to the network. If either throws OAuthException, authURL stays
				// null and onPostExecute shows the error instead of loading it.
				mRequestToken = mService.getRequestToken();
				authURL = mService.getAuthorizationUrl(mRequestToken);
				System.err.println("..authorization..");
			}
			catch (OAuthException e)
			{				
				e.printStackTrace();
			}
			return authURL;
		}
		
		@Override
		protected void onPostExecute(String authURL)
		{
		     if (authURL == null) {
		    	 showAuthError();
		    	 return;
		     }
		     // The client is installed before loadUrl, so both the first page load and the later
		     // callback redirect reach it.
		     mWebView.setWebViewClient(new WebViewClient() {
		    	 public void onPageFinished(WebView view, String url) {
		    		 // The progress dialog is dismissed on every page finish, and exceptions from
		    		 // the dismiss call or the superclass are swallowed.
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
		    	 public boolean shouldOverrideUrlLoading(WebView view, final String url)
		    	 {
		    	     super.shouldOverrideUrlLoading(view, url);
		    	     // The OAuth callback redirect carries the verifier used to obtain the access token
		    	     if (url.startsWith("oauth"))
		    	     {

	    	    		 // The WebView is hidden so the callback page never shows, and the
	    	    		 // progress dialog covers the token exchange and the connect call.
	    	    		 mWebView.setVisibility(View.GONE);
	    	    		 progressDialog.setTitle("Sending data...");
	    	    		 progressDialog.show();
		    	    	 // The access-token exchange is a blocking network call, so it runs on a
		    	    	 // new thread that reuses mRequestToken from doInBackground.
		    	    	 Thread t1 = new Thread() {
		    	    	     public void run() {
		    				 Uri uri = Uri.parse(url);
		    	    		 // This local pin shadows the field and is used only to build the
		    	    		 // Verifier, so sendData still posts the intent's pin. A redirect with
		    	    		 // no oauth_verifier cancels the screen.
		    	    		 String pin = uri.getQueryParameter("oauth_verifier");
		    	    		 if (pin == null) {
		    	    			setResult(Activity.RESULT_CANCELED);
		    	    			finish();
		    	    		 } else {
		    	    		     Verifier v = new Verifier(pin);
		    	    		     try {
		    	    		     	accessToken = mService.getAccessToken(mRequestToken, v);
		    	    		     } catch (OAuthException e) {
		    	    		     	runOnUiThread(new Runnable() {
		    	    		     		public void run() {
		    	    		     			showAuthError();
		    	    		     		}
		    	    		     	});
		    	    		     	return;
		    	    		     }
		    					 sendData();
		    	    		 }
		    	    	}
		    	    };
		    	    t1.start();
		    	 }
		    	 // Returning false lets the WebView go on loading every URL itself, including the
		    	 // callback.
		    	 return false;
		     }
		     });
		     mWebView.setBackgroundColor(Color.WHITE);
		     mWebView.loadUrl(authURL);
		     System.err.println("..loading url..");
		     mWebView.setScrollbarFadingEnabled(false);
		        mWebView.setHorizontalScrollBarEnabled(false);

		        // JavaScript and the user agent are set after loadUrl has been called.
		        mWebView.getSettings().setJavaScriptEnabled(true);
		        mWebView.getSettings().setUserAgentString("AndroidWebView");
		      System.err.println("..url loaded..");
		}
	}
	

	/**
	 * Handles the backend's reply to the connect POST.
	 */
	private class WebServiceCallback implements IWebserviceCallback{
		ByteArrayInputStream stream = null;
		String url;
		
		
		public WebServiceCallback(String url) {
			this.url = url;
		}
		
		@Override
		public void onResponseReceived(byte[] response)
		{
			JSonParser parser = new JSonParser();
			SignData result = parser.getSignData(response);
			// The progress dialog is dismissed on every reply, and a null result does nothing
			// more.
			progressDialog.dismiss();
			System.err.println("result: "+result);
			if(result != null){
				// A valid reply stores the backend id and token and then fetches the profile. An
				// invalid one shows a warning and leaves the screen open.
				if(parser.isValid(response)){
					PreferencesUtil.putInt("USER_ID", result.getId());
					PreferencesUtil.putString("USER_TOKEN", result.getToken());
					// This local url shadows the field, which still holds the connect URL.
					String url = NetworkUtils.PROFILE_SERVICE;
					WebServiceClient.doGet(url, new WebServiceCallbackProfile(url));
				}else{
					WarningDialog wDialog = new WarningDialog(LinkedInActivity.this, getString(com.talnomex.marketingmix.R.string.cannot_sign_in_with_this_linkedin_account_), true, false);
					wDialog.show();
				}
			}
		}
		
		@Override
		public void onError(Exception exception) {
			if(exception instanceof Exception){
				progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(LinkedInActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(com.talnomex.marketingmix.R.string.error));
				dialog.setInfoText(getString(com.talnomex.marketingmix.R.string.internet_connection_error));
				dialog.setOkButtonText(getString(com.talnomex.marketingmix.R.string.reload));
				dialog.setCancelButtonText(getString(com.talnomex.marketingmix.R.string.cancel));
				// Reload posts the same three parameters to the connect URL again, reusing the
				// accessToken from the earlier exchange.
				dialog.setOkButtonOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						progressDialog.show();
						Map<String, String> params = new HashMap<String, String>();
						params.put("pin", pin);
						params.put("oauth_token", accessToken.getToken());
						params.put("oauth_token_secret", accessToken.getSecret());
						WebServiceClient.doPost(url, params, new WebServiceCallback(url));
						dialog.dismiss();
					}
				});
			}
		}
	
	}
	
}
