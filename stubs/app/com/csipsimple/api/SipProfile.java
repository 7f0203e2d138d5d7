// Stand-in for the SIP library's SipProfile: a SIP account row of the account store and its URIs, not the real library.
package com.csipsimple.api;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

public class SipProfile {
	public static final Uri ACCOUNT_URI = Uri.parse("content://com.csipsimple.db/accounts");
	public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse("content://com.csipsimple.db/accounts/");
	public static final Uri ACCOUNT_STATUS_ID_URI_BASE = Uri.parse("content://com.csipsimple.db/accounts_status/");

	public long id = -1;
	public String display_name;
	public String acc_id;
	public String reg_uri;
	public int reg_use_proxy;
	public String[] proxies;
	public String data;
	public int datatype;
	public int reg_timeout;
	public boolean active;
	public int contact_rewrite_method;
	public int priority;
	public String realm;
	public int transport;
	public int rtp_port;
	public String username;
	public int publish_enabled;
	public boolean mwi_enabled;

	/** One column per field; the proxies are joined with "|". A new profile (id -1) leaves the id to the store. */
	public ContentValues getDbContentValues() {
		// Only these columns are filled here; the library's SipProfile writes more, such as the
		// wizard and media settings.
		ContentValues v = new ContentValues();
		if (id != -1)
			v.put("id", id);
		v.put("display_name", display_name);
		v.put("acc_id", acc_id);
		v.put("reg_uri", reg_uri);
		v.put("reg_use_proxy", reg_use_proxy);
		v.put("proxy", proxies == null ? null : TextUtils.join("|", proxies));
		v.put("data", data);
		v.put("datatype", datatype);
		v.put("reg_timeout", reg_timeout);
		v.put("active", active);
		v.put("contact_rewrite_method", contact_rewrite_method);
		v.put("priority", priority);
		v.put("realm", realm);
		v.put("transport", transport);
		v.put("rtp_port", rtp_port);
		v.put("username", username);
		v.put("publish_enabled", publish_enabled);
		v.put("mwi_enabled", mwi_enabled);
		return v;
	}
}
