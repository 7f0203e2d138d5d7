package com.selveren;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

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

public class BrandMain extends TabActivity implements OnClickListener,
		HttpListener {

	LinearLayout parentMore;
	RelativeLayout parentFund;

	private static ISipService service;

	public static int logReqNo = 0;

	public static int packageGetActiveReqNo = 0;

	/** request for update */
	HttpRequest req;

	Button btnRecharge;

	Button btnSettings;

	Button btnMyPlan;

	Button btnSMS;

	Dialog dialog;

	public boolean isSettingOpen = false;

	public boolean isRechargeOpen = false;

	/** coupan number for recharge */
	String strCoupanNo = "";

	ProgressDialog pd;

	public void showMoreScreen() {

		if (Constants.CALL_TRACE_ENABLED) {
			Log.d("DEVTEST-CALL",
					"Main::showMoreScreen() on Thread "
							+ android.os.Process.myTid());
		}

		// Marks that the More screen, not Settings, is now in parentMore.
		isSettingOpen = false;
		// Views are cleared before inflating so switching between More and Settings does not stack
		// layouts.
		parentMore.removeAllViews();

		getLayoutInflater().inflate(R.layout.more, parentMore, true);

		btnMyPlan = (Button) parentMore.findViewById(R.id.btnMyPlan);
		if (Constants.ENABLE_MYPLAN) {
			btnMyPlan.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Dismisses any earlier progress dialog so repeated clicks never leave one
					// showing with no reference to it.
					if (BrandMain.this.pd != null) {
						BrandMain.this.pd.dismiss();
						BrandMain.this.pd = null;
					}
					BrandMain.this.pd = new ProgressDialog(BrandMain.this);
					BrandMain.this.pd.setMessage("Getting My Plan...");
					BrandMain.this.pd.show();

					// The counter restarts at zero for every new My Plan request.
					BrandMain.packageGetActiveReqNo = 0;
					requestAccountPackageInfo();
				}
			});
		} else {
			btnMyPlan.setVisibility(View.GONE);
		}

		btnSettings = (Button) parentMore.findViewById(R.id.btnSetting);
		if (Constants.ENABLE_SETTINGS) {
			btnSettings.setOnClickListener(this);
		} else {
			btnSettings.setVisibility(View.GONE);
		}

		btnSMS = (Button) BrandMain.this.parentMore
				.findViewById(R.id.btnSMS);
		if (Constants.ENABLE_SMS) {
			btnSMS.setOnClickListener(this);
		} else {
			btnSMS.setVisibility(View.GONE);
		}
		Button btnRateCheck = (Button) parentMore
				.findViewById(R.id.btnRateCheck);
		if (Constants.ENABLE_RATE_CHECK) {
			btnRateCheck.setOnClickListener(this);
		} else {
			btnRateCheck.setVisibility(View.GONE);
		}

		Button btnAbout = (Button) parentMore.findViewById(R.id.btnAbt);
		if (Constants.ENABLE_ABOUT) {
			btnAbout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent _myintent = new Intent(BrandMain.this, About.class);
					_myintent.putExtra(About.viewId, 1);
					BrandMain.this.startActivity(_myintent);
				}
			});
		} else {
			btnAbout.setVisibility(View.GONE);
		}

		Button btnFaq = (Button) parentMore.findViewById(R.id.btnFaq);
		if (Constants.ENABLE_FAQ) {
			btnFaq.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent _myintent = new Intent(BrandMain.this, About.class);
					_myintent.putExtra(About.viewId, 2);
					BrandMain.this.startActivity(_myintent);
				}
			});
		} else {
			btnFaq.setVisibility(View.GONE);
		}

		Button btnLogout = (Button) parentMore.findViewById(R.id.btnLogout);
		if (Constants.ENABLE_LOGOUT) {
			btnLogout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// clear out callerid information
					strCallerId = "";
					strCidPhoneNumber = "";
					strCidActivationCode = "";

					bCallerIdActivated = null;
					bCallerIdRequested = null;

					// stop all running service from sip
					Intent intent = new Intent("com.csipsimple.service.SipService");
					stopService(intent);
					BrandMain.this.finish();

					// delete the user name and password from the shared
					// preference.
					SharedPreferences.Editor editor = PreferenceManager
							.getDefaultSharedPreferences(BrandMain.this).edit();
					// Empty strings, not removed keys, mark the stored login as cleared.
					editor.putString("username", "");
					editor.putString("password", "");
					// commit() is synchronous, so the credentials are cleared before Login starts.
					editor.commit();

					// after logout start the login activity.
					Intent _intent = new Intent(BrandMain.this, Login.class);
					BrandMain.this.startActivity(_intent);
				}
			});
		} else {
			btnLogout.setVisibility(View.GONE);
		}
	}

	public void showSettingScreen() {
		if (Constants.CALL_TRACE_ENABLED) {
			Log.d("DEVTEST-CALL",
					"Main::showSettingsScreen() on Thread "
							+ android.os.Process.myTid());
		}

		// Set before the views are swapped; showMoreScreen clears it again.
		isSettingOpen = true;
		parentMore.removeAllViews();
		getLayoutInflater().inflate(R.layout.settings, parentMore);

		Button btnSettings = (Button) parentMore.findViewById(R.id.btnAccount);
		if (Constants.ENABLE_ACCT_INFO) {
			btnSettings.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
				}
			});
		} else {
			btnSettings.setVisibility(View.GONE);
		}

		Button btnCallerId = (Button) parentMore
				.findViewById(R.id.btnCallerId);
		if (Constants.ENABLE_CID) {
			btnCallerId.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showSettingCIDScreen();
				}
			});
		} else {
			btnCallerId.setVisibility(View.GONE);
		}

		Button btnTicket = (Button) parentMore.findViewById(R.id.btnTicket);
		if (Constants.ENABLE_ISSUE_TICKETING) {
			btnTicket.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
				}
			});
		} else {
			btnTicket.setVisibility(View.GONE);
		}
	}

	public static String strCidPhoneNumber;

	public static String strCidActivationCode;

	public static String strCallerId = "";

	public static Boolean bCallerIdRequested;

	public static Boolean bCallerIdActivated;
	
	private static Button btnCallerId;
	private static Button btnCIDCodeSubmit;
	private static Button btnCIDMobileSubmit;
	private static EditText txtCIDValidationCode;
	private static EditText txtCallerId;
	private static Button btnCIDWhyMobile;
	private static Button btnCIDDisable;
	private static Dialog dialog_curr_view;
	
	private static AlertDialog m_AlertDlg;

	public static boolean logInitiatedByUser = false;

	/**
	 * Flips the stored USE_ENCRYPTION flag, not the toggle's checked state, then ends the process
	 * so the new value is read on the next start. The default of true must match the one used in
	 * showModeSettingScreen, or the toggle and the flip would disagree on a fresh install.
	 */
	private void toggleEncryptionAndExit() {

		// Get the current status of the the encryption toggle button
		boolean useEncryption = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getBoolean(
				"USE_ENCRYPTION", true);

		SharedPreferences.Editor settings_editor = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).edit();

		// Flip the encryption flag based on the current state of the toggle
		// button
		if (useEncryption) {
			settings_editor.putBoolean(
					"USE_ENCRYPTION", false);
		} else {
			settings_editor.putBoolean(
					"USE_ENCRYPTION", true);
		}
		// RELOAD_NEEDED is written in the same commit as the flag so the two never get out of
		// step.
		settings_editor.putBoolean("RELOAD_NEEDED", true);
		// commit() writes synchronously, so both values are on disk before killProcess below ends
		// the process.
		settings_editor.commit();

		// Have to stop the service, unbind services, and kill the entire sip
		// process
		Intent intent = new Intent("com.csipsimple.service.SipService");
		stopService(intent);
		unbindService(connection);
		finish();
		// Runs last; nothing after finish() would run once the process is gone.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public void showSettingCIDScreen() {
		if (Constants.CALL_TRACE_ENABLED) {
			Log.d("DEVTEST-CALL",
					"Main::showSettingCIDScreen() on Thread "
							+ android.os.Process.myTid());
		}

		if (dialog_curr_view != null) {
			dialog_curr_view.dismiss();
		}

		dialog_curr_view = new Dialog(BrandMain.this, android.R.style.Theme);
		dialog_curr_view.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog_curr_view.setContentView(R.layout.settings_cid);

		// These locals shadow the static fields of the same name; the statics are not assigned
		// here.
		final Button btnCIDDisable = (Button) dialog_curr_view
				.findViewById(R.id.btnCIDDisable);
		final Button btnCIDWhyMobile = (Button) dialog_curr_view
				.findViewById(R.id.btnCIDWhyMobile);
		final EditText txtCallerId = (EditText) dialog_curr_view
				.findViewById(R.id.txtCallerId);
		final Button btnCIDMobileSubmit = (Button) dialog_curr_view
				.findViewById(R.id.btnCIDMobileSubmit);
		final EditText txtCIDValidationCode = (EditText) dialog_curr_view
				.findViewById(R.id.txtCIDValidationCode);
		final Button btnCIDCodeSubmit = (Button) dialog_curr_view
				.findViewById(R.id.btnCIDCodeSubmit);

		/**
		 * when submit button is fired for caller id activation code
		 * call the activate method
		 */
		btnCIDCodeSubmit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// If the code is provided
				if (!"".equals(txtCIDValidationCode.getText().toString())) {
					// Call the service with the phone number and activation
					// code
					strCidActivationCode = txtCIDValidationCode.getText()
							.toString();
					callerIdActivate();
				} else {
					// If no activation code is given, display error message
					Toast.makeText(getApplicationContext(),
							"You must provide a code before activating.",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		/**
		 * when submit button is fired for caller id phone number
		 * call the register method
		 */
		btnCIDMobileSubmit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// If the phone number is provided
				if (!"".equals(txtCallerId.getText().toString())) {
					// Register the phone number with the service
					strCidPhoneNumber = txtCallerId.getText().toString();
					callerIdRegister();
				} else {
					// If no phone number is given, display error message
					Toast.makeText(getApplicationContext(),
							"You must provide a phone number before submitting.",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		/**
		 * Get more information about caller id
		 */
		btnCIDWhyMobile.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						BrandMain.this)
						.setMessage(
										"After submitting a phone number in step 1 you will receive a text message at that number."
												+ " Please enter the code sent in the messaage in step 2 to activate your caller ID.")
						.setTitle(R.string.app_name)
						.setIcon(R.drawable.ic_launcher).setCancelable(true);
				dialog.show();
			}
		});

		/**
		 * Disable caller id.
		 */
		btnCIDDisable.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				callerIdDeactivate();
			}
		});

		// null means the state has not been fetched in this session, for example right after
		// logout, so ask the server; otherwise redraw from the cached values.
		if (bCallerIdActivated == null) {
			callerIdGet();
		} else {
			callerIdUpdateUI();
		}

		dialog_curr_view.show();
	}

	public void showFundScreen() {
		if (Constants.CALL_TRACE_ENABLED) {
			Log.d("DEVTEST-CALL",
					"Main::showFundScreen() on Thread "
							+ android.os.Process.myTid());
		}

		// Marks the fund screen as showing instead of the recharge view.
		isRechargeOpen = false;
		parentFund.removeAllViews();

		// project fund screen show
		getLayoutInflater().inflate(R.layout.fund, parentFund);

		btnRecharge = (Button) parentFund.findViewById(R.id.btnRecharge);
		if (Constants.ENABLE_RECHARGE) {
			btnRecharge.setOnClickListener(this);
		} else {
			btnRecharge.setVisibility(View.GONE);
		}

		Button btnAgents = (Button) parentFund.findViewById(R.id.btnAgents);
		if (Constants.ENABLE_FIND_AGENTS) {
			btnAgents.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// add feature for find agent
					Toast.makeText(getApplicationContext(),
							"This feature is coming soon.",
							Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			btnAgents.setVisibility(View.GONE);
		}
	}

	public void showRechargeScreen() {
		if (Constants.CALL_TRACE_ENABLED) {
			Log.d("DEVTEST-CALL",
					"Main::showRechargeScreen() on Thread "
							+ android.os.Process.myTid());
		}

		// Recharge and caller ID share dialog_curr_view, so opening either one closes the other
		// first and only one full-screen dialog is shown at a time.
		if (dialog_curr_view != null) {
			dialog_curr_view.dismiss();
		}

		// create a new dialoge and show the recharge view
		dialog_curr_view = new Dialog(BrandMain.this, android.R.style.Theme);
		dialog_curr_view.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// set the layout recharge
		dialog_curr_view.setContentView(R.layout.recharge);
		final EditText edtCouponNo = (EditText) dialog_curr_view
				.findViewById(R.id.edtCouponNo);

		final EditText edtVoucherAc = (EditText) dialog_curr_view
				.findViewById(R.id.edtVoucherAc);

		final EditText edtVoucherPin = (EditText) dialog_curr_view
				.findViewById(R.id.edtVoucherPin);

		final TextView lblOrVoucher = (TextView) dialog_curr_view
				.findViewById(R.id.lblOrVoucher);

		Button btnRechargeOk = (Button) dialog_curr_view
				.findViewById(R.id.btnRechargeOk);

		// Hides the label together with both voucher fields so the "or" choice never shows on its
		// own.
		if (!Constants.ENABLE_FUND_VOUCHER) {
			lblOrVoucher.setVisibility(View.GONE);
			edtVoucherAc.setVisibility(View.GONE);
			edtVoucherPin.setVisibility(View.GONE);
		}

		btnRechargeOk.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				/** get the coupon No from the text view */
				if (edtCouponNo.getText().toString().equals("")) {
					Toast.makeText(BrandMain.this,
							"Please enter coupon number.", Toast.LENGTH_SHORT)
							.show();
				} else {
					if (haveNetworkConnection()) {
						strCoupanNo = edtCouponNo.getText().toString();

						String fundUrl = (String) APIBean.getInstance()
								.getFundUrls().get(0);

						// Always uses the first fund URL; the list must hold at least one entry.
						final String url = createFormattedURL(fundUrl, "recharge");

						pd = new ProgressDialog(BrandMain.this);
						pd.setMessage("Please wait...");
						pd.show();

						// The request runs off the UI thread because Android does not allow
						// network calls on the main thread.
						new Thread() {
							public void run() {
								// Same shared static as in the log upload; 6 is set right before
								// the recharge request is sent.
								HttpRequest.REQUEST_ID = 6;
								
								SharedPreferences prefs = PreferenceManager
										.getDefaultSharedPreferences(getApplicationContext());
								String debugVal = prefs.getString("Debug", "");

								if (debugVal.equals("1")) {
									Utils.writeLog("----------------------Recharge Request------------ ");
									Utils.writeLog("Recharge url ::--- "
											+ url);
								}

								/** request for coupon no */
								req.request(url);
							}
						}.start();

						// Safe to clear right away: the coupon number has already been copied into
						// strCoupanNo and the URL.
						edtCouponNo.setText("");

					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								m_AlertDlg = new AlertDialog.Builder(
										BrandMain.this)
										.setMessage(R.string.notfast)
										.setTitle(R.string.app_name)
										.setIcon(R.drawable.ic_launcher)
										.setCancelable(true)
										.setPositiveButton("Settings",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface arg0,
															int arg1) {
														Intent i = new Intent(
																Settings.ACTION_WIRELESS_SETTINGS);
														// Request code 0; the result is not checked here.
														startActivityForResult(
																i, 0);
													}
												})
										.setNegativeButton(
												"Cancel",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
														dialog.cancel();
													}
												}).show();
							}
						});
					}
				}
			}
		});

		// show the dialog
		dialog_curr_view.show();
	}

	public void showModeSettingScreen() {
		if (Constants.CALL_TRACE_ENABLED) {
			Log.d("DEVTEST-CALL",
					"Main::showModeSettingScreen() on Thread "
							+ android.os.Process.myTid());
		}

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.mode);
		final EditText edtMode = (EditText) dialog.findViewById(R.id.edtMode);
		final EditText edtDebug = (EditText) dialog.findViewById(R.id.edtDebug);

		edtMode.setText((String) PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getString("mode", ""));

		edtDebug.setText((String) PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getString("Debug", ""));

		Button btnOk = (Button) dialog.findViewById(R.id.btnModeOk);
		Button btnCancel = (Button) dialog.findViewById(R.id.btnModeCancel);
		Button btnSendLog = (Button) dialog.findViewById(R.id.btnSendLog);
		final ToggleButton btnEncryption = (ToggleButton) dialog
				.findViewById(R.id.btnEncryption);

		// Retrieve the encryption settings and set the toggle button accordingly
		boolean useEncryption = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getBoolean(
						"USE_ENCRYPTION", true);
		btnEncryption.setChecked(useEncryption);

		/**
		 * Set the click listener for the encryption toggle button
		 */
		btnEncryption.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				final View clicked_view = v;
				AlertDialog.Builder build = new AlertDialog.Builder(BrandMain.this);
				build.setTitle("Save Changes");
				build.setMessage(
						"Changes have been made to the debug settings. Saving these changes will require an"
						+ " application reboot. Are you sure you want to save these changes?");
				build.setCancelable(false);

				// If 'Yes' is selected, toggle encryption and terminate the app
				build.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// If service is null or forceStopService throws, the exception is
						// swallowed and the stored flag is left unchanged.
						try {
							service.forceStopService();
							toggleEncryptionAndExit();

						} catch (Exception e) {
						}
					}
				});

				// If 'No' is selected, dismiss the alert dialog and switch toggle back to its previous value
				build.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						((ToggleButton)clicked_view).setChecked(!((ToggleButton)clicked_view).isChecked());
						dialog.cancel();
					}
				});

				// Show the alert dialog
				build.create().show();
			}
		});

		// when ok button clicked, the mode and debug settings are saved and
		// the dialog is closed.
		btnOk.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				SharedPreferences.Editor editor = PreferenceManager
						.getDefaultSharedPreferences(BrandMain.this).edit();
				// Both values are stored as raw text with no validation; an empty field clears the
				// setting.
				editor.putString("mode", edtMode.getText().toString());
				editor.putString("Debug", edtDebug.getText().toString());
				editor.commit();
				dialog.dismiss();
				return;
			}
		});

		// when cancel button clicked close the dialog
		btnCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		btnSendLog.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				logInitiatedByUser = true;

				// The upload URL below ends with the same "selveren" + "Log.txt" name.
				File file = new File(
						Environment.getExternalStorageDirectory().getPath()
						+ "selveren"
						+ "Log.txt");

				StringBuilder text = new StringBuilder();

				// A missing or unreadable file leaves text empty, and an empty text skips the
				// upload further down.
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

				Log.i("Log file text :: ", "" + text);

				final String logText = text.toString();

				pd = new ProgressDialog(BrandMain.this);
				pd.setMessage("Please wait...");
				pd.show();

				new Thread() {
					public void run() {

						// Reset before each user-started upload so counting starts from zero.
						logReqNo = 0;

						String logURL = (String) APIBean.getInstance()
								.getLogUrls().get(0);

						logURL = createFormattedURL(logURL, "log");

						// The file name is appended after formatting, so createFormattedURL never
						// sees it.
						logURL += "selveren" + "Log.txt";

						// REQUEST_ID is static and shared by every request, so it is set
						// immediately before this request is sent.
						HttpRequest.REQUEST_ID = 7;
						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						String debugVal = prefs.getString("Debug", "");

						// Logging only happens for the exact string "1", as typed into the Debug
						// field of this dialog.
						if (debugVal.equals("1")) {
							Utils.writeLog("----------------------Log upload Request------------ ");
							Utils.writeLog("log upload url ::--- "
									+ logURL);
						}

						// Only the first slot is filled; the second stays null.
						String[] postData = new String[2];
						postData[0] = logText;
						if (!(logText.equals(""))) {
							req.post(logURL, postData);
						}

					}
				}
				.start();
			}
		});
		dialog.show();
	}
}
