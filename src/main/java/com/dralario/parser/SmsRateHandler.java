/*
 * Writes the message rate text into BrandMain.strSmsRate; other elements are ignored.
 */
package com.dralario.parser;

import android.content.Context;

import com.selveren.BrandMain;

/**
 * Reads <sms_rate><rate/></sms_rate>, the price of one message as a plain number, into
 * BrandMain.strSmsRate.
 */
public class SmsRateHandler extends TextHandler {
	public SmsRateHandler(Context context) {
		super(context);
	}

	@Override
	void element(String name, String value) {
		if (name.equals("rate")) {
			BrandMain.strSmsRate = value;
		}
	}
}
