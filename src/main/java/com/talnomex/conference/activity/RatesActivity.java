/*
 * Lets the user rate conference sessions day by day and posts those ratings, together with the
 * stored feedback answers, to a feedback web service. onCreate takes the session list from App or
 * downloads it, and copies App's saved rate panels into the working rates list. initSessionGui
 * then builds a row with a rating bar for each session marked for feedback. Rating edits only
 * touch rates; saveData sends the whole feedback payload and, once the reply passes validation,
 * copies rates back into App's feedback and closes. A failed schedule download falls back to a
 * session.json file on storage, then to a retry dialog, while a broadcast receiver shows a
 * short-lived notification banner.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.StringManager;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses ActionBarSherlock's getSupportActionBar and getSupportMenuInflater in place of the platform
 * action bar and menu inflater.
 */
public class RatesActivity extends SherlockActivity{
	
	/**
	 * Shared by the schedule download and the feedback upload: created in onCreate or saveData,
	 * dismissed by whichever callback finishes, and shown again by the retry buttons.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Set by any rating edit; saveData still compares against App's feedback, so putting a rating
	 * back to its old value sends nothing.
	 */
	boolean changed = false;

	/**
	 * Sessions grouped as returned by SessionFactory.getSortSession, each inner list drawn as one
	 * day; null while the download is pending.
	 */
	private List<List<Session>> sessions;
	
	/**
	 * The panel that replaces the list when nothing can be rated; initNoData must look these views
	 * up before showNoData or hideNoData is called.
	 */
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	
    private void initNoData() {
    	noDataLL = (LinearLayout) findViewById(R.id.no_data_ll);
    	noDataImg = (View) findViewById(R.id.no_data_img);
    	noDataText = (TextView) findViewById(R.id.no_data_text);
    }

    /**
     * Shows the panel with the given text; the image is hidden when showImg is false, as both
     * callers here pass.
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
    	// Extra-large screens may take any orientation; all others are held in portrait.
    	if (Util.isIfXlarge()) {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    	}
    	else {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}
    	
		// The theme is chosen and applied before super.onCreate and setContentView, because
		// Android reads the theme when the views are inflated.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
 		super.onCreate(savedInstanceState);
 		setContentView(R.layout.feedback_rates);
 		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
 		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
 		getSupportActionBar().setTitle(StringManager.getString(this, "rate_panels_sessions"));
 		// Notification broadcasts on this action reach mHandleMessageReceiver while the activity
 		// lives; onDestroy unregisters it.
 		Util.registerMessageReceiver(this, mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));
 		ActionBarUtil.initActionBar(getSupportActionBar());
 		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
	
		
 		// With no cached session list, a progress dialog covers the download and
 		// WebServiceCallback2 builds the list later; otherwise the cached list is grouped at once.
 		if (App.getSessionList() == null) {
 			progressDialog = new ProgressDialog(this);
 			progressDialog.show();
 			progressDialog.setMessage(getString(R.string.getting_data));
 			loadData( );
 		}
 		else {
 			sessions = SessionFactory.getSortSession(App.getSessionList());
 		}
		// Feedback is restored from the saved state first, so the rate panels copied next come
		// from it when the activity is recreated.
		App.restoreFeedback(savedInstanceState);
 		// Each Rate is copied, so edits made through the rating bars stay in rates and leave App's
 		// feedback untouched until the server accepts them.
 		for (Rate r : App.getFeedback().getRatePanels()) {
			rates.add(new Rate(r.getId(), r.getRate()));
 		}
 		// initNoData has to run before initGui, whose initSessionGui calls showNoData or
 		// hideNoData.
 		initNoData();
 		initGui();
 		FlurryAgent.onPageView();
 	    FlurryAgent.logEvent("Rates view");
    }	
    
	/**
	 * Only App's feedback goes into the bundle; rates itself is not saved, so onCreate rebuilds it
	 * from App's feedback after recreation and unsent edits are dropped.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		App.saveFeedback(outState);
	}

    @Override
    protected void onStart() {
        super.onStart();
        
		// Paired with onEndSession in onStop so the analytics session follows the activity's
		// visible lifetime.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
		
    }

 	/**
 	 * Both set by initGui and reused by every rebuild in initSessionGui; questionsList stays null
 	 * until then, which WebServiceCallback2 checks.
 	 */
 	LayoutInflater inflater;
 	ViewGroup questionsList;
 	private void initGui() {

 		questionsList = (ViewGroup) findViewById(R.id.feedback_rates_list);
		inflater = LayoutInflater.from(this);
    	initSessionGui();
    }
	/**
	 * Rebuilds the whole list from sessions: a day header and divider per day group, then a row
	 * for each session marked for feedback. Rated rows are counted so the no-data panel appears
	 * when none qualify, even if day headers were added.
	 */
	private void initSessionGui() {
		// Clearing first lets this run again after a download or offline read without duplicating
		// rows.
		questionsList.removeAllViews();
		// sessions are still being downloaded
		if (sessions == null) {
			showNoData(getString(R.string.no_rates), false);
			return;
		}
		int i = 0;
		// Bar values come from a fresh copy of App's saved rate panels, not from the edits held in
		// rates.
		List<Rate> localRates = new ArrayList<Rate>();
		 for (Rate r : App.getFeedback().getRatePanels()) {
			localRates.add(new Rate(r.getId(), r.getRate()));
		 }
		for(List<Session> ls : sessions){
			// The header is labelled from the first session's start date using the pattern EEE, d
			// MMM in the default locale.
			View separator = inflater.inflate(R.layout.element_schedule_row_day, null);
			TextView tv = (TextView) separator.findViewById(R.id.element_schedule_row_day_title);
			DateFormat dateFormat = new SimpleDateFormat("EEE, d MMM");
			tv.setText(dateFormat.format(ls.get(0).getStartDate()));
			// The loop breaks after one pass, so each non-empty day adds its header and a
			// one-pixel divider exactly once.
			for(final Session session : ls){

				questionsList.addView(separator);
				
				LinearLayout lline = new LinearLayout(this);
				lline.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
				lline.setBackgroundColor(Color.LTGRAY);
				questionsList.addView(lline);
				break;
			}
			for(final Session session : ls){
				// Only sessions marked in feedback get a row; each is expected to have a Rate with
				// the same id in App's rate panels, since its value is read without a null check.
				if(session.isInFeedback()){
					View view = inflater.inflate(R.layout.feedback_rate_row, null);
					TextView text = (TextView) view.findViewById(R.id.feedback_rate_text);
					TextView text2 = (TextView) view.findViewById(R.id.feedback_rate_text2);
					RatingBar rating = (RatingBar) view.findViewById(R.id.feedback_rate_ratingbar);
						Rate rrate = null;
						// Matches by id; with duplicate ids the last match wins.
						for (Rate r : localRates) {
							if (session.getId() == r.getId()) {
								rrate = r;
							}
						}
						final Rate rate = rrate;
						text.setText(session.getTitle());
						text2.setText(session.getSubtitle());
						// The initial value is set before the listener is attached, so it does not
						// trigger onRatingChanged or set changed.
						rating.setRating(rate.getRate());
						// Every row's bar has the same id, so a restored view state would give each the
						// last row's rating: the bars keep none.
						rating.setSaveEnabled(false);
						rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

							@Override
							public void onRatingChanged(RatingBar ratingBar, float value,
									boolean fromUser) {
								// Looks up the working Rate in rates rather than the display copy,
								// so the comparison is against the latest edit for this session.
								Rate rrate = null;
								 for (Rate r : rates) {
									if (session.getId() == r.getId()) {
										rrate = r;
									}
								 }
								
								// The float value is truncated when stored: a half-star value of
								// 3.5 against a saved 3 sets changed but stores 3 again. Every
								// entry in rates with this session's id is updated.
								if (value != rrate.getRate()) {
									changed = true;
									for (int i = 0; i < rates.size(); i++) {
										if (rates.get(i).getId() == rate.getId()) {
											rates.get(i).setRate((int) value);
										}
									}
								}
							}
						});
						questionsList.addView(view);
						
							// A one-pixel light grey divider follows each rated row.
							LinearLayout line = new LinearLayout(this);
							line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
							line.setBackgroundColor(Color.LTGRAY);
							questionsList.addView(line);
							// Counts rated rows only; day headers do not affect the no-data
							// decision.
							i++;
					}
				}
			}
		if (i > 0) {
			hideNoData();
		}
		else {
			showNoData(getString(R.string.no_rates), false);
		}
	}

	/**
	 * Working copy of the rate panels edited by the rating bars and sent by saveData; initialised
	 * at construction, so it exists before onCreate fills it.
	 */
	private List<Rate> rates = new ArrayList<Rate>();;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the feedback menu, whose save item is handled in onOptionsItemSelected.
		getSupportMenuInflater().inflate(R.menu.feedback_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both home ids close the screen without saving; only the save item sends ratings. False
		// is returned in every case.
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

		return false;
	}
	
	/**
	 * Back closes the screen directly, discarding any unsent edits in rates.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Posts only when some rating really differs from App's feedback; otherwise, or when building
	 * the JSON fails, it just closes. A sent request is completed by WebServiceCallback.
	 */
	private void saveData() {
		if(changed){
			// Compares each working Rate with App's Rate of the same id. Example: a rating moved
			// from 3 to 4 and back to 3 leaves changed true but reallyChanged false, so nothing is
			// posted.
			boolean reallyChanged = false;
			for (Rate r : rates) {
				for (Rate rapp : App.getFeedback().getRatePanels()) {
					if (r.getId() == rapp.getId()) {
						if (r.getRate() != rapp.getRate()) {
							reallyChanged = true;
						}
					}
				}
			}
			if (reallyChanged) {
				progressDialog = new ProgressDialog(this);
				progressDialog.show();
				progressDialog.setMessage(getString(R.string.sending_answers));
				
				String url = NetworkUtils.FEEDBACK_SERVICE;
				JSONObject data = new JSONObject();
				try {
					
					// The timestamp is formatted in the device's default time zone.
					DateFormat dateFormat = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					data.put("date",
							dateFormat.format(Calendar.getInstance().getTime()));
					// All four question lists of the stored feedback go into one answers array,
					// closed answers converted to strings and open answers as stored, so the post
					// carries the whole feedback and not just the ratings.
					JSONArray answers = new JSONArray();
					for (QuestionClosed questionClosed : App.getFeedback()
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
						jQuestionOpen
								.put("question_id", questionOpen.getId());
						jQuestionOpen.put("question_answer",
								questionOpen.getAnswer());
						answers.put(jQuestionOpen);
					}

					for (QuestionClosed questionClosed : App.getFeedback()
							.getAdditionalClosedQuestions()) {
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
						jQuestionOpen
								.put("question_id", questionOpen.getId());
						jQuestionOpen.put("question_answer",
								questionOpen.getAnswer());
						answers.put(jQuestionOpen);
					}

					data.put("answers", answers);

					// Every entry in rates is sent, changed or not, with its session id and
					// integer rating.
					JSONArray ratepanels = new JSONArray();
					for (Rate rate : rates) {
						JSONObject jRate = new JSONObject();
						jRate.put("session_id",
								rate.getId());
						jRate.put("question_rate",
								rate.getRate());
						ratepanels.put(jRate);

					}
					data.put("rate_panels", ratepanels);

					// The progress dialog stays up until WebServiceCallback dismisses it.
					WebServiceClient.doPost(url, data,
							new WebServiceCallback(url));

				} catch (JSONException e) {
					// A payload that cannot be built closes the screen with nothing sent and App's
					// feedback unchanged.
					e.printStackTrace();
					finish();
				}
				
			}
			else{
				finish();
			}
		}
		else{
			finish();
		}
	}
	

	/**
	 * Handles the feedback post: a reply that JSonParser accepts commits rates into App's feedback
	 * and closes; anything else goes to onError, which offers a retry.
	 */
	private class WebServiceCallback implements
	WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;
		
		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			boolean isOk = parser.isValid(response);
			progressDialog.dismiss();
			// Only a valid reply updates App: its rate panel list is emptied and refilled with the
			// Rate objects held in rates.
			if (isOk) {
				App.getFeedback().getRatePanels().clear();
				App.getFeedback().getRatePanels().addAll(rates);
				finish();
			} else onError(new Exception("invalid reply"));
		}

		/**
		 * Shows an error dialog whose reload button rebuilds the same payload from rates and App's
		 * feedback and posts it again with a new callback.
		 */
		@Override
		public void onError(Exception exception) {
			 if (exception instanceof Exception) {

				progressDialog.dismiss();
				
				final WarningDialog dialog = new WarningDialog(RatesActivity.this, "Error", true, true);
				dialog.show();		
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {	

					@Override
					public void onClick(View v) {
							// The progress dialog dismissed in onError is shown again for the
							// retry.
							progressDialog.show();
							
							String url = NetworkUtils.FEEDBACK_SERVICE;
							JSONObject data = new JSONObject();
							try {
								
								DateFormat dateFormat = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm:ss");
								data.put("date",
										dateFormat.format(Calendar.getInstance().getTime()));
								JSONArray answers = new JSONArray();
								for (QuestionClosed questionClosed : App.getFeedback()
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
									jQuestionOpen
											.put("question_id", questionOpen.getId());
									jQuestionOpen.put("question_answer",
											questionOpen.getAnswer());
									answers.put(jQuestionOpen);
								}

								for (QuestionClosed questionClosed : App.getFeedback()
										.getAdditionalClosedQuestions()) {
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
									jQuestionOpen
											.put("question_id", questionOpen.getId());
									jQuestionOpen.put("question_answer",
											questionOpen.getAnswer());
									answers.put(jQuestionOpen);
								}

								data.put("answers", answers);

								JSONArray ratepanels = new JSONArray();
								for (Rate rate : rates) {
									JSONObject jRate = new JSONObject();
									jRate.put("session_id",
											rate.getId());
									jRate.put("question_rate",
											rate.getRate());
									ratepanels.put(jRate);

								}
								data.put("rate_panels", ratepanels);

								WebServiceClient.doPost(url, data,
										new WebServiceCallback(url));

							} catch (JSONException e) {
								e.printStackTrace();
							}
							// The error dialog closes once the retry is posted or has failed to
							// build.
							dialog.dismiss();
					}
				});
				
			}
		}
	}
	
	/**
	 * Starts the schedule download; loading stays true until WebServiceCallback2 settles, and the
	 * retry button checks it to avoid a second request.
	 */
	private void loadData( ) {
		int sessionVer = PreferencesUtil.getInt("SESSION_VERSION");
		if (sessionVer == -1) {
			sessionVer = 0;
		}

		int peopleVer = PreferencesUtil.getInt("PEOPLE_VERSION");
		if (peopleVer == -1) {
			peopleVer = 0;
		}
		
		String url = NetworkUtils.SCHEDULE_SERVICE;

		loading = true;
		WebServiceClient.doGet(url, new WebServiceCallback2(url));
	}

	/**
	 * True while a schedule request is outstanding; cleared in both WebServiceCallback2 outcomes.
	 */
	private boolean loading = false;

	/**
	 * Offline fallback: reads session.json from the content directory into memory in 1024-byte
	 * chunks and parses it into sessions. Returns true once the file exists and opens, whatever
	 * the parse yields.
	 */
	private boolean readOfflineState() {
		boolean success = false;
		String filename = SDCardUtil.getContentDir(App.getContext()) + "/session.json";
		File file = new File(filename);
		if (file.exists()) {

			try {
				FileInputStream fis = new FileInputStream(file);
				
	            ByteArrayOutputStream bos = new ByteArrayOutputStream();
	            byte[] buf = new byte[1024];
	            // A read error ends the loop silently, and the bytes read so far are parsed.
	            try {
	                for (int readNum; (readNum = fis.read(buf)) != -1;) {
	                    bos.write(buf, 0, readNum);
	                    System.out.println("read " + readNum + " bytes,");
	                }
	            } catch (IOException ex) {
	            }
	            byte[] bytes = bos.toByteArray();

				JSonParser parser = new JSonParser();
				sessions = SessionFactory.getSortSession(parser.getSessionList(bytes));
				success = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return success;
	}
	
	/**
	 * Handles the schedule download: a reply is parsed into sessions and the list redrawn; a
	 * failure tries the offline file and otherwise offers a retry.
	 */
	private class WebServiceCallback2 implements
			WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;
		
		public WebServiceCallback2(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
				JSonParser parser = new JSonParser();
				// Parsing happens in the callback itself; only the UI work below is posted with
				// runOnUiThread, so it runs on the main thread whichever thread delivers the
				// reply.
				sessions = SessionFactory.getSortSession(parser.getSessionList(response));
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						loading = false;
						progressDialog.dismiss();
						// questionsList is null until initGui has run, so a reply arriving before
						// then only stores sessions, and onCreate's initGui draws them.
						if (questionsList != null) {
							initSessionGui();
						}
					}
				});
		}

		@Override
		public void onError(Exception exception) {
			// Clears loading and dismisses progress before trying the offline file; a readable
			// file redraws the list at once with no dialog.
			loading = false;
			progressDialog.dismiss();
			if (!readOfflineState()) {
			if (exception instanceof Exception) {
					
				progressDialog.dismiss();
				
				final WarningDialog dialog = new WarningDialog(RatesActivity.this, "Error", true, true);
				dialog.show();		
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {	

					@Override
					public void onClick(View v) {
						// Repeated taps start at most one request while one is outstanding.
						if (!loading) {
							loading = true;
							progressDialog.show();
						
						int sessionVer = 0;
						int peopleVer = 0;
						
						// The retry sends version 0 for both sessions and people as query
						// parameters, unlike the plain URL used by loadData.
						String url = NetworkUtils.SCHEDULE_SERVICE + "?list_version_session=" + sessionVer + "&list_version_people=" + peopleVer;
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
	 * Any exception from unregistering, such as the IllegalArgumentException Android raises for a
	 * receiver that is not registered, is ignored.
	 */
	@Override
	protected void onDestroy() {
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {

		}

		super.onDestroy();
	}

	
	/**
	 * Turns notification broadcasts into a banner on this screen. Types 1, 3, 4 and 5 or 6 each
	 * set the banner text and the activity a click opens; other types are ignored. Each shown
	 * banner animates in and is hidden after 5000 ms by a NotificationHandler.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		
        @Override
        public void onReceive(final Context context, Intent intent) {
        	// The type extra picks the banner's text and click target.
        	int type = intent.getExtras().getInt("type");
        	
        	if (type == 1) {
                String newMessage = intent.getExtras().getString("message");
                final int personId = intent.getExtras().getInt("id");
                final String personName = intent.getExtras().getString("name");
                final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
                String msgBody = intent.getExtras().getString("body");

                LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                
                notificationBtn.setOnClickListener(new View.OnClickListener() {

    				@Override
    				public void onClick(View arg0) {
    					// Extra-large screens route the click through MainActivity with the person
    					// id and type 1; others open PrivateConversationActivity with the sender's
    					// id, name and image timestamp and hide the banner.
    					if(Util.isIfXlarge()){
    						Intent intent = new Intent(context, MainActivity.class);
    						intent.putExtra("id_notification", personId);
    						intent.putExtra("type_notification", 1);
    						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    						startActivity(intent);
    					}
    					else{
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
            	final Animation animation = AnimationUtils.loadAnimation(
    					context, R.anim.notification);
            	notificationBtn.startAnimation(animation);
        		
        		// The hide is posted 5000 ms later; each broadcast schedules its own, and it hides
        		// the shared banner view whenever it fires.
        		new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(),
        				5000);
            }
        	else if (type == 3) {
                final String newMessage = intent.getExtras().getString("message");
                LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);  
                notificationBtn.setOnClickListener(new View.OnClickListener() {

    				@Override
    				public void onClick(View arg0) {
    					// Opens NewsActivity and hides the banner at once rather than waiting for
    					// the timer.
    					Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
    				}
    			});
            	
            	notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
            	notifBody.setText(newMessage);
            	notificationBtn.setVisibility(View.VISIBLE);

            	final Animation animation = AnimationUtils.loadAnimation(
    					context, R.anim.notification);
            	notificationBtn.startAnimation(animation);
        		new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(),
        				5000);
            }
        	else if (type == 4) {
                final String newMessage = intent.getExtras().getString("message");
                LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll); 
                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                
                notificationBtn.setOnClickListener(new View.OnClickListener() {

    				@Override
    				public void onClick(View arg0) {
    					Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
						// The appointment id is read from the broadcast's invId extra when the
						// banner is clicked, not when it arrives.
						intentAppointment.putExtra("appointment_id",intent.getExtras().getInt("invId"));
						intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentAppointment);
    				}
    			});
            	
            	notifTitle.setText(context.getResources().getString(R.string.appointment));
            	notifBody.setText(newMessage);
            	notificationBtn.setVisibility(View.VISIBLE);

            	final Animation animation = AnimationUtils.loadAnimation(
    					context, R.anim.notification);
            	notificationBtn.startAnimation(animation);
        		new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(),
        				5000);
            }
        	else if (type == 5 || type == 6) {
                final String newMessage = intent.getExtras().getString("message");
                LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll); 
                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

                notificationBtn.setOnClickListener(new View.OnClickListener() {

    				@Override
    				public void onClick(View arg0) {
    					// Opens the calendar pager titled with the appointment string; the banner
    					// is left for the timer to hide.
    					Intent notificationIntent = new Intent(context, CalendarViewPagerActivity.class);
						notificationIntent.putExtra("title", context.getString(R.string.appointment));
						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(notificationIntent);
    				}
    			});
            	
            	notifTitle.setText(context.getResources().getString(R.string.appointment));
            	notifBody.setText(newMessage);
            	notificationBtn.setVisibility(View.VISIBLE);

            	final Animation animation = AnimationUtils.loadAnimation(
    					context, R.anim.notification);
            	notificationBtn.startAnimation(animation);
        		new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(),
        				5000);
            }
        }
    };
    
    /**
     * Hides the given view when any message arrives; built with Handler's no-argument constructor,
     * it runs on the looper of the thread that creates it.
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
}
