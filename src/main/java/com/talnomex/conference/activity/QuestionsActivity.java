/*
 * Shows one set of feedback questions, either the overall assessment or the additional set
 * depending on the launching intent's "type" extra, and sends the edited answers to the feedback
 * web service. onCreate copies that section's closed (rating) and open (text) questions from
 * App.getFeedback() into the activity's own lists, and initSessionGui builds one row per question
 * whose listeners write edits into those lists. The Save menu item runs saveData, which compares
 * the lists with the App copy and, if an answer differs, posts every section's answers plus the
 * rate panels. Only a valid server reply copies the edits back into App and closes the screen. A
 * registered broadcast receiver shows a timed notification banner over the screen.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.model.QuestionClosed;
import com.talnomex.conference.model.QuestionOpen;
import com.talnomex.conference.model.Rate;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The App feedback object stays unchanged while the user edits; the edits live only in this
 * activity's lists until the server accepts them.
 */
public class QuestionsActivity extends SherlockActivity {
	ViewGroup questionsList;
	/**
	 * 1 selects the overall assessment questions; any other value selects the additional
	 * questions, both here and in saveData and the callback.
	 */
	int type;
	/**
	 * Set by the row listeners when an input differs from its row's answer. It is only a first
	 * filter: saveData still compares every answer with App before sending.
	 */
	boolean changed = false;
	/**
	 * Editable copies of the current section's questions, matched to rows by id. On a valid reply
	 * they replace the section's lists inside App.
	 */
	private List<QuestionClosed> closedQuestions = new ArrayList<QuestionClosed>();
	private List<QuestionOpen> openQuestions = new ArrayList<QuestionOpen>();
	LayoutInflater inflater;
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	/**
	 * Created in saveData before posting and dismissed by the callback on both success and error.
	 */
	private ProgressDialog progressDialog;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.feedback_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Orientation and theme are set before super.onCreate so the first layout uses them.
	 * Extra-large screens may rotate freely; other screens are fixed to portrait.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		if (Util.isIfXlarge())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		ActionBarUtil.setTheme();
		this.setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_questions);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(
						com.talnomex.marketingmix.R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The receiver must be registered here so banners can appear while the screen is open;
		// onDestroy unregisters it.
		Util.registerMessageReceiver(this, mHandleMessageReceiver, new IntentFilter(
				"com.talnomex.conference.DISPLAY_MESSAGE"));
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(
				com.talnomex.marketingmix.R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(
				com.talnomex.marketingmix.R.drawable.icon_empty_ab);
		// A missing "type" extra defaults to 1, the overall assessment.
		type = getIntent().getIntExtra("type", 1);
		// Called before the copies below are taken, so whatever it puts back is what they read.
		App.restoreFeedback(savedInstanceState);
		// Each question is copied into a new object with the same id, text and answer, so edits
		// made here never touch the App lists directly.
		if (type == 1) {
			getSupportActionBar().setTitle(getString(R.string.overall_assessment));
			for (QuestionClosed q : App.getFeedback()
					.getOverallAssessmentClosedQuestions()) {
				closedQuestions.add(new QuestionClosed(q.getId(), q.getText(), q.getAnswer()));

			}
			for (QuestionOpen q : App.getFeedback()
					.getOverallAssessmentOpenQuestions()) {
				openQuestions.add(new QuestionOpen(q.getId(), q.getText(), q.getAnswer()));
			}
		} else {
			getSupportActionBar().setTitle(getString(R.string.additional_questions));
			for (QuestionClosed q : App.getFeedback()
					.getAdditionalClosedQuestions()) {
				closedQuestions.add(new QuestionClosed(q.getId(), q.getText(), q.getAnswer()));
			}
			for (QuestionOpen q : App.getFeedback().getAdditionalOpenQuestions()) {
				openQuestions.add(new QuestionOpen(q.getId(), q.getText(), q.getAnswer()));
			}

		}
		// The lists must be filled before this call, because the row listeners look entries up in
		// them by id.
		initGui();
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Questions view");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the App feedback in the bundle that onCreate later hands to App.restoreFeedback.
		App.saveFeedback(outState);
	}

	@Override
	protected void onStart() {

		super.onStart();
		FlurryAgent.onStartSession(this,
				"YOUR_FLURRY_API_KEY");

	}

	@Override
	protected void onStop() {

		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * The container and inflater have to be assigned before initSessionGui, which uses both.
	 */
	private void initGui() {
		questionsList = (ViewGroup) findViewById(R.id.feedback_questions_list);
		inflater = LayoutInflater.from(this);
		initNoData();
		initSessionGui();

	}

	private void initNoData() {
		noDataLL = (LinearLayout) findViewById(R.id.no_data_ll);
		noDataImg = (View) findViewById(R.id.no_data_img);
		noDataText = (TextView) findViewById(R.id.no_data_text);
	}

	/**
	 * Shows the empty-state block with the given text; showImg false hides the image and keeps
	 * only the text.
	 */
	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(text);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	/**
	 * Rebuilds every row from a second, separate copy of the App questions. Each row is bound to
	 * that copy, and its listener also writes the answer into closedQuestions or openQuestions by
	 * id.
	 */
	private void initSessionGui() {
		// Removing the old rows first keeps a second call from showing each question twice.
		questionsList.removeAllViews();

		// Row counter used only to pick the closed rows' backgrounds. It keeps counting through
		// the open rows, but nothing reads it there.
		int i = 0;
		List<QuestionClosed> closed = new ArrayList<QuestionClosed>();
		List<QuestionOpen> open = new ArrayList<QuestionOpen>();
		if (type == 1) {
			for (QuestionClosed q : App.getFeedback()
					.getOverallAssessmentClosedQuestions()) {
				closed.add(new QuestionClosed(q.getId(), q.getText(), q.getAnswer()));

			}
			for (QuestionOpen q : App.getFeedback()
					.getOverallAssessmentOpenQuestions()) {
				open.add(new QuestionOpen(q.getId(), q.getText(), q.getAnswer()));
			}
		} else {
			for (QuestionClosed q : App.getFeedback()
					.getAdditionalClosedQuestions()) {
				closed.add(new QuestionClosed(q.getId(), q.getText(), q.getAnswer()));
			}
			for (QuestionOpen q : App.getFeedback()
					.getAdditionalOpenQuestions()) {
				open.add(new QuestionOpen(q.getId(), q.getText(), q.getAnswer()));
			}
		}
		// The empty text is shown only when both lists are empty. A section with just closed or
		// just open questions still hides it.
		if (closed.size() == 0 && open.size() == 0) {
			showNoData(getString(R.string.no_additional_questions), false);
		} else {
			hideNoData();

		}
		for (final QuestionClosed questionClosed : closed) {
			View view = inflater
					.inflate(R.layout.feedback_question_closed_row, null);
			RelativeLayout rl = (RelativeLayout) view
					.findViewById(R.id.feedback_question_closed_rl);
			TextView text = (TextView) view
					.findViewById(R.id.feedback_question_closed_text);
			RatingBar rating = (RatingBar) view
					.findViewById(R.id.feedback_question_closed_ratingbar);
			// Picks the cell shape from the row's position so the closed rows form one rounded
			// group. With three questions, row 0 gets cell_top, row 1 cell_middle and row 2
			// cell_bottom. A single question gets cell_single.
			if (i == 0 && closedQuestions.size() == 1)
				rl.setBackgroundResource(R.drawable.cell_single);
			else if (i == 0 && closedQuestions.size() > 1)
				rl.setBackgroundResource(R.drawable.cell_top);
			else if (i == closedQuestions.size() - 1)
				rl.setBackgroundResource(R.drawable.cell_bottom);
			else
				rl.setBackgroundResource(R.drawable.cell_middle);
			text.setText(questionClosed.getText());
			// The rating is set before the listener is attached, so filling in the stored answer
			// does not mark the screen as changed.
			rating.setRating(questionClosed.getAnswer());
			// Every row's bar and field has the same id, so a restored view state would give each
			// the last row's answer: they keep none.
			rating.setSaveEnabled(false);
			rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

				@Override
				public void onRatingChanged(RatingBar ratingBar, float rating,
						boolean fromUser) {
					// The float rating is compared with the row's int answer. The stored value is
					// truncated by the int cast, so a rating of 3.5 is saved as 3.
					if (rating != questionClosed.getAnswer()) {
						changed = true;
						// Every entry with the same id is updated, so duplicate ids in the list
						// all receive the new rating.
						for (int i = 0; i < closedQuestions.size(); i++) {
							if (closedQuestions.get(i).getId() == questionClosed
									.getId()) {
								closedQuestions.get(i).setAnswer(
										(int) rating);
							}
						}
						// Updating the row's own copy makes a later move back to the old value
						// count as a change again.
						questionClosed.setAnswer((int) rating);
					}
				}
			});
			questionsList.addView(view);
			i++;
		}
		for (final QuestionOpen questionOpen : open) {
			View view = inflater.inflate(R.layout.feedback_question_open_row,
					null);
			TextView text = (TextView) view
					.findViewById(R.id.feedback_question_open_text);
			EditText et = (EditText) view
					.findViewById(R.id.feedback_question_open_et);
			// Attached before setText below, so filling in the stored answer runs afterTextChanged
			// once. If the text equals the stored answer, changed stays false.
			et.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable editable) {
					// Only the flag depends on the comparison. The matching entries in
					// openQuestions are updated on every edit, and this row's own copy keeps the
					// original answer.
					if (!editable.toString().equals(questionOpen.getAnswer()))
						changed = true;

					for (int i = 0; i < openQuestions.size(); i++) {
						if (openQuestions.get(i).getId() == questionOpen
								.getId()) {
							openQuestions.get(i).setAnswer(
									editable.toString());
						}
					}
				}
			});

			text.setText(questionOpen.getText());
			et.setText(questionOpen.getAnswer());
			et.setSaveEnabled(false);

			questionsList.addView(view);
			i++;

		}

	}



	/**
	 * Both home ids only close the screen, so unsaved edits are dropped. Save runs saveData, which
	 * may close the screen later from the web service callback.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:

			finish();
			break;
		case com.slidingmenu.lib.R.id.abs__home:
			finish();
			break;
		case R.id.save:
			saveData();
			break;
		}
		// Returns false for every item, including the ones handled above.
		return false;
	}

	/**
	 * Back closes the screen without saving. The App feedback is left as it was, since edits are
	 * only copied into it after a successful send.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Sends the answers only when an answer in this activity's lists differs from the App copy
	 * with the same id. Otherwise it closes the screen, for example after a rating was changed and
	 * then set back.
	 */
	private void saveData() {
		if (changed) {
			// Each list is matched against App's list for the same section by id. Answers whose
			// ids have no match in App are not compared.
			boolean reallyChanged = false;
			if (type == 1) {
				for (QuestionClosed qc : closedQuestions) {
					for (QuestionClosed qcapp : App.getFeedback()
							.getOverallAssessmentClosedQuestions()) {
						if (qc.getId() == qcapp.getId()) {

							if (qc.getAnswer() != qcapp.getAnswer())
								reallyChanged = true;
							System.err.println(qc.getAnswer() + " "
									+ qcapp.getAnswer());
						}
					}
				}
				for (QuestionOpen qo : openQuestions) {
					for (QuestionOpen qoapp : App.getFeedback()
							.getOverallAssessmentOpenQuestions()) {
						if (qo.getId() == qoapp.getId()) {
							if (!qo.getAnswer().equals(qoapp.getAnswer()))
								reallyChanged = true;
							System.err.println(qo.getAnswer() + " "
									+ qoapp.getAnswer());
						}
					}
				}
			} else {
				for (QuestionClosed qc : closedQuestions) {
					for (QuestionClosed qcapp : App.getFeedback()
							.getAdditionalClosedQuestions()) {
						if (qc.getId() == qcapp.getId()) {

							if (qc.getAnswer() != qcapp.getAnswer())
								reallyChanged = true;
						}
					}
				}
				for (QuestionOpen qo : openQuestions) {
					for (QuestionOpen qoapp : App.getFeedback()
							.getAdditionalOpenQuestions()) {
						if (qo.getId() == qoapp.getId()) {
							if (!qo.getAnswer().equals(qoapp.getAnswer()))
								reallyChanged = true;
						}
					}
				}

			}
			// From here on the screen stays open until WebServiceCallback reports a result.
			if (reallyChanged) {
				progressDialog = new ProgressDialog(QuestionsActivity.this);
				progressDialog.show();
				progressDialog.setMessage(getString(R.string.sending_answers_));
				String url = NetworkUtils.FEEDBACK_SERVICE;
				JSONObject data = new JSONObject();
				try {
					// The timestamp uses the device's default time zone and a 24-hour clock, with
					// year, month and day first.
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					data.put("date", dateFormat.format(Calendar.getInstance()
							.getTime()));
					JSONArray answers = new JSONArray();
					// The payload always holds both sections. The section being edited comes from
					// this activity's lists and the other from App. For type 1 the order is
					// overall closed, overall open, additional closed, additional open. Closed
					// answers are sent as strings, open answers as they are.
					if (type == 1) {
						for (QuestionClosed questionClosed : closedQuestions) {
							JSONObject jQuestionClosed = new JSONObject();
							jQuestionClosed.put("question_id",
									questionClosed.getId());
							jQuestionClosed.put("question_answer",
									String.valueOf(questionClosed.getAnswer()));
							answers.put(jQuestionClosed);
						}
						for (QuestionOpen questionOpen : openQuestions) {
							JSONObject jQuestionOpen = new JSONObject();
							jQuestionOpen.put("question_id",
									questionOpen.getId());
							jQuestionOpen.put("question_answer",
									questionOpen.getAnswer());
							answers.put(jQuestionOpen);
						}
						for (QuestionClosed questionClosed : App
								.getFeedback().getAdditionalClosedQuestions()) {
							JSONObject jQuestionClosed = new JSONObject();
							jQuestionClosed.put("question_id",
									questionClosed.getId());
							jQuestionClosed.put("question_answer",
									String.valueOf(questionClosed.getAnswer()));
							answers.put(jQuestionClosed);
						}
						for (QuestionOpen questionOpen : App.getFeedback()
								.getAdditionalOpenQuestions()) {
							JSONObject jQuestionOpen = new JSONObject();
							jQuestionOpen.put("question_id",
									questionOpen.getId());
							jQuestionOpen.put("question_answer",
									questionOpen.getAnswer());
							answers.put(jQuestionOpen);
						}
					} else {
						for (QuestionClosed questionClosed : App
								.getFeedback()
								.getOverallAssessmentClosedQuestions()) {
							JSONObject jQuestionClosed = new JSONObject();
							jQuestionClosed.put("question_id",
									questionClosed.getId());
							jQuestionClosed.put("question_answer",
									String.valueOf(questionClosed.getAnswer()));
							answers.put(jQuestionClosed);
						}
						for (QuestionOpen questionOpen : App.getFeedback()
								.getOverallAssessmentOpenQuestions()) {
							JSONObject jQuestionOpen = new JSONObject();
							jQuestionOpen.put("question_id",
									questionOpen.getId());
							jQuestionOpen.put("question_answer",
									questionOpen.getAnswer());
							answers.put(jQuestionOpen);
						}
						for (QuestionClosed questionClosed : closedQuestions) {
							JSONObject jQuestionClosed = new JSONObject();
							jQuestionClosed.put("question_id",
									questionClosed.getId());
							jQuestionClosed.put("question_answer",
									String.valueOf(questionClosed.getAnswer()));
							answers.put(jQuestionClosed);
						}
						for (QuestionOpen questionOpen : openQuestions) {
							JSONObject jQuestionOpen = new JSONObject();
							jQuestionOpen.put("question_id",
									questionOpen.getId());
							jQuestionOpen.put("question_answer",
									questionOpen.getAnswer());
							answers.put(jQuestionOpen);
						}
					}
					data.put("answers", answers);
					// The rate panels are always taken from App unchanged, one object per panel
					// with its session id and rate.
					JSONArray ratepanels = new JSONArray();
					for (Rate rate : App.getFeedback().getRatePanels()) {
						JSONObject jRate = new JSONObject();
						jRate.put("session_id", rate.getId());
						jRate.put("question_rate", rate.getRate());
						ratepanels.put(jRate);
					}
					data.put("rate_panels", ratepanels);
					// The post completes through WebServiceCallback, which either commits the
					// edits and finishes or shows the retry dialog.
					WebServiceClient.doPost(url, data,
							new WebServiceCallback(url));
					// Returning here keeps the finish below from closing the screen while the
					// request is still in flight.
					return;
				} catch (JSONException e) {

					// A JSON failure sends nothing and falls through to finish, so the edits are
					// dropped.
					e.printStackTrace();
				}

			}
		}
		finish();
	}


	/**
	 * Handles broadcasts for types 1, 3, 4, 5 and 6 and ignores the rest. Each handled type fills
	 * the shared banner, gives it a click target, animates it in and hides it again after 5000 ms.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			// This local type is the broadcast's kind and hides the activity's question type field
			// inside the receiver.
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

						// On extra-large screens the click goes to MainActivity with the sender's
						// id and notification type 1. On other screens it opens the private
						// conversation directly.
						if (Util.isIfXlarge()) {
							Intent intent = new Intent(context,
									MainActivity.class);
							intent.putExtra("id_notification", personId);
							intent.putExtra("type_notification", 1);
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
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.notification));
				// A new handler is created for each broadcast, bound to the looper of the thread
				// running onReceive. Its delayed message hides the banner even if it was never
				// clicked.
				new NotificationHandler(notificationBtn).sendMessageDelayed(
						new android.os.Message(), 5000);
			} else if (type == 3) {
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener() {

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
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.notification));
				new NotificationHandler(notificationBtn).sendMessageDelayed(
						new android.os.Message(), 5000);
			} else if (type == 4) {
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intentAppointment = new Intent(context,
								CalendarAppointmentDetailsActivity.class);
						// The appointment id is read from the broadcast intent only when the
						// banner is clicked.
						intentAppointment.putExtra("appointment_id", intent
								.getExtras().getInt("invId"));
						intentAppointment
								.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentAppointment);

					}
				});
				notifTitle.setText(context.getResources().getString(
						R.string.appointment));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.notification));
				new NotificationHandler(notificationBtn).sendMessageDelayed(
						new android.os.Message(), 5000);
			} else if (type == 5 || type == 6) {
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						Intent notificationIntent = new Intent(context,
								CalendarViewPagerActivity.class);
						notificationIntent.putExtra("title",
								context.getString(R.string.appointment));
						notificationIntent
								.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(notificationIntent);

					}
				});
				notifTitle.setText(context.getResources().getString(
						R.string.appointment));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.notification));
				new NotificationHandler(notificationBtn).sendMessageDelayed(
						new android.os.Message(), 5000);
			}
		}
	};

	@Override
	protected void onDestroy() {

		// Any exception from unregistering is ignored, so destruction always reaches
		// super.onDestroy.
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {

		}
		super.onDestroy();
	}

	/**
	 * Hides the view it was built with on any message it receives. The receiver uses it as a timer
	 * for the banner.
	 */
	public class NotificationHandler extends Handler {
		View v;

		public NotificationHandler(View v) {
			this.v = v;
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			v.setVisibility(View.GONE);

		}
	}
	/**
	 * Receives the result of the feedback post started in saveData, and may run saveData again
	 * through the retry dialog.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallback(String url) {
			this.url = url;

		}

		@Override
		public void onResponseReceived(byte[] response) {

			JSonParser parser = new JSonParser();
				// Only JSonParser decides whether the reply counts as a success. The dialog is
				// dismissed in both cases.
				boolean isOk = parser.isValid(response);
				progressDialog.dismiss();
				if (isOk) {
					// On success the section's App lists are emptied and refilled with this
					// activity's list objects. Later edits to those objects therefore reach App
					// directly.
					if (type == 1) {
						App.getFeedback()
								.getOverallAssessmentClosedQuestions().clear();
						App.getFeedback()
								.getOverallAssessmentOpenQuestions().clear();

						App.getFeedback()
								.getOverallAssessmentClosedQuestions()
								.addAll(closedQuestions);
						App.getFeedback()
								.getOverallAssessmentOpenQuestions()
								.addAll(openQuestions);

					} else {
						App.getFeedback().getAdditionalClosedQuestions()
								.clear();
						App.getFeedback().getAdditionalOpenQuestions().clear();
						App.getFeedback().getAdditionalClosedQuestions()
								.addAll(closedQuestions);
						App.getFeedback().getAdditionalOpenQuestions()
								.addAll(openQuestions);
					}
					// The screen closes only after a valid reply. An invalid reply goes to onError
					// and the screen stays open.
					finish();

				} else onError(new Exception("invalid reply"));
			

		}

		/**
		 * Shows a warning with reload and cancel buttons. The edits stay in the activity's lists,
		 * and App still holds the old answers.
		 */
		@Override
		public void onError(Exception exception) {
			if (exception instanceof Exception) {
				progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(
						QuestionsActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				// Reload runs saveData again. Because App was not updated, the same differences
				// are found and the full payload is posted again.
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						saveData();
						dialog.dismiss();
					}
				});
			}

		}
	}

}
