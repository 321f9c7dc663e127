/*
 * Stand-in for the conference server: the feedback part of its API (a category's questions with the
 * user's answers, the session rates, and saving them per user). Seed: /seed/feedback.json; the rated
 * sessions are those of /seed/schedule.json with in_feedback.
 */
package conference.server;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackArea implements Area {
	private final Server server;
	private final Map<Integer, Map<Integer, String>> answers = new HashMap<Integer, Map<Integer, String>>(); // user -> question -> answer
	private final Map<Integer, Map<Integer, Integer>> rates = new HashMap<Integer, Map<Integer, Integer>>(); // user -> session -> rate
	private final Map<Integer, String> dates = new HashMap<Integer, String>(); // user -> date of the last answers

	public FeedbackArea(Server s) {
		server = s;
	}

	private JSONArray categories() throws Exception {
		return ((JSONObject) server.seed("feedback")).getJSONArray("categories");
	}

	@Override
	public Object handle(Req r) throws Exception {
		if (r.path.equals("/api/v2/feedback") && r.method.equals("POST")) return save(r);
		if (!r.path.startsWith("/api/v2/feedback/") || !r.method.equals("GET")) return null;
		int id = Integer.parseInt(r.path.substring("/api/v2/feedback/".length()));
		for (int i = 0; i < categories().length(); i++)
			if (categories().getJSONObject(i).getInt("id") == id) return Req.ok(feedback(categories().getJSONObject(i), r.userId));
		return Req.error(404, "No such feedback category");
	}

	private <T> Map<Integer, T> of(Map<Integer, Map<Integer, T>> all, int user) {
		if (!all.containsKey(user)) all.put(user, new HashMap<Integer, T>());
		return all.get(user);
	}

	/** The category whose question is q, or null. */
	private JSONObject category(int q) throws Exception {
		for (int i = 0; i < categories().length(); i++) {
			JSONObject c = categories().getJSONObject(i);
			if (kind(c, q) != null) return c;
		}
		return null;
	}

	/** "closed" or "open" for the question q of category c, or null. */
	private String kind(JSONObject c, int q) throws Exception {
		for (String group : new String[] { "overall", "additional" })
			for (String kind : new String[] { "closed", "open" }) {
				JSONArray qs = c.getJSONObject(group).getJSONArray(kind);
				for (int i = 0; i < qs.length(); i++)
					if (qs.getJSONObject(i).getInt("id") == q) return kind;
			}
		return null;
	}

	private boolean rated(int session) throws Exception {
		JSONArray all = ((JSONObject) server.seed("schedule")).getJSONArray("sessions");
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getInt("id") == session) return all.getJSONObject(i).optBoolean("in_feedback");
		return false;
	}

	private JSONObject feedback(JSONObject c, int user) throws Exception {
		Map<Integer, String> a = of(answers, user);
		JSONObject out = new JSONObject().put("category_id", c.getInt("id")).put("name", c.getString("name")).put("date", dates.containsKey(user) ? dates.get(user) : "");
		for (String group : new String[] { "overall", "additional" }) {
			JSONObject g = new JSONObject();
			for (String kind : new String[] { "closed", "open" }) {
				JSONArray qs = c.getJSONObject(group).getJSONArray(kind), list = new JSONArray();
				for (int i = 0; i < qs.length(); i++) {
					int id = qs.getJSONObject(i).getInt("id");
					String ans = a.containsKey(id) ? a.get(id) : "";
					list.put(new JSONObject().put("id", id).put("text", qs.getJSONObject(i).getString("text"))
							.put("answer", kind.equals("closed") ? (Object) (ans.isEmpty() ? 0 : Integer.parseInt(ans)) : ans));
				}
				g.put(kind, list);
			}
			out.put(group, g);
		}
		JSONArray panels = new JSONArray(), sessions = ((JSONObject) server.seed("schedule")).getJSONArray("sessions");
		for (int i = 0; i < sessions.length(); i++) {
			int s = sessions.getJSONObject(i).getInt("id");
			if (rated(s)) panels.put(new JSONObject().put("session_id", s).put("rate", of(rates, user).containsKey(s) ? of(rates, user).get(s) : 0));
		}
		return out.put("rate_panels", panels);
	}

	/** Stores the posted answers and rates for the user, after checking them all; answers like the GET. */
	private Object save(Req r) throws Exception {
		if (r.json == null) return Req.error(1, "No answers");
		JSONArray as = r.json.optJSONArray("answers"), rs = r.json.optJSONArray("rate_panels");
		if (as == null) as = new JSONArray();
		if (rs == null) rs = new JSONArray();
		JSONObject c = null;
		for (int i = 0; i < as.length(); i++) {
			int q = as.getJSONObject(i).getInt("question_id");
			if (category(q) == null) return Req.error(1, "No such question: " + q);
			if (kind(category(q), q).equals("closed") && !as.getJSONObject(i).optString("question_answer").matches("[0-5]"))
				return Req.error(1, "A rating is 0 to 5");
			if (c == null) c = category(q);
		}
		for (int i = 0; i < rs.length(); i++) {
			int rate = rs.getJSONObject(i).getInt("question_rate");
			if (!rated(rs.getJSONObject(i).getInt("session_id")) || rate < 0 || rate > 5) return Req.error(1, "Invalid session rate");
		}
		for (int i = 0; i < as.length(); i++)
			of(answers, r.userId).put(as.getJSONObject(i).getInt("question_id"), as.getJSONObject(i).optString("question_answer"));
		for (int i = 0; i < rs.length(); i++)
			of(rates, r.userId).put(rs.getJSONObject(i).getInt("session_id"), rs.getJSONObject(i).getInt("question_rate"));
		dates.put(r.userId, r.json.optString("date"));
		return Req.ok(feedback(c != null ? c : categories().getJSONObject(0), r.userId));
	}
}
