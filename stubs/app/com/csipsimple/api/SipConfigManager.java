// Stand-in for the SIP library's SipConfigManager: SIP settings kept in the default SharedPreferences, not the real library.
package com.csipsimple.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SipConfigManager {
	/**
	 * Settings are kept in the app's default SharedPreferences here, whereas the library keeps
	 * them behind its own content provider.
	 */
	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void setPreferenceStringValue(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}

	public static void setPreferenceBooleanValue(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}

	public static void setPreferenceIntegerValue(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

	public static String getPreferenceStringValue(Context context, String key, String defaultValue) {
		return prefs(context).getString(key, defaultValue);
	}

	public static boolean getPreferenceBooleanValue(Context context, String key, Boolean defaultValue) {
		return prefs(context).getBoolean(key, defaultValue);
	}

	public static int getPreferenceIntegerValue(Context context, String key) {
		return prefs(context).getInt(key, 0);
	}

	/** type is "wb" or "nb". */
	public static String getCodecKey(String codec, String type) {
		return "codec_" + type + "_" + codec;
	}
}
