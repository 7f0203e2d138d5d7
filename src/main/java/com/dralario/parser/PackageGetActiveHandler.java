/*
 * Collects the text of every package element, in document order, into a list the caller reads
 * after parsing.
 */
package com.dralario.parser;

import android.content.Context;

import java.util.ArrayList;

/**
 * Reads the account's active plans, <packages><package/>...</packages>, in order.
 */
public class PackageGetActiveHandler extends TextHandler {
	private ArrayList<String> packages = new ArrayList<String>();

	public PackageGetActiveHandler(Context context) {
		super(context);
	}

	public ArrayList<String> getPackages() {
		// The live list, not a copy; it keeps growing if the same handler parses again.
		return packages;
	}

	@Override
	void element(String name, String value) {
		if (name.equals("package")) {
			packages.add(value);
		}
	}
}
