/*
 * Stand-in for the conference server: the people part of its API (the directory paged by type,
 * the search by name or tag, one person's details), over the people of /seed/people.json.
 */
package conference.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PeopleArea implements Area {
	private final Server server;

	public PeopleArea(Server s) {
		server = s;
	}

	@Override
	public Object handle(Req r) throws Exception {
		if (!r.method.equals("GET")) return null;
		if (r.path.equals("/api/v2/people")) {
			String type = r.param("person_type");
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject p : people(server)) {
				String t = p.optString("person_type", "attendee");
				if (type == null || type.equals("all") || t.equals(type) || type.equals("speaker") && t.equals("featured_speaker"))
					found.add(p);
			}
			int limit = Integer.parseInt(r.param("limit") == null ? "10" : r.param("limit"));
			int page = Integer.parseInt(r.param("page") == null ? "1" : r.param("page"));
			return Req.ok(shown(found, (page - 1) * limit, limit, r.userId));
		}
		if (r.path.equals("/api/v2/people/search")) {
			String text = r.param("text") == null ? "" : r.param("text").toLowerCase();
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject p : people(server)) {
				boolean match = (p.optString("first_name") + " " + p.optString("last_name")).toLowerCase().contains(text);
				JSONArray tags = p.optJSONArray("tags");
				for (int i = 0; tags != null && i < tags.length(); i++)
					match |= tags.getString(i).toLowerCase().contains(text);
				if (match) found.add(p);
			}
			return Req.ok(shown(found, 0, Integer.parseInt(r.param("limit") == null ? "10" : r.param("limit")), r.userId));
		}
		if (r.path.startsWith("/api/v2/people/details/")) {
			JSONObject p = find(server, Integer.parseInt(r.path.substring(23)));
			return p == null ? Req.error(404, "No such person") : Req.ok(shown(p, r.userId));
		}
		return null;
	}

	/** The people of the seed, by last and first name. */
	static List<JSONObject> people(Server server) throws Exception {
		JSONArray all = ((JSONObject) server.seed("people")).getJSONArray("people");
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < all.length(); i++)
			list.add(all.getJSONObject(i));
		Collections.sort(list, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return (a.optString("last_name") + " " + a.optString("first_name")).compareToIgnoreCase(b.optString("last_name") + " " + b.optString("first_name"));
			}
		});
		return list;
	}

	static JSONObject find(Server server, int id) throws Exception {
		for (JSONObject p : people(server))
			if (p.getInt("id") == id) return p;
		return null;
	}

	/** A person as another user sees them: no password, e-mail and phone only when public. */
	static JSONObject shown(JSONObject p, int viewer) throws Exception {
		JSONObject o = new JSONObject(p.toString());
		o.remove("password");
		boolean own = p.getInt("id") == viewer;
		if (!own && !p.optBoolean("is_email_public")) o.put("email", "");
		if (!own && !p.optBoolean("is_phone_public")) o.put("phone", "");
		return o;
	}

	private static JSONArray shown(List<JSONObject> found, int from, int limit, int viewer) throws Exception {
		JSONArray out = new JSONArray();
		for (int i = from; i >= 0 && i < found.size() && i < from + limit; i++)
			out.put(shown(found.get(i), viewer));
		return out;
	}
}
