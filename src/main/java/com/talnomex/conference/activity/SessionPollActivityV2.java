/*
 * Shows the current poll question for one conference session, fetched over the network and redrawn
 * as one button per answer. The first request starts from onCreate, and every valid answer to it
 * schedules the next fetch three seconds later on getQuestionHandler, so polling runs until an
 * error or until the activity is destroyed. Tapping an answer posts the vote, and the server's
 * result text appears in the no-data panel. A broadcast receiver also shows an animated banner for
 * incoming messages or news, which hides itself after five seconds. The destroyed flag, the
 * progress dialog and the polling handler are shared by the lifecycle methods and both callbacks.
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

public class SessionPollActivityV2 extends SherlockActivity {

	private View noDataImg;
	private LinearLayout noDataLL;
	private TextView noDataText;

	/**
	 * Must run after setContentView, because showNoData and hideNoData dereference these views.
	 */
	private void initNoData() {

		noDataLL = (LinearLayout) findViewById(R.id.no_data_ll);
		noDataImg = findViewById(R.id.no_data_img);
		noDataText = (TextView) findViewById(R.id.no_data_text);

	}

	/**
	 * The panel is reused to show the vote result; showImg false hides the picture and keeps only
	 * the text.
	 */
	public void showNoData(String text, boolean showImg) {

		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(text);

	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	private ProgressDialog progressDialog;

	LayoutInflater inflater;

	int sessionId;
	String sessionName;

	ImageButton cancel;
	EditText search;

	TextView questionText;
	LinearLayout questionAnswers;

	/**
	 * These fields and loading are set but not read in the code here; the broadcast receiver reads
	 * its own local type from the intent instead.
	 */
	int limit = 500;
	int type = 1;
	boolean loading = false;
	boolean firstLoad = true;
	/**
	 * Set in onDestroy so that network callbacks arriving later return without touching the
	 * torn-down UI.
	 */
	boolean destroyed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Extra-large screens may rotate, while all other sizes are locked to portrait.
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// The theme has to be applied before super.onCreate and setContentView, or the layout
		// would inflate with the default theme.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pollv2);
		getSupportActionBar().setBackgroundDrawable(
			getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Util.registerMessageReceiver(this, mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// A missing extra gives -1, so the request becomes "?session_id=-1"; with id 42 it is
		// "?session_id=42".
		sessionId = getIntent().getIntExtra("id", -1);
		sessionName = getIntent().getStringExtra("name");
		progressDialog = new ProgressDialog(this);

		questionAnswers = (LinearLayout) findViewById(R.id.question_answers);
		questionText = (TextView) findViewById(R.id.question_text);

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(sessionName);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getSupportActionBar().setLogo(R.drawable.menu_icon);
		getSupportActionBar().setIcon(R.drawable.menu_icon);
		getSupportActionBar().setDisplayUseLogoEnabled(true);

		ActionBarUtil.setTheme();
		ActionBarUtil.initActionBar(getSupportActionBar());
		// These calls run after initActionBar and replace the menu_icon logo and icon set a few
		// lines earlier, so the empty icon is what shows.
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);

		initNoData();

		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Session questions view");

		// Only the first fetch shows the progress dialog; later polls and reloads run silently.
		getQuestion(true);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Call the Flurry.onStartSession method in the onStart() method for each activity
		// and pass the key from your Flurry account to start a session:

		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Call the Flurry.onEndSession method in the onStop() method for each activity to end the session:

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
		// The platform home id and the sliding-menu home id both close the screen, and the method
		// returns false in every case.
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				break;
			case com.slidingmenu.lib.R.id.abs__home:
				this.finish();
				break;

			default:
				break;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		SessionPollActivityV2.this.finish();
		super.onBackPressed();
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	protected void onDestroy() {
		// The flag is set first so that a response already in flight is ignored. Any exception
		// from unregistering or clearing callbacks is swallowed, so super.onDestroy still runs.
		destroyed = true;
		try {
			unregisterReceiver(mHandleMessageReceiver);
			// Cancels a pending re-poll; without this the Runnable would fire after the activity
			// is gone.
			getQuestionHandler.removeCallbacksAndMessages(null);

		} catch (Exception e) {

		}
		super.onDestroy();
	}

	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			// Only types 1 and 3 are handled, and any other value is ignored. This local type
			// hides the activity's type field.
			int type = intent.getExtras().getInt("type");

			if (type == 1) {
				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");

				final String msgBody = intent.getExtras().getString("body");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// On extra-large screens the message opens the main activity with the id
						// under "id_notification" and clears the activities above it. Elsewhere it
						// opens the private conversation with id, name and image timestamp, and
						// hides the banner first.
						if (Util.isIfXlarge()) {
							Intent intent = new Intent(context, MainActivity.class);
							intent.putExtra("id_notification", personId);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} else {
							Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);

							notificationIntent.putExtra("id", personId);
							notificationIntent.putExtra("name", personName);
							notificationIntent.putExtra("image_timestamp", imageTimestamp);
							notificationBtn.setVisibility(View.GONE);

							startActivity(notificationIntent);
						}
					}

				});

				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);

				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));

				// Each broadcast gets its own handler, so the banner goes away 5000 ms after the
				// latest message is shown.
				NotificationHandler handler = new NotificationHandler(notificationBtn);
				handler.sendMessageDelayed(new Message(), 5000);
			} else if (type == 3) {
				String newMessage = intent.getExtras().getString("message");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

				// For news the title comes from a fixed string resource, and the message text goes
				// in the body.
				notificationBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}

				});

				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);

				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));

				NotificationHandler handler = new NotificationHandler(notificationBtn);
				handler.sendMessageDelayed(new Message(), 5000);
			}

		}

	};
	Handler getQuestionHandler;

	/**
	 * Each call replaces getQuestionHandler, and the callback uses that field both to schedule the
	 * next poll and to cancel it on error.
	 */
	public void getQuestion(boolean showProgress) {
		if (showProgress) {
			progressDialog.show();

			progressDialog.setMessage(getString(R.string.getting_data_));
		}

		String url = NetworkUtils.GET_POLL_SERVICE + "?session_id=" + sessionId;
		loading = true;
		WebServiceClient.doGet(url, new WebServiceCallback(url));

		getQuestionHandler = new Handler();
	}

	/**
	 * Handles one poll response and starts the next request, so the sequence is fetch, render,
	 * wait 3000 ms, then fetch again.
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
			// An invalid response or a null parsed question goes to onError, which stops polling;
			// only a valid question reaches the re-poll below.
			if (parser.isValid(response)) {
				Log.d("QUESTION_RESPONSE", "ok");
				final PollQuestion pollQuestion = parser.getPollQuestion(response);
				if (pollQuestion == null) {
					onError(new WebServiceException("response error", false));
					return;
				} else {

					// Old buttons are removed first so that each poll replaces the answer list
					// rather than adding to it.
					questionAnswers.removeAllViews();
					questionText.setText(pollQuestion.question);
					for (final PollAnswer pa : pollQuestion.answers) {
						Button b = new Button(SessionPollActivityV2.this);
						b.setBackgroundResource(R.drawable.selector_btn_cell_single);
						b.setText(pa.text);
						b.setTextColor(Color.BLACK);
						b.setTextSize(18);
						// Each answer button is at least 48 dp tall, and the layout params below
						// add a 10 dp margin on all four sides, both converted to pixels for this
						// screen.
						b.setMinHeight((int) Calculation.convertDpToPixel(48, SessionPollActivityV2.this));
						b.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								progressDialog.show();
								progressDialog.setMessage(getString(R.string.sending_vote));

								String url = NetworkUtils.POLL_SERVICE;
								Map<String, String> params = new HashMap<String, String>();
								// The vote sends the answer's id and the session id as form
								// fields; the callback keeps the same url and id so the post can
								// be retried.
								params.put("answer", String.valueOf(pa.id));
								params.put("session", String.valueOf(sessionId));
								WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url, pa.id));
							}
						});
						LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						int dp10 = (int) Calculation.convertDpToPixel(10, SessionPollActivityV2.this);
						lp.setMargins(dp10, dp10, dp10, dp10);
						questionAnswers.addView(b, lp);

					}
				}
				// Poll the question again after a short delay
				getQuestionHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// This repeats the original request with a fresh callback, so the cycle
						// continues without showing the progress dialog.
						String url = NetworkUtils.GET_POLL_SERVICE + "?session_id=" + sessionId;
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
			// Cancelling pending polls here means polling resumes only when the user presses
			// reload, which calls getQuestion(false).
			getQuestionHandler.removeCallbacksAndMessages(null);
			final WarningDialog dialog = new WarningDialog(SessionPollActivityV2.this, "Error", true, true);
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

	/**
	 * Handles every message by hiding the view passed in, whatever the message holds.
	 */
	public class NotificationHandler extends Handler {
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
	 * Handles one vote post and keeps the answer id and url so the same vote can be sent again
	 * from the error dialog.
	 */
	private class WebServiceCallbackSend implements IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;
		int vote;

		public WebServiceCallbackSend(String url, int pa_id) {
			this.url = url;
			this.vote = pa_id;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			progressDialog.dismiss();
			// A valid reply with a non-null result string shows that string in the no-data panel.
			// An invalid reply, or a null result, shows the retry dialog.
			if (parser.isValid(response)) {
				String msg = parser.getPollResult(response);
				if (msg == null) {
					onError(new WebServiceException("response error", false));
				} else {
					showNoData(msg, false);
				}
			} else {
				onError(new WebServiceException("message not send", false));
			}

		}

		@Override
		public void onError(final Exception exception) {

			// This test passes for any non-null exception; with a null exception no dialog is
			// shown.
			if (exception instanceof Exception) {
				progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(SessionPollActivityV2.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));

				dialog.setOkButtonOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Reload posts the same answer id and session id again with a new
						// callback, so a repeated failure opens a new dialog.
						progressDialog.show();
						Map<String, String> params = new HashMap<String, String>();
						params.put("answer", String.valueOf(vote));
						params.put("session", String.valueOf(sessionId));
						WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url, vote));
						dialog.dismiss();
					}
				});

			}
		}
	}
}
