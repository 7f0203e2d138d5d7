/*
 * Declares the SMS table's name, columns and inbound flag values, and creates that table through
 * SQLiteOpenHelper. SMSDataSource statically imports these constants and reads result rows by
 * position, id at 0 through created at 5, so the column order in the create statement must match
 * those indexes. Every column but the autoincrement id is not null, so an insert with a null
 * account, contact or message fails.
 */
package com.dralario.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dralario.util.Constants;

public class SMSDatabaseHelper extends SQLiteOpenHelper {
	public static final String TABLE_NAME = "dralario_sms";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_ACCOUNT = "account";
	public static final String COLUMN_CONTACT = "contact";
	public static final String COLUMN_MESSAGE = "message";
	public static final String COLUMN_INBOUND_FLAG = "inbound_flag";
	public static final String COLUMN_CREATED = "created";
	/**
	 * Stored in the inbound flag column by createSMS: 1 for a received message, 0 for a sent one.
	 */
	public static final int FLAG_UNSET = 0;
	public static final int FLAG_SET = 1;

	private static final String DATABASE_NAME = "dralario_sms.db";
	private static final int DATABASE_VERSION = 1;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_NAME
			+ "( "
			+ COLUMN_ID
			+ " integer primary key autoincrement, "
			+ COLUMN_ACCOUNT
			+ " text not null, "
			+ COLUMN_CONTACT
			+ " text not null, "// Note duplicated contacts are possible as they can occur under different accounts
			+ COLUMN_MESSAGE
			+ " text not null, "
			+ COLUMN_INBOUND_FLAG
			+ " integer(1) not null, "
			// If the SMS is inbound, this will be set to 1,
			// if it is outbound it will be 0
			+ COLUMN_CREATED + " text not null" + ");";

	public SMSDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Run by SQLiteOpenHelper only when the database file does not yet exist, on the first
	 * getWritableDatabase call, which SMSDataSource.open makes.
	 */
	public void onCreate(SQLiteDatabase database) {
		if (Constants.CALL_TRACE_ENABLED) {
			Log.d("ALANTEST-CALL", "SMSDatabaseHelper::onCreate()");
		}

		database.execSQL(DATABASE_CREATE);
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (Constants.CALL_TRACE_ENABLED) {
			Log.d("ALANTEST-CALL", "SMSDatabaseHelper::onUpgrade()");
		}

		Log.w(SMSDatabaseHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		onCreate(db);
	}
}
