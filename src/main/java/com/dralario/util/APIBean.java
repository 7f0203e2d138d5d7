/*
 * Singleton shared by the parsers and the request code. ProvisionHandler writes through the
 * setters while parsing, and request senders read the lists and settings afterwards. Getters
 * return the stored lists themselves, so a caller that edits a returned list changes what every
 * later reader sees; the tests do this to insert failing URLs. All scalar values are kept as the
 * server's text, not parsed numbers.
 */
package com.dralario.util;

import java.util.ArrayList;

/**
 * Process-wide holder of what provisioning gives: the URL list of each request kind (the first
 * entry is used, later ones are failovers), the SIP and TLS servers, the encryption key, the
 * versions, the timestamps of the re-provision check and the HTTP timeout. Filled by
 * ProvisionHandler; lists stay null and values unset until then.
 */
public class APIBean {
	/**
	 * Created lazily on the first getInstance call and never reset, so values from one
	 * provisioning stay until a later one overwrites them.
	 */
	private static APIBean instance;

	/**
	 * Each list field holds the very list its setter was given and is replaced wholesale by the
	 * next call; it stays null while no answer has carried that element.
	 */
	private ArrayList<String> apiUrls;
	private ArrayList<String> balanceUrls;
	private ArrayList<String> fundUrls;
	private ArrayList<String> callHistoryUrls;
	private ArrayList<String> lastCallUrls;
	private ArrayList<String> logUrls;
	private ArrayList<String> smsRateUrls;
	private ArrayList<String> smsSendUrls;
	private ArrayList<String> callerIdGetUrls;
	private ArrayList<String> callerIdRegisterUrls;
	private ArrayList<String> callerIdActivateUrls;
	private ArrayList<String> callerIdDeactivateUrls;
	private ArrayList<String> registerUserUrls;
	private ArrayList<String> rateUrls;
	/**
	 * sipServer and encryptionServer come from elements ending in _server rather than _urls, but
	 * they are filled the same way.
	 */
	private ArrayList<String> sipServer;
	private ArrayList<String> encryptionServer;
	/** "" means no key was provisioned, which the app reports as error 4005. */
	private String ENCRYPTION_KEY = "";
	/**
	 * Both versions are stored exactly as received; nothing here compares them.
	 */
	private String minimumVersion;
	private String latestVersion;
	/** Server time, last provisioning time and refresh interval, in seconds. */
	private String timestamp;
	private String last_provision;
	private String provision_refresh;
	/** In ms; null when not provisioned. */
	private String httpConnectTimeout;
	/** Seconds to wait after a call before asking for its details. */
	public String last_call_delay;

	/**
	 * synchronized so two threads asking at the same moment still end up with a single instance.
	 */
	public static synchronized APIBean getInstance() {
		if (instance == null) {
			instance = new APIBean();
		}
		return instance;
	}

	/**
	 * Neither direction copies: the setter keeps the caller's list, and the getter hands out that
	 * same list.
	 */
	public ArrayList<String> getApiUrls() { return apiUrls; }
	public void setApiUrls(ArrayList<String> urls) { apiUrls = urls; }
	public ArrayList<String> getBalanceUrls() { return balanceUrls; }
	public void setBalanceUrls(ArrayList<String> urls) { balanceUrls = urls; }
	public ArrayList<String> getFundUrls() { return fundUrls; }
	public void setFundUrls(ArrayList<String> urls) { fundUrls = urls; }
	public ArrayList<String> getCallHistoryUrls() { return callHistoryUrls; }
	public void setCallHistoryUrls(ArrayList<String> urls) { callHistoryUrls = urls; }
	public ArrayList<String> getLastCallUrls() { return lastCallUrls; }
	public void setLastCallUrls(ArrayList<String> urls) { lastCallUrls = urls; }
	public ArrayList<String> getLogUrls() { return logUrls; }
	public void setLogUrls(ArrayList<String> urls) { logUrls = urls; }
	public ArrayList<String> getSmsRateUrls() { return smsRateUrls; }
	public void setSmsRateUrls(ArrayList<String> urls) { smsRateUrls = urls; }
	public ArrayList<String> getSmsSendUrls() { return smsSendUrls; }
	public void setSmsSendUrls(ArrayList<String> urls) { smsSendUrls = urls; }
	public ArrayList<String> getCallerIdGetUrls() { return callerIdGetUrls; }
	public void setCallerIdGetUrls(ArrayList<String> urls) { callerIdGetUrls = urls; }
	public ArrayList<String> getCallerIdRegisterUrls() { return callerIdRegisterUrls; }
	public void setCallerIdRegisterUrls(ArrayList<String> urls) { callerIdRegisterUrls = urls; }
	public ArrayList<String> getCallerIdActivateUrls() { return callerIdActivateUrls; }
	public void setCallerIdActivateUrls(ArrayList<String> urls) { callerIdActivateUrls = urls; }
	public ArrayList<String> getCallerIdDeactivateUrls() { return callerIdDeactivateUrls; }
	public void setCallerIdDeactivateUrls(ArrayList<String> urls) { callerIdDeactivateUrls = urls; }
	public ArrayList<String> getRegisterUserUrls() { return registerUserUrls; }
	public void setRegisterUserUrls(ArrayList<String> urls) { registerUserUrls = urls; }
	public ArrayList<String> getRateUrls() { return rateUrls; }
	public void setRateUrls(ArrayList<String> urls) { rateUrls = urls; }
	public ArrayList<String> getSipServer() { return sipServer; }
	public void setSipServer(ArrayList<String> servers) { sipServer = servers; }
	public ArrayList<String> getEncryptionServer() { return encryptionServer; }
	public void setEncryptionServer(ArrayList<String> servers) { encryptionServer = servers; }

	/**
	 * Scalar setters store the text as given; setTimestamp is also called by TextHandler for any
	 * answer that carries a timestamp.
	 */
	public String getENCRYPTION_KEY() { return ENCRYPTION_KEY; }
	public void setENCRYPTION_KEY(String key) { ENCRYPTION_KEY = key; }
	public String getMinimumVersion() { return minimumVersion; }
	public void setMinimumVersion(String version) { minimumVersion = version; }
	public String getLatestVersion() { return latestVersion; }
	public void setLatestVersion(String version) { latestVersion = version; }
	public String getTimestamp() { return timestamp; }
	public void setTimestamp(String seconds) { timestamp = seconds; }
	public String getLast_provision() { return last_provision; }
	public void setLast_provision(String seconds) { last_provision = seconds; }
	public String getProvision_refresh() { return provision_refresh; }
	public void setProvision_refresh(String seconds) { provision_refresh = seconds; }
	public String gethttpConnectTimeout() { return httpConnectTimeout; }
	public void sethttpConnectTimeout(String ms) { httpConnectTimeout = ms; }
}
