/*
 * Robolectric tests drive the news list, the RSS feed, the Twitter and other social web pages, a
 * plain web page and the terms screen against the test server held in `server`. They assert on
 * what each screen shows and on the intents it starts. Helpers at the top read the action-bar
 * title, build the options menu to reach its search box, and find a row's photo in the news list.
 * Several tests change shared state part-way through, such as stopping and restarting the server,
 * deleting the cached news file, replacing the default ProxySelector or writing preferences, so
 * their steps must run in the order written.
 */
package com.talnomex.conference;

import static com.talnomex.conference.FeedbackTest.main;
import static com.talnomex.conference.FeedbackTest.shownDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.SocialWebViewActivity;
import com.talnomex.conference.activity.TermsOfServiceActivity;
import com.talnomex.conference.activity.TwitterActivity;
import com.talnomex.conference.activity.WebPageActivity;
import com.talnomex.marketingmix.R;

public class NewsTest extends StandInTest {

	/**
	 * Calls toString on the title, so an activity whose action bar has no title makes this throw a
	 * NullPointerException instead of returning null.
	 */
	private static String title(SherlockActivity a) {
		return a.getSupportActionBar().getTitle().toString();
	}

	/** The search box of the options menu, as the action bar builds it. */
	private static EditText search(Activity a) {
		// The activity's own panel-menu callback fills a fresh RoboMenu, so each call builds a new
		// menu and the box it returns is not the one from any earlier call.
		Menu menu = new RoboMenu(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return (EditText) menu.findItem(R.id.news_search).getActionView().findViewById(R.id.search_edit_text);
	}

	private static View newsList(Activity a) {
		return a.findViewById(R.id.news_list);
	}

	private static ImageView photo(Activity a, int row) {
		// Rows are the list's current child views, so row 0 is the first row on screen, not the
		// first data item. If the list holds fewer children, getChildAt returns null and
		// findViewById throws.
		return (ImageView) ((ViewGroup) newsList(a)).getChildAt(row).findViewById(R.id.photo_container);
	}

	/** Whether the photo shows the stand-in's image of that news item, which has the item's own colour. */
	private boolean shows(ImageView photo, int id) throws Exception {
		// Only the top-left pixel is compared. For id 4, the image at server.url() +
		// "/news/4/16.jpg" is read over HTTP and its first pixel's RGB value must equal the
		// bitmap's. A photo whose drawable is not a BitmapDrawable throws here instead of
		// returning false.
		Bitmap b = ((BitmapDrawable) photo.getDrawable()).getBitmap();
		return b != null && b.getPixel(0, 0) == ImageIO.read(new URL(server.url() + "/news/" + id + "/16.jpg")).getRGB(0, 0);
	}

	@Test
	public void newsFromTheMenuAreTheOnesPublishedSoFarNewestFirstWithTheirImagesAndSearchable() throws Exception {
		((JSONObject) server.seed("news")).getJSONArray("news").put(new JSONObject("{id: 9, date: '2999-01-01 10:00', content: 'Not yet published'}"));
		MainActivity main = main(server);
		select(main, "News");
		waitUntil(() -> ((ViewGroup) newsList(main)).getChildCount() == 4);
		String shown = texts(newsList(main));
		// Order is checked by position in the joined text: the list must start with the venue
		// item, and the schedule item must come before the speakers item. The whole text is the
		// failure message.
		assertTrue(shown, shown.startsWith("Venue guide") && shown.indexOf("The full schedule") < shown.indexOf("The first speakers") && !shown.contains("Not yet"));
		// The first row must end up with item 4's image, while the second row has no photo and its
		// view is GONE, not just INVISIBLE.
		waitUntil(() -> shows(photo(main, 0), 4));
		assertEquals(View.GONE, photo(main, 1).getVisibility());

		// Upper-case "SPEAKERS" still matches, so the filter ignores case. The count is asserted
		// without waiting, so filtering takes effect during setText. Row 0 then shows item 2's
		// image, so the photo follows the item, not the row position.
		search(main).setText("SPEAKERS");
		assertEquals(1, ((ViewGroup) newsList(main)).getChildCount());
		assertTrue(texts(newsList(main)).startsWith("The first speakers"));
		waitUntil(() -> shows(photo(main, 0), 2));
	}

	@Test
	public void newsFromABannerWithNoneOrTheCacheOrTheReloadDialog() throws Exception {
		// The test starts on an unrelated page so that the path through the notification banner is
		// exercised. A DISPLAY_MESSAGE broadcast with type 3 must make the banner button appear,
		// and tapping it must open NewsActivity.
		WebPageActivity page = Robolectric.buildActivity(WebPageActivity.class, new Intent().putExtra("title", "Page").putExtra("url", "https://conference.example/")).setup().get();
		page.sendBroadcast(new Intent("com.talnomex.conference.DISPLAY_MESSAGE").putExtra("type", 3).putExtra("message", "Venue guide is out"));
		waitUntil(() -> page.findViewById(R.id.button_notification_ll).isShown());
		page.findViewById(R.id.button_notification_ll).performClick();
		NewsActivity news = follow(page, NewsActivity.class);
		waitUntil(() -> ((ViewGroup) newsList(news)).getChildCount() == 4);
		assertEquals("News", title(news));
		waitUntil(() -> shows(photo(news, 0), 4));
		search(news).setText("venue");
		assertEquals(1, ((ViewGroup) newsList(news)).getChildCount());
		// After filtering, the single remaining row's photo must be both visible and showing item
		// 4's image. Until then, the wait keeps polling.
		waitUntil(() -> photo(news, 0).isShown() && shows(photo(news, 0), 4));

		// With the server stopped, a new NewsActivity must still list all four items, read from
		// the news.json file that the earlier load left in the content directory, and it must open
		// no dialog.
		server.stop();
		NewsActivity cached = Robolectric.buildActivity(NewsActivity.class).setup().get();
		waitUntil(() -> ((ViewGroup) newsList(cached)).getChildCount() == 4);
		assertNull(shownDialog());

		// Once that file is deleted, the next activity has neither network nor cache and must show
		// the dialog that warning() checks. The server is restarted with an empty news array
		// before OK is pressed, so the retry succeeds and shows the empty-state text.
		new File(SDCardUtil.getContentDir(App.getContext()), "news.json").delete();
		NewsActivity offline = Robolectric.buildActivity(NewsActivity.class).setup().get();
		warning();
		startServer();
		((JSONObject) server.seed("news")).put("news", new JSONArray());
		shownDialog().findViewById(R.id.warning_dialog_ok_btn).performClick();
		waitUntil(() -> shownDialog() == null);
		assertEquals("No news\n", texts(offline.findViewById(R.id.no_data_ll)));
	}

	@Test
	public void theRssFeedShowsItsItemsOpensTheirLinksAndIsSearchedByTitle() throws Exception {
		MainActivity main = main(server);
		select(main, "RSS");
		waitUntil(() -> ((ViewGroup) newsList(main)).getChildCount() == 3);
		assertEquals("RSS", main.getSupportActionBar().getTitle().toString());
		String shown = texts(newsList(main));
		// Each row's text is its title followed by its description, one line each, so the joined
		// text starts with the first item's two lines.
		assertTrue(shown, shown.startsWith("Data-driven campaigns without the jargon\nA short reading list before the workshop on day one.\n"));
		assertTrue(shown, shown.contains("What we learned from Marketing Mix 2025 and what changes this year.\n"));
		((ViewGroup) newsList(main)).getChildAt(1).performClick();
		Intent link = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://news.example/2026/03/meet-the-panel/", link.getDataString());

		// "panel" matches only one item, and that row leads the list.
		search(main).setText("panel");
		assertTrue(texts(newsList(main)).startsWith("Meet the panel: brands and communities\n"));
		assertEquals(1, ((ViewGroup) newsList(main)).getChildCount());
	}

	private static String shownUrl(WebView web) {
		return shadowOf(web).getLastLoadedUrl();
	}

	@Test
	public void twitterPageRefreshesAndSendingWithoutATokenStartsTheSignInWhichCantReachTwitter() throws Exception {
		MainActivity main = main(server);
		select(main, "Twitter");
		TwitterActivity t = follow(main, TwitterActivity.class);
		WebView web = (WebView) t.findViewById(R.id.tweets_webview);
		assertEquals("Twitter", title(t));
		// Loading about:blank before pressing refresh proves that refresh reloads the social URL,
		// instead of the URL merely being left over from the first load.
		assertEquals("https://conference-api.example/social/twitter", shownUrl(web));
		web.loadUrl("about:blank");
		shadowOf(t).clickMenuItem(R.id.social_refresh);
		assertEquals("https://conference-api.example/social/twitter", shownUrl(web));

		// Twitter's host is fixed: the stand-in takes its requests as their proxy, and fails them.
		List<URI> asked = new ArrayList<URI>();
		// The system selector is saved so that both finally blocks can restore it; otherwise later
		// code in this JVM would keep sending its traffic to the server's port.
		ProxySelector system = ProxySelector.getDefault();
		Proxy standIn = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", new URL(server.url()).getPort()));
		ProxySelector viaStandIn = new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				if (uri.getHost().equals("127.0.0.1")) return List.of(Proxy.NO_PROXY);
				asked.add(uri);
				return List.of(standIn);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		};
		ProxySelector.setDefault(viaStandIn);
		try {
			// With no stored token, tapping send switches the title to the sign-in page at once.
			// The test then waits for a proxied request and the connection-error toast, after
			// which the title is back to "Twitter".
			t.findViewById(R.id.tweets_send_btn).performClick();
			assertEquals("Sign in with Twitter", title(t));
			waitUntil(() -> !asked.isEmpty());
			waitUntil(() -> t.getString(R.string.internet_connection_error).equals(lastToast()));
			assertEquals("Twitter", title(t));
		} finally {
			ProxySelector.setDefault(system);
		}
		assertEquals("api.twitter.com", asked.get(0).getHost());

		ShadowWebView sw = shadowOf(web);
		// A callback with a denied parameter is intercepted and leaves the social URL loaded,
		// while an ordinary https URL is left to the WebView. The toast count is read before the
		// bare oauth callback, so the wait sees a new toast and not the earlier one with the same
		// text.
		assertTrue(sw.getWebViewClient().shouldOverrideUrlLoading(web, "oauth://twitter?denied=x"));
		assertEquals("https://conference-api.example/social/twitter", shownUrl(web));
		assertFalse(sw.getWebViewClient().shouldOverrideUrlLoading(web, "https://conference-api.example/social/twitter?page=2"));
		int toasts = ShadowToast.shownToastCount();
		sw.getWebViewClient().shouldOverrideUrlLoading(web, "oauth://twitter");
		waitUntil(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals(t.getString(R.string.internet_connection_error), lastToast());

		// Once a token and secret are stored, a new TwitterActivity treats the user as signed in.
		// Sending with an empty box then only toasts "Type in a message".
		PreferencesUtil.putString(TwitterActivity.TWITTER_TOKEN, "token");
		PreferencesUtil.putString(TwitterActivity.TWITTER_SECRET, "secret");
		TwitterActivity signedIn = Robolectric.buildActivity(TwitterActivity.class).setup().get();
		signedIn.findViewById(R.id.tweets_send_btn).performClick();
		assertEquals("Type in a message", lastToast());
		// The proxy is installed again so that the tweet request fails. After the "Tweet not sent"
		// toast, the typed text must still be in the box.
		ProxySelector.setDefault(viaStandIn);
		try {
			((EditText) signedIn.findViewById(R.id.tweets_edit_text)).setText("Hello");
			signedIn.findViewById(R.id.tweets_send_btn).performClick();
			waitUntil(() -> "Tweet not sent".equals(lastToast()));
		} finally {
			ProxySelector.setDefault(system);
		}
		assertEquals("Hello", ((EditText) signedIn.findViewById(R.id.tweets_edit_text)).getText().toString());
	}

	@Test
	public void newsAndRssLeftBeforeTheirRequestsFailShowNothing() throws Exception {
		MainActivity main = main(server);
		server.stop();
		// With the server down, the RSS and News screens are left for other entries before their
		// requests can fail. executePendingTransactions applies each fragment switch at once. The
		// test's only check is the warning() call at the end.
		for (String entry : new String[] { "RSS", "News", "Getting there", "RSS" }) {
			select(main, entry);
			main.getSupportFragmentManager().executePendingTransactions();
		}
		warning();
	}

	@Test
	public void theStarpinAndFacebookPagesOpenAndRefresh() throws Exception {
		MainActivity main = main(server);
		for (String page : new String[] { "Facebook", "Starpin" }) {
			select(main, page);
			SocialWebViewActivity s = follow(main, SocialWebViewActivity.class);
			WebView web = (WebView) s.findViewById(R.id.webview);
			assertEquals(page, title(s));
			// The URL is built from the entry's lowercased name, for example "Facebook" gives
			// ".../social/facebook".
			assertEquals("https://conference-api.example/social/" + page.toLowerCase(), shownUrl(web));
			// onPageFinished is called by hand, because the shadow WebView does not load pages.
			// Afterwards no dialog may be open, while a refresh must reload the same URL and open
			// a dialog again.
			shadowOf(web).getWebViewClient().onPageFinished(web, shownUrl(web));
			assertNull(shownDialog());
			web.loadUrl("about:blank");
			shadowOf(s).clickMenuItem(R.id.social_refresh);
			assertEquals("https://conference-api.example/social/" + page.toLowerCase(), shownUrl(web));
			assertTrue(shownDialog() != null);
		}
	}

	@Test
	public void aWebPageOpensWithItsTitleAndBackWalksItsHistory() throws Exception {
		String url = "https://www.meeting-calendar.example/calendar/#/otherCalendar//?uid=2&eventToken=evt-token-1";
		WebPageActivity w = Robolectric.buildActivity(WebPageActivity.class, new Intent().putExtra("title", "Set meeting").putExtra("url", url)).setup().get();
		WebView web = (WebView) w.findViewById(R.id.webView);
		ShadowWebView sw = shadowOf(web);
		assertEquals("Set meeting", title(w));
		assertEquals(url, shownUrl(web));
		// A dialog is open from the start of loading. onPageFinished must close it and clear the
		// WebView's history.
		assertTrue(shownDialog() != null);
		sw.pushEntryToHistory(url);
		sw.getWebViewClient().onPageFinished(web, url);
		assertNull(shownDialog());
		assertTrue(sw.wasClearHistoryCalled());

		// History is rebuilt by hand after that clear. With two entries, the first back press
		// calls goBack and keeps the activity; the next press finds no page to go back to and
		// finishes it.
		sw.pushEntryToHistory(url);
		sw.pushEntryToHistory(url + "&day=2"); // a link followed in the page
		w.onBackPressed();
		assertFalse(w.isFinishing());
		assertEquals(1, sw.getGoBackInvocations());
		w.onBackPressed();
		assertTrue(w.isFinishing());
	}

	@Test
	public void theTermsOfServiceAreRead() throws Exception {
		MainActivity main = main(server);
		select(main, "Terms of service");
		TermsOfServiceActivity t = follow(main, TermsOfServiceActivity.class);
		assertEquals("Terms of service", title(t));
		// The text view's contents are trimmed before comparing, so surrounding whitespace in the
		// layout does not matter.
		assertEquals(t.getString(R.string.terms_of_service_text), texts(t.findViewById(R.id.terms_of_service_text)).trim());
	}
}
