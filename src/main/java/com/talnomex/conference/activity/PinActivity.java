/*
 * Collects a four-digit PIN through four one-character fields, checks it with the PIN web service,
 * and opens the welcome screen when the service accepts it. initGui wires the fields together:
 * focus moves forward as each field fills, and a delete key moves it back. Filling the fourth
 * field or pressing OK calls saveData once all four fields hold one character each. saveData
 * stores a new dialog in the shared progressDialog field and then posts the PIN with a
 * WebServiceCallback. That callback dismisses the dialog, so saveData must run first. A network
 * error offers a reload that posts the same PIN again.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.util.WebServiceClient.IWebserviceCallback;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

public class PinActivity extends SherlockActivity {

	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		ActionBarUtil.setTheme();
		// The theme is applied before super.onCreate and setContentView, so the layout inflates
		// with it.
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pin);

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.pin_title);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);

		initGui();
	}

	/**
	 * Every field is declared final so the anonymous listeners below can capture it and move focus
	 * or clear text across fields.
	 */
	private void initGui() {
		final EditText pin1 = (EditText) findViewById(R.id.pin1);
		final EditText pin2 = (EditText) findViewById(R.id.pin2);
		final EditText pin3 = (EditText) findViewById(R.id.pin3);
		final EditText pin4 = (EditText) findViewById(R.id.pin4);

		Button ok = (Button) findViewById(R.id.pin_ok);

		pin1.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Typing "7" gives a length of 1, so focus jumps to pin2. Deleting the character
				// gives a length of 0, so focus stays in pin1.
				if (arg0.toString().length() == 1) {
					pin2.requestFocus();
				}
				System.err.println("pin1 after");
			}
		});

		pin2.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				if (arg0.toString().length() == 1) {
					pin3.requestFocus();
				}
				System.err.println("pin2 after");
			}
		});
		pin3.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				if (arg0.toString().length() == 1) {
					pin4.requestFocus();
				}
				System.err.println("pin3 after");
			}
		});

		pin4.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Only a single character in pin4 triggers submission. The keyboard is hidden
				// first, then all four fields are checked again, because an earlier field may have
				// been cleared since it was filled.
				if (arg0.toString().length() == 1) {
					System.err.println("pin4 after");
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(pin4.getWindowToken(), 0);
					// The four characters are joined in field order, so "1", "2", "3", "4" is sent
					// as "1234".
					if (pin1.getText().toString().length() == 1 && pin2.getText().toString().length() == 1 && pin3.getText().toString().length() == 1 && pin4.getText().toString().length() == 1) {
						saveData(pin1.getText().toString() + pin2.getText().toString() + pin3.getText().toString() + pin4.getText().toString());
					} else {
						Toast.makeText(PinActivity.this, R.string.fill_in_all_fields, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// The listener acts only on the key-down of DEL. If pin4 holds its digit, the digit is
		// cleared. If pin4 is already empty, pin3 is cleared and gets focus, so repeated deletes
		// walk back one field at a time.
		pin4.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (pin4.getText().toString().length() == 1) {
						System.err.println("del pin4");

						pin4.setText("");
					} else if (pin4.getText().toString().length() == 0) {
						System.err.println("del pin43");
						pin3.setText("");
						pin3.requestFocus();
					}
				}
				// Returning false leaves the event unconsumed, so the EditText still applies its
				// own delete handling after this one.
				return false;
			}
		});

		pin3.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (pin3.getText().toString().length() == 1) {
						System.err.println("del pin3");

						pin3.setText("");

					} else if (pin3.getText().toString().length() == 0) {
						System.err.println("del pin32");

						pin2.setText("");
						pin2.requestFocus();
					}
				}
				return false;
			}
		});

		// pin2 is the last field with a backward step. pin1 has no key listener, so a delete there
		// affects only pin1.
		pin2.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (pin2.getText().toString().length() == 1) {
						System.err.println("del pin2");

						pin2.setText("");

					} else if (pin2.getText().toString().length() == 0) {
						System.err.println("del pin21");

						pin1.setText("");
						pin1.requestFocus();
					}

				}
				return false;
			}
		});

		// The OK button applies the same all-four-filled rule as pin4's watcher. It covers the
		// case where pin4 was filled before an earlier field was cleared and refilled.
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (pin1.getText().toString().length() == 1 && pin2.getText().toString().length() == 1 && pin3.getText().toString().length() == 1 && pin4.getText().toString().length() == 1) {
					saveData(pin1.getText().toString() + pin2.getText().toString() + pin3.getText().toString() + pin4.getText().toString());
				} else {
					Toast.makeText(PinActivity.this, R.string.fill_in_all_fields, Toast.LENGTH_SHORT).show();
				}

			}
		});

		pin1.requestFocus();

		// The keyboard request is posted 200 ms later instead of being made immediately after pin1
		// takes focus.
		pin1.postDelayed(new Runnable() {
			public void run() {
				InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(pin1, 0);
			}
		}, 200);

	}

	/**
	 * Both home item ids close the screen. The method returns false for every item, handled or
	 * not.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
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

	/**
	 * Each call makes a new ProgressDialog and overwrites the field. The later dismiss and reload
	 * calls act on whichever dialog was stored last. The request body carries only the "pin"
	 * parameter.
	 */
	private void saveData(String pin) {

		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.authorizing_pin));

		String url = NetworkUtils.PIN_SERVICE;

		Map<String, String> params = new HashMap<String, String>();
		params.put("pin", pin);

		WebServiceClient.doPost(url, params, new WebServiceCallback(url, pin));

	}

	/**
	 * The callback keeps the pin so that a success can forward it to the welcome screen and an
	 * error retry can post it again.
	 */
	private class WebServiceCallback implements IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;
		String pin;

		public WebServiceCallback(String url) {
			super();
			this.url = url;
		}

		public WebServiceCallback(String url, String pin) {
			super();
			this.url = url;
			this.pin = pin;
		}

		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			// The result code is read before validity is checked. The dialog is dismissed in both
			// branches below.
			int result = parser.checkPin(response);
			progressDialog.dismiss();
			if (parser.isValid(response)) {
				// Codes 0 and 1 both count as accepted, and the code is passed on as the "result"
				// extra. Any other code, for example 2, only shows the wrong-PIN toast. finish()
				// removes this screen so back navigation skips it.
				if (result == 0 || result == 1) {
					Intent intent = new Intent(PinActivity.this, WelcomeActivity.class);

					intent.putExtra("pin", pin);
					intent.putExtra("result", result);
					startActivity(intent);
					finish();
				} else {
					Toast.makeText(PinActivity.this, R.string.wrong_pin, Toast.LENGTH_SHORT).show();
				}
			} else {
				// When the response is not valid, the parser supplies the error, and its message
				// is shown as a short toast.
				ConnectionError error = parser.getError(response);
				Toast.makeText(PinActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		public void onError(Exception exception) {

			if (exception instanceof Exception) {
				progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(PinActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));

				dialog.setOkButtonOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						progressDialog.show();

						String url = NetworkUtils.PIN_SERVICE;

						Map<String, String> params = new HashMap<String, String>();
						params.put("pin", pin);

						WebServiceClient.doPost(url, params, new WebServiceCallback(url, pin));
						dialog.dismiss();
					}
				});
			}
		}

	}

}
