/*
 * Shows one attendee's profile inside a retained support-library fragment. onCreateView picks the
 * person, either the static attendee when the id is -5 or an entry from App's person map. It then
 * inflates the layout and, only if a person was found, calls initGui and initProfileGui to fill in
 * text, contact actions and the avatar. Tag buttons are first added to a single row, and a
 * one-shot layout listener later moves them into wrapped rows once real widths are known. The
 * tagsisset flag keeps that re-wrap to one pass per view creation.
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
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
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

public class ProfileFragmentMeeting2 extends SherlockFragment
{	
	/**
	 * Null when no id was given or the map has no entry; initGui is then skipped and only the
	 * coloured overlay is set up.
	 */
	private Person person;
	private TextView nick;
	private TextView desc;
	private TextView age;
	private TextView position;
	private TextView company;
	private LinearLayout emailBtn;
	private LinearLayout phoneBtn;
	private TextView emailTxt;
	private TextView phoneTxt;
	private TextView addContactBtn;
	private LinearLayout llTags;
	private LinearLayout llRowTest;
	private LinearLayout msgContactBtns;
	private TextView privateMsgBtn;
	private TextView skillHeader;

	protected ListFragment mFrag;
	private ImageView avatarImgBtn;
	private Bitmap placeholder;
	
	View main;
	
	/**
	 * Read only when userId is -5, so it must be assigned before the view is created, or the
	 * profile views stay unfilled.
	 */
	public static Person attendee;

	private Fragment mContent;
	private int userId;
	/**
	 * Passed to ImageManager.getImage with the avatar URL; for id -5 it is replaced by the
	 * attendee's own timestamp.
	 */
	private int userImageTimestamp;
	/**
	 * Reset to false in onCreateView and set to true by initTags, so setTagsViews re-wraps the
	 * tags at most once per view creation.
	 */
	private boolean tagsisset = true;

	private LinearLayout meetingBtn;

	private boolean isArtist = false;

	public MeetingFragment peopleFragment;

	public SlidingMenu sm;

	private IcsAdapterView.OnItemSelectedListener itemSelectedListener;

	/**
	 * An id of -1 means no person is loaded.
	 */
	public ProfileFragmentMeeting2()
	{
		userId = -1;
		userImageTimestamp = 0;
	}
	
	public ProfileFragmentMeeting2(int userId)
	{
		this.userId = userId;
		userImageTimestamp = 0;
	}
	
	public ProfileFragmentMeeting2(int userId, int userImageTimestamp)
	{
		this.userId = userId;
		this.userImageTimestamp = userImageTimestamp;
	}
	
	/**
	 * Hides its view on any message, whatever the message contents.
	 */
	public class NotificationHandler extends Handler
	{
		View v;
		
		public NotificationHandler(View v)
		{
			this.v = v;
		}
		@Override
		public void handleMessage(Message msg) 
		{
			v.setVisibility(View.GONE);
		}
	};
	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		
		tagsisset = false;
		if(userId != -1)
		{
			// -5 is the special id that selects the static attendee instead of the person map.
			if(userId == -5)
			{
				person = attendee;
				if(person != null) userImageTimestamp = person.getImageTimestamp();
			}
			else
			{
				person = App.getPersonMap().get(userId);
				
				// Event type 2 switches the avatar to a rounded bitmap whose size is taken from
				// the measured view.
				if(Customization.getEVENT_TYPE() == 2)
				{
					isArtist = true;
				}
			}
		}

		if(!isArtist)
			main = inflater.inflate(R.layout.user_profile_meeting, container, false);
		else
			main = inflater.inflate(R.layout.user_profile_meeting, container, false);
 
		// Fallback bitmap shown until ImageManager delivers the real avatar.
		placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.empty_placeholder);
		
		if(person != null)
		{
			initGui();
		}
		
		
		String colorAlpha;
		// Semi-transparent overlay in the action bar colour
		colorAlpha = Customization.getActionbarBackground().replaceAll("#", "");
		// Keeps only the last six hex digits, dropping any alpha. For example "#FF336699" becomes
		// "FF336699", then "336699", then "#3E336699", which is an alpha of 0x3E (62/255, roughly
		// 24% opaque).
		if(colorAlpha.length() > 6)
			colorAlpha = colorAlpha.substring(colorAlpha.length() - 6);
		
		colorAlpha = "#3E" + colorAlpha;
		main.findViewById(R.id.user_profile_alpha_color).setBackgroundColor(Color.parseColor(colorAlpha));
		
		return main;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		// The instance and its fields survive configuration changes, but onCreateView still runs
		// again and builds new views.
		this.setRetainInstance(true);
	}
	
	/**
	 * Needs main to be inflated and person to be non-null. It binds the views, builds the tag
	 * buttons, then fills in the profile.
	 */
	private void initGui()
	{
		
		nick = (TextView)main.findViewById(R.id.user_profile_nick_text);
		desc = (TextView)main.findViewById(R.id.user_profile_desc_text);
		age = (TextView)main.findViewById(R.id.user_profile_age);
		position = (TextView)main.findViewById(R.id.user_profile_position_text);
		company = (TextView)main.findViewById(R.id.user_profile_company_text);
		emailBtn = (LinearLayout)main.findViewById(R.id.user_profile_email_btn);
		phoneBtn = (LinearLayout)main.findViewById(R.id.user_profile_phone_btn);
		meetingBtn = (LinearLayout)main.findViewById(R.id.user_profile_set_meeting);
		emailTxt = (TextView)main.findViewById(R.id.user_profile_email_txt);
		phoneTxt = (TextView)main.findViewById(R.id.user_profile_phone_txt);
		
		((TextView)main.findViewById(R.id.user_profile_email_txt_color)).setTextColor(Color.parseColor(Customization.getActionbarBackground()));
		((TextView)main.findViewById(R.id.user_profile_phone_txt_color)).setTextColor(Color.parseColor(Customization.getActionbarBackground()));
		((TextView)main.findViewById(R.id.user_profile_header_skills)).setTextColor(Color.parseColor(Customization.getActionbarBackground()));
		
		addContactBtn = (TextView)main.findViewById(R.id.user_profile_add_contact_btn);
		msgContactBtns = (LinearLayout) main.findViewById(R.id.profile_msg_contact_btns);
		privateMsgBtn = (TextView)main.findViewById(R.id.user_profile_private_msg_btn);
		avatarImgBtn = (ImageView)main.findViewById(R.id.user_profile_avatar_img_btn);
		
		llTags = (LinearLayout) main.findViewById(R.id.user_profile_ll_tags);
		llRowTest = (LinearLayout) main.findViewById(R.id.user_profile_ll_tags_row);
		this.skillHeader = (TextView) main.findViewById(R.id.user_profile_header_skills);
		
		initTestTags();
		
		if(!person.isPrivateMsgPublic())
		{
			privateMsgBtn.setVisibility(View.GONE);
		}
		
		initProfileGui();
	}

	Button btnTestSize;
	
	/**
	 * Creates one button per tag in the single horizontal llRowTest, then defers wrapping until
	 * layout gives the buttons real widths.
	 */
	private void initTestTags() 
	{
		// A retained instance builds its tags again for each new view; the old buttons stay in the old rows.
		tagsList.clear();
		for(String s: person.getTags())
		{
		
		// Runs inside the loop, so the skills header is only made visible when there is at least
		// one tag.
		skillHeader.setVisibility(View.VISIBLE);
			final Button btn = new Button(getSherlockActivity());
			btn.setText(s);
			btn.setTextSize(14);
			
			GradientDrawable btnBackground = new GradientDrawable();
			// Gives each button rounded 6dp corners and a 1dp light grey border.
			btnBackground.setCornerRadius(Calculation.convertDpToPixel(6, getActivity()));
			btnBackground.setStroke((int) Calculation.convertDpToPixel(1, getActivity()), Color.parseColor("#d3d3d3"));

			btn.setTextColor(App.getContext().getResources().getColor(R.color.actiobar_dark_font));
			int padding = (int) Calculation.convertDpToPixel(4, getActivity());
			btn.setPadding(padding, padding, padding, padding);
			btn.setBackground(btnBackground);
			
			btn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {

					
					// Puts the tag text into MeetingFragment's static field and starts a search
					// there when a directory is shown.
					MeetingFragment.tagClick = btn.getText().toString();
					if (MeetingFragment.staticPeople != null) MeetingFragment.staticPeople.searchTag();
					
				    
				}
			});
			
			// Keeps the buttons so initTags can move them into the wrapped rows.
			tagsList.add(btn);
			LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
			        LinearLayout.LayoutParams.WRAP_CONTENT, (int) Calculation.convertDpToPixel(32, getActivity()));
			int margin = (int) Calculation.convertDpToPixel(5, getActivity());
			ll.setMargins(margin, margin, margin,
					margin);
			
			llRowTest.addView(btn, ll);
		}
		

         // Before the first layout pass every width reads as zero. The listener removes itself
         // after one call, so the relayout caused by initTags does not trigger it again.
         ViewTreeObserver vto = llRowTest.getViewTreeObserver(); 
        vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() { 

				@Override 
                public void onGlobalLayout() { 
					setTagsViews();
                    ViewTreeObserver obs = llRowTest.getViewTreeObserver(); 
                    obs.removeGlobalOnLayoutListener(this); 
                } 
         
          }); 	}

	ArrayList<Button> tagsList = new ArrayList<Button>();
	
	/**
	 * maxSize is the width of llTags, the row limit; sumSize is the width of llRowTest.
	 */
	int maxSize = 0;
	int sumSize =0;
	// Wraps the tag buttons into rows that fit the width of the tags container
	private void initTags()
	{
		// If either width is still zero, nothing is moved and the buttons stay in the single row;
		// the flag is still set to true.
		if(maxSize > 0 && sumSize > 0)
		{
			// Buttons must be detached from their old parent first, because addView throws
			// IllegalStateException for a view that already has a parent.
			llRowTest.removeAllViews();
			llTags.removeAllViews();
			
			int size = 0;
			LinearLayout ll = new LinearLayout(getSherlockActivity());
			ll.setOrientation(LinearLayout.HORIZONTAL);
			boolean isAdded = false;
			for(Button b: tagsList)
			{
				// Fills rows greedily using button widths only, not their margins. Example with
				// maxSize 300 and widths 120, 150, 80: 120 fits, 270 fits, then 350 is not below
				// 300, so that row closes and 80 starts a new one.
				if((b.getWidth()+size)<maxSize)
				{
					ll.addView(b);
					size += b.getWidth();
					isAdded = false;
				}
				else
				{
					llTags.addView(ll);
					size = 0;
					ll = new LinearLayout(getSherlockActivity());
					ll.setOrientation(LinearLayout.HORIZONTAL);
					ll.addView(b);
					size += b.getWidth();
					isAdded = false;
				}
				
			}
			
			// Adds the last row, which the loop never closes itself.
			if(!isAdded)
				llTags.addView(ll);
		}
		
		tagsisset = true;
		
	}

	/**
	 * Reads both container widths and wraps the tags only while tagsisset is false.
	 */
	private void setTagsViews() 
	{		
if(!tagsisset)
{

	maxSize = llTags.getWidth();
	sumSize = llRowTest.getWidth();
	
	initTags();
}

	}
	/**
	 * Calls length() on position, company, email and phone, so the Person getters must not return
	 * null.
	 */
	private void initProfileGui()
	{
		nick.setText(person.getFirstName()+" "+person.getLastName());
		desc.setText(person.getDesc());
		
		// Html.fromHtml renders any markup in the position and company text.
		if(person.getPosition().length() > 0)
			position.setText(Html.fromHtml(person.getPosition()));
		else
			position.setVisibility(View.GONE);
		
		if(person.getCompany().length() > 0)
			company.setText(Html.fromHtml(person.getCompany()));
		else
			company.setVisibility(View.GONE);
		
		// An age of zero or less leaves the age view as the layout defines it.
		if(person.getAge() > 0)
			age.setText(String.valueOf(person.getAge()) +" "+getString(R.string.age_postfix));
		
		
		if(person.getEmail().length() > 0 && person.isEmailPublic())
		{
			emailTxt.setText(person.getEmail());
			emailBtn.setOnClickListener(new OnClickListener() 
			{
				
				@Override
				public void onClick(View arg0) 
				{
					// If startActivity fails, for example because no app handles the intent, the
					// error is logged instead of crashing.
					try
					{
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { person.getEmail() });
						emailIntent.setType("text/plain");
						startActivity(emailIntent);
					}
					catch(Exception e)
					{
						Log.e("com.talnomex.conference", "Error", e);
					}
				}
			});
		}
		else
		{
			emailBtn.setVisibility(View.GONE);
		}
		
		if(person.getPhone().length() > 0)
		{
			
			// When the email row is absent or not public, the phone row takes the background meant
			// for a cell standing alone.
			if(person.getEmail().length() == 0 || !person.isEmailPublic())
				phoneBtn.setBackgroundResource(R.drawable.selector_btn_cell_both);
				

			phoneTxt.setText(person.getPhone());
			phoneBtn.setOnClickListener(new OnClickListener() 
			{
				
				@Override
				public void onClick(View v) 
				{
					try
					{
						String number = "";
						// Keeps only digits, so "+48 (22) 123-45" dials "482212345"; the plus sign
						// is dropped.
						for(int i = 0; i < person.getPhone().length(); i++)
						{
							if(Character.isDigit(person.getPhone().charAt(i)))
								number += person.getPhone().charAt(i);
						}
						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:"+number.trim()));
						startActivity(intent);
					}
					catch(Exception e)
					{
						Log.e("com.talnomex.conference", "Error", e);
					}
				}
			});
		}
		else
		{
			phoneBtn.setVisibility(View.GONE);
		}
		
		
		// Opens the system's prefilled new-contact form, using the same digits-only phone filter.
		addContactBtn.setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				String number = "";
				for(int i = 0; i < person.getPhone().length(); i++)
				{
					if(Character.isDigit(person.getPhone().charAt(i)))
						number += person.getPhone().charAt(i);
				}
				

				Intent i = new Intent(android.content.Intent.ACTION_INSERT, android.provider.ContactsContract.Contacts.CONTENT_URI);
				i.putExtra(ContactsContract.Intents.Insert.NAME, person.getFirstName()+" "+person.getLastName());
				i.putExtra(ContactsContract.Intents.Insert.EMAIL, person.getEmail());
				i.putExtra(ContactsContract.Intents.Insert.PHONE, number);
				i.putExtra(ContactsContract.Intents.Insert.COMPANY, Html.fromHtml(person.getCompany()));
				i.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, Html.fromHtml(person.getPosition()));
				
				startActivity(i);
			}
		});
		// For speakers, every contact action is hidden, overriding the visibility set above.
		if(person.getType() == Person.PersonTypeSpeaker || person.getType() == Person.PersonTypeSpeakerFeatured)
		{
			addContactBtn.setVisibility(View.GONE);
			msgContactBtns.setVisibility(View.GONE);
			phoneBtn.setVisibility(View.GONE);
			emailBtn.setVisibility(View.GONE);
			privateMsgBtn.setVisibility(View.GONE);
		}
		
		if(isArtist)
		{
			
			// Shows the rounded placeholder at once, before the view is measured.
			avatarImgBtn.setImageBitmap(ImageUtil.getRoundedSquareBitmap(placeholder));
			
			avatarImgBtn.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener()
			{
		        @Override
		        public void onGlobalLayout()
		        {
		        	// Builds the URL from the measured size: a 120×120 view requests STATIC_USER +
		        	// id + "/120x120.jpg". Removing the listener keeps it to a single request.
		        	String url = Customization.STATIC_USER+person.getId()+"/"+avatarImgBtn.getWidth()+"x"+avatarImgBtn.getHeight()+".jpg";
		        	
		    		ImageManager.getInstance().getImage(avatarImgBtn, url, userImageTimestamp, ImageUtil.getRoundedSquareBitmap(placeholder), true);
		        	avatarImgBtn.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		        }
		    });	
		}
		else
		{
			// Converts 50dp to pixels; at density 2.0 that is 100, so the URL ends "/100x100.jpg".
			int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
			
			String url = Customization.STATIC_USER+person.getId()+"/"+pixels+"x"+pixels+".jpg";
			
    		if(avatarImgBtn == null)
	    	{
	    		System.err.println("asd avatarimgbtn null");
	    	}
	    	if(url == null)
	    	{
	    		System.err.println("asd url null");
	    	}
	    	if(placeholder == null)
	    	{
	    		System.err.println("asd placeholder null");
	    	}
			ImageManager.getInstance().getImage(avatarImgBtn, url, userImageTimestamp, placeholder, true);
		}
		
		
	
		// Opens PrivateConversationActivity with the person's id, full name and image timestamp as
		// extras.
		privateMsgBtn.setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getActivity(), PrivateConversationActivity.class);
				intent.putExtra("id", person.getId());
				intent.putExtra("name", person.getFirstName()+" "+person.getLastName());
				intent.putExtra("image_timestamp", person.getImageTimestamp());
				startActivity(intent);
			}
		});
		
	}


}
