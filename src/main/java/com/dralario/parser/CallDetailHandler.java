/*
 * Spreads one call's details over BrandMain's static fields as each element ends, for the
 * after-call dialog, while the remaining balance goes through store.
 */
package com.dralario.parser;

import android.content.Context;

import com.selveren.BrandMain;

/**
 * Reads the last call, <call_detail><name/><number/><cost/><duration/><balance/></call_detail>,
 * into BrandMain's DESTINATION_NAME, DESTINATION_NUMBER, COST and DURATION, and the balance left
 * into the preference balance.
 */
public class CallDetailHandler extends TextHandler {
	public CallDetailHandler(Context context) {
		super(context);
	}

	@Override
	void element(String name, String value) {
		if (name.equals("name")) {
			BrandMain.DESTINATION_NAME = value;
		} else if (name.equals("number")) {
			BrandMain.DESTINATION_NUMBER = value;
		} else if (name.equals("cost")) {
			BrandMain.COST = value;
		} else if (name.equals("duration")) {
			BrandMain.DURATION = value;
		} else if (name.equals("balance")) {
			// Only the balance is persisted; the call fields stay until the next parse overwrites
			// them.
			store(name, value);
		}
	}
}
