/*
 * Shows one forum topic's messages in a scrolling list and posts replies or a new topic through a
 * web service. loadData fetches older pages of ten and prepends them under a loading footer at
 * index 0, while loadNewerData fetches the latest page and appends only the messages newer than
 * the newest one held. Both share the loading flag, so only one fetch runs at a time.
 * WebServiceCallback merges each response into the messages list and inflates rows, falling back
 * to a cached JSON file when a fetch fails with nothing held. WebServiceCallbackSend appends the
 * sent message locally and, for topic id 0, takes over the topic id the server returns.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.model.ForumMessage;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ForumTopicFragment extends SherlockFragment implements ScrollViewListener {

    EditText messageText;
    /**
     * Holds one row per message in the same order as messages, oldest at the top, plus the loading
     * footer at index 0 while an older page is being fetched.
     */
    ViewGroup customMessages;
    ImageButton send;
    LayoutInflater inflater;
    /**
     * Reports its scroll changes to onScrollChanged, which triggers paging near the top.
     */
    ObservableScrollView messageScroll;
    /**
     * Built in onCreate from the stored user id and image timestamp; its name labels every row
     * whose author id equals userId.
     */
    Person me;
    EditText newTopicEditText;
    TextView newTopicText;
    View main;

    /**
     * Sent as the limit query value; an older-page response with fewer rows than this turns paging
     * off.
     */
    final int limit = 10;
    String topicName;
    /**
     * 0 stands for a topic not yet created: the title fields are shown and the first send includes
     * a title. After that send it holds the id the server returned. Only a positive id triggers
     * the initial fetch.
     */
    public int topicId;
    int topicImageTimestamp = 0;
    /**
     * A value of 1 makes runHomeOrFinish start MainActivity before finishing the activity.
     */
    int fromNotification;
    /**
     * When false, initGui hides the whole message input layout.
     */
    boolean chatEnabledWith;

    /**
     * Kept oldest first: older pages are prepended, newer and sent messages are appended, and the
     * last element is taken as the newest held.
     */
    List<ForumMessage> messages = new ArrayList<ForumMessage>();

    /**
     * Set whenever rows are added; the next global layout consumes it to keep the visible
     * position.
     */
    boolean scrollMessages = false;
    boolean setScrollHeight = false;

    int lastMessageId = -1;
    int firstMessageId = -1;
    /**
     * Content height recorded at the last restore; the next restore scrolls by the growth beyond
     * it.
     */
    int lastScrollHeight = 0;

    /**
     * True hides the soft keyboard; false focuses the input field and forces the keyboard open.
     */
    boolean fromList = true;

    /**
     * Set before a fetch starts and cleared when its callback finishes or fails, so scrolling and
     * menu taps cannot start a second request meanwhile.
     */
    private boolean loading;

    public int offset = 0;

    /**
     * False makes loadData release the lock without fetching. A short page or an offline read
     * clears it, and any later response sets it again.
     */
    boolean isScrollable = true;

    /**
     * Shared by loads, sends and retries; each callback dismisses whichever instance was assigned
     * last.
     */
    private ProgressDialog progressDialog;

    /**
     * Read from preferences in onCreate and compared with author ids to label own messages.
     */
    int userId = -1;
    int userImageTimestamp = 0;

    /**
     * Rounded copy of the placeholder drawable, shown in each avatar until its image arrives.
     */
    private Bitmap placeholder;

    private Resources res;

    private LinearLayout noDataLL;
    private View noDataImg;
    private TextView noDataText;

    /**
     * Takes the topic data directly as arguments; because onCreate retains the instance, these
     * fields and the loaded messages survive a configuration change.
     */
    public ForumTopicFragment(String topicName, int topicId, boolean fromList, int topicImageTimestamp, int fromNotif, boolean chatEnabledWith) {
        this.topicName = topicName;
        this.topicId = topicId;
        this.fromList = fromList;
        this.topicImageTimestamp = topicImageTimestamp;
        this.fromNotification = fromNotif;
        this.chatEnabledWith = chatEnabledWith;
    }

    /**
     * Must run before showNoData or hideNoData, which use these three views.
     */
    private void initNoData(View v) {
        noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
        noDataImg = v.findViewById(R.id.no_data_img);
        noDataText = (TextView) v.findViewById(R.id.no_data_text);
    }

    /**
     * showImg chooses between VISIBLE and GONE for the image, so hiding it also frees its space in
     * the layout.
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
     * Inserted at index 0 because older messages load above the current ones. removeLoadingFooter
     * removes the view at index 0 only while the footer is there.
     */
    private void addLoadingFooter() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.load_more_footer, null);
        System.err.println("addloadingfooter");
        view.setVisibility(View.VISIBLE);
        customMessages.addView(view, 0);
        footerAdded = true;
    }

    /**
     * Tracks only the footer added by addLoadingFooter; initGui resets it, since a rebuilt view
     * tree has no footer.
     */
    boolean footerAdded = false;

    /**
     * The flag is cleared even when no child was removed, so a later call never removes a message
     * row.
     */
    private void removeLoadingFooter() {
        if (footerAdded && customMessages.getChildCount() > 0)
            customMessages.removeViewAt(0);
        footerAdded = false;
    }

    /**
     * Builds the URL for the next older page. For topic 42 after a page whose oldest id was 57, it
     * becomes FORUM_SERVICE + "42/?limit=10&older_than=57". The first page (lastMessageId still
     * -1) has no older_than and shows a progress dialog instead. With paging off, the loading lock
     * is released at once so later calls are not blocked.
     */
    public void loadData() {
        if (!loading) {
            loading = true;
            if (isScrollable) {

                addLoadingFooter();

                String url = NetworkUtils.FORUM_SERVICE + topicId + "/?limit=" + limit;
                if (lastMessageId >= 0) {
                    url += "&older_than=" + lastMessageId;
                } else {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.show();
                    progressDialog.setMessage(getSherlockActivity().getString(R.string.getting_messages_));
                }

                WebServiceClient.doGet(url, new WebServiceCallback(url));
            } else {
                loading = false;
            }
        }
    }

    /**
     * Always requests the latest page without older_than, footer or dialog; the callback's isNew
     * branch keeps only messages newer than the last one held.
     */
    public void loadNewerData() {
        if (!loading) {
            loading = true;
            String url = NetworkUtils.FORUM_SERVICE + topicId + "/?limit=" + limit;

            WebServiceClient.doGet(url, new WebServiceCallback(url, true));
        }

    }

    /**
     * Requires non-empty text. Replies send the text and thread_id; for topic 0 the thread_id is
     * "0" and a non-empty title is also required, else a toast asks for it and nothing is sent.
     */
    public void sendData() {
        if (messageText.getText().toString().length() > 0) {
            String url = NetworkUtils.FORUM_SERVICE;
            Map<String, String> params = new HashMap<String, String>();

            params.put("message", messageText.getText().toString());
            params.put("thread_id", "" + topicId);

            if (topicId == 0) {
                if (newTopicEditText.getText().toString().length() > 0) {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.show();
                    progressDialog.setMessage(getSherlockActivity().getString(R.string.sending_message_));
                    params.put("title", newTopicEditText.getText().toString());
                    WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url));
                } else
                    Toast.makeText(getActivity(), getActivity().getString(R.string.type_in_title), Toast.LENGTH_SHORT).show();
            } else {

                progressDialog = new ProgressDialog(getActivity());
                progressDialog.show();
                progressDialog.setMessage(getSherlockActivity().getString(R.string.sending_message_));
                WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url));
            }

        } else {
            Toast.makeText(getActivity(), getActivity().getString(R.string.type_in_msg), Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Clears the stored MSG_EXCLAMATION counter each time the fragment becomes visible, as the
        // receiver does when a message arrives for this topic.
        PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initNoData runs before initGui because initGui may call showNoData for a new topic.
        main = (View) inflater.inflate(R.layout.private_messages_fragment, container, false);
        initNoData(main);
        initGui();

        return main;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActionBarUtil.setTheme();
        super.onCreate(savedInstanceState);
        // The retained instance keeps messages across rotation, and initGui redraws them into the
        // new view tree instead of fetching again.
        setRetainInstance(true);
        ActionBarUtil.setTheme();

        userImageTimestamp = PreferencesUtil.getInt("USER_IMAGE_TIMESTAMP");
        res = getResources();
        // Decoded once per instance and reused for every avatar row.
        placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(res, R.drawable.user_picture_placeholder));
        userId = PreferencesUtil.getInt("USER_ID");
        // Only the user id, the localized "me" name and the image timestamp are filled in; the
        // other Person fields are empty or zero.
        me = new Person(userId, getActivity().getString(R.string.me), "", "", "", "", 0, "", "", userImageTimestamp);

    }

    /**
     * Looks up the views, wires the scroll and send listeners, sets the keyboard state, redraws
     * held messages, and either starts the first fetch or prepares the new-topic state.
     */
    private void initGui() {

        messageText = (EditText) main.findViewById(R.id.private_conversation_edit_text);
        send = (ImageButton) main.findViewById(R.id.private_conversation_send_btn);
        newTopicEditText = (EditText) main.findViewById(R.id.private_conversation_title_edit_text);
        newTopicText = (TextView) main.findViewById(R.id.private_conversation_title_text);
        customMessages = (ViewGroup) main.findViewById(R.id.private_conversation_message_list);
        messageScroll = (ObservableScrollView) main.findViewById(R.id.private_conversation_scroll);
        messageScroll.setScrollViewListener(this);

        RelativeLayout msgLayout = (RelativeLayout) main.findViewById(R.id.private_conversation_text);

        if (!chatEnabledWith) {
            msgLayout.setVisibility(View.GONE);
        }

        // Runs on every layout of the scroll content. Example: content was 1200 px, an older page
        // makes it 2400 px, and 48 dp at density 2 is 96 px, so it scrolls to 2400 - 1200 - 96 =
        // 1104 and the rows seen before stay in view. On the first load lastScrollHeight is 0, so
        // the height is only recorded.
        ViewTreeObserver vto = messageScroll.getChildAt(0).getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = messageScroll.getChildAt(0).getMeasuredHeight();
                // keep the previously visible position after older messages are prepended
                if (scrollMessages) {
                    if (lastScrollHeight > 0) {
                        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
                        messageScroll.scrollTo(0, height - lastScrollHeight - px);
                    }
                    lastScrollHeight = height;
                    scrollMessages = false;
                }

                // Records the current height without scrolling, for the next restore to measure
                // from.
                if (setScrollHeight) {
                    lastScrollHeight = height;
                    setScrollHeight = false;
                }
            }
        });

        send.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendData();
            }
        });


        inflater = LayoutInflater.from(getActivity());


        if (fromList) {

            // Only the soft input state is set here; the input field is not focused.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        } else {

            messageText.requestFocus();
            InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED opens the keyboard at once for a fragment opened directly to write.
            mgr.showSoftInput(messageText, InputMethodManager.SHOW_FORCED);
        }

        // A retained instance (after a rotation) draws the messages it holds into the new list,
        // which has no loading footer.
        footerAdded = false;
        for (ForumMessage message : messages) {
            View view = inflater.inflate(R.layout.element_forum_topic_message_row, null);
            ImageView img = (ImageView) view.findViewById(R.id.element_private_message_avatar);
            TextView date = (TextView) view.findViewById(R.id.element_private_message_time);
            TextView text = (TextView) view.findViewById(R.id.element_private_message_text);
            TextView author = (TextView) view.findViewById(R.id.element_private_message_author);

            // Own messages are labelled with the name held in me, not the author name stored on
            // the message.
            if (message.getAuthor().getId() != userId) {
                author.setText(message.getAuthor().getFirstName() + " " + message.getAuthor().getLastName());
            } else {
                author.setText(me.getFirstName() + " " + me.getLastName());
            }

            // 50 dp in pixels sets both the avatar URL size and the request. At density 2 this
            // gives 100, so author 7 maps to STATIC_USER + "7/100x100.jpg".
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
            String url = Customization.STATIC_USER + message.getAuthor().getId() + "/" + px + "x" + px + ".jpg";

            ImageManager.getInstance().getImage(img, url, message.getAuthor().getImageTimestamp(), placeholder, true);

            // The seconds-ago value is cast to int before being formatted as a date.
            date.setText(Calculation.changeSecondsToDate((int) message.getSecondsAgo(), getActivity()));
            text.setText(Html.fromHtml(message.getMessage()));
            customMessages.addView(view);
        }

        // Only positive ids are fetched, and only when no messages are held. Otherwise the title
        // fields are shown and the list starts with the new-topic hint.
        if (topicId > 0) {

            if (messages.isEmpty())
                loadData();
        } else {

            // Topic 0 has nothing to fetch, so the hint and both title fields are shown for the
            // first post.
            showNoData(getActivity().getString(R.string.new_topic), false);
            newTopicEditText.setVisibility(View.VISIBLE);
            newTopicText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Opened from a notification, the main screen is brought to the front, reusing an existing
     * instance, before this activity finishes.
     */
    private void runHomeOrFinish() {

        if (fromNotification == 1) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        getActivity().finish();
    }


    /**
     * Finishes the activity through runHomeOrFinish, then forwards to the activity's own back
     * handling.
     */
    public void onBackPressed() {

        runHomeOrFinish();
        super.getActivity().onBackPressed();
    }


    /**
     * Both home item ids, the platform one and the library one, refresh with newer messages.
     * Returning false leaves the item unconsumed, so other handlers also see it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                loadNewerData();
                break;

            case com.slidingmenu.lib.R.id.abs__home:
                loadNewerData();
                break;
        }

        return false;
    }

    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
        // Fires only when the scroll crosses from 10 px or more to under 10 px, so resting near
        // the top requests one page, not one per scroll event.
        if (y < 10 && oldy >= 10 && !loading) {
            loadData();
        }
    }

    /**
     * Fallback when the network fails. It replaces messages with the cached file and disables
     * paging, since cached data has no older pages. It returns true only if the file existed,
     * could be opened and parsed.
     */
    private boolean readOfflineState() {
        // Paging is turned off before the file check, so it stays off even when no cached file
        // exists.
        isScrollable = false;
        // One cache file per topic in the content directory, named by the topic id.
        String filename = SDCardUtil.getContentDir(App.getContext()) + "/forummessages" + topicId + ".json";

        File file = new File(filename);

        if (file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                try {
                    // Copies the file in 1024-byte chunks; an IOException ends the loop and the
                    // bytes read so far are still parsed.
                    for (int readNum; (readNum = fis.read(buf)) != -1; ) {
                        bos.write(buf, 0, readNum);
                        System.out.println("read " + readNum + " bytes,");
                    }
                } catch (IOException ex) {
                }
                byte[] bytes = bos.toByteArray();

                JSonParser parser = new JSonParser();
                // A null result returns false without touching messages or the rows.
                List<ForumMessage> saved = parser.getForumMessages(bytes, false);
                if (saved == null)
                    return false;
                // The cache replaces the held list; this path runs only while messages is empty.
                messages = saved;

                if (messages.size() > 0) {
                    hideNoData();
                } else {
                    showNoData(getSherlockActivity().getString(R.string.no_messages), false);
                }

                int iterator = 0;

                for (ForumMessage message : messages) {

                    View view = new View(getActivity());
                    view = inflater.inflate(R.layout.element_forum_topic_message_row, null);
                    ImageView img = (ImageView) view.findViewById(R.id.element_private_message_avatar);
                    TextView date = (TextView) view.findViewById(R.id.element_private_message_time);
                    TextView text = (TextView) view.findViewById(R.id.element_private_message_text);
                    TextView author = (TextView) view.findViewById(R.id.element_private_message_author);

                    if (message.getAuthor().getId() != userId) {
                        author.setText(message.getAuthor().getFirstName() + " " + message.getAuthor().getLastName());
                    } else {
                        author.setText(me.getFirstName() + " " + me.getLastName());
                    }

                    int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
                    String url = Customization.STATIC_USER + message.getAuthor().getId() + "/" + px + "x" + px + ".jpg";

                    ImageManager.getInstance().getImage(img, url, message.getAuthor().getImageTimestamp(), this.placeholder, true);

                    date.setText(Calculation.changeSecondsToDate((int) message.getSecondsAgo(), getActivity()));
                    text.setText(Html.fromHtml(message.getMessage()));

                    this.scrollMessages = true;

                    // Inserted at increasing indexes from 0, so the cached rows keep file order
                    // above any rows already there.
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

    /**
     * Handles the response to one GET. isNew marks a refresh from loadNewerData; without it the
     * response is an older page to prepend. url is kept for the retry dialog.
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

            // Any response re-enables paging; a short older page turns it off again further down.
            ForumTopicFragment.this.isScrollable = true;

            progressDialog.dismiss();

            JSonParser parser = new JSonParser();

            // The parser flag is true for the first page and for refreshes, the requests without
            // older_than.
            List<ForumMessage> respMessages = parser.getForumMessages(response, !url.contains("older_than"));

            if (respMessages != null) {
                final List<ForumMessage> newMessages = new ArrayList<ForumMessage>();

                if (isNew) {
                    // Walks the response from its end back to the newest id already held. Example:
                    // held newest 57, response ids 50..59 gives [58, 59]. If no id matches, every
                    // response message counts as new.
                    List<ForumMessage> onlyNewMsg = new ArrayList<ForumMessage>();
                    for (int i = respMessages.size() - 1; i >= 0; --i) {
                        ForumMessage msg = respMessages.get(i);
                        System.err.println(msg.getMessage());
                        // Compared with the last held message, the newest; with nothing held, no
                        // break occurs.
                        if (!messages.isEmpty() && msg.getId() == messages.get(messages.size() - 1).getId()) {
                            break;
                        }
                        onlyNewMsg.add(0, msg);
                    }

                    // The held messages come first and the new ones after, keeping the list oldest
                    // first.
                    newMessages.addAll(messages);
                    newMessages.addAll(onlyNewMsg);

                    // From here on, rows are drawn only for the messages not already shown.
                    respMessages = onlyNewMsg;

                    System.err.println("respmessages: " + onlyNewMsg.size());

                } else {
                    // An older page goes before the held messages, since its ids are older.
                    newMessages.addAll(respMessages);
                    newMessages.addAll(messages);
                }

                messages = newMessages;


                if (messages.size() > 0) {
                    hideNoData();
                } else {
                    showNoData(getString(R.string.no_messages), false);
                }


                int iterator = 0;

                // Removed before inserting, so rows added at indexes 0, 1, … end up above the old
                // top row and not below the footer.
                removeLoadingFooter();

                for (ForumMessage message : respMessages) {

                    // A detached fragment skips drawing; the merged list is still kept, but those
                    // rows are not drawn unless initGui redraws the list.
                    if (getActivity() != null) {
                        View view = new View(getActivity());
                        view = inflater.inflate(R.layout.element_forum_topic_message_row, null);
                        ImageView img = (ImageView) view.findViewById(R.id.element_private_message_avatar);
                        TextView date = (TextView) view.findViewById(R.id.element_private_message_time);
                        TextView text = (TextView) view.findViewById(R.id.element_private_message_text);
                        TextView author = (TextView) view.findViewById(R.id.element_private_message_author);

                        if (message.getAuthor().getId() != userId) {
                            author.setText(message.getAuthor().getFirstName() + " " + message.getAuthor().getLastName());
                        } else {
                            author.setText(me.getFirstName() + " " + me.getLastName());
                        }

                        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
                        String url = Customization.STATIC_USER + message.getAuthor().getId() + "/" + px + "x" + px + ".jpg";

                        ImageManager.getInstance().getImage(img, url, message.getAuthor().getImageTimestamp(), placeholder, true);

                        date.setText(Calculation.changeSecondsToDate((int) message.getSecondsAgo(), getActivity()));
                        text.setText(Html.fromHtml(message.getMessage()));

                        scrollMessages = true;

                        // Refreshed rows are appended at the bottom; the scroll is posted so it
                        // runs after the new row has been laid out.
                        if (isNew) {
                            customMessages.addView(view);
                            messageScroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    messageScroll.fullScroll(ScrollView.FOCUS_DOWN);
                                }
                            });

                        } else {
                            // Older rows are inserted in response order from index 0, so the
                            // oldest of the page becomes the top row.
                            customMessages.addView(view, iterator);
                        }

                        iterator++;
                    }
                }

                // Example: limit 10 and only 4 returned means the start of the topic was reached,
                // so loadData stops fetching.
                if (!isNew && respMessages.size() < limit) {
                    isScrollable = false;
                }


                // Still -1 only until the first older page is recorded, so the initial load opens
                // at the newest message.
                if (lastMessageId < 0) {
                    messageScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            messageScroll.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });

                }
                // The first, oldest message of the page becomes the older_than value of the next
                // page.
                if (!isNew && respMessages.size() > 0)
                    lastMessageId = respMessages.get(0).getId();

            } else {
                // An unparsable response only removes the footer; held messages and rows stay as
                // they were.
                removeLoadingFooter();
            }
            loading = false;
        }

        @Override
        public void onError(Exception exception) {
            // The lock is released first so the retry button or later scrolling can fetch again.
            loading = false;
            removeLoadingFooter();
            progressDialog.dismiss();

            // The cached file is read only when nothing is held; the no-data hint and dialog
            // appear only when that read also fails.
            if (messages.isEmpty() && !readOfflineState()) {
                showNoData(getString(R.string.no_messages), false);

                if (exception instanceof Exception) {
                    final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
                    dialog.show();
                    dialog.setTitle(getString(R.string.error));
                    dialog.setInfoText(getString(R.string.internet_connection_error));
                    dialog.setOkButtonText(getString(R.string.reload));
                    dialog.setCancelButtonText(getString(R.string.cancel));
                    dialog.setOkButtonOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // Retries the same URL with the same isNew, reusing the last assigned
                            // progress dialog; the loading check keeps repeated taps from sending
                            // twice.
                            if (!loading) {
                                loading = true;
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
     * Handles the POST of one message. The input field still holds the sent text here, since it is
     * cleared only after the row is built.
     */
    private class WebServiceCallbackSend implements WebServiceClient.IWebserviceCallback {
        ByteArrayInputStream stream = null;
        String url;

        public WebServiceCallbackSend(String url) {
            this.url = url;
        }

        @Override
        public void onResponseReceived(byte[] response) {

            JSonParser parser = new JSonParser();

            progressDialog.dismiss();

            // A response that fails isValid only dismisses the dialog and leaves the text in the
            // input field for another try.
            if (parser.isValid(response)) {

                // The first successful post of a new topic hides the title fields and the hint, and
                // later posts reply to the topic it created.
                if (topicId == 0) {
                    hideNoData();
                    newTopicEditText.setVisibility(View.GONE);
                    newTopicText.setVisibility(View.GONE);
                    // Later sends reply to this id, and refreshForum below receives it.
                    topicId = parser.getSentTopicId(response);
                }

                // The server's id for the sent message, stored so a later refresh can find this
                // message as the newest held.
                int id = parser.getSentMessageId(response);

                View view = new View(getActivity());
                view = inflater.inflate(R.layout.element_forum_topic_message_row, null);

                ImageView img = (ImageView) view.findViewById(R.id.element_private_message_avatar);
                TextView date = (TextView) view.findViewById(R.id.element_private_message_time);
                TextView text = (TextView) view.findViewById(R.id.element_private_message_text);
                TextView author = (TextView) view.findViewById(R.id.element_private_message_author);

                author.setText(me.getFirstName() + " " + me.getLastName());

                int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
                // The avatar uses this user's id and stored image timestamp, at the same 50 dp
                // size as other rows.
                String url = Customization.STATIC_USER + userId + "/" + px + "x" + px + ".jpg";

                ImageManager.getInstance().getImage(img, url, userImageTimestamp, placeholder, true);

                // Zero seconds ago, since the message has just been posted.
                date.setText(Calculation.changeSecondsToDate(0, getActivity()));
                text.setText(Html.fromHtml(messageText.getText().toString()));

                ForumMessage message = new ForumMessage();
                message.setId(id);
                message.setMessage(messageText.getText().toString());
                message.setAuthor(me);
                message.setSecondsAgo(0L);

                // Appended at the end, matching the oldest-first order of messages.
                messages.add(message);

                if (messages.size() > 0) {
                    hideNoData();
                } else {
                    showNoData(getString(R.string.no_messages), false);
                }

                customMessages.addView(view);
                // Cleared only after the text was copied into the row and the message object.
                messageText.setText("");
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(messageText.getWindowToken(), 0);

                messageScroll.post(new Runnable() {
                    @Override
                    public void run() {
                        messageScroll.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
                // The host activity must be a MainActivity, or this cast throws.
                MainActivity main = (MainActivity) getActivity();
                main.refreshForum(topicId);
            }
        }

        @Override
        public void onError(Exception exception) {
            // The retry rebuilds its parameters from the current fields, so edits made while the
            // dialog is open are what gets sent.
            if (exception instanceof Exception) {
                progressDialog.dismiss();
                final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
                dialog.show();
                dialog.setTitle(getString(R.string.error));
                dialog.setInfoText(getString(R.string.internet_connection_error));
                dialog.setOkButtonText(getString(R.string.reload));
                dialog.setCancelButtonText(getString(R.string.cancel));
                dialog.setOkButtonOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        progressDialog.show();
                        Map<String, String> params = new HashMap<String, String>();

                        params.put("message", messageText.getText().toString());
                        params.put("thread_id", "" + topicId);

                        if (topicId == 0) {
                            params.put("title", newTopicEditText.getText().toString());
                        }

                        WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url));
                        dialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Hides the given view when any message reaches it; the receiver posts one with a 5000 ms
     * delay to close its banner.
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
     * Handles message broadcasts by type. Type 1 for this topic's id clears the counter and
     * refreshes; type 1 for any other id shows a banner that opens a private conversation. Type 3
     * shows a banner that opens the news screen. Other types are ignored, and each banner hides
     * after five seconds unless tapped first.
     */
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, Intent intent) {
                    System.err.println("mhandlemessagereceiver");
                    int type = intent.getExtras().getInt("type");
                    if (type == 1) {
                        final String newMessage = intent.getExtras().getString("message");
                        final int personId = intent.getExtras().getInt("id");
                        final String personName = intent.getExtras().getString("name");
                        final int imageTimestamp = intent.getExtras().getInt("image_timestamp");

                        // The sender's id is compared with the topic id; a mismatch means the
                        // message belongs elsewhere, so only a banner is shown.
                        if (personId != topicId) {

                            String msgBody = intent.getExtras().getString("body");
                            final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.button_notification_ll);
                            TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
                            TextView notifBody = (TextView) main.findViewById(R.id.button_notification_body);

                            notificationBtn.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View arg0) {
                                    Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
                                    notificationIntent.putExtra("id", personId);
                                    notificationIntent.putExtra("name", personName);
                                    notificationIntent.putExtra("image_timestamp", imageTimestamp);
                                    notificationBtn.setVisibility(View.GONE);
                                    // The banner is hidden before the conversation opens, so it is
                                    // gone if the user comes back.
                                    startActivity(notificationIntent);
                                }
                            });

                            notifTitle.setText(newMessage);
                            notifBody.setText(msgBody);
                            notificationBtn.setVisibility(View.VISIBLE);
                            notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));

                            NotificationHandler handler = new NotificationHandler(notificationBtn);
                            // Five seconds after being shown the banner is hidden, even if a newer
                            // banner has replaced its text meanwhile.
                            handler.sendMessageDelayed(new Message(), 5000L);

                        } else {
                            PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
                            // A message for this topic is fetched through the refresh path, which
                            // appends only ids newer than the last one held.
                            loadNewerData();

                        }
                    } else if (type == 3) {
                        final String newMessage = intent.getExtras().getString("message");
                        final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.button_notification_ll);
                        TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
                        TextView notifBody = (TextView) main.findViewById(R.id.button_notification_body);

                        notificationBtn.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                Intent notificationIntent = new Intent(context, NewsActivity.class);
                                notificationBtn.setVisibility(View.GONE);
                                startActivity(notificationIntent);
                            }
                        });

                        // The title comes from a fixed news header string; the broadcast's message
                        // text fills the body.
                        notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
                        notifBody.setText(newMessage);
                        notificationBtn.setVisibility(View.VISIBLE);
                        notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));

                        NotificationHandler handler = new NotificationHandler(notificationBtn);
                        handler.sendMessageDelayed(new Message(), 5000L);

                    }
                }
            };

}
