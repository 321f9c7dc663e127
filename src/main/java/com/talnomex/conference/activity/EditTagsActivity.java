/*
 * Lets the user choose profile skill tags. A default tag list and the user's own tags from
 * EditProfileActivity are merged into checkable Tag rows, and the user can toggle rows or type new
 * tags. After every change, the checked names are written back through
 * EditProfileActivity.setMyTags. myList is the working list that clicks change and saveData reads,
 * and the adapter is pointed at it after each edit. On large screens the screen runs as a dialog
 * with its own exit button; elsewhere it uses the action bar and shows a tappable banner for
 * broadcast messages.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.adapter.TagsListAdapter;
import com.talnomex.conference.model.Tag;
import com.talnomex.marketingmix.R;

import java.util.ArrayList;
import java.util.List;

public class EditTagsActivity extends SherlockActivity {
	private ListView listView;
	private TagsListAdapter adapter;
	/**
	 * Working list that item clicks and the add button change and that saveData reads; rows follow
	 * the same order as the adapter's rows.
	 */
	List<Tag> myList;
	/**
	 * Read from the "id" extra, which falls back to -1 when the caller did not supply one.
	 */
	int sessionId;
	private EditText tagEdit;
	private Button sendBtn;
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme and window feature are chosen before super.onCreate and setContentView,
		// because they must be in place before the window is built.
		if (Util.isIfXlarge()) {
			setTheme(R.style.CustomHoloDialog);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		} else {
			setTheme(ActionBarUtil.THEME);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_tags);
		if (!Util.isIfXlarge()) {
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(R.string.skills);
			// Only this branch registers the message receiver, so broadcast banners appear only on
			// screens that are not extra large.
			Util.registerMessageReceiver(this, mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));
			ActionBarUtil.initActionBar(getSupportActionBar());
			getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
			getSupportActionBar().setLogo(R.drawable.icon_empty_ab);

		} else {
			ImageButton exit = (ImageButton) findViewById(R.id.exit);
			exit.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					// Hides the keyboard before finishing so it does not stay open over the
					// previous screen. Nothing is saved here because each edit has already been
					// saved through saveData(false).
					imm.hideSoftInputFromWindow(tagEdit.getWindowToken(), 0);
					finish();
				}
			});
			Button send = (Button) findViewById(R.id.send_question_send_btn);
			send.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					saveData(true);

				}
			});
			// The dialog's send button is hidden, so on large screens edits are kept only by the
			// automatic save after each change.
			send.setVisibility(View.GONE);

		}
		sessionId = getIntent().getIntExtra("id", -1);
		initGui();
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Send question view");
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
	 * Builds the rows. Every default tag comes first, checked when any of the user's tags matches
	 * it ignoring case, and then each user tag not already present is appended checked. Example:
	 * defaults [Java, SEO] and user tags [seo, Ads, ads] give Java unchecked, SEO checked, Ads
	 * checked; the second "ads" is skipped because the inner loop also sees rows appended earlier.
	 */
	private List<Tag> initTags() {
		List<Tag> list = new ArrayList<Tag>();
		List<String> myTempTag = new ArrayList<String>();
		myTempTag = EditProfileActivity.getMyTags();
		for (String defTag : EditProfileActivity.getDefaultTags()) {
			boolean isCheck = false;
			for (String myTag : myTempTag) {
				if (defTag.equalsIgnoreCase(myTag))
					isCheck = true;
			}
			Tag tag = new Tag(defTag, isCheck);
			list.add(tag);
		}
		for (String myTag : myTempTag) {
			boolean isAdded = false;
			for (Tag tag : list) {
				if (tag.getTag().equalsIgnoreCase(myTag))
					isAdded = true;
			}
			if (!isAdded) {
				Tag tag = new Tag(myTag, true);
				list.add(tag);
			}
		}
		return list;
	}

	private void initGui() {
		listView = (ListView) findViewById(R.id.listview);
		myList = initTags();
		// The adapter gets its own list from a second initTags call, built the same way as myList.
		// The first add or toggle then points the adapter at myList.
		adapter = new TagsListAdapter(this, initTags());
		listView.setAdapter(adapter);
		tagEdit = (EditText) findViewById(R.id.element_add_tag_edit_text);
		sendBtn = (Button) findViewById(R.id.element_add_tag_save_btn);
		tagEdit.requestFocus();
		// The 200 ms delay lets the field be attached and focused before the soft keyboard is
		// requested for it.
		tagEdit.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(tagEdit, 0);
			}
		}, 200);
		sendBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				String newTag = tagEdit.getText().toString();
				// An empty entry is ignored, so no blank tag row can be added.
				if (newTag.equalsIgnoreCase(""))
					return;
				// Duplicates are rejected ignoring case against the rows the adapter currently
				// shows, so typing "seo" when "SEO" exists adds nothing and keeps the typed text.
				for (Tag tag : adapter.getListAdapter()) {
					if (tag.getTag().equalsIgnoreCase(newTag))
						return;
				}
				Tag tagToAdd = new Tag(newTag, true);
				myList.add(tagToAdd);
				adapter.setListAdapter(myList);
				adapter.notifyDataSetChanged();
				tagEdit.setText("");
				saveData(false);

			}
		});

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The clicked position indexes myList directly, relying on myList and the
				// adapter's rows being in the same order.
				Tag temp = myList.get(arg2);
				temp.setChecked(!temp.isChecked());
				adapter.setListAdapter(myList);
				adapter.notifyDataSetChanged();
				saveData(false);
			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.save:
			saveData(true);
			break;
		// Two ids are handled as the home button, one from the sliding-menu action bar resources
		// and one from the platform. Both hide the keyboard and close without a further save.
		case com.slidingmenu.lib.R.id.abs__home:
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(tagEdit.getWindowToken(), 0);
			finish();
			break;
		case android.R.id.home:
			InputMethodManager imm2 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm2.hideSoftInputFromWindow(tagEdit.getWindowToken(), 0);
			finish();
			break;

		default:
			break;
		}
		// Returns false for every item, including the ones handled above.
		return false;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Collects the checked tag names in list order and replaces the user's tags with them. An
	 * unchecked tag that is not a default will therefore be missing the next time initTags runs.
	 * With finish true it also hides the keyboard and closes the screen.
	 */
	private void saveData(boolean finish) {
		List<String> newMyTag = new ArrayList<String>();
		for (Tag tag : myList) {
			if (tag.isChecked())
				newMyTag.add(tag.getTag());
		}
		EditProfileActivity.setMyTags(newMyTag);
		if (finish) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(tagEdit.getWindowToken(), 0);
			finish();
		}
	}

	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {

			// Type 1 is shown as a private-message banner and type 3 as a news banner; any other
			// type is ignored.
			int type = intent.getExtras().getInt("type");
			if (type == 1) {
				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt(
						"image_timestamp");
				String msgBody = intent.getExtras().getString("body");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (Util.isIfXlarge()) {
							Intent intent = new Intent(context,
									MainActivity.class);
							intent.putExtra("id_notification", personId);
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
				// A fresh handler hides the banner after 5000 ms. If a second message arrives 3 s
				// after the first, the first handler hides the new banner after only 2 s.
				new NotificationHandler(notificationBtn).sendMessageDelayed(
						new Message(), 5000);
			} else if (type == 3) {
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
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

	@Override
	protected void onDestroy() {
		try {
			// Any exception from unregistering is swallowed, such as when the large-screen branch
			// never registered the receiver.
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	/**
	 * Hides the view it was given when any message reaches it; the receiver uses it to time the
	 * banner.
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
