/*
 * Stand-in for the conference server, the app's own backend, which can't be had here.
 * One part of its API: answers the requests whose path it knows, from the server's state.
 */
package conference.server;

public interface Area {
	/** The reply (a JSONObject from Req.ok/Req.error, a JSONArray, a String or a byte[]), or null when the path isn't this area's. */
	Object handle(Req r) throws Exception;
}
