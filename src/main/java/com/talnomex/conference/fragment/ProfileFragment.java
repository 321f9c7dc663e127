/*
 * Shows one person's profile. onCreateView takes the Person either from the static attendee or
 * from App's person map by userId, and inflates one of two layouts. If a person was found, initGui
 * looks up the views, builds tag buttons and then calls initProfileGui, which fills the text and
 * wires the contact, meeting and message buttons. Tag buttons first sit in a single row; after
 * layout, setTagsViews measures widths so initTags can wrap them into rows. The avatar comes from
 * ImageManager, either at once or after layout, depending on isArtist.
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
import com.jalvito.util.PreferencesUtil;
import com.slidingmenu.lib.SlidingMenu;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.activity.WebPageActivity;
import com.talnomex.conference.model.Person;
import com.talnomex.marketingmix.R;

import java.util.ArrayList;
import java.util.Locale;

public class ProfileFragment extends SherlockFragment {
	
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
	private TextView skillHeader;
	
	
	
	private TextView addContactBtn;
	private LinearLayout msgContactBtns;
	private TextView privateMsgBtn;
	private ImageView avatarImgBtn;
	private LinearLayout llTags;
	private LinearLayout llRowTest;
	
	private IcsAdapterView.OnItemSelectedListener itemSelectedListener;
	
	/**
	 * The profile being shown; it stays null when userId is -1 or no map entry exists, and in that
	 * case initGui never runs.
	 */
	private Person person;
	/**
	 * -1 means no person is looked up, -5 means use the static attendee, and any other value is a
	 * key into App.getPersonMap().
	 */
	private int userId;
	/**
	 * Passed to every ImageManager.getImage call for the avatar; on the attendee path it is
	 * replaced with the attendee's own timestamp.
	 */
	private int userImageTimestamp;
	private Fragment mContent;
	
	/**
	 * Reset to false in each onCreateView and set true by initTags, so the tag wrapping in
	 * setTagsViews runs at most once per created view.
	 */
	private boolean tagsisset = true;
	
	public SlidingMenu sm;
	
	public MeetingFragment peopleFragment;
    
    /**
     * Read once when the instance is built; only its language code is used, as the lang parameter
     * of the meeting page URL.
     */
    Locale l = App.getContext().getResources().getConfiguration().locale;
    
    String lang = l.getLanguage();
    
    /**
     * Set only when a person is found in the map and the event type is 2; it chooses the artist
     * layout and the delayed avatar loading path.
     */
    private boolean isArtist = false;
    
    Button btnTestSize;

	/**
	 * Every tag button in creation order; initTags walks this list to rebuild the rows after the
	 * buttons are detached from llRowTest.
	 */
	ArrayList<Button> tagsList = new ArrayList<Button>();

	
	/**
	 * maxSize is the width of the llTags container and sumSize the width of the single test row;
	 * initTags wraps tags only when both are positive.
	 */
	int maxSize = 0;
	int sumSize = 0;
	
	/**
	 * Static slot read only on the userId == -5 path; it must hold a Person before that fragment
	 * creates its view, or the profile views stay unfilled.
	 */
	public static Person attendee;
	
    /**
     * No userId, so onCreateView looks up no person and leaves the profile views unfilled.
     */
    public ProfileFragment() {
    	this.userId = -1;
    	this.userImageTimestamp = 0;
	}
    
    public ProfileFragment(int userId) {
    	this.userId = userId;
    	this.userImageTimestamp = 0;
	}
    
    /**
     * The timestamp is handed to ImageManager with the avatar URL.
     */
    public ProfileFragment(int userId, int userImageTimestamp) {
    	this.userId = userId;
    	this.userImageTimestamp = userImageTimestamp;
	}
    
	protected ListFragment mFrag;
    
	View main;
	
	

	   /**
	    * Hides the view it was built with on any message; the message's what and data are ignored.
	    */
	   public class NotificationHandler extends Handler{
	    		
	    		View v;
	 
	    		public NotificationHandler(View v) {
	    			
	    			super();
	    			
	    			this.v = v;
	    			
				}
	    		
		    	@Override
		        public void handleMessage(Message msg)
		        {
		    		v.setVisibility(View.GONE);
		        }
	    	};
	       
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Cleared before the views are built so the layout listener added in initTestTags is
    	// allowed to rewrap the tags for this new view.
    	tagsisset = false;
    	if(userId != -1){
    		if(userId == -5){
    			person = attendee;
    			// Without an attendee (as after a process restore) the profile views stay unfilled.
    			if(person != null) userImageTimestamp = person.getImageTimestamp();
    		} else {
    			person = App.getPersonMap().get(userId);
    			if(Customization.getEVENT_TYPE() == 2){
    				isArtist = true;
    			}
    		}
    	}
    	
    	if(!isArtist){
    		main = inflater.inflate(R.layout.user_profile, container, false);
    	}
    	else {
    		main = inflater.inflate(R.layout.user_profile_artist, container, false);
    	}
        
    	// Decoded before initGui because initProfileGui passes placeholder to ImageManager or
    	// rounds it for the artist avatar.
    	placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.empty_placeholder);

		// Without a person, the inflated layout is returned with its default contents, and only
		// the tint below is applied.
		if (person != null) {
			initGui();
		}
    	
		// Builds a translucent copy of the action bar colour: strip '#', keep the last six hex
		// digits, prefix a fixed alpha, e.g. "#FF112233" becomes "FF112233", then "112233", then
		// "#3E112233".
		String colorAlpha = Customization.getActionbarBackground().replaceAll("#", "");
		
		if(colorAlpha.length() > 6) colorAlpha = colorAlpha.substring(colorAlpha.length()-6);
		
		colorAlpha = "#3E" + colorAlpha;

		main.findViewById(R.id.user_profile_alpha_color).setBackgroundColor(Color.parseColor(colorAlpha));
		
        return main;
    }
    
    
    /**
     * The theme is set before super.onCreate; retaining the instance keeps person and the other
     * fields across configuration changes (tagsList is built again with each view).
     */
    public void onCreate(Bundle savedInstanceState){
    	
    	ActionBarUtil.setTheme();
        
        super.onCreate(savedInstanceState);
        
        setRetainInstance(true);
    }
    
    /**
     * Every id looked up here is cast and used without a null check, so both user_profile and
     * user_profile_artist must contain them.
     */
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
		
		TextView email_txt_color = (TextView) main.findViewById(R.id.user_profile_email_txt_color);
		email_txt_color.setTextColor(Color.parseColor(Customization.getActionbarBackground()));
		
		TextView phone_txt_color = (TextView) main.findViewById(R.id.user_profile_phone_txt_color);
		phone_txt_color.setTextColor(Color.parseColor(Customization.getActionbarBackground()));
		
		TextView user_profile_header_skills = (TextView) main.findViewById(R.id.user_profile_header_skills);
		user_profile_header_skills.setTextColor(Color.parseColor(Customization.getActionbarBackground()));

		addContactBtn = (TextView) main.findViewById(R.id.user_profile_add_contact_btn);
		
		msgContactBtns = (LinearLayout) main.findViewById(R.id.profile_msg_contact_btns);
		privateMsgBtn = (TextView) main.findViewById(R.id.user_profile_private_msg_btn);

		avatarImgBtn = (ImageView) main.findViewById(R.id.user_profile_avatar_img_btn);

		llTags = (LinearLayout) main.findViewById(R.id.user_profile_ll_tags);
		llRowTest = (LinearLayout) main.findViewById(R.id.user_profile_ll_tags_row);
		
		skillHeader = (TextView) main.findViewById(R.id.user_profile_header_skills);
		
		// Tags are built before initProfileGui so that the buttons exist in llRowTest before the
		// first layout pass triggers the rewrap.
		initTestTags();

		if(!person.isPrivateMsgPublic()){
			privateMsgBtn.setVisibility(View.GONE);
		}

		initProfileGui();
    }
    
    private Bitmap placeholder;
	
    /**
     * Each tag becomes a rounded, outlined button, added to llRowTest with a 32dp height and 5dp
     * margins, and also recorded in tagsList for the later rewrap.
     */
    private void initTestTags(){
    	
    	// A retained instance builds its tags again for each new view; the old buttons stay in the old rows.
    	tagsList.clear();
    	for(String str : person.getTags()){
    		
    		// The skills header stays at its layout default unless at least one tag exists.
    		skillHeader.setVisibility(View.VISIBLE);
    		
			final Button btn = new Button(getSherlockActivity());
			btn.setText(str);
			btn.setTextSize(14);
		    
		    GradientDrawable drawable = new GradientDrawable();
		    drawable.setCornerRadius(Calculation.convertDpToPixel(6, getActivity()));
		    drawable.setStroke((int)Calculation.convertDpToPixel(1, getActivity()), Color.parseColor("#d3d3d3"));
		    btn.setTextColor(App.getContext().getResources().getColor(R.color.black));
			int padding = (int)Calculation.convertDpToPixel(4, getActivity());
			btn.setPadding(padding, padding, padding, padding);
		    btn.setBackground(drawable);
		    
			    // A tap stores the tag text in MeetingFragment.tagClick and then runs the search
			    // on MeetingFragment.staticPeople when a directory is shown.
			    btn.setOnClickListener(new View.OnClickListener() {
			    	
			    	
			    	
			        public void onClick(View v) {
			        	
			        	MeetingFragment.tagClick = btn.getText().toString();
			        	
			            if (MeetingFragment.staticPeople != null) MeetingFragment.staticPeople.searchTag();
			        }
			    });  
			    
			
			tagsList.add(btn);
		    
		    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int)Calculation.convertDpToPixel(32, getActivity()));
			int margin = (int)Calculation.convertDpToPixel(5, getActivity());
			lp.setMargins(margin, margin, margin, margin);
		    
		    llRowTest.addView(btn , lp);
    	}
    	
    	// wrap the tags into rows once the row widths are known
    	ViewTreeObserver vto = llRowTest.getViewTreeObserver(); 
    	vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
    	@SuppressWarnings("deprecation")
    	@Override
        public void onGlobalLayout() { 

    		setTagsViews();
    	    ViewTreeObserver obs = llRowTest.getViewTreeObserver(); 

    	    // Removed after the first callback so that later layouts, including those caused by
    	    // initTags moving buttons, do not trigger another wrap.
    	    obs.removeGlobalOnLayoutListener(this); 

    	  } 
    	}); 	
    }
    
    /**
     * Greedy line filling: each button goes on the current row if its width plus the row's width
     * so far is below maxSize, otherwise the row is closed and a new one starts with it. With
     * maxSize 300 and widths 120, 150, 90: 120 gives 120, 150 gives 270, and 90 would make 360, so
     * it opens a second row.
     */
    private void initTags(){
    	
    	if(maxSize > 0 && sumSize > 0){
    		
    		// Both containers are cleared first, so each button leaves llRowTest before being
    		// added to a new row; a view can have only one parent.
    		llRowTest.removeAllViews();
    		llTags.removeAllViews();
	    	    
    		
			int size = 0;
			
			LinearLayout ll = new LinearLayout(getSherlockActivity());
			ll.setOrientation(LinearLayout.HORIZONTAL);
			
			boolean isAdded = false;
			
			// Button widths come from the layout pass that just finished, while they were still in
			// llRowTest.
			for (Button b : tagsList){
				if(b.getWidth() + size < maxSize){
					ll.addView(b);
					size += b.getWidth();
				} else {
					llTags.addView(ll);
					size = 0;
					ll = new LinearLayout(getSherlockActivity());
					ll.setOrientation(LinearLayout.HORIZONTAL);
					ll.addView(b);
					size += b.getWidth();
				}
					isAdded = false;
			}
			
			// Adds the last, still open row, which the loop never adds itself.
			if(!isAdded) llTags.addView(ll);	    	    
    	}
    	
    	// Set even when the widths were zero, so a failed measurement leaves the tags in their
    	// single row without retrying.
    	tagsisset = true;
    }
    
    private void setTagsViews(){
    	
    	// Runs from the one-shot layout listener; reading widths earlier would give zero because
    	// nothing has been measured yet.
    	if(!tagsisset){
	    	maxSize = llTags.getWidth();
	    	sumSize = llRowTest.getWidth();
	    	initTags();
	    	}
    }
    
    private void initProfileGui() {

        nick.setText(person.getFirstName() + " " + person.getLastName());
        desc.setText(person.getDesc());
        
        
        
        // Position and company may hold HTML markup, so they are rendered through Html.fromHtml;
        // an empty value hides the view.
        if(person.getPosition().length() > 0)
        	position.setText(Html.fromHtml(person.getPosition()));
        else
        	position.setVisibility(View.GONE);
        
        if(person.getCompany().length() > 0)
        	company.setText(Html.fromHtml(person.getCompany()));
        else 
        	company.setVisibility(View.GONE);
        
        // An age of zero or less leaves the age view at its layout default.
        if(person.getAge() > 0) {
            age.setText(String.valueOf(person.getAge()) + " " +
            		getString(R.string.age_postfix));
        }
        
        // The email button, shown only for a public email, opens a send intent addressed to the
        // person; failures such as a missing mail app are only logged.
        if(person.getEmail().length() > 0 && person.isEmailPublic()){
	        emailTxt.setText(person.getEmail());
	        
	        emailBtn.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View arg0) {
	            	try{
		                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { person.getEmail() });
		                emailIntent.setType("text/plain");
		                startActivity(emailIntent);
	            	} catch (Exception e){
	                    Log.e("com.talnomex.conference", "Error", e);  
	                }
	            }
	        });
        
        } else {
        	emailBtn.setVisibility(View.GONE);
        }
        
        if(person.getPhone().length() > 0){
        	
        	// The phone row gets the selector_btn_cell_both background when there is no email, or
        	// when the email is not marked public.
        	if(person.getEmail().length() == 0 || !person.isEmailPublic()){
        		phoneBtn.setBackgroundResource(R.drawable.selector_btn_cell_both);
        	}
        	
	        phoneTxt.setText(person.getPhone());
	        
	            phoneBtn.setOnClickListener(new View.OnClickListener() {
		          public void onClick(View v) {
		              try {
		            	  
	                      String number = "";
	                      
	                      // Keeps only digits for the tel: URI, e.g. "+1 (555) 010-2030" becomes
	                      // "15550102030"; the plus sign is dropped too.
	                      for (int i = 0; i < person.getPhone().length(); i++) {
	                    	  if (Character.isDigit(person.getPhone().charAt(i))) {
	                              number += person.getPhone().charAt(i);
	                          }
	                      }
		                  
		                  Intent intent = new Intent(Intent.ACTION_DIAL);
		                  intent.setData(Uri.parse("tel:"+
		                		  				number.trim()));
		                  startActivity(intent);
		              } catch (Exception e) {
		            	  Log.e("com.talnomex.conference", "Error", e);		
		              }
		          }
		      });
        }
        else {
            phoneBtn.setVisibility(View.GONE);
        }

        // Opens the meeting page in WebPageActivity, with a URL built from the person id, event
        // token, stored USER_TOKEN, CLIENT_ID and language.
        meetingBtn.setOnClickListener(new View.OnClickListener() {	
	          public void onClick(View v) {
	        	  Intent intent = new Intent(getActivity(), WebPageActivity.class);
	        	  intent.putExtra("title", getString(R.string.set_meeting));
	        	  intent.putExtra("url", "https://www.meeting-calendar.example/calendar/#/otherCalendar//?uid=" + person.getId() + "&eventToken=" + Customization.getEventToken() + "&userToken=" + PreferencesUtil.getString("USER_TOKEN") + "&clientID=" + Customization.CLIENT_ID + "&lang=" + lang);
	        	  startActivity(intent);
	          }
		});
        
        // Prefills a new contact with the name, email, digit-only phone, and the company and
        // position with their HTML rendered.
        addContactBtn.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View v) {
	              
	        		String number = ""; //define the number string
	        		for (int i = 0; i < person.getPhone().length(); i++) {
		        		if (Character.isDigit(person.getPhone().charAt(i))) {  //check if the character is digit
		        			number += person.getPhone().charAt(i);
		        		}
	        		}
	        		
	        		Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
	        		intent.putExtra(ContactsContract.Intents.Insert.NAME, person.getFirstName() + " " + person.getLastName());
	        		intent.putExtra(ContactsContract.Intents.Insert.EMAIL, person.getEmail());
	        		intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
	        		intent.putExtra(ContactsContract.Intents.Insert.COMPANY, Html.fromHtml(person.getCompany()));
	        		intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, Html.fromHtml(person.getPosition()));
	        		startActivity(intent);        		
	        
	          }
		});        
       
       
        // Speakers get no contact controls; this runs after the listeners are set, so it overrides
        // the visibility chosen above.
        if(person.getType() == Person.PersonTypeSpeaker || person.getType() == Person.PersonTypeSpeakerFeatured) {
        	addContactBtn.setVisibility(View.GONE);
        	msgContactBtns.setVisibility(View.GONE);
        	phoneBtn.setVisibility(View.GONE);
        	emailBtn.setVisibility(View.GONE);
        	privateMsgBtn.setVisibility(View.GONE);
        }
        
        if(!isArtist){
	        /* show image */
	        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
	        // Fixed 50dp square request, e.g. on a 2.0 density screen px is 100 and the URL ends
	        // in "/<id>/100x100.jpg".
	        String url = Customization.STATIC_USER + person.getId() + "/" + 
	        		     px + "x" +
	        		     px + ".jpg";
	        
	        
	        if(avatarImgBtn == null) System.err.println("asd avatarimgbtn null");
	        
	        if(url == null) System.err.println("asd url null");
	        
	        if(placeholder == null) System.err.println("asd placeholder null");
	        
	        ImageManager.getInstance().getImage(avatarImgBtn, url, userImageTimestamp, 
	        									placeholder, true);
        } else {
        	
        	// Shows the rounded placeholder at once; the real image is requested only after
        	// layout, when the view's size is known.
        	avatarImgBtn.setImageBitmap(ImageUtil.getRoundedSquareBitmap(placeholder));
        	
        	final ViewTreeObserver observer = avatarImgBtn.getViewTreeObserver();
    		
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			    public void onGlobalLayout() {
			    	// request the image at the laid-out size of the avatar
			    	String url = Customization.STATIC_USER + person.getId() + "/" + 
		        		     avatarImgBtn.getWidth()+ "x" +
		        		     avatarImgBtn.getHeight()+ ".jpg";
			    	
			    	// Same URL scheme as above but using the measured width and height, so the
			    	// request matches the laid-out avatar size.
			    	ImageManager.getInstance().getImage(avatarImgBtn, url, userImageTimestamp, 
			    										ImageUtil.getRoundedSquareBitmap(placeholder), true);
			    	
			    	// One-shot: removing the listener keeps later layouts from sending more image
			    	// requests.
			    	avatarImgBtn.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			      }
			 });
        }
        
        
        /* private messages */
        privateMsgBtn.setOnClickListener(new View.OnClickListener() {	
      	          public void onClick(View v) {
      	        	  
      	        	// Passes the id, full name and image timestamp the conversation screen needs
      	        	// to show this person.
      	        	Intent intent = new Intent(getActivity(), PrivateConversationActivity.class);
      	        	intent.putExtra("id", person.getId());
      	        	intent.putExtra("name", person.getFirstName() + " " + person.getLastName());
      	        	intent.putExtra("image_timestamp", person.getImageTimestamp());
      	        	startActivity(intent);
      	          	}
      		});
    }
}
