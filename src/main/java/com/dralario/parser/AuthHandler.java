/*
 * Copies the three digest challenge fields into the default preferences, one store call per
 * element.
 */
package com.dralario.parser;

import android.content.Context;

/**
 * Reads a digest challenge, <authenticate><nonce/><realm/><qop/></authenticate>, into the
 * preferences nonce, realm and qop that createFormattedURL signs with.
 */
public class AuthHandler extends TextHandler {
	public AuthHandler(Context context) {
		super(context);
	}

	@Override
	void element(String name, String value) {
		// Every other element, the enclosing authenticate included, is ignored.
		if (name.equals("nonce") || name.equals("realm") || name.equals("qop")) {
			store(name, value);
		}
	}
}
