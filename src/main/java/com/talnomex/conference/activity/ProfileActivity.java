/*
 * Shows one conference participant's profile and lets the user email, call, add as a contact,
 * message or book a meeting with them. onCreate resolves the Person either from the static
 * attendee field (ID -5) or from the app's person map, picks a regular or artist layout, and fills
 * the views through initGui and initProfileGui only when a person was found. Tag buttons are first
 * put in a single row so they get measured; on the first window focus, initTags rewraps them into
 * rows that fit. A broadcast receiver, registered in onCreate and unregistered in onDestroy, shows
 * a temporary in-screen notification banner.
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
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.slidingmenu.lib.SlidingMenu;
import com.talnomex.conference.App;
import com.talnomex.conference.fragment.MeetingFragment;
import com.talnomex.conference.model.Person;
import com.talnomex.marketingmix.R;

import java.util.ArrayList;
import java.util.Locale;

public class ProfileActivity extends SherlockActivity {
	private int userId;
	private int userImageTimestamp;
	private Person person;
	private TextView nick;
	private TextView desc;
	private TextView position;
	private TextView age;
	private TextView company;
	private LinearLayout emailBtn;
	private LinearLayout phoneBtn;
	private LinearLayout meetingBtn;
	private TextView emailTxt;
	private TextView phoneTxt;
	private TextView addContactBtn;
	private TextView privateMsgBtn;
	private LinearLayout msgContactBtns;
	private Bitmap placeholder;
	/**
	 * Static handoff for a person who is not looked up by ID; it is read only when the intent's ID
	 * extra is -5, so a caller must set it before starting this activity.
	 */
	public static Person attendee;
	/**
	 * onCreate sets this to false before any layout; initTags sets it to true, which makes the
	 * focus-driven tag wrapping run at most once.
	 */
	private boolean tagsisset = true;
	/**
	 * Set only for IDs other than -1 and -5 when the event type is 2, even if the map lookup
	 * returns null; it selects the artist layout, title and avatar handling.
	 */
	private boolean isArtist = false;
	private ImageView avatarImgBtn;
	private LinearLayout llTags;
	private TextView skillHeader;
	private IcsAdapterView.OnItemSelectedListener itemSelectedListener;
	private Fragment mContent;
	protected ListFragment mFrag;
	public SlidingMenu sm;
	LinearLayout llRowTest;
	Button btnTestSize;
	/**
	 * The locale is captured when the activity object is constructed, and its language code fills
	 * the lang parameter of the profile URL.
	 */
	Locale l = App.getContext().getResources().getConfiguration().locale;
	String lang = l.getLanguage();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		tagsisset = false;
		// Clears any tag chosen on an earlier visit; only a tag tap in this screen sets it again,
		// just before finishing.
		MeetingFragment.tagClick = "";
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		// The theme is applied before super.onCreate and setContentView so the inflated layout and
		// action bar pick it up.
		super.onCreate(savedInstanceState);
		// A missing ID yields -1, which leaves person null; initGui is then skipped and the layout
		// stays unfilled, while the receiver, overlay colour and analytics still run.
		userId = getIntent().getIntExtra("ID", -1);
		userImageTimestamp = getIntent().getIntExtra("timestamp", 0);
		if (userId != -1) {
			if (userId == -5) {
				person = attendee;
				if (person != null)
					userImageTimestamp = person.getImageTimestamp();
			} else {
				person = App.getPersonMap().get(userId);
				if (Customization.getEVENT_TYPE() == 2) {
					isArtist = true;
				}
			}
		}
		if (isArtist == false) {
			this.setContentView(R.layout.user_profile);
		} else {
			this.setContentView(R.layout.user_profile_artist);
		}
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getSupportActionBar().setTitle(R.string.profile_title);
		if (isArtist == true)
			getSupportActionBar().setTitle(R.string.artist_title);
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
		// Registering receiver
		Util.registerMessageReceiver(this,
				mHandleMessageReceiver,
				new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));

		placeholder = BitmapFactory.decodeResource(getResources(),
				R.drawable.empty_placeholder);

		if (person != null)
			initGui();
		// Builds a translucent version of the action bar colour: for "#FF336699" the '#' is
		// stripped, only the last six digits "336699" are kept, and the result is "#3E336699", an
		// AARRGGBB value with alpha 0x3E.
		String colorAlpha = Customization.getActionbarBackground();
		colorAlpha = colorAlpha.replaceAll("#", "");
		if (colorAlpha.length() > 6) {
			colorAlpha = colorAlpha.substring(colorAlpha.length() - 6);
		}
		colorAlpha = "#" + "3E" + colorAlpha;
		findViewById(R.id.user_profile_alpha_color).setBackgroundColor(Color.parseColor(colorAlpha));

		// Counts a page view and a named event in Flurry each time the profile is created.
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Profile view");
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Starts the Flurry session that onStop ends, so every visible period of this screen is
		// one session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both the platform home ID and the library's home ID close the screen, so the up button
		// works with either action bar implementation.
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break; 
		case com.slidingmenu.lib.R.id.abs__home:
			this.finish();
			break;
		}
		return false;
	}

	/**
	 * Requires person to be non-null. It binds the views, colours three labels with the action bar
	 * colour, lays out the tag buttons and then fills the profile data.
	 */
	private void initGui() {
		nick = (TextView) findViewById(R.id.user_profile_nick_text);
		desc = (TextView) findViewById(R.id.user_profile_desc_text);
		position = (TextView) findViewById(R.id.user_profile_position_text);
		age = (TextView) findViewById(R.id.user_profile_age);
		company = (TextView) findViewById(R.id.user_profile_company_text);
		emailBtn = (LinearLayout) findViewById(R.id.user_profile_email_btn);
		phoneBtn = (LinearLayout) findViewById(R.id.user_profile_phone_btn);
		meetingBtn = (LinearLayout) findViewById(R.id.user_profile_set_meeting);
		emailTxt = (TextView) findViewById(R.id.user_profile_email_txt);
		phoneTxt = (TextView) findViewById(R.id.user_profile_phone_txt);
		((TextView) findViewById(R.id.user_profile_email_txt_color)).setTextColor(Color.parseColor(Customization.getActionbarBackground()));
		((TextView) findViewById(R.id.user_profile_phone_txt_color)).setTextColor(Color.parseColor(Customization.getActionbarBackground()));
		((TextView) findViewById(R.id.user_profile_header_skills)).setTextColor(Color.parseColor(Customization.getActionbarBackground()));
		addContactBtn = (TextView) findViewById(R.id.user_profile_add_contact_btn);
		privateMsgBtn = (TextView) findViewById(R.id.user_profile_private_msg_btn);
		msgContactBtns = (LinearLayout) findViewById(R.id.profile_msg_contact_btns);
		avatarImgBtn = (ImageView) findViewById(R.id.user_profile_avatar_img_btn);
		llTags = (LinearLayout) findViewById(R.id.user_profile_ll_tags);
		llRowTest = (LinearLayout) findViewById(R.id.user_profile_ll_tags_row);
		skillHeader = (TextView) findViewById(R.id.user_profile_header_skills);
		// the user token is masked so it never reaches the log
		String url = "https://www.conference-app.example/calendar/#/otherCalendar/"
				+ "/?uid=" + person.getId() + "&eventToken="
				+ Customization.getEventToken() + "&userToken="
				+ "***" + "&clientID="
				+ Customization.CLIENT_ID + "&lang=" + lang;
		// The assembled calendar URL is only written to the debug log; nothing in this activity
		// opens it.
		Log.d("PROFILE_URL", url);

		// Must run after llRowTest and skillHeader are bound, because it adds one button per tag
		// to that row.
		initTestTags();

		System.err.println("person isprivatemsgpublic: "
				+ person.isPrivateMsgPublic());
		// The private message button follows the person's flag here, though initProfileGui hides
		// it again for speakers.
		if (person.isPrivateMsgPublic() == false) {
			privateMsgBtn.setVisibility(View.GONE);
		} else {
			privateMsgBtn.setVisibility(View.VISIBLE);
		}

		initProfileGui();
	}


	/**
	 * maxSize holds the width of llTags and sumSize the width of llRowTest, both read in
	 * onWindowFocusChanged; tagsList keeps the tag buttons in tag order for rewrapping.
	 */
	int maxSize = 0;
	int sumSize = 0;
	ArrayList<Button> tagsList = new ArrayList<Button>();

	/**
	 * Creates one styled button per tag (6dp corners, 1dp grey stroke, 4dp padding, 32dp tall, 5dp
	 * margins) and puts them all in the single test row so each gets a real width. The skills
	 * header becomes visible only when at least one tag exists.
	 */
	private void initTestTags() {

		for (String tag : person.getTags()) {
			skillHeader.setVisibility(View.VISIBLE);
			Button btn = new Button(this);
			btn.setText(tag);
			btn.setTextSize(14);
			GradientDrawable drawable = new GradientDrawable();
			drawable.setCornerRadius(Calculation.convertDpToPixel(6,
					this));
			drawable.setStroke(
					(int) Calculation.convertDpToPixel(1, this),
					Color.parseColor("#d3d3d3"));
			btn.setTextColor(App.getContext().getResources()
					.getColor(R.color.black));
			int padding = (int) Calculation.convertDpToPixel(4, this);
			btn.setPadding(padding, padding, padding, padding);
			btn.setBackground(drawable);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping a tag stores its text in MeetingFragment.tagClick and closes the
					// profile, handing the tag back to the previous screen.
					MeetingFragment.tagClick = btn.getText().toString();
					ProfileActivity.this.finish();
				}
			});
			tagsList.add(btn);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, (int) Calculation
							.convertDpToPixel(32, this));
			int margin = (int) Calculation.convertDpToPixel(5, this);
			lp.setMargins(margin, margin, margin, margin);
			llRowTest.addView(btn, lp);

		}
	}

	/**
	 * Greedily packs the measured buttons into horizontal rows no wider than llTags, counting a
	 * 20dp gap per button. With maxSize 1000px, a gap of 40px and widths 300, 400 and 200, the
	 * totals are 340 and 780 in the first row; 200+40+780 = 1020 is not below 1000, so the third
	 * button starts a second row. When either width is zero the buttons stay in the test row, but
	 * tagsisset still becomes true and no retry occurs.
	 */
	private void initTags() {

		int margin = (int) (2 * Calculation.convertDpToPixel(10,
				getApplication()));
		if (maxSize > 0 && sumSize > 0) {
			// Buttons must be detached from the test row before being added to new rows, since a
			// view can have only one parent.
			llRowTest.removeAllViews();
			llTags.removeAllViews();
			int size = 0;
			LinearLayout ll = new LinearLayout(ProfileActivity.this);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			boolean isAdded = false;
			for (Button b : tagsList) {
				// Relies on widths measured while the buttons sat in the test row, which is why
				// this runs only after the window has focus.
				if (b.getWidth() + margin + size < maxSize) {
					ll.addView(b);
					size += b.getWidth() + margin;
					isAdded = false;
				} else {
					llTags.addView(ll);
					size = 0;
					ll = new LinearLayout(ProfileActivity.this);
					ll.setOrientation(LinearLayout.HORIZONTAL);
					ll.addView(b);
					size += b.getWidth() + margin;
					isAdded = false;
				}
			}

			if (isAdded == false) {
				// The row being filled when the loop ends is never added inside the loop, so it is
				// added here; with no tags this adds one empty row.
				llTags.addView(ll);
			}
		}

		tagsisset = true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Widths are zero before the first layout, so wrapping waits for focus; llTags is null
		// when no person was found, which skips wrapping entirely.
		if (tagsisset == false && llTags != null) {
			maxSize = llTags.getWidth();
			sumSize = llRowTest.getWidth();
			initTags();
		}

	}

	/**
	 * Assumes the person's text getters return non-null strings, since their length is read
	 * directly. Empty position, company, email and phone hide their views, and position and
	 * company are rendered as HTML.
	 */
	private void initProfileGui() {
		nick.setText(person.getFirstName() + " " + person.getLastName());
		desc.setText(person.getDesc());
		if (person.getPosition().length() > 0) {
			System.err.println("asd position show");
			position.setText(Html.fromHtml(person.getPosition()));
		} else {
			position.setVisibility(View.GONE);
			System.err.println("asd position hide");
		}
		// Age is written only when positive; otherwise the view keeps whatever its layout defines.
		if (person.getAge() > 0) {
			age.setText(String.valueOf(person.getAge()) + " "
					+ getString(R.string.age_postfix));
		}
		if (person.getCompany().length() > 0) {
			System.err.println("asd company show");
			company.setText(Html.fromHtml(person.getCompany()));
		} else {
			System.err.println("asd company hide");
			company.setVisibility(View.GONE);
		}
		// The email row appears only when an address exists and the person marked it public;
		// tapping it sends an ACTION_SEND intent with the address as recipient.
		if (person.getEmail().length() > 0 && person.isEmailPublic()) {
			emailTxt.setText(person.getEmail());
			emailBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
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
			// When the email row is hidden, the phone row switches to a different background
			// drawable.
			if (person.getEmail().length() == 0 || !person.isEmailPublic()) {
				phoneBtn.setBackgroundResource(R.drawable.selector_btn_cell_both);
			}
			phoneTxt.setText(person.getPhone());
			phoneBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						String number = "";
						// Keeps only digits before dialing, so "+1 (555) 123-4567" becomes
						// "15551234567"; the plus sign is dropped too.
						for (int i = 0; i < person.getPhone().length(); i++) {
							if (Character.isDigit(person.getPhone().charAt(i)))
								number += person.getPhone().charAt(i);
						}
						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:" + number.trim()));
						startActivity(intent);
					} catch (Exception e) {
						Log.e("com.talnomex.conference", "Error", e);
					}
				}
			});
		} else {
			phoneBtn.setVisibility(View.GONE);
		}
		meetingBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(ProfileActivity.this, CalendarViewPagerActivity.class);
				i.putExtra("user_id", person.getId());
				i.putExtra("user_name", person.getFirstName() + " "
						+ person.getLastName());
				startActivity(i);
			}
		});
		// Opens the system contact editor prefilled with full name, email, the digit-only phone,
		// and company and position converted from HTML.
		addContactBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String number = "";
				for (int i = 0; i < person.getPhone().length(); i++) {
					if (Character.isDigit(person.getPhone().charAt(i)))
						number += person.getPhone().charAt(i);
				}
				Intent addContactIntent = new Intent(
						Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
				addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, person.getFirstName()
						+ " " + person.getLastName());
				addContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, person.getEmail());
				addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
				addContactIntent.putExtra(ContactsContract.Intents.Insert.COMPANY,
						Html.fromHtml(person.getCompany()));
				addContactIntent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE,
						Html.fromHtml(person.getPosition()));
				startActivity(addContactIntent);

			}
		});

		// Speakers get no contact or messaging controls, overriding the visibility chosen above
		// for email, phone and private messages.
		if (person.getType() == Person.PersonTypeSpeaker
				|| person.getType() == Person.PersonTypeSpeakerFeatured) {
			addContactBtn.setVisibility(View.GONE);
			msgContactBtns.setVisibility(View.GONE);
			phoneBtn.setVisibility(View.GONE);
			emailBtn.setVisibility(View.GONE);
			privateMsgBtn.setVisibility(View.GONE);
		}

		// The artist avatar size depends on the laid-out view, so the image request waits for the
		// first global layout and the listener removes itself so only one request is made. The URL
		// has the form STATIC_USER + id + "/" + width + "x" + height + ".jpg".
		if (isArtist == true) {
			avatarImgBtn.setImageBitmap(ImageUtil
					.getRoundedSquareBitmap(placeholder));
			ViewTreeObserver vto = avatarImgBtn.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					String url = Customization.STATIC_USER + person.getId() + "/"
							+ avatarImgBtn.getWidth() + "x" + avatarImgBtn.getHeight()
							+ ".jpg";
					ImageManager.getInstance().getImage(avatarImgBtn,
							url, userImageTimestamp, ImageUtil.getRoundedSquareBitmap(placeholder),
							true);
					ViewTreeObserver obs = avatarImgBtn
							.getViewTreeObserver();
					obs.removeGlobalOnLayoutListener(this);
				}
			});
		} else {

			// Other layouts request a fixed 75dp square; at density 2 this is 150px, giving
			// ".../150x150.jpg".
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics());
			String url = Customization.STATIC_USER + person.getId() + "/"
					+ px + "x" + px
					+ ".jpg";
			ImageManager.getInstance().getImage(avatarImgBtn,
					url, userImageTimestamp, placeholder,
					true);

		}

		// Opens a private conversation with this person, passing the ID, full name and image
		// timestamp under the extra keys that activity reads.
		privateMsgBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(ProfileActivity.this,
						PrivateConversationActivity.class);
				i.putExtra("id", person.getId());
				i.putExtra("name", person.getFirstName() + " "
						+ person.getLastName());
				i.putExtra("image_timestamp",
						person.getImageTimestamp());
				startActivity(i);
			}
		});
	}

	/**
	 * Dispatches on the "type" extra: 1 is a private message, 3 news, 4 an appointment invitation
	 * and 5 or 6 other appointment updates; any other type is ignored. Each handled type fills the
	 * shared banner, animates it in and schedules it to hide five seconds later.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			int type = intent.getExtras().getInt("type");
			if (type == 1) { // new message

				final String newMessage = intent.getExtras().getString(
						"message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString(
						"name");
				final int imageTimestamp = intent.getExtras().getInt(
						"image_timestamp");
				final String msgBody = intent.getExtras().getString(
						"body");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// On extra-large screens the message opens through MainActivity with
						// CLEAR_TOP; otherwise the conversation opens directly and the banner is
						// hidden first.
						if (Util.isIfXlarge() == true) {
							Intent i = new Intent(context,
									MainActivity.class);
							i.putExtra("id_notification", personId);
							i.putExtra("type_notification", 1);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
						} else {
							Intent i = new Intent(context,
									PrivateConversationActivity.class);
							i.putExtra("id", personId);
							i.putExtra("name", personName);
							i.putExtra("image_timestamp",
									imageTimestamp);
							notificationBtn
									.setVisibility(View.GONE);
							startActivity(i);
						}
					}
				});

				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.notification));
				// hide notification after five seconds
				NotificationHandler handler = new NotificationHandler(
						notificationBtn);
				// Each broadcast makes its own handler, so a hide scheduled by an earlier
				// broadcast still fires and can hide a newer banner before its five seconds pass.
				handler.sendMessageDelayed(new Message(), 5000);
			} else if (type == 3) {
				final String newMessage = intent.getExtras().getString(
						"message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Intent intent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(intent);
					}
				});

				notifTitle.setText(context.getResources().getString(
						R.string.news_notif_header));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.notification));
				// hide notification after five seconds
				NotificationHandler handler = new NotificationHandler(
						notificationBtn);
				handler.sendMessageDelayed(new Message(), 5000);

			} else if (type == 4) {
				final String newMessage = intent.getExtras().getString(
						"message");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Intent i = new Intent(context,
								CalendarAppointmentDetailsActivity.class);
						// The invitation ID is read from the broadcast intent captured by the
						// listener, at tap time rather than at receipt.
						i.putExtra("appointment_id", intent
								.getExtras().getInt("invId"));
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);

					}
				});

				notifTitle.setText(context.getResources().getString(
						R.string.appointment));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.notification));
				// hide notification after five seconds
				NotificationHandler handler = new NotificationHandler(
						notificationBtn);
				handler.sendMessageDelayed(new Message(), 5000);
			} else if (type == 5
					|| type == 6) {
				final String newMessage = intent.getExtras().getString(
						"message");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Intent i = new Intent(context,
								CalendarViewPagerActivity.class);
						// Unlike the other branches, this one passes only a title and leaves the
						// banner visible when opening the calendar.
						i.putExtra("title", context.getString(R.string.appointment));
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);

					}
				});

				notifTitle.setText(context.getResources().getString(
						R.string.appointment));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.notification));
				// hide notification after five seconds
				NotificationHandler handler = new NotificationHandler(
						notificationBtn);
				handler.sendMessageDelayed(new Message(), 5000);
			}

		}
	};

	/**
	 * Hides the view it was built with on any message, ignoring the message's contents; the
	 * receiver uses it only as a delayed timer.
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

	@Override
	protected void onDestroy() {
		try {
			// Any exception from unregistering is swallowed so that super.onDestroy always runs.
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {

		}
		super.onDestroy();
	}
}
