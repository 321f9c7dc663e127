/*
 * Sends one session's poll vote to the poll service and shows the server's reply. Each of the
 * three buttons shows a shared progress dialog and posts answer code 1, 2 or 3 along with the
 * session id. WebServiceCallbackSend always closes the progress dialog, then shows the server's
 * message in the no-data panel. An invalid reply, a missing message or a network error instead
 * opens a dialog whose Reload button resends the same vote. initNoData must run in onCreateView
 * before any reply arrives, since showNoData uses the views it finds.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.util.WebServiceClient.IWebserviceCallback;
import com.jalvito.util.WebServiceClient.WebServiceException;
import com.talnomex.conference.model.Question;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionPollFragment extends SherlockFragment {

	View main;
	ViewGroup questionsList;
	LayoutInflater inflater;
	EditText search;
	List<Question> questions = new ArrayList<Question>();
	int limit = 500;
	int type = 1;
	int initType = 1;
	boolean loading = false;
	boolean viewCreated = false;
	boolean firstLoad = true;
	ImageButton cancel;
	private ProgressDialog progressDialog;
	private Resources res;
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	int sessionId;
	String sessionName;
	Button btnYes;
	Button btnNo;
	Button btnNoOpinion;

	
	/**
	 * The id is sent as the session parameter of every vote.
	 */
	public SessionPollFragment(int id, String name) {
		sessionId = id;
		sessionName = name;
		setArguments(new Bundle());
		getArguments().putInt("id", id);
	}

	public SessionPollFragment() {
	}

	private void initNoData(View v) {
		noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
		noDataImg = v.findViewById(R.id.no_data_img);
		noDataText = (TextView) v.findViewById(R.id.no_data_text);
	}

	/**
	 * The result message is shown with showImg false, which removes the image and its space so
	 * only the text appears.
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		main = inflater.inflate(R.layout.poll, container, false);
		// Keeps the soft keyboard hidden when the screen opens.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		res = getResources();
		// One dialog is reused for every send and every retry, so each path that ends a request
		// must dismiss it.
		progressDialog = new ProgressDialog(getActivity());
		
		// Standard mode removes any list or tab navigation another screen set on the shared action
		// bar.
		getSherlockActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		initNoData(main);
		initGui();
		btnYes = (Button)main.findViewById(R.id.button_yes);
		btnNo = (Button)main.findViewById(R.id.button_no);
		btnNoOpinion = (Button)main.findViewById(R.id.button_no_opinion);
		
		btnYes.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				progressDialog.show();
				progressDialog.setMessage(getString(R.string.sending_vote));
				String url = NetworkUtils.POLL_SERVICE;
				Map<String, String> params = new HashMap<String, String>();
				// Answer code 1 belongs to the yes button; the code is also passed to the callback
				// so a retry can send it again.
				params.put("answer", String.valueOf(1));
				params.put("session", String.valueOf(sessionId));
				WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url, 1));
				
			}
		});
		
		btnNo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				progressDialog.show();
				progressDialog.setMessage(getString(R.string.sending_vote));
				String url = NetworkUtils.POLL_SERVICE;
				Map<String, String> params = new HashMap<String, String>();
				// Answer code 2 belongs to the no button.
				params.put("answer", String.valueOf(2));
				params.put("session", String.valueOf(sessionId));
				WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url, 2));
				
			}
		});
		
		btnNoOpinion.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				progressDialog.show();
				progressDialog.setMessage(getString(R.string.sending_vote));
				String url = NetworkUtils.POLL_SERVICE;
				Map<String, String> params = new HashMap<String, String>();
				// Answer code 3 belongs to the no-opinion button.
				params.put("answer", String.valueOf(3));
				params.put("session", String.valueOf(sessionId));
				WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url, 3));
				
			}
		});

		return main;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		viewCreated = true;
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// a fragment rebuilt from saved state gets its session back from its arguments
		if (getArguments() != null)
			sessionId = getArguments().getInt("id");
		// Lets this fragment add items to the activity's options menu.
		setHasOptionsMenu(true);
	}

	private void initGui() {
		questionsList = (ViewGroup) main.findViewById(R.id.session_questions_list);
		inflater = LayoutInflater.from(getActivity());
	}

	public void setType(int type) {
		this.type = type;
	}

	
	private class WebServiceCallbackSend implements IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;
		int vote;

		public WebServiceCallbackSend(String url, int vote) {
			this.url = url;
			this.vote = vote;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			// Dismissed before parsing so the progress dialog closes on every path, including the
			// onError calls below.
			progressDialog.dismiss();
			// A reply that fails isValid, or yields no message, goes through onError so the user
			// gets the same retry dialog as for a network failure.
			if (parser.isValid(response)) {
				String msg = parser.getPollResult(response);
				if (msg == null)
					onError(new WebServiceException("response error", false));
				else
					showNoData(msg, false);
			} else {
				onError(new WebServiceException("message not send", false));
			}
		}

		@Override
		public void onError(Exception exception) {
			if (exception instanceof Exception) {
				progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
							// Resends the stored URL and vote with a new callback, reopening the
							// progress dialog, so a failed retry leads back to this same dialog.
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
