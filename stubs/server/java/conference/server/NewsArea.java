/*
 * Stand-in for the conference server: the news part of its API (news up to a date, their images),
 * the RSS feed at news.example/feed/ and the social pages. Seed: /seed/news.json.
 */
package conference.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsArea implements Area {
	private static final Pattern IMAGE = Pattern.compile("/news/(?:.*/)?(\\d+)/(\\d+)\\.jpg");
	private final Server server;

	public NewsArea(Server s) {
		server = s;
	}

	private JSONObject seed() throws Exception {
		return (JSONObject) server.seed("news");
	}

	@Override
	public Object handle(Req r) throws Exception {
		if (!r.method.equals("GET")) return null;
		if (r.path.equals("/api/v2/news")) return news(r.param("date"));
		if (r.path.equals("/feed/")) return rss();
		if (r.path.startsWith("/social/")) return seed().getJSONObject("social").optString(r.path.substring(8), null);
		Matcher m = IMAGE.matcher(r.path);
		if (m.matches()) return image(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
		return null;
	}

	/** The news published up to date ("yyyy-MM-dd HH:mm:ss", all when absent), newest first. */
	private Object news(String date) throws Exception {
		JSONArray all = seed().getJSONArray("news");
		JSONArray out = new JSONArray();
		for (int i = all.length() - 1; i >= 0; i--) {
			JSONObject n = all.getJSONObject(i);
			if (date != null && n.getString("date").compareTo(date) > 0) continue;
			boolean img = n.optBoolean("image");
			out.put(new JSONObject().put("id", n.getInt("id")).put("content", n.getString("content")).put("date", n.getString("date"))
					.put("img_url", img ? "http://images.conference.example/news/" + n.getInt("id") + "/640.jpg" : "")
					.put("image_timestamp", img ? (int) (millis(n.getString("date")) / 1000) : 0));
		}
		return Req.ok(out);
	}

	private long millis(String date) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.parse(date).getTime();
	}

	/** An RSS 2.0 document of the seed's feed, newest first. */
	private String rss() throws Exception {
		JSONObject feed = seed().getJSONObject("rss");
		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		rfc822.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>");
		s.append("<title>").append(esc(feed.getString("title"))).append("</title><link>").append(esc(feed.getString("link")))
				.append("</link><description>").append(esc(feed.getString("description"))).append("</description>");
		JSONArray items = feed.getJSONArray("items");
		for (int i = items.length() - 1; i >= 0; i--) {
			JSONObject it = items.getJSONObject(i);
			s.append("\n<item><title>").append(esc(it.getString("title"))).append("</title><link>").append(esc(it.getString("link")))
					.append("</link><description>").append(esc(it.getString("text"))).append("</description><pubDate>")
					.append(rfc822.format(millis(it.getString("date")))).append("</pubDate><guid>").append(esc(it.getString("link"))).append("</guid></item>");
		}
		return s.append("\n</channel></rss>\n").toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The image of a news item that has one, width w (16:9), as PNG bytes. */
	private Object image(int id, int w) throws Exception {
		JSONArray all = seed().getJSONArray("news");
		for (int i = 0; i < all.length(); i++) {
			JSONObject n = all.getJSONObject(i);
			if (n.getInt("id") != id || !n.optBoolean("image")) continue;
			w = Math.max(16, Math.min(w, 1280));
			BufferedImage img = new BufferedImage(w, w * 9 / 16, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(Color.HSBtoRGB(id * 0.23f, 0.5f, 0.8f)));
			g.fillRect(0, 0, w, w * 9 / 16);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		}
		return Req.error(404, "No such image");
	}
}
