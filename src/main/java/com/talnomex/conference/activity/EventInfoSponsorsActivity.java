/*
 * Shows the event's lead sponsors as a grouped list, optionally narrowed to one sponsor group, and
 * overlays a short-lived in-app notification banner when a message broadcast arrives. onCreate
 * sets orientation and theme before super.onCreate, configures the action bar, registers the
 * broadcast receiver and decodes a placeholder bitmap, then initGui filters the nested sponsor
 * lists held by App and passes the non-empty groups to a SponsorsListAdapter. The receiver fills
 * the banner views of the layout and starts a NotificationHandler that hides the banner five
 * seconds later. onDestroy unregisters the receiver.
 */
package com.talnomex.conference.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.Util;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.adapter.SponsorsListAdapter;
import com.talnomex.conference.model.Sponsor;
import com.talnomex.marketingmix.R;

import java.util.ArrayList;
import java.util.List;

public class EventInfoSponsorsActivity extends SherlockActivity {

	TextView text;
	ViewGroup leadList;
	/**
	 * leadList is the container that initSessionGui clears and refills with header and row views.
	 */
	ViewGroup coList;

	/**
	 * Sponsor group to show, taken from the "groupId" extra. It stays -1 when the extra is absent.
	 * The value 1 also switches the title to exhibitors.
	 */
	int groupId = -1;

	LayoutInflater inflater;
	private Resources res;

	/**
	 * Decoded once in onCreate and handed to ImageManager for every sponsor row.
	 */
	private Bitmap placeholder;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Only extra-large screens may rotate; all others are locked to portrait.
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// The extras bundle itself must be present; only the "groupId" key is optional.
		if (getIntent().getExtras().containsKey("groupId")) {
			groupId = getIntent().getExtras().getInt("groupId");
		}
		// The theme is applied before super.onCreate and setContentView, which is when Android
		// reads it for the views being built.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_info_sponsors);

		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (groupId == 1) {
			getSupportActionBar().setTitle(R.string.exhibitors);
		} else {
			getSupportActionBar().setTitle(R.string.sponsors);
		}
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);

		// Receives in-app message broadcasts for the banner; onDestroy unregisters it.
		Util.registerMessageReceiver(this, mHandleMessageReceiver, new IntentFilter(
				"com.talnomex.conference.DISPLAY_MESSAGE"));
		res = this.getResources();
		placeholder = BitmapFactory.decodeResource(res,
				R.drawable.schedule_star_empty);
		initGui();
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Event info sponsors view");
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

	@SuppressWarnings("deprecation")
	private void initGui() {


		// Screen metrics go to the adapter so it can size rows from the display width.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);

		ListView listView = (ListView) findViewById(R.id.schedule_list);

		listView.setDivider(null);
		listView.setDividerHeight(0);

		SponsorsListAdapter adapter = new SponsorsListAdapter(this, false, displaymetrics, false, false);

		listView.setAdapter(adapter);
		
		// One inner list per lead sponsor group, each holding only the sponsors that pass the
		// group filter.
		List<List<Sponsor>> list = new ArrayList<List<Sponsor>>();
		
			// Example: with groups [[A(g1), B(g2)], [C(g2)]] and groupId 2, the result is [[B],
			// [C]]. With groupId 1, the second group comes out empty and is dropped, leaving
			// [[A]]. With groupId -1, both groups are copied unchanged.
			for (int i = 0; i < App.getEventInfo().getLeadSponsors().size(); i++) {
				
				List<Sponsor> l = new ArrayList<Sponsor>();
				
				for (int j = 0; j < App.getEventInfo().getLeadSponsors().get(i).size(); j++) {
					// a negative groupId means no filtering by group
					if (groupId >= 0) {
						if (App.getEventInfo().getLeadSponsors().get(i).get(j)
								.getGroupParam() == groupId) {
							Log.d("SPONSOR",groupId
									+ " add "
									+ App.getEventInfo().getLeadSponsors().get(i)
											.get(j).getId());
							l.add(App.getEventInfo().getLeadSponsors().get(i)
									.get(j));
						}
					} else {
						l.add(App.getEventInfo().getLeadSponsors().get(i)
								.get(j));
						Log.d("SPONSOR",groupId
								+ " add "
								+ App.getEventInfo().getLeadSponsors().get(i)
										.get(j).getId());
					}

				}
				
				// Empty groups are skipped, so the adapter never gets a section without sponsors.
				if(l.size() > 0){
					list.add(l);
				}
				
			}

		adapter.setItems(list);

		// Kept for initSessionGui, which inflates rows with it.
		inflater = LayoutInflater.from(EventInfoSponsorsActivity.this);
		
	}

	/**
	 * Builds the sponsor grouping as plain views: for each lead group, a header and then one row
	 * per sponsor. It uses inflater, which is set at the end of initGui, and leadList.
	 */
	private void initSessionGui() {
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);

		
		// Clearing first keeps repeated calls from stacking duplicate rows.
		leadList.removeAllViews();
		for (List<Sponsor> sponsorList : App.getEventInfo()
				.getLeadSponsors()) {
			
			if(sponsorList.size() < 0){
				
				return;
			}
			
			final View sposnorHeader = inflater.inflate(R.layout.sponsors_header, null);
			
			TextView sponsorHeaderTv = (TextView) sposnorHeader.findViewById(R.id.sponsors_header_title);
			// The header takes its title from the first sponsor, so each group is expected to
			// share one group name and to hold at least one sponsor.
			sponsorHeaderTv.setText(sponsorList.get(0).getGroupName());
			leadList.addView(sposnorHeader);
			
			
			
			for (final Sponsor sponsor : sponsorList) {

				final View view = inflater.inflate(R.layout.element_sponsors_row,
						null);

				final FrameLayout layout = (FrameLayout) view
						.findViewById(R.id.element_sponsors_row_image_layout);
				// The image area is 60% of the screen width tall. For example, a 1080 px wide
				// screen gives 648 px.
				layout.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						(int) (displaymetrics.widthPixels * .6)));


				final ImageView avatar = (ImageView) view
						.findViewById(R.id.element_sponsors_row_image);

				final ViewTreeObserver vto = avatar.getViewTreeObserver();

				// load the image once the view has been measured, sized to fit it
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {

								// With the measured size, a 1080x648 view requests STATIC_SPONSOR
								// + id + "/1080x648.jpg". The image is therefore fetched at the
								// size it is shown.
								String url = Customization.STATIC_SPONSOR
										+ sponsor.getId()
										+ "/"
										+ avatar.getWidth()
										+ "x"
										+ avatar.getHeight()
										+ ".jpg";

								// Passes the sponsor's timestamp along with the URL, plus the
								// shared placeholder bitmap from onCreate.
								ImageManager
										.getInstance()
										.getImage(avatar, url,
												sponsor.getTimestamp(),
												placeholder);

								// Removing the listener after the first pass stops later layouts
								// from requesting the image again. The isAlive check matters
								// because a dead ViewTreeObserver throws when used.
								if (vto.isAlive()) {
									vto.removeGlobalOnLayoutListener(this);
								}

							}

						});

				leadList.addView(view);
			}
		}
		
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Both the platform and the library home ids close the screen.
		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			break;

		case com.slidingmenu.lib.R.id.abs__home:
			finish();
			break;

		default:
			break;
		}

		// False is returned even after finishing, so the selection is reported as not consumed.
		return false;
	}

	@Override
	protected void onDestroy() {

		// Any exception from unregistering is swallowed, so super.onDestroy still runs.
		try {
			unregisterReceiver(mHandleMessageReceiver);

		} catch (Exception e) {
		}

		super.onDestroy();

	}

	@SuppressWarnings("deprecation")
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {

			// Type 1 opens a conversation and type 3 opens news. Any other type leaves the banner
			// untouched.
			int type = intent.getExtras().getInt("type");
			if (type == 1) {
				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras()
						.getString("name");
				final int imageTimestamp = intent.getExtras().getInt(
						"image_timestamp");
				String msgBody = intent.getExtras().getString("body");

				// Both types reuse the same banner views from the layout. Each message replaces
				// the click listener, so the latest message decides where a tap leads.
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						// Extra-large screens go back through MainActivity with CLEAR_TOP, passing
						// the person id and notification type. Other screens hide the banner and
						// open PrivateConversationActivity directly.
						if (Util.isIfXlarge()) {
							Intent intent = new Intent(context,
									MainActivity.class);
							intent.putExtra("id_notification", personId);
							intent.putExtra("type_notification", 1);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							EventInfoSponsorsActivity.this.startActivity(intent);
						} else {
							Intent notificationIntent = new Intent(context,
									PrivateConversationActivity.class);

							notificationIntent.putExtra("id", personId);
							notificationIntent.putExtra("name", personName);
							notificationIntent.putExtra("image_timestamp",
									imageTimestamp);

							notificationBtn.setVisibility(View.GONE);
							EventInfoSponsorsActivity.this
									.startActivity(notificationIntent);
						}

					}
				});

				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);

				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.notification));

				// Each message gets its own handler that hides the banner after 5000 ms. An
				// earlier message's timer can therefore hide a banner that a later message just
				// showed.
				NotificationHandler handler = new NotificationHandler(
						notificationBtn);
				handler.sendMessageDelayed(new Message(), 5000);

			} else if (type == 3) {

				String newMessage = intent.getExtras().getString("message");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

				notificationBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						Intent notificationIntent = new Intent(context,
								NewsActivity.class);

						notificationBtn.setVisibility(View.GONE);
						EventInfoSponsorsActivity.this
								.startActivity(notificationIntent);

					}
				});

				notifTitle.setText(context.getResources().getString(
						R.string.news_notif_header));
				notifBody.setText(newMessage);

				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.notification));

				NotificationHandler handler = new NotificationHandler(
						notificationBtn);
				handler.sendMessageDelayed(new Message(), 5000);
			}

		}
	};

	/**
	 * Hides the view it was given on any message it handles, whatever the message holds.
	 */
	public class NotificationHandler extends Handler {

		View v;

		public NotificationHandler(View v) {
			this.v = v;
		}

		@Override
		public void handleMessage(Message msg) {

			this.v.setVisibility(View.GONE);

		}
	};

}
