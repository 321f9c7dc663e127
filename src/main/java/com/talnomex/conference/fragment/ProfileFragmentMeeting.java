/*
 * Shows one attendee's profile. It picks the Person either from the static attendee (id -5) or
 * from the app's person map, inflates the profile layout, and fills in the name, texts, contact
 * buttons, tag buttons and avatar. Tag buttons are first laid out in one staging row so they can
 * be measured. A one-shot layout listener then reads the widths and re-flows the buttons into rows
 * that fit the tag container. Tapping a tag starts a tag search in MeetingFragment, and the other
 * buttons launch email, dialer, contact-insert or private-conversation activities.
 */
package com.talnomex.conference.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Intents.Insert;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.slidingmenu.lib.SlidingMenu;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.model.Person;
import com.talnomex.marketingmix.R;

import java.util.ArrayList;

public class ProfileFragmentMeeting extends SherlockFragment {
	/**
	 * Used only when the fragment was built with id -5; it must be set before onCreateView in that
	 * case, because its image timestamp is read at once.
	 */
	public static Person attendee;
	private Fragment mContent;
	View main;

	private IcsAdapterView.OnItemSelectedListener itemSelectedListener;
	private TextView nick;
	private TextView desc;
	private TextView age;
	private TextView position;
	private TextView company;

	private LinearLayout emailBtn;
	private LinearLayout phoneBtn;
	private LinearLayout meetingBtn;
	private TextView emailTxt;
	private TextView phoneTxt;
	private TextView addContactBtn;
	private LinearLayout msgContactBtns;
	private TextView privateMsgBtn;
	private Person person;
	private ImageView avatarImgBtn;
	private Bitmap placeholder;

	private LinearLayout llTags;

	/**
	 * Reset to false on every onCreateView and set true by initTags, so the tag re-flow runs at
	 * most once per created view.
	 */
	private boolean tagsisset=true;
	
	private boolean isArtist=false;

	private TextView skillHeader;
	public MeetingFragment peopleFragment;
	/**
	 * -1 means no person is loaded and initGui is skipped; -5 selects the static attendee instead
	 * of a map lookup.
	 */
	private int userId = -1;
	private int userImageTimestamp = 0;

	protected ListFragment mFrag;
	public SlidingMenu sm;

	public ProfileFragmentMeeting() {

	}

	public ProfileFragmentMeeting(int userId) {
		this.userId = userId;
	}

	public ProfileFragmentMeeting(int userId, int userImageTimestamp) {
		this.userId = userId;
		this.userImageTimestamp = userImageTimestamp;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		tagsisset=false;
		
		// The person must be resolved before the layout is built, because initGui and every setup
		// step after it read the person.
		if (userId != -1) {
			if(userId == -5){
				person = attendee;
				if(person != null) userImageTimestamp = person.getImageTimestamp();
			}else{
				person = App.getPersonMap().get(userId);
				
				// Event type 2 marks a map-loaded person as an artist, which makes the avatar load
				// at its measured size with a rounded-square placeholder.
				if(Customization.getEVENT_TYPE()==2){
					isArtist=true;
				}
			}
		}
		
		if(!isArtist)
			main = inflater.inflate(R.layout.user_profile_meeting, container, false);
		else
			main= inflater.inflate(R.layout.user_profile_meeting, container, false);
		
		// Decoded on each view creation; it is the image shown until the avatar loads.
		placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.empty_placeholder);

		if (person != null) {
			initGui();
		}

		// Semi-transparent overlay in the action bar colour
		String tmpC = Customization.getActionbarBackground().replaceAll("#", "");
		// Keeps only the last six hex digits so any alpha already in the colour is dropped; for
		// example "#FF123456" becomes "123456", then "#3E123456".
		if (tmpC.length() > 6) {
			tmpC = tmpC.substring(tmpC.length() - 6);
		}
		tmpC = "#3E" + tmpC;
		main.findViewById(R.id.user_profile_alpha_color).setBackgroundColor(Color.parseColor(tmpC));
		

		return main;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		// A retained instance keeps person and userId across configuration changes, while
		// onCreateView still rebuilds the views and their tagsList.
		setRetainInstance(true);
	}

	private void initGui() {
		nick = (TextView) main.findViewById(R.id.user_profile_nick_text);
		desc = (TextView) main.findViewById(R.id.user_profile_desc_text);
		age = (TextView) main.findViewById(R.id.user_profile_age);
		position = (TextView) main.findViewById(R.id.user_profile_position_text);
		company = (TextView) main.findViewById(R.id.user_profile_company_text);

		emailBtn = (LinearLayout) main.findViewById(R.id.user_profile_email_btn);
		phoneBtn = (LinearLayout) main.findViewById(R.id.user_profile_phone_btn);
		meetingBtn = (LinearLayout) main.findViewById(R.id.user_profile_set_meeting);
		
		emailTxt = (TextView) main.findViewById(R.id.user_profile_email_txt);
		phoneTxt = (TextView) main.findViewById(R.id.user_profile_phone_txt);
		((TextView) main.findViewById(R.id.user_profile_email_txt_color)).setTextColor(Color.parseColor(Customization
				.getActionbarBackground()));
		((TextView) main.findViewById(R.id.user_profile_phone_txt_color)).setTextColor(Color.parseColor(Customization
				.getActionbarBackground()));
		((TextView) main.findViewById(R.id.user_profile_header_skills)).setTextColor(Color.parseColor(Customization
				.getActionbarBackground()));

		addContactBtn = (TextView) main.findViewById(R.id.user_profile_add_contact_btn);
		msgContactBtns = (LinearLayout) main.findViewById(R.id.profile_msg_contact_btns);
		privateMsgBtn = (TextView) main.findViewById(R.id.user_profile_private_msg_btn);
		avatarImgBtn = (ImageView) main.findViewById(R.id.user_profile_avatar_img_btn);
		llTags = (LinearLayout) main.findViewById(R.id.user_profile_ll_tags);
		llRowTest = (LinearLayout) main.findViewById(R.id.user_profile_ll_tags_row);
		skillHeader = (TextView) main.findViewById(R.id.user_profile_header_skills);

		// Runs after llRowTest and skillHeader are looked up, since it adds buttons to the one and
		// shows the other.
		initTestTags();
		
		// Speakers also lose this button later in initProfileGui, whatever this flag says.
		if (person.isPrivateMsgPublic() == false) {
			privateMsgBtn.setVisibility(View.GONE);
		}

		initProfileGui();
	}

	/**
	 * llRowTest is the staging row where all tag buttons first sit in one line for measuring;
	 * tagsList keeps the same buttons in order for the re-flow of the current view.
	 */
	private LinearLayout llRowTest;
	Button btnTestSize;
	ArrayList<Button> tagsList = new ArrayList<Button>();
	
	
	private void initTestTags() {
		// A retained instance builds its tags again for each new view; the old buttons stay in the old rows.
		tagsList.clear();
		for (String s : person.getTags()) {
			// The skills header is made visible only when there is at least one tag.
			skillHeader.setVisibility(View.VISIBLE);
			final Button btn = new Button(getSherlockActivity());
			btn.setText(s);
			btn.setTextSize(14);
			GradientDrawable gradientDrawable = new GradientDrawable();
			gradientDrawable.setCornerRadius(Calculation.convertDpToPixel(6, getActivity()));
			gradientDrawable.setStroke((int) Calculation.convertDpToPixel(1, getActivity()), Color.parseColor("#d3d3d3"));
			btn.setTextColor(App.getContext().getResources().getColor(R.color.actiobar_dark_font));
			int p = (int) Calculation.convertDpToPixel(4, getActivity());
			btn.setPadding(p, p, p, p);
			btn.setBackground(gradientDrawable);
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The tag text is stored in the static field first, then searchTag is called,
					// so the search runs with the tag that was just tapped.
					MeetingFragment.tagClick = btn.getText().toString();
					if (MeetingFragment.staticPeople != null) MeetingFragment.staticPeople.searchTag();
				}
			});
			tagsList.add(btn);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					(int) Calculation.convertDpToPixel(32, getActivity()));
			int margins = (int) Calculation.convertDpToPixel(5, getActivity());
			lp.setMargins(margins, margins, margins, margins);
			llRowTest.addView(btn, lp);
		}
		// Widths are known only after layout, so measuring waits for the first global layout, and
		// the listener removes itself so the re-flow happens once.
		ViewTreeObserver vto = llRowTest.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				setTagsViews();
				ViewTreeObserver obs = llRowTest.getViewTreeObserver();
				obs.removeGlobalOnLayoutListener(this);
			}

		});
	}

	/**
	 * Greedy line breaking: a button joins the current row while its width plus the row's running
	 * width stays strictly below maxSize. For example, with maxSize 300 and widths 120, 100 and
	 * 90: 120 fits, 220 fits, 310 does not, so the row is closed and 90 starts a new one. getWidth
	 * does not count the 5dp margins.
	 */
	private void initTags() {
		// When either measured width is zero, the buttons stay in the staging row, but the re-flow
		// is still marked as done.
		if(maxSize > 0 && sumSize > 0) {
			// Each button must leave the staging row before it is added to a new row, because a
			// view that still has a parent cannot be added again.
			llRowTest.removeAllViews();
			llTags.removeAllViews();
			int size = 0;
			LinearLayout ll = new LinearLayout(getSherlockActivity());
			ll.setOrientation(LinearLayout.HORIZONTAL);
			boolean isAdded = false;
			for (Button b : tagsList) {
				if ((b.getWidth() + size) < maxSize) {
					ll.addView(b);
					size += b.getWidth();
					continue;
				} else {
					isAdded = false;
					llTags.addView(ll);
					size = 0;
					ll = new LinearLayout(getSherlockActivity());
					ll.setOrientation(LinearLayout.HORIZONTAL);
					ll.addView(b);
					size += b.getWidth();
				}
			}
			// Appends the last open row, which the loop never adds itself.
			if (isAdded == false) {
				llTags.addView(ll);
			}
		}
		tagsisset=true;
		
	}

	/**
	 * maxSize is the tag container's width and sumSize is the staging row's width, both read in
	 * setTagsViews after layout.
	 */
	int maxSize = 0;
	int sumSize = 0;

	private void setTagsViews() {
		if(!tagsisset){
			maxSize = llTags.getWidth();
			sumSize = llRowTest.getWidth();

			
			initTags();
		}
	}

	private void initProfileGui() {

		nick.setText(person.getFirstName() + " " + person.getLastName());
		desc.setText(person.getDesc());

		// Position and company may contain HTML markup, which is rendered; an empty value hides
		// the view. A non-null string is expected.
		if (person.getPosition().length() > 0) {
			position.setText(Html.fromHtml(person.getPosition()));
		} else {
			position.setVisibility(View.GONE);
		}

		if (person.getCompany().length() > 0) {
			company.setText(Html.fromHtml(person.getCompany()));
		} else {
			company.setVisibility(View.GONE);
		}

		// The age is written only when it is positive; otherwise the view keeps its layout text.
		if (person.getAge() > 0) {
			age.setText(String.valueOf(person.getAge()) + " " + getString(R.string.age_postfix));
		}

		if (person.getEmail().length() > 0 && person.isEmailPublic()) {
			emailTxt.setText(person.getEmail());
			emailBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					try{
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { person.getEmail() });
						emailIntent.setType("text/plain");
						startActivity(emailIntent);
					} catch(Exception e){
						Log.e("com.talnomex.conference","Error",e);
					}
				}
			});
		} else {
			emailBtn.setVisibility(View.GONE);
		}

		if (person.getPhone().length() > 0) {
			
			// The phone button gets a different background when email is empty or not public.
			if(person.getEmail().length()==0 || !person.isEmailPublic()){
				phoneBtn.setBackgroundResource(R.drawable.selector_btn_cell_both);
			}
			phoneTxt.setText(person.getPhone());
			phoneBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						String number = "";
						// Keeps only the digits, so "+48 (12) 345-67" becomes "481234567", and the
						// plus sign is lost.
						for (int i = 0; i < person.getPhone().length(); i++) {
							if (Character.isDigit(person.getPhone().charAt(i))) {
								number += person.getPhone().charAt(i);
							}
						}
						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:" + number.trim()));
						startActivity(intent);
					} catch(Exception e){
						Log.e("com.talnomex.conference","Error",e);
					}
				}
			});
		} else {
			phoneBtn.setVisibility(View.GONE);
		}
		
		addContactBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the same digit stripping as the dial button; an empty phone gives an empty
				// PHONE extra.
				String number = "";
				for (int i = 0; i < person.getPhone().length(); i++) {
					if (Character.isDigit(person.getPhone().charAt(i))) {
						number += person.getPhone().charAt(i);
					}
				}
				
				
				Intent addContactIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
				addContactIntent.putExtra(Insert.NAME, person.getFirstName()+" "+person.getLastName());
				addContactIntent.putExtra(Insert.EMAIL, person.getEmail());
				addContactIntent.putExtra(Insert.PHONE, number);
				// Company and job title are passed as the Spanned text from Html.fromHtml, so the
				// markup is turned into plain text.
				addContactIntent.putExtra(Insert.COMPANY,Html.fromHtml(person.getCompany()));
				addContactIntent.putExtra(Insert.JOB_TITLE, Html.fromHtml(person.getPosition()));
				startActivity(addContactIntent);
			}
		});
		
		// For speakers, this hides every contact action that was set up above.
		if (person.getType() == Person.PersonTypeSpeaker || person.getType() == Person.PersonTypeSpeakerFeatured) {
			addContactBtn.setVisibility(View.GONE);
			msgContactBtns.setVisibility(View.GONE);
			phoneBtn.setVisibility(View.GONE);
			emailBtn.setVisibility(View.GONE);
			privateMsgBtn.setVisibility(View.GONE);
		}

		
		// The artist avatar is requested after layout so the URL holds the real pixel size; a
		// 200x200 view asks for STATIC_USER + id + "/200x200.jpg".
		if(isArtist){
			avatarImgBtn.setImageBitmap(ImageUtil.getRoundedSquareBitmap(placeholder));
			avatarImgBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			    @Override
			    public void onGlobalLayout() {
			    	String localUrl = Customization.STATIC_USER + person.getId() + "/" + avatarImgBtn.getWidth() + "x"
							+ avatarImgBtn.getHeight() + ".jpg";
					ImageManager.getInstance().getImage(avatarImgBtn,
							localUrl, userImageTimestamp, ImageUtil.getRoundedSquareBitmap(placeholder), true);
					
					avatarImgBtn.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
			    }
			});
		}else{
			// Non-artist avatars use a fixed 50dp converted to pixels and cut to an int; at
			// density 2.0 that is 100, giving ".../100x100.jpg".
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
			String localUrl = Customization.STATIC_USER + person.getId() + "/" + px + "x" + px + ".jpg";
			if(avatarImgBtn == null)
				System.err.println("asd avatarimgbtn null");
			if(localUrl == null)
				System.err.println("asd url null");
			if(placeholder == null)
				System.err.println("asd placeholder null");
			
			ImageManager.getInstance().getImage(avatarImgBtn, localUrl, userImageTimestamp, placeholder, true);
		}
		
		
		// The conversation activity receives the id, the full name and the image timestamp under
		// the keys "id", "name" and "image_timestamp".
		privateMsgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), PrivateConversationActivity.class);
				intent.putExtra("id", person.getId());
				intent.putExtra("name", person.getFirstName() + " " + person.getLastName());
				intent.putExtra("image_timestamp", person.getImageTimestamp());
				startActivity(intent);
			}
		});
	}

	/**
	 * Hides the view it was given on every message, whatever the message holds.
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
