/*
 * Shows conference sessions with a rating bar each and, when the save menu item is chosen, posts
 * the whole feedback to the feedback service as JSON. The payload holds the overall and additional
 * question answers plus the session ratings. The session list comes from App when it is already
 * there; otherwise it is fetched from the schedule service, and on error it is read from a cached
 * session.json file. Rating edits go into a fragment-local copy, `rates`, which is written back
 * into App's rate panels only after the server returns a valid response. A broadcast receiver
 * shows a chat or news banner that hides itself after five seconds.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.model.QuestionClosed;
import com.talnomex.conference.model.QuestionOpen;
import com.talnomex.conference.model.Rate;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SessionFactory;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RatesFragment extends SherlockFragment {
	ViewGroup questionsList;
	View main;
	LayoutInflater inflater;
	/**
	 * Set by the rating listener when a new value differs from the snapshot taken in
	 * initSessionGui; saveData sends nothing while it is false.
	 */
	boolean changed = false;
	private ProgressDialog progressDialog;
	/**
	 * Each inner list is drawn under one separator titled with the date of that list's first
	 * session.
	 */
	private List<List<Session>> sessions;
	/**
	 * Working copy of the rate panels, built in onCreateView as new Rate objects with the same id
	 * and rate, so rating edits don't touch App's objects before a save.
	 */
	private List<Rate> rates = new ArrayList<Rate>();

	private View noDataImg;
	private TextView noDataText;
	private LinearLayout noDataLL;
	/**
	 * True while a schedule request is pending; the reload button checks it so a second tap starts
	 * no second request.
	 */
	private boolean loading = false;

	/**
	 * Hides the view it was built with when any message arrives; the receiver posts a delayed
	 * message to it to remove the banner.
	 */
	public class NotificationHandler extends Handler {

		View v;

		public NotificationHandler(final View v) {

			this.v = v;
		}

		@Override
		public void handleMessage(Message msg) {

			v.setVisibility(View.GONE);
		}
	}

	/**
	 * Looks its views up in main, so it must run after onCreateView has inflated main.
	 */
	private void initNoData() {

		noDataLL = (LinearLayout) main.findViewById(R.id.no_data_ll);
		noDataImg = main.findViewById(R.id.no_data_img);
		noDataText = (TextView) main.findViewById(R.id.no_data_text);
	}

	/**
	 * The image is shown only when showImg is true; the text always replaces the previous one.
	 */
	public void showNoData(final String text, boolean showImg) {

		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(text);
	}

	public void hideNoData() {

		noDataLL.setVisibility(View.GONE);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.feedback_menu, menu);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager attaches the returned view itself.
		main = inflater.inflate(R.layout.feedback_rates, container, false);

		// With no session list in App, a progress dialog is shown and a schedule request started;
		// WebServiceCallback2 then fills sessions asynchronously.
		if(App.getSessionList() == null) {

			progressDialog = new ProgressDialog(getActivity());
			progressDialog.show();
			progressDialog.setMessage(getSherlockActivity().getString(R.string.getting_data_));

			loadData();
		} else {

			sessions = SessionFactory.getSortSession(App.getSessionList());
		}

		// Copies each panel into a new Rate, so setRate on rates leaves App's panel with the same
		// id unchanged.
		for(Rate r : App.getFeedback().getRatePanels()) {

			rates.add(new Rate(r.getId(), r.getRate()));
		}

		initNoData();
		initGui();

		return main;
	}

	@Override
	public  void onCreate(final Bundle savedInstanceState) {
	 
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);

		// Needed for onCreateOptionsMenu to be called, which adds the save item.
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {

		super.onResume();
		Util.registerMessageReceiver(getActivity(), mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));
	}

	@Override
	public void onPause() {

		getActivity().unregisterReceiver(mHandleMessageReceiver);
		super.onPause();
	}

	private void initGui() {

		questionsList = (ViewGroup) main.findViewById(R.id.feedback_rates_list);

		inflater = LayoutInflater.from(getActivity());

		initSessionGui();
	}

	private void initSessionGui() {

		// Clears old rows so that rebuilding the list doesn't duplicate them.
		questionsList.removeAllViews();

		// Counts the session rows added; if it is still zero at the end, the no_rates placeholder
		// is shown instead of the list.
		int i = 0;
		if(sessions == null) {
			showNoData(getString(R.string.no_rates), false);
			return;
		}

		// A second snapshot of App's panels, fixed when the list is built, that the rows start
		// from; the listeners compare new ratings against rates, which holds the last ones.
		final List<Rate> localRates = new ArrayList<Rate>();
		for(Rate r : App.getFeedback().getRatePanels()) {

			localRates.add(new Rate(r.getId(), r.getRate()));
		}

		for(final List<Session> ls : sessions) {

			View separator = inflater.inflate(R.layout.element_schedule_row_day, null);
			TextView tv = (TextView) separator.findViewById(R.id.element_schedule_row_day_title);
			// Uses the default locale, so a session starting on a Monday in June gives a title
			// such as "Mon, 3 Jun".
			SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM");
			tv.setText(dateFormat.format(ls.get(0).getStartDate()));

			// The separator is added only for a non-empty day; the divider below is added either
			// way.
			if(!ls.isEmpty()) {

				questionsList.addView(separator);
			}

			// A full-width, 1-pixel, light gray divider.
			LinearLayout lline = new LinearLayout(getActivity());
			lline.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					1));
			lline.setBackgroundColor(Color.LTGRAY);
			questionsList.addView(lline);

			for(final Session session : ls) {

				// Only sessions flagged isInFeedback get a rating row and count toward i.
				if(session.isInFeedback()) {

					View view = inflater.inflate(R.layout.feedback_rate_row, null);
					TextView text = (TextView) view.findViewById(R.id.feedback_rate_text);
					TextView text2 = (TextView) view.findViewById(R.id.feedback_rate_text2);
					RatingBar rating = (RatingBar) view.findViewById(R.id.feedback_rate_ratingbar);

					Rate rate = null;
					// Matches by id without breaking, so with duplicate ids the last match wins.
					for(Rate r : localRates) {

						if(session.getId() == r.getId()) {

							rate = r;
						}
					}

					text.setText(session.getTitle());
					text2.setText(session.getSubtitle());
					rating.setRating(rate.getRate());
					// Every row's bar has the same id, so a restored view state would give each the
					// last row's rating: the bars keep none.
					rating.setSaveEnabled(false);
					rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

						@Override
						public void onRatingChanged(final RatingBar ratingBar, final float newRating, final boolean fromUser) {

							Rate rrate = null;
							for(Rate r : rates) {

								if(session.getId() == r.getId()) {

									rrate = r;
								}
							}

							// Example: rates holds 3 and the user sets 4, so changed
							// becomes true and every entry in rates with that id gets 4. The int
							// cast drops any fraction, so 3.5 is stored as 3.
							if(newRating != rrate.getRate()) {

								changed = true;

								for(int i = 0; i < rates.size(); i++) {

									if(rates.get(i).getId() == rrate.getId()) {

										rates.get(i).setRate((int)newRating);
									}

								}
							}
						}
					});

					questionsList.addView(view);

					LinearLayout line = new LinearLayout(getActivity());
					line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							1));
					line.setBackgroundColor(Color.LTGRAY);
					questionsList.addView(line);

					i++;
				}
			}
		}

		if(i > 0) {

			hideNoData();
		} else {

			showNoData(getSherlockActivity().getString(R.string.no_rates), false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		// Only the save item is handled; false is returned in every case, so the event is not
		// reported as consumed.
		switch(item.getItemId()) {

			case R.id.save:

				saveData();

			break;

			default:
			break;
		}

		return false;
	}

	private void saveData() {
		
		// changed only means some listener saw a differing value; the loop compares rates with
		// App's panels by id and sends only if at least one rate really differs.
		if(changed) {

			boolean reallyChanged = false;
			for(Rate r : rates) {

				for(Rate rapp : App.getFeedback().getRatePanels()) {

					if(r.getId() == rapp.getId() && r.getRate() != rapp.getRate()) { reallyChanged = true; }
				}
			}

			if(reallyChanged) {

				// WebServiceCallback dismisses this dialog when a response or an error arrives.
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.show();
				progressDialog.setMessage(getSherlockActivity().getString(R.string.sending_answers_));

				String url = NetworkUtils.FEEDBACK_SERVICE;
				final JSONObject data = new JSONObject();
				try {

					// The send time, in local time, formatted as yyyy-MM-dd HH:mm:ss.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					data.put("date", dateFormat.format(Calendar.getInstance().getTime()));

					// Answers are put in a fixed order: overall closed, overall open, additional
					// closed, then additional open. Each has question_id and question_answer, and
					// closed answers are turned into strings with String.valueOf.
					JSONArray answers = new JSONArray();
					for(QuestionClosed questionClosed : App.getFeedback().getOverallAssessmentClosedQuestions()) {

						JSONObject jQuestionClosed = new JSONObject();
						jQuestionClosed.put("question_id", questionClosed.getId());
						jQuestionClosed.put("question_answer", String.valueOf(questionClosed.getAnswer()));
						answers.put(jQuestionClosed);
					}
					for(QuestionOpen questionOpen : App.getFeedback().getOverallAssessmentOpenQuestions()) {

						JSONObject jQuestionOpen = new JSONObject();
						jQuestionOpen.put("question_id", questionOpen.getId());
						jQuestionOpen.put("question_answer", questionOpen.getAnswer());
						answers.put(jQuestionOpen);
					}
					for(QuestionClosed questionClosed : App.getFeedback().getAdditionalClosedQuestions()) {

						JSONObject jQuestionClosed = new JSONObject();
						jQuestionClosed.put("question_id", questionClosed.getId());
						jQuestionClosed.put("question_answer", String.valueOf(questionClosed.getAnswer()));
						answers.put(jQuestionClosed);
					}
					for(QuestionOpen questionOpen : App.getFeedback().getAdditionalOpenQuestions()) {

						JSONObject jQuestionOpen = new JSONObject();
						jQuestionOpen.put("question_id", questionOpen.getId());
						jQuestionOpen.put("question_answer", questionOpen.getAnswer());
						answers.put(jQuestionOpen);
					}

					data.put("answers", answers);

					// Every rate is sent, changed or not, as a session_id and question_rate pair.
					JSONArray ratepanels = new JSONArray();
					for(Rate rate : rates) {

						JSONObject jRate = new JSONObject();
						jRate.put("session_id", rate.getId());
						jRate.put("question_rate", rate.getRate());
						ratepanels.put(jRate);
					}

					data.put("rate_panels", ratepanels);

					// The reply is handled asynchronously by WebServiceCallback.
					WebServiceClient.doPost(url, data, new WebServiceCallback(url));
				} catch(JSONException e) {

					e.printStackTrace();
				}
			}
		}
	}

	private void loadData() {

		// A stored value of -1 is sent as 0; for example, with SESSION_VERSION at -1 the URL
		// carries list_version_session=0.
		int sessionVer;
		if(PreferencesUtil.getInt("SESSION_VERSION") == -1) {

			sessionVer = 0;
		} else {

			sessionVer = PreferencesUtil.getInt("SESSION_VERSION");
		}

		int peopleVer;
		if(PreferencesUtil.getInt("PEOPLE_VERSION") == -1) {

			peopleVer = 0;
		} else {

			peopleVer = PreferencesUtil.getInt("PEOPLE_VERSION");
		}

		String url = NetworkUtils.SCHEDULE_SERVICE + "?list_version_session=" + sessionVer + "&list_version_people=" + peopleVer;
		loading = true;
		WebServiceClient.doGet(url, new WebServiceCallback2(url));
	}

	/**
	 * Handles the schedule request: a response is parsed and sorted into sessions. On error the
	 * cached file is tried first, and the error dialog appears only if that fails.
	 */
	private class WebServiceCallback2 implements WebServiceClient.IWebserviceCallback {

		String url;
		ByteArrayInputStream stream = null;

		public WebServiceCallback2(final String url) {

			this.url = url;
		}

		@Override
		public void onResponseReceived(final byte[] response) {

			JSonParser parser = new JSonParser();

			sessions = SessionFactory.getSortSession(parser.getSessionList(response));
			loading = false;
			// A reply that comes after the fragment has left its activity has no list to build.
			if(getActivity() == null) return;
			progressDialog.dismiss();
			initSessionGui();
		}

		@Override
		public void onError(final Exception exception) {

			if(getActivity() == null) return;
			loading = false;
			progressDialog.dismiss();

			// readOfflineState returns true once the cached file has been parsed, and then the
			// list is built from it and no dialog is shown.
			if(!readOfflineState()) {

				// Always true for a non-null exception, so every error reaches the dialog.
				if(exception instanceof Exception) {

					progressDialog.dismiss();

					final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
					dialog.show();
					dialog.setTitle(getString(R.string.error));
					dialog.setInfoText(getString(R.string.internet_connection_error));
					dialog.setOkButtonText(getString(R.string.reload));
					dialog.setCancelButtonText(getString(R.string.cancel));
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(final View v) {

							// A reload asks for both lists with version 0, whatever the stored
							// versions are, and the loading check ignores repeat taps.
							if(!loading) {

								loading = true;
								progressDialog.show();
								String url = NetworkUtils.SCHEDULE_SERVICE + "?list_version_session=" + 0 + "&list_version_people=" + 0;
								loading = true;
								WebServiceClient.doGet(url, new WebServiceCallback2(url));

								dialog.dismiss();
							}
						}
					});
				}
			} else initSessionGui();
		}
	}

	/**
	 * Reads session.json from the content directory in 1024-byte chunks, then parses and sorts it
	 * into sessions. It returns false only when the file is missing or can't be opened. An
	 * IOException during the read is ignored, and whatever bytes were read so far are parsed.
	 */
	private boolean readOfflineState() {

		boolean loaded = false;

		String filename = SDCardUtil.getContentDir(App.getContext()) + "/session.json";
		File file = new File(filename);
		if(file.exists()) {

			FileInputStream fis;
			try {

				fis = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				try {

					for(int readNum; (readNum = fis.read(buf)) != -1;) {

						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				} catch(IOException e) {

				}
				byte[] bytes = bos.toByteArray();

				JSonParser parser = new JSonParser();

				sessions = SessionFactory.getSortSession(parser.getSessionList(bytes));

				loaded = true;
			} catch(FileNotFoundException e) {

				e.printStackTrace();
			}
		}

		return loaded;
	}

	/**
	 * Handles the feedback POST sent by saveData or by its own reload button.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

		String url;
		ByteArrayInputStream stream = null;

		public WebServiceCallback(final String url) {

			this.url = url;
		}

		@Override
		public void onResponseReceived(final byte[] response) {

			JSonParser parser = new JSonParser();
			// Only a response the parser calls valid updates App; any other goes as an error.
			boolean isOk = parser.isValid(response);
			progressDialog.dismiss();
			if(isOk) {

				// Clears App's list and refills it with copies of rates, so later saves compare
				// against the values just sent.
				App.getFeedback().getRatePanels().clear();
				for (Rate r : rates) App.getFeedback().getRatePanels().add(new Rate(r.getId(), r.getRate()));
			} else onError(new Exception("invalid reply"));
		}

		@Override
		public void onError(final Exception exception) {

			if(getActivity() == null) return;
			if(exception instanceof Exception) {

				// The reload button rebuilds the same payload from the current state and posts it
				// again with a new callback, so a failed retry shows this dialog again.
				progressDialog.dismiss();

				final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {

						progressDialog.show();
						String url = NetworkUtils.FEEDBACK_SERVICE;
						JSONObject data = new JSONObject();
						try {

							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							// The date is taken anew at retry time, not reused from the first
							// attempt.
							data.put("date", dateFormat.format(Calendar.getInstance().getTime()));

							JSONArray answers = new JSONArray();
							for(QuestionClosed questionClosed : App.getFeedback().getOverallAssessmentClosedQuestions()) {

								JSONObject jQuestionClosed = new JSONObject();
								jQuestionClosed.put("question_id", questionClosed.getId());
								jQuestionClosed.put("question_answer", String.valueOf(questionClosed.getAnswer()));
								answers.put(jQuestionClosed);
							}
							for(QuestionOpen questionOpen : App.getFeedback().getOverallAssessmentOpenQuestions()) {

								JSONObject jQuestionOpen = new JSONObject();
								jQuestionOpen.put("question_id", questionOpen.getId());
								jQuestionOpen.put("question_answer", questionOpen.getAnswer());
								answers.put(jQuestionOpen);
							}
							for(QuestionClosed questionClosed : App.getFeedback().getAdditionalClosedQuestions()) {

								JSONObject jQuestionClosed = new JSONObject();
								jQuestionClosed.put("question_id", questionClosed.getId());
								jQuestionClosed.put("question_answer", String.valueOf(questionClosed.getAnswer()));
								answers.put(jQuestionClosed);
							}
							for(QuestionOpen questionOpen : App.getFeedback().getAdditionalOpenQuestions()) {

								JSONObject jQuestionOpen = new JSONObject();
								jQuestionOpen.put("question_id", questionOpen.getId());
								jQuestionOpen.put("question_answer", questionOpen.getAnswer());
								answers.put(jQuestionOpen);
							}

							data.put("answers", answers);

							// As in saveData, every entry of rates is sent, not only the changed
							// ones.
							JSONArray ratepanels = new JSONArray();
							for(Rate rate : rates) {

								JSONObject jRate = new JSONObject();
								jRate.put("session_id", rate.getId());
								jRate.put("question_rate", rate.getRate());
								ratepanels.put(jRate);
							}

							data.put("rate_panels", ratepanels);

							WebServiceClient.doPost(url, data, new WebServiceCallback(url));
						} catch(JSONException e) {

							e.printStackTrace();
						}

						// Runs even if building the JSON failed, so the dialog closes in both
						// cases.
						dialog.dismiss();
					}
				});
			}
		}
	}

	/**
	 * Reacts to the "type" extra: 1 shows a chat banner, 3 a news banner, and any other value does
	 * nothing.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			// type 1: chat message, type 3: news
			int type = intent.getExtras().getInt("type");
			if(type == 1) {

				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				final String msgBody = intent.getExtras().getString("body");

				// The same banner views serve both types; each message replaces the click listener
				// and the texts.
				final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) main.findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {

						// Opens the conversation with the sender's id, name and image_timestamp;
						// the message text is shown on the banner but not passed on.
						Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
						notificationIntent.putExtra("id", personId);
						notificationIntent.putExtra("name", personName);
						notificationIntent.putExtra("image_timestamp", imageTimestamp);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});

				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));

				NotificationHandler handler = new NotificationHandler(notificationBtn);
				// Each message makes its own handler, which hides the banner 5000 ms later.
				handler.sendMessageDelayed(new Message(), 5 * 1000);
			} else if(type == 3) {

				String newMessage = intent.getExtras().getString("message");

				final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) main.findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {

						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});

				// News banners take their title from a string resource and show the message as the
				// body.
				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));

				NotificationHandler handler = new NotificationHandler(notificationBtn);
				handler.sendMessageDelayed(new Message(), 5 * 1000);
			}
		}
	};
}
