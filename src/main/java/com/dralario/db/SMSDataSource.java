package com.dralario.db;

import static com.dralario.db.SMSDatabaseHelper.COLUMN_ACCOUNT;
import static com.dralario.db.SMSDatabaseHelper.COLUMN_CONTACT;
import static com.dralario.db.SMSDatabaseHelper.COLUMN_CREATED;
import static com.dralario.db.SMSDatabaseHelper.COLUMN_ID;
import static com.dralario.db.SMSDatabaseHelper.COLUMN_INBOUND_FLAG;
import static com.dralario.db.SMSDatabaseHelper.COLUMN_MESSAGE;
import static com.dralario.db.SMSDatabaseHelper.FLAG_SET;
import static com.dralario.db.SMSDatabaseHelper.FLAG_UNSET;
import static com.dralario.db.SMSDatabaseHelper.TABLE_NAME;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.csipsimple.api.SipMessage;
import com.dralario.util.Constants;
import com.selveren.SMS;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SMSDataSource {
	public static SMSDataSource instance;
	// Database fields
	private SQLiteDatabase database;
	private SMSDatabaseHelper dbHelper;
	/**
	 * Order matters: cursorToSMSBean reads columns by index 0 to 5 in exactly this order, so
	 * change both together.
	 */
	private String[] allColumns = { COLUMN_ID, COLUMN_ACCOUNT, COLUMN_CONTACT,
		COLUMN_MESSAGE, COLUMN_INBOUND_FLAG, COLUMN_CREATED };

	public SMSDataSource(Context context) {
		dbHelper = new SMSDatabaseHelper(context);
	}

	public void open() throws SQLException {
		if (Constants.CALL_TRACE_ENABLED) {
			Log.d("ALANTEST-CALL", "SMSDataSource::open()");
		}

		database = dbHelper.getWritableDatabase();
	}
	
	public void close() {
		if (Constants.CALL_TRACE_ENABLED) {
			Log.d("ALANTEST-CALL", "SMSDataSource::close()");
		}

		dbHelper.close();
		database = null;
	}

	/**
	 * Create a new SMSbean record in database
	 * 
	 * @param account
	 * @param contact
	 * @param message
	 * @param inbound
	 * @return the stored record
	 */
	public SMSBean createSMS(String account, String contact, String message, boolean inbound) {
		if (Constants.CALL_TRACE_ENABLED) {
			Log.d("ALANTEST-CALL", "SMSDataSource::createSMS()");
		}

		// Fixed-width, zero-padded fields make the text sort in time order, which the ORDER BY on
		// created in getAllSMSByContact relies on. Time is device local.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		ContentValues values = new ContentValues();
		values.put(COLUMN_ACCOUNT, account);
		values.put(COLUMN_CONTACT, contact);
		values.put(COLUMN_MESSAGE, message);
		if(inbound) {
			values.put(COLUMN_INBOUND_FLAG, FLAG_SET);
		}
		else {
			values.put(COLUMN_INBOUND_FLAG, FLAG_UNSET);
		}
		values.put(COLUMN_CREATED, sdf.format(date));

		System.out.print("\naccount: " + account + "\n" + "contact: " + contact + "\nmessage: " + message + "\n");

		// Only createSMS opens lazily; the other methods use database directly and need open() to
		// have been called.
		if(database == null) { // if database has not been opened yet, open it
			open();
		}

		long insertId = database.insert(TABLE_NAME, null,
				values);
		
		// The row is read back by its new id so the returned bean carries the id and values as
		// stored.
		Cursor cursor = database.query(TABLE_NAME, allColumns,
				COLUMN_ID + " = " + insertId, null, null, null, null);
		
		cursor.moveToFirst();
		SMSBean newSMS = cursorToSMSBean(cursor);
		cursor.close();
		return newSMS;
	}

	/**
	 * Delete a SMS record from the database.
	 * 
	 * @param smsbean
	 */
	public void deleteSMS(SMSBean smsbean) {
		if (Constants.CALL_TRACE_ENABLED) {
			Log.d("ALANTEST-CALL", "SMSDataSource::deleteSMS()");
		}

		long id = smsbean._id();
		System.out.println("SMS deleted with id: " + id);
		database.delete(TABLE_NAME, COLUMN_ID
				+ " = " + id, null);
	}

	/**
	 * Get the last SMS record inserted into the database.
	 * 
	 * @return SMSbean, or null when the table is empty
	 */
	public SMSBean getLastSMS() {
		if (Constants.CALL_TRACE_ENABLED) {
			Log.d("ALANTEST-CALL", "SMSDataSource::getLastSMS()");
		}

		// Picks the row with the highest _id. With autoincrement that is the most recently
		// inserted row, which can differ from the latest created text.
		String query = "SELECT a.* FROM " + TABLE_NAME
				+ " a " + " JOIN (SELECT MAX(" + COLUMN_ID
				+ ") AS " + COLUMN_ID + " FROM "
				+ TABLE_NAME + ")" + " AS b ON a." + COLUMN_ID
				+ " = b." + COLUMN_ID + " ";

		Cursor cursor = database.rawQuery(query, null);
		SMSBean last = cursor.moveToFirst() ? cursorToSMSBean(cursor) : null;
		cursor.close();
		return last;
	}

	/**
	 * Get all SMS conversation records for a certain account and contact
	 * 
	 * @param account
	 * @param contact
	 * 
	 * @return List of SMS records for account and contact in order of time
	 */
	public List<SMSBean> getAllSMSByContact(String account, String contact) {
		if (Constants.CALL_TRACE_ENABLED) {
			Log.d("ALANTEST-CALL", "SMSDataSource::getAllSMSByContact()");
		}

		List<SMSBean> smsBeans = new ArrayList<SMSBean>();
		
		// SQLite LIKE ignores ASCII case, and a % or _ inside account or contact acts as a
		// wildcard. Newest first.
		String query = "SELECT * FROM " + TABLE_NAME
				+ " WHERE " + COLUMN_ACCOUNT
				+ " LIKE ? AND " + COLUMN_CONTACT
				+ " LIKE ? ORDER BY " + COLUMN_CREATED + " DESC";
		
		String[] selectionArgs = { account, contact };
		
		Cursor cursor = database.rawQuery(query, selectionArgs);

		cursor.moveToFirst();
		
		while (!cursor.isAfterLast()) {
			SMSBean smsbean = cursorToSMSBean(cursor);
			smsBeans.add(smsbean);
			cursor.moveToNext();
		}
		
		// Make sure to close the cursor
		cursor.close();
		return smsBeans;
	}
	
	/**
	 * Get the latest SMS conversation from each contact in a flat result set
	 */
	public List<SMSBean> getLatestConversations() {
		if (Constants.CALL_TRACE_ENABLED) {
			Log.d("ALANTEST-CALL", "SMSDataSource::getLatestConversations()");
		}

		List<SMSBean> smsBeans = new ArrayList<SMSBean>();

		// One row per contact: the row with the highest _id for that contact. Grouping is by
		// contact only, so one contact used under several accounts yields a single row. Row order
		// is not specified.
		String query = "SELECT a.* " + "FROM "
				+ TABLE_NAME + " a " + " JOIN (" + "SELECT "
				+ COLUMN_CONTACT + ", " + "MAX(" + COLUMN_ID
				+ ")" + " AS " + COLUMN_ID + " " + "FROM "
				+ TABLE_NAME + " " + "GROUP BY " + COLUMN_CONTACT + ")" + " AS b "
				+ "ON a." + COLUMN_ID + " = b." + COLUMN_ID
				+ " ";

		Cursor cursor = database.rawQuery(query, null);

		cursor.moveToFirst();
		
		while (!cursor.isAfterLast()) {
			SMSBean smsbean = cursorToSMSBean(cursor);
			smsBeans.add(smsbean);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		return smsBeans;
	}

	/**
	 * Takes a 'return' cursor from any get function and converts to a SMSBean
	 */
	private SMSBean cursorToSMSBean(Cursor cursor) {
		System.out.print("SMSDataSource::cursorToSMSBean()");
		SMSBean smsbean = new SMSBean();
		smsbean.setId(cursor.getLong(0));
		smsbean.setAccount(cursor.getString(1));
		smsbean.setContact(cursor.getString(2));
		smsbean.setMessage(cursor.getString(3));
		
		// If the flag cannot be read, it is logged and the bean keeps its default flag.
		try {
			smsbean.setInboundFlag(cursor.getInt(4));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		smsbean.setCreated(cursor.getString(5));
		
		return smsbean;
	}
	
	/**
	 * This method will be called when an inbound SMS has been received and will be responsible
	 * for making changes to the db
	 * @param account
	 * @param msg
	 */
	public void recievedSMS(String account, SipMessage msg) {
		if (Constants.CALL_TRACE_ENABLED) {
			Log.d("ALANTEST-CALL", "SMSDataSource::recievedSMS()");
		}

		// The contact is the text between the first ':' and the first '@' of the sender, e.g.
		// "sip:1234@host" gives "1234".
		String sFrom = msg.getFrom().toString();
		int endOfNames = sFrom.indexOf("@");
		String sFromName = sFrom.substring(sFrom.indexOf(":")+1,endOfNames);
		// substring(0, length) yields the whole body. The record is stored as inbound.
		SMSBean message = this.createSMS(account, sFromName, msg.getBodyContent().substring(0,msg.getBodyContent().length()), true);
		SMS sms = new SMS();
		sms.recievedSMS(message);
		
	}
	
	public static void sendSMS() {
		if (Constants.CALL_TRACE_ENABLED) {
			Log.d("ALANTEST-CALL", "SMSDataSource::sendSMS()");
		}
	}
	
	/**
	 * Nothing in this class assigns instance, so this returns null until other code sets it.
	 */
	@Deprecated
	public static SMSDataSource getInstance() {
		if (Constants.CALL_TRACE_ENABLED) {
			Log.d("ALANTEST-CALL", "SMSDataSource::getInstance()");
		}

		return instance;
		
	}
}
