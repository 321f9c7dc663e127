/*
 * Stand-in for the conference server: the start and account part of its API (event config, PIN,
 * sign-in/up with e-mail, Facebook and LinkedIn, passwords, own profile and avatars), plus the
 * LinkedIn OAuth 1.0a steps. Seeds: /seed/config.json, /seed/people.json.
 */
package conference.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthArea implements Area {
	private final Server server;
	private final Map<Integer, byte[]> avatars = new HashMap<Integer, byte[]>(); // uploaded pictures by user
	private final Set<String> linkedInTokens = new HashSet<String>(); // access tokens handed out
	private int issued;

	public AuthArea(Server s) {
		server = s;
	}

	private JSONObject config() throws Exception {
		return (JSONObject) server.seed("config");
	}

	private JSONObject people() throws Exception {
		return (JSONObject) server.seed("people");
	}

	private JSONObject byEmail(String email) throws Exception {
		JSONArray all = people().getJSONArray("people");
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).optString("email").equalsIgnoreCase(email)) return all.getJSONObject(i);
		return null;
	}

	/** A person as the app gets it: no password, and e-mail/phone only when public or when it is the user's own. */
	private JSONObject out(JSONObject p, boolean own) throws Exception {
		JSONObject o = new JSONObject(p.toString());
		o.put("password_set", o.optString("password").length() > 0);
		o.remove("password");
		if (!own && !o.optBoolean("is_email_public")) o.put("email", "");
		if (!own && !o.optBoolean("is_phone_public")) o.put("phone", "");
		return o;
	}

	private JSONObject signIn(JSONObject p) throws Exception {
		String token = "tok-" + p.getInt("id") + "-" + (++issued);
		server.tokens.put(token, p.getInt("id"));
		return Req.ok(new JSONObject().put("id", p.getInt("id")).put("token", token));
	}

	private JSONObject newPerson(String first, String last, String email, String password) throws Exception {
		JSONArray all = people().getJSONArray("people");
		int id = 0;
		for (int i = 0; i < all.length(); i++) id = Math.max(id, all.getJSONObject(i).getInt("id"));
		JSONObject p = new JSONObject().put("id", id + 1).put("first_name", first).put("last_name", last).put("email", email).put("password", password)
				.put("person_type", "attendee").put("tags", new JSONArray()).put("is_privatemsg_public", true);
		all.put(p);
		return p;
	}

	/** Signs in the seed's facebook/linkedin identity: its account by e-mail, else a new one. */
	private JSONObject social(String name) throws Exception {
		JSONObject who = people().getJSONObject(name);
		JSONObject p = byEmail(who.getString("email"));
		return signIn(p != null ? p : newPerson(who.getString("first_name"), who.getString("last_name"), who.getString("email"), ""));
	}

	@Override
	public Object handle(Req r) throws Exception {
		String p = r.path;
		if (p.equals("/api/v2/config")) {
			JSONArray events = config().getJSONArray("events"), out = new JSONArray();
			JSONArray ids = r.param("client_id") != null ? config().getJSONObject("clients").optJSONArray(r.param("client_id")) : null;
			for (int i = 0; i < events.length(); i++) {
				JSONObject e = events.getJSONObject(i);
				if (ids != null ? ("," + ids.join(",") + ",").contains("," + e.getInt("id") + ",") : e.getString("token").equals(r.param("token"))) out.put(e);
			}
			return Req.ok(new JSONObject().put("events", out));
		}
		if (p.equals("/api/all/auth/signin")) {
			JSONObject u = byEmail(String.valueOf(r.param("email")));
			if (u == null || u.optString("password").isEmpty() || !u.getString("password").equals(r.param("password")))
				return Req.error(1, "Incorrect e-mail or password");
			return Req.ok(new JSONObject().put("events", config().getJSONArray("events")));
		}
		if (p.equals("/api/v2/usepin"))
			return Req.ok(new JSONObject().put("use_pin", config().getJSONArray("events").getJSONObject(0).getBoolean("use_pin")));
		if (p.equals("/api/v2/pin")) {
			String pin = String.valueOf(r.param("pin"));
			return Req.ok(new JSONObject().put("result", pin.equals(people().getString("pin")) ? 0 : pin.equals(people().getString("signin_pin")) ? 1 : -1));
		}
		if (p.equals("/api/v2/auth/signin")) {
			JSONObject u = byEmail(String.valueOf(r.param("email")));
			if (u == null || u.optString("password").isEmpty() || !u.getString("password").equals(r.param("password")))
				return Req.error(1, "Incorrect e-mail or password");
			return signIn(u);
		}
		if (p.equals("/api/v2/auth/signup")) {
			if (byEmail(String.valueOf(r.param("email"))) != null) return Req.error(2, "This e-mail is already registered");
			if (String.valueOf(r.param("pin")).equals(people().getString("signin_pin"))) return Req.error(4, "This PIN does not allow new accounts");
			return signIn(newPerson(r.param("first_name"), r.param("last_name"), r.param("email"), r.param("password")));
		}
		if (p.equals("/api/v2/auth/remind")) {
			JSONObject u = byEmail(String.valueOf(r.param("email")));
			if (u == null) return Req.error(5, "Unknown e-mail");
			u.put("reminders", u.optInt("reminders") + 1);
			return Req.ok(null);
		}
		if (p.equals("/api/v2/auth/facebook")) {
			if (r.param("token") == null || r.param("token").isEmpty()) return Req.error(6, "Facebook sign-in failed");
			return social("facebook");
		}
		if (p.equals("/api/v2/auth/linkedin")) {
			if (!linkedInTokens.contains(r.param("oauth_token"))) return Req.error(6, "LinkedIn sign-in failed");
			return social("linkedin");
		}
		// LinkedIn OAuth 1.0a steps (the paths of LinkedInApiWithScope, on any host)
		if (p.equals("/uas/oauth/requestToken"))
			return "oauth_token=req-" + (++issued) + "&oauth_token_secret=req-secret&oauth_callback_confirmed=true";
		// Redirects at once with a fresh verifier; LinkedIn's page first asks the user to sign in
		// and allow access.
		if (p.equals("/uas/oauth/authenticate")) {
			String to = "oauth://linkedin?oauth_token=" + r.param("oauth_token") + "&amp;oauth_verifier=ver-" + (++issued);
			return "<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + to + "\"></head><body><a href=\"" + to + "\">Allow</a></body></html>";
		}
		// Any request token and verifier get an access token here; LinkedIn checks them against
		// what it issued.
		if (p.equals("/uas/oauth/accessToken")) {
			String token = "li-access-" + (++issued);
			linkedInTokens.add(token);
			return "oauth_token=" + token + "&oauth_token_secret=li-secret";
		}
		if (p.startsWith("/people/")) return avatar(p.split("/"));
		if (!p.startsWith("/api/v2/auth/") && !p.startsWith("/api/v2/profile")) return null;
		if (p.startsWith("/api/v2/profile/") && !p.equals("/api/v2/profile/avatar")) {
			JSONObject o = PeopleArea.find(server, Integer.parseInt(p.substring("/api/v2/profile/".length())));
			return o == null ? Req.error(7, "No such person") : Req.ok(out(o, false));
		}
		JSONObject me = PeopleArea.find(server, r.userId);
		if (me == null) return Req.error(3, "Not signed in");
		if (p.equals("/api/v2/auth/setpassword")) {
			me.put("password", r.param("password"));
			return Req.ok(null);
		}
		if (p.equals("/api/v2/auth/changepassword")) {
			if (!me.optString("password").equals(r.param("old_password"))) return Req.error(8, "Wrong password");
			me.put("password", r.param("new_password"));
			return Req.ok(null);
		}
		if (p.equals("/api/v2/profile/avatar") && r.method.equals("DELETE")) {
			avatars.remove(r.userId);
			me.put("is_avatar_set", 0).put("image_timestamp", System.currentTimeMillis() / 1000);
			return Req.ok(null);
		}
		if (p.equals("/api/v2/profile") && r.method.equals("POST")) {
			for (String k : new String[] { "first_name", "last_name", "position", "company_name", "phone", "description", "email" })
				if (r.param(k) != null) me.put(k, r.param(k));
			if (r.param("person_age") != null) me.put("person_age", r.param("person_age").matches("\\d+") ? Integer.parseInt(r.param("person_age")) : 0);
			for (String k : new String[] { "is_phone_public", "is_email_public", "is_privatemsg_public" })
				if (r.param(k) != null) me.put(k, r.param(k).equals("1"));
			if (r.param("tags") != null) me.put("tags", r.param("tags").isEmpty() ? new JSONArray() : new JSONArray(r.param("tags").split("!SPRTR!")));
			if (r.files.containsKey("avatar")) {
				avatars.put(r.userId, r.files.get("avatar"));
				me.put("is_avatar_set", 1).put("image_timestamp", System.currentTimeMillis() / 1000);
			}
		}
		return p.equals("/api/v2/profile") ? Req.ok(out(me, true)) : null;
	}

	/** /people/<clientId>/<userId>/<W>x<H>.jpg: the uploaded picture, else a plain square in the person's colour. */
	private Object avatar(String[] parts) throws Exception {
		if (parts.length < 5 || !parts[3].matches("\\d+")) return null;
		int id = Integer.parseInt(parts[3]);
		if (avatars.containsKey(id)) return avatars.get(id);
		String[] size = parts[4].replace(".jpg", "").split("x");
		int w = Math.max(1, Math.min(512, Integer.parseInt(size[0]))), h = Math.max(1, Math.min(512, Integer.parseInt(size[1])));
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((id * 0.37f) % 1f, 0.5f, 0.8f));
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
