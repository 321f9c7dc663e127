/*
 * Lets the user view and edit their own profile, then saves it to the profile service. onCreate
 * reads the launch extras and builds the form in initGui. Except when "from" is 0 or the social
 * type is Twitter, it then fetches the current profile; WebServiceCallbackRead fills the fields,
 * the visibility toggles, the password hints and the avatar state. The Done item runs saveData,
 * which posts the form, the static description and the joined tags, with a photo file when one was
 * picked, and WebServiceCallback then stores the returned identity in preferences and moves on.
 * Photos come from the camera (request 3, then CropImage as request 5) or from a cropping gallery
 * pick (request 4), and both paths end in changePhotoSize. Password changes go through saveDataPw
 * and WebServiceCallbackPw separately from the profile save, and a broadcast receiver shows
 * notification banners that hide themselves after five seconds.
 */
package com.talnomex.conference.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Sha1;
import com.jalvito.util.StringManager;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.util.WebServiceClient.IWebserviceCallback;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;
import com.talnomex.util.AddPictureDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The whole screen state lives in instance fields, except description and the two tag lists, which
 * are static. Because they are static, their last values outlive this instance, and saveData sends
 * whatever was stored in them most recently.
 */
@SuppressLint("NewApi")
public class EditProfileActivity extends SherlockActivity {

	
	/**
	 * The Done item is hidden when the launch intent carried menuHide true. onCreate reads that
	 * extra and then calls invalidateOptionsMenu, so the menu is rebuilt with the right
	 * visibility.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.edit_profile_menu, menu);
		if (menuHide) {
			menu.findItem(R.id.done).setVisible(false);
		} else {
			menu.findItem(R.id.done).setVisible(true);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	private Resources res;
	private Bitmap placeholder;
	
	/**
	 * These values are compared with the "socialType" launch extra. Zero or any other value means
	 * a plain edit with no social sign-up.
	 */
	public static final int socialLinkedIn = 1;
	public static final int socialFacebook = 2;
	public static final int socialTwitter = 3;
	/**
	 * The avatar URL embeds the view's pixel size, so both sizes stay -1 until the first layout
	 * pass. The layout listener and the read callback can each request the avatar once both size
	 * and userId are known, and imageLoaded makes sure only the first of them does it.
	 */
	private boolean imageLoaded = false;
	private int imgWidth = -1;
	private int imgHeight = -1;
	
	EditText firstName;
	EditText lastName;
	EditText age;
	EditText phone;
	EditText company;
	EditText position;
	Button phoneVisible;
	/**
	 * Each of these Buttons acts as a checkbox. The boolean beside it is the value sent on save,
	 * and the right-hand drawable only mirrors that boolean.
	 */
	boolean phoneVisibleLocalState;
	Button chatVisible;
	boolean chatVisibleLocalState;
	Button emailVisible;
	boolean emailVisibleLocalState;
	/**
	 * Set from the read response. It decides whether the two password fields mean old/new (a
	 * change) or new/repeat (a first set), and which service saveDataPw calls.
	 */
	boolean isPasswordSet;
	ImageView avatar;
	Button addImage;
	Button removeImage;
	Button savePassword;
	EditText oldPassword;
	EditText newPassword;
	EditText repeatPassword;
	LinearLayout llSkills;
	LinearLayout llDescription;
	/**
	 * Stays -1 until a profile is read, and the layout listener builds no avatar URL while it is
	 * negative.
	 */
	int userId = -1;
	/**
	 * Passed to ImageManager together with each avatar URL. It starts from the stored preference
	 * and is refreshed from the save response.
	 */
	int userImageTimestamp = 0;
	/**
	 * Joins the tags into the single "tags" parameter, so the list ["java", "ux"] is sent as
	 * "java!SPRTR!ux".
	 */
	private String separatorTag = "!SPRTR!";
	/**
	 * Filled from the read response and sent unchanged by saveData, including when it is null
	 * because no read took place.
	 */
	public static String description;
	private static List<String> defaultTags = new ArrayList<String>();
	private static List<String> myTags = new ArrayList<String>();
	/**
	 * Replaced by a new dialog on each request, and the callbacks dismiss whichever instance is
	 * current at that moment.
	 */
	private ProgressDialog progressDialog;
	boolean menuHide = false;

	/**
	 * Returns the list object itself rather than a copy, so a caller's changes are seen by every
	 * other reader.
	 */
	public static List<String> getDefaultTags() {
		synchronized (defaultTags) {
			return defaultTags;
		}
	}

	public static void setDefaultTags(List<String> defaultTags) {
		synchronized (defaultTags) {
			EditProfileActivity.defaultTags = defaultTags;
		}
	}

	/**
	 * Returns the live static list, which saveData joins with separatorTag when it saves.
	 */
	public static List<String> getMyTags() {
		synchronized (myTags) {
			return myTags;
		}
	}

	public static void setMyTags(List<String> myTags) {
		synchronized (myTags) {
			EditProfileActivity.myTags = myTags;
		}
	}

	/**
	 * Set from isAvatarSet == 1 in the read response. It chooses the add button's label and
	 * background and whether the remove button shows.
	 */
	boolean hasAvatar = false;

	/**
	 * photoTaken means fTakePhoto holds a new image to upload. deletePhoto is set by the remove
	 * button and cleared when a new photo arrives, and saveData uploads the file only when
	 * photoTaken is true and deletePhoto is false.
	 */
	boolean photoTaken = false;
	boolean deletePhoto = false;

	/**
	 * The "from" extra. When it is 0 (a new profile), the screen has no up button, chat is forced
	 * on, no read is made, and a successful save opens MainActivity. Only when it is 1 is the
	 * server's chat setting kept.
	 */
	int activityStartedFrom = 0;

	int socialNetworkType = 0;

	String photoUrl = "";

	/**
	 * A fixed file name, so every gallery crop writes to and reads from the same temporary file.
	 */
	private static final String TEMP_PHOTO_FILE = "tempPhoto.jpg";

	/**
	 * Orientation and theme are set before super.onCreate and setContentView so they take effect
	 * on this window. The result defaults to RESULT_CANCELED, and only a successful save replaces
	 * it with RESULT_OK.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Extra-large screens may rotate freely, and all other screens are locked to portrait.
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		setResult(RESULT_CANCELED);
		ActionBarUtil.setTheme();
		this.setTheme(ActionBarUtil.THEME);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_profile);
		((TextView)findViewById(R.id.edit_profile_fill_text)).setText(StringManager.getString(this, "fill_out_your_profile"));
		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
		
		// Receives the in-app message broadcasts handled by mHandleMessageReceiver; onDestroy
		// unregisters the receiver.
		Util.registerMessageReceiver(this, mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));
		
		userImageTimestamp = PreferencesUtil.getInt("USER_IMAGE_TIMESTAMP");
		activityStartedFrom = getIntent().getIntExtra("from", 0);
		socialNetworkType = getIntent().getIntExtra("socialType", 0);
		menuHide = getIntent().getBooleanExtra("menuHide", false);
		photoUrl = getIntent().getStringExtra("photoUrl");
		photoTaken = getIntent().getBooleanExtra("photoTaken", false);
		// The camera file and its URI are restored so that a capture result arriving after
		// recreation still finds the captured image.
		if (savedInstanceState != null) {
			fTakePhoto = (File) savedInstanceState.getSerializable("fTakePhoto");
			mImageCaptureUri = savedInstanceState.getParcelable("mImageCaptureUri");
		}

		invalidateOptionsMenu();
		res = getResources();
		placeholder = BitmapFactory.decodeResource(res, R.drawable.user_picture_placeholder);
		// initGui must run before the branches below, because they use chatVisible and the read
		// callback fills the views that initGui looks up.
		initGui();
		// A new profile starts with chat shown as checked and with its local state true, and no
		// existing data is fetched.
		if (activityStartedFrom == 0) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);

			getSupportActionBar().setTitle(R.string.complete_your_profile);
			chatVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.icon_checkbox_checked, 0);
			chatVisibleLocalState = true;
		} else {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			// During social sign-up the up button is turned off, so the screen can't be left
			// through it. For Twitter, readData sends no request, so the form keeps only the
			// launch extras.
			if (socialNetworkType == socialLinkedIn) {
				getSupportActionBar().setTitle(R.string.complete_your_profile);
				getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				readData(socialLinkedIn);
			} else if (socialNetworkType == socialFacebook) {
				getSupportActionBar().setTitle(R.string.complete_your_profile);
				getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				readData(socialFacebook);
			} else if (socialNetworkType == socialTwitter) {
				getSupportActionBar().setTitle(R.string.complete_your_profile);
				getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				readData(socialTwitter);
			} else {
				getSupportActionBar().setTitle(R.string.edit_profile);
				readData(0);
			}
		}
		// Keeps the soft keyboard hidden when the screen first opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Edit profile view");
		System.err.println("asd activitystartedfrom " + activityStartedFrom);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Looks up every view and wires its listener. The names from the launch extras are filled in
	 * last, and a later read response overwrites them.
	 */
	private void initGui() {
		invalidateOptionsMenu();
		firstName = (EditText) findViewById(R.id.edit_profile_first_name);
		lastName = (EditText) findViewById(R.id.edit_profile_last_name);
		age = (EditText) findViewById(R.id.edit_profile_age);
		position = (EditText) findViewById(R.id.edit_profile_position);
		company = (EditText) findViewById(R.id.edit_profile_company);
		phone = (EditText) findViewById(R.id.edit_profile_phone);
		avatar = (ImageView) findViewById(R.id.edit_provile_image);
		addImage = (Button) findViewById(R.id.edit_profile_add);
		removeImage = (Button) findViewById(R.id.edit_profile_remove);
		phoneVisible = (Button) findViewById(R.id.edit_profile_phone_enabled);
		chatVisible = (Button) findViewById(R.id.edit_profile_chat_enabled);
		emailVisible = (Button) findViewById(R.id.edit_profile_email_enabled);
		oldPassword = (EditText) findViewById(R.id.edit_profile_old_password);
		newPassword = (EditText) findViewById(R.id.edit_profile_new_password);

		// The masked password fields keep the default typeface.
		oldPassword.setTypeface(Typeface.DEFAULT);
		oldPassword.setTransformationMethod(new PasswordTransformationMethod());
		newPassword.setTypeface(Typeface.DEFAULT);
		newPassword.setTransformationMethod(new PasswordTransformationMethod());

		savePassword = (Button) findViewById(R.id.edit_profile_save_password);

		llSkills = (LinearLayout) findViewById(R.id.edit_profile_skills_ll);
		llDescription = (LinearLayout) findViewById(R.id.edit_profile_desc_ll);
		TextView skillsText = (TextView) findViewById(R.id.edit_profile_skills_tags);

		chatVisible.setText(StringManager.getString(this, "chat_show"));
		// When the event type is 2, the position and company rows are hidden. Their fields still
		// exist, so saveData sends them as empty strings unless the read response filled them.
		if (Customization.getEVENT_TYPE() == 2) {
			LinearLayout llPosition = (LinearLayout) findViewById(R.id.edit_profile_position_layout);
			LinearLayout llCompany = (LinearLayout) findViewById(R.id.edit_profile_company_layout);
			
			llPosition.setVisibility(View.GONE);
			llCompany.setVisibility(View.GONE);
		}
		skillsText.setText(StringManager.getString(this, "skills"));
		
		// Opens the tag editor and the description editor without waiting for a result. What they
		// change reaches saveData only through the static tags and description.
		llSkills.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EditProfileActivity.this, EditTagsActivity.class);
				startActivity(intent);
			}
		});

		llDescription.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EditProfileActivity.this, EditDescriptionActivity.class);
				startActivity(intent);
			}
		});
		// saveDataPw always takes the intended new password first. When a password exists, the
		// fields hold old then new, so the new field is passed first. When none exists, they hold
		// new then repeat, and they are passed in that order.
		savePassword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPasswordSet) {
					saveDataPw(newPassword.getText().toString(), oldPassword.getText().toString());
				} else {
					saveDataPw(oldPassword.getText().toString(), newPassword.getText().toString());
				}
			}
		});

		// Each tap flips the local flag and swaps the drawable to match. The same pattern is used
		// for chat and email below.
		phoneVisible.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				phoneVisibleLocalState = !phoneVisibleLocalState;
				if (phoneVisibleLocalState) {
					phoneVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.icon_checkbox_checked, 0);
				} else {
					phoneVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.icon_checkbox_unchecked, 0);
				}
			}
		});
		chatVisible.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				chatVisibleLocalState = !chatVisibleLocalState;
				if (chatVisibleLocalState) {
					chatVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.icon_checkbox_checked, 0);
				} else {
					chatVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.icon_checkbox_unchecked, 0);
				}
			}
		});
		emailVisible.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				emailVisibleLocalState = !emailVisibleLocalState;
				if (emailVisibleLocalState) {
					emailVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.icon_checkbox_checked, 0);
				} else {
					emailVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.icon_checkbox_unchecked, 0);
				}
			}
		});

		// For Twitter no layout listener is added, so the avatar is requested only if the read
		// callback finds a known size. The listener stays registered and runs on every layout
		// pass, and imageLoaded stops it from loading the avatar again.
		if (socialNetworkType != socialTwitter) {
			// the avatar URL needs the laid-out size of the image view
			ViewTreeObserver vto =  avatar.getViewTreeObserver(); 
			vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() { 
				@Override 
				public void onGlobalLayout() {
					imgWidth = avatar.getWidth();
					imgHeight = avatar.getHeight(); 
					if (hasAvatar && !imageLoaded && userId >=0) {
						System.err.println("imgWidthandHeight");
						String url = Customization.STATIC_USER + userId + "/"+avatar.getWidth()+"x"+avatar.getHeight()+".jpg";
						ImageManager.getInstance().getImage(avatar, url, userImageTimestamp, placeholder);
						imageLoaded = true;
					}
				} 
			});

		}

		// At first creation hasAvatar is still false, so this shows "add photo". The read callback
		// applies the same choice again once the avatar state is known.
		if (hasAvatar) {
			addImage.setText(R.string.change_photo);
			addImage.setBackgroundResource(R.drawable.selector_btn_cell_top);
			removeImage.setVisibility(View.VISIBLE);
		} else {
			addImage.setText(R.string.add_photo);
			addImage.setBackgroundResource(R.drawable.selector_btn_cell_single);
			removeImage.setVisibility(View.INVISIBLE);
		}

		// Only marks the photo for deletion and shows the placeholder. The delete request itself
		// is sent by saveData.
		removeImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				deletePhoto = true;
				avatar.setImageResource(R.drawable.user_picture_placeholder);
			}
		});

		// The dialog offers the camera or the gallery, and each choice starts its intent and then
		// closes the dialog.
		addImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final AddPictureDialog dialog = new AddPictureDialog(EditProfileActivity.this);
				dialog.show();
				dialog.setCameraOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						doTakePhotoAction();
						dialog.dismiss();
					}
				});
				dialog.setGalleryOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						doGetFromGalleryAction();
						dialog.dismiss();
					}
				});
			}
		});
		firstName.setText(getIntent().getStringExtra("first_name"));
		lastName.setText(getIntent().getStringExtra("last_name"));
	}

	/**
	 * Both home ids close the screen without saving, so the result stays RESULT_CANCELED. Done
	 * runs saveData and consumes the event.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case com.slidingmenu.lib.R.id.abs__home:
			finish();
			break;
        case R.id.done:
     	saveData();
            return true;
		}
		return false;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Both names are required; when either is empty, a toast is shown and nothing is sent.
	 */
	private void saveData() {
		if (firstName.getText().length() == 0 || lastName.getText().length() == 0) {
			Toast.makeText(this, R.string.obligatory_fields, Toast.LENGTH_LONG).show();
		} else {
			progressDialog = new ProgressDialog(this);
			progressDialog.show();
			progressDialog.setMessage(getString(R.string.updating_account_));
			String url = NetworkUtils.PROFILE_SERVICE;
			Map<String, String> params = new HashMap<String, String>();
			params.put("first_name", firstName.getText().toString());
			params.put("last_name", lastName.getText().toString());
			params.put("person_age", age.getText().toString());
			params.put("position", position.getText().toString());
			params.put("company_name", company.getText().toString());
			params.put("phone", phone.getText().toString());
			// The three visibility flags are sent as "1" or "0" from the local toggle states, not
			// from what the drawables show.
			params.put("is_phone_public", phoneVisibleLocalState ? "1" : "0");
			params.put("is_email_public", emailVisibleLocalState ? "1" : "0");
			params.put("is_privatemsg_public", chatVisibleLocalState ? "1" : "0");
			// The email is sent only when the launch intent carried one.
			if (getIntent().hasExtra("email")) params.put("email", getIntent().getStringExtra("email"));
			params.put("description", description);
			// tags are sent as one string joined with separatorTag
			String myTagsText = "";
			// The separator goes after every tag except the last. For example, three tags a, b and
			// c give "a!SPRTR!b!SPRTR!c", and an empty or null list sends "".
			if(myTags!= null &&  myTags.size() >0){
				for (int i = 0; i < myTags.size(); i++) {
					if (i == myTags.size() - 1) {
						myTagsText += myTags.get(i);
					} else {
						myTagsText += myTags.get(i) + separatorTag;
					}
				}
			}
			params.put("tags", myTagsText);
			// The avatar delete is sent as its own request, next to the profile post, and its
			// callback ignores both the response and any error.
			if (deletePhoto) {
				WebServiceClient.doDelete(NetworkUtils.DELETE_AVATAR,
						new WebServiceCallbackDelete(NetworkUtils.DELETE_AVATAR));

			}
			// A newly chosen photo is posted with the form by passing its file path. After a
			// removal, the profile is posted without any file.
			if (photoTaken && !deletePhoto) {
				WebServiceClient.doPost(url, params, fTakePhoto.getAbsolutePath(),
						new WebServiceCallback(url));
			} else {
				WebServiceClient.doPost(url, params, new WebServiceCallback(url));
			}
		}
	}

	/**
	 * Only a plain edit, LinkedIn or Facebook fetches the current profile. Twitter and any other
	 * value send nothing and show no progress dialog.
	 */
	private void readData(int socialNetType) {
		if ((socialNetType == 0) || (socialNetType == socialLinkedIn)
				|| (socialNetType == socialFacebook)) {
			progressDialog = new ProgressDialog(EditProfileActivity.this);
			progressDialog.show();
			progressDialog.setMessage(getString(R.string.getting_data_));
			String url = NetworkUtils.PROFILE_SERVICE;
			WebServiceClient.doGet(url, new WebServiceCallbackRead(url));
		}
	}

	/**
	 * The "type" extra selects the banner: 1 is a private message, 3 is news, 4 is an appointment
	 * with an "invId", and 5 or 6 is the appointment calendar. Any other type is ignored. Each
	 * banner is shown and animated, and then hidden 5000 ms later through NotificationHandler.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			int type = intent.getExtras().getInt("type");
			if (type == 1) {
				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				String msgBody = intent.getExtras().getString("body");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// On extra-large screens, MainActivity is reopened with the sender id and
						// notification type 1. Elsewhere, the conversation screen opens directly
						// and the banner is hidden first.
						if(Util.isIfXlarge()){
							Intent intent = new Intent(context, MainActivity.class);
							intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
							intent.putExtra("id_notification", personId);
							intent.putExtra("type_notification", 1);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}else {
							Intent notificationIntent = new Intent(context,
									PrivateConversationActivity.class);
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
				Animation a = AnimationUtils.loadAnimation(context, R.anim.notification);
				notificationBtn.startAnimation(a);
				Handler handler = new NotificationHandler(notificationBtn);
				handler.sendMessageDelayed(new Message(), 5000);
			} else if (type == 3) {
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new OnClickListener() {
					@Override public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});
				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				Animation a = AnimationUtils.loadAnimation(context, R.anim.notification);
				notificationBtn.startAnimation(a);
				Handler handler = new NotificationHandler(notificationBtn);
				handler.sendMessageDelayed(new Message(), 5000);
			} else if (type == 4) {
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new OnClickListener() {

					@Override public void onClick(View arg0) {
						Intent intentAppointment = new Intent(context,
								CalendarAppointmentDetailsActivity.class);
						// The appointment id is read from the broadcast intent when the banner is
						// tapped, not when the broadcast arrives.
						intentAppointment.putExtra("appointment_id",
								intent.getExtras().getInt("invId"));
						intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentAppointment);

					}
				});
				notifTitle.setText(context.getResources().getString(R.string.appointment));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				Animation a = AnimationUtils.loadAnimation(context, R.anim.notification);
				notificationBtn.startAnimation(a);
				Handler handler = new NotificationHandler(notificationBtn);
				handler.sendMessageDelayed(new Message(), 5000);
			} else if(type == 5 || type == 6){
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new OnClickListener() {
					@Override public void onClick(View arg0) {
						Intent notificationIntent = new Intent(context, CalendarViewPagerActivity.class);
						notificationIntent.putExtra("title", context.getString(R.string.appointment));
						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(notificationIntent);
						}
				});
				notifTitle.setText(context.getResources().getString(R.string.appointment));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				Animation a = AnimationUtils.loadAnimation(context, R.anim.notification);
				notificationBtn.startAnimation(a);
				Handler handler = new NotificationHandler(notificationBtn);
				handler.sendMessageDelayed(new Message(), 5000);
			}
		}
	};
	/**
	 * Hides the view it was given when any message arrives, so the empty delayed message serves
	 * only as a timer.
	 */
	public class NotificationHandler extends Handler {

		View v;

		public NotificationHandler(View v) {
			this.v = v;
		}

		@Override public void handleMessage(Message msg) {
			v.setVisibility(View.GONE);
		}

	}
	/**
	 * Ignores both the response and any error, so the outcome of an avatar deletion is never shown
	 * to the user.
	 */
	private class WebServiceCallbackDelete implements IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallbackDelete(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
		}

		@Override
		public void onError(Exception exception) {

		}
	}

	/**
	 * Parses the response into a Person and copies it into the form and the local toggle states. A
	 * null result only dismisses the progress dialog and leaves the form unchanged.
	 */
	private class WebServiceCallbackRead implements IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallbackRead(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			Person result = parser.getPerson(response);
			progressDialog.dismiss();
			System.err.println("result: " + result);
			if (result != null) {
				userId = result.getId();
				System.err.println("userId: " + userId);
				firstName.setText(result.getFirstName());
				lastName.setText(result.getLastName());
				// Position and company arrive as HTML, so Html.fromHtml turns entities into plain
				// text before display.
				position.setText(Html.fromHtml(result.getPosition()));
				company.setText(Html.fromHtml(result.getCompany()));
				phone.setText(result.getPhone());
				// Age is shown only when it is positive, so 0 leaves the field empty and saveData
				// then sends "".
				if(result.getAge()>0){
					age.setText(String.valueOf(result.getAge()));
				}
				description = result.getDesc();
				// Replaces the static tag list with the response's list, which saveData later
				// joins and sends.
				setMyTags(new ArrayList<String>());
				setMyTags(result.getTags());
				if (result.isEmailPublic()) {
					emailVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.icon_checkbox_checked, 0);
				} else {
					emailVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.icon_checkbox_unchecked, 0);
				}
				if (result.isPhonePublic()) {
					phoneVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.icon_checkbox_checked, 0);
				} else {
					phoneVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.icon_checkbox_unchecked, 0);
				}
				// Only a screen opened with from == 1 keeps the server's chat setting. In every
				// other case, chat is forced on in the result object as well, so the local state
				// and the "USER_CHAT" preference also become true.
				if (activityStartedFrom == 1) {
					if (result.isPrivateMsgPublic()) {
						chatVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								R.drawable.icon_checkbox_checked, 0);
					} else {
						chatVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								R.drawable.icon_checkbox_unchecked, 0);
					}
				} else {
					chatVisible.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.icon_checkbox_checked, 0);
					result.setPrivateMsgPublic(true);
				}
				phoneVisibleLocalState = result.isPhonePublic();
				emailVisibleLocalState = result.isEmailPublic();
				chatVisibleLocalState = result.isPrivateMsgPublic();
				PreferencesUtil.putBoolean("USER_CHAT", result.isPrivateMsgPublic());
				System.err.println("read:"+ PreferencesUtil.getBoolean("USER_CHAT"));
				isPasswordSet = result.isPasswordSet();
				// Without a password, the hints change to new/repeat to match the order in which
				// savePassword passes the fields.
				if (!result.isPasswordSet()) {
					oldPassword.setHint(R.string.new_password);
					newPassword.setHint(R.string.repeat_password);
				}
				if (result.getIsAvatarSet() == 1) {
					hasAvatar = true;
				} else {
					hasAvatar = false;
				}

				// Loads the avatar here only if layout has already measured the view. Otherwise,
				// the layout listener loads it once the size is known.
				if (hasAvatar && !imageLoaded && imgWidth >=0 && imgHeight >=0) {
					String url = Customization.STATIC_USER + userId + "/"+imgWidth+"x"+imgHeight+".jpg";
					ImageManager.getInstance().getImage(avatar, url, userImageTimestamp, placeholder);
					imageLoaded = true;
				}

				if (hasAvatar) {
					addImage.setText(R.string.edit_picture);
					addImage.setBackgroundResource(R.drawable.selector_btn_cell_top);
					removeImage.setVisibility(View.VISIBLE);
				} else {
					addImage.setText(R.string.add_photo);
					addImage.setBackgroundResource(R.drawable.selector_btn_cell_single);
					removeImage.setVisibility(View.INVISIBLE);
				}
			}
		}

		@Override
		public void onError(Exception exception) {
			// Shows a retry dialog. Reload reuses the current progress dialog and sends the same
			// GET again with a new callback.
			if (exception instanceof Exception) {
				progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(EditProfileActivity.this,
						EditProfileActivity.this.getString(R.string.error), true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						progressDialog.show();
						String url = NetworkUtils.PROFILE_SERVICE;
						WebServiceClient.doGet(url, new WebServiceCallbackRead(url));
						dialog.dismiss();
					}
				});
			}
		}
	}

	/**
	 * Handles the save response. A result whose id is negative only dismisses the dialog, and the
	 * screen stays open for another attempt.
	 */
	private class WebServiceCallback implements IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {

			JSonParser parser = new JSonParser();
			Person result = parser.getPerson(response);
			progressDialog.dismiss();
			if (result.getId() >= 0) {
				PreferencesUtil.putInt("USER_IMAGE_TIMESTAMP",
						result.getImageTimestamp());
				userImageTimestamp = result.getImageTimestamp();
				PreferencesUtil.putBoolean("USER_CHAT", result.isPrivateMsgPublic());
				// The stored "GCM_TOKEN" preference is removed on every successful save.
				PreferencesUtil.remove("GCM_TOKEN");
				PreferencesUtil.putString("USER_NAME", result.getFirstName() + " "
						+ result.getLastName());
				

					// Stored as company alone or as company and position joined with " / ", so
					// "Foo" and "Lead" give "Foo / Lead". An empty position gives just "Foo".
					PreferencesUtil.putString("USER_COMPANY", Html.fromHtml(result.getCompany())
					+ (TextUtils.isEmpty(result.getPosition()) ? ""
					: (" / " + Html.fromHtml(result.getPosition()))));
				PreferencesUtil.putInt("USER_IMAGE_TIMESTAMP",
						result.getImageTimestamp());
				PreferencesUtil.putInt("USER_ID", result.getId());
				// A new profile goes to MainActivity. LinkedIn and Facebook sign-ups go to
				// SetPasswordActivity when no password is set, and to MainActivity otherwise.
				// Twitter goes to MainActivity, and a plain edit just closes. Every one of these
				// paths sets RESULT_OK.
				if (activityStartedFrom == 0) {
					Intent intent = new Intent(EditProfileActivity.this,
							MainActivity.class);
					intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
					startActivity(intent);
					setResult(RESULT_OK);
					EditProfileActivity.this.finish();
				} else {
					if (socialNetworkType == socialLinkedIn) {
						Intent intent = new Intent(EditProfileActivity.this, result.isPasswordSet() ? MainActivity.class : SetPasswordActivity.class);
						intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
						startActivity(intent);
					} else if (socialNetworkType == socialFacebook) {
						Intent intent = new Intent(EditProfileActivity.this, result.isPasswordSet() ? MainActivity.class : SetPasswordActivity.class);
						intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
						startActivity(intent);
					} else if (socialNetworkType == socialTwitter) {
						Intent intent = new Intent(EditProfileActivity.this, MainActivity.class);
						intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
						startActivity(intent);
					}
					setResult(RESULT_OK);
					EditProfileActivity.this.finish();
				}
			}
		}

		@Override
		public void onError(Exception exception) {
			// Reload calls saveData again, which rebuilds the parameters from the current fields
			// and creates a new progress dialog.
			if (exception instanceof Exception) {
				progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(EditProfileActivity.this,
						EditProfileActivity.this.getString(R.string.error), true, true);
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

	/**
	 * Keeps the url and the already-hashed params so that a retry posts exactly the same request.
	 */
	private class WebServiceCallbackPw implements IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;
		Map<String, String> params;

		public WebServiceCallbackPw(String url, Map<String, String> params) {
			this.url = url;
			this.params = params;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();

			progressDialog.dismiss();

			// On success, the fields are cleared and the hints go back to old/new. When the
			// response is not valid, the parsed error message is shown in a toast.
			if (parser.isValid(response)) {
				Toast.makeText(EditProfileActivity.this,
						App.getContext().getString(R.string.password_changed), Toast.LENGTH_SHORT)
						.show();
				oldPassword.setHint(R.string.old_password);
				newPassword.setHint(R.string.new_password);
				oldPassword.setText("");
				newPassword.setText("");
			} else {
				ConnectionError error = parser.getError(response);
				Toast.makeText(EditProfileActivity.this, error.getMessage(), Toast.LENGTH_SHORT)
						.show();
			}
		}

		@Override public void onError(Exception exception) {
			if (exception instanceof Exception) {
				progressDialog.dismiss();

				final WarningDialog dialog = new WarningDialog(EditProfileActivity.this,
						EditProfileActivity.this.getString(R.string.error), true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {

					@Override public void onClick(View v) {
						progressDialog.show();
						WebServiceClient.doPost(url, params,
								new WebServiceCallbackPw(url, params));
						dialog.dismiss();
					}
				});
			}
		}
	}

	/**
	 * pw is the intended new password, and oldPw is either the old password or the repeated entry.
	 * Both must be non-empty. The case-insensitive comparison must differ from isPasswordSet. For
	 * example, with no password set, "abc" and "abd" give false == false, so the mismatch is
	 * rejected. With a password set, matching old and new values are rejected. Passwords are sent
	 * only as Sha1.getHash values, and every rejection hides the progress dialog that was shown
	 * first.
	 */
	private void saveDataPw(String pw, String oldPw) {
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.sending_data_));
		Map<String, String> params = new HashMap<String, String>();
		if (!pw.isEmpty() && !oldPw.isEmpty()) {
			if (pw.equalsIgnoreCase(oldPw) == isPasswordSet) {
				Toast.makeText(this, App.getContext().getResources().getString(isPasswordSet ? R.string.password_error_new : R.string.password_error), Toast.LENGTH_LONG).show();
				progressDialog.hide();
				return;
			} else { 
				String url;
				if (isPasswordSet) {
					if (oldPw.equalsIgnoreCase(pw) || oldPw.equalsIgnoreCase("")) {
						Toast.makeText(this, App.getContext().getResources().getString(R.string.password_error),
								Toast.LENGTH_LONG).show();
						progressDialog.hide();
						return;
					}
					
					url = NetworkUtils.CHANGE_PASSWORD_SERVICE;
					
					params.put("old_password", Sha1.getHash(oldPw));
					params.put("new_password", Sha1.getHash(pw));
					
				} else {
					if (pw.equalsIgnoreCase("")) {
						Toast.makeText(this, App.getContext().getResources().getString(R.string.password_error),
								Toast.LENGTH_LONG).show();
						progressDialog.hide();
						return;
					}
					
					url = NetworkUtils.SET_PW_SERVICE;
					params.put("password", Sha1.getHash(pw));
				}
				
				WebServiceClient.doPost(url, params,
						new WebServiceCallbackPw(url, params));
			}
		} else {
			Toast.makeText(this, App.getContext().getResources().getString(R.string.password_error),
					Toast.LENGTH_LONG).show();
			progressDialog.hide();
		}

	}

	/**
	 * The gallery crop and the CropImage screen both ask for a 1:1 crop at 300x300.
	 */
	protected int outputX = 300;
	protected int outputY = 300;
	protected int aspectX = 1;
	protected int aspectY = 1;
	protected boolean return_data = false;
	protected boolean scale = true;
	protected boolean faceDetection = false;

	/**
	 * The camera writes to a new timestamped file given through EXTRA_OUTPUT, and the result comes
	 * back as request 3. If no camera app is found, the exception is printed and nothing else
	 * happens.
	 */
	public void doTakePhotoAction() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		fTakePhoto = new File(SDCardUtil.getContentDir(this), "tmp_contact_"
				+ String.valueOf(System.currentTimeMillis()) + ".jpg");
		mImageCaptureUri = Uri.fromFile(fTakePhoto);

		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);

		try {
			intent.putExtra("return-data", false);
			startActivityForResult(intent, 3);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	private Uri getTempUri() {
		return Uri.fromFile(getTempFile());
	}

	/**
	 * Creates the fixed temporary file in the content directory when it doesn't already exist. It
	 * returns null when storage isn't mounted.
	 */
	private File getTempFile() {
		File file = null;
		if (SDCardUtil.isSDMounted()) {

			file = new File(SDCardUtil.getContentDir(this), TEMP_PHOTO_FILE);
			try {
				file.createNewFile();
			} catch (IOException e) {
				Toast.makeText(this, "FILE TEMP LOCALIZED", Toast.LENGTH_LONG).show();
			}
		}
		return file;
	}

	/**
	 * Asks the picker to crop the image and write a JPEG to the temporary file instead of
	 * returning the data. The result comes back as request 4.
	 */
	public void doGetFromGalleryAction() {
		Intent intentRW = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intentRW.setType("image/*");
		intentRW.putExtra("crop", "true");
		intentRW.putExtra("aspectX", aspectX);
		intentRW.putExtra("aspectY", aspectY);
		intentRW.putExtra("outputX", outputX);
		intentRW.putExtra("outputY", outputY);
		intentRW.putExtra("scale", scale);
		intentRW.putExtra("return-data", return_data);
		intentRW.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
		intentRW.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intentRW.putExtra("noFaceDetection", !faceDetection);
		startActivityForResult(intentRW, 4);
	}

	/**
	 * Reads the DATA column from the first row that the query returns for the URI.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * fTakePhoto is the file that saveData uploads and that onDestroy deletes. Both fields are
	 * kept across recreation in onSaveInstanceState.
	 */
	private Uri mImageCaptureUri;
	File fTakePhoto;

	/**
	 * Decodes the whole file at fTakePhoto and shows it. It then marks photoTaken and switches the
	 * buttons to their "has photo" state.
	 */
	private void changePhotoSize() {
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inPurgeable = true;
		Bitmap bitmap = BitmapFactory.decodeFile(fTakePhoto.getAbsolutePath());
		try {
			avatar.setImageBitmap(bitmap);
			photoTaken = true;
			addImage.setText(R.string.edit_picture);
			addImage.setBackgroundResource(R.drawable.selector_btn_cell_top);
			removeImage.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * After a capture, the uncropped photo is shown at once and CropImage is started with its
	 * path. When request 5 returns, fTakePhoto is shown again whatever the result code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);
		if (requestCode == 3) {
			if (resultCode == RESULT_CANCELED) {
				setResult(RESULT_CANCELED);
			} else {
				deletePhoto = false;
				Intent intentCrop = new Intent(EditProfileActivity.this, CropImage.class);
				intentCrop.putExtra("image-path", mImageCaptureUri.getPath());
				intentCrop.putExtra("scale", true);
				intentCrop.putExtra("crop", "true");
				intentCrop.putExtra("aspectX", aspectX);
				intentCrop.putExtra("aspectY", aspectY);
				intentCrop.putExtra("outputX", outputX);
				intentCrop.putExtra("outputY", outputY);
				startActivityForResult(intentCrop, 5);
				changePhotoSize();
			}
		} else if (requestCode == 4) {
			if (resultCode == RESULT_OK) {
				// The gallery's crop output is copied from the shared temporary file into a new
				// timestamped file, and photoUrl takes that file name.
				photoUrl = "tmp_contact_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
				fTakePhoto = new File(SDCardUtil.getContentDir(this), photoUrl);
				deletePhoto = false;
				File srcPhoto = getTempFile();
				try {
					copyFile(srcPhoto, fTakePhoto);
					changePhotoSize();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else if (requestCode == 5) {
			changePhotoSize();
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns 0 or less. For example, a 2500-byte file is
	 * written as 1024, 1024 and 452 bytes.
	 */
	public void copyFile(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);
		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	/**
	 * onCreate reads back only fTakePhoto and mImageCaptureUri from this bundle. The other entries
	 * are stored alongside them.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("menuHide", menuHide);
		outState.putInt("from", activityStartedFrom);
		outState.putString("first_name", firstName.getText()
				.toString());
		outState.putString("last_name", lastName.getText().toString());
		outState.putString("photoUrl", photoUrl);
		outState.putBoolean("photoTaken", photoTaken);
		outState.putSerializable("fTakePhoto", fTakePhoto);
		outState.putParcelable("mImageCaptureUri", mImageCaptureUri);
	}

	/**
	 * Deletes the current photo file. Any exception from unregistering the receiver is swallowed.
	 */
	@Override protected void onDestroy() {
		if (fTakePhoto != null && fTakePhoto.exists()) {
			fTakePhoto.delete();
		}
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

}
