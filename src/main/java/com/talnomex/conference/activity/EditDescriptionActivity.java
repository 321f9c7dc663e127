/*
 * Edits a profile description held in the static field EditProfileActivity.description: initGui
 * loads that text into the editor, and saveData writes the edited text back, hides the keyboard
 * and finishes. No request is sent. On extra-large screens the screen is a dialog-themed window
 * with its own exit and send buttons. On other screens it uses the action bar with a save item and
 * registers a broadcast receiver that shows an in-app notification banner. NotificationHandler
 * hides the banner five seconds after it is shown.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.util.WebServiceClient.IWebserviceCallback;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

public class EditDescriptionActivity extends SherlockActivity {

	/**
	 * The editor whose text is loaded from, and saved back to, EditProfileActivity.description.
	 */
	EditText question;
	private ProgressDialog progressDialog;
	/**
	 * Taken from the "id" extra, -1 when absent; used only to build the retry URL in
	 * WebServiceCallback.
	 */
	int sessionId;

	/**
	 * Each handled type fills the same banner views, sets where a tap leads, shows the banner with
	 * an animation and posts a hide message 5000 ms later. Types other than 1, 3, 4, 5 and 6 are
	 * ignored.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// If the broadcast has no "type" extra, getInt returns 0, so no branch runs.
			int type = intent.getExtras().getInt("type");
			if(type == 1){
				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				String msgBody = intent.getExtras().getString("body");

				final LinearLayout notificationBtn = (LinearLayout)findViewById(R.id.button_notification_ll);
				final TextView notifTitle = (TextView)findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView)findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// On extra-large screens the tap goes through MainActivity with the person
						// id and notification type 1. Elsewhere it opens the conversation directly
						// and hides the banner first.
						if(Util.isIfXlarge()){
							Intent intent = new Intent(context, MainActivity.class);
							intent.putExtra("id_notification", personId);
							intent.putExtra("type_notification", 1);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}else{
							Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
							notificationIntent.putExtra("id", personId);
							notificationIntent.putExtra("name", personName);
							notificationIntent.putExtra("image_timestamp", imageTimestamp);
							notificationBtn.setVisibility(View.GONE);
							startActivity(notificationIntent);
						}
					}
				} );
				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);
				notificationBtn.setVisibility(View.VISIBLE);

				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));

				// Each broadcast makes its own handler, and earlier pending hides still fire. A
				// second banner shown 3 s after the first is hidden at the first banner's 5 s
				// mark, about 2 s after it appeared.
				NotificationHandler mHandler = new NotificationHandler(notificationBtn);
				mHandler.sendMessageDelayed(new Message(), 5000);
			}else if(type == 3){
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout)findViewById(R.id.button_notification_ll);

				final TextView notifTitle = (TextView)findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView)findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				} );
				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);

				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));

				NotificationHandler mHandler = new NotificationHandler(notificationBtn);
				mHandler.sendMessageDelayed(new Message(), 5000);
			}else if(type == 4){
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout)findViewById(R.id.button_notification_ll);

				final TextView notifTitle = (TextView)findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView)findViewById(R.id.button_notification_body);

				// Here intent is the broadcast itself, so the appointment id comes from its
				// "invId" extra when the banner is tapped.
				notificationBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
						intentAppointment.putExtra("appointment_id", intent.getExtras().getInt("invId"));
						intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentAppointment);
					}
				} );
				notifTitle.setText(context.getResources().getString(R.string.appointment));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);

				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));

				NotificationHandler mHandler = new NotificationHandler(notificationBtn);
				mHandler.sendMessageDelayed(new Message(), 5000);
			}else if(type == 5 || type == 6){
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout)findViewById(R.id.button_notification_ll);

				final TextView notifTitle = (TextView)findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView)findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent notificationIntent = new Intent(context, CalendarViewPagerActivity.class);
						notificationIntent.putExtra("title", context.getString(R.string.appointment));
						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(notificationIntent);
					}
				} );
				notifTitle.setText(context.getResources().getString(R.string.appointment));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);

				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));

				NotificationHandler mHandler = new NotificationHandler(notificationBtn);
				mHandler.sendMessageDelayed(new Message(), 5000);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme and requestWindowFeature must come before super.onCreate and setContentView;
		// window features can't be requested once content is set.
		if(Util.isIfXlarge()) {
			setTheme(R.style.CustomHoloDialog);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}else {
			setTheme(ActionBarUtil.THEME);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.save_description);
		
		// Only this branch registers the receiver, so notification banners appear only on smaller
		// screens. The empty catch in onDestroy covers extra-large screens, where nothing was
		// registered.
		if(!Util.isIfXlarge()){
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(R.string.description);
			Util.registerMessageReceiver(this, mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));
			ActionBarUtil.initActionBar(getSupportActionBar());
			getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
			getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
		}else{
			// On extra-large screens there is no action bar, so exit and send buttons take the
			// place of home and save.
			ImageButton exit = (ImageButton) findViewById(R.id.exit);
			exit.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// The keyboard is hidden with the editor's window token before finishing.
					imm.hideSoftInputFromWindow(question.getWindowToken(), 0);
					finish();
				}
			});

			Button send = (Button) findViewById(R.id.send_question_send_btn);
			send.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					saveData();
				}
			});
		}

		// Read before initGui, though only the retry path uses it.
		sessionId = getIntent().getIntExtra("id", -1);
		initGui();
		// The analytics page view and event are logged once for each creation of the activity.
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Send question view");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session runs from onStart to onStop, so it closes whenever the activity
		// leaves the screen.
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.feedback_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	private void initGui() {
		question = (EditText) findViewById(R.id.send_question_message);
		question.requestFocus();
		question.postDelayed(new Runnable() {

			public void run() {
				InputMethodManager keyboard = (InputMethodManager) 
						getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(question, 0);
			}
		}, 200);
		
		// The text is set after the keyboard request is posted; the request runs 200 ms later, on
		// whatever text is there.
		question.setText(EditProfileActivity.description);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case android.R.id.home:
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(question.getWindowToken(), 0);
			finish();
			break;
		case com.slidingmenu.lib.R.id.abs__home:
			InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm2.hideSoftInputFromWindow(question.getWindowToken(), 0);
			finish();
			break;
		// Save keeps the text and closes the screen. Every item, including save, then reaches
		// return false.
		case R.id.save:
			saveData();
			break;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		finish();	
		super.onBackPressed();
	}

	private void saveData(){
		// The edit is passed back only through this static field.
		EditProfileActivity.description = question.getText().toString();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(question.getWindowToken(), 0);
		finish();
	}

	@Override
	protected void onDestroy() {
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	/**
	 * On a valid reply it hides the keyboard and finishes; otherwise it toasts the message parsed
	 * from the server's error.
	 */
	private class WebServiceCallback implements IWebserviceCallback {


		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallback(String url){
			this.url = url;
		}

		public void onResponseReceived(final byte[] result) {
			JSonParser parser = new JSonParser();
			progressDialog.dismiss();
			if(parser.isValid(result)){
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(question.getWindowToken(), 0);
				finish();
			} else{
				ConnectionError signError = parser.getError(result);
				Toast.makeText(EditDescriptionActivity.this, signError.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
		public void onError(Exception e) {
			if(e instanceof Exception){
				progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(EditDescriptionActivity.this, 
						"Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						progressDialog.show();
						// With sessionId 42 the retry posts to SESSION_SERVICE + "/42/questions".
						// Without an "id" extra it becomes "/-1/questions".
						String url = NetworkUtils.SESSION_SERVICE + "/" + sessionId + "/questions";
						Map<String, String> params = new HashMap<String, String>();
						params.put("message", question.getText().toString());
						WebServiceClient.doPost(url, params, new WebServiceCallback(url));
						dialog.dismiss();
					}

				});
			}
		}
	}

	/**
	 * Hides the given view whenever any message arrives. It binds to the looper of the thread that
	 * creates it, here the one running onReceive.
	 */
	public class NotificationHandler extends Handler {
		View v;
		public NotificationHandler(View v){
			this.v = v;
		}
		@Override
		public void handleMessage(Message msg) {
			v.setVisibility(View.GONE);
		}
	}
}
