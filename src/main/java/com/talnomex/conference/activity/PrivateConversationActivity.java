/*
 * Shows a one-to-one message thread with a single recipient, whose id, name and options arrive as
 * intent extras. Message pages come from the messages web service: the newest page on open, older
 * pages when the user scrolls to the top, and the newest page again when a broadcast reports a
 * message from this recipient. The list `messages` and the rows in `customMessages` are kept in
 * the same oldest-first order, and the minute-by-minute date refresh relies on that pairing. The
 * `loading` flag lets only one page request run at a time, and `lastMessageId` is the cursor for
 * the next older page. When a page request fails and nothing is shown, a JSON file cached on
 * storage is displayed instead; broadcasts about other events appear as a banner that hides itself
 * after five seconds.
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
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.model.Message;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;
import com.talnomex.util.ObservableScrollView;
import com.talnomex.util.ScrollViewListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements ScrollViewListener so that onScrollChanged receives the scroll events of the
 * ObservableScrollView registered in initGui.
 */
public class PrivateConversationActivity extends SherlockActivity implements ScrollViewListener {
    /**
     * Page size sent as the limit query value. An older page shorter than this ends paging: for
     * example, 7 returned messages is fewer than 10, so isScrollable becomes false.
     */
    private final static int LIMIT = 10;
    List<Person> attendees;
    int discussionId;
    int recipientId;
    String recipientName;
    /**
     * Cache key passed to ImageManager together with the recipient's avatar URL. It is read only
     * from the "image_timestamp" extra in onNewIntent and defaults to 0.
     */
    int recipientImageTimestamp = 0;
    EditText messageText;
    ImageButton send;
    ObservableScrollView messageScroll;
    ViewGroup customMessages;
    private LinearLayout noDataLL;
    private View noDataImg;
    private TextView noDataText;
    public int offset;
    private ProgressDialog progressDialog;
    LayoutInflater inflater;
    /**
     * Oldest-first, parallel to the message rows in customMessages. Row i sits at child i, or at
     * child i + 1 while the loading row occupies index 0.
     */
    List<Message> messages = new ArrayList<Message>();
    boolean scrollMessages = false; // keeps the scroll position after older messages are prepended
    /**
     * When true, the next layout pass only records the content height into lastScrollHeight and
     * then clears the flag.
     */
    boolean setScrollHeight = false;
    /**
     * Id of the oldest message loaded through the older-page path, taken from the first item of
     * the most recent older page. -1 means no page has loaded yet: loadData then shows the
     * progress dialog and omits older_than, and the response scrolls to the bottom.
     */
    int lastMessageId = -1;
    int firstMessageId = -1;
    /**
     * Content height measured at the previous layout after a prepend. The next prepend's scroll
     * offset is computed from it.
     */
    int lastScrollHeight = 0;
    /**
     * Created anew in each onResume; onPause removes the refresh runnable from it.
     */
    Handler updateHandler;
    /**
     * Defaults to true. In initGui, true keeps the soft keyboard hidden, while false focuses the
     * input field and forces the keyboard open.
     */
    boolean fromList = true;
    /**
     * When false, initGui hides the whole input bar, so the thread can only be read.
     */
    boolean chatEnabledWith;
    // refreshes the message dates every minute
    Runnable run = new Runnable() {
        @Override
        public void run() {
            updateMessages();
            // Reposts itself after 60000 ms, so the refresh repeats once a minute until onPause
            // removes it from updateHandler.
            updateHandler.postDelayed(PrivateConversationActivity.this.run, 60000);
        }
    };
    /**
     * Set from the "NOTIFICATION" extra, default -1. Only the value 1 makes runHomeOrFinish start
     * MainActivity before finishing.
     */
    int fromNotification;
    // indicates if more messages can be gathered from webservice
    boolean isScrollable = true;
    /**
     * Set before a page request starts and cleared in both callbacks. It stops scroll, broadcast
     * and retry triggers from starting overlapping fetches.
     */
    private boolean loading;
    /**
     * Filled by WebServicePersonCallback. Until it arrives, the profile menu item does nothing.
     */
    private Person person;
    private Resources res;
    /**
     * Rounded avatar shown in every row until its image loads. It is decoded once in onCreate and
     * shared by all rows.
     */
    private Bitmap placeholder;
    /**
     * Signed-in user's id from preferences, used to build the avatar URL for the user's own
     * messages.
     */
    int userId = -1;
    int userImageTimestamp = 0;
    int page = 1;

    /**
     * True while the loading row is at index 0 of customMessages. removeLoadingFooter and
     * updateMessages both depend on it to locate rows.
     */
    boolean footerAdded = false;

    /**
     * Must run before showNoData or hideNoData. onCreate calls it before initGui, which starts the
     * first load.
     */
    private void initNoData() {
        noDataLL = (LinearLayout) findViewById(R.id.no_data_ll);
        noDataImg = findViewById(R.id.no_data_img);
        noDataText = (TextView) findViewById(R.id.no_data_text);
    }

    /**
     * Shows the empty-state block with the given text; the image is shown only when showImg is
     * true.
     */
    public void showNoData(String text, boolean showImg) {
        noDataLL.setVisibility(View.VISIBLE);
        noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
        noDataText.setText(text);
    }

    public void hideNoData() {
        noDataLL.setVisibility(View.GONE);
    }


    /**
     * Called by the platform when a new intent reaches this instance, and explicitly from
     * onCreate. It copies the recipient values into fields and resets MSG_EXCLAMATION to 0, but
     * starts no fetch itself. A missing "id" extra sets recipientId to -1.
     */
    public void onNewIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
            recipientName = extras.getString("name");
            recipientId = extras.getInt("id", -1);
            recipientImageTimestamp = extras.getInt("image_timestamp", 0);
            fromNotification = extras.getInt("NOTIFICATION", -1);
        }
    }

    /**
     * Inserts the spinner row at index 0, the top, because older pages arrive there. The
     * footerAdded guard keeps at most one such row in the group.
     */
    private void addLoadingFooter() {
        if (!footerAdded) {
            View view = LayoutInflater.from(this).inflate(R.layout.load_more_footer, null);
            System.err.println("addloadingfooter");

            view.setVisibility(View.VISIBLE);
            customMessages.addView(view, 0);

            footerAdded = true;
        }
    }

    /**
     * Removes child 0 on the assumption that it is the loading row. On an empty group nothing is
     * removed and footerAdded stays true.
     */
    private void removeLoadingFooter() {
        if (footerAdded) {
            if (customMessages.getChildCount() > 0) {
                customMessages.removeViewAt(0); // remove loading view

                footerAdded = false;
            }
        }
    }


    /**
     * Requests the next older page. On the first call lastMessageId is -1, so the URL ends
     * "/?limit=10" and a progress dialog opens. After a page whose oldest id is 42, the URL
     * becomes "/?limit=10&older_than=42". When paging has ended, loading is reset at once so that
     * later triggers are not locked out.
     */
    public void loadData() {
        if (!loading) {
            loading = true;
            if (isScrollable) {
                addLoadingFooter();
                String url = NetworkUtils.MESSAGES_SERVICE + recipientId + "/?limit=" + LIMIT;

                if (lastMessageId >= 0) {
                    url += "&older_than=" + lastMessageId;
                } else {
                    // first view
                    progressDialog = new ProgressDialog(this);
                    progressDialog.show();
                    progressDialog.setMessage(getString(R.string.getting_messages_));
                }
                // Uses the callback form without isNew, so the response is prepended above the
                // current rows.
                WebServiceClient.doGet(url, new WebServiceCallback(url));
            } else {
                loading = false;
            }
        }
    }

    /**
     * Fetches the newest page without older_than, with no loading row, no progress dialog and no
     * isScrollable check. The isNew callback keeps only the messages after the last one shown.
     */
    public void loadNewerData() {
        if (!loading) {
            loading = true;
            String url = NetworkUtils.MESSAGES_SERVICE + recipientId + "/?limit=" + LIMIT;
            WebServiceClient.doGet(url, new WebServiceCallback(url, true));
        }
    }


    /**
     * An empty input shows a toast and sends nothing. The input text is read again in the success
     * callback, so the field is cleared only after the server accepts the message.
     */
    public void sendData() {
        if (messageText.getText().toString().length() > 0) {
            progressDialog = new ProgressDialog(this);
            progressDialog.show();
            progressDialog.setMessage(getString(R.string.sending_message));
            // The POST goes to the bare per-recipient URL, without the limit query used for reads.
            String url = NetworkUtils.MESSAGES_SERVICE + recipientId;

            Map<String, String> params = new HashMap<String, String>();
            params.put("message", messageText.getText().toString());
            WebServiceClient.doPost(url, params, new PrivateConversationActivity.WebServiceCallbackSend(url));
        } else {
            Toast.makeText(this, R.string.type_in_message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Refreshes the relative dates right away, then schedules the repeating refresh on a fresh
     * Handler, which onPause later cancels.
     */
    public void onResume() {
        super.onResume();

        updateMessages();
        PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
        updateHandler = new Handler();
        updateHandler.postDelayed(run, 60000);
    }

    /**
     * Theme and window feature are chosen before super.onCreate and setContentView, as the
     * platform requires. Large screens get a dialog theme with no title and free rotation; other
     * screens get the action bar theme and portrait mode. The extras must be read before initGui,
     * because initGui immediately requests messages for recipientId.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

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

        setContentView(R.layout.private_messages);
        recipientName = getIntent().getStringExtra("name");
        recipientId = getIntent().getIntExtra("id", -1);
        fromList = getIntent().getBooleanExtra("from_list", true);
        chatEnabledWith = getIntent().getBooleanExtra("enabled", true);
        fromNotification = getIntent().getIntExtra("NOTIFICATION", -1);
        // On large screens no action bar exists, so the layout's own exit button and name label
        // take its place when they are present.
        if (!Util.isIfXlarge()) {

            getSupportActionBar().setBackgroundDrawable(this.getResources().getDrawable(R.drawable.action_bar_bcg));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ActionBarUtil.initActionBar(getSupportActionBar());
            getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
            getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
        } else {
            ImageButton exit = (ImageButton) findViewById(R.id.exit);
            if (exit != null) {
                exit.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();

                    }
                });
            }
            TextView name = (TextView) findViewById(R.id.textView_name);
            if (name != null) {
                name.setText(recipientName);
            }
        }

        userImageTimestamp = PreferencesUtil.getInt("USER_IMAGE_TIMESTAMP");
        // Reads the extras a second time and also picks up image_timestamp, which only onNewIntent
        // reads.
        onNewIntent(getIntent());

        if (!Util.isIfXlarge()) {
            // Set after onNewIntent so the title uses the final recipientName.
            getSupportActionBar().setTitle(recipientName);
        }
        res = getResources();
        // Rounded once here and reused as the placeholder for every avatar.
        placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(res, R.drawable.user_picture_placeholder));

        userId = PreferencesUtil.getInt("USER_ID");
        initNoData();
        initGui();

        // Receives app broadcasts about new messages and other events while the screen exists;
        // onDestroy unregisters it.
        Util.registerMessageReceiver(this, mHandleMessageReceiver, new IntentFilter(
                "com.talnomex.conference.DISPLAY_MESSAGE"));


        /** Flurry **/
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Private conversation view");
        /** end of Flurry **/

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session opened here is closed in onStop, so the two stay paired with the
        // visible lifetime.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Requires setContentView and recipientId to be set first. It binds the views and installs the
     * scroll and layout listeners before starting the first message load and the profile request.
     * The two requests run independently.
     */
    private void initGui() {

        messageText = (EditText) findViewById(R.id.private_conversation_edit_text);
        send = (ImageButton) findViewById(R.id.private_conversation_send_btn);
        customMessages = (ViewGroup) findViewById(R.id.private_conversation_message_list);
        messageScroll = (ObservableScrollView) findViewById(R.id.private_conversation_scroll);
        messageScroll.setScrollViewListener(this);

        RelativeLayout msgLayout = (RelativeLayout) findViewById(R.id.private_conversation_text);
        if (!chatEnabledWith) {
            msgLayout.setVisibility(View.GONE);
        }

        // The listener watches the scroll content and fires on every layout pass; the flags make
        // it act once per prepend. For example, with a previous height of 2000 px, a new height of
        // 3200 px and 48 dp equal to 96 px at density 2, it scrolls to 3200 - 2000 - 96 = 1104.
        // The earlier top row then stays in view. On the first prepend lastScrollHeight is 0, so
        // it only records the height.
        ViewTreeObserver vto = messageScroll.getChildAt(0).getViewTreeObserver();
        vto.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int height = messageScroll.getChildAt(0).getMeasuredHeight();
                        if (scrollMessages) {
                            if (lastScrollHeight > 0) {
                                int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                        48, getResources().getDisplayMetrics());
                                System.err.println("scrollmessages scroll to "
                                        + (height - lastScrollHeight - px));
                                messageScroll.scrollTo(0, height - lastScrollHeight - px);
                            }
                            lastScrollHeight = height;
                            scrollMessages = false;
                        }
                        if (setScrollHeight) {
                            lastScrollHeight = height;
                            setScrollHeight = false;
                        }
                    }
                });


        send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendData();
            }
        });
        inflater = LayoutInflater.from(this);
        // A screen opened from the list keeps the keyboard hidden; otherwise the input gets focus
        // and the keyboard is forced open.
        if (fromList) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(messageText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            messageText.requestFocus();
            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(messageText, InputMethodManager.SHOW_FORCED);
        }

        System.err.println("load data initgui");
        loadData();

        loadPerson(recipientId);
    }

    @Override
    protected void onPause() {
        // Stops the minute refresh while the screen is not visible and closes the keyboard before
        // pausing.
        updateHandler.removeCallbacks(run);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageText.getWindowToken(), 0);
        super.onPause();
    }

    /**
     * When the screen was opened from a notification (value 1), MainActivity is started with
     * CLEAR_TOP and SINGLE_TOP, so an existing instance is reused and the screens above it are
     * cleared. The screen finishes in every case.
     */
    private void runHomeOrFinish() {
        if (fromNotification == 1) {
            Intent intent = new Intent(this, MainActivity.class);

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Handles the notification case before the default back behaviour runs.
        runHomeOrFinish();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_message, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;
        switch (item.getItemId()) {
            case android.R.id.home:
                runHomeOrFinish();
                break;
            case com.slidingmenu.lib.R.id.abs__home:
                runHomeOrFinish();
                break;
            case R.id.menu_profile:
                if (person != null) {
                    intent = new Intent(this, ProfileActivityMeeting.class);

                    intent.putExtra("ID", -5);
                    intent.putExtra("close_activity", true);
                    ProfileActivityMeeting.attendee = person;

                    startActivity(intent);
                }
                break;


        }

        return false;
    }

    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    System.err.println("mhandlemessagereceiver");
                    int type = intent.getExtras().getInt("type");
                    if (type == 1) {
                        final String newMessage = intent.getExtras().getString("message");
                        final int personId = intent.getExtras().getInt("id");
                        final String personName = intent.getExtras().getString("name");
                        final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
                        // A message from someone else only shows the banner. A message from the
                        // current recipient resets MSG_EXCLAMATION and fetches the newest page
                        // into this thread.
                        if (personId != recipientId) {
                            final String msgBody = intent.getExtras().getString("body");
                            LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                            TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                            TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                            notificationBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    // On large screens the sender's thread opens through
                                    // MainActivity with id_notification and type_notification.
                                    // Otherwise a new conversation screen is started for the
                                    // sender, and the banner is hidden first.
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
                            // Handler() binds to the looper of the creating thread. It hides this
                            // banner after five seconds.
                            new NotificationHandler(notificationBtn).sendMessageDelayed(new android.os.Message(), 5000);
                        } else {
                            PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
                            loadNewerData();
                        }
                    } else if (type == 3) {
                        final String newMessage = intent.getExtras().getString("message");
                        LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                        TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                        TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                        notificationBtn.setOnClickListener(new View.OnClickListener() {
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
                        new NotificationHandler(notificationBtn).sendMessageDelayed(new android.os.Message(), 5000);
                    } else if (type == 4) {
                        final String newMessage = intent.getExtras().getString("message");
                        LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                        TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                        TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                        notificationBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {

                                Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
                                // The appointment id is read from the captured broadcast intent
                                // when the banner is tapped.
                                intentAppointment.putExtra("appointment_id", intent.getExtras().getInt("invId"));
                                intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                startActivity(intentAppointment);
                            }
                        });
                        notifTitle.setText(context.getResources().getString(R.string.appointment));
                        notifBody.setText(newMessage);
                        notificationBtn.setVisibility(View.VISIBLE);
                        notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
                        new NotificationHandler(notificationBtn).sendMessageDelayed(new android.os.Message(), 5000);
                    } else if (type == 5 || type == 6) {
                        final String newMessage = intent.getExtras().getString("message");
                        LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                        TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                        TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
                        notificationBtn.setOnClickListener(new View.OnClickListener() {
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
                        new NotificationHandler(notificationBtn).sendMessageDelayed(new android.os.Message(), 5000);
                    }
                }
            };


    /**
     * A load starts only when the scroll crosses from 10 px or more to below 10 px. For example,
     * oldy 15 and y 4 triggers a load, but oldy 4 and y 2 does not, so resting at the top sends no
     * repeated requests.
     */
    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y,
                                int oldx, int oldy) {
        System.err.println("y:" + y + " oldy:" + oldy);
        if (y < 10 && oldy >= 10) { // scrolled to top
            if (!loading) {
                System.err.println("load data onscrollchanged");
                loadData();
            }
        }
    }

    /**
     * Offline fallback, called from onError only while messages is empty. It turns off network
     * paging first, even if no file exists. It reads "messages<recipientId>.json" from the content
     * directory and replaces messages with the parsed list. It returns true only when the file
     * exists and parses to a non-null list.
     */
    private boolean readOfflineState() {
        isScrollable = false;

        String filename = SDCardUtil.getContentDir(App.getContext()) + "/messages" + recipientId + ".json";

        File file = new File(filename);
        if (file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];

                // A read error stops the loop but keeps the bytes already collected, and parsing
                // goes on with them.
                try {
                    for (int readNum; (readNum = fis.read(buf)) != -1; ) {
                        bos.write(buf, 0, readNum);

                        System.out.println("read " + readNum + " bytes,");
                    }
                } catch (IOException ex) {

                }
                byte[] bytes = bos.toByteArray();
                JSonParser parser = new JSonParser();
                List<Message> saved = parser.getMessages(bytes, false);
                if (saved == null) return false;
                messages = saved;

                if (messages.size() > 0) {
                    hideNoData();
                } else {
                    showNoData(getResources().getString(R.string.no_messages), false);
                }
                // Rows are inserted at 0, 1, 2 and so on, so the saved order is kept from the top
                // down.
                int iterator = 0;
                Calendar now = Calendar.getInstance();
                for (Message message : messages) {

                    View view;
                    if (message.isToMe()) {
                        view = inflater.inflate(R.layout.element_private_message_left_row, null);
                    } else {
                        view = inflater.inflate(R.layout.element_private_message_right_row, null);
                        View msgBgColor = view.findViewById(R.id.msg_bg_color);
                        msgBgColor.setBackgroundColor(Color.parseColor(Customization.getActionbarBackground()));
                    }
                    ImageView img = (ImageView) view.findViewById(R.id.element_private_message_avatar);
                    TextView date = (TextView) view.findViewById(R.id.element_private_message_time);
                    TextView text = (TextView) view.findViewById(R.id.element_private_message_text);
                    // 50 dp converted to pixels and used as the avatar size in the URL; at density
                    // 2 the URL ends "/100x100.jpg".
                    int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            50, getResources().getDisplayMetrics());

                    if (message.isToMe()) {
                        String url = Customization.STATIC_USER + recipientId + "/" + px + "x" + px + ".jpg";
                        ImageManager.getInstance().getImage(img, url, recipientImageTimestamp, placeholder, true);
                    } else {
                        if (Customization.getThemeType() == 0) {
                            text.setTextColor(App.getContext().getResources().getColor(R.color.black));
                        } else {
                            text.setTextColor(App.getContext().getResources().getColor(R.color.black));
                        }
                        String url = Customization.STATIC_USER + userId + "/" + px + "x" + px + ".jpg";
                        ImageManager.getInstance().getImage(img, url, userImageTimestamp, placeholder, true);
                    }

                    // Age in whole seconds: a difference of 90,000 ms gives 90, which is passed to
                    // changeSecondsToDate.
                    date.setText(Calculation.changeSecondsToDate((int) ((now.getTime().getTime() - message.getWhen().getTime()) / 1000), this));

                    text.setText(Html.fromHtml(message.getMessage()));

                    // Tells the layout listener to keep the scroll position once these rows are
                    // measured.
                    scrollMessages = true;
                    customMessages.addView(view, iterator);
                    iterator++;
                }
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    /**
     * One class handles both older pages (isNew false, prepended) and newest-page refreshes (isNew
     * true, appended). It keeps the url so that a retry can repeat the same request.
     */
    private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

        ByteArrayInputStream stream = null;
        String url;
        boolean isNew = false;

        public WebServiceCallback(String url) {
            this.url = url;
        }

        public WebServiceCallback(String url, boolean isNew) {
            this.url = url;
            this.isNew = isNew;
        }

        @Override
        public void onResponseReceived(byte[] response) {
            progressDialog.dismiss();


            JSonParser parser = new JSonParser();
            // The second argument is true when the URL has no older_than, that is, for the first
            // page and for newer refreshes.
            List<Message> respMessages = parser.getMessages(response, !url.contains("older_than"));


            if (respMessages != null) {
                List<Message> newMessages = new ArrayList<Message>();

                // newer messages are appended after the current ones, older ones are put before them
                if (isNew) {
                    List<Message> onlyNewMsg = new ArrayList<Message>();
                    // with no message shown yet, the whole page is new
                    Message last = messages.isEmpty() ? null : messages.get(messages.size() - 1);
                    if (last != null) System.err.println("last message: " + last.getMessage());
                    // Walks the response from its end until it meets the id of the last shown
                    // message, and add(0) keeps the order. For example, if the shown list ends at
                    // id 57 and the page holds ids 50 to 59, only 58 and 59 are kept. If id 57 is
                    // absent, the whole page is kept.
                    for (int i = respMessages.size() - 1; i >= 0; i--) {
                        Message msg = respMessages.get(i);
                        System.err.println(msg.getMessage());
                        if (last != null && msg.getId() == last.getId()) {
                            break;
                        }
                        onlyNewMsg.add(0, msg);
                    }
                    newMessages.addAll(messages);
                    newMessages.addAll(onlyNewMsg);
                    // From here on only the new messages are inflated, so rows already on screen
                    // are not duplicated.
                    respMessages = onlyNewMsg;

                    System.err.println("respmessages: " + onlyNewMsg.size());
                } else {
                    newMessages.addAll(respMessages);
                    newMessages.addAll(messages);
                }
                messages = newMessages;
                if (messages.size() > 0) {
                    hideNoData();
                } else {
                    showNoData(getResources().getString(R.string.no_messages), false);
                }
                int iterator = 0;
                // The loading row is removed before inserting, so index 0 is again the top message
                // slot for prepended rows.
                removeLoadingFooter();
                Calendar now = Calendar.getInstance();
                for (Message message : respMessages) {
                    System.err.println("added to view: " + message.getMessage());
                    View view;
                    if (message.isToMe()) {
                        view = inflater.inflate(R.layout.element_private_message_left_row, null);
                    } else {
                        view = inflater.inflate(R.layout.element_private_message_right_row, null);
                        View msgBgColor = view.findViewById(R.id.msg_bg_color);
                        msgBgColor.setBackgroundColor(Color.parseColor(Customization.getActionbarBackground()));
                    }

                    ImageView img = (ImageView) view.findViewById(R.id.element_private_message_avatar);
                    TextView date = (TextView) view.findViewById(R.id.element_private_message_time);
                    TextView text = (TextView) view.findViewById(R.id.element_private_message_text);
                    int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            50, getResources().getDisplayMetrics());

                    if (message.isToMe()) {
                        String url = Customization.STATIC_USER + recipientId + "/" + px + "x" + px + ".jpg";
                        ImageManager.getInstance().getImage(img, url,
                                recipientImageTimestamp, placeholder, true);
                    } else {
                        if (Customization.getThemeType() == 0) {
                            text.setTextColor(App.getContext().getResources().getColor(R.color.white));
                        } else {
                            text.setTextColor(App.getContext().getResources().getColor(R.color.white));
                        }
                        String url = Customization.STATIC_USER + userId + "/" + px + "x" + px + ".jpg";
                        ImageManager.getInstance().getImage(img, url,
                                userImageTimestamp, placeholder, true);
                    }

                    date.setText(Calculation.changeSecondsToDate(
                            (int) ((now.getTime().getTime()
                                    - message.getWhen().getTime()) / 1000), PrivateConversationActivity.this));

                    text.setText(Html.fromHtml(message.getMessage()));

                    // Newer rows go to the end. The scroll to the bottom is posted so that it runs
                    // after the new row is laid out.
                    if (isNew) {
                        customMessages.addView(view, customMessages.getChildCount());

                        messageScroll.post(new Runnable() {
                            @Override
                            public void run() {
                                messageScroll.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                    } else {
                        // Older rows go to 0, 1, 2 and so on in response order, staying
                        // chronological above the existing rows, and the layout listener keeps the
                        // view steady.
                        scrollMessages = true;
                        customMessages.addView(view, iterator);
                    }
                    iterator++;
                }

                // Only older pages can end paging; a short newest page says nothing about older
                // history.
                if (!isNew) {
                    if (respMessages.size() < LIMIT) {
                        // if number of elements is lower, there is no point to check for more elements
                        isScrollable = false;
                    }
                }

                // The first page scrolls to the bottom so that the newest message is visible. This
                // check must come before lastMessageId is updated below.
                if (lastMessageId < 0) {
                    messageScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            messageScroll.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                }

                // The oldest id of this page becomes the cursor: a page with ids 31 to 40 sets 31,
                // and the next URL carries older_than=31. An empty page keeps the old cursor.
                if (!isNew && respMessages.size() > 0) {
                    lastMessageId = respMessages.get(0).getId();
                }
            } else {

                // An unparseable response leaves the list unchanged and only removes the spinner
                // row.
                removeLoadingFooter();
            }

            loading = false;
            System.err.println("loading false");
        }

        @Override
        public void onError(Exception exception) {
            loading = false;
            removeLoadingFooter();
            progressDialog.dismiss();
            if (messages.isEmpty() && !readOfflineState()) {
                showNoData(getResources().getString(R.string.no_messages), false);
                if (exception instanceof Exception) {
                    final WarningDialog dialog = new WarningDialog(PrivateConversationActivity.this, "Error", true, true);
                    dialog.show();
                    dialog.setTitle(getString(R.string.error));
                    dialog.setInfoText(getString(R.string.internet_connection_error));
                    dialog.setOkButtonText(getString(R.string.reload));
                    dialog.setCancelButtonText(getString(R.string.cancel));
                    dialog.setOkButtonOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (!loading) {
                                loading = true;
                                // Reuses the existing progress dialog instead of creating a new
                                // one.
                                progressDialog.show();

                                WebServiceClient.doGet(url, new WebServiceCallback(url, isNew));
                                dialog.dismiss();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * A successful send adds the message locally instead of refetching. The id returned by the
     * server becomes the message id, and the same entry is appended to both messages and the row
     * list, which keeps them parallel.
     */
    private class WebServiceCallbackSend implements WebServiceClient.IWebserviceCallback {
        String url;
        ByteArrayInputStream stream = null;

        public WebServiceCallbackSend(String url) {
            this.url = url;
        }

        @Override
        public void onResponseReceived(byte[] response) {
            JSonParser parser = new JSonParser();
            progressDialog.dismiss();

            if (parser.isValid(response)) {

                int id = parser.getSentMessageId(response);
                View view = inflater.inflate(R.layout.element_private_message_right_row, null);

                View msgBgColor = view.findViewById(R.id.msg_bg_color);
                msgBgColor.setBackgroundColor(Color.parseColor(Customization.getActionbarBackground()));

                ImageView img = (ImageView) view.findViewById(R.id.element_private_message_avatar);
                TextView date = (TextView) view.findViewById(R.id.element_private_message_time);
                TextView text = (TextView) view.findViewById(R.id.element_private_message_text);
                // Text colour of the sent row depends on the theme type: 0 gives black, any other
                // value gives actiobar_light_font.
                if (Customization.getThemeType() == 0) {
                    text.setTextColor(App.getContext().getResources().getColor(R.color.black));
                } else {
                    text.setTextColor(App.getContext().getResources().getColor(R.color.actiobar_light_font));
                }
                int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        50, getResources().getDisplayMetrics());
                String url = Customization.STATIC_USER + userId + "/" + px + "x" + px + ".jpg";
                ImageManager.getInstance().getImage(img, url,
                        userImageTimestamp, placeholder, true);
                // Age 0 seconds, because the message was just sent.
                date.setText(Calculation.changeSecondsToDate(0, PrivateConversationActivity.this));
                // The row shows the input text, rendered as HTML.
                text.setText(Html.fromHtml(messageText.getText().toString()));

                Message message = new Message();
                message.setId(id);
                message.setMessage(messageText.getText().toString());
                message.setToMe(false);
                message.setWhen(Calendar.getInstance().getTime());
                messages.add(message);

                if (messages.size() > 0) {
                    hideNoData();
                } else {
                    showNoData(getResources().getString(R.string.no_messages), false);
                }

                // Appended without an index, so the new row lands at the bottom, matching its
                // place at the end of messages.
                customMessages.addView(view);
                // Cleared only after a valid response, so a failed send keeps the text available
                // for the retry.
                messageText.setText("");
                messageScroll.post(new Runnable() {
                    @Override
                    public void run() {
                        messageScroll.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        }

        @Override
        public void onError(Exception exception) {
            if (exception instanceof Exception) {
                progressDialog.dismiss();
                final WarningDialog dialog = new WarningDialog(PrivateConversationActivity.this, "Error", true, true);
                dialog.show();
                dialog.setTitle(getString(R.string.error));
                dialog.setInfoText(getString(R.string.internet_connection_error));
                dialog.setOkButtonText(getString(R.string.reload));
                dialog.setCancelButtonText(getString(R.string.cancel));
                dialog.setOkButtonOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        progressDialog.show();
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("message", messageText.getText().toString());
                        WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url));

                        dialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Hides the given view when any message arrives. The receiver posts one with a 5000 ms delay
     * to close the banner.
     */
    public class NotificationHandler extends Handler {
        View v;

        public NotificationHandler(View v) {
            this.v = v;
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Pairs messages[i] with child i, or with child i + 1 while the loading row holds index 0. For
     * example, with the loading row present, message 0 updates child 1. It runs in onResume and
     * then every minute.
     */
    public void updateMessages() {
        Calendar now = Calendar.getInstance();
        for (int i = 0; i < messages.size(); i++) {
            Message msg = messages.get(i);
            View view = customMessages.getChildAt(footerAdded ? i + 1 : i); // the loading row sits at the top
            TextView date = (TextView) view.findViewById(R.id.element_private_message_time);
            date.setText(Calculation.changeSecondsToDate(
                    (int) ((now.getTime().getTime()
                            - msg.getWhen().getTime()) / 1000), PrivateConversationActivity.this));
        }
    }
    /**
     * The parameter shadows the field userId; initGui passes recipientId, so the request fetches
     * the recipient's details.
     */
    public void loadPerson(int userId) {
        String url = NetworkUtils.PEOPLE_SERVICE + "/details/" + userId;
        WebServiceClient.doGet(url, new PrivateConversationActivity.WebServicePersonCallback(url));
    }

    private class WebServicePersonCallback implements WebServiceClient.IWebserviceCallback {
        String url;
        ByteArrayInputStream stream = null;

        public WebServicePersonCallback(String url) {

            this.url = url;
        }

        @Override
        public void onResponseReceived(byte[] response) {
            // Only a valid response replaces person, and errors are just logged, so the profile
            // entry stays inactive until a fetch succeeds.
            JSonParser parser = new JSonParser();
            if (parser.isValid(response)) {
                person = parser.getPersonDetails(response);
            }
        }

        @Override
        public void onError(Exception exception) {
            LogUtil.logD("WebServiceCallback on error");
        }
    }


}
