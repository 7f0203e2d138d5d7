/*
 * Persists the session id from the answer into the default preferences and ignores every other
 * element.
 */
package com.dralario.parser;

import android.content.Context;

/**
 * Reads <session><session_id/></session> into the preference session_id that every later request
 * carries.
 */
public class SessionHandler extends TextHandler {
	public SessionHandler(Context context) {
		super(context);
	}

	@Override
	void element(String name, String value) {
		if (name.equals("session_id")) {
			store(name, value);
		}
	}
}
