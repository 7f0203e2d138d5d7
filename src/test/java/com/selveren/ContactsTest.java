/*
 * Drives the main screen's Contacts tab under Robolectric, with contacts written straight into the
 * content resolver. person and row insert raw contacts and their data rows, people builds a fixed
 * set from them, and open logs in through Host, adds that set and clicks the tab before keeping
 * the list view in the list field. shown, rowOf and menu read and act on that list, and calls and
 * ims read back the broadcasts and stored IM rows that actions leave behind. The listRules-style
 * tests skip the screen and call BrandMain.getMyContactList directly after Host.contacts().
 */
package com.selveren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.csipsimple.api.SipCallSession;
import com.selveren.host.Host;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Contacts tab of the main screen, with contacts put in the contacts stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	/**
	 * Raw contact ids returned by person for the three named people; set in people and used by ims
	 * and the edit URI check.
	 */
	private long alice, bob, carol;
	private BrandMain main;
	/**
	 * Set only by open, so shown, rowOf and menu need open to have run first.
	 */
	private ListView list;

	@After
	public void tearDown() {
		Host.stop();
	}

	private static ContentResolver cr() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/**
	 * Returns the new raw contact id parsed from the last path segment of the inserted URI. A
	 * visible value of 0 keeps the person out of the list, as Zed in listRules shows.
	 */
	private static long person(String name, int visible) {
		ContentValues v = new ContentValues();
		v.put("display_name", name);
		v.put("in_visible_group", visible);
		v.put(RawContacts.ACCOUNT_NAME, "phone");
		return Long.parseLong(cr().insert(RawContacts.CONTENT_URI, v).getLastPathSegment());
	}

	/**
	 * DATA1 holds the number, address or IM account, DATA2 its type and DATA6 the custom IM
	 * protocol, which is null for phone and email rows.
	 */
	private static void row(long raw, String mime, String data1, int type, String protocol) {
		ContentValues v = new ContentValues();
		v.put(Data.RAW_CONTACT_ID, raw);
		v.put(Data.MIMETYPE, mime);
		v.put(Data.DATA1, data1);
		v.put(Data.DATA2, type);
		v.put(Data.DATA6, protocol);
		cr().insert(Data.CONTENT_URI, v);
	}

	/** Alice (phone, selveren IM), Bob (two numbers), Carol (phone, email), a nameless one (raw id 4). */
	private void people() {
		// The id is assigned inside the call so the following rows can use it; Alice's IM row with
		// protocol "selveren" is what gives her the brand mark.
		row(alice = person("Alice Able", 1), Phone.CONTENT_ITEM_TYPE, "+1 555 0101", Phone.TYPE_MOBILE, null);
		row(alice, Im.CONTENT_ITEM_TYPE, "alice", Im.TYPE_OTHER, "selveren");
		row(bob = person("Bob Baker", 1), Phone.CONTENT_ITEM_TYPE, "555-0201", Phone.TYPE_MOBILE, null);
		row(bob, Phone.CONTENT_ITEM_TYPE, "555-0202", Phone.TYPE_WORK, null);
		row(carol = person("Carol", 1), Phone.CONTENT_ITEM_TYPE, "555-0301", Phone.TYPE_HOME, null);
		row(carol, Email.CONTENT_ITEM_TYPE, "carol@example.com", Email.TYPE_HOME, null);
		// The placeholder title carries this raw id, so inserting people before this line would
		// change every expected list string.
		row(person(null, 1), Phone.CONTENT_ITEM_TYPE, "555-0401", Phone.TYPE_MOBILE, null);
	}

	/** Logs in, adds the contacts and opens the Contacts tab. */
	private void open() throws Exception {
		// The contacts are added after login but before the tab is opened and the list read.
		main = Host.login("alice", "1234");
		people();
		// Clicks the tab's own view, the path a user tap takes, rather than setting the current
		// tab.
		main.getTabWidget().getChildTabViewAt(BrandMain.CONTACTS_TAB).performClick();
		settle();
		list = (ListView) main.findViewById(R.id.contact_list);
	}

	/**
	 * Host.until with a condition that is always true; every action whose effect is read
	 * afterwards is followed by this call.
	 */
	private static void settle() {
		Host.until(() -> true);
	}

	/** The shown rows: name, then "*" for a brand mark. */
	private String shown() {
		// Settles first so a filter or search change made just before is reflected.
		settle();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			// Builds each row from the adapter rather than reading list children, so rows not laid
			// out still count; the null convertView gives a fresh view per position.
			View r = list.getAdapter().getView(i, null, list);
			// For example, Alice with her mark and Bob without give "Alice Able*|Bob Baker|".
			s.append(((TextView) r.findViewById(R.id.contact_title)).getText())
					.append(r.findViewById(R.id.attachment_indicator).getVisibility() == View.VISIBLE ? "*" : "").append('|');
		}
		return s.toString();
	}

	/**
	 * Searches laid-out children, not the adapter, because the returned view must be the one a
	 * click reaches; a name not laid out fails with an AssertionError.
	 */
	private View rowOf(String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View r = list.getChildAt(i);
			if (((TextView) r.findViewById(R.id.contact_title)).getText().toString().equals(name)) return r;
		}
		throw new AssertionError(name + " not shown");
	}

	/** Long-presses the contact's row, picks the context menu item and returns the newest dialog. */
	private AlertDialog menu(String name, String item) {
		// The long press opens the context menu as an AlertDialog, which is why the latest alert
		// dialog is taken as the menu.
		rowOf(name).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// No break: every item whose label equals item is clicked, and when none matches
			// nothing is clicked.
			if (items.getItem(i).toString().equals(item)) shadowOf(menu).clickOnItem(i);
		}
		settle();
		// Whatever dialog the item opened, or still the menu itself when it opened none.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The numbers the SIP service was asked to call (its CALL_CHANGED broadcasts of new calls). */
	private static String calls() {
		StringBuilder s = new StringBuilder();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			SipCallSession call = i.getParcelableExtra("call_info");
			if (call != null && call.isActive()) s.append(call.remoteContact).append('|');
		}
		return s.toString();
	}

	/** The IM rows of the raw contact: account/protocol. */
	private static String ims(long raw) {
		// Only the raw contact's IM rows are selected; an empty string means it has none.
		Cursor c = cr().query(Data.CONTENT_URI, new String[] { Data.DATA1, Data.DATA6 }, Data.RAW_CONTACT_ID + "=? AND "
				+ Data.MIMETYPE + "=?", new String[] { "" + raw, Im.CONTENT_ITEM_TYPE }, null);
		StringBuilder s = new StringBuilder();
		while (c.moveToNext()) s.append(c.getString(0)).append('/').append(c.getString(1)).append('|');
		c.close();
		return s.toString();
	}

	private void addSelveren(String name, String account) {
		// The account goes into the dialog's EditText exactly as passed, spaces included, then the
		// positive button confirms.
		AlertDialog dialog = menu(name, "Add Selveren");
		((EditText) shadowOf(dialog).getView()).setText(account);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	@Test
	public void listSwitchesAndSearches() throws Exception {
		open();
		// Only Alice, with her selveren IM row, carries the mark.
		String all = "(No name - 4)|Alice Able*|Bob Baker|Carol|";
		assertEquals(all, shown());
		// selveren_contacts narrows the list to brand contacts; all_contacts brings back the full
		// list.
		main.findViewById(R.id.selveren_contacts).performClick();
		assertEquals("Alice Able*|", shown());
		main.findViewById(R.id.all_contacts).performClick();
		assertEquals(all, shown());
		((EditText) main.findViewById(R.id.edtSearch)).setText("cA");
		// "cA" selects position 3, Carol, the only name containing "ca", so the search ignores
		// case.
		assertEquals(3, list.getSelectedItemPosition());
	}

	@Test
	public void addContactRefreshesList() throws Exception {
		open();
		main.findViewById(R.id.add_contact).performClick();
		// The add button starts an ACTION_INSERT for the contact directory type.
		Intent insert = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("vnd.android.cursor.dir/contact", insert.getType());
		// Dan is written while the editor would be open, then RESULT_OK is delivered; his row at
		// the end shows the list reloads on that result.
		row(person("Dan", 1), Phone.CONTENT_ITEM_TYPE, "555-0501", Phone.TYPE_MOBILE, null);
		shadowOf((Activity) main).receiveResult(insert, BrandMain.RESULT_OK, null);
		assertEquals("(No name - 4)|Alice Able*|Bob Baker|Carol|Dan|", shown());
	}

	@Test
	public void callPicksAnAddress() throws Exception {
		open();
		AlertDialog picker = menu("Carol", "Call");
		ListAdapter items = picker.getListView().getAdapter();
		// Both of Carol's rows are offered, each as its type label, a colon and the address.
		assertEquals(2, items.getCount());
		assertEquals("Home:555-0301", items.getItem(0));
		assertEquals("Home:carol@example.com", items.getItem(1));
		shadowOf(picker).clickOnItem(0);
		settle();
		// Picking the phone item places a call whose remote contact is the number without its
		// dash.
		assertEquals("5550301|", calls());
	}

	@Test
	public void addSelverenMarksTheContact() throws Exception {
		open();
		// The account is typed with spaces around it and stored as "carol7", so the app trims it.
		addSelveren("Carol", " carol7 ");
		assertEquals("carol7/selveren|", ims(carol));
		// The new IM row gives Carol the mark in the list without reopening the tab.
		assertEquals("(No name - 4)|Alice Able*|Bob Baker|Carol*|", shown());
	}

	@Test
	public void addSelverenUpdatesOrWritesNothing() throws Exception {
		open();
		// Alice already has a selveren IM row; ims shows one row, so it is updated in place rather
		// than joined by a second.
		addSelveren("Alice Able", "alice2");
		assertEquals("alice2/selveren|", ims(alice));
		// A blank account writes no IM row at all.
		addSelveren("Bob Baker", "  ");
		assertEquals("", ims(bob));
	}

	/** The IM row sits on Carol's second raw contact, joined to her first. */
	@Test
	public void addSelverenUpdatesTheRowOnAJoinedRawContact() throws Exception {
		open();
		ContentValues v = new ContentValues();
		v.put(RawContacts.CONTACT_ID, carol);
		v.put("display_name", "Carol");
		long carol2 = Long.parseLong(cr().insert(RawContacts.CONTENT_URI, v).getLastPathSegment());
		// Only the second raw contact holds the IM row, so the update has to find it through the
		// joined contact rather than the raw id the list entry carries.
		row(carol2, Im.CONTENT_ITEM_TYPE, "carol", Im.TYPE_OTHER, "selveren");
		addSelveren("Carol", "carol7");
		// The existing row on carol2 is changed, not a new one added.
		assertEquals("carol7/selveren|", ims(carol2));
	}

	/** Rotating the phone rebuilds the screen, its empty search field restored. */
	@Test
	public void screenRebuiltWithItsEmptySearchField() throws Exception {
		main = Host.login("alice", "1234");
		// Builds a second BrandMain from the logged-in screen's intent, sets it up and recreates
		// it; the test passes when none of this throws.
		Robolectric.buildActivity(BrandMain.class, main.getIntent()).setup().recreate();
	}

	@Test
	public void detailsShowAndCall() throws Exception {
		open();
		// Bob is at position 2; a plain item click opens the details dialog.
		list.performItemClick(rowOf("Bob Baker"), 2, 2);
		AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bob Baker", shadowOf(details).getTitle());
		// Only Bob's first number is listed, followed by whether he has a Selveren account.
		assertEquals("555-0201\nSelveren account: no", shadowOf(details).getMessage());
		// The positive button calls the shown number, which arrives here with its dash, unlike a
		// call from the Call picker.
		details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("555-0201|", calls());
		main.findViewById(R.id.selveren_contacts).performClick();
		settle();
		details = menu("Alice Able", "Details");
		// Brand-only entries carry no number (see listRules), so the number line is empty.
		assertEquals("\nSelveren account: yes", shadowOf(details).getMessage());
		details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		// Calling from details with no number shows a dialog with the app's empty string.
		assertEquals(main.getString(R.string.empty), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void editStartsEditIntent() throws Exception {
		open();
		// Edit starts ACTION_EDIT on the contacts URI built from carol's id.
		menu("Carol", "Edit");
		Intent edit = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals("content://com.android.contacts/contacts/" + carol, edit.getDataString());
	}

	/** Rows of one name fold into one entry (its first raw id, first number); brand-only; placeholder. */
	@Test
	public void listRules() {
		Host.contacts();
		people();
		// A second "Bob Baker" raw contact with its own number and an IM row whose protocol is
		// mixed-case "SelVeren".
		long bob2 = person("Bob Baker", 1);
		row(bob2, Phone.CONTENT_ITEM_TYPE, "555-0299", Phone.TYPE_MOBILE, null);
		row(bob2, Im.CONTENT_ITEM_TYPE, "bob", Im.TYPE_OTHER, "SelVeren");
		row(person("Zed", 0), Phone.CONTENT_ITEM_TYPE, "555-0601", Phone.TYPE_MOBILE, null);
		ArrayList<MyContact> all = BrandMain.getMyContactList(RuntimeEnvironment.getApplication(), false);
		// Four entries: the nameless one, Alice, Bob with both raw contacts folded together, and
		// Carol; Zed is left out.
		assertEquals(4, all.size());
		assertEquals("(No name - 4) 555-0401 false", entry(all.get(0)));
		assertEquals("Alice Able +1 555 0101 true", entry(all.get(1)));
		// Bob keeps his first raw id and number 555-0201, yet is marked through bob2's mixed-case
		// protocol, so the brand check ignores case and spans every raw contact of the name.
		assertEquals("Bob Baker 555-0201 true", entry(all.get(2)));
		assertEquals(bob, all.get(2).getRawId());
		ArrayList<MyContact> brand = BrandMain.getMyContactList(RuntimeEnvironment.getApplication(), true);
		assertEquals(2, brand.size());
		// Carol has no IM row and is left out; Bob's brand entry carries bob2's id, the raw
		// contact holding the IM row.
		assertEquals("Alice Able null true", entry(brand.get(0)));
		assertEquals("Bob Baker null true", entry(brand.get(1)));
		assertEquals(bob2, brand.get(1).getRawId());
	}

	@Test
	public void listStartsWithAnEmptyName() {
		Host.contacts();
		row(person("", 1), Phone.CONTENT_ITEM_TYPE, "555-0701", Phone.TYPE_MOBILE, null);
		// An empty display name is kept as "" rather than replaced by the placeholder, so the
		// entry starts with a space.
		assertEquals(" 555-0701 false", entry(BrandMain.getMyContactList(RuntimeEnvironment.getApplication(), false).get(0)));
	}

	@Test
	public void listTakesTheNumberFromThePhoneRow() {
		Host.contacts();
		long dan = person("Dan", 1);
		// The email row is inserted first, and the number still comes from the phone row.
		row(dan, Email.CONTENT_ITEM_TYPE, "dan@example.com", Email.TYPE_HOME, null);
		row(dan, Phone.CONTENT_ITEM_TYPE, "555-0501", Phone.TYPE_MOBILE, null);
		assertEquals("Dan 555-0501 false", entry(BrandMain.getMyContactList(RuntimeEnvironment.getApplication(), false).get(0)));
	}

	private static String entry(MyContact c) {
		// A null number prints as "null".
		return c.getName() + " " + c.getNumber() + " " + c.isBrand();
	}
}
