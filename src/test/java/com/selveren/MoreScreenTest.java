/*
 * Drives the More tab's caller ID and SMS dialogs and the mode dialog that dialing "****" opens,
 * against Host.server, which issues activation codes, keeps balances and receives uploaded logs.
 * callerIdScreen, smsCompose and dial open a dialog and return it, while alertSaying and
 * Host.until wait for replies that land later. freshProcess clears BrandMain's caller ID statics
 * before each test, and tearDown stops Host.
 */
package com.selveren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.csipsimple.service.SipService;
import com.dralario.util.APIBean;
import com.selveren.host.Host;
import com.selveren.host.HostShadows;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Caller ID, SMS, mode settings and re-provisioning, from the main screen Login opens. */
@RunWith(RobolectricTestRunner.class)
public class MoreScreenTest {
	/**
	 * callerIdScreen logs in only while this is null, so a test that already logged in reuses its
	 * screen.
	 */
	BrandMain main;

	@Before
	public void freshProcess() {
		// Statics outlive an activity as they would a process; a new run starts from none fetched.
		BrandMain.bCallerIdActivated = null;
		BrandMain.bCallerIdRequested = null;
		BrandMain.strCallerId = "";
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	/**
	 * Waits until the label reads "not set.", the state every caller ID test starts from.
	 */
	private Dialog callerIdScreen() throws Exception {
		if (main == null) main = Host.login("alice", "1234");
		more();
		main.findViewById(R.id.btnSetting).performClick();
		main.findViewById(R.id.btnCallerId).performClick();
		Dialog cid = Host.dialog();
		Host.until(() -> label(cid).equals("not set."));
		return cid;
	}

	private void more() {
		// Tab 4 holds the settings, SMS and logout buttons.
		main.getTabWidget().getChildTabViewAt(4).performClick();
	}

	private static String label(Dialog cid) {
		return ((TextView) cid.findViewById(R.id.lblCIDtext)).getText().toString();
	}

	/**
	 * Types into the field, then clicks the button.
	 */
	private static void enter(Dialog d, int field, String text, int button) {
		((EditText) d.findViewById(field)).setText(text);
		d.findViewById(button).performClick();
	}

	private static String message(AlertDialog alert) {
		return shadowOf(alert).getMessage().toString();
	}

	private static AlertDialog alertSaying(String text) {
		// Waits for a showing alert that contains the text, since an older alert may still be the
		// latest one.
		Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& message(ShadowAlertDialog.getLatestAlertDialog()).contains(text));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void callerIdRegistersActivatesAndDisables() throws Exception {
		Dialog cid = callerIdScreen();
		// Submitting a number moves the label to "pending activation."; the code the server issued
		// for alice then activates it and the label shows the number.
		enter(cid, R.id.txtCallerId, "15551234567", R.id.btnCIDMobileSubmit);
		Host.until(() -> label(cid).equals("pending activation."));
		String code = Host.server.getActivationCode("alice");
		enter(cid, R.id.txtCIDValidationCode, code, R.id.btnCIDCodeSubmit);
		Host.until(() -> label(cid).equals("15551234567"));
		// Once the number is active its field is hidden and the disable button shown; disabling
		// returns to "not set." and hides the button again.
		assertEquals(View.VISIBLE, cid.findViewById(R.id.btnCIDDisable).getVisibility());
		assertEquals(View.GONE, cid.findViewById(R.id.txtCallerId).getVisibility());
		cid.findViewById(R.id.btnCIDDisable).performClick();
		Host.until(() -> label(cid).equals("not set."));
		assertEquals(View.GONE, cid.findViewById(R.id.btnCIDDisable).getVisibility());
	}

	@Test
	public void callerIdRefusesEmptyFieldsAndWrongCode() throws Exception {
		Dialog cid = callerIdScreen();
		cid.findViewById(R.id.btnCIDMobileSubmit).performClick();
		assertEquals("You must provide a phone number before submitting.", ShadowToast.getTextOfLatestToast());
		cid.findViewById(R.id.btnCIDCodeSubmit).performClick();
		assertEquals("You must provide a code before activating.", ShadowToast.getTextOfLatestToast());
		enter(cid, R.id.txtCallerId, "15551234567", R.id.btnCIDMobileSubmit);
		Host.until(() -> label(cid).equals("pending activation."));
		// Chooses a code certain to differ from the real one.
		String wrong = "0000".equals(Host.server.getActivationCode("alice")) ? "1111" : "0000";
		enter(cid, R.id.txtCIDValidationCode, wrong, R.id.btnCIDCodeSubmit);
		alertSaying("ERR: Invalid activation code.");
		// A wrong code leaves the state pending.
		assertEquals("pending activation.", label(cid));
	}

	private Dialog smsCompose() throws Exception {
		main = Host.login("alice", "1234");
		more();
		main.findViewById(R.id.btnSMS).performClick();
		return Host.dialog();
	}

	@Test
	public void smsAsksTheRateThenSendsAndCharges() throws Exception {
		Dialog sms = smsCompose();
		((EditText) sms.findViewById(R.id.edtTo)).setText("1-555-123-4567");
		enter(sms, R.id.edtMsg, "Hello Bob", R.id.btnSmsSend);
		// The rate is asked before sending; confirming charges 0.03, so 10.00 becomes 9.97 on
		// screen and at the server.
		AlertDialog rate = alertSaying("This message will cost $0.03 to send.");
		rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TextView balance = (TextView) main.findViewById(R.id.txtBalance);
		Host.until(() -> balance.getText().toString().equals("9.97"));
		assertEquals("Your message has been sent.", ShadowToast.getTextOfLatestToast());
		// A sent message closes the compose dialog.
		assertFalse(sms.isShowing());
		assertEquals(9.97, Host.server.getBalance("alice"), 0.001);
	}

	@Test
	public void smsToANumberWithSpacesAsksItsRate() throws Exception {
		Dialog sms = smsCompose();
		((EditText) sms.findViewById(R.id.edtTo)).setText("+44 20 7123 4567");
		// Despite the plus and spaces, the rate alert still comes, at 0.06.
		enter(sms, R.id.edtMsg, "Hi", R.id.btnSmsSend);
		alertSaying("This message will cost $0.06 to send.");
	}

	@Test
	public void smsChecksNumberAndBody() throws Exception {
		Dialog sms = smsCompose();
		// "123" gets the empty-number message while "1234" passes on to the body checks; 161
		// characters is one over the limit.
		String[][] cases = { { "123", "Hi", "Phone number must not be empty." },
				{ "1234", "", "Message body must not be empty." },
				{ "1234", "x".repeat(161), "Message must be limited to 160 characters." } };
		for (String[] c : cases) {
			((EditText) sms.findViewById(R.id.edtTo)).setText(c[0]);
			enter(sms, R.id.edtMsg, c[1], R.id.btnSmsSend);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		// No case was sent, so the dialog stays open.
		assertTrue(sms.isShowing());
	}

	/** Dials on the pad and presses Call; returns the newest dialog. */
	private Dialog dial(String keys) {
		// Clears the number first with a long press on del.
		main.findViewById(R.id.del).performLongClick();
		for (char c : keys.toCharArray()) {
			// Digits map to ids n00 to n09 by name through getIdentifier, and '*' to btnStar; no
			// other characters are mapped.
			main.findViewById(c == '*' ? R.id.btnStar : main.getResources().getIdentifier("n0" + c, "id", "com.selveren")).performClick();
		}
		main.findViewById(R.id.btnCall).performClick();
		return Host.dialog();
	}

	@Test
	public void modeSettingsStoreAndSendTheLogs() throws Exception {
		main = Host.login("alice", "1234");
		// Dialing "****" and pressing Call opens the mode dialog.
		Dialog mode = dial("****");
		((EditText) mode.findViewById(R.id.edtMode)).setText("2");
		enter(mode, R.id.edtDebug, "1", R.id.btnModeOk);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		// OK stores both fields as strings in the default preferences.
		assertEquals("2", prefs.getString("mode", ""));
		assertEquals("1", prefs.getString("Debug", ""));
		dial("15551230001"); // with Debug on, the SIP service logs the call
		callerIdScreen().dismiss(); // and the app its request
		dial("****").findViewById(R.id.btnSendLog).performClick();
		Host.until(() -> "Log file upload successful.".equals(ShadowToast.getTextOfLatestToast()));
		// The uploaded app log and the SIP service's old log are looked up at the server by file
		// name.
		assertTrue(Host.server.getLog("selverenLog.txt").contains("Get Caller ID Request"));
		assertTrue(Host.server.getLog("selverenLog_sip_old.txt").contains("Call 1 to 15551230001"));
	}

	@Test
	public void sendLogWithoutALogEndsTheWait() throws Exception {
		main = Host.login("alice", "1234");
		dial("****").findViewById(R.id.btnSendLog).performClick();
		// With no log file to send, the progress dialog pd is still dismissed.
		Host.until(() -> !main.pd.isShowing());
	}

	@Test
	public void encryptionToggleFlipsStopsAndEnds() throws Exception {
		// Not the first launch, on which Login restarts the SIP service from its own thread later on.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("FirstTime", false).commit();
		main = Host.login("alice", "1234");
		// Confirming the encryption toggle stores USE_ENCRYPTION as false, stops the SIP service,
		// finishes the screen and kills the process.
		dial("****").findViewById(R.id.btnEncryption).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.until(() -> main.isFinishing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("USE_ENCRYPTION", true));
		assertNull(HostShadows.ServiceHost.service(SipService.class));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void provisionsAgainOnceTheRefreshHasPassed() throws Exception {
		// A provision_refresh of 0 makes any elapsed time enough for provisioning to run again.
		Host.start().props().setProperty("provision_refresh", "0");
		main = Host.logIn(Host.openLogin(), "alice", "1234");
		long last = Long.parseLong(APIBean.getInstance().getLast_provision());
		// getLast_provision holds seconds; once the clock's second passes it, opening the caller
		// ID screen provisions again, seen as a larger value.
		Host.until(() -> System.currentTimeMillis() / 1000 > last);
		callerIdScreen();
		Host.until(() -> Long.parseLong(APIBean.getInstance().getLast_provision()) > last);
	}
}
