/*
 * Robolectric tests that log in through Host, drive BrandMain by clicking its views, and check
 * dialogs, toasts and live SIP calls against the responses of Host.server. Several tests edit
 * APIBean's URL lists in place to point a request at a port where nothing listens, so the error or
 * failover path runs.
 */
package com.selveren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.csipsimple.api.SipCallSession;
import com.dralario.util.APIBean;
import com.selveren.host.Host;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Call, after-call detail, history, recharge, My Plan and About/FAQ on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class CallAndTabsTest {

	/**
	 * Indexed by digit: the '7' key is KEYS[7], R.id.n07.
	 */
	private static final int[] KEYS = { R.id.n00, R.id.n01, R.id.n02, R.id.n03, R.id.n04, R.id.n05, R.id.n06, R.id.n07,
			R.id.n08, R.id.n09 };

	@After
	public void tearDown() {
		// Stops Host after every test so the next one starts from a fresh state.
		Host.stop();
	}

	private static void dial(BrandMain main, String number) {
		// '*' maps to btnStar and digits to KEYS; c - '0' gives the index, so any other character
		// would fall outside the array.
		for (char c : number.toCharArray()) main.findViewById(c == '*' ? R.id.btnStar : KEYS[c - '0']).performClick();
		main.findViewById(R.id.btnCall).performClick();
	}

	private static SipCallSession[] calls() throws Exception {
		// The calls the SIP service currently holds; index 0 is the one the tests check.
		return BrandMain.getService().getCalls();
	}

	private static String alert() {
		// Message text of the newest alert dialog, which the error and success paths show.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static String texts(Dialog dialog) {
		return Host.texts(dialog.getWindow().getDecorView());
	}

	private static void tab(BrandMain main, int index) {
		// Switches tabs by clicking the tab view at index, as a user would.
		main.getTabWidget().getChildTabViewAt(index).performClick();
	}

	@Test
	public void callDialsTheNumberOnTheRegisteredAccount() throws Exception {
		BrandMain main = Host.login("alice", "1234");
		dial(main, "442071234567");
		assertEquals("442071234567", calls()[0].remoteContact);
		assertEquals(main.registeredProfileId, calls()[0].accId);
		// A long click on del clears the typed number, so the next dial sends an empty number and
		// must raise the empty-number alert.
		main.findViewById(R.id.del).performLongClick();
		dial(main, "");
		assertEquals(main.getString(R.string.empty), alert());
		dial(main, "****");
		// Dialing "****" opens the mode dialog, recognised by its edtMode field, instead of
		// placing a call.
		assertTrue(Host.dialog().findViewById(R.id.edtMode) != null);
	}

	@Test
	public void endedCallShowsTheRecordedCallAndBalance() throws Exception {
		BrandMain main = Host.login("alice", "1234");
		dial(main, "33123456789");
		// The call record is added before hangup, so the after-call request finds it.
		Host.server.addCall("alice", "Paris", "33123456789", "1.25", "00:10:00");
		BrandMain.getService().hangup(calls()[0].callId, 200);
		Host.until(() -> Host.dialog() != null && texts(Host.dialog()).contains("Paris"));
		assertEquals("Call Detail\nParis\n33123456789\n1.25\n00:10:00\n", texts(Host.dialog()));
		// Alice starts with 10.00; the 1.25 call leaves 8.75.
		assertEquals("8.75", ((TextView) main.findViewById(R.id.txtBalance)).getText().toString());
	}

	@Test
	public void historyListsCallsNewestFirstAndMoreAsksForTen() throws Exception {
		BrandMain main = Host.login("alice", "1234");
		// Ten calls N10 to N19 are added in order, so N19 is the newest.
		for (int i = 10; i < 20; i++) Host.server.addCall("alice", "N" + i, "1555000" + i, "0.01", "00:00:10");
		ListView list = (ListView) main.findViewById(R.id.list_of_calls);
		tab(main, BrandMain.HISTORY_TAB);
		Host.until(() -> list.getAdapter().getCount() == 10);
		// Row 0 is N19, showing the history comes newest first.
		assertEquals("N19\n155500019\n0.01\n00:00:10\n", Host.texts(list.getAdapter().getView(0, null, list)));
		RoboMenu menu = new RoboMenu(main);
		main.onPrepareOptionsMenu(menu);
		// Menu item 3 asks the server for more history; the count goes from 10 to 13.
		main.onOptionsItemSelected(menu.findItem(3));
		Host.until(() -> list.getAdapter().getCount() == 13);
		assertTrue(Host.texts(list.getAdapter().getView(12, null, list)).startsWith("Bob\n15551230001"));
		list.performItemClick(null, 11, 11);
		Host.dialog().findViewById(R.id.btnCallDetailCancel).performClick();
		assertEquals("442071234567", calls()[0].remoteContact);
	}

	/** An address where nothing listens: requests to it fail. */
	private static String closed() throws Exception {
		// Port 0 lets the system pick a free port; closing the socket leaves an address where
		// connections are refused.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return "http://127.0.0.1:" + socket.getLocalPort();
	}

	@Test
	public void historyThatFailsShowsItsError() throws Exception {
		BrandMain main = Host.login("alice", "1234");
		// Replaces the first history URL, the one that is tried first.
		APIBean.getInstance().getCallHistoryUrls().set(0, closed() + "/call_history");
		tab(main, BrandMain.HISTORY_TAB);
		Host.until(() -> alert().equals("Error getting calllog.error<4444>"));
	}

	@Test
	public void historyOfAnAccountWithoutCalls() throws Exception {
		// bob has no calls, so the list area must show the empty text.
		BrandMain main = Host.login("bob", "5678");
		tab(main, BrandMain.HISTORY_TAB);
		Host.until(() -> Host.texts(main.findViewById(R.id.parentCalllog)).contains("No Calls found."));
	}

	private static EditText recharge(BrandMain main, String coupon) {
		tab(main, BrandMain.FUNDS_TAB);
		main.findViewById(R.id.btnRecharge).performClick();
		Dialog dialog = Host.dialog();
		EditText edt = (EditText) dialog.findViewById(R.id.edtCouponNo);
		edt.setText(coupon);
		// Returns the coupon field so a caller can check it after the request.
		dialog.findViewById(R.id.btnRechargeOk).performClick();
		return edt;
	}

	@Test
	public void rechargeAddsTheCouponValue() throws Exception {
		BrandMain main = Host.login("alice", "1234");
		recharge(main, "1111222233334444");
		Host.until(() -> "15.00".equals(((TextView) main.findViewById(R.id.txtBalance)).getText().toString()));
		// 10.00 plus this coupon gives 15.00.
		assertEquals("Recharge successful.", alert());
	}

	@Test
	public void rechargeRefusesEmptyAndUnknownCoupons() throws Exception {
		BrandMain main = Host.login("alice", "1234");
		// An empty coupon stops at a toast, before any request.
		recharge(main, "");
		assertEquals("Please enter coupon number.", ShadowToast.getTextOfLatestToast());
		recharge(main, "9999");
		Host.until(() -> alert().equals("ERR: Invalid or used coupon."));
		// Clears earlier alerts so the next wait cannot match the previous one.
		ShadowAlertDialog.reset();
		recharge(main, "9999 9999"); // typed in groups
		Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && alert().startsWith("ERR:"));
	}

	@Test
	public void myPlanListsThePackages() throws Exception {
		BrandMain main = Host.login("alice", "1234");
		tab(main, BrandMain.MORE_TAB);
		main.findViewById(R.id.btnMyPlan).performClick();
		Host.until(() -> Host.dialog().findViewById(R.id.txtPlan1) != null);
		assertEquals("My Plan\nWorld 100 minutes\nEurope 50 minutes\n", texts(Host.dialog()));
	}

	@Test
	public void myPlanThatFailsShowsOnlyTheError() throws Exception {
		BrandMain main = Host.login("alice", "1234");
		String nowhere = closed();
		// Every api URL now points nowhere, so no failover can succeed.
		APIBean.getInstance().getApiUrls().replaceAll(u -> nowhere);
		tab(main, BrandMain.MORE_TAB);
		main.findViewById(R.id.btnMyPlan).performClick();
		Host.until(() -> alert().equals("Error (4444) : My Plan request was unsuccessful"));
		// Gives any late callback time to run; the check then shows that the error alert is still
		// the newest dialog.
		Thread.sleep(500);
		Host.until(() -> true);
		assertEquals(ShadowAlertDialog.getLatestAlertDialog(), Host.dialog());
	}

	@Test
	public void aboutAndFaqShowTheProvisionedTexts() throws Exception {
		BrandMain main = Host.login("alice", "1234");
		tab(main, BrandMain.MORE_TAB);
		main.findViewById(R.id.btnAbt).performClick();
		Activity about = Host.next(main);
		// The text comes from the about content delivered during provisioning.
		assertTrue(Host.texts(about.getWindow().getDecorView()).contains("Selveren\n\nLow-cost calls from your phone."));
		main.findViewById(R.id.btnFaq).performClick();
		Activity faq = Host.next(main);
		assertTrue(Host.texts(faq.getWindow().getDecorView()).contains("How do I top up?"));
	}

	@Test
	public void balanceFailsOverToTheNextUrl() throws Exception {
		Host.start();
		Activity login = Host.openLogin();
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// Inserted after provisioning but before login, so the dead URL is the first balance URL
		// tried.
		APIBean.getInstance().getBalanceUrls().add(0, "http://127.0.0.1:" + closed.getLocalPort() + "/balance");
		BrandMain main = Host.logIn(login, "alice", "1234");
		// 10.00 still appears, so the next URL in the list was used.
		Host.until(() -> "10.00".equals(((TextView) main.findViewById(R.id.txtBalance)).getText().toString()));
	}
}
