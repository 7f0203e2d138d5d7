// Stand-in for the SIP library's SipProfileState: an account's registration status read from the account store, not the real library.
package com.csipsimple.api;

import android.database.Cursor;

public class SipProfileState {
	private final int statusCode;

	/** c is positioned on a row of the accounts_status table. */
	public SipProfileState(Cursor c) {
		statusCode = c.getInt(c.getColumnIndexOrThrow("status_code"));
	}

	public int getStatusCode() {
		return statusCode;
	}
}
