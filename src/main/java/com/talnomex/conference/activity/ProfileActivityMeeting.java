/*
 * Shows one person's profile. onCreate picks the person from the intent "ID" extra, either the
 * static attendee or an entry in App's person map, and builds the views only when one is found.
 * Tag buttons are first placed in a single measuring row. onWindowFocusChanged later reads the
 * laid-out widths and wraps them into rows. Buttons lead to email, dialer, contacts, calendar,
 * private conversation and the person's sessions. A broadcast receiver registered in onCreate and
 * unregistered in onDestroy shows a banner for incoming messages or news, which
 * NotificationHandler hides after five seconds.
 */
package com.talnomex.conference.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.widget.IcsAdapterView.OnItemSelectedListener;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.slidingmenu.lib.SlidingMenu;
import com.talnomex.conference.App;
import com.talnomex.conference.fragment.MeetingFragment;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.Session;
import com.talnomex.marketingmix.R;

import java.util.ArrayList;
import java.util.List;

public class ProfileActivityMeeting extends SherlockActivity {

	/**
	 * Stays null when the "ID" extra is missing or the ID has no map entry; initGui and everything
	 * after it are then skipped.
	 */
	private Person person;
	private TextView nick, desc, position,age, company, addContactBtn,
			addMeetingBtn, privateMsgBtn, phoneTxt, emailTxt;
	private ImageView avatarImgBtn;
	private LinearLayout emailBtn, phoneBtn, msgContactBtns, llTags;
	/**
	 * userImageTimestamp comes from the "timestamp" extra (0 when absent) and is passed with each
	 * avatar URL to ImageManager.
	 */
	private int userId, userImageTimestamp;
	private TextView skillHeader;
	private Bitmap placeholder;
	private LinearLayout sessionsLayout;
	/**
	 * Reset to false in onCreate and set to true by initTags, so onWindowFocusChanged lays out the
	 * tags once per creation.
	 */
	private boolean tagsisset = true;

	private boolean isArtist = false;

	protected ListFragment mFrag;

	/**
	 * When true, the private message button finishes this screen instead of starting a new
	 * PrivateConversationActivity.
	 */
	private boolean closeActivity = false;
	
	/**
	 * Filled by initTestTags in tag order; initTags moves these same buttons from the measuring
	 * row into the wrapped rows.
	 */
	ArrayList<Button> tagsList = new ArrayList<Button>();
	Button btnTestSize;
	/**
	 * maxSize is the width of llTags and sumSize that of the measuring row, both read after
	 * layout; while either is 0, initTags builds no rows.
	 */
	int maxSize = 0, sumSize = 0;
	LinearLayout llRowTest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Clearing MeetingFragment.tagClick here means a value seen after this screen closes can
		// only come from a tag tapped on it.
		tagsisset = false;
		MeetingFragment.tagClick = "";
		
		if (Util.isIfXlarge())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); // full
																					// rotation
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // no
																				// upside
																				// down
		// Theme
		ActionBarUtil.setTheme();
		// The theme has to be set before super.onCreate and setContentView, or the inflated views
		// would not use it.
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);

		// -1 is the default for a missing extra and leaves person null.
		userId = getIntent().getIntExtra("ID", -1);
		closeActivity = getIntent().getBooleanExtra("close_activity", false);
		userImageTimestamp = getIntent().getIntExtra("timestamp", 0);
		if (userId != -1) {
			// -5 selects the static attendee instead of a map lookup; its own image timestamp is
			// used when the intent supplied none.
			if (userId == -5) { // Attendee
				person = attendee;
				if (userImageTimestamp == 0 && person != null)
					userImageTimestamp = person.getImageTimestamp();
			} else {
				person = App.getPersonMap().get(userId);
				if (Customization.getEVENT_TYPE() == 2)
					isArtist = true;
			}
		}
		LogUtil.logE("ID: " + userId);

		setContentView(R.layout.user_profile_meeting);
		// Show the Up button in the action bar.
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.profile_title);

		if (isArtist)
			getSupportActionBar().setTitle(R.string.artist_title);

		ActionBarUtil.initActionBar(getSupportActionBar());

		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);

		// Delivers DISPLAY_MESSAGE broadcasts to mHandleMessageReceiver, which needs the
		// notification views from this layout, so it is registered after setContentView.
		Util.registerMessageReceiver(this, mHandleMessageReceiver, new IntentFilter(
				"com.talnomex.conference.DISPLAY_MESSAGE"));

		// Decoded once and reused as the avatar placeholder, both plain and rounded.
		placeholder = BitmapFactory.decodeResource(getResources(),
				R.drawable.empty_placeholder);

		// initGui and initProfileGui dereference person throughout, so a null person leaves the
		// layout unfilled and llTags null.
		if (person != null)
			initGui();

		// Builds a translucent overlay from the action bar colour: strip '#', keep the last six
		// hex digits so any alpha is dropped, then prefix a fixed alpha. Example: "#FF123456"
		// becomes "FF123456", then "123456", then "#3E123456", an #AARRGGBB string that
		// Color.parseColor accepts.
		String colorAlpha = Customization.getActionbarBackground();
		colorAlpha = colorAlpha.replaceAll("#", "");
		if (colorAlpha.length() > 6)
			colorAlpha = colorAlpha.substring(colorAlpha.length() - 6);
		colorAlpha = "#3E" + colorAlpha;
		findViewById(R.id.user_profile_alpha_color).setBackgroundColor(
				Color.parseColor(colorAlpha));

		// Flurry analytics
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Profile view");

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop so each visible period is one Flurry session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both the platform and the sliding-menu home ids close the screen; the method returns
		// false in every case.
		switch (item.getItemId()) {
		case android.R.id.home:
			// Respond to the action bar's Up/Home button
			finish();
			break;
		case com.slidingmenu.lib.R.id.abs__home:
			// Respond to the action bar's Up/Home button
			finish();
			break;
		}
		return false;
	}

	/**
	 * Must run after setContentView, since every field here comes from findViewById. initTestTags
	 * runs before initProfileGui, and three labels take the action bar colour.
	 */
	private void initGui() {
		nick = (TextView) findViewById(R.id.user_profile_nick_text);
		desc = (TextView) findViewById(R.id.user_profile_desc_text);
		position = (TextView) findViewById(R.id.user_profile_position_text);
		age = (TextView) findViewById(R.id.user_profile_age);
		company = (TextView) findViewById(R.id.user_profile_company_text);
		emailBtn = (LinearLayout) findViewById(R.id.user_profile_email_btn);
		phoneBtn = (LinearLayout) findViewById(R.id.user_profile_phone_btn);

		emailTxt = (TextView) findViewById(R.id.user_profile_email_txt);
		phoneTxt = (TextView) findViewById(R.id.user_profile_phone_txt);
		
		TextView txtTempEmail = (TextView) findViewById(R.id.user_profile_email_txt_color);
		// Color.parseColor throws IllegalArgumentException if the customization colour string is
		// malformed.
		txtTempEmail.setTextColor(Color.parseColor(Customization.getActionbarBackground()));
		TextView txtTempPhone = (TextView) findViewById(R.id.user_profile_phone_txt_color);
		txtTempPhone.setTextColor(Color.parseColor(Customization.getActionbarBackground()));
		TextView txtTempHeaderSkills = (TextView) findViewById(R.id.user_profile_header_skills);
		txtTempHeaderSkills.setTextColor(Color.parseColor(Customization.getActionbarBackground()));

		addContactBtn = (TextView) findViewById(R.id.user_profile_add_contact_btn);
		addMeetingBtn = (TextView) findViewById(R.id.user_profile_add_meeting_btn);
		privateMsgBtn = (TextView) findViewById(R.id.user_profile_private_msg_btn);
		msgContactBtns = (LinearLayout) findViewById(R.id.profile_msg_contact_btns);

		avatarImgBtn = (ImageView) findViewById(R.id.user_profile_avatar_img_btn);
		llTags = (LinearLayout) findViewById(R.id.user_profile_ll_tags);
		
		// Tag buttons go into this row first so they get real widths once the window is laid out;
		// initTags then reads those widths.
		llRowTest = (LinearLayout) findViewById(R.id.user_profile_ll_tags_row);
		
		

		skillHeader = (TextView) findViewById(R.id.user_profile_header_skills);
		sessionsLayout = (LinearLayout) findViewById(R.id.lv_sessions);

		initTestTags();

		// Private message
		System.err
				.println("person isprivatemsgpublic: " + person.isPrivateMsgPublic());
		// Visibility follows the person's setting here, but the speaker check in initProfileGui
		// can hide the button again afterwards.
		if (!person.isPrivateMsgPublic())
			privateMsgBtn.setVisibility(View.GONE);
		else
			privateMsgBtn.setVisibility(View.VISIBLE);

		initProfileGui();
	}

	private OnItemSelectedListener itemSelectedListener;

	public SlidingMenu sm;

	private Fragment mContent;

	/**
	 * Creates one outlined, rounded button per tag (32dp high, 5dp margins) in the single
	 * measuring row. The skills header becomes visible only when at least one tag exists. Tapping
	 * a tag stores its text in MeetingFragment.tagClick and finishes, leaving the value for the
	 * screen underneath.
	 */
	private void initTestTags() {

		for (String tag : person.getTags()) {

			skillHeader.setVisibility(View.VISIBLE);
			final Button btn = new Button(this);

			btn.setText(tag);
			btn.setTextSize(14.0f);
			GradientDrawable drawable = new GradientDrawable();
			drawable.setCornerRadius(Calculation.convertDpToPixel(6.0f, this));
			drawable.setStroke(
                    (int) Calculation.convertDpToPixel(1.0f, this), Color.parseColor("#d3d3d3"));
			btn.setTextColor(App.getContext().getResources()
					.getColor(R.color.black));
			int pad = (int) Calculation.convertDpToPixel(4.0f, this);
			btn.setPadding(pad, pad, pad, pad);
			btn.setBackground(drawable);

			btn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    
                    MeetingFragment.tagClick = btn.getText().toString();
                    finish();
                }
            });

			tagsList.add(btn);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
			        (int) Calculation.convertDpToPixel(32.0f, this));
			int margin = (int) Calculation.convertDpToPixel(5.0f, this);
	        lp.setMargins(margin, margin, margin, margin);
			llRowTest.addView(btn,lp);
		}

	}

	/**
	 * Wraps tags greedily into horizontal rows no wider than maxSize, counting 2×10dp of margin
	 * per button. Example: if 10dp is 20px the margin is 40; with maxSize 600 and widths 200, 250,
	 * 180, sizes run 240 and 530, then 180+40+530=750 does not fit, so the first row is attached
	 * and a new one starts at 220.
	 */
	private void initTags() {
		int margin = (int) (Calculation.convertDpToPixel(10.0f, getApplication()) * 2);
		if (maxSize > 0 && sumSize > 0) {
			// A view can have only one parent, so the buttons must be detached from the measuring
			// row before addView puts them in new rows, or addView throws IllegalStateException.
			llRowTest.removeAllViews();
			llTags.removeAllViews();
			
	        int size = 0;
	        LinearLayout ll = new LinearLayout(this);
	        ll.setOrientation(LinearLayout.HORIZONTAL);
	        boolean isAdded = false;
	        for(Button b : tagsList) {
	            // The test is strictly less than, so a button that would end exactly at maxSize
	            // starts a new row.
	            if(b.getWidth() + margin + size < maxSize) {
	                ll.addView(b);
	                size += b.getWidth() + margin;
	                isAdded = false;
	            } else {
	                llTags.addView(ll);
	                size = 0;
	                ll = new LinearLayout(this);
	                ll.setOrientation(LinearLayout.HORIZONTAL);
	                ll.addView(b);
	                size += b.getWidth() + margin;
	                isAdded = false;
	            }
	        }
	        
	        // isAdded is false here, so the last row, which the loop never attaches, is always
	        // added.
	        if (!isAdded)
	        {
	        	llTags.addView(ll);
	        }

		}
		tagsisset = true;
	}

	/**
	 * By the time the window first changes focus, layout has run and getWidth returns measured
	 * values. The llTags null check covers the case where person was null and initGui never ran.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (!tagsisset && llTags != null) {
			maxSize = llTags.getWidth();
			sumSize = llRowTest.getWidth();
			initTags();
		}
	}

	/**
	 * Fills the text views and wires every button. Age is set only when positive; position and
	 * company are parsed as HTML, and each is hidden when empty.
	 */
	private void initProfileGui() {
		nick.setText(person.getFirstName() + " " + person.getLastName());

		desc.setText(person.getDesc());

		if (person.getPosition().length() > 0) {
			System.err.println("asd position show");
			this.position.setText(Html.fromHtml(person.getPosition()));
		} else {
			position.setVisibility(View.GONE);
			System.err.println("asd position hide");
		}
		
		if(person.getAge() > 0) {
			this.age.setText(String.valueOf(person.getAge()) + " "
					+ getString(R.string.age_postfix));
		}
		
		
		if (person.getCompany().length() > 0) {
			System.err.println("asd company show");
			this.company.setText(Html.fromHtml(person.getCompany()));
		} else {
			System.err.println("asd company hide");
			company.setVisibility(View.GONE);
		}

		// Email is shown only when non-empty and public. ACTION_SEND takes the address as a String
		// array in EXTRA_EMAIL. Failures such as no matching app are logged, not thrown.
		if (person.getEmail().length() > 0 && person.isEmailPublic()) {
			this.emailTxt.setText(person.getEmail());
			emailBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {

					try {
						Intent emailIntent = new Intent(
								android.content.Intent.ACTION_SEND);
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
								new String[] { person.getEmail() });
						emailIntent.setType("text/plain");
						startActivity(emailIntent);
					} catch (Exception e) {
						Log.e("com.talnomex.conference", "Error", e);
					}
				}
			});
		} else {
			emailBtn.setVisibility(View.GONE);
		}

		if (person.getPhone().length() > 0) {

			// When the email cell is hidden, the phone cell gets the selector_btn_cell_both
			// background because it stands alone.
			if (person.getEmail().length() == 0 || !person.isEmailPublic())
				phoneBtn.setBackgroundResource(R.drawable.selector_btn_cell_both);

			this.phoneTxt.setText(person.getPhone());
			phoneBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					try {
						String phoneAdjusted = "";
						// Keeps digits only, dropping '+', spaces and punctuation. Example: "+12
						// (34) 5-6" becomes "123456" and dials "tel:123456".
						for (int i = 0; i < person.getPhone().length(); i++) {
							if (Character.isDigit(person.getPhone().charAt(i)))
								phoneAdjusted += person.getPhone().charAt(i);
						}

						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:" + phoneAdjusted.trim()));
						startActivity(intent);
					} catch (Exception e) {
						Log.e("com.talnomex.conference", "Error", e);
					}
				}
			});
		} else {
			phoneBtn.setVisibility(View.GONE);
		}

		// Prefills a new contact. The phone is reduced to digits as in the dial button, and
		// company and job title are converted from HTML to styled text.
		addContactBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String phoneAdjusted = "";
				for (int i = 0; i < person.getPhone().length(); i++) {
					if (Character.isDigit(person.getPhone().charAt(i)))
						phoneAdjusted += person.getPhone().charAt(i);
				}
				Intent addContactIntent = new Intent(
						android.content.Intent.ACTION_INSERT,
						ContactsContract.Contacts.CONTENT_URI);
				addContactIntent.putExtra(
						android.provider.ContactsContract.Intents.Insert.NAME,
						person.getFirstName() + " " + person.getLastName());
				addContactIntent.putExtra(
						android.provider.ContactsContract.Intents.Insert.EMAIL,
						person.getEmail());
				addContactIntent.putExtra(
						android.provider.ContactsContract.Intents.Insert.PHONE,
						phoneAdjusted);
				addContactIntent.putExtra(
						android.provider.ContactsContract.Intents.Insert.COMPANY,
						Html.fromHtml(person.getCompany()));
				addContactIntent.putExtra(
						android.provider.ContactsContract.Intents.Insert.JOB_TITLE,
						Html.fromHtml(person.getPosition()));
				startActivity(addContactIntent);
			}
		});

		// Opens the calendar pager with this person's id and full name so a meeting can be set up
		// with them.
		addMeetingBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ProfileActivityMeeting.this,
						CalendarViewPagerActivity.class);
				intent.putExtra("user_id", person.getId());
				intent.putExtra("user_name", person.getFirstName() + " "
						+ person.getLastName());
				startActivity(intent);
			}
		});

		// hide message and contact btns for speakers
		if (person.getType() == Person.PersonTypeSpeaker
				|| person.getType() == Person.PersonTypeSpeakerFeatured) {
			// This runs after the email, phone and message visibility were decided, so for
			// speakers it hides all contact actions whatever those settings were.
			addContactBtn.setVisibility(View.GONE);
			msgContactBtns.setVisibility(View.GONE);
			phoneBtn.setVisibility(View.GONE);
			emailBtn.setVisibility(View.GONE);
			privateMsgBtn.setVisibility(View.GONE);
		}

		// The artist avatar URL carries the view's measured size, so the request waits for a
		// global layout. The listener removes itself after the first pass so only one image
		// request is made. Example: a 300×300 view for id 42 requests STATIC_USER +
		// "42/300x300.jpg".
		if (isArtist) {
			avatarImgBtn.setImageBitmap(ImageUtil
					.getRoundedSquareBitmap(placeholder));
			avatarImgBtn.getViewTreeObserver().addOnGlobalLayoutListener(
					new OnGlobalLayoutListener() {

						@Override
						public void onGlobalLayout() {
							String url = Customization.STATIC_USER + person.getId()
									+ "/" + avatarImgBtn.getWidth() + "x"
									+ avatarImgBtn.getHeight() + ".jpg";

							ImageManager.getInstance().getImage(
									avatarImgBtn, url,
									userImageTimestamp, // timestamp
									ImageUtil.getRoundedSquareBitmap(placeholder),true);

							avatarImgBtn.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						}
					});
		} else {

			// Other people use a fixed 75dp square; at a density of 2 this is 150, giving
			// ".../150x150.jpg".
			int width = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 75, getResources()
							.getDisplayMetrics());
			String url = Customization.STATIC_USER + person.getId() + "/" + width
					+ "x" + width + ".jpg";
			ImageManager.getInstance().getImage(
					avatarImgBtn, url,
					userImageTimestamp, // timestamp
					placeholder,true);
		}

		// private message open activity
		privateMsgBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (closeActivity)
					finish();
				else {
					Intent intent = new Intent(ProfileActivityMeeting.this,
							PrivateConversationActivity.class);
					intent.putExtra("id", person.getId());
					intent.putExtra("name", person.getFirstName() + " "
							+ person.getLastName());
					intent.putExtra("image_timestamp",
							person.getImageTimestamp());
					startActivity(intent);
				}
			}
		});

		// speaker sessions
		final List<Session> sessions = new ArrayList<Session>();
		// Scans every session in App and keeps those whose speaker id list contains this person's
		// id.
		for (Session session : App.getSessionList()) {
			if (session.getSpeakersIds().contains(person.getId())) {
				sessions.add(session);
			}
		}

		// The sessions section stays hidden when the person speaks in none.
		if (sessions.isEmpty())
			sessionsLayout.setVisibility(View.GONE);
		else {
			LayoutInflater mInflater = LayoutInflater.from(this);
			for (final Session session : sessions) {
				View view = mInflater.inflate(
						R.layout.element_speaker_session, null);
				TextView tvSessionTitle = (TextView) view
						.findViewById(R.id.tv_session_title);
				TextView tvSessionSubtitle = (TextView) view
						.findViewById(R.id.tv_session_subtitle);
				tvSessionTitle.setText(session.getTitle());
				tvSessionSubtitle.setText(session.getSubtitle());
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								ProfileActivityMeeting.this, SessionActivity.class);
						intent.putExtra("ID", session.getId());
						startActivity(intent);
						// Finishing after starting SessionActivity keeps this profile off the back
						// stack.
						finish();
					}
				});
				sessionsLayout.addView(view);
			}
		}
	}

	/**
	 * Handles type 1 (private message) and type 3 (news); other types do nothing. Both show the
	 * in-screen banner with an animation and schedule it to hide 5000 ms later. getExtras() is
	 * assumed non-null.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			int type = intent.getExtras().getInt("type");
			// 1 - private message
			if (type == 1) {
				String newMessage = intent.getExtras().getString("message");

				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt(
						"image_timestamp");
				final String msgBody = intent.getExtras().getString("body");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// On extra-large screens the tap returns to MainActivity with CLEAR_TOP
						// and passes the sender id and type. Elsewhere it hides the banner and
						// opens the conversation directly.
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

				// A new handler is created per broadcast, and its delayed message only hides the
				// banner view.
				new NotificationHandler(notificationBtn).sendMessageDelayed(
						new Message(), 5000);

			// 3 - news
			} else if (type == 3) {
				String newMessage = intent.getExtras().getString("message");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// News taps open NewsActivity and hide the banner first so it is gone when
						// the user returns.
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
						new Message(), 5000);

			}
		}
	};

	/**
	 * Any message it receives hides the wrapped view. Handler's no-argument constructor binds to
	 * the creating thread's looper, which is the main thread here.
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
	 * unregisterReceiver throws IllegalArgumentException for a receiver this context does not
	 * hold; swallowing it lets super.onDestroy always run.
	 */
	@Override
	protected void onDestroy() {
		// Unregister receiver
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}

		super.onDestroy();
	}
	
	/**
	 * Read in onCreate only when the ID extra is -5, so the caller must set it before starting
	 * this activity.
	 */
	public static Person attendee;

}
