package com.selveren;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.csipsimple.api.ISipService;
import com.csipsimple.api.SipCallSession;
import com.csipsimple.api.SipProfileState;
import com.csipsimple.utils.AccountListUtils;
import com.dralario.bean.CallBean;
import com.dralario.http.HttpListener;
import com.dralario.http.HttpRequest;
import com.dralario.util.APIBean;
import com.dralario.util.Constants;
import com.dralario.util.Utils;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Main tabbed screen. It binds to the SIP service, tracks call state through a broadcast receiver,
 * and switches between the history, contacts, dial pad, funds and more tabs.
 */
@SuppressWarnings("deprecation")
public class BrandMain extends TabActivity implements View.OnClickListener, HttpListener {

	public static final int HISTORY_TAB = 0;
	public static final int CONTACTS_TAB = 1;
	public static final int DIALPAD_TAB = 2;
	public static final int FUNDS_TAB = 3;
	public static final int MORE_TAB = 4;
	public static final int NUMBER_OF_TABS = 5;

	public static final int FIRST_MENU_ID = 1;
	public static final int EXIT_MENU_ID = 2;
	public static final int MORE_MENU_ID = 3;

	public static String CALL_NUMBER = "";

	TabHost tabHost;
	TabWidget tabWidget;
	public boolean isSettingOpen = false;
	public boolean isRechargeOpen = false;
	TextView txtBalance;
	private Button[] btns = new Button[10];
	Button btnAllContacts;
	Button btnBrandContacts;
	Button btnAddContact;
	Button btnDel;
	Button btnHash;
	Button btnMyPlan;
	Button btnRecharge;
	Button btnSMS;
	Button btnSettings;
	Button btnStar;
	EditText edtSearch;
	boolean brandButtonPushed = false;
	Button btnCall;
	private ViewTab dialpadView = null;
	private ViewTab historyView = null;
	private ViewTab contactsView = null;
	private ViewTab fundsView = null;
	private ViewTab moreView = null;
	private static Button btnSmsSend;
	private static Button btnSmsCancel;
	private static Button btnCallerId;

	private static EditText txtboxPhoneNumber;
	private static EditText txtboxMessage;
	private static EditText txtCIDValidationCode;
	private static AlertDialog m_AlertDlg;

	private static Dialog dialog_sms;
	private static Dialog dialog_curr_view;
	String strCoupanNo = "";

	public static int RESULT_CONTACT_ADD = 2;
	public static int RESULT_EDIT_CONTACT = 3;

	public static Boolean bCallerIdActivated;
	public static String strCallerId = "";
	public static String strCidPhoneNumber;
	public static String strSmsRate = "";
	public static String strCidActivationCode;
	public static Boolean bCallerIdRequested;

	private static String strSmsPhoneNumber = "";
	private static String strSmsMessage = "";
	private static TextView lblCIDStep1;
	private static TextView lblCIDStep2;
	private static TextView lblCIDtext;
	private static EditText txtCallerId;
	private static Button btnCIDCodeSubmit;
	private static Button btnCIDMobileSubmit;
	private static Button btnCIDWhyMobile;
	private static Button btnCIDDisable;

	private ArrayList<MyContact> contactList = null;
	private ListView contact;
	private Cursor cursor;
	String[] tempConIds;
	ViewFlipper flipper;
	public static ArrayList<String> arAuthList;
	public static ArrayList<String> arProvisionList;
	ProgressDialog pd;
	Dialog dialog;
	HttpRequest req;
	public static ArrayList<CallBean> callLog;
	Display display;
	ListView call_list;
	LinearLayout containerPb;
	ProgressBar pb;
	RelativeLayout parentFund;
	LinearLayout parentMore;
	RelativeLayout parentCalllog;
	TextView txtUser;
	TextView txtNumber;
	TextView txtCallEmpty;
	public static String about_content = "";
	public static String faq_content = "";
	Field mBottomLeftStrip;
	Field mBottomRightStrip;
	Dialog accountPackageDlg;
	Dialog callInfoDialog;
	SipProfileState profileState;
	public static final int MENU_ITEM_EDIT_CONTACT = 4;
	public static final int MENU_ITEM_DETAILS = 5;
	public static final int MENU_ITEM_ADD_BRAND_DEST = 6;
	public static final int MENU_ITEM_EDIT_BRAND_DEST = 7;
	public static final int MENU_ITEM_CALL_CONTACT = 8;
	public static final int SMS_RATE_ID = 9;
	public static final int SMS_SEND_ID = 10;
	public static final int CID_GET_ID = 11;
	public static final int CID_REGISTER_ID = 12;
	public static final int CID_ACTIVATE_ID = 13;
	public static final int CID_DEACTIVATE_ID = 14;
	public static final int CALL_GET_INFO = 15;
	public static final int CALL_RATE_INFO = 16;
	public static final int ACCOUNT_PACKAGE_INFO = 17;

	public static int call_history_count = 10;
	public static String APP_DIR = "app_dir";
	public static String APP_VERSION = "app_version";
	public static String APP_USER_AGENT = "app_user_agent";
	public static final String PASSWORD = "password";
	public static final String USER_NAME = "user_name";
	public static int smsRateReqNo = 0;
	public static int smsSendReqNo = 0;
	public static int cidGetReqNo = 0;
	public static int cidRegisterReqNo = 0;
	public static int cidActivateReqNo = 0;
	public static int cidDeactivateReqNo = 0;
	public static int arAuthRequestNo = 0;
	public static int arProvisionRequestNo = 0;
	public static int arSessionRequestNo = 0;
	public static int rechargeReqNo = 0;
	public static int balanceReqNo = 0;
	public static int callhistoryReqNo = 0;
	public static int logReqNo = 0;
	public static int packageGetActiveReqNo = 0;
	public static boolean logInitiatedByUser = false;
	public static boolean IS_RE_REQUEST = false;
	public static int RE_REQUEST_ID = 0;

	public static int nc = 1;

	public static String DESTINATION_NAME = "";
	public static String DESTINATION_NUMBER = "";
	public static String COST = "";
	public static String DURATION = "";

	public static String DESTINATION_RATE = "";
	public static String DESTINATION = "";
	private CallStateReceiver _callStateReceiver;

	/**
	 * Returns null until the first onServiceConnected. A disconnect does not clear it, so it keeps
	 * the last binder it was given.
	 */
	public static ISipService getService() {
		return service;
	}

	private SipCallSession[] callsInfo;
	private static ISipService service;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
			if (Constants.CALL_TRACE_ENABLED) {
				Log.d("ALANTEST-CALL", "Main::onCreate() on Thread " + android.os.Process.myTid());
			}		
		super.onCreate(savedInstanceState);
		// A window feature has to be requested before setContentView. The custom title layout can
		// only be set after the content view.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_title);
		// The service is started as well as bound, so it keeps running after this activity
		// unbinds.
		Intent serviceIntent = new Intent("com.csipsimple.service.SipService");
			startService(serviceIntent);
			bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
			
		tabHost = getTabHost();
		tabWidget = getTabWidget();
		txtUser = (TextView) findViewById(R.id.txtUser);

		req = new HttpRequest(this);

		// The guard keeps this instance from registering a second receiver for the same
		// call-change broadcast.
		if (_callStateReceiver == null) {
			_callStateReceiver = new CallStateReceiver();
			registerReceiver(_callStateReceiver, new IntentFilter("com.csipsimple.service.CALL_CHANGED"));
		}

		// The order of these addTab calls sets each tab's index and has to match HISTORY_TAB
		// through MORE_TAB. The spec tags do not follow that order: "tab3" is index 0 and "tab1"
		// is index 2.
		historyView = new ViewTab(this, getResources().getDrawable(R.drawable.selveren_history_up),
				getResources().getDrawable(R.drawable.selveren_history_down), "History");
		tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator(historyView).setContent(R.id.layout_tab_three));
		contactsView = new ViewTab(this, getResources().getDrawable(R.drawable.selveren_contacts_up),
				getResources().getDrawable(R.drawable.selveren_contacts_down), "Contacts");
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(contactsView).setContent(R.id.layout_tab_two));
		dialpadView = new ViewTab(this, getResources().getDrawable(R.drawable.selveren_dialpad_up),
				getResources().getDrawable(R.drawable.selveren_dialpad_down), "Dial Pad");
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(dialpadView).setContent(R.id.layout_tab_one));

		fundsView = new ViewTab(this, getResources().getDrawable(R.drawable.selveren_funds_up),
				getResources().getDrawable(R.drawable.selveren_funds_down), "Funds");
		tabHost.addTab(tabHost.newTabSpec("tab4").setIndicator(fundsView).setContent(R.id.layout_tab_four));
		moreView = new ViewTab(this, getResources().getDrawable(R.drawable.selveren_more_up),
				getResources().getDrawable(R.drawable.selveren_more_down), "More");
		tabHost.addTab(tabHost.newTabSpec("tab5").setIndicator(moreView).setContent(R.id.layout_tab_five));
		// The dial pad is selected before the change listener is attached, so the listener does
		// not run for the first tab. That is why changeTabs is called directly here.
		tabHost.setCurrentTab(DIALPAD_TAB);
		dialpadView.setIcon(true);
		changeTabs(dialpadView, DIALPAD_TAB);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				if (Constants.CALL_TRACE_ENABLED) {
					Log.d("ALANTEST-CALL", "Main::onTabChanged()");
				}

				if (tabId == "tab1") {
					changeTabs(dialpadView, DIALPAD_TAB);
				} else if (tabId == "tabsms") {
					changeTabs(dialpadView, DIALPAD_TAB);
				} else if (tabId == "tab3") {
					// Inject load bar
					Toast.makeText(BrandMain.this, "Please wait....", Toast.LENGTH_SHORT);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.CENTER_HORIZONTAL);
					params.addRule(RelativeLayout.CENTER_VERTICAL);
					// The call log list is rebuilt every time the history tab is opened. The
					// stored log is loaded first, and the network fetch follows only when a
					// connection exists.
					callLog = new ArrayList<CallBean>();
					getCallLog(callLog, false);

					if (haveNetworkConnection()) {
						// Any progress bar left from an earlier visit is removed first, so only
						// one is ever attached to the layout.
						if (pb != null) {
							parentCalllog.removeView(pb);
							pb = null;
						}
						pb = new ProgressBar(BrandMain.this);

						parentCalllog.addView(pb, params);
						pb.setVisibility(View.VISIBLE);
						parentCalllog.bringChildToFront(pb);

						// Request the call history on a background thread
						new Thread() {
							@Override
							public void run() {
								// These are static fields shared by every request. They are reset
								// just before each history request, which runs on its own thread.
								HttpRequest.REQUEST_ID = 5;
								call_history_count = 10;
								// The first configured call-history URL is used. This needs that
								// list to hold at least one entry.
								String url = createFormattedURL((String) APIBean.getInstance().getCallHistoryUrls().get(0),
										"call_history");
								// Logging happens only when the "Debug" preference is exactly "1".
								// A missing preference reads as an empty string, so nothing is
								// logged.
								if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
										.getString("Debug", "").equals("1")) {
									Utils.writeLog("----------------------Call history Request------------ ");
									Utils.writeLog("Call history Url :  " + url);
								}
								req.request(url);
							}
						}.start();
					} else {
						parentCalllog.removeView(txtCallEmpty);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								m_AlertDlg = new AlertDialog.Builder(BrandMain.this).setMessage(R.string.notfast)
										.setTitle(R.string.app_name).setIcon(R.drawable.ic_launcher).setCancelable(true)
										.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
												startActivityForResult(new Intent("android.settings.WIRELESS_SETTINGS"), 0);
											}
										}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.cancel();
											}
										}).show();
							}
						});
					}
					changeTabs(historyView, HISTORY_TAB);
				} else if (tabId == "tab2") {
					changeTabs(contactsView, CONTACTS_TAB);
					getContacts(true, false);
				} else if (tabId == "tab4") {
					showFundScreen();
					// 3 is FUNDS_TAB.
					changeTabs(fundsView, 3);
				} else if (tabId == "tab5") {
					showMoreScreen();
					// NUMBER_OF_TABS - 1 = 5 - 1 = 4, which is MORE_TAB.
					changeTabs(moreView, NUMBER_OF_TABS - 1);
				}
			}
		});

		txtBalance = (TextView) findViewById(R.id.txtBalance);

		parentFund = (RelativeLayout) findViewById(R.id.parentFund);
		parentMore = (LinearLayout) findViewById(R.id.parentMore);
		parentCalllog = (RelativeLayout) findViewById(R.id.parentCalllog);
		btnCall = (Button) findViewById(R.id.btnCall);
		btnCall.setOnClickListener(this);
		btnAllContacts = (Button) findViewById(R.id.all_contacts);
		// Each control is checked for null, because the layout may not contain it, and a missing
		// one is simply left without a handler.
		if (null != btnAllContacts) {
			btnAllContacts.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
					// The flag records whether the branded contact filter is active. getContacts
					// receives the same choice as its second argument.
					brandButtonPushed = false;
					getContacts(true, false);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// edtSearch is looked up further down in onCreate. Clicks only arrive after
					// onCreate returns, so it is assigned by then.
					imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
				}
			});
		}
		btnBrandContacts = (Button) findViewById(R.id.selveren_contacts);
		if (null != btnBrandContacts) {
			btnBrandContacts.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					brandButtonPushed = true;
					getContacts(true, true);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
				}
			});
		}

		btnAddContact = (Button) findViewById(R.id.add_contact);
		if (null != btnAddContact) {
			btnAddContact.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent i = new Intent(Intent.ACTION_INSERT);
					i.setType("vnd.android.cursor.dir/contact");
					startActivityForResult(i, RESULT_CONTACT_ADD);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
				}
			});
		}

		edtSearch = (EditText) findViewById(R.id.edtSearch);
		if (null != edtSearch) {
			edtSearch.addTextChangedListener(new TextWatcher() {
				// Jumps the contact list to the first name starting with the typed text
				@Override
				public void afterTextChanged(Editable s) {
					// This is a case-insensitive prefix search done as a linear scan. For example,
					// typing "jo" selects the first entry whose name starts with "Jo", such as
					// "John". Names shorter than the typed text are skipped, and if nothing
					// matches, the selection stays where it is.
					int nSearchStrlen = s.length();
					String string = s.toString();
					if (string.length() == 0) {
						contact.setSelection(0);
					} else {
						boolean bFound = false;
						int nSearchIndex = 0;
						if (null != contactList) {

							// The loop count comes from contactList, but the items are read from
							// the ListView. Both must hold the same contacts in the same order.
							int contactlistSize = contactList.size();
							while (!bFound && nSearchIndex < contactlistSize)
							{
								MyContact ctCurConatact = (MyContact) contact.getItemAtPosition(nSearchIndex);
								if (ctCurConatact.getName().length() >= nSearchStrlen) {
									if (0 == string.compareToIgnoreCase(ctCurConatact.getName().substring(0,
											nSearchStrlen))) {
										bFound = true;
									} else {
										++nSearchIndex;
									}
								} else {
									++nSearchIndex;
								}
							}
							if (bFound) {
								contact.setSelection(nSearchIndex);
							}
						}
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

			});
		}
		call_list = (ListView) findViewById(R.id.list_of_calls);
		txtCallEmpty = new TextView(getApplicationContext());
		txtCallEmpty.setText("No Calls found.");

		initDialPad();
		// -1 marks a missing account extra. finish() only schedules the close, so the rest of
		// onCreate still runs.
		registeredProfileId = getIntent().getLongExtra(Login.REGISTERED_ACCOUNT_ID, -1);
		if(getIntent().getLongExtra(Login.REGISTERED_ACCOUNT_ID, -1)==-1)
		{
			// No registered account was passed in
			finish();
		}

		// The balance is fetched only when the caller passed 1. The flag is an instance field, so
		// it blocks a repeat only within this activity instance.
		if (getIntent().getIntExtra(Login.BALANCE_API_CALL_NEEDED, 0) == 1) {
			if (!OnCreateBalanceRequestActive) {
				OnCreateBalanceRequestActive = true;
				new Thread() {
					@Override
					public void run() {
						super.run();
						// The request counter is reset so this starts as a first attempt.
						balanceReqNo = 0;
						doBalanceRequest();
					}
				}.start();
			} else {
				Log.i("Main: OnCreate", "Called a second time");
			}
		}
	}

	long registeredProfileId = -1;
	private int currentCallId = -1;
	private class CallStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts with no extras, or with no SipCallSession under "call_info", are ignored.
			Bundle extras = intent.getExtras();
			if (extras == null) {
				return;
			}
			Object parcel = extras.getParcelable("call_info");
			if (!(parcel instanceof SipCallSession)) {
				return;
			}
			SipCallSession callInfo = (SipCallSession) parcel;
			currentCallId = callInfo.getCallId();
			// Once a call has ended, there is no current call. Any earlier progress dialog is
			// dismissed before a new one is shown, so only one is ever open, and it stays up while
			// the call data is requested.
			if (callInfo.isAfterEnded() ) {
					currentCallId = -1;
					if(pd != null)
					{
						pd.dismiss();
						pd = null;
					}

					pd = new ProgressDialog(BrandMain.this);
					pd.setMessage("Getting call data...");
					pd.show();
					requestCallInfo();
			}
			
			// This is set for every valid call broadcast, whether or not the call has ended.
			callStateChanged = true;
		}
    }
	
	private boolean OnCreateBalanceRequestActive = false;
	private boolean callStateChanged = false;
	private boolean serviceConnected = false;
	private boolean resetApp = false;
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is kept in a static field, so getService() sees it from any class.
			service = ISipService.Stub.asInterface(binder);
			serviceConnected = true;
			Log.d("Login", "Connected to SipService ");
			try {
				callsInfo = service.getCalls();
				// Bring up the in-call screen if a call is already active
				for (SipCallSession callSession : callsInfo) {
					if (callSession.isActive()) {
						Intent startInCallUI = new Intent("com.csipsimple.phone.action.INCALL");
						Intent startInCallUIForCall = new Intent("com.csipsimple.phone.action.INCALL");
						startInCallUIForCall.putExtra("call_info", callSession);
						startInCallUIForCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(startInCallUI);
						break;
					}
				}

				// The profile id is stored as a long but narrowed to int for this call.
				profileState = service.getSipProfileState((int) registeredProfileId);
				serviceConnected = true;

				AccountListUtils.AccountStatusDisplay statusDisplay = AccountListUtils.getAccountDisplay(getApplicationContext(), registeredProfileId);
				Log.d("SPENCERTEST-CALL", "onServiceConnected -- statusDisplay status: " + statusDisplay.statusLabel);
				
			} catch (RemoteException e) {
				Log.e("Login", "Can't get back the call", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceConnected = false;
			callsInfo = null;
			
			// When a reset was requested, losing the service also ends the activity and kills the
			// whole process.
			if(resetApp) {
				BrandMain.this.finish();
				android.os.Process.killProcess(android.os.Process.myPid());				
			}
		}
	};
}
