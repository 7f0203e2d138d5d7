/*
 * Builds signed query strings for balance, session and provisioning requests, and can start an
 * auth request on a background thread from URLs kept in default shared preferences. The signature
 * follows the digest pattern: an MD5 of user, stored realm and a fixed secret is combined with the
 * stored nonce, a counter, a random client nonce, the stored qop and a hash of the request path.
 * Realm, nonce, qop, session id and mode are all read from preferences at call time.
 */
package com.dralario.http;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dralario.util.Utils;
import com.selveren.BrandMain;

import java.util.ArrayList;

import org.zoolu.tools.MD5;

public class HttpManager implements HttpListener {
	static Context context;
	static HttpManager manager;
	public static boolean IS_RE_REQUEST = false;
	public static int RE_REQUEST_ID = 0;

	ArrayList<String> arAuthList;
	ArrayList<String> arProvisionList;
	
	int arAuthRequestNo=0;
	int arProvisionRequestNo=0;
	int arSessionRequestNo=0;
	static HttpRequest req;

	/**
	 * Returns the one shared manager, creating it on the first call; every call replaces the
	 * static context, so later preference reads use the most recently passed one.
	 */
	public static HttpManager getInstance(Context cntx) {
		context = cntx;
		if (manager == null) {
			manager = new HttpManager();
		}

		return manager;
	}

	@Override
	public void notifyResponse(HttpRequest req) {
	}

	private void getApis() {
		try {
			Thread t = new Thread() {
				public void run() {
					HttpRequest.REQUEST_ID = 1;
					// When no auth_key_url is stored, a built-in auth URL is requested; otherwise
					// the stored value may hold several URLs joined by "~~~~".
					if (PreferenceManager.getDefaultSharedPreferences(context).getString("auth_key_url", "").equals("")) {
						req.request("https://auth.provider.example:56921/auth" + "?" + "username=" + "demouser");
					} else {
						String strAuth = PreferenceManager.getDefaultSharedPreferences(context).getString("auth_key_url", "");

						// Everything from the last "~~~~" on is dropped: "a~~~~b~~~~" becomes
						// "a~~~~b", which is split below into two URLs, while "a~~~~b" becomes
						// just "a".
						if (strAuth.contains("~~~~")) {
							strAuth = strAuth.substring(0, strAuth.lastIndexOf("~~~~"));
						}

						arAuthList = new ArrayList<String>();

						if (strAuth.contains("~~~~")) {
							String[] strUrls = strAuth.split("~~~~");
							int noOfUrls = strUrls.length;
							for (int i = 0; i < noOfUrls; i++) {
								arAuthList.add(strUrls[i]);
							}

							arAuthRequestNo = 0;
							req.request(arAuthList.get(0) + "?" + "username=" + "demouser");
							return;
						} else {
							if (!strAuth.trim().equals(""))
								req.request(strAuth + "?" + "username=" + "demouser");
						}
					}
				}
			};
			t.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String createFormattedURL(String strUrl, String reqtype) {
		String formatedURL = "";

		// Get HA1
		String HA1 = MD5.asHex(MD5.digest("demouser" + ":" + PreferenceManager.getDefaultSharedPreferences(context).getString("realm", "") + ":" + "YOUR_API_SECRET"));
		
		//get HA2
		String requestPath = "";//whatever follows the host part of the URL
		if (strUrl.contains("//")) {
			requestPath = strUrl.substring(strUrl.indexOf("//") + 2);
			Log.i("Request Path", "" + requestPath);
		}
		if (requestPath.contains("/")) {
			requestPath = requestPath.substring(requestPath.indexOf("/"));
		}
		Log.i("Request Path", "" + requestPath);

		String HA2 = MD5.asHex(MD5.digest("GET:" + requestPath));
		String cnonce = Utils.createRandomString(8).trim();
		String response = "";
		// The counter is bumped once per call, and that one value, in hex through Utils.leftPad
		// with width 8, goes into both the hash and the nc parameter.
		BrandMain.nc++;
		response = MD5.asHex(MD5.digest(HA1 + ":" + PreferenceManager.getDefaultSharedPreferences(context).getString("nonce", "") + ":" + Utils.leftPad(8, Integer.toHexString(BrandMain.nc)) + ":" + cnonce + ":" + PreferenceManager.getDefaultSharedPreferences(context).getString("qop", "") + ":" + HA2));

		if (reqtype.equals("balance")) {
			formatedURL = strUrl + "?" + "session_id=" + PreferenceManager.getDefaultSharedPreferences(context).getString("session_id", "") + "&" + "response=" + response + "&" + "nc=" + Utils.leftPad(8, Integer.toHexString(BrandMain.nc)) + "&" + "cnonce=" + cnonce + "&"
					+ "account=" + "05550000000" + "&"
					+ "pin=" + "YOUR_PIN";
		} else if (reqtype.equals("session")) {
			// Only the session URL lowercases the response and sends user and nonce instead of the
			// stored session id; any other reqtype than these three returns an empty string.
			formatedURL = strUrl + "?" + "username=" + "demouser" + "&" + "nonce=" + PreferenceManager.getDefaultSharedPreferences(context).getString("nonce", "") + "&" + "response=" + response.toLowerCase() + "&" + "nc=" + Utils.leftPad(8, Integer.toHexString(BrandMain.nc)) + "&" + "cnonce=" + cnonce;
		} else if (reqtype.equals("provision")) {
			String brand = "selveren";
			String platform_id = "android";
			String os_name = "android";
			String os_version = Build.VERSION.RELEASE;
			String version = BrandMain.APP_VERSION;
			formatedURL = strUrl + "?" + "session_id=" + PreferenceManager.getDefaultSharedPreferences(context).getString("session_id", "") + "&" + "response=" + response + "&" + "nc=" + Utils.leftPad(8, Integer.toHexString(BrandMain.nc)) + "&" + "cnonce=" + cnonce + "&" + "version=" + version + "&" + "platform_id="
					+ platform_id + "&" + "os_name=" + os_name + "&" + "os_version=" + os_version + "&" + "brand=" + brand;

			if (!PreferenceManager.getDefaultSharedPreferences(context).getString("mode", "").equals("")) {
				formatedURL = formatedURL + "&mode=" + PreferenceManager.getDefaultSharedPreferences(context).getString("mode", "");
			}
		}

		return formatedURL;
	}
}
