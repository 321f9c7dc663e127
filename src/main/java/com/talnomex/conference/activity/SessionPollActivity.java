/*
 * Shows the live poll question for one conference session and lets the user vote on it. onCreate
 * reads the session id and name from the launching intent and starts getQuestion. Its
 * WebServiceCallback redraws the question as a column of answer buttons and asks again 3 seconds
 * after each good response, until an error or onDestroy stops the loop. Tapping an answer posts it
 * through WebServiceCallbackSend, which shows the server's reply text in the no-data panel. Both
 * callbacks offer a retry dialog on failure, and a receiver registered in onCreate shows a
 * self-hiding banner for incoming message and news broadcasts.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.util.WebServiceClient.IWebserviceCallback;
import com.jalvito.util.WebServiceClient.WebServiceException;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.model.PollQuestion;
import com.talnomex.conference.model.PollQuestion.PollAnswer;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

public class SessionPollActivity extends SherlockActivity{
	private ProgressDialog progressDialog;
	EditText search ;
	
	int limit = 500;
	int sessionId;
	String sessionName;
	LayoutInflater inflater;
    int type = 1;
    Handler getQuestionHandler;
    ImageButton cancel;
    LinearLayout questionAnswers;
    TextView questionText;
    
    boolean loading = false;
	boolean firstLoad = true;
	/**
	 * Set in onDestroy; the question callbacks check it so a response arriving later neither
	 * touches views nor schedules another poll.
	 */
	boolean destroyed = false;
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;

	/**
	 * Must run after setContentView, since showNoData and hideNoData dereference these views;
	 * onCreate calls it near its end.
	 */
	private void initNoData() {
		noDataLL = (LinearLayout) findViewById(R.id.no_data_ll);
		noDataImg = findViewById(R.id.no_data_img);
		noDataText = (TextView) findViewById(R.id.no_data_text);
	}
	
	/**
	 * When showImg is false the image becomes GONE rather than INVISIBLE, so it takes no space and
	 * the text moves up.
	 */
	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(text);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}
    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	            
		// Only extra-large screens may rotate, others stay portrait; the theme is set before
		// super.onCreate and setContentView so the layout inflates with it.
		if (Util.isIfXlarge()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pollv2);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Util.registerMessageReceiver(this, mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// A missing id extra yields -1, which is still sent as session_id.
		sessionId = getIntent().getIntExtra("id", -1);
		sessionName = getIntent().getStringExtra("name");
		progressDialog = new ProgressDialog(this);
		questionAnswers = (LinearLayout)findViewById(R.id.question_answers);
		questionText = (TextView)findViewById(R.id.question_text);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(sessionName);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getSupportActionBar().setLogo(R.drawable.menu_icon);
		getSupportActionBar().setIcon(R.drawable.menu_icon);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		// Icon and logo are set again after initActionBar, so the empty icon set last is what
		// shows.
		ActionBarUtil.setTheme();
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
		initNoData();
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Session questions view");
		// Only this first request shows the progress dialog; the repeating polls and the reload
		// path run without it.
		getQuestion(true);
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

	@Override
	protected void onResume() {
		initGui();
		super.onResume();
	}

	private void initGui() {
		inflater = LayoutInflater.from(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both the library's home id and the platform home id close the activity; the method
		// returns false for every item.
		switch (item.getItemId()) {
		case com.slidingmenu.lib.R.id.abs__home:
			finish();
			break;
		case android.R.id.home:
			finish();
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	public void setType(int type) {
		this.type = type;
	}


	@Override
	protected void onDestroy() {
		// The flag is set first so callbacks still in flight bail out; any exception from
		// unregistering or clearing the handler is swallowed so super.onDestroy still runs.
		destroyed = true;
		try {
			unregisterReceiver(mHandleMessageReceiver);
			getQuestionHandler.removeCallbacksAndMessages(null);
		} catch (Exception e) {
		}
		super.onDestroy();
	}
	
	public void getQuestion(boolean showProgress) {
		if(showProgress)
		{
			progressDialog.show();
			progressDialog.setMessage(getString(R.string.getting_data_));
		}
		// With sessionId 42 this requests GET_POLL_SERVICE followed by ?session_id=42.
		String url = NetworkUtils.GET_POLL_SERVICE+"?session_id="+sessionId;
		loading = true;
		WebServiceClient.doGet(url, new WebServiceCallback(url));
		// Each call replaces the handler with a new one on the calling thread's looper; the
		// response callback schedules the next poll on it, and onError and onDestroy clear its
		// pending work.
		getQuestionHandler = new Handler();
	}
	
	/**
	 * Handles one poll response; each good response starts the next request with a new instance of
	 * this class, so the chain lasts only while responses keep parsing.
	 */
	private class WebServiceCallback implements IWebserviceCallback {

		String url;
		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			if (destroyed) return; // left or turned while the request was out: polling ends
			JSonParser parser = new JSonParser();
			progressDialog.dismiss();
			if (parser.isValid(response)) {
				Log.d("QUESTION_RESPONSE", "ok");
				PollQuestion pollQuestion = parser.getPollQuestion(response);
				// A valid response that doesn't parse to a question is reported the same way as a
				// network error, and polls no further.
				if (pollQuestion == null) {
					onError(new WebServiceException("response error", false));
					return;
				}else{
					// Old buttons are cleared before the new answers are added so repeated polls
					// don't stack duplicates; an empty answer list leaves only the question text.
					questionAnswers.removeAllViews();
					questionText.setText(pollQuestion.question);
					for (final PollAnswer pa: pollQuestion.answers) {
						Button b = new Button(SessionPollActivity.this);
						b.setBackgroundResource(R.drawable.selector_btn_cell_single);
						b.setText(pa.text);
						b.setTextColor(Color.BLACK);
						b.setTextSize(18);
						// Buttons are at least 48 dp tall with 10 dp margins on every side; the
						// int casts drop any fraction of the converted pixel sizes.
						b.setMinHeight((int)Calculation.convertDpToPixel(48, SessionPollActivity.this));
						b.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								progressDialog.show();
								progressDialog.setMessage(getString(R.string.sending_vote));
								String url = NetworkUtils.POLL_SERVICE;
								Map<String,String> params = new HashMap<String, String>();
								// The vote is sent as the answer's id and the session id, both as
								// strings; WebServiceCallbackSend keeps the id so a retry sends
								// the same pair.
								params.put("answer", String.valueOf(pa.id));
								params.put("session", String.valueOf(sessionId));
								WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url,pa.id));
							}
						});
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						int dp10 = (int) Calculation.convertDpToPixel(10, SessionPollActivity.this);
						lp.setMargins(dp10, dp10, dp10, dp10);
						questionAnswers.addView(b,lp);
					}
				}
				// Poll the current question again after 3 seconds
				getQuestionHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						String url = NetworkUtils.GET_POLL_SERVICE+"?session_id="+sessionId;
						loading = true;
						WebServiceClient.doGet(url, new WebServiceCallback(url));
					}
				}, 3000);
			} else {
				onError(new WebServiceException("question not received", false));
			}
		}

		@Override
		public void onError(Exception exception) {
			if (destroyed) return;
			progressDialog.dismiss();
			// Clearing the handler stops the 3-second loop; it restarts only if the user taps
			// reload, which calls getQuestion without the progress dialog.
			getQuestionHandler.removeCallbacksAndMessages(null);
			final WarningDialog dialog = new WarningDialog(
					SessionPollActivity.this, "Error", true, true);
			dialog.show();
			dialog.setTitle(getString(R.string.error));
			dialog.setInfoText(getString(R.string.internet_connection_error));
			dialog.setOkButtonText(getString(R.string.reload));
			dialog.setCancelButtonText(getString(R.string.cancel));
			dialog.setOkButtonOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					getQuestion(false);
					dialog.dismiss();
				}
			});
		}
	}


	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			// This local type comes from the broadcast and hides the activity's type field; only
			// values 1 and 3 are handled, and any other value leaves the banner untouched.
			int type = intent.getExtras().getInt("type");
			if (type == 1) {
				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt(
						"image_timestamp");
				String msgBody = intent.getExtras().getString("body");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// On extra-large screens the main activity is brought forward with
						// CLEAR_TOP and the person id; elsewhere the private conversation opens
						// directly and the banner is hidden first.
						if (Util.isIfXlarge()) {
							Intent intent = new Intent(context, MainActivity.class);
							intent.putExtra("id_notification", personId);
			                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} else {
							Intent notificationIntent = new Intent(context,
									PrivateConversationActivity.class);
							notificationIntent.putExtra("id", personId);
							notificationIntent.putExtra("name", personName);
							notificationIntent.putExtra("image_timestamp",
									imageTimestamp);
							notificationBtn.setVisibility(View.GONE);
							startActivity(notificationIntent);
						}
					}
				});
				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context,
						R.anim.notification));
				// Each broadcast gets its own handler that hides the banner 5000 ms later; since
				// all act on the same view, a second broadcast 3 seconds after the first is hidden
				// by the first timer after only 2 seconds.
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			} else if (type == 3) {
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								Intent notificationIntent = new Intent(context,
										NewsActivity.class);
								notificationBtn.setVisibility(View.GONE);
								startActivity(notificationIntent);
							}
						});
				notifTitle.setText(context.getResources().getString(
						R.string.news_notif_header));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context,
						R.anim.notification));
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			}
		}
	};
	
	/**
	 * Hides its view on any message, on the looper of the thread that constructed it, which is the
	 * receiver's thread here.
	 */
	public class NotificationHandler extends Handler{
		View v;
		
		public NotificationHandler(View v) {
			this.v = v;
		}
		
		@Override
		public void handleMessage(Message msg) {
			v.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Handles the reply to one vote; it keeps the url and answer id so the retry dialog can post
	 * the identical vote again.
	 */
	private class WebServiceCallbackSend implements IWebserviceCallback
	{
		String url;
		int vote;
		ByteArrayInputStream stream = null;
		
		public WebServiceCallbackSend(String url, int vote) {
			this.url = url;
			this.vote = vote;
		}
		
		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			progressDialog.dismiss();
			if(parser.isValid(response))
			{
				// The result text is shown in the no-data panel without its image; question
				// polling keeps running alongside it.
				String msg = parser.getPollResult(response);
				if(msg==null)
				{
					onError(new WebServiceException("response error", false));
				}else{
					showNoData(msg, false);
				}
			}else{
				onError(new WebServiceException("message not send", false));
			}
		}

		@Override
		public void onError(Exception exception) {
			// A null exception fails this test, so the progress dialog stays and no dialog
			// appears.
			if(exception instanceof Exception)
			{
				progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(SessionPollActivity.this,
						"Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Retry reuses the saved url and vote and chains a fresh callback, so a
						// repeated failure offers the same retry again.
						progressDialog.show();
						Map<String,String> params = new HashMap<String, String>();
						params.put("answer", String.valueOf(vote));
						params.put("session", String.valueOf(sessionId));
						WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url,vote));
						dialog.dismiss();
					}
				});
			}
		}
	}
}
