/*
 * Drives the app from StartActivity through SplashActivity to PinActivity. It then prints the
 * landed screen's texts, writes a PNG of its decor view to target/screenshot.png, and checks that
 * those texts mention "PIN".
 */
package com.talnomex.conference;

import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.talnomex.conference.activity.PinActivity;
import com.talnomex.conference.activity.SplashActivity;
import com.talnomex.conference.activity.StartActivity;

/** The app in its host: from the launcher to the screen it lands on, whose texts it prints, with a screenshot. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunTest extends StandInTest {

	@Test
	public void startsAndLandsOnThePinScreen() throws Exception {
		// setup() runs StartActivity's create, start and resume steps before follow is handed it
		// along with the class it must lead to.
		SplashActivity splash = follow(Robolectric.buildActivity(StartActivity.class).setup().get(), SplashActivity.class);
		PinActivity pin = follow(splash, PinActivity.class);
		View root = pin.getWindow().getDecorView();
		String shown = texts(root);
		System.out.println("Landed on " + pin.getClass().getSimpleName() + ":\n" + shown);
		// The bitmap takes the decor view's laid-out size, and NATIVE graphics mode lets draw put
		// real pixels into it.
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream("target/screenshot.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		// The printed texts double as the failure message, so a miss shows what the screen held.
		assertTrue(shown, shown.contains("PIN"));
	}
}
