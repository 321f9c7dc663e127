/*
 * Stand-in for the conference server: the schedule part of its API (sessions with their speakers,
 * favourites per user, questions to a session, live polls and slide decks). Seed: /seed/schedule.json.
 */
package conference.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleArea implements Area {
	private final Server server;
	private final Map<Integer, Set<Integer>> favourites = new HashMap<Integer, Set<Integer>>(); // user -> session ids
	private final Map<Integer, JSONArray> questions = new HashMap<Integer, JSONArray>(); // session -> asked questions
	private final Map<String, int[]> votes = new HashMap<String, int[]>(); // "session/answer id" -> {count}

	public ScheduleArea(Server s) {
		server = s;
	}

	private JSONObject seed() throws Exception {
		return (JSONObject) server.seed("schedule");
	}

	private JSONObject session(int id) throws Exception {
		JSONArray all = seed().getJSONArray("sessions");
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getInt("id") == id) return all.getJSONObject(i);
		return null;
	}

	private Set<Integer> favs(int user) {
		if (!favourites.containsKey(user)) favourites.put(user, new HashSet<Integer>());
		return favourites.get(user);
	}

	@Override
	public Object handle(Req r) throws Exception {
		String p = r.path;
		if (p.equals("/api/v2/schedule")) return schedule(r);
		if (p.equals("/api/v2/poll") && r.method.equals("GET")) return poll(r);
		if (p.equals("/api/v2/poll/vote") && r.method.equals("POST")) return vote(r);
		if (!p.startsWith("/api/v2/session/")) return null;
		String[] parts = p.substring("/api/v2/session/".length()).split("/");
		JSONObject s = session(Integer.parseInt(parts[0]));
		if (s == null) return Req.error(404, "No such session");
		int id = s.getInt("id");
		if (parts.length == 2 && parts[1].equals("favourite") && r.method.equals("POST")) {
			if (r.userId < 0) return Req.error(3, "Not signed in");
			if (!favs(r.userId).remove(id)) favs(r.userId).add(id);
			return Req.ok(new JSONObject().put("favourite", favs(r.userId).contains(id) ? 1 : 0));
		}
		if (parts.length == 2 && parts[1].equals("questions") && r.method.equals("POST")) {
			String msg = r.param("message");
			if (msg == null || msg.trim().isEmpty()) return Req.error(1, "Empty question");
			asked(id).put(new JSONObject().put("user_id", r.userId).put("message", msg));
			return Req.ok(new JSONObject().put("questions", asked(id).length()));
		}
		if (parts.length >= 2 && parts[1].equals("slides")) {
			JSONArray decks = s.optJSONArray("slide_decks");
			if (parts.length == 2) return Req.ok(decks == null ? new JSONArray() : decks);
			int n = Integer.parseInt(parts[2]);
			if (decks == null || n >= decks.length()) return Req.error(404, "No such deck");
			return (decks.getJSONObject(n).getString("name") + "\n" + s.getString("title") + "\n").getBytes("UTF-8");
		}
		return null;
	}

	private JSONArray asked(int session) {
		if (!questions.containsKey(session)) questions.put(session, new JSONArray());
		return questions.get(session);
	}

	private Object schedule(Req r) throws Exception {
		JSONArray out = new JSONArray();
		Set<Integer> speakers = new HashSet<Integer>();
		JSONArray all = seed().getJSONArray("sessions");
		for (int i = 0; i < all.length(); i++) {
			JSONObject s = new JSONObject(all.getJSONObject(i).toString());
			s.put("poll", s.has("poll"));
			s.put("favourite", r.userId >= 0 && favs(r.userId).contains(s.getInt("id")));
			s.put("questions", asked(s.getInt("id")).length());
			JSONArray sp = s.getJSONArray("speakers");
			for (int j = 0; j < sp.length(); j++) speakers.add(sp.getInt(j));
			out.put(s);
		}
		JSONArray people = new JSONArray();
		JSONArray seedPeople = ((JSONObject) server.seed("people")).getJSONArray("people");
		for (int i = 0; i < seedPeople.length(); i++) {
			JSONObject person = new JSONObject(seedPeople.getJSONObject(i).toString());
			if (!speakers.contains(person.getInt("id"))) continue;
			person.remove("password");
			if (!person.optBoolean("is_email_public")) person.put("email", "");
			if (!person.optBoolean("is_phone_public")) person.put("phone", "");
			people.put(person);
		}
		return Req.ok(new JSONObject().put("version", seed().getInt("version")).put("sessions", out).put("people", people));
	}

	private Object poll(Req r) throws Exception {
		JSONObject s = session(Integer.parseInt(r.param("session_id")));
		if (s == null || !s.has("poll")) return Req.error(404, "No poll");
		return Req.ok(s.getJSONObject("poll"));
	}

	private Object vote(Req r) throws Exception {
		JSONObject s = session(Integer.parseInt(r.param("session")));
		if (s == null) return Req.error(404, "No poll");
		// a session without a live poll has the fixed yes/no one
		JSONArray answers = s.has("poll") ? s.getJSONObject("poll").getJSONArray("answers")
				: new JSONArray("[{id: 1, text: Yes}, {id: 2, text: No}, {id: 3, text: 'No opinion'}]");
		int answer = Integer.parseInt(r.param("answer"));
		String text = null;
		int total = 0;
		for (int i = 0; i < answers.length(); i++) {
			String a = s.getInt("id") + "/" + answers.getJSONObject(i).getInt("id");
			if (!votes.containsKey(a)) votes.put(a, new int[1]);
			if (answers.getJSONObject(i).getInt("id") == answer) {
				votes.get(a)[0]++;
				text = answers.getJSONObject(i).getString("text");
			}
			total += votes.get(a)[0];
		}
		if (text == null) return Req.error(1, "No such answer");
		int n = votes.get(s.getInt("id") + "/" + answer)[0];
		return Req.ok(new JSONObject().put("result", text + ": " + n + " of " + total + " votes (" + (100 * n / total) + "%)"));
	}
}
