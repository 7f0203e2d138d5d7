package com.selveren;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import com.dralario.http.HttpListener;
import com.dralario.http.HttpRequest;
import com.dralario.parser.AuthHandler;
import com.dralario.util.APIBean;
import com.dralario.util.Constants;
import com.dralario.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Dial-pad tab activity that also receives every HTTP result and routes it by the shared static
 * HttpRequest.REQUEST_ID, not by anything carried in the response.
 */
public class BrandMain extends TabActivity implements View.OnClickListener,
		HttpListener {

	HttpRequest req;
	Button btnHash, btnStar, btnDel;

	TextView txtNumber, txtUser;
	ProgressDialog pd;

	private Button[] btns = new Button[10];

	public static int logReqNo = 0;
	public static int packageGetActiveReqNo = 0;
	public static boolean logInitiatedByUser = false;
	public static boolean IS_RE_REQUEST = false;
	public static int RE_REQUEST_ID = 0;
	public static int nc = 1;


	public void initDialPad() {
		if (Constants.CALL_TRACE_ENABLED) {
			Log.d("DEVTEST-CALL", "Main::initDialPad() on Thread " + android.os.Process.myTid());
		}
		txtNumber = (TextView) findViewById(R.id.txtNumber);
		// txtUser is not looked up in this method and must already be assigned before it is
		// called.
		txtUser.setText(PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext())
				.getString("username", ""));
		btnDel = (Button) findViewById(R.id.del);
		btns[0] = (Button) findViewById(R.id.n00);
		btns[1] = (Button) findViewById(R.id.n01);
		btns[2] = (Button) findViewById(R.id.n02);
		btns[3] = (Button) findViewById(R.id.n03);
		btns[4] = (Button) findViewById(R.id.n04);
		btns[5] = (Button) findViewById(R.id.n05);
		btns[6] = (Button) findViewById(R.id.n06);
		btns[7] = (Button) findViewById(R.id.n07);
		btns[8] = (Button) findViewById(R.id.n08);
		btns[9] = (Button) findViewById(R.id.n09);
		btnStar = (Button) findViewById(R.id.btnStar);
		btnHash = (Button) findViewById(R.id.btnHash);

		btnStar.setOnClickListener(this);
		btnHash.setOnClickListener(this);
		btnDel.setOnClickListener(this);

		// A long press on delete clears the whole number. Returning true consumes the event, so
		// the single-digit delete click does not also fire.
		btnDel.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				txtNumber.setText("");
				return true;
			}
		});

		// Covers indices 0 to 9, matching the ten-element btns array.
		for (int i = 0; i <= 9; i++)
			btns[i].setOnClickListener(this);

		// long press on 0 enters the international prefix
		btns[0].setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				// Returning true keeps the normal click on 0 from also appending a digit.
				txtNumber.append("+");
				return true;
			}
		});

	}

	

	/**
	 * Three paths: an "ERR:" result shows a dialog; an auth challenge (any id but 1) replays the
	 * interrupted request; anything else goes to the handler for HttpRequest.REQUEST_ID. The
	 * provision freshness check then runs after all three.
	 */
	public void notifyResponse(HttpRequest obj) {
		if (Constants.CALL_TRACE_ENABLED) {
			Log.d("DEVTEST-CALL", "Main::notifyResponse() on Thread " + android.os.Process.myTid());
		}

		String result = obj.getResult();
		Log.i("Api Result" + HttpRequest.REQUEST_ID, "* " + result);
		// Error results skip the handlers but still reach the reset and provision check at the
		// end.
		if (result.startsWith("ERR:")) {

			final String errorText = result;
			// Dialog work must happen on the UI thread; runOnUiThread posts it there when called
			// from another thread.
			runOnUiThread(new Runnable() {

				public void run() {

					if (pd != null) {
						pd.dismiss();
					}
					new AlertDialog.Builder(BrandMain.this)
							.setMessage(errorText).setTitle("Info")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton("OK", null).create().show();

				}
			});
		}
		else if (result.contains("<authenticate>") && result.contains("<nonce>") && HttpRequest.REQUEST_ID != 1) {
			// auth challenge: refresh the nonce and repeat the interrupted request
			IS_RE_REQUEST = true;
			// Captured before the replay, because the replay cases below assign
			// HttpRequest.REQUEST_ID themselves.
			RE_REQUEST_ID = HttpRequest.REQUEST_ID;
			try {
				// A parse failure is only printed; the replay below still runs.
				Xml.parse(result, new AuthHandler(getApplicationContext()));
			} catch (SAXException e) {
				e.printStackTrace();
			}
			// File logging happens only when the "Debug" preference is exactly "1".
			if (PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext())
					.getString("Debug", "").equals("1")) {
				Utils.writeLog("Result " + result + "\n got auth challange. refreshing nonce");
			}
			nc = 0;
			// Without <stale>, a session request goes out first, and the original request is then
			// replayed by the switch below either way.
			if (!result.contains("<stale>")) {
				if (PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
					Utils.writeLog("rerequesting session again.");
				}
				nc = 0;
				doSessionRequest();
			}
		// Ids 1 and 2 have no case, so they are never replayed here; a non-stale challenge on id 2
		// only triggers doSessionRequest.
		switch (RE_REQUEST_ID) {
		case 3:
			doProvisionRequest();
			break;
		case 4:
			doBalanceRequest();
			break;
		case 5:
			HttpRequest.REQUEST_ID = 5;
			String url = createFormattedURL(
					(String) APIBean.getInstance().getCallHistoryUrls().get(0),
					"call_history");

			if (PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext())
					.getString("Debug", "").equals("1")) {
				Utils.writeLog("----------------------Call history Request------------ ");
				Utils.writeLog("Call history Url :  " + url);

			}
			req.request(url);
			break;
		case 6:
			HttpRequest.REQUEST_ID = 6;
			String rechargeUrl = createFormattedURL((String) APIBean.getInstance()
					.getFundUrls().get(0), "recharge");

			if (PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext())
					.getString("Debug", "").equals("1")) {
				Utils.writeLog("----------------------Recharge Request------------ ");
				Utils.writeLog("Recharge url ::--- " + rechargeUrl);

			}
			req.request(rechargeUrl);
			break;
		case 7:
			final File file = new File(Environment.getExternalStorageDirectory()
					.getPath() + "selveren" + "Log_old.txt");

			final StringBuilder text = new StringBuilder();
			// A missing or unreadable file is ignored and leaves the text empty, which skips the
			// upload below.
			try {
				BufferedReader br = new BufferedReader(new FileReader(file));
				String line;

				while ((line = br.readLine()) != null) {
					text.append(line);
					text.append('\n');
				}
				br.close();
			} catch (IOException e2) {
			}

			final String logText = text.toString();

           // The URL is built on the worker thread, so logReqNo is read when the thread runs, not
           // when the case is entered.
           new Thread() {
			
			@Override
			public void run() {
				 String url=createFormattedURL((String) APIBean.getInstance()
							.getLogUrls().get(logReqNo),
							"log");
				// The log file name is appended to the log URL.
				url = url + "selveren" + "Log_old.txt";
				 HttpRequest.REQUEST_ID=7;
				 if (PreferenceManager.getDefaultSharedPreferences(
							getApplicationContext()).getString(
							"Debug", "").equals("1")) {
						Utils.writeLog("----------------------Log upload Request------------ ");
						Utils.writeLog("log upload url ::--- " + url);

					}
				String[] str = new String[2];
				str[0] = logText;
				// An empty log is never posted, so no response arrives for it.
				if (!logText.equals("")) {
					req.post(url, str);
				}
			}
		}.start();
           break;
		   case 8:
			final File file1 = new File(Environment.getExternalStorageDirectory()
					.getPath() + "selveren" + "Log_sip_old.txt");

			final StringBuilder text1 = new StringBuilder();
			try {
				BufferedReader br1 = new BufferedReader(new FileReader(file1));
				String line1;

				while ((line1 = br1.readLine()) != null) {
					text1.append(line1);
					text1.append('\n');
				}
				br1.close();
			} catch (IOException e3) {
			}

			final String logText1 = text1.toString();
			
           new Thread() {
			
			@Override
			public void run() {
				 String url=createFormattedURL((String) APIBean.getInstance()
							.getLogUrls().get(logReqNo),
							"log");
				url = url + "selveren" + "Log_sip_old.txt";
				 HttpRequest.REQUEST_ID=8;
				 if (PreferenceManager.getDefaultSharedPreferences(
							getApplicationContext()).getString(
							"Debug", "").equals("1")) {
						Utils.writeLog("----------------------Log upload Request------------ ");
						Utils.writeLog("log upload url ::--- " + url);

					}
				String[] str = new String[2];
				str[0] = logText1;
				if (!logText1.equals("")) {
					req.post(url, str);
				}
			}
		}.start();
           break;
		case 9:
			HttpRequest.REQUEST_ID = 9;
			
			String smsRateUrl = createFormattedURL((String) APIBean.getInstance()
					.getSmsRateUrls().get(0), "sms_rate");

			if (PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext())
					.getString("Debug", "").equals("1")) {
				Utils.writeLog("----------------------Sms Rate Request------------ ");
				Utils.writeLog("Sms Rate url ::--- " + smsRateUrl);

			}
			
			req.request(smsRateUrl);
			break;
		case 10:
			HttpRequest.REQUEST_ID = 10;
			  
			String smsSendUrl = createFormattedURL((String) APIBean.getInstance()
					.getSmsSendUrls().get(0), "sms_send");

			if (PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext())
					.getString("Debug", "").equals("1")) {
				Utils.writeLog("----------------------Sms Send Request------------ ");
				Utils.writeLog("Sms Send url ::--- " + smsSendUrl);

			}
			
			req.request(smsSendUrl);
			break;

			case 11:
			HttpRequest.REQUEST_ID = 11;
			String urlcidget = createFormattedURL((String) APIBean.getInstance()
					.getCallerIdGetUrls().get(0), "cid_get");
			
			if (PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext())
					.getString("Debug", "").equals("1")) {
				Utils.writeLog("----------------------Get Caller ID Request------------ ");
				Utils.writeLog("Get Caller ID url ::--- " + urlcidget);

			}
			req.request(urlcidget);

			break;

			case 12:
			HttpRequest.REQUEST_ID = 12;
			String urlcidregister = createFormattedURL((String) APIBean.getInstance()
					.getCallerIdRegisterUrls().get(0), "cid_register");

			if (PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext())
					.getString("Debug", "").equals("1")) {
				Utils.writeLog("----------------------Register Caller ID Request------------ ");
				Utils.writeLog("Register Caller ID url ::--- " + urlcidregister);

			}
			req.request(urlcidregister);

			break;
		

			case 13:
			HttpRequest.REQUEST_ID = 13;
			String urlcidactivate = createFormattedURL((String) APIBean.getInstance()
					.getCallerIdActivateUrls().get(0), "cid_activate");

			if (PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext())
					.getString("Debug", "").equals("1")) {
				Utils.writeLog("----------------------Activate Caller ID Request------------ ");
				Utils.writeLog("Activate Caller ID url ::--- " + urlcidactivate);

			}
			req.request(urlcidactivate);

			break;

			case 14:
			HttpRequest.REQUEST_ID = 14;
			String urlciddeactivate = createFormattedURL((String) APIBean.getInstance()
					.getCallerIdDeactivateUrls().get(0), "cid_deactivate");

			if (PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext())
					.getString("Debug", "").equals("1")) {
				Utils.writeLog("----------------------Deactivate Caller ID Request------------ ");
				Utils.writeLog("Deactivate Caller ID url ::--- " + urlciddeactivate);

			}
			req.request(urlciddeactivate);
			break;

		case 15:
			  // Cases 15 to 17 send from a new thread and set HttpRequest.REQUEST_ID there, just
			  // before the request.
			  new Thread() {
				
				@Override
				public void run() {
					HttpRequest.REQUEST_ID=15;
					String url=createFormattedURL((String) APIBean.getInstance().getLastCallUrls().get(0)
							,"call_detail");
					if (PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext())
							.getString("Debug", "").equals("1")) {
								Utils.writeLog("Re Reuesting call detail , url "+url);
						}
						req.request(url);
				}
			}.start();
			
			
			break;
		case 16:
			new Thread() {
				@Override
				public void run() {
					HttpRequest.REQUEST_ID=16;
					String url=createFormattedURL((String) APIBean.getInstance().getRateUrls().get(0),"rate");
					if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
						Utils.writeLog("Re Reuesting rate  , url "+url);
					}
					req.request(url);
				}
			}.start();
			break;
		case 17:
			new Thread() {
				@Override
				public void run() {
					HttpRequest.REQUEST_ID=17;
					// packageGetActiveReqNo picks which API URL gets the package_get_active path
					// appended.
					String url=createFormattedURL((String) APIBean.getInstance().getApiUrls().get(packageGetActiveReqNo)+"/ascent/package_get_active","package_get_active");
					if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
						Utils.writeLog("Packaage Info  , url "+url);
					}
					req.request(url);
				}
			}.start();
			break;
		}
		} else {
			// Ids with no case here, 16 among them, get no handling beyond the provision check.
			switch (HttpRequest.REQUEST_ID) {
			case 1:
				handleAuthResponse(result);
				break;
			case 2:
				handleSessionResponse(result);
				break;
			case 3:
				handleProvisionResponse(result);

				if (PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext())
						.getString("Debug", "").equals("1")) {
					Utils.writeLog("Provision Response : " + result);
				}
				break;
			case 4:
				handleBalanceResponse(result);
				break;
			case 5:

				handleCalllogResponse(result);
				break;
			case 6:
				handleRechageResponse(result);
				break;
			case 7:
				handleLogfileUploadResponse(result);
				break;
				case 8:
				handleLogfileUploadResponse(result);
				break;
				case 9:
			    handleSmsRateResponse(result);
				break;
				case 10:
				handleSmsSendResponse(result);
				break;
				case 11:
				handleCidGetResponse(result);
				break;
				case 12:
				handleCidRegisterResponse(result);
				break;
				 case 13:
				handleCidActivateResponse(result);
				break;
				 case 14:
				handleCidDeactivateResponse(result);
				break;
				case 15:
					if (PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext())
							.getString("Debug", "").equals("1")) {
								Utils.writeLog("Call Detail response "+result);
						}
					handleCallDetailResponse(result);
					break;
				case 17:
					handleAccountPackageInfoResponse(result);
					break;					 
			}

		}
		// Cleared after every result, including "ERR:" ones.
		IS_RE_REQUEST = false;
		// Re-provisions once last provision plus refresh interval is older than the server
		// timestamp, e.g. 1000 + 3600 = 4600 < 4700 triggers it. A null or non-numeric value lands
		// in the catch, and the check is skipped.
		try {
			int lastp = Integer.parseInt(APIBean.getInstance().getLast_provision());
			int refreshInterval = Integer.parseInt(APIBean.getInstance().getProvision_refresh());
			int sysTimestamp = Integer.parseInt(APIBean.getInstance().getTimestamp());
			
			if((lastp+refreshInterval)<sysTimestamp){
				doProvisionRequest();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	


	/**
	 * Failure is detected by an "error" prefix here, not the "ERR:" prefix used in notifyResponse.
	 * This method only ever increments logReqNo, so the next upload starts from the URL reached
	 * last.
	 */
	private void handleLogfileUploadResponse(String result) {
		if (Constants.CALL_TRACE_ENABLED) {
			Log.d("DEVTEST-CALL", "Main::handleFileUploadResponse() on Thread " + android.os.Process.myTid());
		}

		if (result.startsWith("error")) {
			if (PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext())
					.getString("Debug", "").equals("1")) {
				Utils.writeLog("Log file upload result." + result);
			}
			// retry the upload with the next log url, if any
			if (logReqNo < APIBean.getInstance().getLogUrls().size() - 1) {
				logReqNo++;
				final String logText;
				String fileName;
				File file;
				StringBuilder text = new StringBuilder();
				// A user-started upload resends the current log; otherwise the old log is resent.
				if (logInitiatedByUser) {
					fileName = "selverenLog.txt";
				} else {
					fileName = "selverenLog_old.txt";
				}
				file = new File(Environment.getExternalStorageDirectory()
						.getPath() + fileName);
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

				logText = text.toString();

				new Thread() {
					
					@Override
					public void run() {
						  String url = createFormattedURL((String) APIBean.getInstance()
									.getLogUrls().get(logReqNo),
									"log");
							if (logInitiatedByUser) {
								url = url + "selveren" + "Log.txt";
							} else {
								url = url + "selveren" + "Log_old.txt";
							}
							// Retries are always tagged 7, so a successful retry continues into
							// the sip log upload below.
							HttpRequest.REQUEST_ID=7;
							 if (PreferenceManager.getDefaultSharedPreferences(
											getApplicationContext()).getString(
											"Debug", "").equals("1")) {
										Utils.writeLog("----------------------Log upload Request------------ ");
										Utils.writeLog("log upload url ::--- " + url);

									}
							String[] str = new String[2];
							str[0] = logText;
							if (!logText.equals("")) {
								req.post(url, str);
							}
					}
				}.start();
				
			} else {
				final String logResult = result;
				runOnUiThread(new Runnable() {

					public void run() {
						if (pd != null) {
							pd.cancel();
						}
						Log.i("Log result ::", logResult);
						if (logInitiatedByUser) {

							Toast.makeText(
									BrandMain.this,
									"Log file upload unsuccessful."
											+ "error <4444>", Toast.LENGTH_LONG)
									.show();
							logInitiatedByUser = false;
						}
					}
				});

			}
		} else {
			final String logResult = result;
			runOnUiThread(new Runnable() {

				public void run() {
					if (pd != null) {
						pd.cancel();
					}
					Log.i("Log result ::", logResult);
					
					// Upload 7 succeeding chains the sip log upload and deletes the old log;
					// upload 8 succeeding deletes the sip log and ends a user-started upload.
					if(HttpRequest.REQUEST_ID==7){
						postSipLogs();
						final File file = new File(Environment.getExternalStorageDirectory()
								.getPath() + "selveren" + "Log_old.txt");
						boolean logdelete;
						logdelete = file.delete();
						Utils.writeLog("log deleted : "+logdelete);
					}
					else if(HttpRequest.REQUEST_ID==8){
						final File fileSip = new File(Environment.getExternalStorageDirectory()
								.getPath() + "selveren" + "Log_sip_old.txt");
						boolean siplogdelete;
						siplogdelete = fileSip.delete();
						Utils.writeLog("Sip log deleted : "+siplogdelete);
						if (logInitiatedByUser) {
							Toast.makeText(BrandMain.this,
									"Log file upload successful.",
									Toast.LENGTH_LONG).show();
							logInitiatedByUser = false;
						}
					}
				}
			});
		}
		
	}

	

}
