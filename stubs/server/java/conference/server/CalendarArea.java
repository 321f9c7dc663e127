/*
 * Stand-in for the conference server: the calendar part of its API (the event's meeting days and places,
 * a user's day in slots, and meetings one user proposes to another). Seed: /seed/calendar.json.
 */
package conference.server;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarArea implements Area {
	private static final String BASE = "/api/v2/calendar/";
	private final Server server;

	public CalendarArea(Server s) {
		server = s;
	}

	private JSONObject seed() throws Exception {
		return (JSONObject) server.seed("calendar");
	}

	@Override
	public Object handle(Req r) throws Exception {
		if (!r.path.startsWith(BASE)) return null;
		if (r.userId < 0) return r.token != null ? Req.error(3, "Your session has expired") : Req.error(2, "Sign in first");
		String[] p = r.path.substring(BASE.length()).split("/");
		int me = r.userId;
		if (p[0].equals("days")) {
			JSONArray out = new JSONArray();
			for (int i = 0; i < seed().getJSONArray("days").length(); i++)
				out.put(seed().getJSONArray("days").getJSONObject(i).getLong("day"));
			return Req.ok(out);
		}
		if (p[0].equals("places")) return Req.ok(places(me));
		if (p[0].matches("\\d+")) return day(Long.parseLong(p[0]), me, r.query.containsKey("uid") ? Integer.parseInt(r.query.get("uid")) : me);
		if (!p[0].equals("meeting")) return null;
		if (p.length == 1 && r.method.equals("POST")) return propose(r);
		JSONObject m = p.length > 1 && p[1].matches("\\d+") ? find("meetings", "id", Integer.parseInt(p[1])) : null;
		if (m == null || !in(m, me)) return Req.error(404, "No such meeting");
		if (p.length == 2 && r.method.equals("GET")) return Req.ok(details(m, me));
		if (p.length == 2 && r.method.equals("DELETE")) return remove(m);
		if (p.length == 3 && r.method.equals("POST") && m.getInt("to") == me && !m.optBoolean("accepted")) {
			if (p[2].equals("accept")) return Req.ok(details(m.put("accepted", true), me));
			if (p[2].equals("reject")) return remove(m);
		}
		return Req.error(1, "Not possible for this meeting");
	}

	private boolean in(JSONObject m, int user) throws Exception {
		return m.getInt("from") == user || m.getInt("to") == user;
	}

	/** The first object of the seed's array whose key is value, or null. */
	private JSONObject find(String array, String key, long value) throws Exception {
		JSONArray a = seed().getJSONArray(array);
		for (int i = 0; i < a.length(); i++)
			if (a.getJSONObject(i).optLong(key) == value) return a.getJSONObject(i);
		return null;
	}

	/** A meeting at slot t of one of the two users, or null. */
	private JSONObject at(long t, int a, int b) throws Exception {
		JSONArray all = seed().getJSONArray("meetings");
		for (int i = 0; i < all.length(); i++) {
			JSONObject m = all.getJSONObject(i);
			if (m.getLong("time") == t && (in(m, a) || in(m, b))) return m;
		}
		return null;
	}

	private Object remove(JSONObject m) throws Exception {
		JSONArray all = seed().getJSONArray("meetings");
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i) == m) {
				all.remove(i);
				break;
			}
		return Req.ok(null);
	}

	/** The event's places and the user's own custom places (typed by them or used in their meetings). */
	private JSONArray places(int me) throws Exception {
		JSONArray out = new JSONArray(seed().getJSONArray("places").toString());
		JSONArray custom = seed().getJSONArray("custom_places");
		JSONArray meetings = seed().getJSONArray("meetings");
		for (int i = 0; i < custom.length(); i++) {
			JSONObject c = custom.getJSONObject(i);
			boolean mine = c.getInt("owner") == me;
			for (int j = 0; j < meetings.length(); j++)
				mine |= in(meetings.getJSONObject(j), me) && meetings.getJSONObject(j).optInt("custom_place_id") == c.getInt("custom_id");
			if (mine) out.put(new JSONObject().put("custom_id", c.getInt("custom_id")).put("custom", true).put("name", c.getString("name")));
		}
		return out;
	}

	/** A meeting as user me sees it. */
	private JSONObject details(JSONObject m, int me) throws Exception {
		int other = m.getInt("from") == me ? m.getInt("to") : m.getInt("from");
		JSONObject o = PeopleArea.find(server, other);
		if (o == null) o = new JSONObject();
		JSONObject place = m.optInt("place_id") > 0 ? find("places", "id", m.getInt("place_id")) : find("custom_places", "custom_id", m.optInt("custom_place_id"));
		if (place == null) place = new JSONObject();
		return new JSONObject().put("id", m.getInt("id")).put("meeting_date", m.getLong("time")).put("person_id", other)
				.put("person_name", (o.optString("first_name") + " " + o.optString("last_name")).trim())
				.put("person_position", o.optString("position")).put("person_company", o.optString("company_name"))
				.put("place", place.optString("name")).put("place_address", place.optString("address"))
				.put("place_id", m.optInt("place_id")).put("custom_place_id", m.optInt("custom_place_id")).put("note", m.optString("note"))
				.put("status", m.optBoolean("accepted") ? "accepted" : m.getInt("from") == me ? "pending" : "waiting");
	}

	/** The slots of a day of user (me's own meetings show through: a slot is free only when both are). */
	private Object day(long dayTs, int me, int user) throws Exception {
		JSONObject d = find("days", "day", dayTs);
		if (d == null) return Req.error(404, "Not a day of the event");
		int slot = seed().getInt("slot");
		JSONArray out = new JSONArray();
		for (long t = d.getLong("from"); t < d.getLong("to"); t += slot) {
			JSONObject i = new JSONObject().put("start", t).put("end", t + slot).put("status", "free");
			JSONObject m = at(t, user, me);
			if (m != null && in(m, me)) {
				JSONObject v = details(m, me);
				i.put("status", v.get("status")).put("meeting_id", m.getInt("id")).put("person_name", v.get("person_name")).put("place", v.get("place"));
			} else if (m != null)
				i.put("status", "busy");
			out.put(i);
		}
		return Req.ok(out);
	}

	private boolean isSlot(long t) throws Exception {
		JSONArray days = seed().getJSONArray("days");
		for (int i = 0; i < days.length(); i++) {
			JSONObject d = days.getJSONObject(i);
			if (t >= d.getLong("from") && t < d.getLong("to") && (t - d.getLong("from")) % seed().getInt("slot") == 0) return true;
		}
		return false;
	}

	private int nextId(String array, String key) throws Exception {
		int max = 0;
		for (int i = 0; i < seed().getJSONArray(array).length(); i++)
			max = Math.max(max, seed().getJSONArray(array).getJSONObject(i).getInt(key));
		return max + 1;
	}

	/** Books the slot for both: the invitee sees the meeting as waiting, the proposer as pending. */
	private Object propose(Req r) throws Exception {
		int to;
		long t;
		try {
			to = Integer.parseInt(r.param("invited_person_id"));
			t = Long.parseLong(r.param("timestamp"));
		} catch (NumberFormatException e) {
			return Req.error(1, "Choose a person and a time");
		}
		if (to == r.userId || PeopleArea.find(server, to) == null) return Req.error(1, "Choose a person to invite");
		if (!isSlot(t)) return Req.error(1, "Not a meeting time of the event");
		if (at(t, r.userId, to) != null) return Req.error(1, "This time is already taken");
		JSONObject m = new JSONObject().put("id", nextId("meetings", "id")).put("from", r.userId).put("to", to).put("time", t)
				.put("note", r.param("message") == null ? "" : r.param("message")).put("accepted", false);
		String placeId = r.param("place_id"), customId = r.param("custom_place_id"), name = r.param("place_name");
		if (placeId != null && placeId.matches("\\d+") && find("places", "id", Integer.parseInt(placeId)) != null)
			m.put("place_id", Integer.parseInt(placeId));
		else if (customId != null && customId.matches("\\d+") && find("custom_places", "custom_id", Integer.parseInt(customId)) != null)
			m.put("custom_place_id", Integer.parseInt(customId));
		else if (placeId == null && customId == null && name != null && !name.trim().isEmpty()) {
			int id = nextId("custom_places", "custom_id");
			seed().getJSONArray("custom_places").put(new JSONObject().put("custom_id", id).put("name", name.trim()).put("owner", r.userId));
			m.put("custom_place_id", id);
		} else
			return Req.error(1, "Choose a place");
		seed().getJSONArray("meetings").put(m);
		return Req.ok(new JSONObject().put("id", m.getInt("id")));
	}
}
