/*
 * Robolectric tests of the SMS activity and its SMS store. setUp stores the account name where
 * Login keeps it and writes three inbound rows straight through SMSDatabaseHelper: two for alice
 * and one for bob. Each test therefore starts from a known table. open builds and shows the SMS
 * activity from an explicit Intent, and shown reads the rows the list has laid out after the main
 * looper runs. stored reads rows back through SMSDataSource, with its own open and close. Each
 * test acts on the screen (send, tap) or on the data source, then checks both the list and the
 * stored rows.
 */
package com.selveren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.csipsimple.api.SipMessage;
import com.dralario.db.SMSBean;
import com.dralario.db.SMSDataSource;
import com.dralario.db.SMSDatabaseHelper;
import com.selveren.host.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SMS thread of the logged-in account. */
@RunWith(RobolectricTestRunner.class)
public class SMSThreadTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private SMS sms;

	@Before
	public void setUp() {
		// The account as Login stores it, and messages stored for it and for another account.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Login.PREF_USERNAME, "alice").commit();
		// The creation times order the rows. alice's 1234 row is newer than her 5678 row. bob's
		// row is the newest of all, but it belongs to another account and must never show in
		// alice's thread.
		store("alice", "5678", "old", "2024-01-01 10:00:00");
		store("alice", "1234", "new", "2024-01-02 10:00:00");
		store("bob", "1234", "bobs", "2024-01-03 10:00:00");
	}

	/**
	 * Inserts through the helper rather than SMSDataSource, so the fixture does not go through the
	 * data source's own create path. Every row is marked inbound, and the helper is closed after
	 * each insert.
	 */
	private void store(String account, String contact, String message, String created) {
		ContentValues v = new ContentValues();
		v.put(SMSDatabaseHelper.COLUMN_ACCOUNT, account);
		v.put(SMSDatabaseHelper.COLUMN_CONTACT, contact);
		v.put(SMSDatabaseHelper.COLUMN_MESSAGE, message);
		v.put(SMSDatabaseHelper.COLUMN_INBOUND_FLAG, SMSDatabaseHelper.FLAG_SET);
		v.put(SMSDatabaseHelper.COLUMN_CREATED, created);
		SMSDatabaseHelper helper = new SMSDatabaseHelper(app);
		helper.getWritableDatabase().insert(SMSDatabaseHelper.TABLE_NAME, null, v);
		helper.close();
	}

	private void open() {
		sms = Robolectric.buildActivity(SMS.class, new Intent(app, SMS.class)).setup().get();
		// Runs the work the activity posted, such as loading the thread, before a test looks at
		// the list.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The messages the open thread shows. */
	private List<String> shown() {
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = sms.getListView();
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Host.texts gives a row's visible texts one per line, and the second line is taken as
			// the message. A row layout whose message is not its second visible text would break
			// every list check here.
			out.add(Host.texts(list.getChildAt(i)).split("\n")[1]);
		}
		return out;
	}

	/**
	 * Opens and closes its own data source so the read sees what the activity stored. The finally
	 * block closes it even when the query throws.
	 */
	private static List<SMSBean> stored(String account, String contact) {
		SMSDataSource db = new SMSDataSource(RuntimeEnvironment.getApplication());
		db.open();
		try {
			return db.getAllSMSByContact(account, contact);
		} finally {
			db.close();
		}
	}

	@Test
	public void opensWithTheAccountsMessagesNewestFirst() {
		open();
		// Only alice's two rows appear, the later-created "new" ahead of "old". bob's newer row is
		// left out because it belongs to another account.
		assertEquals(List.of("new", "old"), shown());
	}

	@Test
	public void sendStoresAnOutboundMessage() {
		open();
		((EditText) sms.findViewById(R.id.smsMessageBody)).setText("hello");
		sms.findViewById(R.id.sendSMS).performClick();
		// The sent message is appended after the loaded rows rather than sorted in, and it is
		// stored under the contact demoContact.
		assertEquals(List.of("new", "old", "hello"), shown());
		// The fixture has no demoContact rows, so index 0 can only be the message just sent.
		SMSBean sent = stored("alice", "demoContact").get(0);
		assertEquals("hello", sent.message());
		assertFalse(sent.inboundFlag());
	}

	@Test
	public void tapDeletesTheMessage() {
		open();
		ListView list = sms.getListView();
		shown(); // lays out the rows
		// Row 0 is "new", the newest message and the one from contact 1234. Clicking it removes it
		// from the list and from the store, and only "old" remains.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		assertEquals(List.of("old"), shown());
		assertTrue(stored("alice", "1234").isEmpty());
	}

	@Test
	public void inboundMessageIsStoredAndShown() {
		open();
		// The contact stored is the user part of the sender sip:1234@host. The received message
		// therefore joins alice's existing 1234 thread.
		new SMSDataSource(app).recievedSMS("alice", new SipMessage("sip:1234@host", "hi there"));
		// Like a sent message, the received one is appended at the end of the list, not sorted to
		// the top.
		assertEquals(List.of("new", "old", "hi there"), shown());
		// The store returns newest first, so index 0 is the message just received, ahead of the
		// fixture's "new" for the same contact.
		SMSBean in = stored("alice", "1234").get(0);
		assertEquals("hi there", in.message());
		assertTrue(in.inboundFlag());
	}

	/** A closed data source opens again to store; with no rows there is no last message. */
	@Test
	public void closedDataSourceStoresAndEmptyTableHasNoLastMessage() {
		SMSDataSource db = new SMSDataSource(app);
		db.open();
		db.close();
		SMSBean stored = db.createSMS("carol", "1234", "later", false);
		// The bean returned by createSMS carries the new row's id, and the most recent row must be
		// that same row.
		assertEquals(stored._id(), db.getLastSMS()._id());
		// "%" for both account and contact matches every row, so this loop also deletes the
		// fixture rows and leaves the table empty.
		for (SMSBean sms : db.getAllSMSByContact("%", "%")) db.deleteSMS(sms);
		assertNull(db.getLastSMS());
		db.close();
	}

	/** Account and contact match by LIKE: case-blind, exact unless a wildcard, "%" takes all contacts. */
	@Test
	public void accountAndContactMatchByLike() {
		// ALICE with "%" gives alice's two rows (5678 and 1234). "ali" needs the whole value.
		// al_ce with "12%" keeps only 1234. "123" without a wildcard matches no contact. bob's row
		// stays his own.
		assertEquals(2, stored("ALICE", "%").size());
		assertEquals(0, stored("ali", "%").size());
		assertEquals(1, stored("al_ce", "12%").size());
		assertEquals(0, stored("alice", "123").size());
		assertEquals("bobs", stored("bob", "1234").get(0).message());
	}
}
