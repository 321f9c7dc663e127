/*
 * Robolectric tests for private conversations, forum topics and the push banner, run against a
 * local HTTP server held in the inherited server field. The helper as() posts or reads messages as
 * any other user by registering a "tok-N" token for that user, and held() reads back what the
 * server stores, so each test can check the screens against the server's own copy. Messages reach
 * open screens through push(), which broadcasts the app's DISPLAY_MESSAGE action and then runs the
 * main looper. Several tests stop the server partway to check the saved pages, the warning and
 * reload dialogs, and that failed loads add no rows. The xlarge tests repeat the flows in
 * MainActivity's detail pane and across recreate().
 */
package com.talnomex.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvito.util.SDCardUtil;
import com.talnomex.conference.activity.CalendarAppointmentDetailsActivity;
import com.talnomex.conference.activity.CalendarViewPagerActivity;
import com.talnomex.conference.activity.ForumTopicActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.activity.PrivateMessageRecipientActivity;
import com.talnomex.conference.activity.ProfileActivityMeeting;
import com.talnomex.conference.activity.SplashActivity;
import com.talnomex.conference.activity.StartActivity;
import com.talnomex.conference.fragment.ForumTopicFragment;
import com.talnomex.conference.fragment.PrivateConversationFragment;
import com.talnomex.marketingmix.R;

/** Private messages, the forum and the push banner (issue: messages, forum, banner). */
public class MessagesTest extends StandInTest {

	/** The event started, user 1 (Anna) signed in, the main screen with the menu entry opened. */
	private MainActivity open(String entry) throws Exception {
		// The test follows StartActivity to SplashActivity and waits until the splash screen
		// launches its next screen. Only then does it sign in user 1, build MainActivity and
		// select the menu entry. Idling the main looper at the end runs the work that selection
		// queued before the caller looks at the screen.
		SplashActivity splash = follow(Robolectric.buildActivity(StartActivity.class).setup().get(), SplashActivity.class);
		waitUntil(() -> shadowOf(splash).getNextStartedActivity() != null);
		signIn(1);
		MainActivity main = select(Robolectric.buildActivity(MainActivity.class).setup().get(), entry);
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** The list of the activity (or of the main screen's list fragment), laid out once it has rows. */
	private static ListView list(Activity a, int id, int rows) throws Exception {
		ListView list = (ListView) a.findViewById(id);
		// Footer views are subtracted, so rows counts only data rows. Any loading or action footer
		// can still be found by tap, which scans every child view.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() == rows);
		list.measure(0, 0);
		// Laying the list out 480x800 turns its rows into child views. A row that falls below 800
		// pixels cannot be found by tap.
		list.layout(0, 0, 480, 800);
		return list;
	}

	/** The search box of the screen's action bar menu (built here, as the host builds no menu panel). */
	static EditText searchBox(com.actionbarsherlock.view.Menu menu) {
		com.actionbarsherlock.view.MenuItem item = menu.findItem(R.id.news_search);
		// The search box exists only inside the expanded action view, so the item is expanded
		// before the box is looked up.
		item.expandActionView();
		return (EditText) item.getActionView().findViewById(R.id.search_edit_text);
	}

	/**
	 * tap picks the first laid-out child whose text contains text. If that row has an
	 * element_person_row view, the click goes there. Otherwise an item click is made with both
	 * position and id set to i. When no row matches, it throws AssertionError.
	 */
	private static void tap(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(text)) {
				View row = list.getChildAt(i).findViewById(R.id.element_person_row);
				if (row != null) row.performClick();
				else list.performItemClick(list.getChildAt(i), i, i);
				return;
			}
		throw new AssertionError(text + " not listed");
	}

	private static ViewGroup rows(View root) {
		// Both the conversation screens and the forum topic screens keep their message rows under
		// this id, so rows serves both.
		return (ViewGroup) root.findViewById(R.id.private_conversation_message_list);
	}

	private static void send(View root, String text) {
		((EditText) root.findViewById(R.id.private_conversation_edit_text)).setText(text);
		root.findViewById(R.id.private_conversation_send_btn).performClick();
	}

	private PrivateConversationActivity chat(int partner) {
		// The partner's display name is "P" plus the id, and image_timestamp is 0. The screen is
		// keyed by the "id" extra.
		return Robolectric.buildActivity(PrivateConversationActivity.class,
				new Intent().putExtra("id", partner).putExtra("name", "P" + partner).putExtra("image_timestamp", 0)).setup().get();
	}

	/** A request to the stand-in as another user; the reply's text. */
	private String as(int user, String method, String path, String form) throws Exception {
		// Registering "tok-N" in server.tokens makes the server treat requests carrying that token
		// as user N. This lets the test act as other users while user 1 stays signed in through
		// preferences.
		server.tokens.put("tok-" + user, user);
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("X-User-Token", "tok-" + user);
		if (form != null) {
			c.setDoOutput(true);
			// Forms are sent url-encoded with an explicit method, so the same helper covers GET
			// and POST. The raw reply text is returned, not just its data.
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.getOutputStream().write(form.getBytes("UTF-8"));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	private JSONArray held(int user, String path) throws Exception {
		// held reads the "messages" array under "data" of a GET made as the given user, which is
		// the server's stored copy of a conversation or topic.
		return new JSONObject(as(user, "GET", path, null)).getJSONObject("data").getJSONArray("messages");
	}

	private static void push(Intent extras) {
		// setAction changes the caller's intent, and the broadcast goes out app-wide. The looper
		// idle afterwards lets receivers run before the test looks at the screen.
		RuntimeEnvironment.getApplication().sendBroadcast(extras.setAction("com.talnomex.conference.DISPLAY_MESSAGE"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startAConversationFromTheListOrASearch() throws Exception {
		MainActivity main = open("Messages");
		// The Messages list has three conversations. The "new conversation" row opens the
		// recipient list, which also holds three people.
		tap(list(main, android.R.id.list, 3), main.getString(R.string.new_conversation));
		PrivateMessageRecipientActivity recipients = follow(main, PrivateMessageRecipientActivity.class);
		list(recipients, R.id.listview, 3);
		// A MenuBuilder is filled by the activity's own onCreateOptionsMenu so that its search
		// item can be reached.
		com.actionbarsherlock.internal.view.menu.MenuBuilder menu = new com.actionbarsherlock.internal.view.menu.MenuBuilder(recipients);
		recipients.onCreateOptionsMenu(menu);
		// Typing "berg" narrows the recipients to one row, Tom Berg. Tapping it opens the
		// conversation with partner id 4.
		searchBox(menu).setText("berg");
		tap(list(recipients, R.id.listview, 1), "Tom Berg");
		PrivateConversationActivity chat = follow(recipients, PrivateConversationActivity.class);
		assertEquals(4, chat.getIntent().getIntExtra("id", -1));
		View root = chat.getWindow().getDecorView();
		// An empty send only shows the type_in_message toast. "Hello Tom" then becomes the only
		// row, and user 4 sees it at index 0 of the conversation with user 1.
		send(root, "");
		assertEquals(chat.getString(R.string.type_in_message), lastToast());
		send(root, "Hello Tom");
		waitUntil(() -> rows(root).getChildCount() == 1);
		assertTrue(texts(rows(root)).contains("Hello Tom"));
		assertEquals("Hello Tom", held(4, "/api/v2/messages/1/").getJSONObject(0).getString("message"));
	}

	@Test
	public void readOlderMessagesOpenThePartnersProfileAndReadTheNewestPageOffline() throws Exception {
		open("Messages");
		// User 2 posts ten notes to user 1, on top of the three messages that conversation already
		// holds. The screen first shows ten rows.
		for (int i = 1; i <= 10; i++)
			as(2, "POST", "/api/v2/messages/1", "message=Note+" + i);
		PrivateConversationActivity chat = chat(2);
		View root = chat.getWindow().getDecorView();
		waitUntil(() -> rows(root).getChildCount() == 10);
		// onScrollChanged with new y 0 and old y 100 plays a scroll to the top, which asks for the
		// older page. Once updateMessages runs, the rows reach 13 (10 + 3), oldest first.
		chat.onScrollChanged(null, 0, 0, 0, 100);
		chat.updateMessages(); // the minute refresh, with the loading row on top
		waitUntil(() -> rows(root).getChildCount() == 13);
		String shown = texts(rows(root));
		assertTrue(shown, shown.indexOf("Hello, thanks") < shown.indexOf("Note 1\n") && shown.indexOf("Note 1\n") < shown.indexOf("Note 10"));
		waitUntil(() -> {
			// The menu click is repeated inside waitUntil until an activity has been started.
			shadowOf(chat).clickMenuItem(R.id.menu_profile);
			return shadowOf(chat).peekNextStartedActivity() != null;
		});
		ProfileActivityMeeting profile = follow(chat, ProfileActivityMeeting.class);
		assertTrue(texts(profile.getWindow().getDecorView()).contains("Mark Stone"));

		// Offline, a new screen for partner 2 shows ten rows and not thirteen, so only the newest
		// page was saved.
		server.stop();
		View cached = chat(2).getWindow().getDecorView();
		waitUntil(() -> rows(cached).getChildCount() == 10);
	}

	@Test
	public void readAndReplyToATopicAndCreateANewOne() throws Exception {
		MainActivity main = open("Forum");
		// The forum lists three topics, and "Welcome" holds two messages. A reply becomes the
		// third row and sits at index 2 on the server.
		tap(list(main, android.R.id.list, 3), "Welcome");
		ForumTopicActivity topic = follow(main, ForumTopicActivity.class);
		View root = topic.getWindow().getDecorView();
		waitUntil(() -> rows(root).getChildCount() == 2);
		assertTrue(texts(rows(root)).contains("Glad to be here."));
		send(root, "Hi all");
		waitUntil(() -> rows(root).getChildCount() == 3);
		assertEquals("Hi all", held(2, "/api/v2/forum/1/").getJSONObject(2).getString("message"));

		// For a new topic, an empty send toasts type_in_msg and a message without a title toasts
		// type_in_title. Only with a title set is the topic created and its title box hidden.
		tap(list(main, android.R.id.list, 3), main.getString(R.string.new_topic));
		ForumTopicActivity created = follow(main, ForumTopicActivity.class);
		View page = created.getWindow().getDecorView();
		send(page, "");
		assertEquals(created.getString(R.string.type_in_msg), lastToast());
		send(page, "Who joins the run?");
		assertEquals(created.getString(R.string.type_in_title), lastToast());
		((EditText) page.findViewById(R.id.private_conversation_title_edit_text)).setText("Morning run");
		send(page, "Who joins the run?");
		waitUntil(() -> rows(page).getChildCount() == 1);
		assertFalse(page.findViewById(R.id.private_conversation_title_edit_text).isShown());
		send(page, "7 am at the lobby");
		waitUntil(() -> rows(page).getChildCount() == 2);
		// Both messages land in the topic the server files as 3, and the forum list now names
		// "Morning run".
		assertEquals(2, held(2, "/api/v2/forum/3/").length());
		assertTrue(as(2, "GET", "/api/v2/forum/", null).contains("Morning run"));

		// an older page that fails adds nothing
		for (int i = 1; i <= 10; i++)
			as(3, "POST", "/api/v2/forum/", "message=Note+" + i + "&thread_id=1");
		// After ten more notes on topic 1, a fresh screen shows ten rows. With the server stopped,
		// the scroll to the top still leaves ten.
		ForumTopicActivity paged = Robolectric.buildActivity(ForumTopicActivity.class, new Intent().putExtra("id", 1).putExtra("name", "Welcome")).setup().get();
		waitUntil(() -> rows(paged.getWindow().getDecorView()).getChildCount() == 10);
		server.stop();
		paged.onScrollChanged(null, 0, 0, 0, 100);
		waitUntil(() -> rows(paged.getWindow().getDecorView()).getChildCount() == 10);
	}

	@Test
	public void aMessageFromThePartnerRefreshesTheOpenConversationWithoutABanner() throws Exception {
		signIn(1);
		PrivateConversationActivity empty = chat(4);
		// No messages yet with partner 4, so the screen shows the no_messages text.
		waitUntil(() -> texts(empty.getWindow().getDecorView()).contains(empty.getString(R.string.no_messages)));
		as(4, "POST", "/api/v2/messages/1", "message=Hi+Anna");
		// A push from the partner already open reloads the conversation, so the posted "Hi Anna"
		// appears in it.
		push(new Intent().putExtra("type", 1).putExtra("id", 4).putExtra("name", "Tom Berg").putExtra("message", "New message").putExtra("body", "Hi Anna"));
		waitUntil(() -> texts(rows(empty.getWindow().getDecorView())).contains("Hi Anna"));

		PrivateConversationActivity chat = chat(2);
		View root = chat.getWindow().getDecorView();
		// Partner 2's conversation starts with three rows. Two posts followed by one push for
		// "Second" bring in both messages, making five rows with First at index 3 and Second at
		// index 4. The banner stays hidden because the push comes from the open partner.
		waitUntil(() -> rows(root).getChildCount() == 3);
		as(2, "POST", "/api/v2/messages/1", "message=First");
		as(2, "POST", "/api/v2/messages/1", "message=Second");
		push(new Intent().putExtra("type", 1).putExtra("id", 2).putExtra("name", "Mark Stone").putExtra("message", "New message").putExtra("body", "Second"));
		waitUntil(() -> rows(root).getChildCount() == 5);
		assertTrue(texts(rows(root).getChildAt(3)).contains("First"));
		assertTrue(texts(rows(root).getChildAt(4)).contains("Second"));
		assertFalse(root.findViewById(R.id.button_notification_ll).isShown());
	}

	/** Plays the push service on the screen; the banner shows the text, and a tap starts the next screen. */
	private Intent banner(Activity a, Intent extras, String shown) {
		push(extras);
		View banner = a.findViewById(R.id.button_notification_ll);
		assertTrue(banner.isShown());
		assertTrue(texts(banner), texts(banner).contains(shown));
		banner.performClick();
		// This returns the intent the tap started, or null if nothing was started.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void theBannerOpensTheScreenOfEachPushTypeAndHides() throws Exception {
		signIn(1);
		PrivateConversationActivity chat = chat(2);
		// A type 1 push from partner 3 shows a banner even while partner 2's conversation is open,
		// and the tap opens a conversation with id 3.
		Intent i = banner(chat, new Intent().putExtra("type", 1).putExtra("id", 3).putExtra("name", "Julia Reed").putExtra("message", "Julia Reed").putExtra("body", "Coffee?"), "Coffee?");
		assertEquals(PrivateConversationActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(3, i.getIntExtra("id", -1));
		// Type 3 shows the news_notif_header text and opens NewsActivity. Type 4 opens
		// CalendarAppointmentDetailsActivity, with invId passed as appointment_id.
		i = banner(chat, new Intent().putExtra("type", 3).putExtra("message", "Doors open at 9"), chat.getString(R.string.news_notif_header));
		assertEquals(NewsActivity.class.getName(), i.getComponent().getClassName());
		i = banner(chat, new Intent().putExtra("type", 4).putExtra("message", "Invitation").putExtra("invId", 7), "Invitation");
		assertEquals(CalendarAppointmentDetailsActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(7, i.getIntExtra("appointment_id", -1));
		// Types 5 and 6 both show the appointment header and open CalendarViewPagerActivity.
		for (int type : new int[] { 5, 6 }) {
			i = banner(chat, new Intent().putExtra("type", type).putExtra("message", "Accepted"), chat.getString(R.string.appointment));
			assertEquals(CalendarViewPagerActivity.class.getName(), i.getComponent().getClassName());
		}
		// Five seconds after the last push the banner is hidden again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(chat.findViewById(R.id.button_notification_ll).isShown());

		// a private message on a forum topic opens the conversation
		ForumTopicActivity topic = Robolectric.buildActivity(ForumTopicActivity.class, new Intent().putExtra("id", 1).putExtra("name", "Welcome")).setup().get();
		// On a forum topic, a private-message push opens PrivateConversationActivity in the same
		// way.
		i = banner(topic, new Intent().putExtra("type", 1).putExtra("id", 2).putExtra("name", "Mark Stone").putExtra("message", "Mark Stone").putExtra("body", "Hi"), "Hi");
		assertEquals(PrivateConversationActivity.class.getName(), i.getComponent().getClassName());
	}

	@Test
	public void withNoNetworkTheCachedMessagesAreUsedOrTheReloadDialogShows() throws Exception {
		signIn(1);
		// Loading partner 2 while online saves the page. A second screen built with the server
		// stopped shows the same three rows from that save.
		PrivateConversationActivity online = chat(2);
		waitUntil(() -> rows(online.getWindow().getDecorView()).getChildCount() == 3);
		server.stop();
		View cached = chat(2).getWindow().getDecorView();
		waitUntil(() -> rows(cached).getChildCount() == 3);
		assertTrue(texts(rows(cached)).contains("Do you share the slides?"));

		// Partner 3 was never loaded, so going offline brings the warning dialog and no_messages.
		// The test signs in again against the restarted server, then presses OK to reload, which
		// brings one row.
		PrivateConversationActivity none = chat(3);
		warning();
		assertTrue(texts(none.getWindow().getDecorView()).contains(none.getString(R.string.no_messages)));
		startServer();
		signIn(1);
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_ok_btn).performClick();
		waitUntil(() -> rows(none.getWindow().getDecorView()).getChildCount() == 1);

		server.stop();
		// A send that fails ends in a showing dialog with the reload text.
		send(none.getWindow().getDecorView(), "Sure");
		waitUntil(() -> ShadowDialog.getLatestDialog().isShowing() && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(none.getString(R.string.reload)));

		// The recipient list has no saved page. It warns while offline and after OK shows its
		// three rows.
		PrivateMessageRecipientActivity recipients = Robolectric.buildActivity(PrivateMessageRecipientActivity.class).setup().get();
		warning();
		startServer();
		signIn(1);
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_ok_btn).performClick();
		list(recipients, R.id.listview, 3);

		// an unreadable saved page counts as none
		server.stop();
		// "{" is not valid JSON. With the server stopped, the saved files for partner 2's
		// conversation and topic 1 then lead to the warning dialog, as if nothing had been saved.
		for (String name : new String[] { "/messages2.json", "/forummessages1.json" })
			Files.write(Paths.get(SDCardUtil.getContentDir(App.getContext()) + name), "{".getBytes());
		chat(2);
		// Dismissing the first warning makes the next warning() check for a new dialog.
		warning().dismiss();
		Robolectric.buildActivity(ForumTopicActivity.class, new Intent().putExtra("id", 1).putExtra("name", "Welcome")).setup();
		warning();
	}

	private Fragment pane(MainActivity main) {
		// Idling first lets a queued fragment transaction finish. The pane must be visible before
		// its fragment is returned.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.contentDetails.isShown());
		return main.getSupportFragmentManager().findFragmentById(R.id.content_details);
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void onXlargeConversationsAndTopicsOpenInThePaneAndRefreshTheLists() throws Exception {
		MainActivity main = open("Messages");
		// In xlarge landscape a tapped conversation opens as a PrivateConversationFragment in the
		// pane, not as an activity.
		tap(list(main, android.R.id.list, 3), "Mark Stone");
		PrivateConversationFragment chat = (PrivateConversationFragment) pane(main);
		waitUntil(() -> rows(chat.getView()).getChildCount() == 3);
		// User 4 posts first. Sending "See you" in the pane then refreshes the list to four rows,
		// which now include Tom Berg, and the message sits at index 3 on the server.
		as(4, "POST", "/api/v2/messages/1", "message=Hi+Anna");
		send(chat.getView(), "See you");
		waitUntil(() -> rows(chat.getView()).getChildCount() == 4);
		assertEquals("See you", held(2, "/api/v2/messages/1/").getJSONObject(3).getString("message"));
		tap(list(main, android.R.id.list, 4), "Tom Berg");
		assertEquals(4, ((PrivateConversationFragment) pane(main)).recipientId);

		MainActivity forum = open("Forum");
		// "Lunch places" holds one message. User 3 starts "Morning run" with thread_id 0. The
		// reply from the pane refreshes the list to four topics, and the new topic opens with
		// topicId 3.
		tap(list(forum, android.R.id.list, 3), "Lunch places");
		ForumTopicFragment topic = (ForumTopicFragment) pane(forum);
		waitUntil(() -> rows(topic.getView()).getChildCount() == 1);
		as(3, "POST", "/api/v2/forum/", "message=Bring+shoes&thread_id=0&title=Morning+run");
		send(topic.getView(), "The pier cafe");
		waitUntil(() -> rows(topic.getView()).getChildCount() == 2);
		tap(list(forum, android.R.id.list, 4), "Morning run");
		assertEquals(3, ((ForumTopicFragment) pane(forum)).topicId);

		// Starting MainActivity with id_notification 3 and type_notification 1 puts partner 3's
		// conversation in the pane.
		MainActivity pushed = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("id_notification", 3).putExtra("type_notification", 1)).setup().get();
		PrivateConversationFragment julia = (PrivateConversationFragment) pane(pushed);
		waitUntil(() -> texts(rows(julia.getView())).contains("coffee break"));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void onXlargeThePanesRefreshPageAndKeepTheirMessagesOverARotationAndANewTopicTakesItsReplies() throws Exception {
		MainActivity main = open("Messages");
		tap(list(main, android.R.id.list, 3), "Mark Stone");
		PrivateConversationFragment chat = (PrivateConversationFragment) pane(main);
		waitUntil(() -> rows(chat.getView()).getChildCount() == 3);
		as(2, "POST", "/api/v2/messages/1", "message=First");
		as(2, "POST", "/api/v2/messages/1", "message=Second");
		// A push from the open partner pulls both new posts into the pane in order. After
		// recreate, the same fragment object is attached to a new activity and still shows five
		// rows.
		push(new Intent().putExtra("type", 1).putExtra("id", 2).putExtra("name", "Mark Stone").putExtra("message", "New message").putExtra("body", "Second"));
		waitUntil(() -> rows(chat.getView()).getChildCount() == 5);
		String said = texts(rows(chat.getView()));
		assertTrue(said, said.indexOf("Do you share the slides?") < said.indexOf("First\n") && said.indexOf("First\n") < said.indexOf("Second\n"));
		main.recreate(); // a rotation
		waitUntil(() -> chat.getActivity() != main && rows(chat.getView()).getChildCount() == 5);

		MainActivity forum = open("Forum");
		// A hand-built topic fragment is placed with showDetails. Its title and its first message
		// create topic 3, and the second message joins it.
		ForumTopicFragment created = new ForumTopicFragment("New topic", 0, true, 0, 0, true);
		forum.showDetails(created);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) created.getView().findViewById(R.id.private_conversation_title_edit_text)).setText("Morning run");
		send(created.getView(), "Who joins the run?");
		waitUntil(() -> rows(created.getView()).getChildCount() == 1);
		send(created.getView(), "7 am at the lobby");
		waitUntil(() -> rows(created.getView()).getChildCount() == 2);
		assertEquals(2, held(2, "/api/v2/forum/3/").length());

		// The ten notes plus the later First and Second add up to 14 rows once loaded. The pane
		// first shows ten, loadNewerData adds two after Note 10 to make 12, and the scroll to the
		// top adds the two oldest to make 14.
		for (int i = 1; i <= 10; i++)
			as(3, "POST", "/api/v2/forum/", "message=Note+" + i + "&thread_id=1");
		tap(list(forum, android.R.id.list, 4), "Welcome");
		ForumTopicFragment topic = (ForumTopicFragment) pane(forum);
		waitUntil(() -> rows(topic.getView()).getChildCount() == 10);
		as(3, "POST", "/api/v2/forum/", "message=First&thread_id=1");
		as(3, "POST", "/api/v2/forum/", "message=Second&thread_id=1");
		topic.loadNewerData(); // the home tap
		waitUntil(() -> rows(topic.getView()).getChildCount() == 12);
		String shown = texts(rows(topic.getView()));
		assertTrue(shown, shown.indexOf("Note 10\n") < shown.indexOf("First\n") && shown.indexOf("First\n") < shown.indexOf("Second\n"));
		topic.onScrollChanged(null, 0, 0, 0, 100); // the top: the page older than the first one
		waitUntil(() -> rows(topic.getView()).getChildCount() == 14);
		// After recreate the fragment keeps all 14 rows, oldest first, starting with Mark Stone's
		// welcome.
		forum.recreate();
		waitUntil(() -> topic.getActivity() != forum && rows(topic.getView()).getChildCount() == 14);
		assertTrue(texts(rows(topic.getView())).startsWith("Mark Stone\nWelcome to the event forum!"));

		// an older page that fails adds nothing
		tap(list(topic.getActivity(), android.R.id.list, 4), "Welcome");
		ForumTopicFragment again = (ForumTopicFragment) pane((MainActivity) topic.getActivity());
		waitUntil(() -> rows(again.getView()).getChildCount() == 10);
		server.stop();
		again.onScrollChanged(null, 0, 0, 0, 100);
		waitUntil(() -> rows(again.getView()).getChildCount() == 10);
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void onXlargeTheConversationPaneOutlastsFailedLoadsAndAnUnreadableSavedPage() throws Exception {
		MainActivity main = open("Messages");
		ListView conversations = list(main, android.R.id.list, 3);
		// With the server stopped after the list loaded, opening Julia Reed warns. Her push then
		// tries a refresh, which fails and raises a second warning dialog.
		server.stop();
		tap(conversations, "Julia Reed");
		PrivateConversationFragment chat = (PrivateConversationFragment) pane(main);
		warning().dismiss();
		push(new Intent().putExtra("type", 1).putExtra("id", 3).putExtra("name", "Julia Reed").putExtra("message", "New message").putExtra("body", "Hi"));
		Dialog refresh = warning();
		startServer();
		signIn(1);
		// Once the server is back, "Sure" is the only row. Pressing OK on the earlier refresh
		// dialog reloads the conversation, and after its progress dialog closes there is still
		// exactly one row.
		send(chat.getView(), "Sure");
		waitUntil(() -> rows(chat.getView()).getChildCount() == 1);
		refresh.findViewById(R.id.warning_dialog_ok_btn).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		waitUntil(() -> !progress.isShowing());
		assertEquals(1, rows(chat.getView()).getChildCount());

		// an older page that fails adds nothing
		for (int i = 1; i <= 25; i++)
			as(2, "POST", "/api/v2/messages/1", "message=Note+" + i);
		tap(list(main, android.R.id.list, 3), "Mark Stone");
		PrivateConversationFragment paged = (PrivateConversationFragment) pane(main);
		waitUntil(() -> rows(paged.getView()).getChildCount() == 25);
		server.stop();
		paged.onScrollChanged(null, 0, 0, 0, 100);
		waitUntil(() -> rows(paged.getView()).getChildCount() == 25);

		// an unreadable saved page counts as none
		Files.write(Paths.get(SDCardUtil.getContentDir(App.getContext()) + "/messages3.json"), "{".getBytes());
		tap(list(main, android.R.id.list, 3), "Julia Reed");
		warning();
	}
}
