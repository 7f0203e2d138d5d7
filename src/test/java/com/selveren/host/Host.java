package com.selveren.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selveren.BrandMain;
import com.selveren.R;
import com.selveren.Splash;
import com.selveren.stub.ApiServer;
import com.selveren.stub.ContactsProvider;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a run, shared by the tests and the start: what Android would give the app.
 */
public final class Host {

	/**
	 * Set by start and cleared by stop. Tests read it between start and the Splash launch to
	 * change what the server answers.
	 */
	public static ApiServer server;

	private Host() {
	}

	/** Starts the API stand-in, points the app's URL preferences at it, names the network types, adds contacts. */
	public static ApiServer start() throws Exception {
		// The service shadow keeps its maps in static fields, so services from an earlier run must
		// be cleared first.
		HostShadows.ServiceHost.reset();
		server = new ApiServer();
		server.start();
		Context app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so a Splash built right after reads the new URLs.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("auth_key_url", server.getAuthKeyUrl())
				.putString("provision_key_url", server.getProvisionKeyUrl()).commit();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		network(cm, ConnectivityManager.TYPE_MOBILE, "MOBILE", true);
		network(cm, ConnectivityManager.TYPE_WIFI, "WIFI", false);
		contacts();
		return server;
	}

	/** Registers the contacts stand-in for com.android.contacts, as the phone's own provider would answer. */
	public static ContactsProvider contacts() {
		return Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
	}

	public static void stop() {
		if (server != null) server.stop();
		server = null;
	}

	private static void network(ConnectivityManager cm, int type, String name, boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected ? NetworkInfo.State.CONNECTED
				: NetworkInfo.State.DISCONNECTED);
		// newInstance takes no type name, so the name is written into the field directly; "MOBILE"
		// and "WIFI" are the Android type names.
		ReflectionHelpers.setField(info, "mTypeName", name);
		shadowOf(cm).setNetworkInfo(type, info);
	}

	/** Runs the main looper, while the app's request threads answer, until the test holds (at most 20 s). */
	public static void until(BooleanSupplier test) {
		// The deadline is wall-clock time because the app's request threads run in real time, not
		// on the looper's paused clock.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// idleFor moves the looper clock 50 ms ahead, so delayed posts also run. The 20 ms
			// sleep gives background threads real time to answer.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (test.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until the activity starts another one and launches that one, as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
		// Peeking leaves the intent queued so the next line can take it.
		until(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The class comes from the intent's explicit component; an intent without a component
		// fails here.
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Starts the host, runs Splash to Login and logs the user in: the main screen that Login opens. */
	public static BrandMain login(String user, String pin) throws Exception {
		start();
		return logIn(openLogin(), user, pin);
	}

	/** Launches Splash and runs it to the Login screen it opens. */
	public static Activity openLogin() throws ClassNotFoundException {
		return next(Robolectric.buildActivity(Splash.class).setup().get());
	}

	/** Types the login into the Login screen and presses Login: the main screen, its balance shown. */
	public static BrandMain logIn(Activity login, String user, String pin) throws ClassNotFoundException {
		((EditText) login.findViewById(R.id.edtUser)).setText(user);
		((EditText) login.findViewById(R.id.edtPwd)).setText(pin);
		login.findViewById(R.id.btnOk).performClick();
		BrandMain main = next(login);
		// The balance is filled in by a request after the screen appears, so empty text means the
		// main screen is not ready yet.
		until(() -> ((TextView) main.findViewById(R.id.txtBalance)).getText().length() > 0);
		settle();
		return main;
	}

	/** Idles until no thread of Login's runs: after a first login it stops and restarts the SIP service. */
	public static void settle() {
		// Scans every live thread's stack for a frame of a Login inner or anonymous class. While
		// one is running, its service restart could still change what a test checks.
		until(() -> Thread.getAllStackTraces().values().stream().noneMatch(s -> Arrays.stream(s)
				.anyMatch(f -> f.getClassName().startsWith("com.selveren.Login$"))));
	}

	/** The newest dialog, or null. */
	public static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The visible texts under the view, one a line. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// Views that are gone or invisible are skipped with all their children, so only what a
		// user would see is collected.
		if (view == null || view.getVisibility() != View.VISIBLE) return;
		// Buttons and edit texts are TextViews too, so their labels and typed values are included.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
		}
	}
}
