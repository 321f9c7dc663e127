/*
 * Shows the info screen for one event category, with buttons that open about, directions,
 * contacts, floor plan, speaker and sponsor screens. onCreate builds the action bar and buttons,
 * disables them and shows a progress dialog, then loadData fetches the category JSON.
 * WebServiceCallback parses the reply into an EventInfo, enables the buttons and rewires their
 * listeners from the parsed data. If the fetch fails, readOfflineState replays a cached JSON file
 * through the same callback, and a reload dialog appears only when no cache could be read. A
 * registered broadcast receiver shows an animated in-app banner for several notification types,
 * and NotificationHandler hides it 5000 ms later.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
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
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.ImageUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.talnomex.conference.App;
import com.talnomex.conference.model.EventInfo;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class EventInfoCategoryActivity extends SherlockActivity {

    private Resources res;
    private Bitmap placeholder;

    private ProgressDialog progressDialog;
    /**
     * Set when a request starts and cleared only in onError, so the reload button in the error
     * dialog acts only after an error has been reported.
     */
    private boolean loading = false;

    private Button about;
    private Button directions;
    private Button contacts;
    private Button sponsors;
    private Button floorplan;
    private ImageButton avatar;
    private ImageButton mainSponsor;
    private FrameLayout mainSponsorLayout;
    private boolean imageLoaded = false;
    /**
     * Starts at -1 and is not assigned elsewhere in this class, so the sponsor-details listener in
     * onCreate is attached only if it holds a positive id.
     */
    private int mainSponsorId = -1;

    private int imgWidth = -1;
    private int imgHeight = -1;

    private boolean aboutLoaded = false;

    /**
     * Read from the "categoryId" extra in onCreate; it builds the request URL, the cache file
     * name, the preference key for the title and the id passed to the parser.
     */
    int categoryId;

    int selected = -1;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both the platform home id and the sliding-menu library's home id close the screen.
        // Returning false leaves the event unconsumed either way.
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
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Extra-large screens may rotate freely, while all other screens are locked to portrait.
        if (Util.isIfXlarge()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The theme is chosen and applied before super.onCreate and setContentView, so the
        // inflated views already use it.
        ActionBarUtil.setTheme();
        this.setTheme(ActionBarUtil.THEME);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.info);

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ActionBarUtil.initActionBar(getSupportActionBar());
        getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
        getSupportActionBar().setLogo(R.drawable.icon_empty_ab);

        // The receiver listens only for the DISPLAY_MESSAGE action and is unregistered in
        // onDestroy.
        Util.registerMessageReceiver(this, mHandleMessageReceiver, new IntentFilter(
                "com.talnomex.conference.DISPLAY_MESSAGE"));

        res = getResources();
        placeholder = BitmapFactory.decodeResource(res,
                R.drawable.schedule_star_empty);


        aboutLoaded = false;

        // getExtras() is used without a null check, so this screen must be started with an intent
        // that carries "categoryId".
        categoryId = getIntent().getExtras().getInt("categoryId");
        // The title is read from the preference key "COLOR_CAT_NAME_" plus the id, for example
        // COLOR_CAT_NAME_7 for category 7, and is rendered as HTML.
        getSupportActionBar().setTitle(Html.fromHtml(PreferencesUtil.getString("COLOR_CAT_NAME_" + categoryId)));

        avatar = (ImageButton) findViewById(R.id.event_info_sponsor_avatar);

        mainSponsor = (ImageButton) findViewById(R.id.event_info_sponsor_avatar_clickable);
        mainSponsorLayout = (FrameLayout) findViewById(R.id.event_info_sponsor_avatar_layout);
            // Only a positive sponsor id wires the details screen here. After a successful load,
            // onResponseReceived replaces this listener with one that opens the sponsors list.
            if (mainSponsorId > 0) {
                mainSponsor.setClickable(true);
                mainSponsor.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("SRUTU", "TUTU3");
                        Intent intent = new Intent(EventInfoCategoryActivity.this, EventInfoSponsorDetailsActivity.class);
                        intent.putExtra("sponsor_id", mainSponsorId);
                        startActivity(intent);
                    }
                });
            }

        // The fixed info logo is shown with rounded corners of radius 5.
        avatar.setImageBitmap(ImageUtil.getRoundedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.info_logo), 5.0F));

        // The main sponsor image stays disabled and unclickable until event data has been parsed.
        mainSponsor.setClickable(false);
        mainSponsor.setEnabled(false);

        about = (Button) findViewById(R.id.event_info_about_btn);
        about.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EventInfoCategoryActivity.this, EventInfoAboutActivity.class);
                startActivity(intent);
            }
        });

        directions = (Button) findViewById(R.id.event_info_directions_btn);
        directions.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EventInfoCategoryActivity.this, EventInfoMapActivity.class);
                startActivity(intent);
            }
        });

        contacts = (Button) findViewById(R.id.event_info_contact_btn);
        contacts.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EventInfoCategoryActivity.this, EventInfoContactsActivity.class);
                startActivity(intent);
            }
        });

        floorplan = (Button) findViewById(R.id.event_info_floorplan_btn);
        floorplan.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EventInfoCategoryActivity.this, ImagePinchActivity.class);
                startActivity(intent);
            }
        });
        sponsors = (Button) findViewById(R.id.event_info_sponsors_btn);
        sponsors.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // setOnClickListener makes a view clickable again, so the buttons are disabled after their
        // listeners are attached. They stay inert until onResponseReceived re-enables them.
        about.setClickable(false);
        directions.setClickable(false);
        contacts.setClickable(false);
        sponsors.setClickable(false);
        mainSponsor.setClickable(false);

        // The dialog is shown before its message is set, and it is dismissed either on a parsed
        // reply or in onError.
        progressDialog = new ProgressDialog(this);
        progressDialog.show();
        progressDialog.setMessage(getString(R.string.getting_data_));

        // Started last so that every view the callback touches has already been found.
        loadData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This check runs on each resume. If the result is anything other than SUCCESS, the Play
        // services error dialog is shown and the directions button is hidden, otherwise the button
        // is made visible again.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if(resultCode != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil.getErrorDialog(resultCode,this,0).show();
            directions.setVisibility(View.GONE);
        }else {
            directions.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Nothing extra is saved, so a recreated activity fetches the category again from onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    private void loadData() {
        // The URL is the service base with the id appended, so category 7 becomes
        // EVENT_CATEGORY_SERVICE followed by "7".
        String url = NetworkUtils.EVENT_CATEGORY_SERVICE + categoryId;
        loading = true;
        WebServiceClient.doGet(url, new WebServiceCallback(url));
    }

    /**
     * Handles both the network reply and the cached-file replay. It keeps the URL so that the
     * reload button can repeat the same request.
     */
    private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

        String url;

        public WebServiceCallback(String url) {
            this.url = url;
        }

        @Override
        public void onResponseReceived(byte[] response) {
            JSonParser parser = new JSonParser();
            // The parser is given the id as a string. A null result counts as an invalid reply and
            // is sent to onError.
            final EventInfo eventInfo = parser.getEventInfo(response, "" + categoryId);
            if (eventInfo != null) {
                about.setClickable(true);
                directions.setClickable(true);
                contacts.setClickable(true);
                sponsors.setClickable(true);
                mainSponsor.setClickable(true);
                mainSponsor.setEnabled(true);
                mainSponsor.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The main sponsor image opens the sponsors list with groupId -1 instead
                        // of a single sponsor.
                        startActivity(new Intent(EventInfoCategoryActivity.this, EventInfoSponsorsActivity.class).putExtra("groupId", -1));
                    }
                });
                // The sponsors button is rewired to open the speaker screen, passing the parsed
                // speakers as the "list" extra.
                sponsors.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(EventInfoCategoryActivity.this, EventInfoSpeakersActivity.class);
                        intent.putExtra("list", eventInfo.getSpeakers());
                        startActivity(intent);
                    }
                });
                // The directions target depends on the place count. With exactly one place it
                // opens that place's details by id, and with more than one it opens the map. With
                // zero places, the map listener set in onCreate stays in place.
                if (eventInfo.getPlaces().size() == 1) {

                    directions.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent(EventInfoCategoryActivity.this, EventInfoPlaceActivity.class);
                            intent.putExtra("place_id", eventInfo.getPlaces().get(0).getId());
                            startActivity(intent);

                        }
                    });

                } else if (eventInfo.getPlaces().size() > 1) {
                    directions.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent(EventInfoCategoryActivity.this, EventInfoMapActivity.class);
                            startActivity(intent);
                        }
                    });
                }

                // The dialog is dismissed only on this successful path, since the invalid-reply
                // path dismisses it in onError.
                progressDialog.dismiss();
            } else {
                onError(new Exception("invalid reply"));
            }
        }

        @Override
        public void onError(Exception exception) {
            // The loading flag is cleared and the dialog closed before the cache is tried, so a
            // failed reload can be retried.
            loading = false;
            progressDialog.dismiss();

            // notify user about error
            if (!readOfflineState() && exception instanceof Exception) {

                final WarningDialog dialog = new WarningDialog(EventInfoCategoryActivity.this, getString(R.string.error), true, true);
                dialog.show();
                dialog.setTitle(getString(R.string.error));
                dialog.setInfoText(getString(R.string.internet_connection_error));
                dialog.setOkButtonText(getString(R.string.reload));
                dialog.setCancelButtonText(getString(R.string.cancel));
                dialog.setOkButtonOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The guard stops a second request while one is already running. Each
                        // retry uses a new callback bound to the same URL, and the dialog closes
                        // once the request starts.
                        if (!loading) {
                            loading = true;
                            progressDialog.show();
                            WebServiceClient.doGet(url, new WebServiceCallback(url));
                            dialog.dismiss();
                        }
                    }
                });
            }
        }
    }

    /**
     * Hides its view when any message arrives. The receiver posts one empty message with a 5000 ms
     * delay to auto-hide the banner.
     */
    public class NotificationHandler extends Handler {

        View v;

        public NotificationHandler(View v) {
            this.v = v;
        }

        public void handleMessage(Message msg) {
            v.setVisibility(View.GONE);
        }
    }


    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            // The "type" extra picks the banner. Types 1, 3, 4, 5 and 6 are handled, and any other
            // value does nothing.
            int type = intent.getExtras().getInt("type");

            if (type == 1) {

                // Type 1 is a private message. Its sender id, name and image timestamp are
                // captured here for use when the banner is tapped.
                final String newMessage = intent.getExtras().getString("message");
                final int personId = intent.getExtras().getInt("id");
                final String personName = intent.getExtras().getString("name");
                final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
                final String msgBody = intent.getExtras().getString("body");

                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);


                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

                notificationBtn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        // On extra-large screens the tap goes to MainActivity with the
                        // notification id and type 1, clearing activities above it. On other
                        // screens it opens the conversation directly and hides the banner first.
                        if (Util.isIfXlarge()) {
                            Intent intent = new Intent(context, MainActivity.class);
                            intent.putExtra("id_notification", personId);
                            intent.putExtra("type_notification", 1);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);

                        } else {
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
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));

                NotificationHandler handler = new NotificationHandler(notificationBtn);
                Message m = new Message();
                // Each broadcast schedules its own hide, so a banner shown less than 5000 ms after
                // another one is hidden when the earlier timer fires.
                handler.sendMessageDelayed(m, 5000);

            } else if (type == 3) {

                // Type 3 is news. The title comes from a string resource, the body is the message,
                // and a tap opens the news screen.
                final String newMessage = intent.getExtras().getString("message");

                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);

                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

                notificationBtn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        Intent notificationIntent = new Intent(context, NewsActivity.class);
                        notificationBtn.setVisibility(View.GONE);
                        startActivity(notificationIntent);

                    }
                });

                notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
                notifBody.setText(newMessage);

                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));

                NotificationHandler handler = new NotificationHandler(notificationBtn);
                Message m = new Message();
                handler.sendMessageDelayed(m, 5000);

            } else if (type == 4) {

                // Type 4 is an appointment. The tap handler reads "invId" from the captured intent
                // only when the banner is clicked.
                final String newMessage = intent.getExtras().getString("message");

                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);

                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

                notificationBtn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
                        // The invitation id is passed as "appointment_id", and
                        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing details screen in the task.
                        intentAppointment.putExtra("appointment_id", intent.getExtras().getInt("invId"));
                        intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intentAppointment);

                    }
                });

                notifTitle.setText(context.getResources().getString(R.string.appointment));
                notifBody.setText(newMessage);

                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));

                NotificationHandler handler = new NotificationHandler(notificationBtn);
                Message m = new Message();
                handler.sendMessageDelayed(m, 5000);
            } else if (type == 5 || type == 6) {

                // Types 5 and 6 share one banner. A tap opens the calendar pager titled with the
                // appointment string.
                final String newMessage = intent.getExtras().getString("message");

                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);

                TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

                notificationBtn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        Intent notificationIntent = new Intent(context, CalendarViewPagerActivity.class);
                        notificationIntent.putExtra("title", context.getString(R.string.appointment));
                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(notificationIntent);

                    }
                });

                notifTitle.setText(context.getResources().getString(R.string.appointment));
                notifBody.setText(newMessage);

                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));

                NotificationHandler handler = new NotificationHandler(notificationBtn);
                Message m = new Message();
                handler.sendMessageDelayed(m, 5000);
            }
        }
    };

    /**
     * Returns true whenever the cache file exists and can be opened, whether or not its contents
     * parse. It returns false only when the file is missing or cannot be opened.
     */
    private boolean readOfflineState() {
        boolean result = true;
        // The file is named after the category in the content directory, so category 7 reads
        // ".../eventinfo7.json".
        final String filename = SDCardUtil.getContentDir(App.getContext()) + "/eventinfo" + categoryId + ".json";
        File file = new File(filename);
        if (file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                // The file is read in 1024-byte chunks, so a 2500-byte file takes reads of 1024,
                // 1024 and 452 bytes before read returns -1.
                byte[] buf = new byte[1024];
                try {
                    for (int readNum; (readNum = fis.read(buf)) != -1; ) {
                        bos.write(buf, 0, readNum);
                        //Writes len bytes from the specified byte array starting at offset off to this byte array output stream.
                        System.out.println("read " + readNum + " bytes,");

                    }
                } catch (IOException ex) {
                }
                byte[] bytes = bos.toByteArray();

                JSonParser parser = new JSonParser();
                // The bytes are parsed once here to test them, then parsed again inside
                // onResponseReceived.
                EventInfo eventInfo = parser.getEventInfo(bytes, "" + categoryId);

                if (eventInfo != null) {
                    // The null URL is harmless on this path, because the callback only uses it for
                    // a reload, and a reload comes from an onError call that this already-parsed
                    // data does not trigger. Replaying the bytes wires the same listeners and
                    // dismisses the dialog as a network reply would.
                    new WebServiceCallback(null).onResponseReceived(bytes);
                    // The buttons are enabled again after the replay, matching the state
                    // onResponseReceived sets.
                    about.setClickable(true);
                    directions.setClickable(true);
                    contacts.setClickable(true);
                    sponsors.setClickable(true);
                    mainSponsor.setClickable(true);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // A file that exists but cannot be opened is treated as no cache, so the caller
                // shows the reload dialog.
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }


    @Override
    protected void onDestroy() {
        try {
            // Any exception from unregistering, such as when the receiver was never registered, is
            // ignored so that super.onDestroy still runs.
            unregisterReceiver(mHandleMessageReceiver);
        }catch (Exception e) {

        }
        super.onDestroy();
    }
}
