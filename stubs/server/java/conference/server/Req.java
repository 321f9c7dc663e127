/*
 * Stand-in for the conference server: one request, as the areas read it.
 */
package conference.server;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Req {
	public String method;            // GET, POST, DELETE
	public String path;              // e.g. /api/v2/schedule (no query)
	public Map<String, String> query = new HashMap<String, String>();
	public Map<String, String> form = new HashMap<String, String>();   // form-encoded or multipart text fields
	public Map<String, byte[]> files = new HashMap<String, byte[]>();  // multipart file parts by field name
	public JSONObject json;          // body when it is JSON, else null
	public String token;             // header X-User-Token, or null
	public int userId = -1;          // the user that token belongs to, or -1
	public Server server;

	/** A form field, or else the JSON body's field, or else the query parameter, or null. */
	public String param(String name) {
		if (form.containsKey(name)) return form.get(name);
		if (json != null && json.has(name)) return json.optString(name);
		return query.get(name);
	}

	public static JSONObject ok(Object data) throws Exception {
		JSONObject o = new JSONObject();
		o.put("status", "ok");
		o.put("data", data == null ? JSONObject.NULL : data);
		return o;
	}

	public static JSONObject error(int code, String message) throws Exception {
		JSONObject o = new JSONObject();
		o.put("status", "error");
		o.put("error", new JSONObject().put("code", code).put("message", message));
		return o;
	}
}
