// Stand-in for the SIP library's SipService: registers the active accounts and keeps call sessions locally, no SIP traffic; not the real library.
package com.csipsimple.service;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.csipsimple.api.ISipService;
import com.csipsimple.api.SipCallSession;
import com.csipsimple.api.SipProfile;
import com.csipsimple.api.SipProfileState;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/** Answers the action com.csipsimple.service.SipService; its binder is an ISipService. */
public class SipService extends Service {
	private final Map<Integer, SipCallSession> calls = new LinkedHashMap<Integer, SipCallSession>();
	private int nextCallId = 1;

	private final ISipService.Stub binder = new ISipService.Stub() {
		public SipCallSession[] getCalls() {
			return calls.values().toArray(new SipCallSession[0]);
		}

		public SipProfileState getSipProfileState(int accountId) {
			Cursor c = getContentResolver().query(
					ContentUris.withAppendedId(SipProfile.ACCOUNT_STATUS_ID_URI_BASE, accountId), null, null, null, null);
			try {
				return c.moveToFirst() ? new SipProfileState(c) : null;
			} finally {
				c.close();
			}
		}

		// A placed call stays in CALLING until it is hung up, because no INVITE is sent; a call
		// through a real SIP stack would go on to ring, connect or fail.
		public void makeCall(String number, int accountId) {
			SipCallSession call = new SipCallSession(nextCallId++, SipCallSession.InvState.CALLING, number, accountId);
			calls.put(call.callId, call);
			log("Call " + call.callId + " to " + number + " on account " + accountId);
			callChanged(call);
		}

		/** An unknown call id is ignored. */
		public void hangup(int callId, int code) {
			SipCallSession call = calls.remove(callId);
			if (call == null)
				return;
			// Ending a call only marks the session DISCONNECTED here; no BYE goes out to any peer.
			call.state = SipCallSession.InvState.DISCONNECTED;
			log("Call " + callId + " ended with code " + code);
			callChanged(call);
		}

		public void forceStopService() {
			stopSelf();
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		registerAccounts();
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		registerAccounts();
		return binder;
	}

	/** Every active account gets status 200 "Registered". */
	private void registerAccounts() {
		Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI, new String[] { "id" }, "active=?", new String[] { "1" }, null);
		while (c.moveToNext()) {
			ContentValues status = new ContentValues();
			status.put("status_code", 200);
			status.put("status_text", "Registered");
			getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_STATUS_ID_URI_BASE, c.getLong(0)), status, null, null);
			log("Account " + c.getLong(0) + " registered (200)");
		}
		c.close();
		sendBroadcast(new Intent("com.csipsimple.service.REGISTRATION_CHANGED"));
	}

	private void callChanged(SipCallSession call) {
		sendBroadcast(new Intent("com.csipsimple.service.CALL_CHANGED").putExtra("call_info", call));
	}

	/** With the app's Debug preference "1", appends to the SIP log that the app renames and uploads. */
	private void log(String line) {
		if (!PreferenceManager.getDefaultSharedPreferences(this).getString("Debug", "").equals("1"))
			return;
		try {
			FileWriter w = new FileWriter(Environment.getExternalStorageDirectory().getPath() + "/selverenLog_sip.txt", true);
			w.write(new Date() + " " + line + "\n");
			w.close();
		} catch (IOException e) {
		}
	}
}
