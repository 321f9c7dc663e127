/*
 * Shows the session's current poll question with one button per answer, and keeps that question up
 * to date. onCreateView inflates the layout and calls getQuestion, which GETs the poll service for
 * sessionId. WebServiceCallback rebuilds the question text and answer buttons from each response,
 * then posts another GET three seconds later on getQuestionHandler, so polling goes on until an
 * error or the end of the view clears that handler's queue. Tapping an answer POSTs its id with the session id, and
 * WebServiceCallbackSend shows the server's reply message in the no-data panel. Both callbacks
 * share progressDialog and offer a retry dialog when a request fails.
 */
package com.talnomex.conference.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.util.Calculation;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.util.WebServiceClient.IWebserviceCallback;
import com.jalvito.util.WebServiceClient.WebServiceException;
import com.talnomex.conference.model.PollQuestion;
import com.talnomex.conference.model.PollQuestion.PollAnswer;
import com.talnomex.conference.model.Question;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionPollFragmentV2 extends SherlockFragment {

	/**
	 * Sent as the session_id query parameter of every question fetch and as the session field of
	 * every vote.
	 */
	int sessionId;
	String sessionName;
	private ProgressDialog progressDialog;

	TextView questionText;
	LinearLayout questionAnswers;
	
	ViewGroup questionsList;
	LayoutInflater inflater;
	List<Question> questions = new ArrayList<Question>();
	int limit = 500;
	int type = 1;
	int initType = 1;
	private Resources res;
	EditText search;

	private View noDataImg;
	private TextView noDataText;
	private LinearLayout noDataLL;

	boolean loading = false;

	boolean viewCreated = false;

	/**
	 * Created anew on each getQuestion call, on the calling thread's looper; the three-second
	 * re-poll is posted to it, and WebServiceCallback.onError and onDestroyView empty its queue to
	 * stop the loop.
	 */
	Handler getQuestionHandler;
	ImageButton cancel;
	
	View main;
	
	boolean firstLoad = true;

	/**
	 * create poll fragment, set id and name of session
	 * 
	 * @param id
	 *            id of conference session
	 */
	public SessionPollFragmentV2(int id, String name) {
		sessionId = id;
		sessionName = name;
		setArguments(new Bundle());
		getArguments().putInt("id", id);
	}

	public SessionPollFragmentV2() {
	}

	private void initNoData(View v) {
		noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
		noDataImg = v.findViewById(R.id.no_data_img);
		noDataText = (TextView) v.findViewById(R.id.no_data_text);
	}

	/**
	 * Makes the no-data panel visible with the given text; the vote callback uses it to show the
	 * server's reply with the image hidden.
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept in a field because initGui looks up the questions list inside this view after it
		// has been inflated.
		main = inflater.inflate(R.layout.pollv2, container, false);

		// Keeps the soft keyboard hidden when the poll screen opens.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		res = getResources();

		// Must exist before getQuestion(true) runs below, because that call shows it and both
		// callbacks dismiss it.
		progressDialog = new ProgressDialog(getActivity());
		questionAnswers = (LinearLayout) main.findViewById(R.id.question_answers);
		questionText = (TextView) main.findViewById(R.id.question_text);

		getSherlockActivity().getSupportActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_STANDARD);
		
		initNoData(main);

		initGui();

		// Only this first load shows the progress dialog; the timed re-polls and the reload button
		// fetch without it.
		getQuestion(true);

		return main;
	}

	@Override
	public void onViewCreated(View arg0, Bundle arg1) {
		viewCreated = true;
		super.onViewCreated(arg0, arg1);
	}

	@Override
	public void onDestroyView() {
		// the poll started in onCreateView ends with its view
		getQuestionHandler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// a fragment rebuilt from saved state gets its session back from its arguments
		if (getArguments() != null)
			sessionId = getArguments().getInt("id");
		setHasOptionsMenu(true);

	}




	@SuppressLint("CutPasteId")
	private void initGui() {

		questionsList = (ViewGroup) main.findViewById(R.id.session_questions_list);
		inflater = LayoutInflater.from(getActivity());

	}


	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Starts one fetch of the current question; the response is handled by WebServiceCallback,
	 * which keeps the polling loop going.
	 */
	public void getQuestion(boolean showProgress) {

		if (showProgress) {
			progressDialog.show();
			progressDialog.setMessage(getString(R.string.getting_data_));
		}

		String url = NetworkUtils.GET_POLL_SERVICE + "?session_id=" + sessionId;

		loading = true;
		WebServiceClient.doGet(url, new WebServiceCallback(url));
		
		// Assigned after the request is issued; the response callback reads this handler to post
		// the next poll or to clear pending ones.
		getQuestionHandler = new Handler();
	}

	/**
	 * Handles one question response; every response with a question replaces all answer buttons
	 * and schedules the next fetch with a fresh instance of this class.
	 */
	private class WebServiceCallback implements IWebserviceCallback {

		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(final byte[] response) {
			if (getActivity() == null) return; // the pane shows another screen: polling ends
			JSonParser parser = new JSonParser();

			// Dismissed on every response, including re-poll responses for which the dialog was
			// never shown.
			progressDialog.dismiss();
			if (parser.isValid(response)) {
				PollQuestion pollQuestion = parser.getPollQuestion(response);
				if (pollQuestion == null) {
					onError(new WebServiceException("response error", false));
					return;
				} else {
					// Old buttons are removed first, so each poll replaces the answers rather than
					// appending to them.
					questionAnswers.removeAllViews();
					questionText.setText(pollQuestion.question);
					for (final PollAnswer pa : pollQuestion.answers) {
						// Each button captures its own PollAnswer, so a click always votes for the
						// answer it shows.
						Button b = new Button(getActivity());
						b.setBackgroundResource(R.drawable.selector_btn_cell_single);
						b.setText(pa.text);
						b.setTextColor(Color.BLACK);
						b.setTextSize(18f);
						// 48 dp minimum height, converted to pixels for the device's screen
						// density.
						b.setMinHeight((int) Calculation.convertDpToPixel(48, getActivity()));
						b.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {

								progressDialog.show();
								progressDialog.setMessage(getString(R.string.sending_vote));

								// The vote is sent as form fields; for example, answer id 7 in
								// session 12 sends answer="7" and session="12".
								String url = NetworkUtils.POLL_SERVICE;
								Map<String, String> params = new HashMap<String, String>();
								params.put("answer", String.valueOf(pa.id));
								params.put("session", String.valueOf(sessionId));

								WebServiceClient.doPost(url, params,
										new WebServiceCallbackSend(url, pa.id));
							}
						});

						LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						// Gives each button a 10 dp margin on all four sides.
						int dp10 = (int) Calculation.convertDpToPixel(10, getActivity());
						lp.setMargins(dp10, dp10, dp10, dp10);
						questionAnswers.addView(b, lp);
					}
				}
				// poll the service again for the current question after 3 seconds
				getQuestionHandler.postDelayed(new Runnable() {
					public void run() {
						String url = NetworkUtils.GET_POLL_SERVICE
								+ "?session_id=" + sessionId;

						loading = true;
						WebServiceClient.doGet(url,
								new WebServiceCallback(url));
					}
				}, 3000);
			} else {
				onError(new WebServiceException("question not received", false));
			}

		}

		@Override
		public void onError(Exception exception) {
			if (getActivity() == null) return;
			exception.printStackTrace();
			progressDialog.dismiss();
			// Removes the pending re-poll so polling stops while the dialog is open; the reload
			// button restarts it through getQuestion(false), which also creates a new handler.
			getQuestionHandler.removeCallbacksAndMessages(null);
			

			final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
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
	 * Handles the reply to one vote. It keeps url and vote so that the retry button can send the
	 * same POST again.
	 */
	private class WebServiceCallbackSend implements IWebserviceCallback {

		String url;
		int vote;
		ByteArrayInputStream stream = null;

		public WebServiceCallbackSend(String url, int vote) {
			this.url = url;
			this.vote = vote;
		}

		@Override
		public void onResponseReceived(final byte[] response) {
			JSonParser parser = new JSonParser();

			progressDialog.dismiss();
			if (parser.isValid(response)) {
				String msg = parser.getPollResult(response);
				if (msg == null)
					onError(new WebServiceException("response error", false));
				else {
					// The server's message appears in the no-data panel without the image, while
					// the answer buttons and the polling loop keep running.
					showNoData(msg, false);
				}
			} else {
				onError(new WebServiceException("message not send", false));
			}

		}

		@Override
		public void onError(Exception exception) {
			if (exception instanceof Exception) {
				progressDialog.dismiss();
			} else
				return;

			final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
			dialog.show();
			dialog.setTitle(getString(R.string.error));
			dialog.setInfoText(getString(R.string.internet_connection_error));
			dialog.setOkButtonText(getString(R.string.reload));
			dialog.setCancelButtonText(getString(R.string.cancel));
			dialog.setOkButtonOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					progressDialog.show();
					
					Map<String, String> params = new HashMap<String, String>();
					params.put("answer", String.valueOf(vote));
					params.put("session", String.valueOf(sessionId));

					// A new callback is created for the resend, so if it fails again another retry
					// dialog opens.
					WebServiceClient.doPost(url, params,
							new WebServiceCallbackSend(url, vote));
					// Closes this dialog once the retry has been sent.
					dialog.dismiss();
				}
			});
		}

	}
	
	

}
