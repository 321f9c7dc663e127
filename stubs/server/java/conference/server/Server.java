/*
 * Stand-in for the conference server, the app's own backend, which can't be had here.
 * A small HTTP server on loopback (the JDK's com.sun.net.httpserver). It keeps its state in memory,
 * seeded from the JSON files under /seed/ on the class path, and hands each request to its areas.
 * Start it alone: mvn -q test-compile exec:java -Dexec.mainClass=conference.server.Server [-Dexec.args=8080]
 */
package conference.server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Server {
	public final Map<String, Integer> tokens = new HashMap<String, Integer>(); // USER_TOKEN -> user id
	public final List<Area> areas = new ArrayList<Area>();
	private final Map<String, Object> seeds = new HashMap<String, Object>();
	private HttpServer http;

	public static Server start(int port) throws Exception {
		Server s = new Server();
		s.areas.addAll(List.of(new AuthArea(s), new ScheduleArea(s), new PeopleArea(s), new MessagesArea(s), new NewsArea(s), new FeedbackArea(s),
				new EventInfoArea(s), new CalendarArea(s)));
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.http.createContext("/", s::serve);
		s.http.start();
		return s;
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** The seed file /seed/NAME.json, parsed once (a JSONObject or JSONArray) and then kept, mutable, as state. */
	public synchronized Object seed(String name) throws Exception {
		if (!seeds.containsKey(name)) {
			InputStream in = Server.class.getResourceAsStream("/seed/" + name + ".json");
			seeds.put(name, new JSONTokener(new String(read(in), "UTF-8")).nextValue());
		}
		return seeds.get(name);
	}

	private synchronized void serve(HttpExchange ex) {
		try {
			Req r = new Req();
			r.server = this;
			r.method = ex.getRequestMethod();
			r.path = ex.getRequestURI().getRawPath();
			parse(ex.getRequestURI().getRawQuery(), r.query);
			r.token = ex.getRequestHeaders().getFirst("X-User-Token");
			if (r.token != null && tokens.containsKey(r.token)) r.userId = tokens.get(r.token);
			byte[] body = read(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type == null) type = "";
			if (type.startsWith("application/json") && body.length > 0) r.json = new JSONObject(new String(body, "UTF-8"));
			else if (type.startsWith("multipart/form-data")) multipart(body, type.substring(type.indexOf("boundary=") + 9), r);
			else parse(new String(body, "UTF-8"), r.form);
			Object reply = null;
			for (Area a : areas) {
				reply = a.handle(r);
				if (reply != null) break;
			}
			byte[] out;
			String outType = "application/json; charset=utf-8";
			if (reply == null) {
				out = Req.error(404, "Not found: " + r.path).toString().getBytes("UTF-8");
				ex.getResponseHeaders().set("Content-Type", outType);
				ex.sendResponseHeaders(404, out.length);
			} else {
				if (reply instanceof byte[]) {
					out = (byte[]) reply;
					outType = "application/octet-stream";
				} else {
					String s = reply.toString();
					if (s.startsWith("<?xml")) outType = "application/rss+xml; charset=utf-8";
					else if (s.startsWith("<")) outType = "text/html; charset=utf-8";
					out = s.getBytes("UTF-8");
				}
				ex.getResponseHeaders().set("Content-Type", outType);
				ex.sendResponseHeaders(200, out.length);
			}
			ex.getResponseBody().write(out);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	static void parse(String s, Map<String, String> into) throws Exception {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			if (i < 0) into.put(URLDecoder.decode(pair, "UTF-8"), "");
			else into.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
	}

	static void multipart(byte[] body, String boundary, Req r) throws Exception {
		String all = new String(body, "ISO-8859-1");
		for (String part : all.split("--" + boundary)) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0) continue;
			String headers = part.substring(0, head);
			String content = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			int n = headers.indexOf("name=\"");
			if (n < 0) continue;
			String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
			if (headers.contains("filename=")) r.files.put(name, content.getBytes("ISO-8859-1"));
			else r.form.put(name, new String(content.getBytes("ISO-8859-1"), "UTF-8"));
		}
	}

	static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
		return out.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		Server s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Conference server stand-in on " + s.url());
	}
}
