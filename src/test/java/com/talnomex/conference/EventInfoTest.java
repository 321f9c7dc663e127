/*
 * Robolectric tests that drive the event info screens: a category hub with its about, contacts,
 * speakers, directions, floor plan and sponsors screens, plus places groups, the legend, web pages
 * and the photo gallery. Each test reaches a screen through the app's menu or by building an
 * activity from an intent. It then reads the screen's views as text, clicks or dispatches touches,
 * and checks what is shown, the next started intent, or the JSON the test server holds. The
 * helpers near the top hold the routes to screens. Several tests stop and restart the server,
 * clear App's event info or delete content files to reach the offline and error paths.
 */
package com.talnomex.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.talnomex.conference.adapter.GallerySlideAdapter;
import com.talnomex.conference.activity.*;
import com.talnomex.marketingmix.R;

import conference.server.Req;

public class EventInfoTest extends StandInTest {

	/** MainActivity after the start has saved the event, with the menu entry of that name opened. */
	private MainActivity open(String entry) throws Exception {
		// The start sequence runs only while no menu count is stored. Later calls in the same test
		// therefore skip it and build MainActivity straight from the saved event.
		if (PreferencesUtil.getInt("MENU_ELEMENT_COUNT") <= 0) {
			SplashActivity splash = follow(Robolectric.buildActivity(StartActivity.class).setup().get(), SplashActivity.class);
			// The splash starting its next activity marks the end of its loading. MainActivity is
			// built only after that.
			waitUntil(() -> shadowOf(splash).getNextStartedActivity() != null);
		}
		return select(Robolectric.buildActivity(MainActivity.class).setup().get(), entry);
	}

	/** The place of the entry in the menu (MainActivity's "pos"). */
	private static int at(MainActivity main, String entry) {
		ListView menu = (ListView) main.getWindow().getDecorView().findViewById(R.id.menu_list);
		// Scanning from adapter row 1 and returning i - 1 gives the index MainActivity takes as
		// "pos": a match at adapter row 3 yields pos 2. A row matches only when its whole text is
		// the entry plus one newline, so a longer entry that contains the name does not match.
		for (int i = 1; i < menu.getAdapter().getCount(); i++)
			if (texts(menu.getAdapter().getView(i, null, menu)).equals(entry + "\n")) return i - 1;
		// No row carries that text, so the test fails with the entry as its message.
		throw new AssertionError(entry);
	}

	/** MainActivity opened at that entry, as the notification banners open it. */
	private MainActivity openAt(int pos) {
		return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("pos", pos)).setup().get();
	}

	private EventInfoCategoryActivity hub() throws Exception {
		// The about button turning clickable is what every test here takes as the category's event
		// info having loaded.
		EventInfoCategoryActivity hub = follow(open("Event info: Keynote"), EventInfoCategoryActivity.class);
		waitUntil(() -> hub.findViewById(R.id.event_info_about_btn).isClickable());
		return hub;
	}

	private static <T extends Activity> T click(Activity a, int id, Class<T> next) throws Exception {
		// Returns the activity of the given class that this click starts.
		a.findViewById(id).performClick();
		return follow(a, next);
	}

	private static View row(ListView list, int i) {
		// A ListView creates its children only in layout. A 2000-pixel-high layout makes the first
		// rows exist, and i indexes those children rather than adapter positions.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list.getChildAt(i);
	}

	private static String shown(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	@Test
	public void hubUnlocksThenAboutContactsAndSpeakersShow() throws Exception {
		EventInfoCategoryActivity hub = hub();
		// No error dialog may be showing once the hub has loaded.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Keynote", hub.getSupportActionBar().getTitle().toString());

		EventInfoAboutActivity about = click(hub, R.id.event_info_about_btn, EventInfoAboutActivity.class);
		assertEquals("Conference 2026", ((TextView) about.findViewById(R.id.event_info_about_title)).getText().toString());
		assertTrue(shown(about).contains("Doors open at 8:30"));

		EventInfoContactsActivity contacts = click(hub, R.id.event_info_contact_btn, EventInfoContactsActivity.class);
		ViewGroup rows = (ViewGroup) contacts.findViewById(R.id.event_info_contacts_list);
		assertEquals(2, rows.getChildCount());
		assertTrue(shown(contacts).contains("Olivia Grant\nEvent manager"));
		// The first contact's phone button starts a dial intent whose data is a tel: URI of its
		// number.
		rows.getChildAt(0).findViewById(R.id.element_contacts_row_phone).performClick();
		assertEquals("tel:15550101", shadowOf(contacts).getNextStartedActivity().getDataString());
		rows.getChildAt(1).findViewById(R.id.element_contacts_row_email).performClick();
		assertEquals("peter@conference.example", shadowOf(contacts).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The second contact's phone button is hidden.
		assertFalse(rows.getChildAt(1).findViewById(R.id.element_contacts_row_phone).isShown());

		// The button with the sponsors id leads to the speakers list.
		EventInfoSpeakersActivity speakers = click(hub, R.id.event_info_sponsors_btn, EventInfoSpeakersActivity.class);
		ListView list = (ListView) speakers.findViewById(R.id.listview);
		assertTrue(texts(row(list, 0)).contains("Mark Stone"));
		assertTrue(texts(list).contains("Julia Reed"));
		row(list, 0).findViewById(R.id.element_person_row).performClick();
		// Clicking the first speaker's row starts ProfileActivity with that person's id, 2, in the
		// "ID" extra.
		assertEquals(2, follow(speakers, ProfileActivity.class).getIntent().getIntExtra("ID", -1));
	}

	@Test
	public void contactsAndPlacesMayBeEmpty() throws Exception {
		// Category 1's contacts and places are emptied in the server's seed before the hub loads,
		// so both screens must show their empty-state strings.
		JSONObject info = ((JSONObject) server.seed("eventinfo")).getJSONObject("event_info").getJSONObject("1");
		info.put("contacts", new JSONArray());
		info.put("places", new JSONArray());
		EventInfoCategoryActivity hub = hub();
		EventInfoContactsActivity contacts = click(hub, R.id.event_info_contact_btn, EventInfoContactsActivity.class);
		assertTrue(shown(contacts).contains(contacts.getString(R.string.no_contactc)));
		EventInfoMapActivity map = click(hub, R.id.event_info_directions_btn, EventInfoMapActivity.class);
		assertTrue(shown(map).contains(map.getString(R.string.no_data)));
	}

	@Test
	public void eachCategoryHasItsOwnInfo() throws Exception {
		EventInfoCategoryActivity workshop = follow(open("Event info: Workshop"), EventInfoCategoryActivity.class);
		waitUntil(() -> workshop.findViewById(R.id.event_info_about_btn).isClickable());
		assertTrue(shown(click(workshop, R.id.event_info_about_btn, EventInfoAboutActivity.class)).contains("Workshop day"));
		assertTrue(shown(click(hub(), R.id.event_info_about_btn, EventInfoAboutActivity.class)).contains("Conference 2026"));
		// Inserted at index 0 of the server's handlers. It answers only paths ending in
		// /eventinfo/3, with a 500 error, and returns null for all other requests.
		server.areas.add(0, r -> r.path.endsWith("/eventinfo/3") ? Req.error(500, "Try later") : null);
		Robolectric.buildActivity(EventInfoCategoryActivity.class, new Intent().putExtra("categoryId", 3)).setup();
		// Both a 500 reply for category 3 and a request for category 9 must end with the warning
		// dialog.
		warning();
		Robolectric.buildActivity(EventInfoCategoryActivity.class, new Intent().putExtra("categoryId", 9)).setup();
		warning();
	}

	@Test
	public void withNoNetworkTheCachedEventInfoIsUsedOrTheReloadDialogShows() throws Exception {
		// The server is down and nothing has loaded yet in this test, so the hub shows the warning
		// and keeps its buttons locked.
		server.stop();
		EventInfoCategoryActivity hub = Robolectric.buildActivity(EventInfoCategoryActivity.class, new Intent().putExtra("categoryId", 1)).setup().get();
		warning();
		assertFalse(hub.findViewById(R.id.event_info_about_btn).isClickable());

		startServer();
		// Pressing OK on the warning retries the load, which the restarted server now answers.
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_ok_btn).performClick();
		waitUntil(() -> hub.findViewById(R.id.event_info_about_btn).isClickable());

		server.stop();
		// Clearing App's event info with the server down again makes the next hub rely on what the
		// earlier successful load left behind.
		App.setEventInfo(null);
		EventInfoCategoryActivity offline = Robolectric.buildActivity(EventInfoCategoryActivity.class, new Intent().putExtra("categoryId", 1)).setup().get();
		waitUntil(() -> offline.findViewById(R.id.event_info_about_btn).isClickable());
		EventInfoAboutActivity about = click(offline, R.id.event_info_about_btn, EventInfoAboutActivity.class);
		assertTrue(shown(about).contains("Conference 2026"));
		// The speakers screen must open from that offline data as well.
		click(offline, R.id.event_info_sponsors_btn, EventInfoSpeakersActivity.class);
	}

	@Test
	public void directionsListMapAndSinglePlace() throws Exception {
		EventInfoCategoryActivity hub = hub();
		EventInfoMapActivity map = click(hub, R.id.event_info_directions_btn, EventInfoMapActivity.class);
		// The places fragment is added after the data arrives, so its container is polled before
		// its list is read.
		waitUntil(() -> map.getSupportFragmentManager().findFragmentById(R.id.places_info_container) != null);
		ListView list = ((ListFragment) map.getSupportFragmentManager().findFragmentById(R.id.places_info_container)).getListView();
		assertTrue(texts(row(list, 1)).contains("Workshop Hall"));
		// Adapter position 1 is the second place, which opens with place_id 2.
		list.performItemClick(null, 1, 1);
		assertEquals(2, follow(map, EventInfoPlaceActivity.class).getIntent().getIntExtra("place_id", 0));

		// Tab 0 holds the map. Idling the main looper runs the pending fragment transaction before
		// the map is read.
		map.getSupportActionBar().selectTab(map.getSupportActionBar().getTabAt(0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		MapView mapView = mapIn(map, R.id.places_info_container);
		assertEquals(2, mapView.getMap().getMarkers().size());
		// The tap hits the centre of the 480 by 800 layout; the assertion expects it to open place
		// 1.
		tap(mapView, 240, 400);
		assertEquals(1, follow(map, EventInfoPlaceActivity.class).getIntent().getIntExtra("place_id", 0));

		((JSONObject) server.seed("eventinfo")).getJSONObject("event_info").getJSONObject("1").put("places", new JSONArray("[2]"));
		// With category 1's places cut to the single id 2, the directions button skips the list
		// and opens that place at once.
		hub = hub();
		assertEquals(2, click(hub, R.id.event_info_directions_btn, EventInfoPlaceActivity.class).getIntent().getIntExtra("place_id", 0));
	}

	private static MapView mapIn(android.support.v4.app.FragmentActivity a, int container) {
		// The MapView is taken as the first child of the fragment's root view in that container.
		return (MapView) ((ViewGroup) a.getSupportFragmentManager().findFragmentById(container).getView()).getChildAt(0);
	}

	private static void tap(View v, float x, float y) {
		// Exact 480 by 800 specs and layout put the touch point inside the view. Down and up at
		// the same point 50 ms apart read as a tap.
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void placeShowsItsFieldsItsMarkerAndOpensInMaps() throws Exception {
		// EventInfoPlaceActivity is built straight from an intent and reads the event info that
		// hub() loaded.
		hub();
		EventInfoPlaceActivity place = Robolectric.buildActivity(EventInfoPlaceActivity.class,
				new Intent().putExtra("place_id", 2)).setup().get();
		String shown = shown(place);
		// The full text is passed as the message, so a failure shows what was on screen.
		assertTrue(shown, shown.startsWith("Workshop Hall\n3 Harbour Street\n"));
		assertTrue(place.findViewById(R.id.directions_info_phone).isShown());
		// Place 2 has a phone but no email or website, so those views stay hidden.
		assertFalse(place.findViewById(R.id.directions_info_email).isShown());
		assertFalse(place.findViewById(R.id.directions_info_www_header).isShown());
		Marker marker = ((MapView) place.findViewById(R.id.mapview)).getMap().getMarkers().get(0);
		assertEquals(52.2301, marker.getPosition().latitude, 1e-9);
		assertEquals(21.0135, marker.getPosition().longitude, 1e-9);
		place.findViewById(R.id.directions_info_open_in_maps).performClick();
		Intent maps = shadowOf(place).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		// Open in maps starts ACTION_VIEW with the place's latitude and longitude as daddr.
		assertEquals("http://maps.google.com/maps?daddr=52.2301,21.0135", maps.getDataString());
	}

	@Test
	public void floorPlanZooms() throws Exception {
		ImagePinchActivity pinch = click(hub(), R.id.event_info_floorplan_btn, ImagePinchActivity.class);
		ImageView plan = (ImageView) pinch.findViewById(R.id.image);
		plan.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		plan.layout(0, 0, 480, 800);
		long t = SystemClock.uptimeMillis();
		// The first finger goes down, then the second as pointer index 1 (shifted into the
		// action). Five moves then spread them: y = 200 - 30i takes the pair from 200/600 to
		// 50/750, a distance of 400 growing to 700.
		plan.dispatchTouchEvent(pointers(t, MotionEvent.ACTION_DOWN, 200));
		plan.dispatchTouchEvent(pointers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200));
		for (int i = 1; i <= 5; i++) plan.dispatchTouchEvent(pointers(t + 20 * i, MotionEvent.ACTION_MOVE, 200 - 30 * i));
		float[] m = new float[9];
		plan.getImageMatrix().getValues(m);
		assertEquals(ImageView.ScaleType.MATRIX, plan.getScaleType());
		// A MATRIX scale type with MSCALE_X above 1 means the pinch zoomed in; the scale is named
		// in the failure message.
		assertTrue("scale " + m[Matrix.MSCALE_X], m[Matrix.MSCALE_X] > 1f);
	}

	/** Two fingers on a vertical line through x=240, at y and 800-y. */
	private static MotionEvent pointers(long t, int action, float y) {
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i].x = 240;
			// Pointer 1 mirrors pointer 0 about y = 400: y = 170 puts the fingers at 170 and 630.
			coords[i].y = i == 0 ? y : 800 - y;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// ACTION_DOWN carries only the first finger; every later event carries both.
		int count = action == MotionEvent.ACTION_DOWN ? 1 : 2;
		// Meta state, button state, device, edge flags, source and flags are all 0, and both
		// precisions are 1.
		return MotionEvent.obtain(t, t, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void sponsorsByGroupTheirDetailsAndPeople() throws Exception {
		EventInfoCategoryActivity hub = hub();
		// The sponsors list opens from the clickable sponsor avatar on the hub.
		EventInfoSponsorsActivity sponsors = click(hub, R.id.event_info_sponsor_avatar_clickable, EventInfoSponsorsActivity.class);
		ListView list = (ListView) sponsors.findViewById(R.id.schedule_list);
		// This call only lays the list out, so all rows exist as children before texts reads them.
		row(list, 0);
		// Rows are 0 the gold header, 1 Northwind, 2 the exhibitors header, 3 Blue Harbor and 4
		// Quill Labs. Blue Harbor's people button is hidden, so no People text follows it.
		assertEquals("Gold sponsors\nNorthwind Systems\nPeople\nExhibitors\nBlue Harbor\nQuill Labs\nPeople\n", texts(list));
		row(list, 1).performClick();
		EventInfoSponsorDetailsActivity details = follow(sponsors, EventInfoSponsorDetailsActivity.class);
		TextView description = (TextView) details.findViewById(R.id.event_info_sponsor_details_info);
		TextView more = (TextView) details.findViewById(R.id.event_info_sponsor_details_info2);
		// The description starts cut off with "..." under a more toggle. Clicking it shows the
		// full text and flips the label to less.
		assertTrue(description.getText().toString().endsWith("..."));
		assertEquals(details.getString(R.string.more), more.getText().toString());
		more.performClick();
		assertTrue(description.getText().toString().endsWith("since its first edition."));
		assertEquals(details.getString(R.string.less), more.getText().toString());
		String shown = shown(details);
		for (String s : new String[] { "northwind.example", "hello@northwind.example", "+1 555 0200" })
			assertTrue(s + " in " + shown, shown.contains(s));
		assertTrue(shown.contains("Anna Nowak") && shown.contains("Tom Berg"));

		row(list, 1).findViewById(R.id.element_sponsors_row_people).performClick();
		PeopleGroupsActivity people = follow(sponsors, PeopleGroupsActivity.class);
		View rv = people.findViewById(R.id.rvSpeakers);
		// Position 20,20 lies on the first person in the list.
		tap(rv, 20, 20);
		ProfileActivityMeeting profile = follow(people, ProfileActivityMeeting.class);
		// The profile starts with ID -5, and its static attendee carries the person's id, 1.
		assertEquals(-5, profile.getIntent().getIntExtra("ID", 0));
		assertEquals(1, ProfileActivityMeeting.attendee.getId());
		assertFalse(row(list, 3).findViewById(R.id.element_sponsors_row_people).isShown());

		// the Workshop's info, opened meanwhile, has no Northwind: its screens close
		EventInfoCategoryActivity workshop = follow(open("Event info: Workshop"), EventInfoCategoryActivity.class);
		// Opening the Workshop replaces the loaded event info while the Keynote's sponsors list is
		// still open.
		waitUntil(() -> workshop.findViewById(R.id.event_info_about_btn).isClickable());
		row(list, 1).findViewById(R.id.element_sponsors_row_people).performClick();
		assertTrue(follow(sponsors, PeopleGroupsActivity.class).isFinishing());
		row(list, 1).performClick();
		assertTrue(follow(sponsors, EventInfoSponsorDetailsActivity.class).isFinishing());

		// With App's event info cleared, the Sponsors menu entry must still open its screen.
		App.setEventInfo(null);
		follow(open("Sponsors"), EventInfoSponsorsActivity.class);
	}

	@Test
	public void placesGroupListMapDetailsAndItsMap() throws Exception {
		PlacesCategoryActivity group = follow(open("Venue"), PlacesCategoryActivity.class);
		waitUntil(() -> group.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
		ListView list = ((ListFragment) group.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getListView();
		// The Venue group holds two places.
		assertEquals(2, list.getCount());
		list.performItemClick(null, 0, 0);
		PlaceActivity place = follow(group, PlaceActivity.class);
		// Idling runs the pending main-looper work, so the place screen's fragment views exist
		// before its text is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		String shown = shown(place);
		for (String s : new String[] { "Congress Centre", "1 Harbour Street", "congress.example", "info@congress.example", "+1 555 0400" })
			assertTrue(s + " in " + shown, shown.contains(s));
		PlaceMapActivity onMap = click(place, R.id.place_map, PlaceMapActivity.class);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		MapView mapView = mapIn(onMap, R.id.fragment_container);
		// The place's own map shows one marker at Congress Centre's latitude.
		assertEquals(52.2297, mapView.getMap().getMarkers().get(0).getPosition().latitude, 1e-9);

		// Switching the group to its map tab shows both places as markers. Tapping the centre
		// opens Congress Centre, passed as a serialized Place extra.
		group.getSupportActionBar().selectTab(group.getSupportActionBar().getTabAt(0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		mapView = mapIn(group, R.id.fragment_container);
		assertEquals(2, mapView.getMap().getMarkers().size());
		tap(mapView, 240, 400);
		assertEquals("Congress Centre", ((com.talnomex.conference.model.Place) follow(group, PlaceActivity.class).getIntent().getSerializableExtra("place")).getName());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void onATabletAPlacesGroupAPlaceAndItsMapOpenWithTheirTitles() throws Exception {
		PlacesCategoryActivity group = follow(open("Venue"), PlacesCategoryActivity.class);
		// In the extra-large landscape configuration, two tabs mark the group as loaded.
		waitUntil(() -> group.getSupportActionBar().getTabCount() == 2);
		assertEquals("Venue", group.getSupportActionBar().getTitle());
		((ListFragment) group.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getListView().performItemClick(null, 0, 0);
		PlaceActivity place = follow(group, PlaceActivity.class);
		assertEquals("Congress Centre", place.getSupportActionBar().getTitle());
		assertEquals("Congress Centre", click(place, R.id.place_map, PlaceMapActivity.class).getSupportActionBar().getTitle());

		// turned, each shows its place once
		Activity turned = Robolectric.buildActivity(PlaceActivity.class, place.getIntent()).setup().recreate().get();
		// Both screens are rebuilt from the place's intent and then recreated, as after a turn.
		Activity turnedMap = Robolectric.buildActivity(PlaceMapActivity.class, place.getIntent()).setup().recreate().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(shown(turned).startsWith("Congress Centre\n"));
		// After recreation each container holds one child, so the fragment is not added a second
		// time.
		assertEquals(1, ((ViewGroup) turned.findViewById(R.id.fragment_container)).getChildCount());
		assertEquals(1, ((ViewGroup) turnedMap.findViewById(R.id.fragment_container)).getChildCount());
	}

	@Test
	public void placesGroupEmptyOfflineOrUnreachable() throws Exception {
		((JSONObject) server.seed("eventinfo")).put("places", new JSONArray());
		// The seed's places are emptied, so the Hotels group must show the no_places text.
		PlacesCategoryActivity empty = follow(open("Hotels"), PlacesCategoryActivity.class);
		waitUntil(() -> shown(empty).contains(empty.getString(R.string.no_places)));

		server.stop();
		// With the server stopped, a group rebuilt from the same intent still shows no_places.
		PlacesCategoryActivity cached = Robolectric.buildActivity(PlacesCategoryActivity.class, empty.getIntent()).setup().get();
		waitUntil(() -> shown(cached).contains(cached.getString(R.string.no_places)));
		// The Venue group was never loaded in this test, so with no server it must end with the
		// warning.
		Robolectric.buildActivity(PlacesCategoryActivity.class, new Intent().putExtra("category_id", 1).putExtra("category_name", "Venue")).setup();
		warning();
	}

	@Test
	public void legendListsTheCategories() throws Exception {
		LegendActivity legend = follow(open("Legend"), LegendActivity.class);
		String shown = shown(legend);
		// The three category names appear in this order.
		assertTrue(shown, shown.contains("Keynote\nWorkshop\nPanel\n"));
	}

	@Test
	public void pageShowsInTheWebViewOrNoDataWhenEmpty() throws Exception {
		MainActivity main = open("Getting there");
		waitUntil(() -> loaded(main) != null);
		// The page's WebView loads the server's HTML file for page 2.
		assertEquals(server.url() + "/pages/2.html", loaded(main));

		((JSONObject) server.seed("eventinfo")).getJSONArray("pages").getJSONObject(0).put("html", "");
		// With the first page's html emptied, About the event shows no_data and no dialog.
		MainActivity empty = open("About the event");
		waitUntil(() -> shown(empty).contains(empty.getString(R.string.no_data)));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// A 500 on the pages list must show its message as a toast, not a dialog.
		server.areas.add(0, r -> r.path.equals("/api/v2/pages") ? Req.error(500, "Pages are down") : null);
		open("Getting there");
		waitUntil(() -> "Pages are down".equals(lastToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void withNoNetworkTheCachedPagesAreUsedOrTheReloadDialogShows() throws Exception {
		MainActivity online = open("Getting there");
		waitUntil(() -> loaded(online) != null);
		server.stop();
		// at() reads the entry's pos from the online screen. Reopening at that pos with the server
		// stopped must load the same page from the stored pages.
		MainActivity main = openAt(at(online, "Getting there"));
		waitUntil(() -> loaded(main) != null);
		assertTrue(loaded(main).endsWith("/pages/2.html"));

		// Deleting pages.json removes the only offline source, so the reload dialog must show.
		new File(SDCardUtil.getContentDir(App.getContext()) + "/pages.json").delete();
		openAt(at(online, "Getting there"));
		warning();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** The address the page's WebView loaded, or null. */
	private static String loaded(MainActivity main) {
		WebView web = (WebView) main.findViewById(R.id.webView);
		// The WebView is null until the page fragment inflates, so waitUntil polls this for a
		// non-null address.
		return web == null ? null : shadowOf(web).getLastLoadedUrl();
	}

	private static View page(ViewPager pager, int i) {
		// Returns the view of the adapter's fragment at position i.
		return ((GallerySlideAdapter) pager.getAdapter()).getItem(i).getView();
	}

	@Test
	public void gallerySwipeLikeUnlikeShareAndSave() throws Exception {
		// The server maps tok-2 to person 2. Storing it as USER_TOKEN makes the gallery's likes
		// act as that person.
		server.tokens.put("tok-2", 2);
		PreferencesUtil.putString("USER_TOKEN", "tok-2");
		GallerySlideActivity gallery = follow(open("Gallery"), GallerySlideActivity.class);
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.viewpager);
		assertEquals(3, pager.getAdapter().getCount());
		// The first eight characters show photo 0 with three votes, already liked by person 2.
		assertEquals("3\nLiked\n", texts(page(pager, 0)).substring(0, 8));
		pager.setCurrentItem(1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View photo = page(pager, 1);
		TextView votes = (TextView) photo.findViewById(R.id.votes);
		TextView vote = (TextView) photo.findViewById(R.id.vote_text);
		// This same likes array is read after each click; the assertions expect the server to have
		// changed it in place.
		JSONArray likes = ((JSONObject) server.seed("eventinfo")).getJSONArray("gallery").getJSONObject(1).getJSONArray("likes");

		photo.findViewById(R.id.vote_layout).performClick();
		waitUntil(() -> votes.getText().toString().equals("1"));
		assertEquals("Liked", vote.getText().toString());
		// A like raises the count to 1, flips the label to Liked and stores person 2 in the
		// photo's likes. The second click undoes all three.
		assertEquals("[2]", likes.toString());
		photo.findViewById(R.id.vote_layout).performClick();
		waitUntil(() -> votes.getText().toString().equals("0"));
		assertEquals("Like", vote.getText().toString());
		assertEquals(0, likes.length());

		// Share and save wait until the photo's progress view is gone.
		waitUntil(() -> photo.findViewById(R.id.progress).getVisibility() == View.GONE);
		photo.findViewById(R.id.share_layout).performClick();
		Intent share = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM) != null);
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();
		photo.findViewById(R.id.save_layout).performClick();
		// Saving writes 2.jpg into the public downloads folder and starts a view intent.
		assertTrue(new File(downloads, "2.jpg").length() > 0);
		assertEquals(Intent.ACTION_VIEW, shadowOf(gallery).getNextStartedActivity().getAction());

		// a media store that takes no image: nothing to share
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
			public String getType(Uri u) { return null; }
			// An insert that returns null gives the share path no image address.
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
		photo.findViewById(R.id.share_layout).performClick();
		assertEquals(null, shadowOf(gallery).getNextStartedActivity());

		// left before the reply comes
		ActivityController<GallerySlideActivity> left = Robolectric.buildActivity(GallerySlideActivity.class, gallery.getIntent()).setup();
		// A vote is sent from a fresh gallery, which is then destroyed before the reply. No dialog
		// may be left showing.
		page((ViewPager) left.get().findViewById(R.id.viewpager), 0).findViewById(R.id.vote_layout).performClick();
		left.pause().stop().destroy();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void galleryLikeSignedOutAndGalleryWithNoNetwork() throws Exception {
		MainActivity first = open("Gallery");
		GallerySlideActivity gallery = follow(first, GallerySlideActivity.class);
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.viewpager);
		// No token is stored here, so the vote must bring up a warning and leave the count and the
		// server's likes at 3.
		page(pager, 0).findViewById(R.id.vote_layout).performClick();
		warning();
		assertEquals("3", ((TextView) page(pager, 0).findViewById(R.id.votes)).getText().toString());
		assertEquals(3, ((JSONObject) server.seed("eventinfo")).getJSONArray("gallery").getJSONObject(0).getJSONArray("likes").length());

		server.stop();
		MainActivity main = openAt(at(first, "Gallery"));
		warning();
		// With the server stopped, reopening the Gallery entry shows the connection error and
		// starts no activity.
		assertEquals(main.getString(R.string.internet_connection_error), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_text)).getText().toString());
		assertTrue(shadowOf(main).getNextStartedActivity() == null);
	}
}
