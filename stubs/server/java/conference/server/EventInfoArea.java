/*
 * Stand-in for the conference server's event info part: a category's event info (about, contacts, places,
 * speakers, sponsors with their people), the places of a places group, the pages (and the HTML each page's
 * address serves), the gallery with each user's likes, and the images of photos, sponsors and contacts.
 */
package conference.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventInfoArea implements Area {
	private final Server server;

	public EventInfoArea(Server s) {
		server = s;
	}

	public Object handle(Req r) throws Exception {
		JSONObject seed = (JSONObject) server.seed("eventinfo");
		String p = r.path;
		if (p.startsWith("/api/v2/eventinfo/") && r.method.equals("GET")) {
			// an unknown category gets the server's 404, which the app takes as a failed load
			JSONObject info = seed.getJSONObject("event_info").optJSONObject(p.substring(p.lastIndexOf('/') + 1));
			return info == null ? null : Req.ok(eventInfo(seed, info));
		}
		if (p.equals("/api/v2/places") && r.method.equals("GET")) {
			JSONArray out = new JSONArray();
			JSONArray places = seed.getJSONArray("places");
			for (int i = 0; i < places.length(); i++)
				if (String.valueOf(places.getJSONObject(i).getInt("group")).equals(r.param("category_id"))) out.put(places.getJSONObject(i));
			return Req.ok(out);
		}
		if (p.equals("/api/v2/pages") && r.method.equals("GET")) {
			JSONArray out = new JSONArray();
			JSONArray pages = seed.getJSONArray("pages");
			for (int i = 0; i < pages.length(); i++) {
				JSONObject page = pages.getJSONObject(i);
				out.put(new JSONObject().put("id", page.getInt("id")).put("name", page.getString("name"))
						.put("body", page.getString("html").isEmpty() ? "" : server.url() + "/pages/" + page.getInt("id") + ".html"));
			}
			return Req.ok(out);
		}
		if (p.matches("/pages/\\d+\\.html")) {
			JSONObject page = byId(seed.getJSONArray("pages"), Integer.parseInt(p.replaceAll("\\D", "")));
			return page == null ? null : page.getString("html");
		}
		if (p.equals("/api/v2/gallery") && r.method.equals("GET")) {
			JSONArray out = new JSONArray();
			JSONArray gallery = seed.getJSONArray("gallery");
			for (int i = 0; i < gallery.length(); i++) out.put(photo(gallery.getJSONObject(i), r.userId));
			return Req.ok(out);
		}
		if (p.matches("/api/v2/gallery/like/\\d+") && r.method.equals("POST")) {
			JSONObject item = byId(seed.getJSONArray("gallery"), Integer.parseInt(p.substring(p.lastIndexOf('/') + 1)));
			if (item == null) return Req.error(404, "No such photo");
			if (r.userId < 0) return Req.error(401, "Sign in to like photos");
			JSONArray likes = item.getJSONArray("likes");
			int at = indexOf(likes, r.userId);
			if (at >= 0) likes.remove(at);
			else likes.put(r.userId);
			JSONObject photo = photo(item, r.userId);
			return Req.ok(new JSONObject().put("liked", photo.getBoolean("voted")).put("votes", photo.getInt("votes")));
		}
		if (p.matches("/gallery/\\d+\\.png") || p.matches("/(sponsor|contact)/[^/]+/\\d+/[^/]+\\.jpg")) return image(p);
		return null;
	}

	private JSONObject eventInfo(JSONObject seed, JSONObject info) throws Exception {
		JSONObject out = new JSONObject().put("title", info.getString("title")).put("details", info.getString("details"))
				.put("contacts", info.getJSONArray("contacts"));
		JSONArray places = new JSONArray();
		for (int i = 0; i < info.getJSONArray("places").length(); i++) places.put(byId(seed.getJSONArray("places"), info.getJSONArray("places").getInt(i)));
		out.put("places", places);
		out.put("speakers", people(info.getJSONArray("speakers")));
		for (String kind : new String[] { "lead_sponsors", "exhibitors", "shopping_c", "shopping_n" }) {
			JSONArray groups = new JSONArray();
			for (int i = 0; i < info.getJSONArray(kind).length(); i++) {
				JSONObject g = info.getJSONArray(kind).getJSONObject(i);
				JSONArray sponsors = new JSONArray();
				for (int j = 0; j < g.getJSONArray("sponsors").length(); j++) {
					JSONObject s = new JSONObject(byId(seed.getJSONArray("sponsors"), g.getJSONArray("sponsors").getInt(j)).toString());
					s.put("people", people(s.getJSONArray("people")));
					sponsors.put(s);
				}
				groups.put(new JSONObject().put("group_param", g.getInt("group_param")).put("group_name", g.getString("group_name")).put("sponsors", sponsors));
			}
			out.put(kind, groups);
		}
		return out;
	}

	/** The people with these ids, from people.json, as others may see them. */
	private JSONArray people(JSONArray ids) throws Exception {
		JSONArray all = ((JSONObject) server.seed("people")).getJSONArray("people");
		JSONArray out = new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			JSONObject p = byId(all, ids.getInt(i));
			if (p == null) continue;
			p = new JSONObject(p.toString());
			p.remove("password");
			if (!p.optBoolean("is_email_public")) p.put("email", "");
			if (!p.optBoolean("is_phone_public")) p.put("phone", "");
			out.put(p);
		}
		return out;
	}

	private static JSONObject photo(JSONObject item, int userId) throws Exception {
		JSONArray likes = item.getJSONArray("likes");
		return new JSONObject().put("id", item.getInt("id")).put("image", "gallery/" + item.getInt("id") + ".png")
				.put("votes", likes.length()).put("voted", indexOf(likes, userId) >= 0);
	}

	private static JSONObject byId(JSONArray arr, int id) throws Exception {
		for (int i = 0; i < arr.length(); i++)
			if (arr.getJSONObject(i).getInt("id") == id) return arr.getJSONObject(i);
		return null;
	}

	private static int indexOf(JSONArray arr, int value) throws Exception {
		for (int i = 0; i < arr.length(); i++)
			if (arr.getInt(i) == value) return i;
		return -1;
	}

	/** A small PNG whose colour follows the address. */
	private static byte[] image(String path) throws Exception {
		BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.5f, 0.9f));
		g.fillRect(0, 0, 160, 120);
		g.setColor(Color.WHITE);
		g.fillOval(50, 30, 60, 60);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
