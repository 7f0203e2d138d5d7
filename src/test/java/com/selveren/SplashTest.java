package com.selveren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dralario.util.APIBean;
import com.selveren.host.Host;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Splash provisions against the server and opens Login; its error dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	@After
	public void tearDown() {
		Host.stop();
		// A failed start leaves the chain marked active; the app's exit kills the process, which resets it.
		ReflectionHelpers.setStaticField(Splash.class, "bProvisioningActive", false);
	}

	static Splash splash() {
		return Robolectric.buildActivity(Splash.class).setup().get();
	}

	/** Waits for the dialog Splash shows and gives its message. */
	static String alert() {
		// The dialog appears only after Splash's request threads answer, so the main looper is run
		// until one exists.
		Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Presses the dialog's positive button and runs its handler. */
	static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void authUrls(String urls) {
		// The value holds several URLs, each followed by "~~~~", which Splash tries in order. The
		// tests below build it that way.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("auth_key_url", urls).commit();
	}

	static String closedUrl() throws Exception {
		// Port 0 lets the system choose a free port, and closing the socket at once leaves a local
		// address that refuses connections. This gives a dead URL without any outside network.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		socket.close();
		return "http://127.0.0.1:" + socket.getLocalPort() + "/auth";
	}

	@Test
	public void provisionsAndOpensLogin() throws Exception {
		// The server hands out a 30000 ms connect timeout, which Splash must store as the int
		// preference httpConnectTimeout checked at the end.
		Host.start().props().setProperty("http_connect_timeout", "30000");
		assertTrue(Host.next(splash()) instanceof Login);
		String base = Host.server.getBaseUrl();
		APIBean bean = APIBean.getInstance();
		assertEquals(base + "/balance", bean.getBalanceUrls().get(0));
		assertEquals(base + "/register_user", bean.getRegisterUserUrls().get(0));
		assertEquals("sip.selveren.test", bean.getSipServer().get(0));
		assertEquals("3f1c9a7e5b2d4c6a8e0f1a2b3c4d5e6f", bean.getENCRYPTION_KEY());
		assertEquals(Host.server.props().getProperty("about"), BrandMain.about_content);
		assertEquals(Host.server.props().getProperty("faq"), BrandMain.faq_content);
		assertEquals(30000, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getInt("httpConnectTimeout", 0));
		assertEquals(base + "/auth", BrandMain.arAuthList.get(0));
	}

	@Test
	public void deadFirstAuthUrlFallsBackToTheNext() throws Exception {
		Host.start();
		// The first URL refuses connections and the second is the live server; reaching Login
		// proves Splash moved on to the next URL.
		authUrls(closedUrl() + "~~~~" + Host.server.getBaseUrl() + "/auth~~~~");
		assertTrue(Host.next(splash()) instanceof Login);
	}

	@Test
	public void serverDownGivesFailureAfterRetries() throws Exception {
		Host.start();
		// Both auth URLs refuse, so every attempt fails, and after its retries Splash shows the
		// configuration error with code 4444.
		authUrls(closedUrl() + "~~~~" + closedUrl() + "~~~~");
		splash();
		assertEquals("Error loading configuration (4444)\nPlease restart the application", alert());
	}

	@Test
	public void refusedProvisioningGivesTheFailureDialog() throws Exception {
		Host.start();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("provision_key_url", Host.server.getBaseUrl() + "/balance~~~~").commit();
		splash();
		assertEquals("Error loading configuration (4444)\nPlease restart the application", alert());
	}

	@Test
	public void emptyKeyGives4005() throws Exception {
		// An empty encryption_key from the server gives error 4005. Pressing OK then finishes
		// Splash without opening Login.
		Host.start().props().setProperty("encryption_key", "");
		Splash splash = splash();
		assertEquals("Error loading key.Error<4005>.", alert());
		ok();
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void noNetworkGivesItsDialog() throws Exception {
		Host.start();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Host.start marks the mobile network connected, so disconnecting it makes Splash show the
		// no-network dialog.
		shadowOf(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
		assertEquals("No network connection. Please check your network settings.", alert());
		ok();
		assertEquals(android.provider.Settings.ACTION_WIRELESS_SETTINGS,
				shadowOf(splash.get()).getNextStartedActivity().getAction());
		// Back from the settings with the network on, provisioning starts again.
		shadowOf(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)).setConnectionStatus(NetworkInfo.State.CONNECTED);
		// Splash checks the network again on resume, so the pause and resume pair stands in for
		// coming back from the settings screen.
		splash.pause().resume();
		assertTrue(Host.next(splash.get()) instanceof Login);
	}
}
