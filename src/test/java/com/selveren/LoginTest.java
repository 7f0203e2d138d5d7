/*
 * Covers the Login screen and the main screen it leads to, driven through Host, which starts the
 * app, opens screens, follows them to the next activity and runs pending work. Helpers read the
 * latest alert's message, type into fields and read stored preferences. Balances are read off the
 * main screen: 10.00 for alice, 2.50 for bob and 0.00 for a new sign-up. tearDown settles before
 * stopping Host.
 */
package com.selveren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.csipsimple.api.SipCallSession;
import com.csipsimple.api.SipProfile;
import com.csipsimple.service.SipService;
import com.dralario.http.HttpRequest;
import com.selveren.host.Host;
import com.selveren.host.HostShadows;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Login, sign up, the balance on the main screen, logout and exit. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@After
	public void tearDown() {
		// Settling first lets work a test left posted finish while Host still runs.
		Host.settle();
		Host.stop();
	}

	/**
	 * Starts the app and opens Login without entering anything, for tests that fill in the form
	 * themselves.
	 */
	private static Activity login() throws Exception {
		Host.start();
		return Host.openLogin();
	}

	private static void type(Object view, String text) {
		((EditText) view).setText(text);
	}

	private static String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null before any alert has shown, so until-loops polling it can run before the dialog
		// appears.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	private static String pref(String key) {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
	}

	@Test
	public void loginOpensTheMainScreenWithTheBalance() throws Exception {
		BrandMain main = Host.login("alice", "1234");
		assertEquals("10.00", ((TextView) main.findViewById(R.id.txtBalance)).getText().toString());
		// The main screen's intent carries the id of the SIP account Login registered; its row
		// gives the account id and the TLS proxy.
		long id = main.getIntent().getLongExtra(Login.REGISTERED_ACCOUNT_ID, -1);
		Cursor c = main.getContentResolver().query(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, id),
				new String[] { "acc_id", "proxy" }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("<sip:alice@sip.selveren.test>", c.getString(0));
		assertEquals("sip:tls.selveren.test:5061;transport=tls;hide", c.getString(1));
		c.close();
	}

	@Test
	public void emptyUserThenEmptyPasswordGiveToasts() throws Exception {
		Activity login = login();
		// With both fields empty the user name is checked first; once it is filled, the password.
		login.findViewById(R.id.btnOk).performClick();
		assertEquals("Please enter user name.", ShadowToast.getTextOfLatestToast());
		type(login.findViewById(R.id.edtUser), "alice");
		login.findViewById(R.id.btnOk).performClick();
		assertEquals("Please enter password.", ShadowToast.getTextOfLatestToast());
	}

	/** The SIP server refuses every registration: each status 200 the service writes becomes 401. */
	@Test
	public void refusedRegistrationShowsError4003() throws Exception {
		Activity login = login();
		ContentResolver cr = login.getContentResolver();
		cr.registerContentObserver(SipProfile.ACCOUNT_STATUS_ID_URI_BASE, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean self, android.net.Uri uri) {
				Cursor c = cr.query(uri, new String[] { "status_code" }, null, null, null);
				boolean registered = c.moveToFirst() && c.getInt(0) == 200;
				c.close();
				// Any other status is left untouched, so the observer's own update to 401 does not
				// set off a further rewrite.
				if (!registered) return;
				ContentValues v = new ContentValues();
				v.put("status_code", 401);
				v.put("status_text", "Unauthorized");
				cr.update(uri, v, null, null);
			}
		});
		type(login.findViewById(R.id.edtUser), "alice");
		type(login.findViewById(R.id.edtPwd), "9999");
		login.findViewById(R.id.btnOk).performClick();
		TextView label = (TextView) login.findViewById(R.id.txtLabel);
		// Code 4003 on the label marks the failure, and no activity was started, so the main
		// screen never opened.
		Host.until(() -> label.getText().toString().contains("(4003)"));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void savedLoginLogsInAtTheNextStart() throws Exception {
		Activity login = login();
		type(login.findViewById(R.id.edtUser), "bob");
		type(login.findViewById(R.id.edtPwd), "5678");
		// Ticking saveLogin before OK stores the credentials the next start uses.
		login.findViewById(R.id.saveLogin).performClick();
		login.findViewById(R.id.btnOk).performClick();
		// Follows login to the main screen, then stops the app so the next start is a fresh one.
		Host.next(login);
		Host.settle();
		Host.stop();
		BrandMain main = Host.next(login()); // no click: Login logs in by itself
		// bob's balance of 2.50 confirms the stored bob login was the one used.
		Host.until(() -> ((TextView) main.findViewById(R.id.txtBalance)).getText().toString().equals("2.50"));
	}

	@Test
	public void signUpChecksTheFormThenCreatesTheAccountAndLogsIn() throws Exception {
		Activity login = login();
		login.findViewById(R.id.btnLaunchSignup).performClick();
		// Idling the main looper lets the sign-up dialog show before it is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog signup = ShadowDialog.getLatestDialog();
		type(signup.findViewById(R.id.txtNewUsername), "carol");
		type(signup.findViewById(R.id.txtNewPassword), "4321");
		// The confirmation swaps two digits, so the first send fails on the password match.
		type(signup.findViewById(R.id.txtNewConfirmPassword), "4312");
		type(signup.findViewById(R.id.txtNewEmail), "carol@example.com");
		signup.findViewById(R.id.chkTermsOfService).performClick();
		signup.findViewById(R.id.btnSignupSend).performClick();
		assertEquals("Your passwords do not match.", ShadowToast.getTextOfLatestToast());
		// From here each send fails on the next unset field in turn: country, then language.
		type(signup.findViewById(R.id.txtNewPassword), "43!21");
		type(signup.findViewById(R.id.txtNewConfirmPassword), "43!21");
		signup.findViewById(R.id.btnSignupSend).performClick();
		assertEquals("You must select a country.", ShadowToast.getTextOfLatestToast());
		((Spinner) signup.findViewById(R.id.spnNewCountry)).setSelection(1);
		// Idling after each selection lets the spinner's selection take effect before the next
		// send.
		shadowOf(Looper.getMainLooper()).idle();
		signup.findViewById(R.id.btnSignupSend).performClick();
		assertEquals("You must select a language.", ShadowToast.getTextOfLatestToast());
		((Spinner) signup.findViewById(R.id.spnNewLanguage)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		// With the form complete, the taken name "alice" comes back as an error alert.
		type(signup.findViewById(R.id.txtNewUsername), "alice");
		signup.findViewById(R.id.btnSignupSend).performClick();
		Host.until(() -> "ERR: The user name alice is taken.".equals(message()));
		type(signup.findViewById(R.id.txtNewUsername), "carol");
		signup.findViewById(R.id.btnSignupSend).performClick();
		// Signing up as carol goes on to the main screen with a 0.00 balance, stores the name and
		// leaves the new password in Login's field.
		BrandMain main = Host.next(login);
		Host.until(() -> ((TextView) main.findViewById(R.id.txtBalance)).getText().toString().equals("0.00"));
		assertEquals("carol", pref(Login.PREF_USERNAME));
		assertEquals("43!21", ((EditText) login.findViewById(R.id.edtPwd)).getText().toString());
	}

	/** A session error on the last auth URL starts the list again from the first. */
	@Test
	public void sessionErrorOnTheLastUrlRetriesTheFirst() throws Exception {
		Login login = (Login) login();
		// arAuthList and arSessionRequestNo are statics; a URL is appended and the request counter
		// set to 1 before the failure is handed in.
		String first = BrandMain.arAuthList.get(0);
		BrandMain.arAuthList.add(Host.server.getBaseUrl() + "/other");
		BrandMain.arSessionRequestNo = 1;
		// A fresh HttpRequest with login as its callback, so the retry goes through Login's own
		// handler.
		login.req = new HttpRequest(login);
		// Clearing the log makes the first "GET URL Start" entry the retry's.
		ShadowLog.clear();
		login.handleSessionResponse("error IO Exception");
		assertEquals("GET URL Start: " + first, ShadowLog.getLogsForTag("HttpRequest").stream()
				.filter(l -> l.msg.startsWith("GET URL Start")).findFirst().get().msg);
	}

	@Test
	public void logoutClearsTheStoredLoginStopsSipAndOpensLogin() throws Exception {
		BrandMain main = Host.login("alice", "1234");
		assertNotNull(HostShadows.ServiceHost.service(SipService.class));
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(4);
		// Logout sits on tab 4.
		main.findViewById(R.id.btnLogout).performClick();
		Activity login = Host.next(main);
		// Both stored credentials are blanked to "" rather than removed, and the user field on the
		// new Login is empty.
		assertEquals("", pref(Login.PREF_USERNAME));
		assertEquals("", pref(Login.PREF_PASSWORD));
		assertEquals("", ((EditText) login.findViewById(R.id.edtUser)).getText().toString());
		assertNull(HostShadows.ServiceHost.service(SipService.class));
		assertTrue(main.isFinishing());
	}

	@Test
	public void exitHangsUpStopsSipAndFinishes() throws Exception {
		BrandMain main = Host.login("alice", "1234");
		((TextView) main.findViewById(R.id.txtNumber)).setText("15551230001");
		// Placing a call to the typed number makes the last CALL_CHANGED broadcast a live call.
		main.findViewById(R.id.btnCall).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(lastCall().isAfterEnded());
		// Menu item 2 opens the exit confirmation; its positive button hangs up, stops SIP and
		// finishes the screen.
		shadowOf((Activity) main).clickMenuItem(2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(lastCall().isAfterEnded());
		assertNull(HostShadows.ServiceHost.service(SipService.class));
		assertTrue(main.isFinishing());
	}

	private static SipCallSession lastCall() {
		// Walks the broadcasts from newest back and returns the call_info of the first
		// CALL_CHANGED, or null when none was sent.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (sent.get(i).getAction().equals("com.csipsimple.service.CALL_CHANGED")) return sent.get(i).getParcelableExtra("call_info");
		}
		return null;
	}
}
