/*
 * Stand-in for the conference server: the private messages and the forum of its API. Each user
 * lists their partners and the topics, reads a conversation or a topic page by page (limit,
 * older_than; oldest first), sends messages, replies to topics and opens new ones. Seeds: /seed/messages.json,
 * /seed/forum.json (times as minutes before the server started).
 */
package conference.server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesArea implements Area {
	private final Server server;
	private final long start = System.currentTimeMillis() / 1000;
	private final List<JSONObject> messages = new ArrayList<JSONObject>(); // id, from, to, message, when (s)
	private final List<JSONObject> topics = new ArrayList<JSONObject>();   // id, title, messages: [id, author, message, when]
	private int nextId = 1;

	public MessagesArea(Server s) throws Exception {
		server = s;
		JSONArray a = ((JSONObject) s.seed("messages")).getJSONArray("messages");
		for (int i = 0; i < a.length(); i++) {
			JSONObject m = a.getJSONObject(i);
			messages.add(message(m.getInt("from"), m.getString("message")).put("to", m.getInt("to")).put("when", start - 60 * m.getLong("minutes_ago")));
		}
		a = ((JSONObject) s.seed("forum")).getJSONArray("topics");
		for (int i = 0; i < a.length(); i++) {
			JSONObject t = a.getJSONObject(i);
			JSONObject topic = new JSONObject().put("id", t.getInt("id")).put("title", t.getString("title")).put("messages", new JSONArray());
			JSONArray tm = t.getJSONArray("messages");
			for (int j = 0; j < tm.length(); j++)
				topic.getJSONArray("messages").put(message(tm.getJSONObject(j).getInt("author"), tm.getJSONObject(j).getString("message"))
						.put("when", start - 60 * tm.getJSONObject(j).getLong("minutes_ago")));
			topics.add(topic);
		}
	}

	private JSONObject message(int author, String text) throws Exception {
		return new JSONObject().put("id", nextId++).put("from", author).put("message", text).put("when", System.currentTimeMillis() / 1000);
	}

	@Override
	public Object handle(Req r) throws Exception {
		boolean msg = r.path.startsWith("/api/v2/messages/"), forum = r.path.startsWith("/api/v2/forum/");
		if (!msg && !forum) return null;
		if (r.userId < 0) return Req.error(401, "Sign in first");
		String id = r.path.substring(msg ? 17 : 14).replace("/", "");
		if (id.isEmpty() && r.method.equals("GET")) {
			JSONArray out = new JSONArray();
			if (forum)
				for (JSONObject t : topics)
					out.put(new JSONObject().put("id", t.getInt("id")).put("name", t.getString("title")));
			else
				for (JSONObject p : PeopleArea.people(server))
					for (JSONObject m : messages)
						if (m.getInt("from") == r.userId && m.getInt("to") == p.getInt("id") || m.getInt("to") == r.userId && m.getInt("from") == p.getInt("id")) {
							out.put(PeopleArea.shown(p, r.userId));
							break;
						}
			return Req.ok(out);
		}
		if (msg && r.method.equals("GET")) {
			List<JSONObject> talk = new ArrayList<JSONObject>();
			int partner = Integer.parseInt(id);
			for (JSONObject m : messages)
				if (m.getInt("from") == r.userId && m.getInt("to") == partner || m.getInt("from") == partner && m.getInt("to") == r.userId)
					talk.add(m);
			JSONArray out = new JSONArray();
			for (JSONObject m : page(talk, r))
				out.put(new JSONObject().put("id", m.getInt("id")).put("message", m.getString("message"))
						.put("to_me", m.getInt("to") == r.userId).put("when", m.getLong("when")));
			return Req.ok(new JSONObject().put("partner_id", partner).put("messages", out));
		}
		if (msg && r.method.equals("POST")) {
			if (PeopleArea.find(server, Integer.parseInt(id)) == null) return Req.error(404, "No such person");
			JSONObject m = message(r.userId, r.param("message")).put("to", Integer.parseInt(id));
			messages.add(m);
			return Req.ok(new JSONObject().put("id", m.getInt("id")));
		}
		if (forum && r.method.equals("GET")) {
			JSONObject topic = topic(Integer.parseInt(id));
			if (topic == null) return Req.error(404, "No such topic");
			JSONArray all = topic.getJSONArray("messages");
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (int i = 0; i < all.length(); i++)
				list.add(all.getJSONObject(i));
			JSONArray out = new JSONArray();
			long now = System.currentTimeMillis() / 1000;
			for (JSONObject m : page(list, r)) {
				JSONObject author = PeopleArea.find(server, m.getInt("from"));
				out.put(new JSONObject().put("id", m.getInt("id")).put("message", m.getString("message")).put("seconds_ago", now - m.getLong("when"))
						.put("author", author == null ? new JSONObject().put("id", m.getInt("from")) : PeopleArea.shown(author, r.userId)));
			}
			return Req.ok(new JSONObject().put("topic_id", topic.getInt("id")).put("messages", out));
		}
		if (forum && r.method.equals("POST")) {
			JSONObject topic = topic(Integer.parseInt(r.param("thread_id") == null ? "0" : r.param("thread_id")));
			if (topic == null) {
				if (r.param("title") == null || r.param("title").isEmpty()) return Req.error(400, "No title");
				topic = new JSONObject().put("id", topics.size() + 1).put("title", r.param("title")).put("messages", new JSONArray());
				topics.add(topic);
			}
			JSONObject m = message(r.userId, r.param("message"));
			topic.getJSONArray("messages").put(m);
			return Req.ok(new JSONObject().put("id", m.getInt("id")).put("thread_id", topic.getInt("id")));
		}
		return null;
	}

	private JSONObject topic(int id) throws Exception {
		for (JSONObject t : topics)
			if (t.getInt("id") == id) return t;
		return null;
	}

	/** The last `limit` messages older than `older_than` (all when absent), oldest first. */
	private List<JSONObject> page(List<JSONObject> list, Req r) throws Exception {
		int olderThan = r.param("older_than") == null ? Integer.MAX_VALUE : Integer.parseInt(r.param("older_than"));
		int limit = r.param("limit") == null ? 10 : Integer.parseInt(r.param("limit"));
		List<JSONObject> older = new ArrayList<JSONObject>();
		for (JSONObject m : list)
			if (m.getInt("id") < olderThan) older.add(m);
		return older.subList(Math.max(0, older.size() - limit), older.size());
	}
}
