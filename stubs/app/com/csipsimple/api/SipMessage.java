// Stand-in for the SIP library's SipMessage: an inbound SIP text message (sender and body), not the real library.
package com.csipsimple.api;

public class SipMessage {
	private final String from;
	private final String body;

	/** from is a SIP address such as "sip:1234@host". */
	public SipMessage(String from, String body) {
		this.from = from;
		this.body = body;
	}

	public String getFrom() {
		return from;
	}

	public String getBodyContent() {
		return body;
	}
}
