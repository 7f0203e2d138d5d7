package com.selveren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dralario.http.HttpRequest;
import com.selveren.host.Host;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Splash: a provision request answered with a nonce challenge renews the session and is sent again. */
@RunWith(RobolectricTestRunner.class)
public class SplashChallengeTest {

	@After
	public void tearDown() {
		Host.stop();
	}

	@Test
	public void challengeRenewsTheSessionAndProvisionsAgain() throws Exception {
		Host.start();
		ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).create();
		// The server forgets its sessions just before the first provision request reaches it.
		int[] provisions = { 0 };
		Thread[] worker = { null };
		HttpRequestInterceptor drop = (request, context) -> {
			// provisions[0]++ == 0 holds only for the first provision request, so sessions drop
			// once. The retry after the session is renewed brings the count to 2.
			if (request.getRequestLine().getUri().contains("/provision?") && provisions[0]++ == 0) {
				worker[0] = Thread.currentThread();
				Host.server.dropSessions();
			}
		};
		DefaultHttpClient client = HttpRequest.getNewHttpClient();
		client.addRequestInterceptor(drop);
		try {
			Splash splash = controller.start().resume().visible().get();
			assertTrue(Host.next(splash) instanceof Login);
			// Waits up to 20 s for the request thread to end. Any late work, such as a third
			// request or a second activity start, then shows in the checks below.
			worker[0].join(20000);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(2, provisions[0]);
			// Login was already taken by Host.next, so any intent still queued would mean the
			// retry started an activity a second time.
			assertNull(shadowOf(splash).getNextStartedActivity());
		} finally {
			// Removes interceptors of this lambda's class so later tests using the same client are
			// unaffected.
			client.removeRequestInterceptorByClass(drop.getClass());
		}
	}
}
