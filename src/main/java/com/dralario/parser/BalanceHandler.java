/*
 * Saves the balance element's text in the default preferences and ignores every other element.
 */
package com.dralario.parser;

import android.content.Context;

/**
 * Reads <balance> into the preference balance that the main screen shows.
 */
public class BalanceHandler extends TextHandler {
	public BalanceHandler(Context context) {
		super(context);
	}

	@Override
	void element(String name, String value) {
		if (name.equals("balance")) {
			store(name, value);
		}
	}
}
