// Stand-in for the SIP library's ISipService: an AIDL-style interface written by hand, local binder only, not the real library.
package com.csipsimple.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISipService extends IInterface {
	SipCallSession[] getCalls() throws RemoteException;
	SipProfileState getSipProfileState(int accountId) throws RemoteException;
	void makeCall(String number, int accountId) throws RemoteException;
	void hangup(int callId, int code) throws RemoteException;
	void forceStopService() throws RemoteException;

	abstract class Stub extends Binder implements ISipService {
		private static final String DESCRIPTOR = "com.csipsimple.api.ISipService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The service runs in the app's process, so the binder is the Stub itself. */
		public static ISipService asInterface(IBinder binder) {
			// A binder from another process gives null here, because there is no proxy.
			// AIDL-generated asInterface wraps such a binder in a Proxy instead.
			return binder == null ? null : (ISipService) binder.queryLocalInterface(DESCRIPTOR);
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
