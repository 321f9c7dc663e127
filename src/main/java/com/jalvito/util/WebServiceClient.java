package com.jalvito.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import android.os.Handler;
import android.os.Looper;

/**
 * Talks to the conference server. Each request runs on a background thread and its callback runs
 * on the main thread. The user's token and the event go with every request as headers.
 */
public class WebServiceClient {

	public interface IWebserviceCallback {
		void onResponseReceived(byte[] response);

		void onError(Exception exception);
	}

	public static class WebServiceException extends Exception {
		/** True when the server could not be reached, false when its reply was wrong. */
		public final boolean connection;

		public WebServiceException(String message, boolean connection) {
			super(message);
			this.connection = connection;
		}
	}

	/** The app's own hosts, and the LinkedIn OAuth host: these go to the server named by the system property conference.server. */
	private static final List<String> HOSTS = Arrays.asList("conference-api.example",
			"images.conference.example", "news.example", "i3.images.example", "api.linkedin.com");
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	/**
	 * The address to open for url: with conference.server set (e.g. http://127.0.0.1:8080), an
	 * address on one of the app's own hosts keeps its path and query and goes to that server.
	 */
	public static String serverUrl(String url) {
		String server = System.getProperty("conference.server");
		int start = url.indexOf("://") + 3;
		int end = url.indexOf('/', start);
		if (end < 0) {
			end = url.length();
		}
		if (server == null || server.length() == 0 || !HOSTS.contains(url.substring(start, end))) {
			return url;
		}
		return server + url.substring(end);
	}

	public static void doGet(String url, IWebserviceCallback callback) {
		send("GET", url, null, null, true, callback);
	}

	public static void doDelete(String url, IWebserviceCallback callback) {
		send("DELETE", url, null, null, true, callback);
	}

	/** Posts the params form-encoded. */
	public static void doPost(String url, Map<String, String> params, IWebserviceCallback callback) {
		doPost(url, params, callback, true);
	}

	/** signed: whether the user's token goes with the request. */
	public static void doPost(String url, Map<String, String> params, IWebserviceCallback callback, boolean signed) {
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> p : params.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
			}
			send("POST", url, "application/x-www-form-urlencoded; charset=UTF-8", body.toString().getBytes("UTF-8"), signed, callback);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/** Posts the object as a JSON body. */
	public static void doPost(String url, JSONObject data, IWebserviceCallback callback) {
		try {
			send("POST", url, "application/json; charset=UTF-8", data.toString().getBytes("UTF-8"), true, callback);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/** Posts the params and the file (field "avatar") as multipart/form-data. */
	public static void doPost(String url, Map<String, String> params, String filePath, IWebserviceCallback callback) {
		try {
			String boundary = "----conference" + System.currentTimeMillis();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (Map.Entry<String, String> p : params.entrySet()) {
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.getKey() + "\"\r\n\r\n"
						+ (p.getValue() == null ? "" : p.getValue()) + "\r\n").getBytes("UTF-8"));
			}
			File file = new File(filePath);
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"avatar\"; filename=\"" + file.getName()
					+ "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
			body.write(read(new FileInputStream(file)));
			body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			send("POST", url, "multipart/form-data; boundary=" + boundary, body.toByteArray(), true, callback);
		} catch (Exception e) {
			deliver(callback, null, e);
		}
	}

	public static String convertResponseToString(byte[] response) throws UnsupportedEncodingException {
		return new String(response, "UTF-8");
	}

	private static void send(final String method, final String url, final String type, final byte[] body,
			boolean signed, final IWebserviceCallback callback) {
		final String token = signed ? PreferencesUtil.getString("USER_TOKEN") : "";
		final int eventId = Customization.EVENT_ID;
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection c = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
					c.setRequestMethod(method);
					c.setConnectTimeout(15000);
					c.setReadTimeout(30000);
					if (token.length() > 0) {
						c.setRequestProperty("X-User-Token", token);
					}
					c.setRequestProperty("X-Event-Id", String.valueOf(eventId));
					if (body != null) {
						c.setDoOutput(true);
						c.setRequestProperty("Content-Type", type);
						c.getOutputStream().write(body);
					}
					if (c.getResponseCode() >= 400) {
						throw new WebServiceException("HTTP " + c.getResponseCode() + " for " + url, false);
					}
					deliver(callback, read(c.getInputStream()), null);
				} catch (Exception e) {
					deliver(callback, null, e);
				}
			}
		});
	}

	private static void deliver(final IWebserviceCallback callback, final byte[] response, final Exception error) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (error == null) {
					callback.onResponseReceived(response);
				} else {
					callback.onError(error);
				}
			}
		});
	}

	public static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
