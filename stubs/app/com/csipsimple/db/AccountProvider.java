// Stand-in for the SIP library's account store: a ContentProvider on SQLite for the accounts and their registration status, not the real library.
package com.csipsimple.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.csipsimple.api.SipProfile;

/**
 * Authority com.csipsimple.db. "accounts" holds one row per SipProfile, "accounts_status" one row
 * per account id with status_code and status_text. A URI ending in an id selects that row.
 */
public class AccountProvider extends ContentProvider {
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "sipaccounts.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE accounts (id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, acc_id TEXT,"
						+ " reg_uri TEXT, reg_use_proxy INTEGER, proxy TEXT, data TEXT, datatype INTEGER, reg_timeout INTEGER,"
						+ " active INTEGER, contact_rewrite_method INTEGER, priority INTEGER, realm TEXT, transport INTEGER,"
						+ " rtp_port INTEGER, username TEXT, publish_enabled INTEGER, mwi_enabled INTEGER)");
				db.execSQL("CREATE TABLE accounts_status (id INTEGER PRIMARY KEY, status_code INTEGER, status_text TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static boolean hasId(Uri uri) {
		return uri.getPathSegments().size() > 1;
	}

	private static String where(Uri uri, String selection) {
		if (!hasId(uri))
			return selection;
		return TextUtils.isEmpty(selection) ? "id=?" : "id=? AND (" + selection + ")";
	}

	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		if (!hasId(uri))
			return selectionArgs;
		String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
		args[0] = uri.getLastPathSegment();
		if (selectionArgs != null)
			System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = helper.getReadableDatabase().query(uri.getPathSegments().get(0), projection, where(uri, selection),
				whereArgs(uri, selectionArgs), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insert(uri.getPathSegments().get(0), null, values);
		if (id == -1)
			return null;
		Uri row = ContentUris.withAppendedId(uri.getPathSegments().get(0).equals("accounts")
				? SipProfile.ACCOUNT_ID_URI_BASE : SipProfile.ACCOUNT_STATUS_ID_URI_BASE, id);
		getContext().getContentResolver().notifyChange(row, null);
		return row;
	}

	/** A status row is written whole (created if missing); an account row is updated. */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		int count;
		if (uri.getPathSegments().get(0).equals("accounts_status") && hasId(uri)) {
			values.put("id", ContentUris.parseId(uri));
			count = db.insertWithOnConflict("accounts_status", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1 ? 0 : 1;
		} else {
			count = db.update(uri.getPathSegments().get(0), values, where(uri, selection), whereArgs(uri, selectionArgs));
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Nothing is deleted and zero rows are always reported, whatever the URI or selection, whereas
	 * a ContentProvider is expected to remove the matching rows and return their count.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
