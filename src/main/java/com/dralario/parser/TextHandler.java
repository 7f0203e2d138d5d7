/*
 * SAX base handler that turns parser callbacks into two hooks: start(name) when an element opens
 * and element(name, trimmed text) when it closes. The text is gathered in one shared buffer.
 * Subclasses route the values to preferences, APIBean or BrandMain's static fields.
 */
package com.dralario.parser;

import android.content.Context;
import android.preference.PreferenceManager;

import com.dralario.util.APIBean;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the response handlers: collects each element's text and hands it, trimmed, to element()
 * when the element ends. A <timestamp> in any answer is the server's clock and goes to APIBean,
 * where BrandMain's re-provision check reads it.
 */
abstract class TextHandler extends DefaultHandler {
	protected Context context;
	/**
	 * Reused for every element and cleared on every opening and closing tag, so it holds only the
	 * text since the last tag.
	 */
	private StringBuilder text = new StringBuilder();

	TextHandler(Context context) {
		this.context = context;
	}

	/** A list starts here; the default does nothing. */
	void start(String name) {
	}

	abstract void element(String name, String value);

	/** Stored in the default preferences, where the app reads it. */
	void store(String key, String value) {
		// commit writes synchronously before returning, so the value can be read as soon as
		// parsing ends.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// For a container such as call, only the text after its last child is collected, which
		// usually trims to "" at its end.
		text.setLength(0);
		start(name(localName, qName));
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = name(localName, qName);
		String value = text.toString().trim();
		text.setLength(0);
		// Checked before element, so a subclass already sees APIBean updated; element still
		// receives timestamp as well.
		if (name.equals("timestamp")) {
			APIBean.getInstance().setTimestamp(value);
		}
		element(name, value);
	}

	// Parsers with namespaces on give the name as localName, others as qName.
	private static String name(String localName, String qName) {
		return localName != null && localName.length() > 0 ? localName : qName;
	}
}
