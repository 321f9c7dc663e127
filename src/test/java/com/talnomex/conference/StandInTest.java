package com.talnomex.conference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;

import com.talnomex.conference.activity.MainActivity;
import com.talnomex.marketingmix.R;

import conference.server.Server;

/** Starts the conference server stand-in for each test and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
	protected Server server;

	@Before
	public void startServer() throws Exception {
		server = Server.start(0);
		// receivers refuse other apps' broadcasts, as Android 14 requires of an app that targets it
		System.setProperty("robolectric.validateReceiverExportFlags", "true");
		System.setProperty("conference.server", server.url());
	}

	@After
	public void stopServer() throws Exception {
		// let this test's requests end here, so that no reply reaches the next test
		ThreadPoolExecutor requests = requests();
		for (int i = 0; i < 250 && requests.getActiveCount() > 0; i++) Thread.sleep(20);
		server.stop();
		// on every Android version only the holders of the app's signature permission reach a banner
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			if (w.intentFilter.hasAction("com.talnomex.conference.DISPLAY_MESSAGE")) assertEquals(Util.MESSAGE_PERMISSION, w.broadcastPermission);
	}

	/** The app's pool of web requests. */
	protected static ThreadPoolExecutor requests() throws Exception {
		Field f = WebServiceClient.class.getDeclaredField("EXECUTOR");
		f.setAccessible(true);
		return (ThreadPoolExecutor) f.get(null);
	}

	/** Runs the main looper, letting time pass, until the condition holds (10 s at most). */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.call()) return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** Waits for the activity to start another one of the given class, and sets that one up. */
	protected static <T extends Activity> T follow(Activity from, Class<T> next) throws Exception {
		Intent[] started = new Intent[1];
		waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		if (!started[0].getComponent().getClassName().equals(next.getName())) throw new AssertionError("started " + started[0].getComponent().getClassName());
		return Robolectric.buildActivity(next, started[0]).setup().get();
	}

	/** Waits for the app's warning dialog to show, and returns it. */
	protected static Dialog warning() throws Exception {
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof WarningDialog && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** Taps the entry of that name in the main screen's menu. */
	protected static MainActivity select(MainActivity main, String entry) {
		ListView menu = (ListView) main.getWindow().getDecorView().findViewById(R.id.menu_list);
		for (int i = menu.getHeaderViewsCount(); i < menu.getAdapter().getCount(); i++)
			if (texts(menu.getAdapter().getView(i, null, menu)).startsWith(entry + "\n")) {
				menu.performItemClick(null, i, i);
				return main;
			}
		throw new AssertionError("no menu entry " + entry);
	}

	/** Signs the person in, with a token the stand-in knows, as a sign-in leaves the settings. */
	protected void signIn(int id) {
		server.tokens.put("tok-" + id, id);
		PreferencesUtil.putInt("USER_ID", id);
		PreferencesUtil.putString("USER_TOKEN", "tok-" + id);
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The texts of the visible TextViews under the view, one per line. */
	protected static String texts(View v) {
		StringBuilder b = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) b.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}
}
