/*
 * Builds a themed dialog with a title, a body text and up to three buttons (OK, cancel, settings).
 * Each constructor only records flags and texts, and the views are looked up in onCreate, which
 * Dialog runs during the first show(). For that reason, the setters that touch views work only
 * after show(), and the static helpers call show() first and then fill in the text and listeners.
 * The OK and cancel buttons dismiss the dialog by default. The login helpers replace the OK
 * listener to open WelcomeActivity and finish the caller, which must be an Activity.
 */
package com.jalvito.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talnomex.conference.activity.WelcomeActivity;
import com.talnomex.marketingmix.R;

public class WarningDialog extends Dialog {

	TextView titleTextView;
	TextView infoTextView;
	Button okButton;
	Button cancelButton;
	Button settingsButton;
	
	/**
	 * These flags are read only once, in onCreate; after the dialog is shown, use the
	 * setXButtonVisibility methods instead.
	 */
	boolean okButtonVisible = true;
	boolean cancelButtonVisible = true;
	boolean settingsButtonVisible = true;

	String infoText;
	String cancelButtonText;
	String okButtonText;
	Context con;
	
	/**
	 * The OK label defaults to R.string.reload and the cancel label to R.string.cancel. The
	 * settings button is always hidden.
	 */
	public WarningDialog(Context context, String infoText, boolean okButtonVisible,boolean cancelButtonVisible) {
		super(context, R.style.CustomDialogTheme);
		con = context;
		this.okButtonVisible = okButtonVisible;
		this.cancelButtonVisible = cancelButtonVisible;
		this.settingsButtonVisible = false;
		this.infoText = infoText;
		this.cancelButtonText = context.getResources().getString(R.string.cancel);
		this.okButtonText = context.getResources().getString(R.string.reload);
	}
	
	/**
	 * A null okbtnText or cancelBtnText falls back to the same defaults as the shorter
	 * constructor.
	 */
	public WarningDialog(Context context, String infoText, boolean okButtonVisible,boolean cancelButtonVisible, String okbtnText, String cancelBtnText) {
		super(context, R.style.CustomDialogTheme);
		con = context;
		this.okButtonVisible = okButtonVisible;
		this.cancelButtonVisible = cancelButtonVisible;
		this.settingsButtonVisible = false;
		this.infoText = infoText;
		if (cancelBtnText != null) {
			this.cancelButtonText = cancelBtnText;
		} else {
			this.cancelButtonText = context.getResources().getString(R.string.cancel);
		}
		if (okbtnText != null) {
			this.okButtonText = okbtnText;
		} else {
			this.okButtonText = context.getResources().getString(R.string.reload);
		}
	}
	
	/**
	 * No button labels are set here, so callers give the buttons their text after show().
	 */
	public WarningDialog(Context context, String infoText, boolean okButtonVisible,boolean cancelButtonVisible, boolean settingsVisible) {
		super(context, R.style.CustomDialogTheme);
		this.okButtonVisible = okButtonVisible;
		this.cancelButtonVisible = cancelButtonVisible;
		this.settingsButtonVisible = settingsVisible;
		this.infoText = infoText;
		
		
	}
	
	public static void initLoginDialog(final Context con) {
		 // "LOGIN" is only the initial body text; it is replaced by setInfoText once show() has
		 // created the views.
		 final WarningDialog dialog = new WarningDialog(con, "LOGIN", true,true);
		 dialog.show();
		 dialog.setTitle(con.getString(R.string.login_dialog_title));
		 dialog.setInfoText(con.getString(R.string.login_dialog_body));
		 dialog.setOkButtonText(con.getString(R.string.login_dialog));
		 dialog.setCancelButtonText(con.getString(R.string.cancel));
		 dialog.setOkButtonOnClickListener(new View.OnClickListener() {
			 
				@Override
				public void onClick(View v) {
					((Activity) con).startActivity(new Intent(con, WelcomeActivity.class));
					((Activity) con).finish();
					dialog.dismiss();
				}
			});
	}
	
	public static void initLoginDialog(final Context con,  final int menuPosToSelect) {
		 final WarningDialog dialog = new WarningDialog(con, "LOGIN", true,true);
		 dialog.show();
		 dialog.setTitle(con.getString(R.string.login_dialog_title));
		 dialog.setInfoText(con.getString(R.string.login_dialog_body));
		 dialog.setOkButtonText(con.getString(R.string.login_dialog));
		 dialog.setCancelButtonText(con.getString(R.string.cancel));
		 dialog.setOkButtonOnClickListener(new View.OnClickListener() {
			 
				@Override
				public void onClick(View v) {
					Intent i = new Intent(con, WelcomeActivity.class);
					// Unlike the one-argument version, this passes the menu position to select and
					// a flag to show a back control to WelcomeActivity through the "pos" and
					// "showBack" extras.
					i.putExtra("pos", menuPosToSelect);
					i.putExtra("showBack", true);
					((Activity) con).startActivity(i);
					((Activity) con).finish();
					dialog.dismiss();
				}
			});
	}
	
	public static void accessDialog(final Context con,  final int menuPosToSelect) {
		 // The OK button is hidden, so the cancel button, labelled "OK", is the only visible way
		 // to close this dialog.
		 final WarningDialog dialog = new WarningDialog(con, "LOGIN", false,true);
		 dialog.show();
		 dialog.setTitle("");
		 dialog.setInfoText("You don\ufffdt have access to networking features");
		 dialog.setCancelButtonText("OK");
		 dialog.setOkButtonOnClickListener(new View.OnClickListener() {
			 
				@Override
				public void onClick(View v) {
					Intent i = new Intent(con, WelcomeActivity.class);
					i.putExtra("pos", menuPosToSelect);
					i.putExtra("showBack", true);
					((Activity) con).startActivity(i);
					((Activity) con).finish();
					dialog.dismiss();
				}
			});
	}
	
	@Override
	public void show() {
		try {
			// Any exception from showing is swallowed so that the caller's code keeps running.
			super.show();
		} catch  (Exception e) {
			
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById, otherwise every view lookup below returns
		// null.
		setContentView(R.layout.warning_dialog_layout);
		
		titleTextView = (TextView) findViewById(R.id.warning_dialog_title);
		infoTextView  = (TextView) findViewById(R.id.warning_dialog_text);
		okButton 	  = (Button) findViewById(R.id.warning_dialog_ok_btn);
		cancelButton = (Button) findViewById(R.id.warning_dialog_cancel_btn);
		settingsButton 	  = (Button) findViewById(R.id.warning_dialog_settings_btn);
		
		if (this.okButtonVisible)
			okButton.setVisibility(View.VISIBLE);
		else 
			okButton.setVisibility(View.GONE);
			
		if (this.cancelButtonVisible)
			cancelButton.setVisibility(View.VISIBLE);
		else 
			cancelButton.setVisibility(View.GONE);
		
		if (this.settingsButtonVisible)
			settingsButton.setVisibility(View.VISIBLE);
		else 
			settingsButton.setVisibility(View.GONE);
		
		infoTextView.setText(this.infoText);
		cancelButton.setText(this.cancelButtonText);
		okButton.setText(this.okButtonText);
		
		// The default handlers only dismiss. A replacement installed via
		// setOkButtonOnClickListener must dismiss on its own, as the static helpers do.
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	/**
	 * Like every setter below, this needs the views created in onCreate, so call it after show().
	 */
	public void setInfoText(String text) {
		infoTextView.setText(text);
	}
	
	public void setTitle(String text) {
		titleTextView.setText(text);
	}
	
	public void setOkButtonText(String text) {
		okButton.setText(text);
	}
	
	public void setCancelButtonText(String text) {
		cancelButton.setText(text);
	}
	
	public void setSettingsButtonText(String text) {
		settingsButton.setText(text);
	}
	
	public void setOkButtonVisibility(boolean visibility) {
		if (!visibility)
			okButton.setVisibility(View.GONE);
		else 
			okButton.setVisibility(View.VISIBLE);
	}
	
	public void setCancelButtonVisibility(boolean visibility) {
		if (!visibility)
			cancelButton.setVisibility(View.GONE);
		else 
			cancelButton.setVisibility(View.VISIBLE);
	}
	
	public void setSettingsButtonVisibility(boolean visibility) {
		if (!visibility)
			settingsButton.setVisibility(View.GONE);
		else 
			settingsButton.setVisibility(View.VISIBLE);
	}
	
	public void setOkButtonOnClickListener(View.OnClickListener listener) {
		 okButton.setOnClickListener(listener);
	}
	
	public void setCancelButtonOnClickListener(View.OnClickListener listener) {
		 cancelButton.setOnClickListener(listener);
	}
	
	public void setSettingsButtonOnClickListener(View.OnClickListener listener) {
		 settingsButton.setOnClickListener(listener);
	}
}
