/*
 * Runs the main tabbed screen after login: it binds the SIP service that places calls, builds five
 * tabs (history, contacts, dial pad, funds, more) and drives every server exchange through one
 * shared HttpRequest. Each request sets the static HttpRequest.REQUEST_ID just before sending, and
 * notifyResponse, the HttpListener callback, routes each reply by that id to a handle…Response
 * method. Request URLs are signed by createFormattedURL from stored preferences. Most request
 * kinds keep a static index into a fallback URL list that their handler advances on an "error"
 * reply. Contacts are read from and written to the platform contacts provider.
 */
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
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Process;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import com.csipsimple.api.SipConfigManager;
import android.content.DialogInterface.OnKeyListener;
import android.media.MediaPlayer;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView.OnItemClickListener;
import android.os.Environment;
import android.provider.Settings;
import android.widget.ToggleButton;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import android.util.Xml;
import com.dralario.parser.AuthHandler;
import org.xml.sax.SAXException;
import com.dralario.parser.BalanceHandler;
import com.dralario.parser.CallLogHandler;
import com.dralario.parser.ProvisionHandler;
import com.dralario.parser.RechargeHandler;
import com.dralario.parser.SessionHandler;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.inputmethod.EditorInfo;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import org.zoolu.tools.MD5;
import android.view.Gravity;
import com.dralario.parser.CIDGetHandler;
import com.dralario.parser.SmsRateHandler;
import com.dralario.parser.SmsSendHandler;
import java.text.DecimalFormat;
import com.dralario.parser.CallDetailHandler;
import com.dralario.parser.DestinationParser;
import com.dralario.parser.PackageGetActiveHandler;

/**
 * Main activity after login. It is the HttpListener for its own HttpRequest and the click listener
 * for the dial pad and several screen buttons, so onClick and notifyResponse are the two central
 * dispatch points.
 */
@SuppressWarnings("deprecation")
public class BrandMain extends TabActivity implements View.OnClickListener, HttpListener {

	/**
	 * Tab positions. They equal the order in which onCreate adds the tabs, and changeTabs and
	 * onPrepareOptionsMenu compare against them, so the add order and these values must change
	 * together.
	 */
	public static final int HISTORY_TAB = 0;
	public static final int CONTACTS_TAB = 1;
	public static final int DIALPAD_TAB = 2;
	public static final int FUNDS_TAB = 3;
	public static final int MORE_TAB = 4;
	/**
	 * Number of tab widget children that changeTabs repaints; it must equal the number of tabs
	 * added in onCreate, since getChildAt gives null past the last child.
	 */
	public static final int NUMBER_OF_TABS = 5;

	/**
	 * Options menu ids; EXIT_MENU_ID and MORE_MENU_ID are the ones onPrepareOptionsMenu adds and
	 * onOptionsItemSelected switches on.
	 */
	public static final int FIRST_MENU_ID = 1;
	public static final int EXIT_MENU_ID = 2;
	public static final int MORE_MENU_ID = 3;

	/**
	 * Last number handed to either call_menu, stored before any of its checks; onStart clears it
	 * each time the screen becomes visible.
	 */
	public static String CALL_NUMBER = "";
	//Controls
    TabHost tabHost;
	TabWidget tabWidget;
	/**
	 * Set by showSettingScreen and cleared by showMoreScreen; while set, the back key redraws the
	 * More screen instead of sending the app to the background.
	 */
	public boolean isSettingOpen = false;
	/**
	 * Tested by the back key to return to the Funds screen; showFundScreen clears it.
	 */
	public boolean isRechargeOpen = false;
	/**
	 * Shows the cached "balance" preference; refreshed after balance, recharge and call detail
	 * replies and in onStart.
	 */
	TextView txtBalance;
	//Array of buttons
    private Button [] btns = new Button[10];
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
	/**
	 * When true, the contact list shows only entries with a selveren account.
	 */
	boolean brandButtonPushed = false;
	Button btnCall;
	/**
	 * Tab indicators; changeTabs switches their icons, so all five must exist before the first
	 * changeTabs call in onCreate.
	 */
	private ViewTab dialpadView = null;
	private ViewTab historyView = null;
	private ViewTab contactsView = null;
	private ViewTab fundsView = null;
	private ViewTab moreView = null;
	/**
	 * SMS dialog buttons, reassigned each time showSmsScreen builds a new dialog.
	 */
	private static Button btnSmsSend;
	private static Button btnSmsCancel;
	private static Button btnCallerId;

	/**
	 * Fields of the current SMS dialog; the send button reads both when it is pressed.
	 */
	private static EditText txtboxPhoneNumber;
	private static EditText txtboxMessage;
	private static EditText txtCIDValidationCode;
	/**
	 * Last alert shown by call_menu or a no-network prompt; call_menu cancels it before deciding
	 * what to show next.
	 */
	private static AlertDialog m_AlertDlg;

	/**
	 * Current SMS dialog; handleSmsSendResponse closes it after a successful send.
	 */
	private static Dialog dialog_sms;
	/**
	 * The full-screen dialog currently open for caller ID or recharge. Opening either one
	 * dismisses the previous one, and callerIdUpdateUI looks its controls up here.
	 */
	private static Dialog dialog_curr_view;
	/** coupan number for recharge */
	String strCoupanNo = "";
	/**
	 * Request codes for the contact insert and edit activities; onActivityResult reloads the
	 * contact list for either.
	 */
	public static  int RESULT_CONTACT_ADD = 2;
	public static int RESULT_EDIT_CONTACT = 3;

	/**
	 * Caller ID state. null means it has not been fetched, so showSettingCIDScreen asks the
	 * server; logout sets it back to null.
	 */
	public static Boolean bCallerIdActivated;
	/**
	 * Registered caller ID number, copied from strCidPhoneNumber after a successful register
	 * reply; logout clears it.
	 */
	public static String strCallerId = "";
	/**
	 * Phone number and, on the next static, activation code sent as phonenumber and activationcode
	 * in every cid_ URL built by createFormattedURL.
	 */
	public static String strCidPhoneNumber;
	/**
	 * Rate of the pending SMS, read by handleSmsRateResponse for the cost prompt; null or empty is
	 * turned into "0.00" before formatting.
	 */
	public static String strSmsRate = "";
	public static String strCidActivationCode;
    /**
     * True after a register or activate reply succeeded; with bCallerIdActivated false it makes
     * the caller ID screen say pending activation.
     */
    public static Boolean bCallerIdRequested;

	/**
	 * Destination and URL-encoded message of the SMS being sent. createFormattedURL puts them into
	 * sms_rate and sms_send URLs, so they must be set before those requests are built.
	 */
	private static String strSmsPhoneNumber = "";
	private static String strSmsMessage = "";
	/**
	 * Caller ID screen controls, looked up again from dialog_curr_view each time callerIdUpdateUI
	 * runs.
	 */
	private static TextView lblCIDStep1;
	private static TextView lblCIDStep2;
	private static TextView lblCIDtext;
	private static EditText txtCallerId;
	private static Button btnCIDCodeSubmit;
	private static Button btnCIDMobileSubmit;
	private static Button btnCIDWhyMobile;
	private static Button btnCIDDisable;

	/**
	 * Entries of the contact list as last built by getMyContactList; the search box scans it by
	 * position.
	 */
	private ArrayList<MyContact> contactList = null;
	/**
	 * Contact ListView; stays null until the Contacts tab or a contact button first loads the
	 * list.
	 */
	private ListView contact;
	private Cursor cursor;
	String[] tempConIds;
	ViewFlipper flipper;
	/**
	 * Fallback auth URLs split from the "auth_key_url" preference; session requests and their
	 * failover use the same list.
	 */
	public static ArrayList<String> arAuthList;
	/**
	 * Provision URLs split from "provision_key_url" when it holds more than one.
	 */
	public static ArrayList<String> arProvisionList;
	/**
	 * Progress dialog shared by all request flows; each one shows its own here and the handlers
	 * dismiss whichever is current.
	 */
	ProgressDialog pd;
	Dialog dialog;
	/** request for update */
	HttpRequest req;
	//Static varibales
 	public static ArrayList<CallBean> callLog;
	Display display;
	ListView call_list;
	LinearLayout containerPb;
	/**
	 * Spinner shown over the call log while history loads; removed when the reply is handled.
	 */
	ProgressBar pb;
	RelativeLayout parentFund;
	LinearLayout parentMore;
	RelativeLayout parentCalllog;
	TextView txtUser;
	TextView txtNumber;
	/**
	 * Empty-list message that getCallLog adds to parentCalllog when a history reply has no rows.
	 */
	TextView txtCallEmpty;
	/**
	 * FAQ and about text cut out of the provision reply, with escaped brackets turned back into <
	 * and >.
	 */
	public static String about_content = "";
	public static String faq_content = "";
	Field mBottomLeftStrip;
	Field mBottomRightStrip;
	/**
	 * My Plan dialog; each successful reply dismisses the old one before showing a new one.
	 */
	Dialog accountPackageDlg;
	/**
	 * After-call dialog built by handleCallDetailResponse and replaced on each new reply.
	 */
	Dialog callInfoDialog;
	SipProfileState profileState;
	/**
	 * Contact menu item ids; onCreateContextMenu adds four of them and onContextItemSelected
	 * switches on those four.
	 */
	public static final int MENU_ITEM_EDIT_CONTACT = 4;
	public static final int MENU_ITEM_DETAILS = 5;
	public static final int MENU_ITEM_ADD_BRAND_DEST = 6;
	public static final int MENU_ITEM_EDIT_BRAND_DEST = 7;
	public static final int MENU_ITEM_CALL_CONTACT = 8;
	/**
	 * These hold the same values as the literal REQUEST_ID numbers used for SMS rate and send, the
	 * four caller ID steps, call detail, rate and package requests.
	 */
	public static final int SMS_RATE_ID = 9;
	public static final int SMS_SEND_ID = 10;
	public static final int CID_GET_ID = 11;
	public static final int CID_REGISTER_ID = 12;
	public static final int CID_ACTIVATE_ID = 13;
	public static final int CID_DEACTIVATE_ID = 14;
	public static final int CALL_GET_INFO = 15;
	public static final int CALL_RATE_INFO = 16;
	public static final int ACCOUNT_PACKAGE_INFO = 17;
	//Global variables
    public static int call_history_count=10;
	public static String APP_DIR = "app_dir";
	public static String APP_VERSION = "app_version";
	public static String APP_USER_AGENT = "app_user_agent";
	public static final String PASSWORD = "password";
	public static final String USER_NAME = "user_name";
    /**
     * Positions in the matching URL lists from APIBean. A request is sent to the URL at its index,
     * and an "error" reply moves the index on until the list is used up.
     */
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
	/**
	 * True while a log upload started from the mode screen is running; it selects the current
	 * rather than the old log files and turns on the result toasts.
	 */
	public static boolean logInitiatedByUser = false;
	/**
	 * Set while notifyResponse replays a request after an auth challenge, with RE_REQUEST_ID
	 * holding that request's id; handleAuthResponse skips its session request while the flag is
	 * set.
	 */
	public static boolean IS_RE_REQUEST = false;
	public static int RE_REQUEST_ID = 0;

	/**
	 * Request counter for the URL signature; createFormattedURL increments it before signing each
	 * URL and an auth challenge resets it to 0.
	 */
	public static int nc = 1;

	/**
	 * Values for the after-call dialog; handleCallDetailResponse reads them when it builds that
	 * dialog.
	 */
	public static String DESTINATION_NAME = "";
	public static String DESTINATION_NUMBER = "";
	public static String COST = "";
	public static String DURATION = "";

	public static String DESTINATION_RATE = "";
	public static String DESTINATION = "";
	/**
	 * Receiver for call state broadcasts; registered in onCreate or onResume and cleared in
	 * onDestroy, with a null check against registering twice.
	 */
	private CallStateReceiver _callStateReceiver;

	/**
	 * Static handle to the bound SIP service; null until onServiceConnected runs for the first
	 * time.
	 */
	public static ISipService getService() {
		return service;
	}

	/**
	 * Calls the service reported when the connection was made.
	 */
	private SipCallSession[] callsInfo;
	private static ISipService service;

	/**
	 * Sets up the window, starts and binds the SIP service, registers for call updates, builds the
	 * tabs and the dial pad, then reads the intent: a missing account id finishes the activity and
	 * a balance flag of 1 starts a balance request on a background thread.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
			if (Constants.CALL_TRACE_ENABLED) {
				Log.d("ALANTEST-CALL", "Main::onCreate() on Thread " + android.os.Process.myTid());
			}		
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView, and its layout set
		// after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_title);
		// The service is started as well as bound, so it keeps running after this activity
		// unbinds; only an explicit stopService ends it.
		Intent serviceIntent = new Intent("com.csipsimple.service.SipService");
			startService(serviceIntent);
			bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
			
		tabHost = getTabHost();
		tabWidget = getTabWidget();
		txtUser = (TextView) findViewById(R.id.txtUser);

		// The request object reports every reply back to this activity through notifyResponse.
		req = new HttpRequest(this);

		// The null check keeps the receiver from being registered twice; onResume uses the same
		// test.
		if (_callStateReceiver == null) {
			_callStateReceiver = new CallStateReceiver();
			registerReceiver(_callStateReceiver, new IntentFilter("com.csipsimple.service.CALL_CHANGED"));
		}

		// Tabs are added as History, Contacts, Dial Pad, Funds, More so their positions equal the
		// *_TAB constants. The tags tab1 to tab5 do not follow that order, and the change listener
		// switches on the tags.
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
		// changeTabs is called directly because the change listener is only attached below and
		// would not see this first selection.
		tabHost.setCurrentTab(DIALPAD_TAB);
		dialpadView.setIcon(true);
		changeTabs(dialpadView, DIALPAD_TAB);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				if (Constants.CALL_TRACE_ENABLED) {
					Log.d("ALANTEST-CALL", "Main::onTabChanged()");
				}

				// tab1 and "tabsms" both mark the dial pad as selected.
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
					// An empty list is bound first so old rows disappear while the request runs;
					// passing false also removes any earlier empty-list message.
					callLog = new ArrayList<CallBean>();
					getCallLog(callLog, false);

					if (haveNetworkConnection()) {
						// Any spinner left from an earlier load is removed before a new one is
						// added.
						if (pb != null) {
							parentCalllog.removeView(pb);
							pb = null;
						}
						// The new spinner is centred over the list and brought to the front.
						pb = new ProgressBar(BrandMain.this);

						parentCalllog.addView(pb, params);
						pb.setVisibility(View.VISIBLE);
						parentCalllog.bringChildToFront(pb);

						// Request the call history on a background thread
						new Thread() {
							@Override
							public void run() {
								// The id is set inside the thread just before the request, and the
								// count goes back to 10 so each visit starts with ten rows. Only
								// the first history URL is used here.
								HttpRequest.REQUEST_ID = 5;
								call_history_count = 10;
								String url = createFormattedURL(APIBean.getInstance().getCallHistoryUrls().get(0),
										"call_history");
								// With the Debug preference at "1" the request is also written to
								// the app log through Utils.writeLog.
								if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
										.getString("Debug", "").equals("1")) {
									Utils.writeLog("----------------------Call history Request------------ ");
									Utils.writeLog("Call history Url :  " + url);
								}
								req.request(url);
							}
						}.start();
					} else {
						// Without a network the empty-list message is removed and the user is
						// offered the wireless settings instead.
						parentCalllog.removeView(txtCallEmpty);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								m_AlertDlg = new AlertDialog.Builder(BrandMain.this).setMessage(R.string.notfast)
										.setTitle(R.string.app_name).setIcon(R.drawable.ic_launcher).setCancelable(true)
										.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
												startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 0);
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
					// Each visit reloads the unfiltered contact list.
					getContacts(true, false);
				} else if (tabId == "tab4") {
					// Funds and More are rebuilt from their layouts on each visit, which also
					// closes the recharge or settings sub-screen.
					showFundScreen();
					changeTabs(fundsView, FUNDS_TAB);
				} else if (tabId == "tab5") {
					showMoreScreen();
					changeTabs(moreView, MORE_TAB);
				}
			}
		});

		txtBalance = (TextView) findViewById(R.id.txtBalance);

		// Parent layouts that showFundScreen, showMoreScreen and getCallLog fill with content.
		parentFund = (RelativeLayout) findViewById(R.id.parentFund);
		parentMore = (LinearLayout) findViewById(R.id.parentMore);
		parentCalllog = (RelativeLayout) findViewById(R.id.parentCalllog);
		btnCall = (Button) findViewById(R.id.btnCall);
		// The call button goes through onClick, which dials the typed number.
		btnCall.setOnClickListener(this);
		btnAllContacts = (Button) findViewById(R.id.all_contacts);
		// The contact buttons and the search box are wired only when the layout contains them.
		if (null != btnAllContacts) {
			btnAllContacts.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
					// Clears the brand filter so later reloads after an add or edit also show all
					// contacts.
					brandButtonPushed = false;
					getContacts(true, false);
					// Hides the keyboard the search field may have open.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
				}
			});
		}
		btnBrandContacts = (Button) findViewById(R.id.selveren_contacts);
		if (null != btnBrandContacts) {
			btnBrandContacts.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Keeps the brand filter on for reloads started by onActivityResult and the
					// detail dialog.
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
					// Opens the system contact editor; RESULT_CONTACT_ADD makes onActivityResult
					// reload the list when it returns.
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
					// Example: typing "jo" walks the list from the top and selects the first name
					// whose first two characters equal "jo" ignoring case, such as "John". Names
					// shorter than the typed text are skipped, and no match leaves the selection
					// where it was.
					int nSearchStrlen = s.length();
					String string = s.toString();
					if (string.length() == 0) {
						// The list is built when the Contacts tab first opens; a restored empty
						// search field reports its text before that.
						if (null != contact) {
							contact.setSelection(0);
						}
					} else {
						boolean bFound = false;
						int nSearchIndex = 0;
						if (null != contactList) {

							// Items are read through the ListView but the loop is bounded by
							// contactList's size, so both must hold the same list, as getContacts
							// ensures.
							int contactlistSize = contactList.size();
							while (!bFound && nSearchIndex < contactlistSize)
							{
								MyContact currentContact = (MyContact) contact.getItemAtPosition(nSearchIndex);
								if (currentContact.getName().length() >= nSearchStrlen) {
									if (0 == string.compareToIgnoreCase(currentContact.getName().substring(0,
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
		// Created once and added to or removed from parentCalllog by getCallLog as the list
		// changes.
		txtCallEmpty = new TextView(getApplicationContext());
		txtCallEmpty.setText("No Calls found.");

		// initDialPad must run here because onStart, which follows onCreate, writes to txtNumber.
		initDialPad();
		// -1 marks a missing account id; finish() only schedules the close, so the rest of
		// onCreate still runs.
		registeredProfileId = getIntent().getLongExtra(Login.REGISTERED_ACCOUNT_ID, -1);
		if(getIntent().getLongExtra(Login.REGISTERED_ACCOUNT_ID, -1)==-1)
		{
			// No registered account was passed in
			finish();
		}

		// The flag keeps this instance from starting the balance request twice; balanceReqNo
		// restarts at the first balance URL.
		if (getIntent().getIntExtra(Login.BALANCE_API_CALL_NEEDED, 0) == 1) {
			if (!OnCreateBalanceRequestActive) {
				OnCreateBalanceRequestActive = true;
				new Thread() {
					@Override
					public void run() {
						super.run();
						balanceReqNo = 0;
						doBalanceRequest();
					}
				}.start();
			} else {
				Log.i("Main: OnCreate", "Called a second time");
			}
		}
	}

	/**
	 * SIP account id from the login intent, used for makeCall and the profile state lookup; stays
	 * -1 when none was passed.
	 */
	long registeredProfileId = -1;
	/**
	 * Id of the call last reported by a broadcast, -1 once it ended; the exit menu passes it to
	 * hangup.
	 */
	private int currentCallId = -1;
	/**
	 * Listens for call state broadcasts. When a call has ended it shows a progress dialog and asks
	 * the server for that call's details, which handleCallDetailResponse later shows.
	 */
	private class CallStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			// Broadcasts without extras, or without a SipCallSession under "call_info", are
			// ignored.
			if (extras == null) {
				return;
			}
			Object parcel = extras.getParcelable("call_info");
			if (!(parcel instanceof SipCallSession)) {
				return;
			}
			SipCallSession callInfo = (SipCallSession) parcel;
			// Every broadcast updates the stored id, including the last one for a call, which is
			// then replaced by -1.
			currentCallId = callInfo.getCallId();
			if (callInfo.isAfterEnded() ) {
					currentCallId = -1;
					// Any earlier progress dialog is closed first so only one stays on screen;
					// requestCallInfo waits before asking the server.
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
			
			callStateChanged = true;
		}
    }
	
	/**
	 * Set by onCreate before it starts the balance thread, so the request is not started twice.
	 */
	private boolean OnCreateBalanceRequestActive = false;
	private boolean callStateChanged = false;
	private boolean serviceConnected = false;
	/**
	 * When set, a lost service connection ends the activity and the whole process.
	 */
	private boolean resetApp = false;
	/**
	 * Connection to the SIP service. It keeps the binder in the static service field that
	 * call_menu, the exit menu and the encryption toggle use.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			service = ISipService.Stub.asInterface(binder);
			serviceConnected = true;
			Log.d("Login", "Connected to SipService ");
			try {
				// Calls that already exist are checked once on connect, so coming back to this
				// screen during a call reopens the in-call screen for the first active one.
				callsInfo = service.getCalls();
				// Bring up the in-call screen if a call is already active
				for (SipCallSession callSession : callsInfo) {
					if (callSession.isActive()) {
						Intent startInCallUIForCall = new Intent("com.csipsimple.phone.action.INCALL");
						startInCallUIForCall.putExtra("call_info", callSession);
						startInCallUIForCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(startInCallUIForCall);
						break;
					}
				}

				// The account id is narrowed to int for the service API; the account status
				// display is only logged.
				profileState = service.getSipProfileState((int) registeredProfileId);
				serviceConnected = true;

				AccountListUtils.AccountStatusDisplay statusDisplay = AccountListUtils.getAccountDisplay(getApplicationContext(), registeredProfileId);
				Log.d("SPENCERTEST-CALL", "onServiceConnected -- statusDisplay status: " + statusDisplay.statusLabel);
				
			} catch (RemoteException e) {
				Log.e("Login", "Can't get back the call", e);
			}
		}

		// Drops the call list; the static service reference itself is left as it was.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceConnected = false;
			callsInfo = null;
			
			if(resetApp) {
				BrandMain.this.finish();
				android.os.Process.killProcess(android.os.Process.myPid());				
			}
		}
	};
	
	/**
	 * Shows viewTab as the selected tab: clears all five icons, marks the chosen one, repaints
	 * each tab background by comparing its position with selection, and hides the search keyboard.
	 * selection must be the tab's position, e.g. DIALPAD_TAB is 2 because Dial Pad is the third
	 * tab added.
	 */
	public void changeTabs(ViewTab viewTab, int selection) {
		dialpadView.setIcon(false);
		historyView.setIcon(false);
		contactsView.setIcon(false);
		fundsView.setIcon(false);
		moreView.setIcon(false);
		
		viewTab.setIcon(true);
		for (int i = 0; i < NUMBER_OF_TABS; i++) {
			if (i != selection)
				tabHost.getTabWidget().getChildAt(i).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg));	
			else
				tabHost.getTabWidget().getChildAt(i).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_sel));	
		}
		
		//hide the soft keyboard of the search field
		if (edtSearch != null) {
			// The search field's keyboard could stay open across tab switches otherwise.
			InputMethodManager imm = (InputMethodManager)getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Registers the call state receiver again if onDestroy had cleared it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(_callStateReceiver == null){
			_callStateReceiver = new CallStateReceiver();
			registerReceiver(_callStateReceiver, new IntentFilter("com.csipsimple.service.CALL_CHANGED"));
		}
	}

	/**
	 * Unregistering throws when the receiver is not registered; the exception is only printed.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		try {
			if(_callStateReceiver != null){
				unregisterReceiver(_callStateReceiver);
				_callStateReceiver = null;
			}			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears the dialed number each time the screen becomes visible, marks that no reload is
	 * pending, and shows the last cached balance.
	 */
	@Override
	protected void onStart()
	{
		if(Constants.CALL_TRACE_ENABLED)
			Log.d("SAMTEST-CALL", "Main::onStart() on Thread " + Process.myTid());
		// txtNumber is set in onCreate through initDialPad, which runs before this.
		CALL_NUMBER = "";
		txtNumber.setText("");
		
		super.onStart();
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor edit = preferences.edit();
		// Resets the flag that toggleEncryptionAndExit raises before it ends the process.
		edit.putBoolean("RELOAD_NEEDED", false);
		edit.commit();
	
		String codecs =  SipConfigManager.getPreferenceStringValue(this, "codecs_list", "");
		Log.d("Available Codecs", codecs);
		
		runOnUiThread(new Runnable(){
			@Override
			public void run()
			{
				
				txtBalance.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("balance", ""));				
			}});
		
	}

	
	/**
	 * Reloads contacts after the add or edit activity returns, whatever resultCode it gives,
	 * keeping the current brand filter.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    
		if(requestCode == RESULT_CONTACT_ADD || requestCode == RESULT_EDIT_CONTACT)
		{
			getContacts(true, brandButtonPushed);
		}
	}
	/**
	 * Rebuilds the contact list from the provider and binds a new adapter on each call; filter
	 * goes to getMyContactList as brandOnly. Tapping an entry opens its detail dialog, and a long
	 * press opens the context menu registered here.
	 */
	private void getContacts(boolean reread, boolean filter)
	{
		if(contactList != null)
			contactList.clear();
		
		contact = (ListView) findViewById(R.id.contact_list);
		
		if(contactList == null)
		{
			contactList = new ArrayList<MyContact>();
		}
		
		contactList = getMyContactList(this, filter);
		contact.setAdapter(new MyContactListAdapter(this, R.layout.contact_list_row, contactList));
		
		// The click listener reads through the ListView, so it sees the list bound just above.
		contact.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					
		            public void onItemClick(AdapterView<?> parent, View view,
		                    int position, long id) {
		            		            	
		            	MyContact contactItem = (MyContact)contact.getItemAtPosition(position);
		            	
		            	ContactDetailDialog cdDialog = new ContactDetailDialog(BrandMain.this, null, contactItem);
		    			cdDialog.onCreate();    
		            }
		        });
		
		contact.setTextFilterEnabled(true);		
		registerForContextMenu(contact);
		Log.i("com.selveren", "lookup done");
	}
	
	/**
	 * Builds one entry per display name from every visible Data row, in name order. Rows of the
	 * same name are folded into the first entry, whichever contact or raw contact they belong to.
	 * The data id ends up as the last folded row's id, while the raw id stays the first one's.
	 * With brandOnly set, only rows whose provider is "selveren" (any case) count. Returns null if
	 * anything in the query or loop throws.
	 */
	public static ArrayList<MyContact> getMyContactList(Context context, boolean brandOnly) {
		
		String name = "";
		ArrayList<MyContact> list;
		
		try {
			int dataId = 0;
			list = new ArrayList<MyContact>();
			MyContact contactItem = null;
			int rawId;
			
					
			// The loop reads these columns by index 0 to 6, so their order matters. DATA6 is the
			// generic column that IM rows use for a custom protocol name.
			String[] projection = { ContactsContract.Data._ID,
					ContactsContract.Data.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Data.DATA6, ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.IN_VISIBLE_GROUP, ContactsContract.Data.MIMETYPE };
			// Sorting by display name places all rows of one name next to each other, which the
			// lastName comparison relies on to fold them into one entry.
			Cursor peopleCursor = context.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					projection, null, null, ContactsContract.Data.DISPLAY_NAME );
			
			boolean isBrandAccount;
			// null, not "", so that a first row with an empty name still starts an entry.
			String lastName = null;
			while (peopleCursor.moveToNext()) 
			{
				dataId			= peopleCursor.getInt(0);
			    name 				= peopleCursor.getString(1);
			    String number 	= peopleCursor.getString(2);
			    String provider 	= peopleCursor.getString(3);
			    rawId 				= peopleCursor.getInt(4);
			    int inVisibleGroup 	= peopleCursor.getInt(5);
			    String mimeType 	= peopleCursor.getString(6);
			    
			    // Rows outside a visible group are skipped entirely.
			    if(inVisibleGroup == 1)
			    {
				    // Example: rows Ann/phone, Ann/IM with protocol "Selveren", Bob/email give two
				    // entries: Ann with the phone number and the brand mark, Bob with no number.
				    isBrandAccount = provider != null && provider.toLowerCase().equals("selveren");
				    
				    if(!brandOnly || isBrandAccount )
				    {
					    // A nameless row gets a label carrying its raw id, so nameless rows of
					    // different raw contacts stay separate entries.
					    if(name == null)
					    		name = "(No name - " + rawId + ")";
				    	if(name != null)
				    	{
	
							if (!name.equals(lastName)) {
								contactItem = new MyContact();
								contactItem.setDataId(dataId);
								contactItem.setRawId(rawId);
								contactItem.setName(name);
								list.add(contactItem);
								lastName = name;
							} else { 
								//further rows of the same name overwrite the data id
								contactItem.setDataId(dataId);
								
							}
							
							// One "selveren" row anywhere in the run of a name marks the whole entry
							// as brand. Its value is never used as the number.
							if(isBrandAccount)
							{
								contactItem.setBrand(true);
							}
							else
							{
								//keep first phone number only; column 2 of other rows is a name, address or account
								if(contactItem.getNumber() == null && Phone.CONTENT_ITEM_TYPE.equals(mimeType))
									contactItem.setNumber(number);
							}
				    	}
				    }
			    }
			}
			
			peopleCursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			list = null;
		}
		
		return list;
	}
	
	/**
	 * Builds the long-press menu for contact rows with four actions; their ids must match the
	 * cases in onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    menu.setHeaderTitle("Contact options");
	    menu.add(0, MENU_ITEM_CALL_CONTACT, 0, "Call");
	    menu.add(0, MENU_ITEM_ADD_BRAND_DEST, 0, "Add Selveren");
	    menu.add(0, MENU_ITEM_DETAILS, 0, "Details");
	    menu.add(0, MENU_ITEM_EDIT_CONTACT, 0, "Edit");
	}

	/**
	 * Can be called from any thread; call_menu is posted to the UI thread because it shows
	 * dialogs.
	 */
	final public void onDialFromCallDetail(final String destination)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				call_menu(destination);
			}
		});
		
	}
	
	/**
	 * Reloads the contact list on the UI thread, keeping the current brand filter.
	 */
	final public void onRefreshFromCallDetail()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				getContacts(true, brandButtonPushed);
			}
		});
		
	}
	
	
	/**
	 * Resolves the long-pressed entry's contact id from its raw contact id, stores it on the
	 * entry, then runs the chosen action: Edit opens the system editor, Details the detail dialog,
	 * Add Selveren a prompt prefilled with any current account, and Call a picker of the contact's
	 * numbers and addresses.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
	  
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	  // Uses the position from the menu info, so the list must not be rebuilt between the long
	  // press and the choice.
	  MyContact contactItem = (MyContact)contact.getItemAtPosition(info.position);

	  final String number, contactName;
	  contactName = contactItem.getName();
	  number = contactItem.getNumber();
	  int rawId = contactItem.getRawId();
	    ContentResolver cr = getContentResolver();
	    // Reads the raw contact's CONTACT_ID; when no row matches, the entry keeps whatever id it
	    // held before.
	    Cursor pCur = cr.query(ContactsContract.RawContacts.CONTENT_URI, null, ContactsContract.RawContacts._ID + " = ?", new String[]{String.valueOf(rawId)}, null);
	    if(pCur.moveToFirst()){
	       int idCol = pCur.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID);
	       contactItem.setId(pCur.getInt(idCol));
	    }
	    pCur.close();
	    final long contactId = contactItem.getId();

	    switch(item.getItemId()) {
	    case MENU_ITEM_EDIT_CONTACT:
	        // The edit intent targets the aggregate contact, and RESULT_EDIT_CONTACT makes
	        // onActivityResult reload the list on return.
	        Uri contact_uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
	        Intent i = new Intent(Intent.ACTION_EDIT);
	        i.setData(contact_uri);
	        startActivityForResult(i, RESULT_EDIT_CONTACT);
	        break;
	    case MENU_ITEM_DETAILS:
	    	
	    	new ContactDetailDialog(this, null, contactItem).onCreate();

	        break;
	    case MENU_ITEM_ADD_BRAND_DEST:
	    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    	final EditText input = new EditText(this);
	    	// Text input suited to account names, without suggestions.
	    	input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

	    	// Prefills the field with the contact's current selveren account, or leaves it blank.
	    	ContactAccount contactAccount = getContactAccount(contactId, getContentResolver());
	    	String name = getContactEntry((int)contactId, contactAccount);
	    	input.setText(name);
	    	alert.setView(input);
	    	alert.setTitle("Enter selveren account");

	    	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int whichButton) {
	    	  // Blank input is ignored. The account is read again when Ok is pressed;
	    	  // createContactEntry only needs it when it inserts a new row.
	    	  String value = input.getText().toString().trim();
	    	  ContactAccount contactAccount = getContactAccount(contactId, getContentResolver());
	    	  if(value != null && value.length() > 0)
	    	  {
		          // The list is rebuilt after the write so the brand mark shows at once.
		          createContactEntry((int)contactId, value, contactAccount);
		          getContacts(true, brandButtonPushed);
		          InputMethodManager imm = (InputMethodManager)getSystemService(
		        	      Context.INPUT_METHOD_SERVICE);
		        	    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
	    	  }
	    	  
	    	  }
	    	});

	    	alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		  	public void onClick(DialogInterface dialog, int whichButton) {
		  	    dialog.cancel();
		  	  }
		  	});
	        
	    	alert.show();	    	
	        break;
	    case MENU_ITEM_CALL_CONTACT:
	    	// The contact id is passed as text because getContactItems uses it as a selection
	    	// argument.
	    	getNumberForContact(String.format("%s", contactId), contactName, number);
	    	break;
	    default:
	        return false;
	    }
	    return true;
	}
	
	/**
	 * Returns the account value only when the contact's first IM row has a protocol containing
	 * SELVEREN in any case. Otherwise it returns an empty string, which the add dialog then shows as
	 * blank.
	 */
	public String getContactEntry(int contactId, ContactAccount contactAccount)
	{
		String contactName = "";
		
		// Selects the contact's IM data rows; with no sort order given, which row comes first is
		// up to the provider.
		String imWhere = ContactsContract.Data.CONTACT_ID + " = ? AND "
				+ ContactsContract.Data.MIMETYPE + " = ?";
		String[] imWhereParams = new String[]{
				String.valueOf(contactId), 
				ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE };
		
		Cursor imCur = this.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI, 
				null, 
				imWhere, 
				imWhereParams, 
				null);
		
		if (imCur.moveToFirst()) {
			String imName = imCur.getString(
					imCur.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA1));
			// Email.DATA6 is the shared data6 column, which IM rows use for the custom protocol
			// name; DATA2 is the IM type.
			String imProt = imCur.getString(
					imCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA6));
		    
			String imType = imCur.getString(
					imCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA2));
			
			Log.i("com.selveren", "name: " + imName + ", type: " + imType+ ", prot: " + imProt);		
			
			// Example: a protocol of "Selveren" or "MySelveren" matches; an IM row with no custom
			// protocol gives null and the result stays "".
			if(imProt != null && imProt.toUpperCase().contains("SELVEREN"))
			{
				contactName = imName;
			}
		}
		
		return contactName;
	}
	
	/**
	 * Only the contact's first IM row is examined. If its protocol contains SELVEREN, the value is
	 * updated in place. Otherwise a new custom "selveren" IM row is inserted on the first raw
	 * contact. contactAccount must not be null. Returns the inserted row's data id, or 0 after an
	 * update or when the re-read first IM row is not the selveren one.
	 */
	public int createContactEntry(int contactId, String name, ContactAccount contactAccount)
	{
		// Stays 0 unless a new row is inserted and then found again.
		int contactIm = 0;
		
		// Set once an existing selveren row has been updated, which skips the insert below.
		boolean appTag = false;
		String imWhere = ContactsContract.Data.CONTACT_ID + " = ? AND "
				+ ContactsContract.Data.MIMETYPE + " = ?";
		String[] imWhereParams = new String[]{
				String.valueOf(contactId), 
				ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE };
		
		Cursor imCur = this.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI, 
				null, 
				imWhere, 
				imWhereParams, 
				null);
		
		// Only the first IM row returned is checked, as in getContactEntry.
		if (imCur.moveToFirst()) {
			String imName = imCur.getString(
					imCur.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA1));
			String imProt = imCur.getString(
					imCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA6));
		    
			String imType = imCur.getString(
					imCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA2));
			
			Log.i("com.selveren", "name: " + imName + ", type: " + imType+ ", prot: " + imProt);		
			
			if(imProt != null && imProt.toUpperCase().contains("SELVEREN"))
			{
				
				ContentValues updateValues = new ContentValues();
				// Only the account text changes; type and protocol stay as they are.
				updateValues.put(ContactsContract.Data.DATA1, name);

				// Several rows can share the IM mime type, so narrow the update down
				// to this row's raw contact, which need not be the first one, and protocol.
				String firstWhereClause = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND "
				        + ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.DATA6 + " = ?";

			    // Arguments follow the clause order: raw contact id, IM mime type and the protocol
			    // text exactly as stored.
			    String[] firstArgs = new String[]
			    {
			    		imCur.getString(imCur.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID)),
			    		ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "",
			    		imProt + ""
			    };
			    
			    this.getContentResolver().update(ContactsContract.Data.CONTENT_URI, updateValues, firstWhereClause, firstArgs);			 
			    appTag = true;	
			}
			
		}

		if(!appTag)
		{
			//manually add the selveren information
			//we need the raw contact to create a link
			ContentValues values = new ContentValues();
			// The new row is attached to the contact's first raw contact as chosen by
			// getContactAccount.
			values.put(ContactsContract.Data.RAW_CONTACT_ID, contactAccount.rawContactId);
			values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
			
			values.put(ContactsContract.Data.DATA1, name);
			// Custom protocol with "selveren" in data6, the value getContactEntry and
			// getMyContactList test for.
			values.put(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Im.TYPE_OTHER);
			values.put(ContactsContract.Data.DATA5, ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM);
			values.put(ContactsContract.Data.DATA6, "selveren");
			
			this.getContentResolver().insert(
					ContactsContract.Data.CONTENT_URI, values);		
		}
		
		imCur.close();
		
		// Re-reads the first IM row after the insert. If an older non-selveren IM row sorts first,
		// the new id is not found and 0 is returned.
		if(!appTag) // look up the data id of the inserted selveren row
		{

			imWhere = ContactsContract.Data.CONTACT_ID + " = ? AND "
					+ ContactsContract.Data.MIMETYPE + " = ?";
			imWhereParams = new String[]{
					String.valueOf(contactId), 
					ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE };
			
			imCur = this.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI, 
					null, 
					imWhere, 
					imWhereParams, 
					null);
			
			if (imCur.moveToFirst()) {
				imCur.getString(
						imCur.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA1));
				String imProt = imCur.getString(
						imCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA6));
			    
				imCur.getString(
						imCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA2));
				
				if(imProt != null && imProt.toUpperCase().contains("SELVEREN"))
				{
					contactIm = imCur.getInt(imCur.getColumnIndex(ContactsContract.Data._ID));
				}
			}

			imCur.close();
		}
		
		return contactIm;
	}
	
	/**
	 * Returns account name, account type and id of the first raw contact of contactId, or null
	 * when the contact has none or the query throws. The cursor is closed in every case through
	 * finally.
	 */
	public ContactAccount getContactAccount(Long contactId, ContentResolver cResolver) {
	    ContactAccount result = null;
	    Cursor cursor = null;
	    try {
	        cursor = cResolver.query(ContactsContract.RawContacts.CONTENT_URI, 
	                new String[]{ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts._ID}, 
	                ContactsContract.RawContacts.CONTACT_ID  + "=?", 
	                new String[]{String.valueOf(contactId)}, null);
	        if( (cursor != null) && (cursor.getCount() > 0) ) {
	            //we wil always take the first
	            cursor.moveToFirst();
	            result = new ContactAccount();
	            result.name = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
	            result.type = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
	            result.rawContactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.RawContacts._ID));
	        }
	    } catch (Exception e) {
	    	Log.e("com.selveren", "getContactAccount exception : "+e.getMessage());
	    } finally {
	        if (cursor != null)
	            cursor.close();
	    }
	    return result;
	}
	
	/**
	 * Holder for one raw contact's id, account type and account name, filled by getContactAccount.
	 */
	public class ContactAccount {

        public long rawContactId;

        public String type;

        public String name;
    }

	 /**
	  * Shows a picker of the contact's phone numbers and email addresses and calls the one chosen;
	  * an empty list gives an empty dialog.
	  */
	 public void getNumberForContact(String id, String contactName, String contactNumber)
	 {
			ArrayList<ContactItem> list = getContactItems(id);
			
			// Each entry is "action:data". It is split at the first colon, so "selveren:a:b" shows
			// type "selveren" and address "a:b".
			String[] item = new String[list.size()];
			for(int i = 0; i < list.size(); i++)
			{	
				ContactItem contactItem = list.get(i);
				item[i] = contactItem.getAction() + ":" + contactItem.getData();
			}
			
			ArrayAdapter<String> addressAdapter;
			
        	// The adapter draws each entry by splitting it at the first colon into type and
        	// address, with the app icon for selveren entries and the call icon for others.
        	addressAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.pick_address_row, item) {
        		
        		class ViewHolder {
        	         ImageView icon;
        	         TextView  title;
        	         TextView  type;
        	  }
        		
        		Drawable icon;
        		ViewHolder holder;
        		
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );					
					View v;
						// Rows are inflated once and then recycled; the ViewHolder kept in the tag
						// saves repeated findViewById calls.
						if(convertView == null)
						{
							
				                v = inflater.inflate(R.layout.pick_address_row, null); 
				                // Creates a ViewHolder and store references to the children views
				                // we want to bind data to.
				                holder = new ViewHolder();
				                holder.icon = (ImageView) v.findViewById(R.id.address_type_img);
				                holder.title = (TextView) v.findViewById(R.id.address_text);
				                holder.type =  (TextView) v.findViewById(R.id.address_type);
				                v.setTag(holder);	 
						}
						else
						{
							v = convertView ;
			                // Get the ViewHolder back to get fast access to the TextViews
			                // and the ImageView.
			                holder = (ViewHolder) v.getTag();
						}	                       
						
						String entry, address, addressType;
						int colonIndex;
						entry = item[position];
						// Every entry contains the colon added when the array was built, so both
						// substrings are valid.
						colonIndex = entry.indexOf(':');
						address = entry.substring(colonIndex + 1);
						addressType = entry.substring(0, colonIndex);
						
						holder.title.setText(address);
						holder.type.setText(addressType);
						// The icon test ignores case, e.g. "Selveren" also gets the app icon.
						if(addressType.compareToIgnoreCase("selveren") == 0)
							holder.icon.setImageResource(R.drawable.ic_launcher);
						else
							
							holder.icon.setImageResource(R.drawable.list_call);

					return v;
				}
        	};        	
	 		
			//present the results
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			
			dlg.setTitle("Call");
			dlg.setCancelable(true);
			// A click reads the entry's text back from the adapter and splits it the same way
			// getView does.
			dlg.setAdapter(addressAdapter, new DialogInterface.OnClickListener() {
	 		    public void onClick(DialogInterface dialog, int which) {
	 		    	
	 		    	String selItem, action, destination;
	 		    	int colonIndex;
					selItem = addressAdapter.getItem(which);
					colonIndex = selItem.indexOf(':');
					
					destination = selItem.substring(colonIndex + 1);
					action = selItem.substring(0, colonIndex);
					
					// Only non-selveren entries are filtered as phone numbers. A selveren account is
					// dialled as written. An empty result places no call, but the dialog still
					// closes.
					if(action.compareToIgnoreCase("selveren") != 0)
						destination = Utils.filterNumber(destination, true);
					
					if(destination != null && destination.length () > 0)
	 		    		call_menu(destination);

	 		        dialog.dismiss();
	 		    }
	 		});
			dlg.show();
			return;		
	 } 

    /**
     * Collects phone rows, then email rows, of the contact as ContactItem entries with a display
     * label. Phone types other than the ten handled and email types other than the five handled
     * are left out; custom types carry the row's own label and type 0.
     */
    private ArrayList<ContactItem> getContactItems(String id)
	{
		  ArrayList<ContactItem> arrAlNumbersList = new ArrayList<ContactItem>();
	      Cursor pCur = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
	      while (pCur.moveToNext()) 
	      {
	    	  //Mobile
	    	  if(Integer.parseInt(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)))==Phone.TYPE_MOBILE)
	    		  arrAlNumbersList.add(new ContactItem(Phone.TYPE_MOBILE, pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), "Mobile", getResources().getDrawable(R.drawable.list_call)));
	    	  //Home
	    	  else if(Integer.parseInt(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)))==Phone.TYPE_HOME)
	    		  arrAlNumbersList.add(new ContactItem(Phone.TYPE_HOME, pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), "Home", getResources().getDrawable(R.drawable.list_call)));
	    	  //Work
	    	  else if(Integer.parseInt(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)))==Phone.TYPE_WORK)
	    		  arrAlNumbersList.add(new ContactItem(Phone.TYPE_WORK, pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), "Office", getResources().getDrawable(R.drawable.list_call)));
	    	  //Assistant
	    		else if(Integer.parseInt(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)))==Phone.TYPE_ASSISTANT)
	    		  arrAlNumbersList.add(new ContactItem(Phone.TYPE_ASSISTANT, pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), "Assistant", getResources().getDrawable(R.drawable.list_call)));
	    	  //Car
	    	  else if(Integer.parseInt(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)))==Phone.TYPE_CAR)
	    		  arrAlNumbersList.add(new ContactItem(Phone.TYPE_CAR, pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), "Car", getResources().getDrawable(R.drawable.list_call)));
	    	  //Company Main
	    	  else if(Integer.parseInt(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)))==Phone.TYPE_COMPANY_MAIN)
	    		  arrAlNumbersList.add(new ContactItem(Phone.TYPE_COMPANY_MAIN, pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), "Company main", getResources().getDrawable(R.drawable.list_call)));
	    	  //Main
	    	  else if(Integer.parseInt(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)))==Phone.TYPE_MAIN)
	    		  arrAlNumbersList.add(new ContactItem(Phone.TYPE_MAIN, pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), "Main", getResources().getDrawable(R.drawable.list_call)));
	    	  //Other
	    	  else if(Integer.parseInt(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)))==Phone.TYPE_OTHER)
	    		  arrAlNumbersList.add(new ContactItem(Phone.TYPE_OTHER, pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), "Other", getResources().getDrawable(R.drawable.list_call)));
	    	  //Work Mobile
	    	  else if(Integer.parseInt(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)))==Phone.TYPE_WORK_MOBILE)
		    	  arrAlNumbersList.add(new ContactItem(Phone.TYPE_WORK_MOBILE, pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), "Work mobile", getResources().getDrawable(R.drawable.list_call)));
	    	  //Custom
	    	  else if(Integer.parseInt(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)))==Phone.TYPE_CUSTOM)
		    	  arrAlNumbersList.add(new ContactItem(0, pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL)), getResources().getDrawable(R.drawable.list_call)));
	    	  
	      }
	      pCur.close();
	      
	    //Mail addresses
	      
	      Cursor emailCurs = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",new String[]{id}, null);
	      while (emailCurs.moveToNext())
	      {
	          //Mobile
	          if(Integer.parseInt(emailCurs.getString(emailCurs.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE)))==Email.TYPE_MOBILE)
	        	  arrAlNumbersList.add(new ContactItem(Email.TYPE_MOBILE, emailCurs.getString(emailCurs.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS)), "Mobile", getResources().getDrawable(R.drawable.list_call)));
	      	  //Home
	      	  else if(Integer.parseInt(emailCurs.getString(emailCurs.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE)))==Email.TYPE_HOME)
	      		arrAlNumbersList.add(new ContactItem(Phone.TYPE_HOME, emailCurs.getString(emailCurs.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS)), "Home", getResources().getDrawable(R.drawable.list_call)));
	      	  //Work
	      	  else if(Integer.parseInt(emailCurs.getString(emailCurs.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE)))==Email.TYPE_WORK)
	      		arrAlNumbersList.add(new ContactItem(Phone.TYPE_WORK, emailCurs.getString(emailCurs.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS)), "Office", getResources().getDrawable(R.drawable.list_call)));
	      	  //Other
	      	  else if(Integer.parseInt(emailCurs.getString(emailCurs.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE)))==Email.TYPE_OTHER)
	      		arrAlNumbersList.add(new ContactItem(Phone.TYPE_OTHER, emailCurs.getString(emailCurs.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS)), "Other", getResources().getDrawable(R.drawable.list_call)));
	      	  //Custom
	      	   else if(Integer.parseInt(emailCurs.getString(emailCurs.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE)))==Email.TYPE_CUSTOM)
	        	    arrAlNumbersList.add(new ContactItem(0, emailCurs.getString(emailCurs.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS)), emailCurs.getString(emailCurs.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL)), getResources().getDrawable(R.drawable.list_call)));
	      }
	      emailCurs.close();
	      
		return arrAlNumbersList;
	}
	
	/**
	 * Rebuilt each time the menu opens: History gets More and Exit, every other tab only Exit.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		if (Constants.CALL_TRACE_ENABLED) Log.d("ALANTEST-CALL", "Main::onPrepareOptionsMenu() on Thread " + Process.myTid());
		
		// The menu is cleared and rebuilt on every call so the items match the current tab.
		// EXIT_MENU_ID and MORE_MENU_ID must match the cases in onOptionsItemSelected.
		menu.clear();
		boolean result = super.onPrepareOptionsMenu(menu);
		if (tabHost.getCurrentTab()==CONTACTS_TAB) 
		{
			
			MenuItem m = menu.add(0, EXIT_MENU_ID, 0, "Exit");
			m.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		}
		else if (tabHost.getCurrentTab()==HISTORY_TAB)
		{
			menu.add(0, MORE_MENU_ID, 0, "More").setIcon(android.R.drawable.ic_menu_add);
			menu.add(0, EXIT_MENU_ID, 0, "Exit").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		}
		else
		{
			MenuItem m = menu.add(0, EXIT_MENU_ID, 0, "Exit");
			m.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		}
    return result;
	}
  
	/**
	 * Exit asks for confirmation, then hangs up the current call, stops the SIP service and kills
	 * the process; an exception on the way, such as from a null service, stops the sequence
	 * silently. More asks the server for ten more call log rows.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		if (Constants.CALL_TRACE_ENABLED) Log.d("ALANTEST-CALL", "Main::onOptionsItemSelected()");
		
		switch (item.getItemId()) 
		{
			case EXIT_MENU_ID:
				new AlertDialog.Builder(this)
		    	.setMessage("Are you sure want to exit the application?")
		    	.setCancelable(false)
		    	.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
		    	{
		    	    public void onClick(DialogInterface dialog, int id) 
		    	    {
		    	    	try
		    	    	{
	    	    			//Disconnect any existing conference-calls or 1-1 calls
	    	    			service.hangup(currentCallId,200);
		    	    	
		    	    		//Stop the sip service
		    	    		Intent sipService=new Intent("com.csipsimple.service.SipService");
		    	    		BrandMain.this.stopService(sipService);
		    	    	
		    	    		//Finish & exit the application
		    	    		BrandMain.this.finish();
		    	    		Process.killProcess(Process.myPid());
		    	    	}
		    	    	catch(Exception e)
		    	    	{
		    	    	}
		    	    }
		    	})
		    	.setNegativeButton("No", new DialogInterface.OnClickListener() {
		    	    public void onClick(DialogInterface dialog, int id) {
		    		dialog.cancel();
		    	    }
		    	}).create().show();
				break;
				
			case MORE_MENU_ID:
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
	    		    	LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    		    	lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    		    	lp.addRule(RelativeLayout.CENTER_VERTICAL);
	    		    	
	    		    	// Example: 10 becomes 20. The request still uses offset 0, so the larger
	    		    	// range is fetched from the start.
	    		    	call_history_count=call_history_count+10;
	    		    	pb=new ProgressBar(BrandMain.this);
	    		    	pb.setProgressDrawable(getResources().getDrawable(R.drawable.pb));
	    		    	parentCalllog.addView(pb,lp);
	    		    	pb.setVisibility(View.VISIBLE);
	    		    	parentCalllog.bringChildToFront(pb);
	    		    	
	    		    	final Thread callt=new Thread()
	    		    	{
	    		    		public void run()
	    		    		{
	    		    			// Set inside the thread just before sending so the reply is routed
	    		    			// to handleCalllogResponse.
	    		    			HttpRequest.REQUEST_ID=5;
	    		    			String url;
	    		    			url = createFormattedURL(APIBean.getInstance().getCallHistoryUrls().get(0), "call_history");
	    		    			
	    		    			String debugData = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "");
								if(debugData.equals("1"))
								{
									Utils.writeLog("----------------------Call history Request------------ ");
									Utils.writeLog("Call history Url :  " + url);
								}
	    		    			req.request(url);
	    		    		}
	    		    	};
	    		    	callt.start();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	//Get the api's
	private void getApis()
	{
		if (Constants.CALL_TRACE_ENABLED) Log.d("ALANTEST-CALL", "Main::getApis() on Thread " + Process.myTid());
		
		// Requests the auth challenge with REQUEST_ID 1 on a new thread: the built-in URL when
		// "auth_key_url" is empty, otherwise the first of its "~~~~" separated URLs.
		try
		{
			//Request the auth url asynchronously
			final Thread t = new Thread()
			{
				public void run()
				{
					HttpRequest.REQUEST_ID=1;
	        
					String url;
					if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("auth_key_url","").equals(""))
					{    
						req.request("https://auth.example:56921/auth?username=demoaccount");
					}
					else
					{	
						url=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("auth_key_url", "");	
						// The value is expected to end with "~~~~": everything from the last
						// separator on is dropped. Example: "a~~~~b~~~~" becomes "a~~~~b" and
						// splits into [a, b]; "a~~~~" becomes plain "a"; "a~~~~b" would keep only
						// "a".
						if(url.contains("~~~~"))
							url = url.substring(0, url.lastIndexOf("~~~~"));
           		
						// The list is replaced on each call and stays empty when a single URL is
						// stored, which leaves handleAuthResponse with nothing to fail over to.
						arAuthList = new ArrayList<String>();
           		
						if(url.contains("~~~~"))
						{
							String strUrls[] = url.split("~~~~");
							int noOfUrls = strUrls.length;
							for (int i = 0; i < noOfUrls; i++)
								arAuthList.add(strUrls[i]);
             		 
							// Failover in handleAuthResponse starts counting from the first URL.
							arAuthRequestNo=0;
							req.request(arAuthList.get(0) + "?" + "username=" + "demoaccount");
						}
						else if(!url.trim().equals(""))
						{	
							req.request(url + "?" + "username=" + "demoaccount");
						}
					}
				}
			};
			t.start();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
  
	/**
	 * Binds callLogList to the history list and manages the empty-list message: on a server reply
	 * with no rows it is centred in the view, otherwise it is removed. Tapping a row opens a
	 * detail dialog whose one visible button calls the row's number.
	 */
	private void getCallLog(ArrayList<CallBean> callLogList, boolean isResponse) 
	{
		if (Constants.CALL_TRACE_ENABLED) Log.d("ALANTEST-CALL", "Main::getCallLog() on Thread " + Process.myTid());
		
		// A new adapter is built each time for the list passed in.
		CallAdapter callAdapter = new CallAdapter(BrandMain.this,R.layout.call_view, callLogList);
		call_list.setAdapter(callAdapter);
		if(callLogList.size()==0)            
		{
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
		    		    	LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		    		    	lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		    		    	lp.addRule(RelativeLayout.CENTER_VERTICAL);
		    		    	// Before the reply arrives (isResponse false) the message is only
		    		    	// removed, so an empty list shows no text while loading.
		    		    	if(isResponse)
		    		    	{
		    		    		parentCalllog.removeView(txtCallEmpty);
		    		    		parentCalllog.addView(txtCallEmpty,lp);
		    		    	}
		    		    	else
		    		    	{
		    		    		try
		    		    		{
		    		    			parentCalllog.removeView(txtCallEmpty);
		    		    		}
		    		    		catch(Exception e)
		    		    		{
		    		    		}
		    		    	}
		    		    	parentCalllog.bringChildToFront(txtCallEmpty);
		}
		else
		{
			try
			{
				parentCalllog.removeView(txtCallEmpty);
			}
			catch(Exception e)
			{
				
			}	
		}
    
		call_list.setOnItemClickListener(new OnItemClickListener() {

		public void onItemClick(AdapterView<?> arg0, View arg1,int pos, long arg3) 
		{
			// Rows are read from the static callLog, which is the list both callers pass in.
			final CallBean bean = callLog.get(pos);
			final Dialog dialog = new Dialog(BrandMain.this);
			dialog.setTitle("Call Detail");
			dialog.setContentView(R.layout.call_detail);
                
			// The layout's cancel button is reused as the call button and moved to the right edge;
			// the close button is hidden.
			Button btnCallDetailCall = (Button) dialog.findViewById(R.id.btnCallDetailCancel);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btnCallDetailCall.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			btnCallDetailCall.setLayoutParams(params);
         
			TextView txtDestinationName = (TextView) dialog.findViewById(R.id.txtName);
			final TextView txtDestinationNumber = (TextView) dialog.findViewById(R.id.txtNumber);
			TextView txtCost = (TextView) dialog.findViewById(R.id.txtCost);
			TextView duration = (TextView) dialog.findViewById(R.id.txtDuration);
                
			txtDestinationName.setText(bean.getDestinationName());
			txtDestinationNumber.setText(bean.getNumber());
			txtCost.setText(bean.getCost());
			duration.setText(bean.getDuration());
                
			Button btnCallDetailClose = (Button) dialog.findViewById(R.id.btnCallDetailClose);
			btnCallDetailClose.setVisibility(View.INVISIBLE);
			btnCallDetailCall.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				// Passing the TextView makes call_menu dial the number exactly as shown.
				call_menu(txtDestinationNumber); 
			}
			});
			btnCallDetailClose.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
			});
			dialog.show();
		}
		});

	}

	/**
	 * Shows a login dialog that checks both fields are filled; Cancel or the back key closes it
	 * and finishes the activity.
	 */
	private void showLoginDialog() {
    	
		if (Constants.CALL_TRACE_ENABLED) Log.d("ALANTEST-CALL", "Main::showLoginDialog() on Thread " + Process.myTid());
		
		dialog = new Dialog(BrandMain.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.login_dialog);
		dialog.show();
		Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
		Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
		Button btnRegister = (Button) dialog.findViewById(R.id.btnRegister);
		Button btnForgot = (Button) dialog.findViewById(R.id.btnForgotPwd);
		final EditText edtUser = (EditText) dialog.findViewById(R.id.edtUser);
		final EditText edtPwd = (EditText) dialog.findViewById(R.id.edtPwd);
		btnOk.setOnClickListener(new OnClickListener() 
		{
		public void onClick(View v) 
		{
			if(edtUser.getText().toString().trim().equals(""))
			{
				Toast.makeText(BrandMain.this, "Please enter user name.", Toast.LENGTH_SHORT).show();
			}
			else if(edtPwd.getText().toString().trim().equals(""))
			{
				Toast.makeText(BrandMain.this, "Please enter password.", Toast.LENGTH_SHORT).show();
			}
			else
			{
				txtNumber.setHint("Welcome " + edtUser.getText());
				pd = new ProgressDialog(BrandMain.this);
				pd.setMessage("Registering....");
				pd.show();
				new Thread() 
				{
		  			  public void run()
		  			  {
		  				  
		  			  }
		  			}.start();
			}
			}
		});
		btnCancel.setOnClickListener(new OnClickListener() 
		{
		public void onClick(View arg0) 
		{
			dialog.dismiss();
			BrandMain.this.finish();
		}
		});
		// The back key is handled here as well as Cancel, so leaving the dialog always finishes
		// the activity.
		dialog.setOnKeyListener(new OnKeyListener()
		{ 
    		public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) 
    		{
    			switch(keyCode)
    			{
    				case KeyEvent.KEYCODE_BACK :
                	
                		dialog.dismiss();
                		BrandMain.this.finish();
    				
    			}
                        		
    			return false;
    		}
		});
    }
    
 
	/**
	 * Handles every button that registered this activity as listener: digit keys append their
	 * digit and play the matching tone, * and # append with haptic feedback, delete removes the
	 * last character, and the call, recharge, settings and SMS buttons open their flows. Views
	 * matching no branch are ignored.
	 */
	@Override
	public void onClick(View v) 
	{
		if(v==flipper)
		{
       
		}
		else
		{
			if(v==btns[0])
			{
				txtNumber.append("0");   
				playTone(R.raw.keytone0, v);
			}
			else if(v==btns[1])
			{
				txtNumber.append("1");
				playTone(R.raw.keytone1, v);
			}
			else if(v==btns[2])
			{
				txtNumber.append("2");
				playTone(R.raw.keytone2, v);
			}
			else if(v==btns[3])
			{
				txtNumber.append("3");
				playTone(R.raw.keytone3, v);
			}
			else if(v==btns[4])
			{
				txtNumber.append("4");   
				playTone(R.raw.keytone4, v);
			}
			else if(v==btns[5])
			{
				txtNumber.append("5");
				playTone(R.raw.keytone5, v);
			}
			else if(v==btns[6])
			{
				txtNumber.append("6");
				playTone(R.raw.keytone6, v);
			}
			else if(v==btns[7])
			{
				txtNumber.append("7");
				playTone(R.raw.keytone7, v);
			}
			else if(v==btns[8])
			{
				txtNumber.append("8");   
				playTone(R.raw.keytone8, v);
			}
			else if(v==btns[9])
			{
				txtNumber.append("9");
				playTone(R.raw.keytone9, v);
			}
			else if(v==btnStar)
			{
				txtNumber.append("*");   
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			}
			else if(v==btnHash)
			{
				txtNumber.append("#");
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			}
			else if(v==btnDel)
			{
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
       		 if(txtNumber.getText().length()>0)
       		 {
       			// Example: "123" becomes "12"; an empty field is left as it is.
       			txtNumber.setText(txtNumber.getText().toString().substring(0, txtNumber.getText().length()-1));
       		 }
			}
			else if(v==btnRecharge)
			{
				showRechargeScreen();
			}
			else if(v==btnCall)
			{
				call_menu(txtNumber);
			}
			else if(v==btnSettings)
			{
				showSettingScreen();
			}
			else if(v==btnSMS)
			{
				// Clears the remembered number so the SMS dialog opens with an empty recipient.
				strSmsPhoneNumber="";
				showSmsScreen();
			}
		}
	}


	/**
	 * Plays a key tone for about 250 ms on its own thread, then stops and releases the player;
	 * errors, including a null player from MediaPlayer.create, are ignored.
	 */
	private void playTone(final int tone, View v)
	{
		Thread t = new Thread()
		{
			public void run()
			{
				try
				{
					MediaPlayer mp = MediaPlayer.create(getBaseContext(), tone);
					mp.start();
					Thread.sleep(250);
					mp.stop();
					mp.release();
				}
				catch(Exception e)
				{}
			}
		};
		t.start();
	}

	/**
	 * Rebuilds the More tab from its layout and wires each feature button, hiding those whose
	 * Constants flag is off. Clearing isSettingOpen here also ends the settings sub-screen.
	 */
	public void showMoreScreen() {

		if (Constants.CALL_TRACE_ENABLED) {
			Log.d("DEVTEST-CALL",
					"Main::showMoreScreen() on Thread "
							+ android.os.Process.myTid());
		}

		isSettingOpen = false;
		parentMore.removeAllViews();

		getLayoutInflater().inflate(R.layout.more, parentMore, true);

		btnMyPlan = (Button) parentMore.findViewById(R.id.btnMyPlan);
		// Each button is hidden rather than wired when its Constants flag is off.
		if (Constants.ENABLE_MYPLAN) {
			btnMyPlan.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Only one progress dialog is kept: the old one is closed, and the plan
					// request starts again at the first API URL.
					if (BrandMain.this.pd != null) {
						BrandMain.this.pd.dismiss();
						BrandMain.this.pd = null;
					}
					BrandMain.this.pd = new ProgressDialog(BrandMain.this);
					BrandMain.this.pd.setMessage("Getting My Plan...");
					BrandMain.this.pd.show();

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
					Intent intent = new Intent(BrandMain.this, About.class);
					// About.viewId selects the page: 1 here for about, 2 for the FAQ below.
					intent.putExtra(About.viewId, 1);
					BrandMain.this.startActivity(intent);
				}
			});
		} else {
			btnAbout.setVisibility(View.GONE);
		}

		Button btnFaq = (Button) parentMore.findViewById(R.id.btnFaq);
		if (Constants.ENABLE_FAQ) {
			btnFaq.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(BrandMain.this, About.class);
					intent.putExtra(About.viewId, 2);
					BrandMain.this.startActivity(intent);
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
					// createFormattedURL reads these two preferences for account and pin, so
					// requests after logout carry them empty.
					editor.putString("username", "");
					editor.putString("password", "");
					editor.commit();

					// after logout start the login activity.
					BrandMain.this.startActivity(new Intent(BrandMain.this, Login.class));
				}
			});
		} else {
			btnLogout.setVisibility(View.GONE);
		}
	}

	/**
	 * Replaces the More tab content with the settings layout and sets isSettingOpen, so the back
	 * key returns to the More screen.
	 */
	public void showSettingScreen() {
		if (Constants.CALL_TRACE_ENABLED) {
			Log.d("DEVTEST-CALL",
					"Main::showSettingsScreen() on Thread "
							+ android.os.Process.myTid());
		}

		isSettingOpen = true;
		parentMore.removeAllViews();
		getLayoutInflater().inflate(R.layout.settings, parentMore);

		Button btnAccount = (Button) parentMore.findViewById(R.id.btnAccount);
		if (Constants.ENABLE_ACCT_INFO) {
			btnAccount.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
				}
			});
		} else {
			btnAccount.setVisibility(View.GONE);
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

	/**
	 * Flips the "USE_ENCRYPTION" preference, whose default is true, raises "RELOAD_NEEDED" and
	 * ends the process. commit writes synchronously, so both values are stored before killProcess
	 * runs.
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
		settings_editor.putBoolean("RELOAD_NEEDED", true);
		settings_editor.commit();

		// Have to stop the service, unbind services, and kill the entire sip
		// process
		Intent intent = new Intent("com.csipsimple.service.SipService");
		stopService(intent);
		// unbindService throws when the connection is not bound.
		unbindService(connection);
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Opens the full-screen caller ID dialog. Step 1 registers a phone number, step 2 activates it
	 * with the code sent to that number, and the disable button deactivates. Without cached state
	 * (bCallerIdActivated null) the state is fetched first, otherwise the controls are set from
	 * the cache.
	 */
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

		// These locals shadow the static fields of the same names; callerIdUpdateUI looks the
		// controls up again from dialog_curr_view.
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
			// An empty code is refused; otherwise it goes into strCidActivationCode, which the
			// activate URL carries.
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
			// The number goes into strCidPhoneNumber before the register request builds its URL.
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

		// callerIdGet shows its own progress dialog, and its reply ends in callerIdUpdateUI.
		if (bCallerIdActivated == null) {
			callerIdGet();
		} else {
			callerIdUpdateUI();
		}

		dialog_curr_view.show();
	}

	/**
	 * Rebuilds the Funds tab from its layout; recharge goes through onClick to showRechargeScreen,
	 * and the agent button only shows a notice.
	 */
	public void showFundScreen() {
		if (Constants.CALL_TRACE_ENABLED) {
			Log.d("DEVTEST-CALL",
					"Main::showFundScreen() on Thread "
							+ android.os.Process.myTid());
		}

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

	/**
	 * Opens the full-screen recharge dialog. A coupon number is stored in strCoupanNo, the signed
	 * URL built from the first fund URL, and the request sent on a new thread with REQUEST_ID 6;
	 * handleRechageResponse finishes the flow.
	 */
	public void showRechargeScreen() {
		if (Constants.CALL_TRACE_ENABLED) {
			Log.d("DEVTEST-CALL",
					"Main::showRechargeScreen() on Thread "
							+ android.os.Process.myTid());
		}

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

		// Voucher fields are hidden when ENABLE_FUND_VOUCHER is off; only the coupon field is read
		// either way.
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
						// strCoupanNo must be set before createFormattedURL runs, since it reads
						// the coupon from there.
						strCoupanNo = edtCouponNo.getText().toString();

						final String url = createFormattedURL(APIBean.getInstance().getFundUrls().get(0), "recharge");

						pd = new ProgressDialog(BrandMain.this);
						pd.setMessage("Please wait...");
						pd.show();

						new Thread() {
							public void run() {
								// The id is set inside the thread right before sending; the URL
								// was already built on the UI thread.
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

						// Only the field is cleared; strCoupanNo keeps the coupon so a failover or
						// an auth replay can build the URL again.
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

	/**
	 * Hidden settings dialog, opened by dialing "****". It edits the "mode" preference sent with
	 * provision requests and the "Debug" preference that turns on file logging when "1", holds the
	 * encryption toggle, and has a button that uploads the current log file.
	 */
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

		// The fields show the stored values, or nothing if they were never set.
		edtMode.setText(PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getString("mode", ""));

		edtDebug.setText(PreferenceManager.getDefaultSharedPreferences(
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

			// The toggle has already flipped when this runs; No flips it back, Yes restarts the
			// app with the new setting.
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
						try {
							// An exception here skips toggleEncryptionAndExit and leaves the
							// toggle showing its new value.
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
				editor.putString("mode", edtMode.getText().toString());
				editor.putString("Debug", edtDebug.getText().toString());
				editor.commit();
				// The dialog closes only after the values are committed.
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
				// Marks the upload as user-started, which selects the current log files and turns
				// on the result toasts.
				logInitiatedByUser = true;

				// The upload URL below ends with the same "selveren" + "Log.txt" name.
				File file = new File(
						Environment.getExternalStorageDirectory().getPath() + "/"
						+ "selveren"
						+ "Log.txt");

				StringBuilder text = new StringBuilder();

				try {
					// A missing or unreadable file leaves the text empty, and an empty text sends
					// nothing.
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

						logReqNo = 0;

						// This upload starts at the first log URL; handleLogfileUploadResponse
						// moves on from there on error.
						String logURL = APIBean.getInstance()
								.getLogUrls().get(0);

						logURL = createFormattedURL(logURL, "log");

						// The log URL from createFormattedURL ends with "filename=", so the file
						// name is appended directly.
						logURL += "selveren" + "Log.txt";

						// REQUEST_ID 7 routes the reply to handleLogfileUploadResponse, which on
						// success goes on to the sip log upload.
						HttpRequest.REQUEST_ID = 7;
						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						String debugVal = prefs.getString("Debug", "");

						if (debugVal.equals("1")) {
							Utils.writeLog("----------------------Log upload Request------------ ");
							Utils.writeLog("log upload url ::--- "
									+ logURL);
						}

						String[] postData = new String[2];
						postData[0] = logText;
						if (!(logText.equals(""))) {
							req.post(logURL, postData);
						} else {
							// No upload means no response to close the progress dialog.
							runOnUiThread(new Runnable() {
								public void run() {
									pd.dismiss();
								}
							});
						}

					}
				}
				.start();
			}
		});
		dialog.show();
	}


	public void initDialPad() {
		if (Constants.CALL_TRACE_ENABLED) {
			Log.d("DEVTEST-CALL", "Main::initDialPad() on Thread " + android.os.Process.myTid());
		}
		txtNumber = (TextView) findViewById(R.id.txtNumber);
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

		btnDel.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				txtNumber.setText("");
				return true;
			}
		});

		// The array index matches the digit that onClick appends for each key.
		for (int i = 0; i <= 9; i++)
			btns[i].setOnClickListener(this);

		// long press on 0 enters the international prefix
		btns[0].setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				txtNumber.append("+");
				return true;
			}
		});

	}

	

	/**
	 * Single callback for every reply. "ERR:" replies close the progress dialog and show the text.
	 * A reply carrying an auth challenge, except one to an auth request, gets its challenge
	 * parsed, resets the counter and sends again the request whose id is in REQUEST_ID. Any other
	 * reply goes to the handler for REQUEST_ID. Afterwards a provision refresh starts when its
	 * interval has passed.
	 */
	public void notifyResponse(HttpRequest obj) {
		if (Constants.CALL_TRACE_ENABLED) {
			Log.d("DEVTEST-CALL", "Main::notifyResponse() on Thread " + android.os.Process.myTid());
		}

		// The reply kind comes from the static REQUEST_ID, which each request sets just before
		// sending.
		String result = obj.getResult();
		Log.i("Api Result" + HttpRequest.REQUEST_ID, "* " + result);
		// Replies starting with "ERR:" are shown as they are; the handlers below test for a
		// lowercase "error" prefix instead.
		if (result.startsWith("ERR:")) {

			runOnUiThread(new Runnable() {

				public void run() {

					if (pd != null) {
						pd.dismiss();
					}
					new AlertDialog.Builder(BrandMain.this)
							.setMessage(result).setTitle("Info")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton("OK", null).create().show();

				}
			});
		}
		else if (result.contains("<authenticate>") && result.contains("<nonce>") && HttpRequest.REQUEST_ID != 1) {
			// auth challenge: refresh the nonce and repeat the interrupted request
			IS_RE_REQUEST = true;
			// Remembers which request to send again; handleAuthResponse reads IS_RE_REQUEST to
			// skip its own session request.
			RE_REQUEST_ID = HttpRequest.REQUEST_ID;
			try {
				// AuthHandler parses the challenge; a parse error is only printed and the replay
				// still goes ahead.
				Xml.parse(result, new AuthHandler(getApplicationContext()));
			} catch (SAXException e) {
				e.printStackTrace();
			}
			if (PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext())
					.getString("Debug", "").equals("1")) {
				Utils.writeLog("Result " + result + "\n got auth challange. refreshing nonce");
			}
			// nc restarts so the first URL signed after the challenge carries nc 1.
			nc = 0;
			// Without <stale> a new session is requested before the replay; with it only the
			// interrupted request is repeated.
			if (!result.contains("<stale>")) {
				if (PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
					Utils.writeLog("rerequesting session again.");
				}
				nc = 0;
				doSessionRequest();
			}
		// Replays the interrupted request with a freshly signed URL. Ids 1 and 2 have no case, so
		// an interrupted auth or session request is not sent again here. Cases up to 14 send on
		// this thread; 7, 8 and 15 to 17 start a thread.
		switch (RE_REQUEST_ID) {
		case 3:
			doProvisionRequest();
			break;
		case 4:
			doBalanceRequest();
			break;
		case 5:
			// Each replay sets REQUEST_ID again because doSessionRequest above may have changed it
			// to 2.
			HttpRequest.REQUEST_ID = 5;
			String url = createFormattedURL(
					APIBean.getInstance().getCallHistoryUrls().get(0),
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
			String rechargeUrl = createFormattedURL(APIBean.getInstance()
					.getFundUrls().get(0), "recharge");

			if (PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext())
					.getString("Debug", "").equals("1")) {
				Utils.writeLog("----------------------Recharge Request------------ ");
				Utils.writeLog("Recharge url ::--- " + rechargeUrl);

			}
			req.request(rechargeUrl);
			break;
		// A replayed log upload sends the old log file to the log URL at the current logReqNo.
		case 7:
			final File file = new File(Environment.getExternalStorageDirectory()
					.getPath() + "/" + "selveren" + "Log_old.txt");

			final StringBuilder text = new StringBuilder();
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

           new Thread() {
			
			@Override
			public void run() {
				 // Uses logReqNo, so the replay goes to the same log URL the interrupted attempt
				 // used.
				 String url=createFormattedURL(APIBean.getInstance()
							.getLogUrls().get(logReqNo),
							"log");
				url = url + "selveren" + "Log_old.txt";
				 HttpRequest.REQUEST_ID=7;
				 if (PreferenceManager.getDefaultSharedPreferences(
							getApplicationContext()).getString(
							"Debug", "").equals("1")) {
						Utils.writeLog("----------------------Log upload Request------------ ");
						Utils.writeLog("log upload url ::--- " + url);

					}
				String[] params = new String[2];
				params[0] = logText;
				if (!logText.equals("")) {
					req.post(url, params);
				}
			}
		}.start();
           break;
		   // Same for the sip log: the old sip log file under REQUEST_ID 8.
		   case 8:
			final File sipLogFile = new File(Environment.getExternalStorageDirectory()
					.getPath() + "/" + "selveren" + "Log_sip_old.txt");

			final StringBuilder sipLogText = new StringBuilder();
			try {
				BufferedReader br = new BufferedReader(new FileReader(sipLogFile));
				String line;

				while ((line = br.readLine()) != null) {
					sipLogText.append(line);
					sipLogText.append('\n');
				}
				br.close();
			} catch (IOException e) {
			}

			final String sipLog = sipLogText.toString();
			
           new Thread() {
			
			@Override
			public void run() {
				 String url=createFormattedURL(APIBean.getInstance()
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
				String[] params = new String[2];
				params[0] = sipLog;
				if (!sipLog.equals("")) {
					req.post(url, params);
				}
			}
		}.start();
           break;
		case 9:
			HttpRequest.REQUEST_ID = 9;
			
			String smsRateUrl = createFormattedURL(APIBean.getInstance()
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
			  
			String smsSendUrl = createFormattedURL(APIBean.getInstance()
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
			String urlcidget = createFormattedURL(APIBean.getInstance()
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
			String urlcidregister = createFormattedURL(APIBean.getInstance()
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
			String urlcidactivate = createFormattedURL(APIBean.getInstance()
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
			String urlciddeactivate = createFormattedURL(APIBean.getInstance()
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
			  // Cases 15 to 17 rebuild the URL and send on a new thread.
			  new Thread() {
				
				@Override
				public void run() {
					HttpRequest.REQUEST_ID=15;
					String url=createFormattedURL(APIBean.getInstance().getLastCallUrls().get(0)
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
					String url=createFormattedURL(APIBean.getInstance().getRateUrls().get(0),"rate");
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
					// The plan URL is the API base at the current index plus a fixed path, as in
					// requestAccountPackageInfo.
					String url=createFormattedURL(APIBean.getInstance().getApiUrls().get(packageGetActiveReqNo)+"/ascent/package_get_active","package_get_active");
					if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
						Utils.writeLog("Packaage Info  , url "+url);
					}
					req.request(url);
				}
			}.start();
			break;
		}
		} else {
			// Dispatch by request kind; ids with no case here, such as 16, are dropped.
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
				// Both upload kinds share one handler, which reads REQUEST_ID to tell them apart.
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
		// The replay flag only lasts for one reply.
		IS_RE_REQUEST = false;
		try {
			// Example: last provision 1000, interval 3600 and timestamp 5000 give 4600 < 5000, so
			// provisioning is requested again. A missing or non-numeric value throws and the check
			// is skipped.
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
	 * Finishes a log upload (id 7) or sip log upload (id 8). An "error" reply retries at the next
	 * log URL and, after the last one, ends with a toast for user-started uploads. Success on the
	 * log upload starts the sip log upload and deletes the old log; success on the sip log upload
	 * deletes the old sip log and reports to the user.
	 */
	private void handleLogfileUploadResponse(String result) {
		if (Constants.CALL_TRACE_ENABLED) {
			Log.d("DEVTEST-CALL", "Main::handleFileUploadResponse() on Thread " + android.os.Process.myTid());
		}
		// 7 for the log, 8 for the sip log; read now, as later requests change the shared static.
		final int logId = HttpRequest.REQUEST_ID;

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
				// A sip log upload resends the sip log as postSipLogs read it; a user-started upload
				// resends the current log; otherwise the old log is resent.
				if (logId == 8) {
					fileName = logInitiatedByUser ? "selverenLog_sip.txt" : "selverenLog_sip_old.txt";
				} else if (logInitiatedByUser) {
					fileName = "selverenLog.txt";
				} else {
					fileName = "selverenLog_old.txt";
				}
				file = new File(Environment.getExternalStorageDirectory()
						.getPath() + "/" + fileName);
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
						  String url = createFormattedURL(APIBean.getInstance()
									.getLogUrls().get(logReqNo),
									"log");
							if (logId == 8) {
								url = url + "selveren" + "Log_sip_old.txt";
							} else if (logInitiatedByUser) {
								url = url + "selveren" + "Log.txt";
							} else {
								url = url + "selveren" + "Log_old.txt";
							}
							// Retries keep their upload's id, so a successful retry of the log
							// continues into the sip log upload below.
							HttpRequest.REQUEST_ID=logId;
							 if (PreferenceManager.getDefaultSharedPreferences(
											getApplicationContext()).getString(
											"Debug", "").equals("1")) {
										Utils.writeLog("----------------------Log upload Request------------ ");
										Utils.writeLog("log upload url ::--- " + url);

									}
							String[] params = new String[2];
							params[0] = logText;
							// An empty file sends nothing, so no later reply arrives for this
							// upload.
							if (!logText.equals("")) {
								req.post(url, params);
							}
					}
				}.start();
				
			} else {
				// Final failure: the progress dialog closes and only a user-started upload gets a
				// message.
				runOnUiThread(new Runnable() {

					public void run() {
						if (pd != null) {
							pd.cancel();
						}
						Log.i("Log result ::", result);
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
			runOnUiThread(new Runnable() {

				public void run() {
					if (pd != null) {
						pd.cancel();
					}
					Log.i("Log result ::", result);
					
					// postSipLogs sets logReqNo back to 0, so the sip upload starts at the first
					// log URL again.
					if(logId==7){
						postSipLogs();
						final File file = new File(Environment.getExternalStorageDirectory()
								.getPath() + "/" + "selveren" + "Log_old.txt");
						boolean logdelete;
						logdelete = file.delete();
						Utils.writeLog("log deleted : "+logdelete);
					}
					else if(logId==8){
						final File fileSip = new File(Environment.getExternalStorageDirectory()
								.getPath() + "/" + "selveren" + "Log_sip_old.txt");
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
    /**
     * Handling the recharge response from the server.
     *
     * @param result
     */
    private void handleRechageResponse(String result) {
        if (Constants.CALL_TRACE_ENABLED) {
            Log.d("TRACE-CALL", "Main::handleRechargeResponse() on Thread "
                    + Process.myTid());
        }
        // An "error" reply moves to the next fund URL, rebuilt with the stored coupon; after the
        // last one the user sees a failure alert. Any other reply is parsed and reported as a
        // success, and the balance line is refreshed from the "balance" preference.
        if (result.startsWith("error")) {
            if (PreferenceManager.getDefaultSharedPreferences(
                    getApplicationContext()).getString("Debug", "").equals("1")) {
                Utils.writeLog("Recharge request result." + result);
            }

            if (rechargeReqNo < APIBean.getInstance().getFundUrls().size() - 1) {
                rechargeReqNo++;
                // The URL is built on the reply thread, with the coupon taken from strCoupanNo.
                final String url = createFormattedURL(APIBean.getInstance().getFundUrls().get(rechargeReqNo), "recharge");
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        HttpRequest.REQUEST_ID = 6;
                        if (PreferenceManager.getDefaultSharedPreferences(
                                getApplicationContext()).getString("Debug", "")
                                .equals("1")) {
                            Utils.writeLog("----------------------Recharge Request------------ ");
                            Utils.writeLog("Recharge url ::--- " + url);
                        }
                        req.request(url);
                    }
                };
                thread.start();
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (pd != null)
                            pd.dismiss();
                        AlertDialog.Builder alert = new AlertDialog.Builder(BrandMain.this);
                        alert.setMessage("Error (4444) : Recharge unsuccessful")
                                .setTitle("Info").setIcon(android.R.drawable.ic_dialog_info)
                                .setPositiveButton("OK", null).create().show();
                    }
                });
            }
        } else {
            try {
                Xml.parse(result, new RechargeHandler(getApplicationContext()));
            } catch (SAXException e) {
                e.printStackTrace();
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    if (pd != null)
                        pd.dismiss();
                    AlertDialog.Builder alert = new AlertDialog.Builder(BrandMain.this);
                    alert.setMessage("Recharge successful.")
                            .setTitle("Info").setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton("OK", null).create().show();
                    txtBalance.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("balance", ""));
                }
            });
        }
    }


    /**
     * Handling the Balance response from the server.
     *
     * @param result
     */
    private void handleBalanceResponse(String result) {
        if (Constants.CALL_TRACE_ENABLED) {
            Log.d("TRACE-CALL", "Main::handleBalanceResponse() on Thread "
                    + Process.myTid());
        }
        // An "error" reply moves to the next balance URL when there are at least two and one
        // remains; otherwise it stores and shows "Error (4444)". Example: with three URLs,
        // balanceReqNo goes 0, 1, 2 and the third failure shows the error.
        if (result.startsWith("error")) {
            if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug",
                    "").equals("1")) {
                Utils.writeLog("balance request result." + result);
            }
            if (APIBean.getInstance().getBalanceUrls() != null) {
                HttpRequest.REQUEST_ID = 4;
                if (APIBean.getInstance().getBalanceUrls().size() != 0
                        && APIBean.getInstance().getBalanceUrls().size() != 1
                        && balanceReqNo < APIBean.getInstance().getBalanceUrls().size() - 1) {
                    balanceReqNo++;
                    // doBalanceRequest sends on the calling thread.
                    doBalanceRequest();
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                            edit.putString("balance", "Error (4444)");
                            edit.commit();
                            txtBalance.setText("Error (4444)");
                        }
                    });
                }
            }
        }
        // The reply is parsed after an error reply too. The runnable below is posted after the
        // error one, so the balance line ends up showing whatever the "balance" preference holds
        // last.
        try {
            Xml.parse(result, new BalanceHandler(getApplicationContext()));
        } catch (SAXException e) {
            e.printStackTrace();
        }
        runOnUiThread(new Runnable() {
            public void run() {
                txtBalance.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("balance", ""));
            }
        });
    }

    /**
     * Handling the call history response from the server.
     *
     * @param result
     */
    private void handleCalllogResponse(String result) {
        if (Constants.CALL_TRACE_ENABLED) {
            Log.d("TRACE-CALL", "Main::handleCallLogResponse() on Thread "
                    + Process.myTid());
        }
        // On an "error" reply the alert shows only when there is at most one history URL, and only
        // if the balance URL list exists; no other history URL is tried here. The reply is then
        // parsed either way and the list rebound.
        if (result.startsWith("error")) {
            if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug",
                    "").equals("1")) {
                Utils.writeLog("call log request result." + result);
            }
            if (APIBean.getInstance().getBalanceUrls() != null) {
                HttpRequest.REQUEST_ID = 5;
                if (APIBean.getInstance().getCallHistoryUrls().size() == 0
                        || APIBean.getInstance().getCallHistoryUrls().size() == 1) {
                    // This runs on the request thread; the dialog is shown on the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialog.Builder alert = new AlertDialog.Builder(BrandMain.this);
                            alert.setMessage("Error getting calllog.error<4444>").setTitle("Info")
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setPositiveButton("OK", null).create().show();
                        }
                    });
                }
            }
        }
        try {
            Xml.parse(result, new CallLogHandler(getApplicationContext()));
        } catch (SAXException e) {
            e.printStackTrace();
        }
        runOnUiThread(new Runnable() {
            public void run() {
                // The spinner is removed before the list is bound again from the static callLog.
                if (pb != null)
                    parentCalllog.removeView(pb);
                getCallLog(callLog, true);
            }
        });
    }

    /**
     * Handling the authentication response from the server.
     *
     * @param result
     */
    public void handleAuthResponse(String result) {
        if (Constants.CALL_TRACE_ENABLED) {
            Log.d("TRACE-CALL", "Main::handleAuthResponse() on Thread "
                    + Process.myTid());
        }
        if (result.startsWith("error")) {
            // An empty list, left by a blank "auth_key_url", has no URL to fail over to.
            if (arAuthList != null && arAuthList.size() != 0) {
                // Failover cycles through arAuthList without limit: after the last URL it starts
                // again at the first. Example with two URLs: failures go 0, 1, 0, 1 as long as
                // errors keep coming. These retries send the username partnerbrand.
                HttpRequest.REQUEST_ID = 1;
                if (arAuthRequestNo < (arAuthList.size() - 1)) {
                    arAuthRequestNo++;
                    String url = arAuthList.get(arAuthRequestNo) + "?";
                    url += "username=" + "partnerbrand";
                    req.request(url);
                } else {
                    // if max requested is reached again start from first url
                    arAuthRequestNo = 0;
                    String url = arAuthList.get(arAuthRequestNo) + "?";
                    url += "username=" + "partnerbrand";
                    req.request(url);
                }
            }
        } else {

            try {
                Xml.parse(result, new AuthHandler(getApplicationContext()));
            } catch (SAXException e) {
                e.printStackTrace();
            }

            // Outside a replay a successful challenge leads straight to a session request.
            if (!IS_RE_REQUEST)
                doSessionRequest();
        }
    }

    /**
     * Perform session request to the server.
     */
    public void doSessionRequest() {
        if (Constants.CALL_TRACE_ENABLED) {
            Log.d("TRACE-CALL", "Main::doSessionRequest() on Thread "
                    + Process.myTid());
        }


        // Signs a session request against the first auth URL, or the built-in URL cut at its "?",
        // and resets the session failover index. The URL carries username, nonce, response, nc and
        // cnonce, with no session id.
        String url = "";
        if ((arAuthList != null) && (arAuthList.size() != 0)) {
            url = arAuthList.get(0);
            url = createFormattedURL(url, "session");
            arSessionRequestNo = 0;
        } else {
            String appendUrl = "https://api.voip.example:56921/auth?";
            // Cutting at "?" drops the query part, so only scheme, host and path are signed and
            // sent.
            url = appendUrl.substring(0, appendUrl.indexOf("?"));
            url = createFormattedURL(url, "session");
        }

        HttpRequest.REQUEST_ID = 2;
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug",
                "").equals("1")) {
            Utils.writeLog("----------------------Session Request------------ ");
        }
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug",
                "").equals("1")) {
            Utils.writeLog("Session url  : " + url);
        }
        req.request(url);
    }

    /**
     * Handling the session response from the server.
     *
     * @param result
     */
    public void handleSessionResponse(String result) {
        if (Constants.CALL_TRACE_ENABLED) {
            Log.d("TRACE-CALL", "Main::handleSessionResponse() on Thread "
                    + Process.myTid());
        }
        // Error failover cycles through arAuthList without limit, wrapping to index 0 after the
        // last URL. Example with three URLs: failures move 0, 1, 2, then back to 0.
        if (result.startsWith("error")) {
            if (arAuthList != null && arAuthList.size() != 0) {
                HttpRequest.REQUEST_ID = 2;
                if (arSessionRequestNo < (arAuthList.size() - 1)) {
                    arSessionRequestNo++;
                    String url = arAuthList.get(arSessionRequestNo);
                    url = createFormattedURL(url, "session");
                    if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                            .getString("Debug", "").equals("1")) {
                        Utils.writeLog("re request session request url " + url);
                    }
                    req.request(url);
                } else {
                    // if max requested is reached again start from first url
                    arSessionRequestNo = 0;
                    String url = arAuthList.get(arSessionRequestNo);
                    url = createFormattedURL(url, "session");
                    if (PreferenceManager.getDefaultSharedPreferences(
                            getApplicationContext()).getString("Debug", "")
                            .equals("1")) {
                        Utils.writeLog("re request session request url " + url);
                    }
                    req.request(url);
                }
            }
        }

        // Checked for every reply, error or not: a reply with <session_id> is parsed by
        // SessionHandler, and a fresh challenge goes back through handleAuthResponse.
        if (result.contains("<session_id>")) {
            try {
                Xml.parse(result, new SessionHandler(getApplicationContext()));
            } catch (SAXException e) {
                e.printStackTrace();
            }
        } else if (result.contains("<nonce>")) {
            handleAuthResponse(result);
        }
    }

    /**
     * Sends a signed provision request with REQUEST_ID 3 to the built-in URL when
     * "provision_key_url" is empty, otherwise to its first URL, using the same trailing "~~~~"
     * rule as getApis. A value of only blanks leaves the base empty, so the request URL is just
     * the query string.
     */
    public void doProvisionRequest() {
        if (Constants.CALL_TRACE_ENABLED) {
            Log.d("TRACE-CALL", "Main::doProvisioinRequest() on Thread "
                    + Process.myTid());
        }
        String original_url = "";
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("provision_key_url", "").equals("")) {
            String appendUrl = "https://api.voip.example:56921/partner/provision?";
            original_url = appendUrl.substring(0, appendUrl.indexOf("?"));
        } else {
            Log.i("provision_key_url ", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("provision_key_url", ""));
            String url = "";

            url = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("provision_key_url", "");
            // drop the trailing separator before splitting
            if (url.contains("~~~~"))
                url = url.substring(0, url.lastIndexOf("~~~~"));

            if (url.contains("~~~~")) {
                arProvisionList = new ArrayList<String>();
                String[] strUrls = url.split("~~~~");
                int len = strUrls.length;
                for (int i = 0; i < len; i++) {
                    arProvisionList.add(strUrls[i]);
                }
                arProvisionRequestNo = 0;
                // The provision failover index starts at the first URL.
                original_url = arProvisionList.get(0);
            } else if (!url.trim().equals("")) {
                original_url = url;

            }
        }

        HttpRequest.REQUEST_ID = 3;
        original_url = createFormattedURL(original_url, "provision");
        req.request(original_url);
    }

    /**
     * Handling the provisioning response from the server.
     *
     * @param result
     */
    public void handleProvisionResponse(String result) {
        if (Constants.CALL_TRACE_ENABLED) {
            Log.d("TRACE-CALL", "Main::handleProvisionResponse()");
        }

        // The first <faq> block is cut out by fixed tag lengths, 5 for "<faq>" and 9 for
        // "<content>". Example: "<faq><content>&lt;b&gt;Hi&lt;/b&gt;</content></faq>" gives
        // faq_content "<b>Hi</b>".
        if (result.contains("<faq>") && result.contains("</faq>")) {
            String faq = result.substring(result.indexOf("<faq>") + 5, result.indexOf("</faq>"));
            if (faq.contains("<content>") && faq.contains("</content>")) {
                faq_content = faq.substring(faq.indexOf("<content>") + 9, faq.indexOf("</content>"));
                // The content arrives with its markup escaped. Turning &lt; and &gt; back into
                // brackets makes faq_content and about_content hold raw markup.
                if (faq_content.contains("&lt;"))
                    faq_content = faq_content.replaceAll("&lt;", "<");
                if (faq_content.contains("&gt;"))
                    faq_content = faq_content.replaceAll("&gt;", ">");
            }
        }

        if (result.contains("<about>") && result.contains("</about>")) {
            // Same cut for the first <about> block, where 7 is the length of "<about>".
            String about = result.substring(result.indexOf("<about>") + 7, result.indexOf("</about>"));
            if (about.contains("<content>") && about.contains("</content>")) {
                about_content = about.substring(about.indexOf("<content>") + 9, about.indexOf("</content>"));
                if (about_content.contains("&lt;"))
                    about_content = about_content.replaceAll("&lt;", "<");
                if (about_content.contains("&gt;"))
                    about_content = about_content.replaceAll("&gt;", ">");
            }
        }

        try {
            // A SAXException here skips everything after the parse, including the key check and
            // the auth list rebuild.
            Xml.parse(result, new ProvisionHandler(getApplicationContext()));
            if (pd != null)
                pd.cancel();

            // An empty encryption key stops the app: the alert cannot be cancelled and its button
            // ends the process.
            if (APIBean.getInstance().getENCRYPTION_KEY().equals("")) {
                if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(
                        "Debug", "").equals("1")) {
                    Utils.writeLog("Encryption key not found.Error<4005>.");
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        new AlertDialog.Builder(
                                BrandMain.this)
                                .setMessage(
                                        "Error loading key.Error<4005>.")
                                .setTitle(R.string.app_name)
                                .setIcon(R.drawable.ic_launcher)
                                .setPositiveButton(
                                        "Ok",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                finish();
                                                Process.killProcess(Process.myPid());
                                            }
                                        }).setCancelable(false).show();
                    }
                });
            }

            // doSipSetting only writes a trace line.
            doSipSetting();
            // arAuthList is rebuilt from the preference after every provision reply, with the same
            // trailing separator rule; a blank preference leaves it empty, which turns off auth
            // and session failover and sends sessions to the built-in URL.
            String url = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("auth_key_url", "");
            // drop the trailing separator before splitting
            if (url.contains("~~~~"))
                url = url.substring(0, url.lastIndexOf("~~~~"));

            arAuthList = new ArrayList<String>();
            if (url.contains("~~~~")) {
                String[] strUrls = url.split("~~~~");
                int len = strUrls.length;
                for (int i = 0; i < len; i++) {
                    arAuthList.add(strUrls[i]);
                }
            } else if (!url.trim().equals("")) {
                arAuthList.add(url);
            }
            runOnUiThread(new Runnable() {
                public void run() {
                }
            });
            if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "").trim().equals("")) {
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "").trim().equals("");
            }
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing but write a trace line when CALL_TRACE_ENABLED is set.
     */
    private void doSipSetting() {
        if (Constants.CALL_TRACE_ENABLED) {
            Log.d("TRACE-CALL",
                    "Main::doSipSetting() on Thread "
                            + Process.myTid()
                            + "\n THIS METHOD HAS BEEN REMOVED AND SHOULD NOT BE CALLED!");
        }
    }


    /**
     * Perform balance request to the server.
     */
    public void doBalanceRequest() {
        if (Constants.CALL_TRACE_ENABLED) {
            Log.d("TRACE-CALL", "Main::doBalanceRequest() on Thread "
                    + Process.myTid());
        }
        try {
            // Sends on the calling thread. Any exception while building or sending, for example
            // balanceReqNo past the end of the list or no list at all, ends the process.
            HttpRequest.REQUEST_ID = 4;
            String url = APIBean.getInstance().getBalanceUrls().get(balanceReqNo);
            url = createFormattedURL(url, "balance");
            if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug",
                    "").equals("1")) {
                Utils.writeLog("----------------------Balance Request------------ ");
                Utils.writeLog("Balance Url :  " + url);
            }
            Log.i("Formated url", "" + url);
            req.request(url);
        } catch (Exception e) {
            Process.killProcess(Process.myPid());
        }

    }


    /**
     * Back returns from the recharge or settings sub-screen to its parent tab screen; otherwise
     * moveTaskToBack sends the app to the background and the event still goes on to the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                if (isRechargeOpen) {
                    showFundScreen();
                    return false;
                } else if (isSettingOpen) {
                    showMoreScreen();
                    return false;
                }
                    moveTaskToBack(false);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

	/**
	 * Appends a signed query to p_url for one request kind, in the style of HTTP digest: HA1 =
	 * MD5(api user:realm:secret), HA2 = MD5(method:path) with POST only for "log", and response =
	 * MD5(HA1:nonce:nc:cnonce:qop:HA2), using the "realm", "nonce" and "qop" preferences and a
	 * random cnonce from Utils.createRandomString(8). Each call increments nc, even when the URL
	 * is never sent.
	 */
	public String createFormattedURL(String p_url, String p_requestType) {
		String formatedURL = "";
		String apiUsername = "YOUR_API_USERNAME";
		String apiSecret = "YOUR_API_SECRET";
		String HA1 = MD5.asHex(MD5.digest(apiUsername + ":"
				+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("realm", "") + ":" + apiSecret));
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
		// Example: nc 25 becomes 26, written as hex "1a" and passed through Utils.leftPad(8, …);
		// the same text goes into the hash and the nc parameter.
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

		// Query layouts differ by kind: session sends the API user and nonce; balance, history,
		// recharge, SMS, caller ID, call detail and package send session_id, account and pin; log
		// sends account and ends with "filename=" for the caller to complete.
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
			formatedURL = p_url + "?" + "username=" + apiUsername + "&" + "nonce="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("nonce", "") + "&"
					+ "response=" + response.toLowerCase() + "&" + "nc="
					+ Utils.leftPad(8, Integer.toHexString(nc)) + "&"
					+ "cnonce=" + cnonce;
		} else if (p_requestType.equals("provision")) {
			// Provision Url
			String brand = "selveren", platform_id = "android", os_name = "android", os_version = Build.VERSION.RELEASE, version = APP_VERSION;
			// Provision requests also carry version, platform id, OS name, OS release from
			// Build.VERSION.RELEASE, and the brand name.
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
			// A non-empty "mode" preference from the hidden mode screen is added to provision
			// requests.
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
					+ Uri.encode(strCoupanNo);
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
					+ Uri.encode(strSmsPhoneNumber);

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
					+ Uri.encode(strSmsPhoneNumber) + "&" + "message=" + strSmsMessage;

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
					+ Uri.encode(strCidPhoneNumber) + "&" + "activationcode="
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
		// A kind matched by no branch returns "" even though nc was incremented. Kinds shorter
		// than four characters must match before the "cid_" test, whose substring(0, 4) throws on
		// them.
		return formatedURL;
	}

	/**
	 * Dials the text of view: empty text shows a notice, "****" opens the hidden mode screen, no
	 * network offers the wireless settings, and anything else goes with the account id to the SIP
	 * service's makeCall without further filtering.
	 */
	void call_menu(TextView view) {

		if (Constants.CALL_TRACE_ENABLED) Log.d("DEVTEST-CALL", "Main::call_menu() on Thread " + android.os.Process.myTid());

		String s = view.getText().toString();
		CALL_NUMBER = s;
		// Any earlier alert is cancelled first so at most one from this path stays open.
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
				// The account id is narrowed to int for the service call; a RemoteException is
				// only printed.
				service.makeCall(s, (int) registeredProfileId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same checks and call as the TextView version, for a number given as text, e.g. from the
	 * contact picker.
	 */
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

	/**
	 * Uploads the old log file to the first log URL with REQUEST_ID 7; the file is read on the
	 * calling thread and sent from a new one, and an empty or missing file sends nothing.
	 */
	private void postDebugLogs() {

		if (Constants.CALL_TRACE_ENABLED) Log.d("DEVTEST-CALL", "Main::postDebugLogs() on Thread " + android.os.Process.myTid());

		String filename = android.os.Environment.getExternalStorageDirectory()
				.getPath() + "/"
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
				String[] params = new String[2];
				params[0] = logText;
				if (!logText.equals("")) {
					req.post(logUrl, params);

				}

			}
		}.start();
	}

	/**
	 * Uploads the sip log with REQUEST_ID 8: the current sip log file for a user-started upload,
	 * the old one otherwise. The URL names the old sip log file in both cases, and logReqNo
	 * restarts at 0.
	 */
	private void postSipLogs() {

		if (Constants.CALL_TRACE_ENABLED) Log.d("DEVTEST-CALL", "Main::postSipLogs() on Thread " + android.os.Process.myTid());

		String log_sip_filename;

		if (logInitiatedByUser) {
			log_sip_filename = "selverenLog_sip.txt";
		} else {
			log_sip_filename = "selverenLog_sip_old.txt";
		}

		String filename = android.os.Environment.getExternalStorageDirectory()
				.getPath() + "/" + log_sip_filename;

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
				String[] params = new String[2];
				params[0] = logText;
				if (!logText.equals("")) {
					req.post(logUrl, params);

				}

			}
		}.start();
	}

	/**
	 * True when any network whose type name is WIFI or MOBILE, ignoring case, is connected; other
	 * network types do not count.
	 */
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

	/**
	 * Builds the SMS dialog prefilled with strSmsPhoneNumber; focus moves to the message when the
	 * number has more than one character. Send strips dashes and parentheses from the number,
	 * URL-encodes the message in UTF-8 and starts the checks and rate lookup.
	 */
	public void showSmsScreen() {

		if (Constants.CALL_TRACE_ENABLED) Log.d("DEVTEST-CALL", "Main::showSMSScreen() on Thread " + android.os.Process.myTid());

		dialog_sms = new Dialog(this);
		dialog_sms.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog_sms.setContentView(R.layout.sms);

		txtboxPhoneNumber = (EditText) dialog_sms.findViewById(R.id.edtTo);
		txtboxMessage = (EditText) dialog_sms.findViewById(R.id.edtMsg);

		// The keyboard shows a Done action for the message field.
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

				// Example: "(12) 345-67" becomes "12 34567"; spaces are kept.
				strSmsPhoneNumber = txtboxPhoneNumber.getText().toString()
						.replace("-", "").replace("(", "").replace(")", "");

				try {
					// The encoded text is what the length checks and the URL use, e.g. "é" counts
					// as the six characters "%C3%A9" and a space becomes "+".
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


    // event handler of input SMS window
    private void smsSendRequest(String strPhone, String strMsg) {
        if (Constants.CALL_TRACE_ENABLED)
            Log.d("DEVTEST-CALL", "Main::smsSendRequest() on Thread "
                    + android.os.Process.myTid());

        Toast toastMsg;

        // Validation before the rate lookup: the number needs at least four characters, e.g. "123"
        // gets the empty-number notice, and the encoded message must be 1 to 160 characters.
        // Example: 30 "é" letters encode to 180 characters and are refused.
        if (strPhone.length() < 4) {
            toastMsg = Toast.makeText(getBaseContext(), "Phone number must not be empty.", Toast.LENGTH_SHORT);
            toastMsg.setGravity(Gravity.TOP, 0, 0);
            toastMsg.show();
        } else if (strMsg.length() < 1) {
            toastMsg = Toast.makeText(getBaseContext(), "Message body must not be empty.", Toast.LENGTH_SHORT);
            toastMsg.setGravity(Gravity.TOP, 0, 0);
            toastMsg.show();
        } else if (strMsg.length() > 160) {
            toastMsg = Toast
                    .makeText(getBaseContext(), "Message must be limited to 160 characters.", Toast.LENGTH_SHORT);
            toastMsg.setGravity(Gravity.TOP, 0, 0);
            toastMsg.show();
        } else {
            smsRateRequest(strPhone);
        }
    }


    /**
     * Starts the rate lookup at the first SMS rate URL with REQUEST_ID 9; the number sent is the
     * static strSmsPhoneNumber, which createFormattedURL reads.
     */
    private void smsRateRequest(String strPhone) {
        if (Constants.CALL_TRACE_ENABLED)
            Log.d("DEVTEST-CALL", "Main::smsRateRequest() on Thread "
                    + android.os.Process.myTid());

        smsRateReqNo = 0;
        pd = new ProgressDialog(this);
        pd.setMessage("Getting SMS Rate...");
        // Cancelling only closes the dialog; the request keeps running and its reply is still
        // handled.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pd.dismiss();
            }
        });
        pd.show();
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpRequest.REQUEST_ID = 9;
                    String url = APIBean.getInstance().getSmsRateUrls().get(smsRateReqNo);
                    url = createFormattedURL(url, "sms_rate");

                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                    if (settings.getString("Debug", "").equals("1")) {
                        Utils.writeLog("----------------------Sms Rate Request------------ ");
                        Utils.writeLog("Sms Rate Url :  " + url);
                    }

                    Log.i("Formated url", "" + url);
                    Log.i("DEVTEST", "" + url);

                    req.request(url);
                } catch (Exception ex) {
                    // Any exception while building or sending ends the process.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        }.start();
    }

    /**
     * Sends the SMS once the user accepted the cost, starting at the first send URL with
     * REQUEST_ID 10; destination and message come from the statics createFormattedURL reads.
     */
    private void smsSendRequest(String strPhoneNumber) {
        if (Constants.CALL_TRACE_ENABLED)
            Log.d("DEVTEST-CALL", "Main::smsSendRequest() on Thread "
                    + android.os.Process.myTid());

        smsSendReqNo = 0;
        pd = new ProgressDialog(this);
        pd.setMessage("Sending SMS...");
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pd.cancel();
            }
        });
        pd.show();
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpRequest.REQUEST_ID = 10;
                    String url = APIBean.getInstance().getSmsSendUrls().get(smsSendReqNo);
                    url = createFormattedURL(url, "sms_send");

                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                    if (settings.getString("Debug", "").equals("1")) {
                        Utils.writeLog("----------------------Sms Send Request------------ ");
                        Utils.writeLog("Sms Send Url :  " + url);
                    }

                    Log.i("Formated url", "" + url);
                    Log.i("DEVTEST", "" + url);

                    req.request(url);
                } catch (Exception ex) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        }.start();
    }

    /**
     * Handles the rate lookup result. "error…" retries the next URL or shows a final alert once
     * the list is used up, as does a response that fails to parse. Any other response is parsed
     * and followed by a cost confirmation dialog.
     */
    private void handleSmsRateResponse(String strResp) {
        if (Constants.CALL_TRACE_ENABLED)
            Log.d("DEVTEST-CALL", "Main::handleSmsRateResponse() on Thread "
                    + android.os.Process.myTid());

        // The dialog is cancelled for every reply, so a retry below runs without one.
        pd.cancel();

        if (strResp.startsWith("error")) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            if (settings.getString("Debug", "").equals("1")) {
                Utils.writeLog("Sms Rate request result." + strResp);
            }

            // Example: with two rate URLs a failure at index 0 retries at 1; a failure there shows
            // the alert.
            if (smsRateReqNo < APIBean.getInstance().getSmsRateUrls().size() - 1) {
                smsRateReqNo++;

                final String urlString = createFormattedURL(APIBean.getInstance().getSmsRateUrls().get(smsRateReqNo), "sms_rate");

                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        HttpRequest.REQUEST_ID = 9;

                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                        if (settings.getString("Debug", "").equals("1")) {
                            Utils.writeLog("----------------------Sms Rate Request------------ ");
                            Utils.writeLog("Sms Rate url ::--- " + urlString);
                        }

                        req.request(urlString);
                    }
                };
                thread.start();
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (pd != null) {
                            pd.dismiss();
                        }

                        new AlertDialog.Builder(BrandMain.this)
                                .setMessage("Error (4444) : Sms Rate unsuccessful")
                                .setTitle("Info")
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setPositiveButton("OK", null).create().show();
                    }
                });
            }
        } else {
            try {
                // A reply that fails to parse is handled as an error reply, so no cost dialog
                // opens with a rate left from before.
                Xml.parse(strResp, new SmsRateHandler(getApplicationContext()));
            } catch (org.xml.sax.SAXException e) {
                e.printStackTrace();
                handleSmsRateResponse("error " + e.getMessage());
                return;
            }

            runOnUiThread(new Runnable() {
                public void run() {
                    if (pd != null) {
                        pd.dismiss();
                    }

                    if (BrandMain.strSmsRate == null || BrandMain.strSmsRate.equals("")) {
                        // Example: an empty rate becomes "0.00", which the "#.##" pattern prints
                        // as "0"; "1.456" prints as "1.46".
                        BrandMain.strSmsRate = "0.00";
                    }

                    new AlertDialog.Builder(BrandMain.this)
                            .setMessage("This message will cost $"
                                    + new DecimalFormat("#.##").format(Float.valueOf(BrandMain.strSmsRate))
                                    + " to send. Would you like to continue?")
                            .setTitle("Info")
                            .setIcon(android.R.drawable.ic_dialog_info)

                            .setPositiveButton("Send",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Send goes on to the send request with the number
                                            // kept from the rate step.
                                            smsSendRequest(BrandMain.strSmsPhoneNumber);
                                        }
                                    })

                            .setNegativeButton("Cancel", null).create().show();
                }
            });

        }
    }

    /**
     * An "error" reply moves to the next send URL until the list ends, then shows a failure alert.
     * Otherwise the reply is parsed, the user is told the message went, the SMS dialog closes and
     * a balance request is sent on this thread from wherever balanceReqNo stands.
     */
    private void handleSmsSendResponse(String strResp) {
        if (Constants.CALL_TRACE_ENABLED)
            Log.d("DEVTEST-CALL", "Main::handleSmsSendResponse() on Thread "
                    + android.os.Process.myTid());

        if (strResp.startsWith("error")) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            if (settings.getString("Debug", "").equals("1")) {
                Utils.writeLog("Sms Send request result." + strResp);
            }

            // Example: three send URLs give up to two retries after the first attempt.
            if (smsSendReqNo < APIBean.getInstance().getSmsSendUrls().size() - 1) {
                smsSendReqNo++;

                final String urlString = createFormattedURL(APIBean.getInstance().getSmsSendUrls().get(smsSendReqNo), "sms_send");

                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        HttpRequest.REQUEST_ID = 10;

                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                        if (settings.getString("Debug", "").equals("1")) {
                            Utils.writeLog("----------------------Sms Send Request------------ ");
                            Utils.writeLog("Sms Send url ::--- " + urlString);
                        }

                        req.request(urlString);
                    }
                };
                thread.start();
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (pd != null) {
                            pd.dismiss();
                        }

                        new AlertDialog.Builder(BrandMain.this)
                                .setMessage("Error (4444) : Sms Send unsuccessful")
                                .setTitle("Info")
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setPositiveButton("OK", null).create().show();
                    }
                });
            }
        } else {
            try {
                Xml.parse(strResp, new SmsSendHandler(getApplicationContext()));
            } catch (org.xml.sax.SAXException e) {
                e.printStackTrace();
            }

            runOnUiThread(new Runnable() {
                public void run() {
                    Toast toastMsg = Toast.makeText(getBaseContext(), "Your message has been sent.",
                            Toast.LENGTH_LONG);
                    toastMsg.setGravity(Gravity.TOP, 0, 0);
                    toastMsg.show();

                    if (pd != null) {
                        pd.dismiss();
                    }
                }
            });

            if (dialog_sms != null) {
                dialog_sms.dismiss();
            }

            // The balance line updates once the balance reply is handled.
            doBalanceRequest();
        }
    }

    // Get Caller Id
    public void callerIdGet() {
        if (Constants.CALL_TRACE_ENABLED)
            Log.d("DEVTEST-CALL", "Main::callerIdGet() on Thread "
                    + android.os.Process.myTid());

        // Fetches caller ID state with REQUEST_ID 11 from the get URL at cidGetReqNo, behind a
        // progress dialog that replaces any open one; handleCidGetResponse updates the screen.
        if (pd != null) {
            pd.dismiss();
        }

        pd = new ProgressDialog(this);
        pd.setMessage("Getting Caller ID Info...");
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pd.cancel();
            }
        });
        pd.show();
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpRequest.REQUEST_ID = 11;
                    String url = APIBean.getInstance().getCallerIdGetUrls().get(cidGetReqNo);
                    url = createFormattedURL(url, "cid_get");

                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    if (settings.getString("Debug", "").equals("1")) {
                        Utils.writeLog("----------------------Get Caller ID Request------------ ");
                        Utils.writeLog("Get Caller ID Url :  " + url);
                    }

                    Log.i("Formated url", "" + url);
                    req.request(url);
                } catch (Exception ex) {
                    // Any exception while building or sending ends the process.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        }.start();

    }

    // Register Caller ID
    public void callerIdRegister() {
        if (Constants.CALL_TRACE_ENABLED)
            Log.d("DEVTEST-CALL", "Main::callerIdRegister() on Thread "
                    + android.os.Process.myTid());

        // Registers strCidPhoneNumber with REQUEST_ID 12 at the register URL indexed by
        // cidRegisterReqNo; the URL also carries whatever strCidActivationCode holds.
        pd = new ProgressDialog(this);
        pd.setMessage("Registering Caller ID...");
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pd.cancel();
            }
        });
        pd.show();
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpRequest.REQUEST_ID = 12;
                    String url = APIBean.getInstance().getCallerIdRegisterUrls().get(cidRegisterReqNo);
                    url = createFormattedURL(url, "cid_register");

                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    if (settings.getString("Debug", "").equals("1")) {
                        Utils.writeLog("----------------------Register Caller ID Request------------ ");
                        Utils.writeLog("Register Caller ID Url :  " + url);
                    }

                    Log.i("Formated url", "" + url);
                    req.request(url);
                } catch (Exception ex) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        }.start();
    }
    // Activate Caller ID
    public void callerIdActivate() {
        if (Constants.CALL_TRACE_ENABLED)
            Log.d("DEVTEST-CALL", "Main::callerIdActivate() on Thread "
                    + android.os.Process.myTid());

        // Restarts at the first activate URL and sends strCidActivationCode with REQUEST_ID 13,
        // together with the phone number from the register step.
        cidActivateReqNo = 0;
        pd = new ProgressDialog(this);
        pd.setMessage("Activating Caller ID...");
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pd.cancel();
            }
        });
        pd.show();

        new Thread() {
            @Override
            public void run() {
                try {
                    HttpRequest.REQUEST_ID = 13;
                    String url = APIBean.getInstance().getCallerIdActivateUrls().get(cidActivateReqNo);
                    url = createFormattedURL(url, "cid_activate");

                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    if (settings.getString("Debug", "").equals("1")) {
                        Utils.writeLog("----------------------Activate Caller ID Request------------ ");
                        Utils.writeLog("Activate Caller ID Url :  " + url);
                    }

                    Log.i("Formated url", "" + url);
                    req.request(url);
                } catch (Exception ex) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        }.start();
    }

    /**
     * Restarts at the first deactivate URL and sends REQUEST_ID 14; a successful reply clears both
     * caller ID flags.
     */
    public void callerIdDeactivate() {
        if (Constants.CALL_TRACE_ENABLED)
            Log.d("DEVTEST-CALL", "Main::calerIdDeactivate() on Thread "
                    + android.os.Process.myTid());

        cidDeactivateReqNo = 0;
        pd = new ProgressDialog(this);
        pd.setMessage("Deactivating Caller ID Info...");
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pd.cancel();
            }
        });
        pd.show();

        new Thread() {
            @Override
            public void run() {
                try {
                    HttpRequest.REQUEST_ID = 14;
                    String url = APIBean.getInstance().getCallerIdDeactivateUrls().get(cidDeactivateReqNo);
                    url = createFormattedURL(url, "cid_deactivate");

                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    if (settings.getString("Debug", "").equals("1")) {
                        Utils.writeLog("----------------------Deactivate Caller ID Request------------ ");
                        Utils.writeLog("Deactivate Caller ID Url :  " + url);
                    }

                    Log.i("Formated url", "" + url);
                    req.request(url);
                } catch (Exception ex) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        }.start();
    }

    /**
     * An "error" reply moves to the next get URL until the list ends, then alerts; any other reply
     * is parsed by CIDGetHandler and the screen updated.
     */
    private void handleCidGetResponse(String strResp) {
        if (Constants.CALL_TRACE_ENABLED)
            Log.d("DEVTEST-CALL", "Main::onhandleCidGetResponse() on Thread "
                    + android.os.Process.myTid());

        if (strResp.startsWith("error")) {
            SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
            if (settings.getString("Debug", "").equals("1")) {
                Utils.writeLog("Get Caller ID request result." + strResp);
            }

            // Example: two get URLs allow one retry before the alert.
            if (cidGetReqNo < APIBean.getInstance().getCallerIdGetUrls().size() - 1) {
                cidGetReqNo++;

                final String urlString = createFormattedURL(APIBean.getInstance().getCallerIdGetUrls().get(cidGetReqNo), "cid_get");
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        HttpRequest.REQUEST_ID = 11;
                        SharedPreferences settings = PreferenceManager
                                .getDefaultSharedPreferences(getApplicationContext());
                        if (settings.getString("Debug", "").equals("1")) {
                            Utils.writeLog("----------------------Get Caller ID Request------------ ");
                            Utils.writeLog("Get Caller ID url ::--- " + urlString);
                        }

                        req.request(urlString);
                    }
                };
                thread.start();
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (pd != null)
                            pd.dismiss();

                        new AlertDialog.Builder(BrandMain.this)
                                .setMessage("Error (4444) : Get Caller ID was unsuccessful")
                                .setTitle("Info")
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setPositiveButton("OK", null).create().show();

                    }
                });
            }
        } else {
            try {
                Xml.parse(strResp, new CIDGetHandler(getApplicationContext()));
            } catch (org.xml.sax.SAXException e) {
                e.printStackTrace();
            }
            callerIdUpdateUI();
        }
    }

    /**
     * Same failover as the get handler over the deactivate URLs; success marks caller ID neither
     * requested nor activated and redraws the screen.
     */
    private void handleCidDeactivateResponse(String strResp) {
        if (Constants.CALL_TRACE_ENABLED)
            Log.d("DEVTEST-CALL", "Main::onhandleCidDeactivateResponse() on Thread "
                    + android.os.Process.myTid());

        if (strResp.startsWith("error")) {
            SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
            if (settings.getString("Debug", "").equals("1")) {
                Utils.writeLog("Deactivate Caller ID request result." + strResp);
            }

            if (cidDeactivateReqNo < APIBean.getInstance().getCallerIdDeactivateUrls().size() - 1) {
                cidDeactivateReqNo++;

                final String urlString = createFormattedURL(APIBean.getInstance().getCallerIdDeactivateUrls().get(cidDeactivateReqNo), "cid_deactivate");
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        HttpRequest.REQUEST_ID = 14;
                        SharedPreferences settings = PreferenceManager
                                .getDefaultSharedPreferences(getApplicationContext());
                        if (settings.getString("Debug", "").equals("1")) {
                            Utils.writeLog("----------------------Deactivate Caller ID Request------------ ");
                            Utils.writeLog("Deactivate Caller ID url ::--- " + urlString);
                        }

                        req.request(urlString);
                    }
                };
                thread.start();
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (pd != null)
                            pd.dismiss();

                        new AlertDialog.Builder(BrandMain.this)
                                .setMessage("Error (4444) : Deactivate Caller ID was unsuccessful")
                                .setTitle("Info")
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setPositiveButton("OK", null).create().show();

                    }
                });
            }
        } else {
            BrandMain.bCallerIdActivated = false;
            BrandMain.bCallerIdRequested = false;
            callerIdUpdateUI();
        }
    }

	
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
			// Example: two register URLs allow one retry before the failure alert.
			if (cidRegisterReqNo < APIBean.getInstance().getCallerIdRegisterUrls().size()-1) {
				cidRegisterReqNo++;
				final String url = createFormattedURL(APIBean.getInstance().getCallerIdRegisterUrls().get(cidRegisterReqNo), "cid_register");
				new Thread() {
					public void run() {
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
			strCallerId = strCidPhoneNumber;
			// Registered but not yet activated: the screen shows pending activation with the
			// number filled in.
			bCallerIdActivated = false;
			bCallerIdRequested = true;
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
			// Failover through the activate URLs, counted from the 0 that callerIdActivate set.
			if (cidActivateReqNo < APIBean.getInstance().getCallerIdActivateUrls().size()-1) {
				cidActivateReqNo++;
				final String url = createFormattedURL(APIBean.getInstance().getCallerIdActivateUrls().get(cidActivateReqNo), "cid_activate");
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
			// Both flags true with a caller id set switch the screen to show the number and the
			// disable button.
			bCallerIdRequested = true;
			callerIdUpdateUI();
		}
	}

	/**
	 * Sets the caller ID dialog to one of three states on the UI thread: not set, pending
	 * activation, or active. The controls are looked up in dialog_curr_view each time; if that
	 * throws, for example with no dialog built yet, it returns without closing the progress
	 * dialog.
	 */
	private void callerIdUpdateUI()
	{
		if (Constants.CALL_TRACE_ENABLED)
		{
			Log.d("ALANTEST-CALL", "Main::callerIdUpdateUI() on Thread " + android.os.Process.myTid());
		}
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

				// Unknown state, after logout or before any fetch, is treated as neither requested
				// nor activated.
				if (bCallerIdActivated == null) {
					bCallerIdActivated = false;
					bCallerIdRequested = false;
				}
				
				// Example: activated false and requested true shows "pending activation." and,
				// with a caller id stored, fills it in and focuses the code field; activated true
				// with strCallerId other than the "" literal shows the id and only the disable
				// button.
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
		try {
			// Parse errors are ignored, so the dialog below still opens with whatever values the
			// statics held.
			Xml.parse(result, new CallDetailHandler(getApplicationContext()));
		} catch (Exception e) {
		}
		
		// update balance
		runOnUiThread(new Runnable() {
			public void run() {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				txtBalance.setText(pref.getString("balance", ""));
			}
		});
		
		// show after-call info
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (pd != null) 
						pd.dismiss();
					if (callInfoDialog != null)
						callInfoDialog.dismiss();
					
					// A new dialog replaces the old one each time. Both layout buttons are
					// removed, so the dialog closes on a key press.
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
					
					// These statics are read when the dialog is built, so they show what the last
					// parse left.
					txtDestinationName.setText(DESTINATION_NAME);
					txtDestinationNumber.setText(DESTINATION_NUMBER);
					
					txtCost.setText(COST);
					duration.setText(DURATION);
					
					// Do design related changes
					RelativeLayout relParent = (RelativeLayout) callInfoDialog.findViewById(R.id.widget32);
					
					btnCallDetailCancel.setText("Close");
					relParent.removeView(btnCallDetailCancel);
					btnCallDetailCancel.setText("Close");
					
					// Connect controls to event handlers
					
					btnCallDetailClose.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							callInfoDialog.dismiss();
						}
					});
					relParent.removeView(btnCallDetailClose);
					
					callInfoDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							// Any key event, down or up, closes the dialog; returning false lets
							// the dialog handle the key too.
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
		// Parses a rate reply with DestinationParser and ignores any parse error.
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
	
	/**
	 * Asks for the last call's details after a delay, on a new thread with REQUEST_ID 15. Example:
	 * last_call_delay "3" waits 3000 ms; a missing or non-numeric value keeps 5 seconds.
	 */
	public void requestCallInfo() {
		new Thread() {
			public void run() {
				// Wait the configured delay (seconds, default 5) before asking for the last call
				int delay = 5;
				try {
					delay = Integer.parseInt(APIBean.getInstance().last_call_delay);
				} catch (Exception e) {
				}
				try {
					sleep(delay * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// Set after the wait, just before sending, so the id matches this request when it
				// goes out.
				HttpRequest.REQUEST_ID = 15;
				// Only the first last-call URL is used; this request has no failover.
				String url = createFormattedURL(APIBean.getInstance().getLastCallUrls().get(0), "call_detail");
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				if (pref.getString("Debug", "").equals("1"))
				{
				    Utils.writeLog("-----------------------------Call Detail request-----------------------------");
					Utils.writeLog("Call Detail url  : " + url);
				}
				req.request(url);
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
		// An "error" reply tries the next API URL while one remains, else shows a failure alert.
		// Example: with two API URLs a failure at index 0 retries at 1, and a failure at 1 raises
		// the index to 2, which ends the retries.
		if (result.startsWith("error")) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			if (pref.getString("Debug", "").equals("1"))
				Utils.writeLog("packet get request result." + result);
			if (APIBean.getInstance().getApiUrls() != null) {
				HttpRequest.REQUEST_ID = 17;
				// The index moves before the bounds test, so it reaches the list size on the last
				// failure and stays there; the My Plan button sets it back to 0.
				packageGetActiveReqNo++;
				if (packageGetActiveReqNo < APIBean.getInstance().getApiUrls().size()) {
					requestAccountPackageInfo();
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
					// The error alone is shown, not an empty My Plan dialog over it.
					return;
				}
			}
		}				
		
		// Error replies have returned above, unless there is no API URL list.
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
					// The handler's package list fills the dialog lines below.
					ArrayList<String> packages = packageGetActiveHandler.getPackages();
					
					if (pd != null) pd.dismiss();
					if (accountPackageDlg != null)
						accountPackageDlg.dismiss();
					
					accountPackageDlg = new Dialog(BrandMain.this);
					accountPackageDlg.setTitle("My Plan");
					accountPackageDlg.setContentView(R.layout.my_plan);
					
					// Setup the controls
					ArrayList<TextView> packageView = new ArrayList<TextView>();
					// Two text lines take the first two packages; a blank package hides its line,
					// and lines beyond the package count keep their layout text.
					packageView.add((TextView) accountPackageDlg.findViewById(R.id.txtPlan1));
					packageView.add((TextView) accountPackageDlg.findViewById(R.id.txtPlan2));
					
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
	
	/**
	 * Sends the plan request with REQUEST_ID 17 on a new thread, to the API base URL at
	 * packageGetActiveReqNo plus a fixed path; the My Plan button resets the index to 0 before a
	 * fresh request.
	 */
	public void requestAccountPackageInfo() {
		Thread thread = new Thread() {
			public void run() {
				HttpRequest.REQUEST_ID = 17;
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				final String url = createFormattedURL(APIBean.getInstance().getApiUrls().get(packageGetActiveReqNo) + "/ascent/package_get_active", "package_get_active");
				if (pref.getString("Debug", "").equals("1"))
				{
					Utils.writeLog("-----------------------------Package Get Active request-----------------------------");
					Utils.writeLog("Package Get Active : " + url);
				}
				req.request(url);
			}
		};
		thread.start();
	}
}
