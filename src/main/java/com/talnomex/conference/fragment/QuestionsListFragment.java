/*
 * Shows one group of feedback questions as editable rows and posts every answer to the feedback
 * service when Save is chosen; type 1 selects the overall assessment group and any other value the
 * additional group. The constructor copies the chosen group from App.getFeedback() into
 * closedQuestions and openQuestions, and row listeners write edits into those copies by matching
 * id while raising changed. saveData compares the copies with the app-held lists and posts only if
 * some answer differs. A valid reply then replaces the app-held group with the copies. A broadcast
 * receiver can also slide a notification bar over the layout for five seconds.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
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

public class QuestionsListFragment extends SherlockFragment {

	LayoutInflater inflater;
	View main;
	ViewGroup questionsList;
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	/**
	 * Chooses the question group: 1 means the overall assessment lists, anything else the
	 * additional lists.
	 */
	int type;
	private ProgressDialog progressDialog;
	/**
	 * Raised by the row listeners on any edit; saveData does nothing while it is false.
	 */
	boolean changed=false;
	/**
	 * Working copies that collect the user's edits; they reach the app-held lists only after the
	 * server accepts them.
	 */
	private List<QuestionClosed> closedQuestions=new ArrayList<QuestionClosed>();
	private List<QuestionOpen> openQuestions=new ArrayList<QuestionOpen>();

	public QuestionsListFragment() {
	}

	/**
	 * Copies each question into a new object, so edits to these lists leave the app-held questions
	 * unchanged until a save succeeds.
	 */
	public QuestionsListFragment(int type) {
		this.type=type;
		setArguments(new Bundle());
		getArguments().putInt("type", type);
		// deep copy
		if(this.type==1) {
			for(QuestionClosed q:App.getFeedback().getOverallAssessmentClosedQuestions()) {
				closedQuestions.add(new QuestionClosed(q.getId(), q.getText(), q.getAnswer()));
			}
			for(QuestionOpen q:App.getFeedback().getOverallAssessmentOpenQuestions()) {
				openQuestions.add(new QuestionOpen(q.getId(), q.getText(), q.getAnswer()));
			}
		} else {
			for(QuestionClosed q:App.getFeedback().getAdditionalClosedQuestions()) {
				closedQuestions.add(new QuestionClosed(q.getId(), q.getText(), q.getAnswer()));
			}
			for(QuestionOpen q:App.getFeedback().getAdditionalOpenQuestions()) {
				openQuestions.add(new QuestionOpen(q.getId(), q.getText(), q.getAnswer()));
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.feedback_menu, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		main = inflater.inflate(R.layout.feedback_questions, container, false);
		initGui();
		return main;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// A retained instance keeps its type and the edited copies when the screen turns. A fragment
		// the framework rebuilds from saved state gets the type back from its arguments.
		setRetainInstance(true);
		if (getArguments() != null)
			type = getArguments().getInt("type");
		// A pane rebuilt through the empty constructor has no working copies yet: the copying
		// constructor makes them anew.
		if (closedQuestions.isEmpty() && openQuestions.isEmpty()) {
			QuestionsListFragment copies = new QuestionsListFragment(type);
			closedQuestions = copies.closedQuestions;
			openQuestions = copies.openQuestions;
		}
		// Keeps the soft keyboard hidden when the screen opens, even though the open-question rows
		// contain EditText fields.
		getActivity().getWindow().setSoftInputMode(
				   WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); 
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

	/**
	 * Must run after main is inflated, since every lookup here and in the no-data helpers searches
	 * main.
	 */
	private void initGui() {
		questionsList = (ViewGroup) main.findViewById(R.id.feedback_questions_list);
		inflater = LayoutInflater.from(getActivity());
		initNoData();
		initSessionGui();
	}
	
	private void initNoData() {
		noDataLL = (LinearLayout) main.findViewById(R.id.no_data_ll);
		noDataImg = main.findViewById(R.id.no_data_img);
		noDataText = (TextView) main.findViewById(R.id.no_data_text);
	}
	
	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(text);
	}
	
	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	private void initSessionGui() {
		// Clears old rows first so calling this again does not add duplicate rows.
		questionsList.removeAllViews();
		int i = 0;
		
		// Rows are built from fresh copies of the app-held values, so they show the last saved
		// answers, while edits go into closedQuestions and openQuestions.
		List<QuestionClosed> closed=new ArrayList<QuestionClosed>();
		List<QuestionOpen> open=new ArrayList<QuestionOpen>();
		if(type==1) {
			for(QuestionClosed q:App.getFeedback().getOverallAssessmentClosedQuestions()) { 
				closed.add(new QuestionClosed(q.getId(), q.getText(), q.getAnswer()));
			}
			for(QuestionOpen q:App.getFeedback().getOverallAssessmentOpenQuestions()) {
				open.add(new QuestionOpen(q.getId(), q.getText(), q.getAnswer()));
			}
		} else {
			for(QuestionClosed q:App.getFeedback().getAdditionalClosedQuestions()) {
				closed.add(new QuestionClosed(q.getId(), q.getText(), q.getAnswer()));
			}
			for(QuestionOpen q:App.getFeedback().getAdditionalOpenQuestions()) {
				open.add(new QuestionOpen(q.getId(), q.getText(), q.getAnswer()));
			}
		}
		
		// An empty group shows the no-data message without an image; rows are still built, but
		// none exist in that case.
		if(closed.size()==0 && open.size()==0) {
			showNoData(getSherlockActivity().getString(R.string.no_additional_questions), false);
		} else {
			hideNoData();
		}

		for (final QuestionClosed questionClosed : closed) {
			View view = inflater.inflate(R.layout.feedback_question_closed_row, null);
			RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.feedback_question_closed_rl);
			TextView text = (TextView) view.findViewById(R.id.feedback_question_closed_text);
			RatingBar rating = (RatingBar) view.findViewById(R.id.feedback_question_closed_ratingbar);
			
			// The background follows the row position: with three questions, row 0 gets cell_top,
			// row 1 cell_middle and row 2 cell_bottom, and a lone question gets cell_single.
			if (i == 0 && closedQuestions.size() == 1) { 
				rl.setBackgroundResource(R.drawable.cell_single);
			} else if (i == 0 && closedQuestions.size() > 1) {
				rl.setBackgroundResource(R.drawable.cell_top);
			} else if (i == closedQuestions.size() - 1) {
				rl.setBackgroundResource(R.drawable.cell_bottom);
			} else {
				rl.setBackgroundResource(R.drawable.cell_middle);
			}
			text.setText(questionClosed.getText());
			// The rating is set before the listener is attached, so filling in the stored answer
			// does not mark the data as changed. Every row's bar has the same id, so a restored
			// view state would give each the last row's rating: the bars keep none.
			rating.setRating(questionClosed.getAnswer());
			rating.setSaveEnabled(false);
			rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
				
				@Override
				public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
					// The rating is compared with the row's last rating, which the row's own copy
					// keeps, and the match is on id because the row holds a separate copy. The
					// stored value is cast to int, so 3.5 would be saved as 3.
					if(rating != questionClosed.getAnswer()) {
						changed=true;
						for(int i=0; i<closedQuestions.size(); i++) {
							if(closedQuestions.get(i).getId() == questionClosed.getId()) {
								closedQuestions.get(i).setAnswer((int)rating);
							}
						}
						questionClosed.setAnswer((int)rating);
					}						
				}
			});
			questionsList.addView(view);
			i++;
		}
		
		// Open rows also advance i, but their layout has no position-based background.
		for (final QuestionOpen questionOpen : open) {
			View view = inflater.inflate(R.layout.feedback_question_open_row, null);
			TextView text = (TextView) view.findViewById(R.id.feedback_question_open_text);
			EditText et = (EditText) view.findViewById(R.id.feedback_question_open_et);
			et.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable editable) {
					// Any text that differs from the original answer raises changed, and the copy
					// is updated with the current text even when it matches.
					if(!editable.toString().equals(questionOpen.getAnswer())) {
						changed=true;
					} 
					for(int i=0; i<openQuestions.size(); i++) {
						if(openQuestions.get(i).getId() == questionOpen.getId()) {
							openQuestions.get(i).setAnswer(editable.toString());
						}
					}
				}
			});
			text.setText(questionOpen.getText());
			// The text is set after the watcher is attached, so afterTextChanged runs once on
			// fill; the text equals the answer, so changed stays false. Like the bars, the fields
			// keep no view state.
			et.setText(questionOpen.getAnswer());
			et.setSaveEnabled(false);
			questionsList.addView(view);
			i++;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.save:
			saveData();
			break;
		}
		// Returning false leaves the menu event unconsumed, so other handlers still receive it.
		return false;
	}

	private void saveData() {
		// Two stages: changed says some listener fired, and reallyChanged says a copy now differs
		// from the app-held answer with the same id. For example, typing a letter and deleting it
		// raises changed, but nothing is sent.
		if(changed) { // if there are any changes in data
			boolean reallyChanged=false;
			if(type==1) {
				for(QuestionClosed qc:closedQuestions) { // take closed question
					for(QuestionClosed qcapp:App.getFeedback().getOverallAssessmentClosedQuestions()) { // from application
						if(qc.getId() == qcapp.getId()) {
							if(qc.getAnswer() != qcapp.getAnswer()) {
								reallyChanged=true;
							}
							System.err.println(qc.getAnswer() + " "+ qcapp.getAnswer());
						}
					}
				}
				for(QuestionOpen qo:openQuestions) {
					for(QuestionOpen qoapp:App.getFeedback().getOverallAssessmentOpenQuestions()) {
						if(qo.getId() == qoapp.getId()) {
							if(!qo.getAnswer().equals(qoapp.getAnswer())) {
								reallyChanged=true;
							}
							System.err.println(qo.getAnswer() + " " + qoapp.getAnswer());
						}
					}
				}
			} else {
				for(QuestionClosed qc:closedQuestions) {
					for(QuestionClosed qcapp:App.getFeedback().getAdditionalClosedQuestions()) {
						if(qc.getId() == qcapp.getId()) {
							if(qc.getAnswer() != qcapp.getAnswer()) {
								reallyChanged=true;
							}
						}
					}
				}
				for(QuestionOpen qo:openQuestions) {
					for(QuestionOpen qoapp:App.getFeedback().getAdditionalOpenQuestions()) {
						if(qo.getId() == qoapp.getId()) {
							if(!qo.getAnswer().equals(qoapp.getAnswer())) {
								reallyChanged=true;
							}
						}
					}
				}
			}
			// The dialog stays open until the callback dismisses it after a reply or an error.
			if(reallyChanged){ // if really some changes
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.show();
				progressDialog.setMessage(getSherlockActivity().getString(R.string.sending_answers_));
				String url = NetworkUtils.FEEDBACK_SERVICE;
				JSONObject data = new JSONObject();
				try {
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					data.put("date", dateFormat.format(Calendar.getInstance().getTime()));
					JSONArray answers = new JSONArray();
					// The request always carries both groups. The group shown here comes from the
					// edited copies, and the other group comes from the app-held lists. Closed
					// answers are sent as strings, so a rating of 4 becomes "4".
					if(type==1) {
						for (QuestionClosed questionClosed : closedQuestions) {
							JSONObject jQuestionClosed = new JSONObject();
							jQuestionClosed.put("question_id", questionClosed.getId());
							jQuestionClosed.put("question_answer", String.valueOf(questionClosed.getAnswer()));
							answers.put(jQuestionClosed);
						}
						for (QuestionOpen questionOpen : openQuestions) {
							JSONObject jQuestionOpen = new JSONObject();
							jQuestionOpen.put("question_id", questionOpen.getId());
							jQuestionOpen.put("question_answer", questionOpen.getAnswer());
							answers.put(jQuestionOpen);
						}
						for (QuestionClosed questionClosed : App.getFeedback().getAdditionalClosedQuestions()) {
							JSONObject jQuestionClosed = new JSONObject();
							jQuestionClosed.put("question_id", questionClosed.getId());
							jQuestionClosed.put("question_answer", String.valueOf(questionClosed.getAnswer()));
							answers.put(jQuestionClosed);
						}
						for (QuestionOpen questionOpen : App.getFeedback().getAdditionalOpenQuestions()) {
							JSONObject jQuestionOpen = new JSONObject();
							jQuestionOpen.put("question_id", questionOpen.getId());
							jQuestionOpen.put("question_answer", questionOpen.getAnswer());
							answers.put(jQuestionOpen);
						}
					} else {
						for (QuestionClosed questionClosed : App.getFeedback().getOverallAssessmentClosedQuestions()) {
							JSONObject jQuestionClosed = new JSONObject();
							jQuestionClosed.put("question_id", questionClosed.getId());
							jQuestionClosed.put("question_answer", String.valueOf(questionClosed.getAnswer()));
							answers.put(jQuestionClosed);
						}
						for (QuestionOpen questionOpen : App.getFeedback().getOverallAssessmentOpenQuestions()) {
							JSONObject jQuestionOpen = new JSONObject();
							jQuestionOpen.put("question_id", questionOpen.getId());
							jQuestionOpen.put("question_answer", questionOpen.getAnswer());
							answers.put(jQuestionOpen);
						}
						for (QuestionClosed questionClosed : closedQuestions) {
							JSONObject jQuestionClosed = new JSONObject();
							jQuestionClosed.put("question_id", questionClosed.getId());
							jQuestionClosed.put("question_answer", String.valueOf(questionClosed.getAnswer()));
							answers.put(jQuestionClosed);
						}
						for (QuestionOpen questionOpen : openQuestions) {
							JSONObject jQuestionOpen = new JSONObject();
							jQuestionOpen.put("question_id", questionOpen.getId());
							jQuestionOpen.put("question_answer", questionOpen.getAnswer());
							answers.put(jQuestionOpen);
						}
					}
					
					data.put("answers", answers);
					
					// Panel ratings from the app-held feedback are sent with every save, keyed by
					// session_id.
					JSONArray ratepanels = new JSONArray();
					for (Rate rate : App.getFeedback().getRatePanels()) {
						JSONObject jRate = new JSONObject();
						jRate.put("session_id", rate.getId());
						jRate.put("question_rate", rate.getRate());
						ratepanels.put(jRate);
					}
					data.put("rate_panels", ratepanels);
					WebServiceClient.doPost(url, data, new WebServiceCallback(url));
				} catch (JSONException e) {
				    e.printStackTrace();
				}
			}
		}
		
	}

	/**
	 * The type extra selects the notification. Type 1 carries a person's id, name, image_timestamp
	 * and body, and a click opens PrivateConversationActivity. Type 3 carries only a message, and
	 * a click opens NewsActivity. Other values are ignored. Both search main, so they need the
	 * view to exist.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			int type = intent.getExtras().getInt("type");
			if (type == 1) {
				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				String msgBody = intent.getExtras().getString("body");

				final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) main.findViewById(R.id.button_notification_body);
				
				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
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
				// Hides the bar after 5000 ms unless a click has already hidden it.
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			} else if (type == 3) {
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) main.findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});
				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000);
			}
		}
	};

	/**
	 * Created with the no-argument Handler constructor, so it runs on the looper of the thread
	 * that builds it. Its only job is to hide the given view when any message arrives.
	 */
	public class NotificationHandler extends Handler {
		View v;

		public NotificationHandler(View v) {
			super();
			this.v = v;
		}

		@Override
		public void handleMessage(Message msg) {
			v.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Holds url so the error dialog can resend a request to the same service.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

		String url;
		ByteArrayInputStream stream = null;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			// Only a reply that the parser accepts updates the app-held lists; any other goes as an
			// error.
			boolean isOk = parser.isValid(response);
			progressDialog.dismiss();
			if (isOk) {
				if(type == 1) {
					App.getFeedback().getOverallAssessmentClosedQuestions().clear();
					App.getFeedback().getOverallAssessmentOpenQuestions().clear();
					// The app-held group is replaced by copies of the edited ones. Later comparisons in
					// saveData then measure against the values just sent.
					for (QuestionClosed q : closedQuestions) App.getFeedback().getOverallAssessmentClosedQuestions().add(new QuestionClosed(q.getId(), q.getText(), q.getAnswer()));
					for (QuestionOpen q : openQuestions) App.getFeedback().getOverallAssessmentOpenQuestions().add(new QuestionOpen(q.getId(), q.getText(), q.getAnswer()));
				} else {
					App.getFeedback().getAdditionalClosedQuestions().clear();
					App.getFeedback().getAdditionalOpenQuestions().clear();
					for (QuestionClosed q : closedQuestions) App.getFeedback().getAdditionalClosedQuestions().add(new QuestionClosed(q.getId(), q.getText(), q.getAnswer()));
					for (QuestionOpen q : openQuestions) App.getFeedback().getAdditionalOpenQuestions().add(new QuestionOpen(q.getId(), q.getText(), q.getAnswer()));
				}
			} else onError(new Exception("invalid reply"));
		}

		@Override
		public void onError(Exception exception) {
			// Any failure closes the progress dialog and offers a reload, which saves again, unless
			// the fragment has already left its activity.
			if (getActivity() == null) return;
			if (exception instanceof Exception) {
				progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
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
