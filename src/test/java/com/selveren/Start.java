package com.selveren;

import android.app.Activity;

import com.selveren.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): launches Splash with the host's part and the API stand-in, prints the screen that
 * shows; given -Duser and -Dpassword it also logs in and prints the main screen. Not a test of the suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@After
	public void tearDown() {
		Host.stop();
	}

	@Test
	public void start() throws Exception {
		Host.start();
		Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
		System.out.println("== Splash\n" + Host.texts(splash.getWindow().getDecorView()));
		Activity login = Host.next(splash);
		System.out.println("== " + login.getClass().getSimpleName() + "\n" + Host.texts(login.getWindow().getDecorView()));
		String user = System.getProperty("user");
		if (user == null) return;
		Activity main = Host.logIn(login, user, System.getProperty("password", ""));
		System.out.println("== " + main.getClass().getSimpleName() + "\n" + Host.texts(main.getWindow().getDecorView()));
	}
}
