/*
 * Shows a splash screen while it restores app customization from preferences and decides where to
 * go next. USER_ID below zero counts as not signed in. In that case the "usepin" extra, if
 * present, decides the route directly; otherwise a use-pin request is posted to the server. Two
 * events must both happen before navigation: the SplashHandler message fires 2000 ms after
 * onResume and sets time, and the web response sets service. Whichever of them comes second starts
 * PinActivity or WelcomeActivity, while a signed-in user goes to MainActivity when the timer
 * fires.
 */
package com.talnomex.conference.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.LogUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardManager;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.view.AutoResizeTextView;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class SplashActivity extends Activity {
	private Context con;
	boolean usePin;
	View background;
	SplashHandler sh;
	AutoResizeTextView t1;
	/**
	 * Set once the splash delay has passed; the web callback checks it to know whether it must
	 * navigate itself.
	 */
	boolean time = false;
	/**
	 * Set once the use-pin choice is known, from the extra or the server, so the timer can
	 * navigate when it fires.
	 */
	boolean service = false;
	boolean logged = false;

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		Customization.EVENT_ID = PreferencesUtil.getInt("EVENT_ID");
		Customization.setAPI_VERSION(PreferencesUtil.getString("API_VERSION"));
		int color = PreferencesUtil.getInt("COLOR");
		ActionBarUtil.analizeColor(color);
		// The stored color becomes a hex string, so 0xFF3366CC gives "#ff3366cc".
		Customization.setActionbarBackground("#"
				+ Integer.toHexString(color));

		Customization.STATIC_USER = "http://images.conference.example/people/"
				+ Customization.CLIENT_ID + "/";
		Customization.STATIC_SPONSOR = "http://images.conference.example/sponsor/"
				+ Customization.CLIENT_ID + "/";
		Customization.STATIC_ICON = "http://images.conference.example/menuicon/"
				+ Customization.CLIENT_ID + "/";

		con = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		background = findViewById(R.id.splash_bg);

		SDCardManager.getInstance().removeAllOldFiles();
		String url = NetworkUtils.USE_PIN_SERVICE;

		int userid = PreferencesUtil.getInt("USER_ID");
		// With no network call made for a signed-in user, only the timer decides navigation,
		// through logged.
		if (userid < 0) {
			
			if (getIntent().hasExtra("usepin")){
				service = true;
				usePin = getIntent().getBooleanExtra("usepin", false);
			}
			else
				WebServiceClient.doPost(url, new HashMap<String, String>(),
						new WebServiceCallback(url));
		}else{
			logged = true;
		}

		sh = new SplashHandler();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume queues another 2000 ms message, which marks the end of the splash delay.
		sh.sendMessageDelayed(new Message(), 2000);
		LogUtil.logD("onResume splashActivity");
	}

	@Override
	protected void onDestroy() {
		// Pending messages are dropped so the handler cannot start an activity after this one is
		// destroyed.
		if (sh != null)
			sh.removeCallbacksAndMessages(null);
		super.onDestroy();

	}

	public class SplashHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			// A signed-in user goes straight on; otherwise navigation waits until the use-pin
			// answer is known, and time is set either way.
			if (logged) {
				Intent t = new Intent(con, MainActivity.class);
				startActivity(t);
				finish();
			} else if (service) {
				if (usePin) {
					Intent t = new Intent(con, PinActivity.class);
					startActivity(t);
				} else {
					Intent t = new Intent(con, WelcomeActivity.class);
					startActivity(t);
				}
				finish();
			}

			time = true;
		}

	}

	private class WebServiceCallback implements
			WebServiceClient.IWebserviceCallback {
		String url;
		ByteArrayInputStream stream = null;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] result) {
			JSonParser parser = new JSonParser();

			// isValid is checked first; an invalid response goes to onError with the server's
			// error message, so both failures share the same reload dialog.
			boolean valid = parser.isValid(result);
			try {
				if (valid) {
					String str = WebServiceClient.convertResponseToString(result);

					usePin = parser.usePin(str);
					// Navigates only if the splash delay has already passed; otherwise setting
					// service below lets the timer navigate later.
					if (time) {
						if (usePin) {
							Intent t = new Intent(con, PinActivity.class);
							startActivity(t);
						} else {
							Intent t = new Intent(con, WelcomeActivity.class);
							startActivity(t);
						}
						finish();
					}
					service = true;
				} else {
					onError(new Exception(parser.getError(result).getMessage()));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onError(Exception ex) {
			if (ex instanceof Exception) {
				final WarningDialog dialog = new WarningDialog(SplashActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						WebServiceClient.doPost(url, new HashMap<String, String>(), new WebServiceCallback(url));
						dialog.dismiss();
					}
				});
			}

		}

	}
}
