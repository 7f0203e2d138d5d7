package com.selveren;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.csipsimple.api.SipCallSession;
import com.dralario.http.HttpListener;
import com.dralario.http.HttpRequest;
import com.dralario.parser.CallDetailHandler;
import com.dralario.parser.DestinationParser;
import com.dralario.parser.PackageGetActiveHandler;
import com.dralario.util.APIBean;
import com.dralario.util.Constants;
import com.dralario.util.Utils;
import java.util.ArrayList;

import org.xml.sax.SAXException;

public class BrandMain extends TabActivity implements View.OnClickListener, HttpListener {
	private int currentCallId = -1;
	
	private boolean callStateChanged = false;
	
	
	Dialog dialog;
	Dialog callInfoDialog;
	Dialog accountPackageDlg;
	HttpRequest req;
	ProgressDialog pd;
	TextView txtBalance;
	TextView txtNumber;
	
	
	public static Boolean bCallerIdRequested;
	public static Boolean bCallerIdActivated;
	public static int cidRegisterReqNo = 0;
	public static int cidActivateReqNo = 0;
	public static int packageGetActiveReqNo = 0;
	private static Dialog dialog_curr_view;
	private static TextView lblCIDtext;
	private static Button btnCIDDisable;
	private static TextView lblCIDStep1;
	private static TextView lblCIDStep2;
	private static EditText txtCallerId;
	private static EditText txtCIDValidationCode;
	private static Button btnCIDMobileSubmit;
	private static Button btnCIDCodeSubmit;
	private static Button btnCIDWhyMobile;
	public static String strCallerId = "";
	
	public static String DESTINATION_NAME = "";
	public static String DESTINATION_NUMBER = "";
	public static String COST = "";
	public static String DURATION = "";

	
	/** Caller ID Registration Response handler */
	private void handleCidRegisterResponse(String result)
	{
		if (Constants.CALL_TRACE_ENABLED)
		{
			Log.d("ALANTEST-CALL", "Main::onhandleCidRegisterResponse() on Thread " + android.os.Process.myTid());
		}
		if (result.startsWith("error")) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			if (pref.getString("Debug", "").equals("1"))
				Utils.writeLog("Register Caller ID request result." + result);
			// Fallback rule: each error moves to the next register URL until the last index is
			// reached. With 3 URLs the tries use indices 0, 1 and 2, and an error on index 2 shows
			// the error dialog instead. The counter is not reset here.
			if (cidRegisterReqNo < APIBean.getInstance().getCallerIdRegisterUrls().size()-1) {
				cidRegisterReqNo++;
				final String url = createFormattedURL((String) APIBean.getInstance().getCallerIdRegisterUrls().get(cidRegisterReqNo), "cid_register");
				new Thread() {
					public void run() {
						// REQUEST_ID is a shared static. It is written on the request thread
						// immediately before the request is sent.
						HttpRequest.REQUEST_ID = 12;
						if (pref.getString("Debug", "").equals("1"))
						{
							Utils.writeLog("----------------------Register Caller ID Request------------ ");
							Utils.writeLog("Register Caller ID url ::--- " + url);
						}
						req.request(url);
					}
				}.start();
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						if (pd != null)
							pd.dismiss();
						
						new AlertDialog.Builder(BrandMain.this)
						   .setMessage("Error (4444) : Register Caller ID was unsuccessful")
						   .setTitle("Info")
						   .setIcon(android.R.drawable.ic_dialog_info)
						   .setPositiveButton("OK", null)
						   .create()
						   .show();
					}
				});
			}
		} else {
			// Caller ID registered successfully
			bCallerIdActivated = false;
			bCallerIdRequested = false;
			callerIdUpdateUI();
		}
	}
	
	/** Caller ID Activation Response handler */
	private void handleCidActivateResponse(String result)
	{
		if (Constants.CALL_TRACE_ENABLED)
		{
			Log.d("ALANTEST-CALL", "Main::onhandleCidActivateResponse() on Thread " + android.os.Process.myTid());
		}
		if (result.startsWith("error")) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			if (pref.getString("Debug", "").equals("1"))
				Utils.writeLog("Activate Caller ID request result." + result);
			// Same fallback walk as registration, over the activate URLs and their own counter.
			if (cidActivateReqNo < APIBean.getInstance().getCallerIdActivateUrls().size()-1) {
				cidActivateReqNo++;
				final String url = createFormattedURL((String) APIBean.getInstance().getCallerIdActivateUrls().get(cidActivateReqNo), "cid_activate");
				new Thread() {
					public void run() {
						HttpRequest.REQUEST_ID = 13;
						if (pref.getString("Debug", "").equals("1"))
						{
							Utils.writeLog("----------------------Activate Caller ID Request------------ ");
							Utils.writeLog("Activate Caller ID url ::--- " + url);
						}
						req.request(url);
					}
				}.start();
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						if (pd != null)
							pd.dismiss();
						
						new AlertDialog.Builder(BrandMain.this)
						   .setMessage("Error (4444) : Register Caller ID was unsuccessful")
						   .setTitle("Info")
						   .setIcon(android.R.drawable.ic_dialog_info)
						   .setPositiveButton("OK", null)
						   .create()
						   .show();
					}
				});
			}
		} else {
			// Caller ID activated successfully
			bCallerIdActivated = true;
			// Activation success marks the ID as both requested and activated, which makes
			// callerIdUpdateUI hide the setup controls.
			bCallerIdRequested = true;
			callerIdUpdateUI();
		}
	}

	private void callerIdUpdateUI()
	{
		if (Constants.CALL_TRACE_ENABLED)
		{
			Log.d("ALANTEST-CALL", "Main::callerIdUpdateUI() on Thread " + android.os.Process.myTid());
		}
		// Views are written from the UI thread because the response handlers that call this can
		// run on other threads.
		runOnUiThread(new Runnable() {
			public void run() {
				// Set up the controls
				try {
					lblCIDtext = (TextView) dialog_curr_view.findViewById(R.id.lblCIDtext);
					btnCIDDisable = (Button) dialog_curr_view.findViewById(R.id.btnCIDDisable);
					btnCIDWhyMobile = (Button) dialog_curr_view.findViewById(R.id.btnCIDWhyMobile);
					lblCIDStep1 = (TextView) dialog_curr_view.findViewById(R.id.lblCIDStep1);
					txtCallerId = (EditText) dialog_curr_view.findViewById(R.id.txtCallerId);
					btnCIDMobileSubmit = (Button) dialog_curr_view.findViewById(R.id.btnCIDMobileSubmit);
					lblCIDStep2 = (TextView) dialog_curr_view.findViewById(R.id.lblCIDStep2);
					txtCIDValidationCode = (EditText) dialog_curr_view.findViewById(R.id.txtCIDValidationCode);
					btnCIDCodeSubmit = (Button) dialog_curr_view.findViewById(R.id.btnCIDCodeSubmit);
				} catch (Exception e) {
					// If controls not opened, ignore
					return;
				}

				// Both flags start as null. Defaulting them here keeps the boolean checks below
				// from unboxing null.
				if (bCallerIdActivated == null) {
					bCallerIdActivated = false;
					bCallerIdRequested = false;
				}
				
				if (strCallerId == "" || !bCallerIdActivated) {
					// Show configuration controls
					// update UI respectively to the current Caller ID state
					if (bCallerIdRequested) {
						lblCIDtext.setText("pending activation.");
					} else {
						lblCIDtext.setText("not set.");
					}
					btnCIDDisable.setVisibility(View.GONE);
					btnCIDWhyMobile.setVisibility(View.VISIBLE);
					lblCIDStep1.setVisibility(View.VISIBLE);
					txtCallerId.setVisibility(View.VISIBLE);
					btnCIDMobileSubmit.setVisibility(View.VISIBLE);
					lblCIDStep2.setVisibility(View.VISIBLE);
					txtCIDValidationCode.setVisibility(View.VISIBLE);
					btnCIDCodeSubmit.setVisibility(View.VISIBLE);
					
					if (strCallerId != "" && bCallerIdRequested) {
						txtCallerId.setText(strCallerId);
						txtCIDValidationCode.requestFocus();
					}
				} else {
					// Hide configuration controls
					lblCIDtext.setText(strCallerId);
					btnCIDWhyMobile.setVisibility(View.GONE);
					lblCIDStep1.setVisibility(View.GONE);
					txtCallerId.setVisibility(View.GONE);
					btnCIDMobileSubmit.setVisibility(View.GONE);
					lblCIDStep2.setVisibility(View.GONE);
					txtCIDValidationCode.setVisibility(View.GONE);
					btnCIDCodeSubmit.setVisibility(View.GONE);
					btnCIDDisable.setVisibility(View.VISIBLE);
				}
				
				if (pd != null) pd.dismiss();
			}
		});
	}
	
	/** Call Detail Response handler */
	public void handleCallDetailResponse(String result) {		
		// A parse failure is ignored, and the dialog still shows the current DESTINATION_NAME,
		// DESTINATION_NUMBER, COST and DURATION values.
		try {
			Xml.parse(result, new CallDetailHandler(getApplicationContext()));
		} catch (Exception e) {
		}
		
		// update balance
		runOnUiThread(new Runnable() {
			public void run() {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// Shows the stored "balance" preference, or an empty string if it has never been
				// set.
				txtBalance.setText(pref.getString("balance", ""));
			}
		});
		
		// show after-call info
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (pd != null) 
						pd.dismiss();
					// Dismissing any earlier dialog first keeps at most one call-detail dialog
					// open.
					if (callInfoDialog != null)
						callInfoDialog.dismiss();
					
					callInfoDialog = new Dialog(BrandMain.this);
					callInfoDialog.setTitle("Call Detail");
					callInfoDialog.setContentView(R.layout.call_detail);
					
					// Setup the controls
					Button btnCallDetailCancel = (Button) callInfoDialog.findViewById(R.id.btnCallDetailCancel);
					Button btnCallDetailClose = (Button) callInfoDialog.findViewById(R.id.btnCallDetailClose);

					TextView txtDestinationName = (TextView) callInfoDialog.findViewById(R.id.txtName);
					TextView txtDestinationNumber = (TextView) callInfoDialog.findViewById(R.id.txtNumber);
					
					TextView txtCost = (TextView) callInfoDialog.findViewById(R.id.txtCost);
					TextView duration = (TextView) callInfoDialog.findViewById(R.id.txtDuration);
					
					txtDestinationName.setText(DESTINATION_NAME);
					txtDestinationNumber.setText(DESTINATION_NUMBER);
					
					txtCost.setText(COST);
					duration.setText(DURATION);
					
					// Do design related changes
					RelativeLayout relParent = (RelativeLayout) callInfoDialog.findViewById(R.id.widget32);
					
					btnCallDetailCancel.setText("Close");
					// Both buttons are removed from the layout, so the dialog is closed by a key
					// press or the system's own cancel.
					relParent.removeView(btnCallDetailCancel);
					btnCallDetailCancel.setText("Close");
					
					// Connect controls to event handlers
					
					btnCallDetailClose.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							callInfoDialog.dismiss();
						}
					});
					relParent.removeView(btnCallDetailClose);
					
					// Any key dismisses the dialog. Returning false lets the key event continue to
					// normal handling.
					callInfoDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if (callInfoDialog != null) dialog.dismiss();
							return false;
						};
					});
					
					// Do the rest, and show the dialog;
					callInfoDialog.show();
				} catch (Exception e) {
				}
			}
		});
		
	}
	
	/** Rate Response handler */
	public void handleRateResponse(String result) {
		DestinationParser dp = null;
		try {
			dp = new DestinationParser(getApplicationContext());
			Xml.parse(result, dp);
		} catch (Exception e) {
		}
		runOnUiThread(new Runnable() {
			public void run() {
			}
		});
	}
	
	public void requestCallInfo() {
		new Thread() {
			public void run() {
				// Wait the configured delay (seconds, default 5) before asking for the last call
				int delay = 5;
				try {
					// last_call_delay is in seconds. A value of "8" waits 8000 ms, and a missing
					// or non-numeric value keeps the default of 5.
					delay = Integer.parseInt(APIBean.getInstance().last_call_delay);
				} catch (Exception e) {
				}
				try {
					sleep(delay * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				HttpRequest.REQUEST_ID = 15;
				// Only the first last-call URL is used. This request has no fallback.
				String strIM = createFormattedURL((String) APIBean.getInstance().getLastCallUrls().get(0), "call_detail");
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				if (pref.getString("Debug", "").equals("1"))
				{
				    Utils.writeLog("-----------------------------Call Detail request-----------------------------");
					Utils.writeLog("Call Detail url  : " + strIM);
				}
				req.request(strIM);
			}
		}.start();
	}
	
	/** Account Package Info handler */
	public void handleAccountPackageInfoResponse(String result)
	{
		if (Constants.CALL_TRACE_ENABLED)
		{
			Log.d("ALANTEST-CALL", "Main::handleAccountPackageInfoResponse() on Thread " + android.os.Process.myTid());
		}
		if (result.startsWith("error")) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			if (pref.getString("Debug", "").equals("1"))
				Utils.writeLog("packet get request result." + result);
			// Retry walk over the API base URLs. With 2 URLs, an error at index 0 retries index 1,
			// and an error at index 1 raises the counter to 2, which shows the error dialog.
			if (APIBean.getInstance().getApiUrls() != null) {
				HttpRequest.REQUEST_ID = 17;
				packageGetActiveReqNo++;
				if (packageGetActiveReqNo < APIBean.getInstance().getApiUrls().size()) {
					requestAccountPackageInfo();
					// The retry's response comes back through this handler, so this pass stops
					// here.
					return;
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							if (pd != null)
								pd.dismiss();
							
							new AlertDialog.Builder(BrandMain.this)
							   .setMessage("Error (4444) : My Plan request was unsuccessful")
							   .setTitle("Info")
							   .setIcon(android.R.drawable.ic_dialog_info)
							   .setPositiveButton("OK", null)
							   .create()
							   .show();
						}
					});
				}
			}
		}				
		
		// The response text is parsed whether or not the request succeeded.
		final PackageGetActiveHandler packageGetActiveHandler = new PackageGetActiveHandler(getApplicationContext());
		try {
			Xml.parse(result, packageGetActiveHandler);
		} catch (SAXException e) {
			e.printStackTrace();
		}
				
		runOnUiThread(new Runnable() {
			public void run() {
				if (pd != null)
					pd.dismiss();
				
				try {
					ArrayList<String> packages = packageGetActiveHandler.getPackages();
					
					if (pd != null) pd.dismiss();
					if (accountPackageDlg != null)
						accountPackageDlg.dismiss();
					
					accountPackageDlg = new Dialog(BrandMain.this);
					accountPackageDlg.setTitle("My Plan");
					accountPackageDlg.setContentView(R.layout.my_plan);
					
					// Setup the controls
					ArrayList<TextView> packageView = new ArrayList<TextView>();
					packageView.add((TextView) accountPackageDlg.findViewById(R.id.txtPlan1));
					packageView.add((TextView) accountPackageDlg.findViewById(R.id.txtPlan2));
					
					// Only two plan slots exist, so packages beyond the second are not shown. A
					// null or empty entry hides its slot. A slot with no matching package keeps
					// its layout text.
					for (int index = 0; index < packageView.size(); index++)
					{
						if (index < packages.size()) {
							String currentPackage = packages.get(index);
							if (currentPackage != null && currentPackage.length() > 0) {
								packageView.get(index).setText(currentPackage);
							}
							else
							{
								packageView.get(index).setVisibility(View.GONE);
							}
						}
					}
					
					// As in the call-detail dialog, any key closes this dialog.
					accountPackageDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if (accountPackageDlg != null) dialog.dismiss();
							return false;
						};
					});
					
					// Do the rest, and show the dialog;
					accountPackageDlg.show();
				} catch (Exception e) {
					return;
				}
			}
		});		
	}
	
	public void requestAccountPackageInfo() {
		Thread th = new Thread() {
			public void run() {
				HttpRequest.REQUEST_ID = 17;
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// packageGetActiveReqNo picks the base URL, and the fixed path is appended to it.
				final String strIM = createFormattedURL(APIBean.getInstance().getApiUrls().get(packageGetActiveReqNo) + "/ascent/package_get_active", "package_get_active");
				if (pref.getString("Debug", "").equals("1"))
				{
					Utils.writeLog("-----------------------------Package Get Active request-----------------------------");
					Utils.writeLog("Package Get Active : " + strIM);
				}
				req.request(strIM);
			}
		};
		th.start();
	}
	
	public class ContactAccount {

        public long rawContactId;

        public String type;

        public String name;
    }
	
	private class CallStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The session comes from the "call_info" parcelable extra of the broadcast.
			SipCallSession s = (SipCallSession) intent.getExtras().getParcelable(
					"call_info");
			currentCallId = s.getCallId();

			// Once a call has ended, the ID is reset to -1 (no current call). The old progress
			// dialog is replaced before the call details are requested.
			if (s.isAfterEnded()) {
				currentCallId = -1;
				
				if (pd != null)
				{
					pd.dismiss();
					pd= null;
				}
				pd = new ProgressDialog(BrandMain.this);
				pd.setMessage("Getting call data...");
				pd.show();
				
				requestCallInfo();
			}
			
			// Set on every broadcast, not only when a call ends.
			callStateChanged  = true;
		}
	}
}
