// Stands in for the Facebook SDK's com.facebook.Session, a sign-in service that can't be reached here.
// openForRead opens at once (callbacks get OPENED on the main thread) and hands out the token
// "fb-stand-in-token", which the server stand-in's Facebook connect accepts.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {

	public static final String STAND_IN_TOKEN = "fb-stand-in-token";

	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		public Builder(Context context) {
		}

		public Session build() {
			return new Session();
		}
	}

	public static class OpenRequest {
		StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Opens with no login screen, unlike the SDK; OPENED and the token come one main-thread turn
	 * later.
	 */
	public void openForRead(OpenRequest request) {
		addCallback(request.callback);
		state = SessionState.OPENING;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				state = SessionState.OPENED;
				accessToken = STAND_IN_TOKEN;
				for (StatusCallback c : new ArrayList<StatusCallback>(callbacks)) {
					c.call(Session.this, state, null);
				}
			}
		});
	}

	public void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/**
	 * Always false here; the SDK returns true once it has handled its login result.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * Callbacks are not told here, unlike the SDK.
	 */
	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
		accessToken = null;
	}
}
