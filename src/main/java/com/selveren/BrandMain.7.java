package com.selveren;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.csipsimple.api.ISipService;
import com.dralario.http.HttpListener;
import com.dralario.http.HttpRequest;
import com.dralario.util.APIBean;
import com.dralario.util.Constants;
import com.dralario.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import org.zoolu.tools.MD5;

public class BrandMain extends TabActivity implements View.OnClickListener,
		HttpListener {

	private static ISipService service;
	public static String CALL_NUMBER = "";
	HttpRequest req;
	String strCoupanNo = "";
	public static int call_history_count = 10;
	public static String APP_VERSION = "app_version";

	public static int logReqNo = 0;
	public static int nc = 1;

	private static AlertDialog m_AlertDlg;
	private static EditText txtboxPhoneNumber;

	private static EditText txtboxMessage;
	private static Button btnSmsSend;
	private static Button btnSmsCancel;

	private static String strSmsPhoneNumber = "";
	private static String strSmsMessage = "";

	public static boolean logInitiatedByUser = false;

	public static String strCidPhoneNumber;
	public static String strCidActivationCode;

	long registeredProfileId = -1;

	public String createFormattedURL(String p_url, String p_requestType) {
		String formatedURL = "";
		String realm = "YOUR_API_USERNAME";
		String pass = "YOUR_API_SECRET";
		String HA1 = MD5.asHex(MD5.digest(realm + ":"
				+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("realm", "") + ":" + pass));
		String requestPath = "";
		if (p_url.contains("//")) {
			requestPath = p_url.substring(p_url.indexOf("//") + 2);
			Log.i("Request Path", "" + requestPath);
		}
		if (requestPath.contains("/")) {
			requestPath = requestPath.substring(requestPath.indexOf("/"));
		}
		Log.i("Request Path", "" + requestPath);
		String HA2;
		if (p_requestType.equals("log")) {
			HA2 = MD5.asHex(MD5.digest("POST" + ":" + requestPath));
		} else {
			HA2 = MD5.asHex(MD5.digest("GET" + ":" + requestPath));
		}
		String cnonce = Utils.createRandomString(8).trim();
		nc++;
		// Digest-style response: MD5(HA1:nonce:nc:cnonce:qop:HA2)
		String response = MD5.asHex((MD5.digest(HA1
				+ ":"
				+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("nonce", "")
				+ ":"
				+ Utils.leftPad(8, Integer.toHexString(nc)) + ":"
				+ cnonce + ":"
				+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("qop", "")
				+ ":" + HA2)));

		if (p_requestType.equals("balance")) {
			// Balance Url format
			formatedURL = p_url
					+ "?"
					+ "session_id="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", "")
					+ "&" + "response=" + response + "&" + "nc="
					+ Utils.leftPad(8, Integer.toHexString(nc)) + "&"
					+ "cnonce=" + cnonce + "&" + "account="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "") + "&"
					+ "pin=" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "");
		} else if (p_requestType.equals("session")) {
			// Session Url.
			formatedURL = p_url + "?" + "username=" + realm + "&" + "nonce="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("nonce", "") + "&"
					+ "response=" + response.toLowerCase() + "&" + "nc="
					+ Utils.leftPad(8, Integer.toHexString(nc)) + "&"
					+ "cnonce=" + cnonce;
		} else if (p_requestType.equals("provision")) {
			// Provision Url
			String brand = "selveren", platform_id = "android", os_name = "android", os_version = Build.VERSION.RELEASE, version = APP_VERSION;
			formatedURL = p_url
					+ "?"
					+ "session_id="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", "")
					+ "&" + "response=" + response + "&" + "nc="
					+ Utils.leftPad(8, Integer.toHexString(nc)) + "&"
					+ "cnonce=" + cnonce + "&" + "version=" + version + "&"
					+ "platform_id=" + platform_id + "&" + "os_name="
					+ os_name + "&" + "os_version=" + os_version + "&"
					+ "brand=" + brand;
			if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("mode", "")
					.equals("")) {
				formatedURL += "&mode="
						+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("mode",
								"");
			}

		} else if (p_requestType.equals("call_history")) {

			// Call History Url.
			formatedURL = p_url
					+ "?"
					+ "session_id="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", "")
					+ "&" + "response=" + response + "&" + "nc="
					+ Utils.leftPad(8, Integer.toHexString(nc)) + "&"
					+ "cnonce=" + cnonce + "&" + "account="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "") + "&"
					+ "pin=" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "") + "&" + "count="
					+ call_history_count + "&" + "offset=" + "0";
		} else if (p_requestType.equals("recharge")) {
			// Recharge Url
			formatedURL = p_url
					+ "?"
					+ "session_id="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", "")
					+ "&" + "response=" + response + "&" + "nc="
					+ Utils.leftPad(8, Integer.toHexString(nc)) + "&"
					+ "cnonce=" + cnonce + "&" + "account="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "") + "&"
					+ "pin=" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "") + "&" + "coupon="
					+ strCoupanNo;
		} else if (p_requestType.equals("log")) {
			// Log Url
			formatedURL = p_url
					+ "?"
					+ "session_id="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", "")
					+ "&" + "response=" + response + "&" + "nc="
					+ Utils.leftPad(8, Integer.toHexString(nc)) + "&"
					+ "cnonce=" + cnonce + "&" + "account="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "") + "&"
					+ "filename=";
		} else if (p_requestType.equals("sms_rate")) {

			// Rate Url
			formatedURL = p_url
					+ "?"
					+ "session_id="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", "")
					+ "&" + "response=" + response + "&" + "nc="
					+ Utils.leftPad(8, Integer.toHexString(nc)) + "&"
					+ "cnonce=" + cnonce + "&" + "account="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "") + "&"
					+ "pin=" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "") + "&destination="
					+ strSmsPhoneNumber;

		} else if (p_requestType.equals("sms_send")) {

			// SendSMS Url
			formatedURL = p_url
					+ "?"
					+ "session_id="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", "")
					+ "&" + "response=" + response + "&" + "nc="
					+ Utils.leftPad(8, Integer.toHexString(nc)) + "&"
					+ "cnonce=" + cnonce + "&" + "account="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "") + "&"
					+ "pin=" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "") + "&destination="
					+ strSmsPhoneNumber + "&" + "message=" + strSmsMessage;

		} else if (p_requestType.substring(0, 4).equals("cid_")) {

			// Cid Url
			formatedURL = p_url
					+ "?"
					+ "session_id="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", "")
					+ "&" + "response=" + response + "&" + "nc="
					+ Utils.leftPad(8, Integer.toHexString(nc)) + "&"
					+ "cnonce=" + cnonce + "&" + "account="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "") + "&"
					+ "pin=" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "") + "&phonenumber="
					+ strCidPhoneNumber + "&" + "activationcode="
					+ strCidActivationCode;

		} else if (p_requestType.equals("call_detail")) {

			// Call detail Url
			formatedURL = p_url
					+ "?"
					+ "session_id="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", "")
					+ "&" + "response=" + response + "&" + "nc="
					+ Utils.leftPad(8, Integer.toHexString(nc)) + "&"
					+ "cnonce=" + cnonce + "&" + "account="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "") + "&"
					+ "pin=" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "");

		} else if (p_requestType.equals("package_get_active")) {

			// Package Url
			formatedURL = p_url
					+ "?"
					+ "session_id="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", "")
					+ "&" + "response=" + response + "&" + "nc="
					+ Utils.leftPad(8, Integer.toHexString(nc)) + "&"
					+ "cnonce=" + cnonce + "&" + "account="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "") + "&"
					+ "pin=" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "");

		}
		return formatedURL;
	}

	void call_menu(TextView view) {

		if (Constants.CALL_TRACE_ENABLED) Log.d("DEVTEST-CALL", "Main::call_menu() on Thread " + android.os.Process.myTid());

		final TextView tv = view;
		String s = tv.getText().toString();
		CALL_NUMBER = s;
		if (m_AlertDlg != null) {
			m_AlertDlg.cancel();
		}

		if (s.length() == 0) {
			m_AlertDlg = new AlertDialog.Builder(this)
					.setMessage(R.string.empty).setTitle(R.string.app_name)
					.setIcon(R.drawable.ic_launcher).setCancelable(true)
					.show();
		} else if (s.equals("****")) {
			showModeSettingScreen();
		} else if (!haveNetworkConnection()) {
			new AlertDialog.Builder(this)
					.setMessage(R.string.notfast)
					.setTitle(R.string.app_name)
					.setIcon(R.drawable.ic_launcher)
					.setCancelable(true)
					.setPositiveButton("Settings",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent i = new Intent(
											Settings.ACTION_WIRELESS_SETTINGS);
									startActivityForResult(i, 0);
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							}).show();
		} else {
			try {
				service.makeCall(s, (int) registeredProfileId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	void call_menu(String s) {

		if (Constants.CALL_TRACE_ENABLED) Log.d("DEVTEST-CALL", "Main::call_menu(2) on Thread " + android.os.Process.myTid());

		CALL_NUMBER = s;
		if (m_AlertDlg != null) {
			m_AlertDlg.cancel();
		}

		if (s.length() == 0) {
			m_AlertDlg = new AlertDialog.Builder(this)
					.setMessage(R.string.empty).setTitle(R.string.app_name)
					.setIcon(R.drawable.ic_launcher).setCancelable(true)
					.show();
		} else if (s.equals("****")) {
			showModeSettingScreen();
		} else if (!haveNetworkConnection()) {
			new AlertDialog.Builder(this)
					.setMessage(R.string.notfast)
					.setTitle(R.string.app_name)
					.setIcon(R.drawable.ic_launcher)
					.setCancelable(true)
					.setPositiveButton("Settings",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent i = new Intent(
											Settings.ACTION_WIRELESS_SETTINGS);
									startActivityForResult(i, 0);
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							}).show();
		} else {
			try {
				service.makeCall(s, (int) registeredProfileId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	private void postDebugLogs() {

		if (Constants.CALL_TRACE_ENABLED) Log.d("DEVTEST-CALL", "Main::postDebugLogs() on Thread " + android.os.Process.myTid());

		String filename = android.os.Environment.getExternalStorageDirectory()
				.getPath()
				+ "selveren" + "Log_old.txt";

		File file = new File(filename);
		StringBuilder text = new StringBuilder();

		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
			br.close();
		} catch (IOException e) {
		}

		final String logText = text.toString();

		new Thread() {
			public void run() {
				logReqNo = 0;
				String logUrl = createFormattedURL(
						APIBean.getInstance().getLogUrls().get(0), "log")
						+ "selveren" + "Log_old.txt";
				HttpRequest.REQUEST_ID = 7;

				if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "")
						.equals("1")) {
					Utils.writeLog("----------------------Log upload Request------------ ");
					Utils.writeLog("log upload url ::--- " + logUrl);
				}
				String[] str = new String[2];
				str[0] = logText;
				if (!logText.equals("")) {
					req.post(logUrl, str);

				}

			}
		}.start();
	}

	private void postSipLogs() {

		if (Constants.CALL_TRACE_ENABLED) Log.d("DEVTEST-CALL", "Main::postSipLogs() on Thread " + android.os.Process.myTid());

		String log_sip_filename;

		if (logInitiatedByUser) {
			log_sip_filename = "selverenLog_sip.txt";
		} else {
			log_sip_filename = "selverenLog_sip_old.txt";
		}

		String filename = android.os.Environment.getExternalStorageDirectory()
				.getPath() + log_sip_filename;

		File file = new File(filename);
		StringBuilder text = new StringBuilder();

		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
			br.close();
		} catch (IOException e) {
		}

		final String logText = text.toString();

		new Thread() {
			public void run() {
				logReqNo = 0;
				String logUrl = createFormattedURL(
						APIBean.getInstance().getLogUrls().get(0), "log")
						+ "selveren" + "Log_sip_old.txt";
				HttpRequest.REQUEST_ID = 8;

				if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "")
						.equals("1")) {
					Utils.writeLog("----------------------Log upload Request------------ ");
					Utils.writeLog("log upload url ::--- " + logUrl);
				}
				String[] str = new String[2];
				str[0] = logText;
				if (!logText.equals("")) {
					req.post(logUrl, str);

				}

			}
		}.start();
	}

	public boolean haveNetworkConnection() {

		boolean HaveConnectedWifi = false;
		boolean HaveConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					HaveConnectedWifi = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					HaveConnectedMobile = true;
		}
		return HaveConnectedWifi || HaveConnectedMobile;

	}

	public void showSmsScreen() {

		if (Constants.CALL_TRACE_ENABLED) Log.d("DEVTEST-CALL", "Main::showSMSScreen() on Thread " + android.os.Process.myTid());

		final Dialog dialog_sms = new Dialog(this);
		dialog_sms.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog_sms.setContentView(R.layout.sms);

		txtboxPhoneNumber = (EditText) dialog_sms.findViewById(R.id.edtTo);
		txtboxMessage = (EditText) dialog_sms.findViewById(R.id.edtMsg);

		txtboxMessage.setImeOptions(EditorInfo.IME_ACTION_DONE);

		if (strSmsPhoneNumber.length() > 1) {
			if (txtboxMessage != null) {
				txtboxMessage.requestFocus();
			}
		}

		txtboxPhoneNumber.setText(strSmsPhoneNumber);

		btnSmsSend = (Button) dialog_sms.findViewById(R.id.btnSmsSend);
		btnSmsCancel = (Button) dialog_sms.findViewById(R.id.btnSmsCancel);

		btnSmsSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				strSmsPhoneNumber = txtboxPhoneNumber.getText().toString()
						.replace("-", "").replace("(", "").replace(")", "");

				try {
					strSmsMessage = URLEncoder.encode(txtboxMessage.getText()
							.toString(), "UTF-8");

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				smsSendRequest(strSmsPhoneNumber, strSmsMessage);
			}
		});

		btnSmsCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog_sms.cancel();
			}
		});

		dialog_sms.show();
	}

}
