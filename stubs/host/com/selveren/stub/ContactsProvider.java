// Stand-in for Android's contacts provider, which Robolectric lacks: a ContentProvider on SQLite, not the real thing.
package com.selveren.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Authority com.android.contacts. "raw_contacts" holds each raw contact with its contact_id (its own
 * id unless given), display_name (the name the real provider derives), account and in_visible_group;
 * "data" holds the Data rows (mimetype, data1-data6). Queries of "data", "data/phones" and
 * "data/emails" read the Data rows joined with their raw contact; any other URI (the lookups of
 * QuickContactBadge) answers empty. Selections and sort orders go to SQLite as given.
 */
public class ContactsProvider extends ContentProvider {
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// A null name keeps this database in memory; the real provider stores contacts on disk.
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
						+ " display_name TEXT, account_name TEXT, account_type TEXT, in_visible_group INTEGER DEFAULT 1)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
						+ " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT)");
				db.execSQL("CREATE VIEW view_data AS SELECT data.*, contact_id, display_name, in_visible_group"
						+ " FROM data JOIN raw_contacts ON raw_contacts._id = raw_contact_id");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** The table or view a URI reads, or null; phones and emails are the Data rows of that mimetype. */
	private static String source(Uri uri) {
		String path = uri.getPath();
		if ("/raw_contacts".equals(path)) return "raw_contacts";
		if ("/data".equals(path)) return "view_data";
		if ("/data/phones".equals(path)) return "(SELECT * FROM view_data WHERE mimetype = 'vnd.android.cursor.item/phone_v2')";
		if ("/data/emails".equals(path)) return "(SELECT * FROM view_data WHERE mimetype = 'vnd.android.cursor.item/email_v2')";
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String from = source(uri);
		if (from == null) return new MatrixCursor(projection == null ? new String[] { "_id" } : projection);
		// Rows of an equal sort key keep their insertion order, as the real provider's do.
		return helper.getReadableDatabase().query(from, projection, selection, selectionArgs, null, null,
				sortOrder == null ? "_id" : sortOrder + ", _id");
	}

	/** A raw contact without contact_id becomes its own contact. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = "/raw_contacts".equals(uri.getPath()) ? "raw_contacts" : "/data".equals(uri.getPath()) ? "data" : null;
		if (table == null) return null;
		SQLiteDatabase db = helper.getWritableDatabase();
		long id = db.insert(table, null, values);
		if (table.equals("raw_contacts") && !values.containsKey("contact_id")) {
			db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] { id });
		}
		return id == -1 ? null : ContentUris.withAppendedId(uri, id);
	}

	/** Updates the Data rows the selection picks from the joined Data rows. */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Only /data updates here; the real provider also updates raw contacts.
		if (!"/data".equals(uri.getPath())) return 0;
		return helper.getWritableDatabase().update("data", values,
				"_id IN (SELECT _id FROM view_data" + (selection == null ? ")" : " WHERE " + selection + ")"), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Deletes nothing and returns 0, unlike the real provider, which deletes the selected
		// rows.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		// Null here; the real provider returns the MIME type of the URI.
		return null;
	}
}
