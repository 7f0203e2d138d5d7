// Stand-in for the SIP library's AccountListUtils: an account's status label read from the account store, not the real library.
package com.csipsimple.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;

import com.csipsimple.api.SipProfile;
import com.csipsimple.api.SipProfileState;

public class AccountListUtils {
	public static class AccountStatusDisplay {
		public String statusLabel;
	}

	/** "Registered" when the store holds status code 200 for the account, otherwise "Not registered". */
	public static AccountStatusDisplay getAccountDisplay(Context context, long accountId) {
		AccountStatusDisplay display = new AccountStatusDisplay();
		display.statusLabel = "Not registered";
		Cursor c = context.getContentResolver().query(
				ContentUris.withAppendedId(SipProfile.ACCOUNT_STATUS_ID_URI_BASE, accountId), null, null, null, null);
		if (c != null) {
			if (c.moveToFirst() && new SipProfileState(c).getStatusCode() == 200)
				display.statusLabel = "Registered";
			c.close();
		}
		return display;
	}
}
