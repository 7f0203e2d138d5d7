package com.selveren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.selveren.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Splash, the version check: the app (1.0.0) against the served minimum and latest versions. */
@RunWith(RobolectricTestRunner.class)
public class SplashVersionTest {

	@After
	public void tearDown() {
		Host.stop();
	}

	@Test
	public void belowMinimumAsksForTheMandatoryUpdate() throws Exception {
		Host.start().props().setProperty("minimum_version", "1.0.1");
		// With latest below the app's 1.0.0, the pre-release notice would also apply, so this
		// checks that the mandatory update dialog wins.
		Host.server.props().setProperty("latest_version", "0.9.0");
		Splash splash = SplashTest.splash();
		assertEquals("Mandatory update is available. Do you want to update?", SplashTest.alert());
		SplashTest.ok();
		assertEquals("market://details?id=com.selveren", shadowOf(splash).getNextStartedActivity().getDataString());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void aboveLatestIsBetaThenLogin() throws Exception {
		Host.start().props().setProperty("latest_version", "0.99.99");
		Splash splash = SplashTest.splash();
		assertEquals("This version of the app is not intended for distribution. Please report bugs or other problems.",
				SplashTest.alert());
		// Peeking leaves any intent queued. Nothing is started until the notice is dismissed.
		assertNull(shadowOf(splash).peekNextStartedActivity());
		SplashTest.ok();
		assertTrue(Host.next(splash) instanceof Login);
	}
}
