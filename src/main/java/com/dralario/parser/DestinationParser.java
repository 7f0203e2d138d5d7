/*
 * Writes the destination name and its rate, as sent, into BrandMain's static fields; other
 * elements are ignored.
 */
package com.dralario.parser;

import android.content.Context;

import com.selveren.BrandMain;

/**
 * Reads a call rate, <rate_info><destination/><rate/></rate_info>, into BrandMain.DESTINATION and
 * DESTINATION_RATE.
 */
public class DestinationParser extends TextHandler {
	public DestinationParser(Context context) {
		super(context);
	}

	@Override
	void element(String name, String value) {
		if (name.equals("destination")) {
			BrandMain.DESTINATION = value;
		} else if (name.equals("rate")) {
			BrandMain.DESTINATION_RATE = value;
		}
	}
}
