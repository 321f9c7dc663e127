/*
 * Turns the server's byte replies into model objects and, for many of them, writes the raw reply
 * to a file in the content dir so that a later call can parse the same bytes offline. Public
 * methods decode UTF-8 JSON, read the data member and catch every exception, answering with null,
 * an empty or partial list, -1, 0, false or a placeholder object instead of throwing. Shared
 * helpers build the nested people, places, sponsors and feedback questions. Some methods also
 * write shared state: App's session list, person map, feedback and event info, the SESSION_VERSION
 * preference and the profile editor's default tags.
 */
package com.talnomex.conference.parser;

import android.graphics.Color;

import com.talnomex.conference.model.CalendarDayAppointment;
import com.talnomex.conference.model.CalendarDayInterval;
import com.talnomex.conference.model.ColorCategory;
import com.talnomex.conference.model.Config;
import com.talnomex.conference.model.ConfigEvent;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Err;
import com.talnomex.conference.model.MenuElement;
import com.talnomex.conference.model.Page;
import com.talnomex.conference.model.SignData;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import com.jalvito.util.LogUtil;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.EditProfileActivity;
import com.talnomex.conference.model.Contact;
import com.talnomex.conference.model.EventInfo;
import com.talnomex.conference.model.GalleryItem;
import com.talnomex.conference.model.Page;
import com.talnomex.conference.model.ForumMessage;
import com.talnomex.conference.model.Message;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.Place;
import com.talnomex.conference.model.Sponsor;
import com.talnomex.conference.model.PollQuestion;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SlideDeck;

import java.io.FileOutputStream;
import java.io.ByteArrayInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import com.talnomex.conference.model.Feedback;
import com.talnomex.conference.model.News;
import com.talnomex.conference.model.QuestionClosed;
import com.talnomex.conference.model.QuestionOpen;
import com.talnomex.conference.model.RSSItem;
import com.talnomex.conference.model.Rate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the conference server's replies. Every reply is {"status":"ok","data":...} or
 * {"status":"error","error":{"code":N,"message":"..."}}.
 */
public class JSonParser {

	// ===== START/AUTH (envelope, config, pin, sign-in, person) =====

	private JSONObject reply(byte[] bytes) throws Exception {
		// A null array or text that is not a single JSON object throws here, and each caller turns
		// that into its own failure value.
		return new JSONObject(new String(bytes, "UTF-8"));
	}

	private void cache(String name, byte[] bytes) throws Exception {
		// The name starts with a slash and is appended to the content dir; the file is overwritten
		// with the raw reply, and a write failure throws to the caller.
		FileOutputStream fos = new FileOutputStream(SDCardUtil.getContentDir(App.getContext()) + name);
		fos.write(bytes);
		fos.close();
	}

	/** A reply that cache kept, or null when it can't be read. */
	private byte[] cached(String name) {
		try {
			// Any failure, such as a file that was never written, gives null, which the parsing
			// callers then treat as an unparsable reply.
			return WebServiceClient.read(new FileInputStream(SDCardUtil.getContentDir(App.getContext()) + name));
		} catch (Exception e) {
			return null;
		}
	}

	public boolean isValid(byte[] bytes) {
		try {
			// Only a status of exactly "ok" counts; a missing status or bytes that are not JSON
			// give false.
			return "ok".equals(reply(bytes).optString("status"));
		} catch (Exception e) {
			return false;
		}
	}

	/** The error of an error reply, or null. */
	public Err isError(byte[] bytes) {
		try {
			JSONObject o = reply(bytes);
			// Only a status of "error" gives an Err, with code 0 when the code is missing; an
			// error reply without an error object throws and also gives null.
			return "error".equals(o.optString("status")) ? new Err(o.getJSONObject("error").optInt("code")) : null;
		} catch (Exception e) {
			return null;
		}
	}

	public ConnectionError getError(byte[] bytes) {
		try {
			// The status is not checked; a reply without an error object or message falls back to
			// the text Error.
			return new ConnectionError(reply(bytes).getJSONObject("error").optString("message"));
		} catch (Exception e) {
			return new ConnectionError("Error");
		}
	}

	/** The config of a reply; a valid one is also kept in config.json for getConfigFromFile. */
	public Config getConfig(byte[] bytes) {
		try {
			// The config fails as a whole: an event without an id, a start_date not in
			// year-month-day form or a color Color.parseColor rejects throws, and null is returned
			// without writing config.json.
			JSONArray events = reply(bytes).getJSONObject("data").getJSONArray("events");
			Config config = new Config();
			for (int i = 0; i < events.length(); i++) {
				JSONObject o = events.getJSONObject(i);
				ConfigEvent e = new ConfigEvent();
				e.setId(o.getInt("id"));
				e.setToken(o.optString("token"));
				e.setApiVersion(o.optString("api_version"));
				e.setTitle(o.optString("title"));
				e.setPlace(o.optString("place"));
				if (o.has("start_date"))
					e.setStartDate(new SimpleDateFormat("yyyy-MM-dd").parse(o.getString("start_date")));
				// Black is used when the event has no color.
				e.setColor(Color.parseColor(o.optString("color", "#000000")));
				e.setMenuTitle(o.optString("menu_title"));
				e.setIconTimestamp(o.optInt("icon_timestamp"));
				e.setUsePin(o.optBoolean("use_pin"));
				e.setEventType(o.optInt("event_type"));
				e.setTwitterTag(o.optString("twitter_tag"));
				e.setTwitterUrl(o.optString("twitter_url"));
				e.setFacebookUrl(o.optString("facebook_url"));
				e.setStarpinUrl(o.optString("starpin_url"));
				JSONArray a = o.optJSONArray("menu");
				// Each optional list is skipped when absent; its entries need an id, while a
				// missing name becomes empty.
				for (int j = 0; a != null && j < a.length(); j++)
					e.getMenuElements().add(new MenuElement(a.getJSONObject(j).getInt("id"), a.getJSONObject(j).optString("name")));
				a = o.optJSONArray("place_groups");
				for (int j = 0; a != null && j < a.length(); j++)
					e.getPlacesGroups().add(new MenuElement(a.getJSONObject(j).getInt("id"), a.getJSONObject(j).optString("name")));
				a = o.optJSONArray("pages");
				for (int j = 0; a != null && j < a.length(); j++)
					e.getPages().add(new Page(a.getJSONObject(j).getInt("id"), a.getJSONObject(j).optString("name")));
				a = o.optJSONArray("categories");
				for (int j = 0; a != null && j < a.length(); j++)
					e.getCategories().add(new ColorCategory(a.getJSONObject(j).getInt("id"), a.getJSONObject(j).optString("name"), Color.parseColor(a.getJSONObject(j).getString("color"))));
				config.getEventsList().add(e);
			}
			// Written only after every event parsed, so config.json holds only a reply that got
			// through the loop; getConfigFromFile also passes here and writes back the bytes it
			// just read.
			cache("/config.json", bytes);
			return config;
		} catch (Exception e) {
			LogUtil.logD("config not parsed: " + e);
			return null;
		}
	}

	/** The config kept by the last getConfig, or null. */
	public Config getConfigFromFile() {
		// When the file can't be read, the null from cached makes getConfig return null.
		return getConfig(cached("/config.json"));
	}

	public boolean usePin(String json) {
		try {
			// Takes text rather than bytes and ignores the status; a missing data or use_pin gives
			// false, so an unreadable reply counts as no PIN.
			return new JSONObject(json).getJSONObject("data").getBoolean("use_pin");
		} catch (Exception e) {
			return false;
		}
	}

	/** 0: PIN right, 1: PIN right for signing in only (no new accounts), else wrong. */
	public int checkPin(byte[] bytes) {
		try {
			// The status is not checked; an error reply has no data, so it gives -1 and falls in
			// the wrong-PIN case.
			return reply(bytes).getJSONObject("data").getInt("result");
		} catch (Exception e) {
			return -1;
		}
	}

	/** The id and token of a sign-in reply; for an error reply a SignData with id -1 (the callers then check isValid). */
	public SignData getSignData(byte[] bytes) {
		try {
			JSONObject data = reply(bytes).optJSONObject("data");
			// Only a missing data gives the id -1 SignData; data lacking its id or token throws
			// and gives null instead.
			return data == null ? new SignData(-1, "") : new SignData(data.getInt("id"), data.getString("token"));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Every person in every reply goes through here. Only id is required; missing text becomes
	 * empty and missing numbers and flags 0 or false. A person_type of speaker or featured_speaker
	 * picks its constant, and any other value, or none, makes an attendee.
	 */
	Person parsePerson(JSONObject o) throws Exception {
		String type = o.optString("person_type");
		Person p = new Person(o.getInt("id"), o.optString("first_name"), o.optString("last_name"), o.optString("company_name"),
				o.optString("position"), o.optString("email"), "speaker".equals(type) ? Person.PersonTypeSpeaker
						: "featured_speaker".equals(type) ? Person.PersonTypeSpeakerFeatured : Person.PersonTypeAttendee,
				o.optString("phone"), o.optString("description"), o.optInt("image_timestamp"));
		p.setAge(o.optInt("person_age"));
		JSONArray tags = o.optJSONArray("tags");
		// Tags are appended in reply order, duplicates kept.
		for (int i = 0; tags != null && i < tags.length(); i++)
			p.getTags().add(tags.getString(i));
		p.setEmailPublic(o.optBoolean("is_email_public"));
		p.setPhonePublic(o.optBoolean("is_phone_public"));
		p.setPrivateMsgPublic(o.optBoolean("is_privatemsg_public"));
		p.setPasswordSet(o.optBoolean("password_set"));
		p.setIsAvatarSet(o.optInt("is_avatar_set"));
		return p;
	}

	/** The person of a reply; for an error reply (e.g. code 3, signed out) a person with id -1, as the callers don't check for null. */
	public Person getPerson(byte[] bytes) {
		try {
			// Data without an id throws the same way and gets the same id -1 placeholder.
			return parsePerson(reply(bytes).getJSONObject("data"));
		} catch (Exception e) {
			return new Person(-1, "", "", "", "", "", 0, "", "", 0);
		}
	}

	public Person getPersonDetails(byte[] bytes) {
		// Parses exactly as getPerson does, so the two replies must share one shape.
		return getPerson(bytes);
	}

	/** The people of a list reply; a reply read from the network (fromFile false) is kept in cacheName. */
	public List<Person> getPeopleSearch(byte[] bytes, boolean fromFile, String cacheName) {
		List<Person> list = new ArrayList<Person>();
		try {
			// A failure part-way still returns the people parsed so far, but skips the cache
			// write, which comes only after the loop.
			JSONArray arr = reply(bytes).getJSONArray("data");
			for (int i = 0; i < arr.length(); i++)
				list.add(parsePerson(arr.getJSONObject(i)));
			if (!fromFile)
				cache(cacheName, bytes);
		} catch (Exception e) {
			LogUtil.logD("people not parsed: " + e);
		}
		return list;
	}

	// ===== SCHEDULE/SESSIONS =====

	public List<Session> getSessionList(byte[] bytes) {
		// The network form: the reply is also written to session.json.
		return getSessionList(bytes, true);
	}

	/** Fills App's session list and person map (and the default tags) from the schedule reply; cache writes the reply to session.json. */
	public List<Session> getSessionList(byte[] bytes, boolean cache) {
		List<Session> list = new ArrayList<Session>();
		try {
			// People are read before sessions so the person map holds the speakers whose ids the
			// sessions list; each person is put by id, replacing an entry with the same id and
			// leaving others.
			JSONObject data = new JSONObject(new String(bytes, "UTF-8")).getJSONObject("data");
			JSONArray people = data.optJSONArray("people");
			List<String> tags = new ArrayList<String>(); // its people's tags: the profile editor's default tags
			for (int i = 0; people != null && i < people.length(); i++) {
				Person p = parsePerson(people.getJSONObject(i));
				App.getPersonMap().put(p.getId(), p);
				// Each tag is kept once, in the order first seen across the people.
				for (String tag : p.getTags())
					if (!tags.contains(tag)) tags.add(tag);
			}
			// The default tags are set even if the session part below then fails.
			EditProfileActivity.setDefaultTags(tags);
			JSONArray arr = data.getJSONArray("sessions");
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				Session s = new Session();
				s.setId(o.getInt("id"));
				s.setTitle(o.optString("title"));
				s.setSubtitle(o.optString("subtitle"));
				s.setAddress(o.optString("address"));
				s.setInfo(o.optString("info"));
				s.setWww(o.optString("www"));
				s.setCategoryId(o.optInt("category_id", -1));
				// Start and end are seconds; times 1000 gives the milliseconds Date needs, e.g.
				// 3600 becomes one hour after the epoch. A session without start throws and stops
				// the whole parse.
				s.setStartDate(new Date(o.getLong("start") * 1000L));
				// An end of 0 or none leaves endDate null.
				if (o.optLong("end") > 0)
					s.setEndDate(new Date(o.getLong("end") * 1000L));
				JSONArray sp = o.optJSONArray("speakers");
				for (int j = 0; sp != null && j < sp.length(); j++)
					s.getSpeakersIds().add(sp.getInt(j));
				s.setInFeedback(o.optBoolean("in_feedback"));
				s.setQuestions(o.optInt("questions"));
				s.setFavourite(o.optBoolean("favourite"));
				s.setPoll(o.optBoolean("poll"));
				JSONArray sd = o.optJSONArray("slide_decks");
				for (int j = 0; sd != null && j < sd.length(); j++)
					s.getSlideDecks().add(new SlideDeck(sd.getJSONObject(j).optString("name"), sd.getJSONObject(j).optString("url")));
				list.add(s);
			}
			// The stored version is what isActualScheduleVersion compares a later reply with.
			PreferencesUtil.putInt("SESSION_VERSION", data.optInt("version"));
			// App's list is replaced only when every session parsed, so a failure keeps the
			// previous list, though the person map and default tags may already have changed.
			App.setSessionList(list);
			// False when the bytes came from session.json, which then need no rewrite.
			if (cache) {
				FileOutputStream fos = new FileOutputStream(SDCardUtil.getContentDir(App.getContext()) + "/session.json");
				fos.write(bytes);
				fos.close();
			}
		} catch (Exception e) {
			// After a failure the returned list holds the sessions parsed so far, while App keeps
			// its previous list.
			LogUtil.logD("schedule not parsed: " + e);
		}
		return list;
	}

	/** After the process has ended: the schedule of the last load, back in App from session.json. */
	public List<Session> getSessionListFromFile() {
		// When the file can't be read, the null bytes throw inside getSessionList, which returns
		// an empty list and leaves App unchanged.
		return getSessionList(cached("/session.json"), false);
	}

	/** True when the reply's schedule version is the one already loaded. */
	public boolean isActualScheduleVersion(byte[] bytes) {
		try {
			JSONObject data = new JSONObject(new String(bytes, "UTF-8")).getJSONObject("data");
			// False whenever no session list is loaded, even if the versions match; a reply
			// without version compares as 0.
			return App.getSessionList() != null && data.optInt("version") == PreferencesUtil.getInt("SESSION_VERSION");
		} catch (Exception e) {
			return false;
		}
	}

	/** 1 when the session is now a favourite. */
	public int getFavouriteResponse(byte[] bytes) {
		try {
			// -1 marks an unreadable reply, apart from the server's own values.
			return new JSONObject(new String(bytes, "UTF-8")).getJSONObject("data").getInt("favourite");
		} catch (Exception e) {
			return -1;
		}
	}

	public PollQuestion getPollQuestion(byte[] bytes) {
		// The question and each answer's id and text are required; any of them missing gives null
		// for the whole question rather than a partial one.
		try {
			JSONObject data = new JSONObject(new String(bytes, "UTF-8")).getJSONObject("data");
			PollQuestion q = new PollQuestion();
			q.question = data.getString("question");
			JSONArray arr = data.getJSONArray("answers");
			for (int i = 0; i < arr.length(); i++) {
				PollQuestion.PollAnswer a = new PollQuestion.PollAnswer();
				a.id = arr.getJSONObject(i).getInt("id");
				a.text = arr.getJSONObject(i).getString("text");
				q.answers.add(a);
			}
			return q;
		} catch (Exception e) {
			return null;
		}
	}

	public String getPollResult(byte[] bytes) {
		try {
			// The result comes back as the raw string, null when missing or unreadable.
			return new JSONObject(new String(bytes, "UTF-8")).getJSONObject("data").getString("result");
		} catch (Exception e) {
			return null;
		}
	}

	/** The people the user has conversations with (MainActivity's messages list). */
	public List<Person> getConversations(byte[] bytes) {
		List<Person> list = new ArrayList<Person>();
		try {
			// A failure part-way returns the people parsed so far; nothing is cached.
			JSONArray arr = new JSONObject(new String(bytes, "UTF-8")).getJSONArray("data");
			for (int i = 0; i < arr.length(); i++)
				list.add(parsePerson(arr.getJSONObject(i)));
		} catch (Exception e) {
			LogUtil.logD("conversations not parsed: " + e);
		}
		return list;
	}

	/** The forum's topics (MainActivity's forum list). */
	public List<MenuElement> getForumTopics(byte[] bytes) {
		List<MenuElement> list = new ArrayList<MenuElement>();
		try {
			// A topic needs both id and name; one without a name stops the loop, keeping the
			// topics before it.
			JSONArray arr = new JSONObject(new String(bytes, "UTF-8")).getJSONArray("data");
			for (int i = 0; i < arr.length(); i++)
				list.add(new MenuElement(arr.getJSONObject(i).getInt("id"), arr.getJSONObject(i).getString("name")));
		} catch (Exception e) {
			LogUtil.logD("topics not parsed: " + e);
		}
		return list;
	}

	// ===== PEOPLE/MESSAGES/FORUM =====

	/** A conversation page, oldest first; the newest page (save) is kept in messages<partner_id>.json for offline use. */
	public List<Message> getMessages(byte[] bytes, boolean save) {
		// Returns null, not an empty list, on failure; an empty messages array gives an empty list
		// and, with save, still writes the file.
		try {
			JSONObject data = reply(bytes).getJSONObject("data");
			JSONArray arr = data.getJSONArray("messages");
			List<Message> list = new ArrayList<Message>();
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				Message m = new Message();
				m.setId(o.getInt("id"));
				m.setMessage(o.optString("message"));
				m.setToMe(o.optBoolean("to_me"));
				// The when value is seconds and becomes milliseconds for Date.
				m.setWhen(new Date(o.getLong("when") * 1000L));
				list.add(m);
			}
			// partner_id is read only when saving; without it the write throws and the method
			// returns null, though the messages parsed. A failed file write also gives null, as
			// cache runs inside the try.
			if (save) cache("/messages" + data.getInt("partner_id") + ".json", bytes);
			return list;
		} catch (Exception e) {
			LogUtil.logD("messages not parsed: " + e);
			return null;
		}
	}

	/** The id of a message just sent (private or forum). */
	public int getSentMessageId(byte[] bytes) {
		try {
			// -1 on failure, whether the message was private or for the forum.
			return reply(bytes).getJSONObject("data").getInt("id");
		} catch (Exception e) {
			return -1;
		}
	}

	/** The topic a forum message was just sent to (a new topic's id). */
	public int getSentTopicId(byte[] bytes) {
		try {
			// 0 on failure, unlike the -1 of getSentMessageId.
			return reply(bytes).getJSONObject("data").getInt("thread_id");
		} catch (Exception e) {
			return 0;
		}
	}

	/** A forum topic page, oldest first; the newest page (save) is kept in forummessages<topic_id>.json for offline use. */
	public List<ForumMessage> getForumMessages(byte[] bytes, boolean save) {
		try {
			JSONObject data = reply(bytes).getJSONObject("data");
			JSONArray arr = data.getJSONArray("messages");
			List<ForumMessage> list = new ArrayList<ForumMessage>();
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				ForumMessage m = new ForumMessage();
				m.setId(o.getInt("id"));
				m.setMessage(o.optString("message"));
				// The age stays a count of seconds and is not turned into a Date.
				m.setSecondsAgo(o.optLong("seconds_ago"));
				// The author is required; a message without one makes the whole page null.
				m.setAuthor(parsePerson(o.getJSONObject("author")));
				list.add(m);
			}
			// topic_id is read only when saving; without it, or when the write fails, the method
			// returns null.
			if (save) cache("/forummessages" + data.getInt("topic_id") + ".json", bytes);
			return list;
		} catch (Exception e) {
			LogUtil.logD("forum messages not parsed: " + e);
			return null;
		}
	}

	// ===== NEWS/RSS/FEEDBACK =====

	/** The news, newest first; the reply is kept in news.json for offline use. Null when not parsable. */
	public List<News> getNews(byte[] bytes) {
		try {
			// The status is not checked; an error reply has no data array and gives null.
			JSONArray arr = reply(bytes).getJSONArray("data");
			List<News> list = new ArrayList<News>();
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				// The date is kept as the reply's text, not parsed.
				list.add(new News(o.getInt("id"), o.optString("content"), o.optString("date"), o.optString("img_url"), o.optInt("image_timestamp")));
			}
			// cache runs inside the try, so a failed write also gives null even though the list
			// parsed.
			cache("/news.json", bytes);
			return list;
		} catch (Exception e) {
			LogUtil.logD("news not parsed: " + e);
			return null;
		}
	}

	/** The items of an RSS feed (XML); a feed read from the network (save) is kept in rss.json. Null when not parsable. */
	public List<RSSItem> getRSSNews(byte[] bytes, boolean save) {
		try {
			// The bytes are XML, not JSON; getElementsByTagName finds item elements at any depth,
			// in document order.
			NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bytes)).getElementsByTagName("item");
			List<RSSItem> list = new ArrayList<RSSItem>();
			for (int i = 0; i < items.getLength(); i++) {
				Element item = (Element) items.item(i);
				list.add(new RSSItem(rssText(item, "title"), rssText(item, "description"), rssText(item, "pubDate"), rssText(item, "link")));
			}
			// The file keeps the raw XML bytes; a failed write returns null as with getNews.
			if (save) cache("/rss.json", bytes);
			return list;
		} catch (Exception e) {
			LogUtil.logD("rss not parsed: " + e);
			return null;
		}
	}

	private String rssText(Element item, String tag) {
		NodeList l = item.getElementsByTagName(tag);
		// Takes the first matching element's trimmed text, e.g. "  Hi \n" gives "Hi", and an empty
		// string when the tag is absent.
		return l.getLength() > 0 ? l.item(0).getTextContent().trim() : "";
	}

	/** A category's feedback with the user's answers; it becomes App's feedback and is kept in feedback<categoryId>.json. Null when not parsable. */
	public Feedback getFeedback(byte[] bytes) {
		try {
			JSONObject data = reply(bytes).getJSONObject("data");
			Feedback f = new Feedback();
			// Both the overall and additional groups are required; each fills the Feedback's own
			// lists in place.
			feedbackGroup(data.getJSONObject("overall"), f.getOverallAssessmentClosedQuestions(), f.getOverallAssessmentOpenQuestions());
			feedbackGroup(data.getJSONObject("additional"), f.getAdditionalClosedQuestions(), f.getAdditionalOpenQuestions());
			JSONArray rates = data.getJSONArray("rate_panels");
			for (int i = 0; i < rates.length(); i++)
				f.getRatePanels().add(new Rate(rates.getJSONObject(i).getInt("session_id"), rates.getJSONObject(i).optInt("rate")));
			// App gets the feedback before the file write, so a failed write returns null while
			// App already holds it.
			App.setFeedback(f);
			// A missing category_id names the file feedback0.json.
			cache("/feedback" + data.optInt("category_id") + ".json", bytes);
			return f;
		} catch (Exception e) {
			LogUtil.logD("feedback not parsed: " + e);
			return null;
		}
	}

	/**
	 * Appends to the given lists without clearing them; both the closed and the open arrays are
	 * required, and missing answers default to 0 and an empty string as the question types expect.
	 */
	private void feedbackGroup(JSONObject group, List<QuestionClosed> closed, List<QuestionOpen> open) throws Exception {
		JSONArray arr = group.getJSONArray("closed");
		for (int i = 0; i < arr.length(); i++)
			closed.add(new QuestionClosed(arr.getJSONObject(i).getInt("id"), arr.getJSONObject(i).optString("text"), arr.getJSONObject(i).optInt("answer")));
		arr = group.getJSONArray("open");
		for (int i = 0; i < arr.length(); i++)
			open.add(new QuestionOpen(arr.getJSONObject(i).getInt("id"), arr.getJSONObject(i).optString("text"), arr.getJSONObject(i).optString("answer")));
	}

	// ===== EVENT INFO/PLACES/GALLERY/PAGES =====

	/** The event info of a category; kept in App, and the reply cached in eventinfo<categoryId>.json. Null when not parsable. */
	public EventInfo getEventInfo(byte[] bytes, String categoryId) {
		try {
			// categoryId is used only to name the cache file.
			JSONObject data = new JSONObject(new String(bytes, "UTF-8")).getJSONObject("data");
			EventInfo info = new EventInfo();
			info.setTitle(data.optString("title"));
			info.setDetails(data.optString("details"));
			JSONArray arr = data.optJSONArray("contacts");
			for (int i = 0; arr != null && i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				// Every contact needs an id; the rest is optional.
				info.getContacts().add(new Contact(o.getInt("id"), o.optInt("image_timestamp"), o.optString("name"),
						o.optString("description"), o.optString("email"), o.optString("phone")));
			}
			arr = data.optJSONArray("places");
			for (int i = 0; arr != null && i < arr.length(); i++)
				info.getPlaces().add(parsePlace(arr.getJSONObject(i)));
			arr = data.optJSONArray("speakers");
			for (int i = 0; arr != null && i < arr.length(); i++)
				info.getSpeakers().add(parsePerson(arr.getJSONObject(i)));
			// Each of the four sections is optional; every group in one becomes its own inner list
			// of sponsors.
			parseSponsorGroups(data.optJSONArray("lead_sponsors"), info.getLeadSponsors());
			parseSponsorGroups(data.optJSONArray("exhibitors"), info.getExhibitors());
			parseSponsorGroups(data.optJSONArray("shopping_c"), info.getShoppingc());
			parseSponsorGroups(data.optJSONArray("shopping_n"), info.getShoppingn());
			// App gets the info before the write, and writeContentFile does not throw, so a failed
			// write still returns it.
			App.setEventInfo(info);
			writeContentFile(bytes, "/eventinfo" + categoryId + ".json");
			return info;
		} catch (Exception e) {
			LogUtil.logD("event info not parsed: " + e);
			return null;
		}
	}

	/**
	 * Appends one list per group without clearing into; each group needs a sponsors array and each
	 * sponsor an id, and a failure throws to the caller.
	 */
	private void parseSponsorGroups(JSONArray groups, List<List<Sponsor>> into) throws Exception {
		for (int i = 0; groups != null && i < groups.length(); i++) {
			JSONObject g = groups.getJSONObject(i);
			JSONArray arr = g.getJSONArray("sponsors");
			List<Sponsor> list = new ArrayList<Sponsor>();
			for (int j = 0; j < arr.length(); j++) {
				JSONObject o = arr.getJSONObject(j);
				Sponsor s = new Sponsor(o.getInt("id"), o.optInt("image_timestamp"), o.optString("name"), o.optString("description"),
						o.optString("url"), o.optString("email"), o.optString("phone"), g.optInt("group_param"), g.optString("group_name"));
				JSONArray people = o.optJSONArray("people");
				for (int k = 0; people != null && k < people.length(); k++)
					s.getPeopleGroups().add(parsePerson(people.getJSONObject(k)));
				list.add(s);
			}
			into.add(list);
		}
	}

	/** A place of the event info, of a places group or of the calendar. */
	private Place parsePlace(JSONObject o) {
		// Reads every field with a default and never throws for a missing key: id 0, false, empty
		// text and "0" coordinates.
		Place p = new Place();
		p.setId(o.optInt("id"));
		p.setCustomId(o.optInt("custom_id"));
		p.setCustomPlace(o.optBoolean("custom"));
		p.setName(o.optString("name"));
		p.setAddress(o.optString("address"));
		p.setUrl(o.optString("url"));
		p.setEmail(o.optString("email"));
		p.setPhone(o.optString("phone"));
		p.setLat(o.optString("lat", "0"));
		p.setLon(o.optString("lon", "0"));
		return p;
	}

	/** The places of a places group; the reply is cached in placescategory<categoryId>.json. Null when not parsable. */
	public ArrayList<Place> getPlacesCategoryPlaces(byte[] bytes, int categoryId) {
		try {
			// The status is not checked; categoryId is used only for the file name.
			JSONArray arr = new JSONObject(new String(bytes, "UTF-8")).getJSONArray("data");
			ArrayList<Place> list = new ArrayList<Place>();
			for (int i = 0; i < arr.length(); i++)
				list.add(parsePlace(arr.getJSONObject(i)));
			writeContentFile(bytes, "/placescategory" + categoryId + ".json");
			return list;
		} catch (Exception e) {
			LogUtil.logD("places not parsed: " + e);
			return null;
		}
	}

	/** The event's pages (a body is the address of the page); the reply is cached in pages.json. */
	public List<Page> getPages(byte[] bytes) {
		List<Page> list = new ArrayList<Page>();
		try {
			JSONArray arr = new JSONObject(new String(bytes, "UTF-8")).getJSONArray("data");
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				// Each page needs an id; a missing body becomes empty.
				Page p = new Page(o.getInt("id"), o.optString("name"));
				p.setBody(o.optString("body"));
				list.add(p);
			}
			// The file is written only after every page parsed; a failure returns the pages parsed
			// so far.
			writeContentFile(bytes, "/pages.json");
		} catch (Exception e) {
			LogUtil.logD("pages not parsed: " + e);
		}
		return list;
	}

	/** The gallery's photos, with the user's likes. */
	public ArrayList<GalleryItem> getGallery(byte[] bytes) {
		ArrayList<GalleryItem> list = new ArrayList<GalleryItem>();
		try {
			// The gallery is not cached, and a failure part-way returns the items parsed so far.
			JSONArray arr = new JSONObject(new String(bytes, "UTF-8")).getJSONArray("data");
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				GalleryItem item = new GalleryItem();
				item.id = o.getInt("id");
				item.image = o.optString("image");
				item.votes = o.optInt("votes");
				item.voted = o.optBoolean("voted");
				list.add(item);
			}
		} catch (Exception e) {
			LogUtil.logD("gallery not parsed: " + e);
		}
		return list;
	}

	/** Whether the photo is now liked, from the like/unlike reply. */
	public boolean getIsLikedPhoto(String json) {
		try {
			// Takes text; a missing liked member gives false, the same as an unreadable reply.
			return new JSONObject(json).getJSONObject("data").optBoolean("liked");
		} catch (Exception e) {
			return false;
		}
	}

	private void writeContentFile(byte[] bytes, String name) {
		try {
			// Wraps cache so a failed write is only logged; callers return their result either
			// way, unlike the methods that call cache directly.
			cache(name, bytes);
		} catch (Exception e) {
			LogUtil.logD("not cached: " + name);
		}
	}

	// ===== CALENDAR =====

	/** The event's days (seconds); the reply is cached in calendardays.json. Null when not parsable. */
	public List<Long> getCalendarDays(byte[] bytes) {
		try {
			// Each element must be a number or numeric text; one that isn't makes the whole list
			// null.
			JSONArray arr = reply(bytes).getJSONArray("data");
			List<Long> list = new ArrayList<Long>();
			for (int i = 0; i < arr.length(); i++)
				list.add(arr.getLong(i));
			// Written only after every day parsed.
			writeContentFile(bytes, "/calendardays.json");
			return list;
		} catch (Exception e) {
			return null;
		}
	}

	/** A day's slots of a user. Null when not parsable. */
	public List<CalendarDayInterval> getCalendarDayIntervals(byte[] bytes) {
		try {
			JSONArray arr = reply(bytes).getJSONArray("data");
			List<CalendarDayInterval> list = new ArrayList<CalendarDayInterval>();
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				// Start and end are required; a missing meeting_id becomes 0.
				list.add(new CalendarDayInterval(o.getLong("start"), o.getLong("end"), o.optString("status"), o.optInt("meeting_id"),
						o.optString("person_name"), o.optString("place")));
			}
			return list;
		} catch (Exception e) {
			return null;
		}
	}

	public CalendarDayAppointment getCalendarDayAppointment(byte[] bytes) {
		try {
			JSONObject o = reply(bytes).getJSONObject("data");
			// The id and meeting_date are required; every other field defaults to 0 or empty text.
			return new CalendarDayAppointment(o.getInt("id"), o.getLong("meeting_date"), o.optInt("person_id"), o.optString("person_name"),
					o.optString("person_position"), o.optString("person_company"), o.optString("place"), o.optString("place_address"),
					o.optInt("place_id"), o.optInt("custom_place_id"), o.optString("note"), o.optString("status"));
		} catch (Exception e) {
			return null;
		}
	}

	/** The meeting places (event places and the user's custom ones); the reply is cached in calendarplaces.json. */
	public List<Place> getCalendarPlaces(byte[] bytes) {
		List<Place> list = new ArrayList<Place>();
		try {
			// A failure returns the places parsed so far, and the file is written only after the
			// whole array parsed.
			JSONArray arr = reply(bytes).getJSONArray("data");
			for (int i = 0; i < arr.length(); i++)
				list.add(parsePlace(arr.getJSONObject(i)));
			writeContentFile(bytes, "/calendarplaces.json");
		} catch (Exception e) {
			LogUtil.logD("calendar places not parsed: " + e);
		}
		return list;
	}
}
