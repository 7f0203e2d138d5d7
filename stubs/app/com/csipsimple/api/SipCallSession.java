// Stand-in for the SIP library's SipCallSession: one call's id, state, number and account, not the real library.
package com.csipsimple.api;

import android.os.Parcel;
import android.os.Parcelable;

public class SipCallSession implements Parcelable {
	/**
	 * Only CALLING and DISCONNECTED are defined here, while the library's InvState also names the
	 * states between them.
	 */
	public static class InvState {
		public static final int CALLING = 1;
		public static final int DISCONNECTED = 6;
	}

	public int callId;
	public int state;
	public String remoteContact;
	public int accId;

	public SipCallSession(int callId, int state, String remoteContact, int accId) {
		this.callId = callId;
		this.state = state;
		this.remoteContact = remoteContact;
		this.accId = accId;
	}

	public int getCallId() {
		return callId;
	}

	public boolean isActive() {
		return state != InvState.DISCONNECTED;
	}

	public boolean isAfterEnded() {
		return state == InvState.DISCONNECTED;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(callId);
		dest.writeInt(state);
		dest.writeString(remoteContact);
		dest.writeInt(accId);
	}

	public static final Parcelable.Creator<SipCallSession> CREATOR = new Parcelable.Creator<SipCallSession>() {
		public SipCallSession createFromParcel(Parcel in) {
			return new SipCallSession(in.readInt(), in.readInt(), in.readString(), in.readInt());
		}

		public SipCallSession[] newArray(int size) {
			return new SipCallSession[size];
		}
	};
}
