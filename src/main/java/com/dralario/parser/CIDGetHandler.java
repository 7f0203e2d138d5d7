/*
 * Writes the caller ID state straight into BrandMain's static fields as each element ends; none of
 * it goes to preferences.
 */
package com.dralario.parser;

import android.content.Context;

import com.selveren.BrandMain;

/**
 * Reads <callerid><number/><requested/><activated/></callerid> into BrandMain.strCallerId,
 * bCallerIdRequested and bCallerIdActivated ("true" or "false").
 */
public class CIDGetHandler extends TextHandler {
	public CIDGetHandler(Context context) {
		super(context);
	}

	@Override
	void element(String name, String value) {
		if (name.equals("number")) {
			// Interned: BrandMain tests strCallerId == "" by reference.
			BrandMain.strCallerId = value.intern();
		} else if (name.equals("requested")) {
			// Boolean.valueOf gives true only for "true" in any letter case; other text, an empty
			// element included, gives false.
			BrandMain.bCallerIdRequested = Boolean.valueOf(value);
		} else if (name.equals("activated")) {
			BrandMain.bCallerIdActivated = Boolean.valueOf(value);
		}
	}
}
