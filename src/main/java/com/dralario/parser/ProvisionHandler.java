/*
 * Parses the provisioning answer in one pass. start opens a fresh list when a list element begins,
 * each url element appends to it, and the list's closing tag hands that same list to the matching
 * APIBean setter. Single values go to APIBean as their elements end, and the two key URLs are
 * persisted with store.
 */
package com.dralario.parser;

import android.content.Context;

import com.dralario.util.APIBean;

import java.util.ArrayList;

/**
 * Reads the provisioning answer into APIBean: each list (an element ending in "_urls" or
 * "_server") holds <url> entries; the single values are encryption_key, minimum_version,
 * latest_version, last_provision, provision_refresh, http_connect_timeout and last_call_delay.
 * auth_key_url and provision_key_url, "~~~~"-joined, go to the preferences of the same names for
 * the next start. about and faq are cut out of the raw text by the callers.
 */
public class ProvisionHandler extends TextHandler {
	/**
	 * The list being built; each list element gets its own instance, so no two setters ever share
	 * one.
	 */
	private ArrayList<String> list;

	public ProvisionHandler(Context context) {
		super(context);
	}

	@Override
	void start(String name) {
		// Example: the api_urls opening tag creates an empty list, two url children add two
		// entries, and the api_urls closing tag passes that two-entry list to setApiUrls.
		if (name.endsWith("_urls") || name.endsWith("_server")) {
			list = new ArrayList<String>();
		}
	}

	@Override
	void element(String name, String value) {
		// Fetched for each element; it is the same process-wide instance every time.
		APIBean bean = APIBean.getInstance();
		if (name.equals("url")) {
			list.add(value);
		} else if (name.equals("api_urls")) {
			bean.setApiUrls(list);
		} else if (name.equals("balance_urls")) {
			bean.setBalanceUrls(list);
		} else if (name.equals("fund_urls")) {
			bean.setFundUrls(list);
		} else if (name.equals("call_history_urls")) {
			bean.setCallHistoryUrls(list);
		} else if (name.equals("last_call_urls")) {
			bean.setLastCallUrls(list);
		} else if (name.equals("log_urls")) {
			bean.setLogUrls(list);
		} else if (name.equals("sms_rate_urls")) {
			bean.setSmsRateUrls(list);
		} else if (name.equals("sms_send_urls")) {
			bean.setSmsSendUrls(list);
		} else if (name.equals("callerid_get_urls")) {
			bean.setCallerIdGetUrls(list);
		} else if (name.equals("callerid_register_urls")) {
			bean.setCallerIdRegisterUrls(list);
		} else if (name.equals("callerid_activate_urls")) {
			bean.setCallerIdActivateUrls(list);
		} else if (name.equals("callerid_deactivate_urls")) {
			bean.setCallerIdDeactivateUrls(list);
		} else if (name.equals("register_user_urls")) {
			bean.setRegisterUserUrls(list);
		} else if (name.equals("rate_urls")) {
			bean.setRateUrls(list);
		} else if (name.equals("sip_server")) {
			bean.setSipServer(list);
		} else if (name.equals("encryption_server")) {
			bean.setEncryptionServer(list);
		} else if (name.equals("encryption_key")) {
			bean.setENCRYPTION_KEY(value);
		} else if (name.equals("minimum_version")) {
			bean.setMinimumVersion(value);
		} else if (name.equals("latest_version")) {
			bean.setLatestVersion(value);
		} else if (name.equals("last_provision")) {
			bean.setLast_provision(value);
		} else if (name.equals("provision_refresh")) {
			bean.setProvision_refresh(value);
		} else if (name.equals("http_connect_timeout")) {
			bean.sethttpConnectTimeout(value);
		} else if (name.equals("last_call_delay")) {
			// last_call_delay has no setter and is assigned to the public field directly.
			bean.last_call_delay = value;
		} else if (name.equals("auth_key_url") || name.equals("provision_key_url")) {
			// These two go to preferences rather than APIBean, so they outlast the process; names
			// not matched anywhere in this chain are ignored.
			store(name, value);
		}
	}
}
