/*
 * Runs the startup chain that configures the app before login. It authenticates against one of
 * several auth URLs, opens a session and fetches provisioning data. Each stage sends through the
 * shared HttpRequest and tags the request in the static HttpRequest.REQUEST_ID: 1 is auth, 2 is
 * session and 3 is provision. notifyResponse routes each result to the matching handle method, and
 * that handler either starts the next stage, retries another URL or shows the failure dialog.
 * Every request after auth is signed by createFormattedURL with a digest built from the stored
 * nonce and the shared counter BrandMain.nc. The final provisioning result picks, by version
 * comparison, whether the user must update or may go on to Login.
 */
package com.selveren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.widget.TextView;

import com.dralario.http.HttpListener;
import com.dralario.http.HttpRequest;
import com.dralario.parser.AuthHandler;
import com.dralario.parser.ProvisionHandler;
import com.dralario.parser.SessionHandler;
import com.dralario.util.APIBean;
import com.dralario.util.Constants;
import com.dralario.util.Utils;

import java.io.File;
import java.util.ArrayList;

import org.xml.sax.SAXException;
import org.zoolu.tools.MD5;

public class Splash extends Activity implements HttpListener {
	ProgressDialog progressDialog;
	/**
	 * Single request object shared by every stage; results come back through notifyResponse, so
	 * only one request can be in flight at a time.
	 */
	HttpRequest req;
	int	arSIPRequestNo = 0;
	/**
	 * Index into BrandMain.arAuthList of the auth URL most recently tried; the error handling
	 * advances it and wraps it to zero.
	 */
	int	arAuthRequestNo = 0; 
	/**
	 * Index into BrandMain.arProvisionList of the provision URL most recently tried.
	 */
	int	arProvisionRequestNo = 0; 
	/**
	 * Index into BrandMain.arAuthList of the base used for the last session request;
	 * doSessionRequest always resets it to zero.
	 */
	int arSessionRequestNo = 0;
	/**
	 * Static so the no-network dialog created on the worker path and in the handlers is kept in
	 * one place.
	 */
	private static AlertDialog m_AlertDlg;
	/**
	 * When set before finish, onDestroy kills the whole process instead of only closing this
	 * activity.
	 */
	private boolean m_bExitApp = false;	
    /**
     * True only while notifyResponse handles a digest challenge; it is cleared again after every
     * response.
     */
    public static boolean IS_RE_REQUEST = false;
    /**
     * Stage ID (2 or 3) whose request drew the challenge, read in notifyResponse to decide which
     * request to resend.
     */
    public static int RE_REQUEST_ID = 0;
    /**
     * Set while the BETA dialog starts Login; onDestroy and handleProvisionResponse spin until it
     * is cleared again.
     */
    private boolean m_bDelayDestroy = false;
	private static boolean bProvisioningActive = false;
	/**
	 * Counts how many times the current stage has wrapped back to its first URL; each do*Request
	 * and getApis reset it to zero.
	 */
	private int requestCounter = 0;
	private static int MAX_REQUEST_COUNT = 2; 			// lets do the request for only twice
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if(Constants.CALL_TRACE_ENABLED) Log.d("TRACE-CALL", "Splash::onCreate() on Thread " +
                android.os.Process.myTid());
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);

		try {
			// versionName feeds the user agent, the version parameter of the provision URL and the
			// comparison in getVersionString.
			BrandMain.APP_VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		try {
			// The private data directory is kept globally for other code; a lookup failure leaves
			// the previous value in place.
			BrandMain.APP_DIR = getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Built from the version just read, so version "1.3.2" gives "selveren android/1.3.2"; it
		// is null-derived if the lookup failed.
		BrandMain.APP_USER_AGENT = "selveren android" + "/" + BrandMain.APP_VERSION;		

		req=new HttpRequest(this);
		// reset nc at startup of the app
		BrandMain.nc = 0;
		
		// An empty stored username is treated as a fresh start: debug logging is switched off and
		// any provisioning mode is cleared before the checks below read them.
		if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "").equals("")) {
			SharedPreferences.Editor editPref=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
			editPref.putString("Debug", "0");
			editPref.putString("mode", "");
			editPref.commit();	
		}
		
		if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
			// With debug on, the previous run's general and SIP logs are renamed to their _old
			// names; renameTo returns false when a file is missing, and that result is only
			// logged.
			File file=new File(Environment.getExternalStorageDirectory().getPath()+"/"+"selveren"+"Log.txt");
			boolean b_rename=file.renameTo(new File(Environment.getExternalStorageDirectory().getPath()+"/"+"selveren"+"Log_old.txt"));
			Utils.writeLog("log renamed : " + b_rename);

			file=new File(Environment.getExternalStorageDirectory().getPath()+"/"+"selveren"+"Log_sip.txt");
			b_rename=file.renameTo(new File(Environment.getExternalStorageDirectory().getPath()+"/"+"selveren"+"Log_sip_old.txt"));
			Utils.writeLog("Sip log renamed : " + b_rename);				
		}

		// Device and OS details go to the debug log once per start so logs from different devices
		// can be told apart.
		if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
			Utils.writeLog("------------------------ANDROID DIALER STARTED------------------------");
			
			Utils.writeLog("VERSION.RELEASE {" + Build.VERSION.RELEASE + "}");
			Utils.writeLog("VERSION.INCREMENTAL {" + Build.VERSION.INCREMENTAL + "}");
			Utils.writeLog("VERSION.SDK_INT {" + Build.VERSION.SDK_INT + "}");
			Utils.writeLog("FINGERPRINT {" + Build.FINGERPRINT + "}");
			Utils.writeLog("BOARD {" + Build.BOARD + "}");
			Utils.writeLog("BRAND {" + Build.BRAND + "}");
			Utils.writeLog("DEVICE {" + Build.DEVICE + "}");
			Utils.writeLog("MANUFACTURER {" + Build.MANUFACTURER + "}");
			Utils.writeLog("MODEL {" + Build.MODEL + "}");
		}
		if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
			Utils.writeLog("Application version : " + BrandMain.APP_VERSION);
		}
	}

	/**
	 * Starts the auth stage on a worker thread. bProvisioningActive is static, so only one chain
	 * runs per process even if onResume fires again. It is cleared at the end of
	 * handleProvisionResponse and when the user opens the network settings, so the chain starts
	 * again on return.
	 */
	private void getApis() {
		if(bProvisioningActive)
			return;
			
		bProvisioningActive = true;
		if(Constants.CALL_TRACE_ENABLED) {
			Log.d("TRACE-CALL", "Splash::getApis() on Thread " +
				android.os.Process.myTid());
		}
		
		try {
			Thread	t = new Thread() {
				@Override
				public void run() {
					// Marks the coming response as an auth response and restarts the wrap counter
					// for this stage.
					HttpRequest.REQUEST_ID = 1;
					requestCounter = 0;
					
					if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))	{
						Utils.writeLog("------------------------ApiRequest : Auth request------------------------");
					}
					
					// Request auth URL
					if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("auth_key_url", "").equals("")) {
						// With no auth URL stored, a built-in URL is used and arAuthList is left
						// as it was, so later stages fall back to their own defaults when the list
						// is empty.
						String apkAuthKeyUrl = "https://auth.example:56921/auth?username=demouser";
						if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
							Utils.writeLog("Auth key required, requesting URL: "+apkAuthKeyUrl);
						}
						// The network is checked before sending; without it the request is skipped
						// and only the dialog is shown, so the chain waits for user action.
						if(haveNetworkConnection()) {
							req.request(apkAuthKeyUrl);
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									 // Dialog for the first-run case: Settings reopens the chain
									 // later, while Exit and cancel both end the process through
									 // m_bExitApp.
									 m_AlertDlg = new AlertDialog.Builder(Splash.this)
									    .setMessage(R.string.notfast)
									    .setTitle(R.string.app_name)
									    .setIcon(R.drawable.ic_launcher)
									    .setCancelable(true)  
									    .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
											@Override
								            public void onClick(DialogInterface arg0, int arg1) {
												// Clearing the flag lets onResume call getApis again
												// when the user comes back from the wireless
												// settings screen.
												bProvisioningActive = false;
												startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 0);
								            }
									    })
									    .setNegativeButton("Exit", new DialogInterface.OnClickListener() {  
											@Override
								            public void onClick(DialogInterface dialog, int which) {
												// Exit marks the process for termination in
												// onDestroy, unlike the Cancel buttons of the later
												// dialogs, which only finish the activity.
												m_bExitApp = true;
												finish();
								            }
									    })  
									    .setOnCancelListener(new OnCancelListener() {
					
											@Override
											public void onCancel(DialogInterface dialog) {
												m_bExitApp = true;
												finish();
											}
										})
									    .show();
								}
							});							
						}
					} else {
						String url=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("auth_key_url", "");
						// Everything from the last "~~~~" on is dropped, so "A~~~~B~~~~" becomes
						// "A~~~~B", while a value with a single separator keeps only the part
						// before it.
						if(url.contains("~~~~")) {
							// remove any trailing tilda
							url = url.substring(0, url.lastIndexOf("~~~~"));
						}
						
						// The list is rebuilt on every start so the retry handlers index only the
						// URLs of the current preference.
						BrandMain.arAuthList = new ArrayList<String>();
						
						// Several URLs: all go into the list and the first is requested; the error
						// handlers step through the rest.
						if(url.contains("~~~~")) {
							String[] strUrls = url.split("~~~~");
							int noOfUrls = strUrls.length;
							for(int i = 0; i < noOfUrls; i++) {
								BrandMain.arAuthList.add(strUrls[i]);
							}
							
							// Restarts the rotation at the first URL, matching the request sent
							// below.
							arAuthRequestNo = 0;
							if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
								String authURL=BrandMain.arAuthList.get(0);
								authURL+="?username="+"demouser";
								Utils.writeLog(authURL);
							}
							if(haveNetworkConnection()) {
								req.request(BrandMain.arAuthList.get(0)+"?"+"username="+"demouser");
							} else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										 m_AlertDlg = new AlertDialog.Builder(Splash.this)
										    .setMessage(R.string.notfast)
										    .setTitle(R.string.app_name)
										    .setIcon(R.drawable.ic_launcher)
										    .setCancelable(true)  
										    .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
												@Override
									            public void onClick(DialogInterface arg0, int arg1) {
													bProvisioningActive = false;
													startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 0);
									            }
										    })
										    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {  
												@Override
									            public void onClick(DialogInterface dialog, int which) {
													finish();
									            }
										    })  
										    .setOnCancelListener(new OnCancelListener() {
						
												@Override
												public void onCancel(DialogInterface dialog) {
													finish();
												}
											})
										    .show();
									}
								});
							}
							// The list case has already sent its request or shown its dialog, so
							// the single-URL path below must not run too.
							return;
						} else if(!url.trim().equals("")) {
							// A single non-blank URL still goes into the list so doSessionRequest
							// can take its base from index 0.
							BrandMain.arAuthList.add(url);
						}
						if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
							Utils.writeLog(url+"?"+"username="+"demouser");
						}
						if(haveNetworkConnection()) {
							// The single URL is requested even when it is blank, in which case
							// only the username query is sent.
							req.request(url+"?"+"username="+"demouser");
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									 m_AlertDlg = new AlertDialog.Builder(Splash.this)
									    .setMessage(R.string.notfast)
									    .setTitle(R.string.app_name)
									    .setIcon(R.drawable.ic_launcher)
									    .setCancelable(true)  
									    .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
											@Override
									            public void onClick(DialogInterface arg0, int arg1) {
													bProvisioningActive = false;
													startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 0);
									            }
										    })
										    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {  
												@Override
									            public void onClick(DialogInterface dialog, int which) {
													finish();
									            }
										    })  
										    .setOnCancelListener(new OnCancelListener() {
						
												@Override
												public void onCancel(DialogInterface dialog) {
													finish();
												}
											})
										    .show();
									}
								});							
						}
					}
				}
			};
			t.start();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void notifyResponse(HttpRequest obj) {
		// Entry point for every HttpRequest result; the stage is taken from the static REQUEST_ID,
		// which the do*Request methods set before sending.
		if(Constants.CALL_TRACE_ENABLED) Log.d("TRACE-CALL", "Splash::notifyResponse() on Thread " +
                android.os.Process.myTid());
		String result = obj.getResult();
		// the response may carry session ids and keys, so only its size is logged
		Log.i("Api Result" + HttpRequest.REQUEST_ID, "* length "+ result.length());
		
		// Prefixing with "error:" makes the refused result match the startsWith("error") checks in
		// each handler, so it follows the same retry path.
		if(result.startsWith("ERR:")) {
			// A refused request goes to its stage's error handling like a failed one.
			result = "error:"+result;
		}
		// A body with both an authenticate and a nonce element on any stage other than auth is a
		// digest challenge; on stage 1 the same elements are the normal auth response.
		if(result.contains("<authenticate>") && result.contains("<nonce>") && HttpRequest.REQUEST_ID != 1) { // check for http digest auth nonce
			IS_RE_REQUEST = true;
			RE_REQUEST_ID = HttpRequest.REQUEST_ID;
			try {
				// AuthHandler reads the new challenge from the body; a parse error is printed and
				// the request is still resent with whatever was stored.
				Xml.parse(result, new AuthHandler(getApplicationContext()));
			} catch (SAXException e) {
				e.printStackTrace();
			}          
			if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
				Utils.writeLog("\n got auth challange. refreshing nonce");
			}
			
			// reset the NC here, will start with the 1st NC again
			BrandMain.nc = 0;
			// A challenge without a stale element starts over from the session request, whatever
			// stage drew it; one with it resends only a provision request.
			if(!result.contains("<stale>")) {
				if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
					Utils.writeLog("found stale true ----- rerequesting session again.");
				}
				
				// reset the NC again and send the session request.
				BrandMain.nc = 0;	
				// Counter is zero here, so the session request is signed with nc 00000001 against
				// the new nonce.
				doSessionRequest();
			}
			// Only a challenge on the provision stage resends its own request here; a new session
			// already provisions from handleSessionResponse.
			else switch (RE_REQUEST_ID) {
			case 3:
				doProvisionRequest();
				break;
			}
		} else {						
			// Normal results go to the handler of the stage that sent them; unknown IDs are
			// ignored.
			switch (HttpRequest.REQUEST_ID) {
			case 1:
				handleAuthResponse(result);
				break;
			case 2:
				handleSessionResponse(result);
				break;
			case 3:
				if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
					Utils.writeLog("Provision " + "Response length : " + result.length());
				}
				handleProvisionResponse(result);
				break;
			}
		}
		
		// Reset after both branches so the next response is not treated as part of this challenge.
		IS_RE_REQUEST = false;
	}
	
	/**
	 * Handles stage 1: on error it rotates through the auth URLs, and on success it stores the
	 * challenge and moves on to the session stage.
	 */
	public void handleAuthResponse(String result) {
		if(Constants.CALL_TRACE_ENABLED) Log.d("TRACE-CALL", "Splash::handleAuthResponse() on Thread " +
                android.os.Process.myTid());
		if(result.startsWith("error")) {
			HttpRequest.REQUEST_ID = 1;
			// An empty or single-entry list has nothing to rotate to, so the chain fails at once.
			if(BrandMain.arAuthList != null && BrandMain.arAuthList.size() != 0 && BrandMain.arAuthList.size() != 1) {
				// Not yet at the last URL: try the next one without counting a wrap.
				if(arAuthRequestNo < BrandMain.arAuthList.size() - 1) {
					// try the next auth url
					arAuthRequestNo++;
					if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
						Utils.writeLog("Auth rerequest url " + BrandMain.arAuthList.get(arAuthRequestNo) + "?username=demouser");
					}
					if(haveNetworkConnection()) {
						req.request(BrandMain.arAuthList.get(arAuthRequestNo)+"?"+"username="+"demouser");
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Splash.m_AlertDlg = new AlertDialog.Builder(Splash.this)
								    .setMessage(R.string.notfast)
								    .setTitle(R.string.app_name)
								    .setIcon(R.drawable.ic_launcher)
								    .setCancelable(true)                                
								    .setOnCancelListener(new OnCancelListener() {
				
										@Override
										public void onCancel(DialogInterface dialog) {
											finish();
										}
									})
								    .show();
							}
						});
					}
				} else {
					// start over with the first auth url
					arAuthRequestNo = 0;
					// Back at the first URL after the last one failed; with MAX_REQUEST_COUNT 2
					// the first wrap retries and the second fails, so three URLs give six attempts
					// in all.
					if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
						Utils.writeLog("Auth rerequest url " + BrandMain.arAuthList.get(arAuthRequestNo) + "?username=demouser");
					}
					if(haveNetworkConnection()) {
						// The counter is incremented before comparing: the first wrap makes it 1,
						// which is below 2 and retries; the second makes it 2 and ends the chain.
						if(++requestCounter < MAX_REQUEST_COUNT) {
							req.request(BrandMain.arAuthList.get(arAuthRequestNo)+"?"+"username="+"demouser");
						} else {
							provisioningFailed();
						}
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Splash.m_AlertDlg = new AlertDialog.Builder(Splash.this)
								    .setMessage(R.string.notfast)
								    .setTitle(R.string.app_name)
								    .setIcon(R.drawable.ic_launcher)
								    .setCancelable(true)                                
								    .setOnCancelListener(new OnCancelListener() {
				
										@Override
										public void onCancel(DialogInterface dialog) {
											finish();
										}
									})
								    .show();
							}
						});
					}
				}
			} else {
				provisioningFailed();
			}
		} else {
			try {
				// The auth response carries the nonce and related values that createFormattedURL
				// later reads from preferences, so it must be parsed before the session request is
				// signed.
				Xml.parse(result, new AuthHandler(getApplicationContext()));
			} catch (SAXException e) {
				e.printStackTrace();
			}
			// During a challenge the resend is handled in notifyResponse, so the session request
			// here is skipped to avoid sending it twice.
			if(!IS_RE_REQUEST) {
				if(haveNetworkConnection()) {
					doSessionRequest();
				}
				else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Splash.m_AlertDlg = new AlertDialog.Builder(Splash.this)
							    .setMessage(R.string.notfast)
							    .setTitle(R.string.app_name)
							    .setIcon(R.drawable.ic_launcher)
							    .setCancelable(true)                                
							    .setOnCancelListener(new OnCancelListener() {
			
									@Override
									public void onCancel(DialogInterface dialog) {
										finish();
									}
								})
							    .show();
						}
					});
				}
			}
		}
	}
	
	/**
	 * Sends the stage 2 request to the first auth URL, with the digest fields built by
	 * createFormattedURL.
	 */
	public void doSessionRequest() {
		if(Constants.CALL_TRACE_ENABLED) Log.d("TRACE-CALL", "Splash::doSessionRequest() on Thread " +
                android.os.Process.myTid());
		String url = "";
		// Without an auth list the built-in auth URL is used, cut at its "?" so only scheme, host
		// and path remain.
		if(BrandMain.arAuthList == null || BrandMain.arAuthList.size() == 0) {
			String auth_key_url = "https://auth.example:56921/auth?";
			url = createFormattedURL(auth_key_url.substring(0, auth_key_url.indexOf("?")), "session");
		} else {
			// A new session always starts from the first auth URL, and the session rotation index
			// is reset to match.
			url = createFormattedURL(BrandMain.arAuthList.get(0), "session");
			arSessionRequestNo = 0;
		}
			
		// The stage tag is set before sending so notifyResponse routes the reply to
		// handleSessionResponse.
		HttpRequest.REQUEST_ID = 2;
		requestCounter = 0;
		if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
			Utils.writeLog("----------------------Session Request------------ ");
		}
		if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
			Utils.writeLog("Session url  : "+url);
		}
		req.request(url);
	}
	
	@Override
	protected void onResume() {
		if(Constants.CALL_TRACE_ENABLED) Log.d("TRACE-CALL", "Splash::onResume()");
		super.onResume();
		getApis();
	}
	
	@Override
	protected void onDestroy() {
		if(Constants.CALL_TRACE_ENABLED) Log.d("TRACE-CALL", "Splash::onDestroy()");
		// Busy loop that returns only once m_bDelayDestroy is false; while the flag is set it
		// keeps the calling thread in this loop.
		while(true) {
			if(m_bDelayDestroy == false)
				break;
		}
		// Set by the Exit buttons, the cancel of the first dialog and the failure dialog, so those
		// paths end the whole process rather than just this screen.
		if(m_bExitApp) {
			Log.d("TRACE-CALL", "Splash:: onDestroy - terminating process");
			android.os.Process.killProcess(android.os.Process.myPid());			
		}
		super.onDestroy();
	}

	/**
	 * Handles stage 2: on error it rotates the session request through the auth URLs with the same
	 * wrap rule as auth, and a body with a session ID moves on to provisioning.
	 */
	public void handleSessionResponse(String result) {
		if(Constants.CALL_TRACE_ENABLED) Log.d("TRACE-CALL", "Splash::handleSessionResponse() on Thread " +
                android.os.Process.myTid());
		// This branch has no else, so the session_id and nonce checks below also run on error
		// text.
		if(result.startsWith("error")) {
			HttpRequest.REQUEST_ID = 2;
			if(BrandMain.arAuthList != null && BrandMain.arAuthList.size() != 0 && BrandMain.arAuthList.size() != 1) {
				if(arSessionRequestNo < BrandMain.arAuthList.size() - 1) {
					arSessionRequestNo++;
					String url = createFormattedURL(BrandMain.arAuthList.get(arSessionRequestNo), "session");
					if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
						Utils.writeLog("Rerequesting session url  : "+url);
					}
					req.request(url);
				} else {
					arSessionRequestNo = 0;
					String url = createFormattedURL(BrandMain.arAuthList.get(arSessionRequestNo), "session");
					if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
						Utils.writeLog("Rerequesting session url  : "+url);
					}
					// Same wrap rule as the auth stage: the second wrap back to the first URL ends
					// the chain.
					if(++requestCounter < MAX_REQUEST_COUNT) {
						req.request(url);
					} else {
						provisioningFailed();
					}
				}
			} else {
				provisioningFailed();
			}
		}

		// SessionHandler stores the session ID that the provision URL carries, so it must run
		// before doProvisionRequest.
		if (result.contains("<session_id>")) {
			try {
				Xml.parse(result, new SessionHandler(getApplicationContext()));
			} catch (SAXException e) {
				e.printStackTrace();
			}          

			doProvisionRequest();
		} else if (result.contains("<nonce>")) {
			// A body with a nonce but no session ID is handled as an auth response, which stores
			// the nonce and sends the session request again.
			handleAuthResponse(result);
		}
	}

	/**
	 * Sends the stage 3 request to the first provision URL from preferences, or to the built-in
	 * one when none is stored.
	 */
	public void doProvisionRequest() {
		if(Constants.CALL_TRACE_ENABLED) Log.d("TRACE-CALL", "Splash::doProvisionRequest() on Thread " +
                android.os.Process.myTid());
		String original_url = "";
		// The default URL is cut at its "?" so createFormattedURL can append its own query.
		if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("provision_key_url", "").equals("")) {
			String provision_key_url = "https://auth.example:56921/brand/provision?";
			original_url = provision_key_url.substring(0, provision_key_url.indexOf("?"));
		} else {
			Log.i("provision_key_url ",PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("provision_key_url", ""));
			String url=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("provision_key_url", "");
			// Same rule as for the auth list: everything from the last "~~~~" on is dropped before
			// splitting.
			if(url.contains("~~~~")) {
				// remove any trailing tilda
				url = url.substring(0, url.lastIndexOf("~~~~"));
			}

			if(url.contains("~~~~")) {
				// arProvisionList is rebuilt only when more than one URL remains; with a single
				// URL it keeps its earlier contents.
				BrandMain.arProvisionList = new ArrayList<String>();
				String strUrls[] = url.split("~~~~");
				int noOfUrls = strUrls.length;
				for(int i = 0; i < noOfUrls; i++) {
					BrandMain.arProvisionList.add(strUrls[i]);
				}
				arProvisionRequestNo = 0;
				original_url = BrandMain.arProvisionList.get(0);
			} else if(!url.trim().equals("")) {
				original_url = url;
			}				
		}
		if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
			Utils.writeLog("----------------------Provision Request------------ ");
		}
		// Signing here advances BrandMain.nc, so every provision attempt carries a new counter
		// value.
		String url = createFormattedURL(original_url, "provision");
		if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
			Utils.writeLog("Provision url  : "+url);
		}
		// Tag and counter are set just before sending so the reply is routed to
		// handleProvisionResponse.
		HttpRequest.REQUEST_ID = 3;
		requestCounter = 0;
		req.request(url);
	}

	/**
	 * Handles stage 3: on error it rotates through the provision URLs, and on success it stores
	 * the configuration and decides on the UI thread whether to update, warn or open Login.
	 */
	public void handleProvisionResponse(String result) {
		if(Constants.CALL_TRACE_ENABLED) Log.d("TRACE-CALL", "Splash::handleProvisionResponse() on Thread " +
                android.os.Process.myTid());
		// Same rotation and wrap limit as the other stages, using the provision list and index.
		if(result.startsWith("error")) {
			HttpRequest.REQUEST_ID = 3;
			if(BrandMain.arProvisionList != null && BrandMain.arProvisionList.size() != 0 && BrandMain.arProvisionList.size() != 1) {
				if(arProvisionRequestNo < BrandMain.arProvisionList.size() - 1) {
					arProvisionRequestNo++;
					String url = createFormattedURL(BrandMain.arProvisionList.get(arProvisionRequestNo), "provision");
					if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
						Utils.writeLog("Rerequesting Provision url  : "+url);
					}
					req.request(url);
				} else {
					arProvisionRequestNo = 0;
					String url = createFormattedURL(BrandMain.arProvisionList.get(arProvisionRequestNo), "provision");
					if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
						Utils.writeLog("Rerequesting Provision url  : "+url);
					}
					if(++requestCounter < MAX_REQUEST_COUNT) {
						req.request(url);
					} else {
						provisioningFailed();
					}
				}
			} else {
				provisioningFailed();
			}
		} else {
			// The about and faq texts are cut out by plain string search rather than by the XML
			// handler.
			if(result.contains("<about>") && result.contains("</about>")) {
				// Offsets 7, 9 and 5 are the lengths of "<about>", "<content>" and "<faq>", so
				// each substring starts just after its opening tag.
				String about = result.substring(result.indexOf("<about>") + 7, result.indexOf("</about>"));
				if(about.contains("<content>") && about.contains("</content>")) {
					BrandMain.about_content = about.substring(about.indexOf("<content>") + 9, about.indexOf("</content>"));
					// Escaped markup is unescaped only when "&lt;" occurs, and "&#13;" carriage
					// returns are dropped.
					if(BrandMain.about_content.contains("&lt;")) {
						BrandMain.about_content = BrandMain.about_content.replaceAll("&lt;","<").replaceAll("&gt;",">").replaceAll("&#13;","");
					}
				}
			}
			if(result.contains("<faq>") && result.contains("</faq>")) {
				String faq = result.substring(result.indexOf("<faq>") + 5, result.indexOf("</faq>"));
				if(faq.contains("<content>") && faq.contains("</content>")) {
					BrandMain.faq_content = faq.substring(faq.indexOf("<content>") + 9, faq.indexOf("</content>"));
					if(BrandMain.faq_content.contains("&lt;")) {
						BrandMain.faq_content = BrandMain.faq_content.replaceAll("&lt;","<").replaceAll("&gt;",">").replaceAll("&#13;","");
					}
				}
			}
			try {
				Xml.parse(result, new ProvisionHandler(getApplicationContext()));
				// The server timeout is kept only inside 5000..120000 ms; "3000" or "200000" fall
				// back to 15000, while "30000" is stored as is.
				int httpTimeout = 15000;
				String timeout = APIBean.getInstance().gethttpConnectTimeout();
				if(timeout != null) {
					httpTimeout = Integer.parseInt(timeout);
					if(5000 > httpTimeout || 120000 < httpTimeout) {
						httpTimeout = 15000;
					}
				}
				SharedPreferences.Editor	editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
				editor.putInt("httpConnectTimeout", httpTimeout);
				editor.commit();
				// lets create the authlist before hand
				String url=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("auth_key_url", "");
				// The auth list is rebuilt from the preference as it stands after parsing, with
				// the same separator rule as in getApis, so later requests use it.
				if(url.contains("~~~~")) {
					// remove any trailing tilda
					url = url.substring(0, url.lastIndexOf("~~~~"));
				}

				// Replaced rather than cleared, so an empty preference leaves an empty list.
				BrandMain.arAuthList = new ArrayList<String>();
				
				if(url.contains("~~~~")) {
					String[] strUrls = url.split("~~~~");
					int noOfUrls = strUrls.length;
					for(int i = 0; i < noOfUrls; i++) {
						BrandMain.arAuthList.add(strUrls[i]);
					}
				} else if(!url.trim().equals("")) {
					BrandMain.arAuthList.add(url);
				}
				
				// Dialogs and activity starts must run on the UI thread, since this handler may be
				// called from the request's thread.
				runOnUiThread(new Runnable(){
		               public void run() {			
		            	   
		            		String versionStatus = getVersionString();
						 	Log.d("TRACE", versionStatus);
								// An empty encryption key from provisioning stops the app with
								// error 4005 before any version check.
								if(APIBean.getInstance().getENCRYPTION_KEY().equals("")) {
									if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
										Utils.writeLog("Encryption key not found. Error<4005>.");
									}
									
									new AlertDialog.Builder(Splash.this).setMessage("Error loading key.Error<4005>.")
									.setTitle(R.string.app_name)
									.setIcon(R.drawable.ic_launcher)
									.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											finish();       
										}
									}).setCancelable(false).show();
									
								} else {
									// MANDATORY lets the user only update or close; there is no
									// path to Login from this dialog.
									if (versionStatus.equals("MANDATORY")) {
									  // Mandatory Update
										if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
											Utils.writeLog("---------------------MANDATORY update prompt------------ ");
										}
										
										AlertDialog.Builder builder = new AlertDialog.Builder(Splash.this)
												.setMessage("Mandatory update is available. Do you want to update?")
										.setTitle("Info")
										.setIcon(android.R.drawable.ic_dialog_info)
										.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									  
										  public void onClick(DialogInterface dialog, int which) {
											  if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
													Utils.writeLog("---------------------MANDATORY update ...  Downloading------------ ");
												}
											  	 updateApp("MANDATORY"); 
										   }}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
													if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
														Utils.writeLog("---------------------MANDATORY update canceled, exiting app------------ ");
													}
													finish();
												}
											});
										  
										 builder.create().show();
									} else if (versionStatus.equals("LATEST")) {
										// LATEST goes straight to Login and closes this screen.
										if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
											Utils.writeLog("Starting Login screen");
										}
										Splash.this.startActivity(new Intent(Splash.this, Login.class));
										Splash.this.finish();
									} else if (versionStatus.equals("BETA")) {
										// BETA shows a notice and then opens Login; this screen is
										// finished only through the wait below.
										new AlertDialog.Builder(Splash.this)
										.setMessage("This version of the app is not intended for distribution. Please report bugs or other problems.")
										.setTitle(R.string.app_name)
										.setIcon(R.drawable.ic_launcher)
										.setPositiveButton("OK", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												// The flag is raised around the start so onDestroy
												// and the wait below hold until Login has been
												// started.
												m_bDelayDestroy = true;
												dialog.dismiss();
												if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
													Utils.writeLog("Starting Login screen");
												}
												Splash.this.startActivity(new Intent(Splash.this, Login.class));
												m_bDelayDestroy = false;
											}
										}).create().show();
									} else if (versionStatus.equals("ERROR")) {
										 // ERROR only closes the screen after the message.
										 new AlertDialog.Builder(Splash.this).setMessage("Error getting update information.")
										 .setTitle("Info")
										 .setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("OK", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												finish();
											}
										}).create().show();
									}
								}
		               }
		             });
				
				String user;
				String password;
				user = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "").trim();
				password = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "").trim();
				
				// If the BETA dialog is mid-click, wait for it to finish starting Login before
				// closing this screen.
				if(m_bDelayDestroy) {
					while(true) {
						if(m_bDelayDestroy == false)
							break;
					}
					finish();
				}
			} catch (SAXException e) {
				e.printStackTrace();
			}
		}
		
		// Cleared on every outcome, success or error, so a later onResume can start a new chain.
		bProvisioningActive = false;
	}
	
	/**
	 * Opens the store page for this package and closes the splash screen.
	 */
	public void updateApp(String updateType)
	{
		if(Constants.CALL_TRACE_ENABLED) Log.d("TRACE-CALL", "Splash::updateApp() on Thread " +
                android.os.Process.myTid());
		try {
		     // The market scheme opens an installed store app; without one the start throws
		     // ActivityNotFoundException.
		     startActivity(new Intent(Intent.ACTION_VIEW, 
		     Uri.parse("market://details?id=" + getApplicationContext().getPackageName())));
		     }
		catch(ActivityNotFoundException anfe) {
		    // Fallback to the store web page in a browser.
		    startActivity(new Intent(Intent.ACTION_VIEW, 
		    Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
		    }
		finish();
	}
	/**
	 * Compares the current version with the minimum and latest versions from provisioning and
	 * returns MANDATORY, BETA, LATEST or ERROR.
	 */
	protected String getVersionString()
	{
		if(Constants.CALL_TRACE_ENABLED) Log.d("TRACE-CALL", "Splash::getVersionString() on Thread " +
                android.os.Process.myTid());
		String strCode = "";
		String minimumVersion = APIBean.getInstance().getMinimumVersion();
		String latestVersion = APIBean.getInstance().getLatestVersion();
		
		// Versions must have exactly three dot-separated numeric parts; any other count yields
		// LATEST without comparing.
		String [] m = minimumVersion.split("\\.");
		String [] l = latestVersion.split("\\.");
		
		String [] c = BrandMain.APP_VERSION.split("\\.");
		
		long iMandatory = 0;
		long iOptional = 0;
		
		if (m != null && l != null && c != null)
		{
			Log.i(" version lenght",m.length+" "+l.length+" "+c.length);
			if (m.length == 3 && l.length == 3 && c.length == 3)
			{
				int CVMajor = Integer.parseInt(c[0]);
				int CVMinor = Integer.parseInt(c[1]);
				int CVBuild = Integer.parseInt(c[2]);
	
				int LVMajor = Integer.parseInt(l[0]);
				int LVMinor = Integer.parseInt(l[1]);
				int LVBuild = Integer.parseInt(l[2]);
	
				int MVMajor = Integer.parseInt(m[0]);
				int MVMinor = Integer.parseInt(m[1]);
				int MVBuild = Integer.parseInt(m[2]);
	
				 // Differences are weighted 10000, 100 and 1, so major outweighs minor and minor
				 // outweighs build as long as minor and build differences stay below 100.
				 iOptional = ((LVMajor - CVMajor) * 10000) + ((LVMinor - CVMinor) * 100) + (LVBuild - CVBuild);
				 iMandatory = ((MVMajor - CVMajor) * 10000) + ((MVMinor - CVMinor) * 100) + (MVBuild - CVBuild);
	
				// Latest 1.3.5 against current 1.3.2 gives 3, which is LATEST; against current
				// 1.4.0 it gives -100 + 5 = -95, which is BETA.
				if (iOptional < 0){
					strCode = "BETA";
				}else{	
					strCode = "LATEST";
				}
				
				// Checked last so it overrides both: minimum 1.4.0 against current 1.3.2 gives 100
				// - 2 = 98, which is MANDATORY.
				if(iMandatory > 0){
					strCode = "MANDATORY";
				}
			}
			else
				strCode = "LATEST";
		}
		else
			strCode = "ERROR";
		
		return strCode;
	}

	/**
	 * Builds a signed request URL for the session, provision or balance stage by appending a
	 * digest response and the fields the server needs.
	 */
	public String createFormattedURL(String url, String requestType){
		String formatedURL = "";
		// HA1 hashes user, stored realm and a fixed secret, as in HTTP digest auth.
		String HA1 = MD5.asHex(MD5.digest("demouser" + ":" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("realm", "") + ":" + "AUTH_SECRET_PLACEHOLDER"));
		String	HA2 = "";
		String requestPath = "";
		// url is in this format : https://auth.example:56921/brand/provision
		if(url.contains("//")) {
			// so remove https from the url
			requestPath = url.substring(url.indexOf("//") + 2);
			Log.i("Request Path",""+requestPath);
		}
		if(requestPath.contains("/")) {
			// so now we have the request path
			requestPath = requestPath.substring(requestPath.indexOf("/"));
		}
		Log.i("Request Path",""+requestPath);
		// HA2 uses GET because every request from here is sent as a plain URL.
		HA2 = MD5.asHex(MD5.digest("GET" + ":" + requestPath));
		// A fresh 8-character client nonce per call keeps the response different even when the
		// nonce and counter match.
		String cnonce = Utils.createRandomString(8).trim();
		// Incremented before use, so after the reset to 0 the first signed request sends nc 1,
		// left-padded to width 8 by Utils.leftPad.
		BrandMain.nc = BrandMain.nc + 1;
		// Response is MD5 of HA1, nonce, nc, cnonce, qop and HA2 joined by colons, with nonce and
		// qop read from the preferences the auth response filled.
		String response = MD5.asHex(MD5.digest(HA1 + ":" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("nonce", "") + ":" + Utils.leftPad(8, Integer.toHexString(BrandMain.nc)) + ":" + cnonce + ":" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("qop", "") + ":" + HA2));

		// Balance requests carry the session ID and fixed account fields instead of the username
		// and nonce.
		if(requestType.equals("balance")) {
			formatedURL = url + "?"
					+ "session_id=" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", "") + "&"
					+ "response=" + response + "&"
					+ "nc=" + Utils.leftPad(8, Integer.toHexString(BrandMain.nc)) + "&"
					+ "cnonce=" + cnonce + "&"
					+ "account=ACCOUNT_PLACEHOLDER&"
					+ "pin=PIN_PLACEHOLDER";
		}
		else if(requestType.equals("session")) {
			// Only the session request sends the username and nonce, and its response digest is
			// lowercased.
			formatedURL = url + "?"
					+ "username=" + "demouser" + "&"
					+ "nonce=" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("nonce", "") + "&"
					+ "response=" + response.toLowerCase() + "&"
					+ "nc=" + Utils.leftPad(8, Integer.toHexString(BrandMain.nc)) + "&"
					+ "cnonce=" + cnonce;
		}
		else if(requestType.equals("provision")) {
			// Provisioning also reports brand, platform, OS and app version so the server can
			// tailor the configuration.
			String brand = "selveren";
			String platform_id = "android";
			String os_name = "android";
			String os_version = Build.VERSION.RELEASE;
			String version = BrandMain.APP_VERSION;

			formatedURL = url + "?"
					+ "session_id=" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", "") + "&"
					+ "response=" + response + "&"
					+ "nc=" + Utils.leftPad(8, Integer.toHexString(BrandMain.nc)) + "&"
					+ "cnonce=" + cnonce + "&"
					+ "version=" + version + "&"
					+ "platform_id=" + platform_id + "&"
					+ "os_name=" + os_name + "&"
					+ "os_version=" + os_version + "&"
					+ "brand=" + brand;

			// The mode parameter is added only when a mode is stored; onCreate clears it on a
			// fresh start.
			if(!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("mode", "").equals("")) {
				formatedURL += "&mode=" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("mode", "");
			}
		}

		return formatedURL;
	}

	/**
	 * Reports whether any Wi-Fi or mobile network is connected; other network types are ignored.
	 */
	public boolean haveNetworkConnection()
	{
		boolean HaveConnectedWifi = false;
		boolean HaveConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		// Type names are matched without regard to case, and one connected network of either kind
		// is enough.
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

	/**
	 * Shows the 4444 error on the UI thread; confirming it ends the process so a restart begins
	 * from scratch.
	 */
	public void provisioningFailed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder	builder = new AlertDialog.Builder(Splash.this);
				builder.setMessage("Error loading configuration (4444)\nPlease restart the application");
				builder.setTitle(R.string.app_name).setIcon(R.drawable.ic_launcher);
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Exit flag first, so onDestroy kills the process after finish.
								m_bExitApp = true;
								finish();
							}
						});
				builder.setCancelable(true);
				AlertDialog alertDlg = builder.show();
				// The message view exists only after show, which is why the dialog is shown before
				// its text is centred.
				TextView messageText = (TextView) alertDlg.findViewById(android.R.id.message);
				messageText.setGravity(Gravity.CENTER);
				alertDlg.show();
			}
		});
	}
}
