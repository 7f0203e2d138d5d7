/*
 * Static helpers with no shared state except one SecureRandom: a debug log writer, a random string
 * source for the digest cnonce, zero padding and phone-number digit filtering.
 */
package com.dralario.util;

import android.os.Environment;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {
	private static final String TAG = "Utils";
	private static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
	/**
	 * One shared generator for every call; SecureRandom is thread-safe, so concurrent callers need
	 * no lock.
	 */
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Appends one time-stamped line to the debug log, "selverenLog.txt" in the storage folder, which
	 * Splash renames and the mode dialog uploads.
	 */
	public static synchronized void writeLog(String text) {
		try {
			// The true argument opens the file in append mode, so earlier lines are kept and each
			// call adds one line.
			FileWriter writer = new FileWriter(Environment.getExternalStorageDirectory().getPath() + "/selverenLog.txt", true);
			writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + text + "\n");
			writer.close();
		} catch (IOException e) {
			Log.e(TAG, "Unable to write the log: " + e.getMessage());
		}
	}

	/** length random lower-case letters and digits, used as the digest cnonce. */
	public static String createRandomString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// nextInt(36) picks a uniform index into the 36 characters; a length of 0 gives "".
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		return sb.toString();
	}

	/** Pads text with leading zeros to width characters, e.g. (8, "1a") gives "0000001a". */
	public static String leftPad(int width, String text) {
		StringBuilder sb = new StringBuilder();
		// The loop starts at the text's length, so text already at or past width is returned
		// unchanged, e.g. (2, "abc") gives "abc".
		for (int i = text.length(); i < width; i++) {
			sb.append('0');
		}
		return sb.append(text).toString();
	}

	/**
	 * Keeps only the digits of a phone number as written in contacts, e.g. "(555) 123-4567" gives
	 * "5551234567". keepPlus keeps a leading "+" for international numbers.
	 */
	public static String filterNumber(String number, boolean keepPlus) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < number.length(); i++) {
			char c = number.charAt(i);
			// A "+" counts only while nothing has been kept yet, so "+44 20" gives "+4420" but
			// "1+2" gives "12"; with keepPlus false every "+" is dropped.
			if (Character.isDigit(c) || (keepPlus && c == '+' && sb.length() == 0)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
