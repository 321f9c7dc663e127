/*
 * Lets the user enter a new password and send it to the server. initGui wires the OK button, which
 * refuses an empty entry with a toast, and brings up the soft keyboard after a short delay.
 * saveData shows a progress dialog and posts the Sha1.getHash value of the entry to
 * SET_PW_SERVICE. Its WebServiceCallback keeps the url and the typed text so a retry can rebuild
 * the same request. A valid reply opens MainActivity, an invalid one shows the server's error, and
 * a failed request offers a reload dialog.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Sha1;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

public class SetPasswordActivity extends SherlockActivity {
	
	/**
	 * saveData makes a new dialog on each submit, while a retry from the error dialog shows the
	 * existing one again.
	 */
	private ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		if(Util.isIfXlarge()) { 
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		else
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		ActionBarUtil.setTheme();
		this.setTheme(ActionBarUtil.THEME);
		
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_password);
		
		this.getSupportActionBar().setBackgroundDrawable(this.getResources().getDrawable(R.drawable.action_bar_bcg));
		
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		this.getSupportActionBar().setTitle(R.string.set_password_title);
		
		ActionBarUtil.initActionBar(this.getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
		initGui();
		
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Set password view");
	}
	
	@Override
	protected void onStart() {
		
		super.onStart();
		// Paired with onEndSession in onStop, so the analytics session spans the visible period.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	private void initGui() {
		final Button ok = (Button) this.findViewById(R.id.set_password_ok);
		final EditText pw = (EditText) this.findViewById(R.id.set_password_password);
		
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the length is checked, so a string of spaces is accepted and sent.
				if(pw.getText().toString().length() > 0) {
					saveData(pw.getText().toString());
				} else { 
					Toast.makeText(SetPasswordActivity.this, R.string.fill_in_the_field, Toast.LENGTH_SHORT).show();;
				}
			}
		});
		
		pw.requestFocus();
		// The keyboard request is posted 200 ms later so the focused field is attached to a ready
		// window; an immediate showSoftInput during onCreate can be ignored.
		pw.postDelayed(new Runnable() {
		    @Override
			public void run() {
		    	InputMethodManager keyboard = (InputMethodManager)
		                                          getSystemService(Context.INPUT_METHOD_SERVICE);
		          keyboard.showSoftInput(pw, 0);
		    }
		}, 200);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                
                break;
            case com.slidingmenu.lib.R.id.abs__home:
            	this.finish();
                break;
        }
		return false;
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	/**
	 * Only the hashed value is sent. The plain text reaches WebServiceCallback so a retry can hash
	 * it again.
	 */
	private void saveData(String pw) {
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.sending_data_));
		String url = NetworkUtils.SET_PW_SERVICE;
		Map<String, String> params = new HashMap<String, String>();
		params.put("password", Sha1.getHash(pw));
		WebServiceClient.doPost(url, params, new WebServiceCallback(url, pw));
	}
	
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url, pw;
		
		public WebServiceCallback(String url, String pw) {
			this.url = url;
			this.pw = pw;
		}
		
		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			progressDialog.dismiss();
			if (parser.isValid(response)) {
				Intent intent = new Intent(SetPasswordActivity.this, MainActivity.class);
				// Passes the caller's "pos" extra on to MainActivity, or -1 if the caller gave
				// none.
				intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
				startActivity(intent);
				finish();
			} else {
				ConnectionError error = parser.getError(response);
				Toast.makeText(SetPasswordActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
		
		public void onError(Exception ex) {
			// True for every non-null exception, so any failure reaches the dialog.
			if (ex instanceof Exception) {
				progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(SetPasswordActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The retry reuses the same progress dialog and posts the same hashed
						// password with a fresh callback. Another failure opens this dialog again.
						progressDialog.show();
						Map<String, String>  params = new HashMap<String, String>();
						params.put("password", Sha1.getHash(pw));
						WebServiceClient.doPost(url, params, new WebServiceCallback(url, pw));
						dialog.dismiss();
					}
				});
			}
		}
	}
}
