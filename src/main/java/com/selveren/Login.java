/*
 * Runs the login screen for a single SIP account, plus an optional signup dialog. A login tap
 * saves the credentials to the default shared preferences and creates or updates one account row
 * in the SIP profile content provider. It then starts and binds the SIP service, writes stack and
 * codec settings, and waits for a registration broadcast or account-status change before opening
 * BrandMain. Server calls go through one shared HttpRequest whose replies come back in
 * notifyResponse. They are routed by the static HttpRequest.REQUEST_ID: 2 for a session, 7 for a
 * log upload and 8 for a new account. Digest-style challenges refresh the nonce in preferences and
 * replay the pending request, so callers must set REQUEST_ID before each request.
 */
package com.selveren;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.csipsimple.api.ISipService;
import com.csipsimple.api.SipCallSession;
import com.csipsimple.api.SipConfigManager;
import com.csipsimple.api.SipProfile;
import com.csipsimple.api.SipProfileState;
import com.csipsimple.service.SipService;
import com.csipsimple.utils.AccountListUtils;
import com.dralario.http.HttpListener;
import com.dralario.http.HttpRequest;
import com.dralario.parser.AuthHandler;
import com.dralario.parser.SessionHandler;
import com.dralario.util.APIBean;
import com.dralario.util.Constants;
import com.dralario.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xml.sax.SAXException;
import org.zoolu.tools.MD5;

/**
 *
 * Class for login option screen & launch sip config wizard,  brandmain
 */
public class Login extends Activity implements HttpListener {

    /**
     * Value stored in HttpRequest.REQUEST_ID just before a signup request is sent. notifyResponse
     * matches it both to route a successful reply and to replay the request after an
     * authentication challenge.
     */
    public static final int NEW_ACCOUNT_REQUEST_ID = 8;

    /**
     * Preference keys for the trimmed username and password and the save-login checkbox. When the
     * checkbox value is true at onCreate, the login button is clicked automatically.
     */
    public static final String PREF_SAVELOGIN = "savelogin";
    public static final String PREF_USERNAME = "username";
    public static final String PREF_PASSWORD = "password";
    /**
     * Set in notifyResponse when an authentication challenge arrives, and reset to false at the
     * end of every notifyResponse call.
     */
    private boolean IS_RE_REQUEST;
    /**
     * Copy of HttpRequest.REQUEST_ID taken when the challenge arrives. It is needed because
     * doSessionRequest overwrites the static id before the replay switch runs.
     */
    private int RE_REQUEST_ID;
    /**
     * Guards hasRegistered so BrandMain is started and the receiver unregistered only once, even
     * if several registration events report "Registered".
     */
    private boolean DIALER_LAUNCHED = false;

    Spinner spnNewLanguage;
    Spinner spnNewCountry;
    Button btnSignupSend;
    Button btnSignupCancel;
    Button btnWhyMobile;
    EditText txtNewUsername;
    EditText txtNewPassword;
    EditText txtNewConfirmPassword;
    EditText txtNewEmail;
    EditText txtNewMobilePhone;
    CheckBox chkTermsOfService;
    Boolean bTermsOfService;
    Dialog signup_dialog;
    String strNewUsername;
    String strNewPassword;
    String strNewEmailAddress;
    String strNewMobilePhone;
    /**
     * Index into getRegisterUserUrls for the signup request currently in flight. It is reset to 0
     * for each new signup and advanced on each error reply to fail over to the next URL.
     */
    public int newAcctReqNo;
    public int logReqNo;
    // The spinner choices, URL-encoded
    String strLanguage;
    /**
     * URL encoding turns spaces into "+", which is why newaccountrequest compares these values
     * against "select+country" and "select+language".
     */
    String strCountry;

    /**
     * Set to this activity in onCreate; the login worker thread uses it to unbind the service on
     * first launch.
     */
    private Context _context = null;

    /**
     * Index into APIBean's SIP server list; createSipProfile uses that entry as the account's SIP
     * domain.
     */
    public static int domainServerNo = 0;
    public static int encryptionServerNo = 0;
    /**
     * Intent extra keys passed to BrandMain by hasRegistered: a balance flag set to 1, and the
     * provider row id of the registered account.
     */
    public static String BALANCE_API_CALL_NEEDED = "balance_call_needed";
    public static String REGISTERED_ACCOUNT_ID = "registered_account_id";
    public static boolean isHandShaking = false;

    /**
     * Provider row id of the one account this screen manages, with -1 meaning no row is known yet.
     * createSipProfile sets it, and the registration receiver ignores broadcasts while it is still
     * -1.
     */
    long standardProfileId = -1;

    private boolean callStateChanged = false;
    /**
     * Written by the service connection callbacks and polled once a second by the login thread
     * while it waits for the bind.
     */
    private boolean serviceConnected = false;

    /**
     * Intent used to start and bind the SIP service. It stays null until startSipService runs, so
     * the lifecycle methods skip unbinding and rebinding when no service was started here.
     */
    private Intent m_SipService = null;

    TextView txtLabel;
    CheckBox chkSaveLogin;
    Button btnLaunchSignup;
    Button btnOk;
    Button btnRegister;
    Button btnForgotPwd;
    EditText edtUser;
    EditText edtPwd;
    ProgressDialog pd;
    SipProfileState profileState;
    /**
     * Shared HTTP client whose replies are delivered to notifyResponse. It is replaced by a new
     * instance in postLogs and before each signup request.
     */
    HttpRequest req;

    //List of Call in the sip service
    private SipCallSession[] callsInfo;


    //The SipService

    private static ISipService service;
    /**
     * Receives the SIP service binder. The interface is kept in a static field so other classes
     * can reach it through getService.
     */
    private ServiceConnection connection = new ServiceConnection() {
      //Automatically called to attach to our service
      public void onServiceConnected(ComponentName arg0, IBinder arg1) {
        // When we have a link to the Sip service
        service = ISipService.Stub.asInterface(arg1);
        // Setting the flag lets the login thread's wait loop exit early instead of waiting the
        // full 60 seconds.
        serviceConnected = true;
        Log.d("Login", "Connected to SipService ");
      }

      public void onServiceDisconnected(ComponentName arg0) {
      // Service is not available so remove callsInfo
        serviceConnected = false;
        callsInfo = null;
      }
    };

    /**
     * Returns the binder from the most recent connection; it is null until the first
     * onServiceConnected call.
     */
    public static ISipService getService() {
        return service;
    }

    //android Handler
    private final Handler mHandler = new Handler();

    //SipProfile db observer
    private AccountStatusContentObserver statusObserver = null;

    /**
     * Content observer that reads the display status of standardProfileId on each change. It calls
     * hasRegistered once that label reads "Registered".
     */
    class AccountStatusContentObserver extends ContentObserver {
        public AccountStatusContentObserver(Handler h) {
              super(h);
      }


        @Override
        public void onChange(boolean selfChange) {
            Log.d("Login", "Accounts status.onChange( " + selfChange + ")");
            // The label is compared with the literal text "Registered", so it depends on the
            // wording AccountListUtils produces.
            AccountListUtils.AccountStatusDisplay statusDisplay = AccountListUtils.getAccountDisplay(Login.this, standardProfileId);
            Log.d("Account Status", statusDisplay.statusLabel);
                     if(statusDisplay.statusLabel.equals("Registered")) {
                       hasRegistered();

                     }
      }




    };




      /**
       * Listens for SIP registration state changes of the standard profile
       */
      private BroadcastReceiver regStateReceiver = new BroadcastReceiver() {
          // Registered in startSipService for the registration-changed action and unregistered in
          // hasRegistered. A "Registered" label hands off to BrandMain, and a 401 code shows an
          // invalid-credentials message. Any other status leaves the progress dialog up.
          @Override
          public void onReceive(Context context, Intent intent) {
                // Broadcasts that arrive before createSipProfile has produced an id are ignored.
                if(-1 != standardProfileId) {
                    SipProfileState profileState = getAccountInfo(standardProfileId);
                    if(profileState != null) {
                        AccountListUtils.AccountStatusDisplay statusDisplay = AccountListUtils.getAccountDisplay(Login.this, standardProfileId);
                        Log.d("onReceive", "SIP Registration status changed");
                        Log.d("Account Status", statusDisplay.statusLabel);

                        if(statusDisplay.statusLabel.equals("Registered")) {
                            hasRegistered();
                        } else {
                            // SIP status 401 means the server rejected the credentials, so the
                            // message below is shown on the UI thread.
                            if(profileState.getStatusCode() == 401) {
                                runOnUiThread(new Runnable(){
                                    public void run() {
                                        if(null != pd) {
                                            // The cancel listener is cleared first because the one
                                            // set at login calls finish(). Without this step the
                                            // rejected user would be sent out of the screen
                                            // instead of being able to retry.
                                            pd.setOnCancelListener(null);
                                            pd.cancel();
                                        }
                                        // A "Debug" preference equal to "1" turns on file logging
                                        // through Utils.writeLog, and the same check guards every
                                        // writeLog call here.
                                        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
                                            Utils.writeLog("Registration failed." + " Invalid username or password. Registration status: " + statusDisplay.statusLabel);
                                        }
                                        txtLabel.setTextColor(Color.RED);
                                        txtLabel.setTextSize(14);
                                        txtLabel.setText("Login Failed: Invalid username or password (4003)");
                                    }
                                });
                            }
                        }

                      }


        }
        }
        };


    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Constants.CALL_TRACE_ENABLED) {
            Log.d("DEVTEST-CALL", "Login::onCreate()");
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        _context = this;

        // Copies the encryption key into preferences before any login or service start can need
        // it.
        setEncryptionKey();

        txtLabel = (TextView) findViewById(R.id.txtLabel);
        btnOk = (Button) findViewById(R.id.btnOk);
        btnRegister = (Button) findViewById(R.id.btnRegister);
        btnForgotPwd = (Button) findViewById(R.id.btnForgotPwd);
        edtUser = (EditText)findViewById(R.id.edtUser);
        edtPwd = (EditText)findViewById(R.id.edtPwd);
        chkSaveLogin = (CheckBox) findViewById(R.id.saveLogin);

        // The login fields are prefilled from the saved preferences, with empty strings and false
        // when nothing has been saved.
        edtUser.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(PREF_USERNAME, ""));
        edtPwd.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(PREF_PASSWORD, ""));
        chkSaveLogin.setChecked(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(PREF_SAVELOGIN, false));


        // Validates the fields and checks the network on the UI thread. All waiting and service
        // work then happens on a worker thread, because it can sleep for up to two minutes in
        // total.
        btnOk.setOnClickListener(new View.OnClickListener()  {
            public void onClick(View arg0) {
                // Input made only of whitespace trims to an empty string and is rejected the same
                // way as an empty field.
                if(edtUser.getText().toString().trim().equals("")) {
                    Toast.makeText(Login.this,  "Please enter user name.", Toast.LENGTH_SHORT).show();
                    return;

                } else if(edtPwd.getText().toString().trim().equals("")) {
                    Toast.makeText(Login.this,  "Please enter password.", Toast.LENGTH_SHORT).show();
                    return;

                } else if (haveNetworkConnection()) {

                    // Backing out of this dialog calls finish(), which abandons the login attempt.
                    pd = new ProgressDialog(Login.this);
                    pd.setMessage("Registering....");
                    pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });
                    pd.show();

                    // Does the steps in order: save preferences, create or update the account row,
                    // start and bind the service, wait for the bind, and write the SIP settings.
                    // On first launch it then stops the service and starts it again.
                    Thread thread = new Thread() {
                        public void run() {

                            if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
                                Utils.writeLog("Setting up username and password");
                            }

                            // Get the first time flag
                            boolean firstTime = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("FirstTime", true);

                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Login.this);
                            SharedPreferences.Editor editor = preferences.edit();
                            // Only the saved preference values are trimmed here; createSipProfile
                            // reads the edit fields again on its own.
                            editor.putString(PREF_USERNAME, edtUser.getText().toString().trim());
                            editor.putString(PREF_PASSWORD, edtPwd.getText().toString().trim());
                            editor.putBoolean(PREF_SAVELOGIN, chkSaveLogin.isChecked());

                            // Set the firstTime flag
                            editor.putBoolean("FirstTime", false);
                            // commit() writes synchronously, which is acceptable here because this
                            // runs on the worker thread.
                            editor.commit();


                                Log.d("Login", "creating Sip Profile");
                                // The account row is created first so that standardProfileId is
                                // set before the registration receiver starts handling broadcasts.
                                createSipProfile();
                                Log.d("Login", "Starting Sip Service");
                                startSipService();

                                //Wait for onServiceConnected callback

                                int SIPStackStartupTimeout = 60;
                                // Waits in one-second steps for up to 60 checks. For example, if
                                // the bind completes after about 3 seconds, the third check sees
                                // the flag and breaks out.
                                while (SIPStackStartupTimeout > 0) {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    if (serviceConnected == true)
                                        break;
                                    else
                                        SIPStackStartupTimeout--;
                                }
                                // A timeout is only logged; configureSip still runs afterwards.
                                if (serviceConnected == false) {

                                    Log.d("Login", "Sip service not connected");

                                }

                                Log.d("Login", "Configuring Sip Service");
                                // Writes the SIP stack preferences after the service has been
                                // started. On first launch, the restart below follows these
                                // writes.
                                configureSip();

                            // If this is the first time the app has launched, shut
                            // down the service and launch it again.
                            if (firstTime == true) {
                                Log.d("Login", "shutting down Sip service");
                                // Unbinds before stopping the service, because a bound service
                                // with BIND_AUTO_CREATE is not destroyed by stopService alone.
                                _context.unbindService(connection);
                                stopService(new Intent("com.csipsimple.service.SipService"));

                                int SIPStackShutdownTimeout = 60;
                                // Scans the running services once a second, for up to 60 checks,
                                // until no entry's class name matches SipService. Only then does
                                // it start the service again.
                                while (SIPStackShutdownTimeout > 0) {

                                    boolean bFound = false;
                                    ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
                                    for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
                                        if (SipService.class.getName().equals(serviceInfo.service.getClassName())) {
                                            bFound = true;
                                            break;
                                        }
                                    }
                                    if (bFound == false)
                                    {
                                        Log.d("Login", "Sip service down");
                                        break;
                                    }
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    SIPStackShutdownTimeout--;
                                }

                                Log.d("Login", "restarting Sip service");
                                startSipService();
                            }

                        }
                    };
                    thread.start();

                }
            else {
                    // This click handler already runs on the UI thread, so runOnUiThread executes
                    // the dialog code immediately. Choosing Cancel or dismissing the dialog closes
                    // the activity, while Settings opens the wireless settings screen.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            new AlertDialog.Builder(Login.this).setMessage(R.string.notfast).setTitle(R.string.app_name).setIcon(R.drawable.ic_launcher).setCancelable(true).setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 0);
                                }
                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which){
                                finish();
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                finish();
                                }
                            }).show();
                        }
                        });
                    }
            }       //end onclick
        });

        // When save-login was stored, the full login flow starts right away from onCreate without
        // any user input.
        if (chkSaveLogin.isChecked() == true) {
            btnOk.performClick();
        }

        btnLaunchSignup = (Button) findViewById(R.id.btnLaunchSignup);

        // When signup is disabled, the launch button is hidden and no signup dialog can be built.
        if (Constants.ENABLE_SIGNUP == true) {

            btnLaunchSignup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    // The signup form is a full-screen themed Dialog rather than a separate
                    // activity, so its views are looked up through signup_dialog.
                    signup_dialog = new Dialog(Login.this, android.R.style.Theme);
                    signup_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    signup_dialog.setContentView(R.layout.signup);



                    btnSignupCancel = (Button) signup_dialog.findViewById(R.id.btnSignupCancel);
                    btnSignupSend = (Button) signup_dialog.findViewById(R.id.btnSignupSend);
                    btnWhyMobile = (Button) signup_dialog.findViewById(R.id.btnWhyMobile);
                    spnNewLanguage = (Spinner) signup_dialog.findViewById(R.id.spnNewLanguage);
                    spnNewCountry = (Spinner) signup_dialog.findViewById(R.id.spnNewCountry);


                    if (null == txtNewMobilePhone)
                    {
                        txtNewMobilePhone = (EditText) signup_dialog.findViewById(R.id.txtNewMobilePhone);
                    }

                    // Prefills the mobile field with the device's line number when one is
                    // reported. A null result clears strNewMobilePhone, and any exception from the
                    // telephony lookup is swallowed so the dialog still opens.
                    try {
                        strNewMobilePhone = getMyPhoneNumber();
                        if (null != strNewMobilePhone && strNewMobilePhone != "") {
                            txtNewMobilePhone.setText(strNewMobilePhone);
                        } else {
                            strNewMobilePhone = null;
                        }
                    } catch (Exception e) {

                    }

                    //Create a CheckBox for the terms of service.

                    CheckBox chkTermsOfService = (CheckBox) signup_dialog.findViewById(R.id.chkTermsOfService);
                    // Mirrors the checkbox into bTermsOfService. The field stays null until the
                    // first toggle, and newaccountrequest treats null as not agreed.
                    chkTermsOfService.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                               bTermsOfService = true;
                            } else {
                               bTermsOfService = false;
                            }
                        }
                    });

                    //Create a Label for Terms of service.

                    TextView lblTermsOfService = (TextView) signup_dialog.findViewById(R.id.lblTermsOfService);
                    // Tapping the terms label asks for confirmation before opening the terms page
                    // in a browser; "No" simply closes the prompt.
                    lblTermsOfService.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0)
                        {
                            new AlertDialog.Builder(Login.this)
                            .setMessage("Would you like to open the Terms of Service in a web browser now?")

                              .setPositiveButton("Yes",
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog,
                                          int id) {
                                              Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                                  Uri.parse("https://acmevoice.example/support/terms-of-use/"));
                                              startActivity(browserIntent);
                                      }
                                  }
                              )
                              .setNegativeButton("No",
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog,
                                          int id) {
                                              dialog.cancel();
                                      }
                                  }
                              )
                             .setTitle(R.string.app_name)
                             .setIcon(R.drawable.ic_launcher)
                             .setCancelable(false)
                             .show();
                        }
                    });


                    // Stores the selected country text URL-encoded, so a choice such as "New
                    // Zealand" becomes "New+Zealand", ready to append to the signup URL.
                    spnNewCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View view,
                            int pos, long id) {
                                strCountry = parent.getItemAtPosition(pos).toString();
                                try {
                                    // UTF-8 is always supported by the Java platform, so the catch
                                    // only logs and leaves the unencoded text in place.
                                    strCountry = URLEncoder.encode(strCountry, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                            // Do nothing.
                        }
                    });

                    spnNewLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View view,
                        int pos, long id) {
                            strLanguage = parent.getItemAtPosition(pos).toString();
                            try {
                                strLanguage = URLEncoder.encode(strLanguage, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                            // Do nothing.
                        }
                    });

                    // The send button only calls newaccountrequest, which does all validation and
                    // the request itself.
                    btnSignupSend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                                newaccountrequest();
                        }
                    });

                    btnSignupCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            signup_dialog.dismiss();
                        }
                    });
                    btnWhyMobile.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            new AlertDialog.Builder(Login.this)
                            .setMessage("The mobile number you provide can be used as your caller ID. If this number has been prepopulated from your phones memory, please verify that it is the correct number.")
                            .setTitle(R.string.app_name)
                            .setIcon(R.drawable.ic_launcher)
                            .setCancelable(true)
                            .show();

                        }
                    });

                    signup_dialog.show();

                }
            });
        } else { //end if (Constants.ENABLE_SIGNUP)
            // Removes the button from the layout entirely rather than just disabling it.
            btnLaunchSignup.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the encryption key from the APIBean singleton and stores it under "ENCRYPT_KEY" in the
     * default preferences with a synchronous commit.
     */
    public void setEncryptionKey()
    {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putString("ENCRYPT_KEY", APIBean.getInstance().getENCRYPTION_KEY());
            editor.commit();
            Log.d("Login", "EncryptionKey stored");
    }

    /**
     * Keeps exactly one account row in the SIP profile provider. If no account exists, a row is
     * inserted and its id kept; otherwise the first row's id is reused. A full profile is then
     * written over that row, so repeated logins update it rather than adding duplicates.
     */
    public void createSipProfile()
    {

        // Get the username and password.

        Log.d("Login", "Creating SipProfile");

        String username = edtUser.getText().toString().trim();
        // The password is used as typed, without trimming, while the username is trimmed.
        String pwd = edtPwd.getText().toString();

        // Get the domain.

        String sipDomain = APIBean.getInstance().getSipServer().get(domainServerNo);

        // Determine if TLS encryption should be used.

        boolean useEncryption = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("USE_ENCRYPTION", true);

        // Get the transport server.
        ArrayList<String> list = APIBean.getInstance().getEncryptionServer();

        // Reads only the id column of all accounts, so the count tells whether any account row
        // exists yet.
        Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI, new String[]{"id"}, "", null, null);
        if (c.getCount() == 0) {

            // Account does not exist yet, create it first.

            SipProfile builtProfile = new SipProfile();
            builtProfile.display_name = "Acmevoice Account";
            builtProfile.id = standardProfileId;
            // For username "user" and domain "D", this builds acc_id "<sip:user@D>" and reg_uri
            // "sip:D".
            builtProfile.acc_id = "<sip:" + username + "@" + sipDomain + ">";
            builtProfile.reg_uri = "sip:" + sipDomain;
            if(useEncryption == true)
            {
                // A proxy is set only when encryption is enabled and the server list is present.
                // It uses the first encryption server with TLS transport.
                if(list != null)
                {
                    builtProfile.reg_use_proxy = 3; //SipProfile.PROXY_ALWAYS;
                    builtProfile.proxies = new String[] { "sip:" + list.get(0) + ";transport=tls;hide" };
                }
            }
            builtProfile.data = pwd;
            builtProfile.datatype = 0;
            builtProfile.reg_timeout = 180;
            builtProfile.active = true;
            builtProfile.contact_rewrite_method = 2;
            builtProfile.priority = 1;
            builtProfile.realm = "*";
            builtProfile.transport = 3;
            builtProfile.rtp_port = 0;
            builtProfile.username = username;

            ContentValues args = builtProfile.getDbContentValues();

            Uri uri = getContentResolver().insert(SipProfile.ACCOUNT_URI, args);
            if (uri != null) {
                standardProfileId = ContentUris.parseId(uri);
            }

        }
        else
        {
            // When several accounts exist, only the first row's id is taken and the others are
            // left untouched.
            c.moveToFirst();
            standardProfileId = c.getLong(c.getColumnIndex("id"));
        }
        c.close();

        // Builds the complete profile again, now including the publish and MWI settings, so an
        // existing row gets the current credentials and domain on every login.
        SipProfile builtProfile = new SipProfile();
        builtProfile.display_name = "Acmevoice Account";
        builtProfile.id = standardProfileId;
        builtProfile.acc_id = "<sip:" + username + "@" + sipDomain + ">";
        builtProfile.reg_uri = "sip:" + sipDomain;
        if(useEncryption == true)
        {
            if(list != null)
            {
                builtProfile.reg_use_proxy = 3; //SipProfile.PROXY_ALWAYS;
                builtProfile.proxies = new String[] { "sip:" + list.get(0) + ";transport=tls;hide" };
            }
        }
        builtProfile.data = pwd;
        builtProfile.datatype = 0;
        builtProfile.reg_timeout = 180;
        builtProfile.active = true;
        builtProfile.contact_rewrite_method = 2;
        builtProfile.priority = 1;
        builtProfile.realm = "*";
        builtProfile.transport = 3;
        builtProfile.rtp_port = 0;
        builtProfile.username = username;
        builtProfile.publish_enabled = 0;
        builtProfile.mwi_enabled = false;

        ContentValues args = builtProfile.getDbContentValues();

        // The id can still be -1 here only if the earlier insert returned no URI; in that case a
        // fresh insert is tried.
        if(standardProfileId != -1)
        {
            getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, standardProfileId), args, null, null);
            Log.d("Login", "Updated SipProfile with ID=" + standardProfileId);
        }
        else
        {

            Uri uri = getContentResolver().insert(SipProfile.ACCOUNT_URI, args);
            if (uri != null) {
                standardProfileId = ContentUris.parseId(uri);
                Log.d("Login", "Created SipProfile with ID=" + standardProfileId);
            }
        }
    }

    /**
     * Returns the package versionName, or null if the package lookup fails.
     */
    public String getAppVersion()
    {
        String version = null;
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            version = info.versionName;

        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /**
     * Writes SIP stack preferences through SipConfigManager. These cover the transaction timeout,
     * log level, data use on every network type, the user agent, STUN off, no native dialer
     * integration, TLS on and the setup-done flag. G729 is given priority 255 in both bands and
     * the G711 codecs are set to 0.
     */
    public void configureSip()
    {
            SipConfigManager.setPreferenceIntegerValue(this, "tsx_t1_timeout", 1000);

            SipConfigManager.setPreferenceIntegerValue(this, "log_level", 5);

            SipConfigManager.setPreferenceBooleanValue(this, "use_3g_in", true);
            SipConfigManager.setPreferenceBooleanValue(this, "use_3g_out", true);
            SipConfigManager.setPreferenceBooleanValue(this, "use_edge_in", true);
            SipConfigManager.setPreferenceBooleanValue(this, "use_edge_out", true);
            SipConfigManager.setPreferenceBooleanValue(this, "use_other_in", true);
            SipConfigManager.setPreferenceBooleanValue(this, "use_other_out", true);

            SipConfigManager.setPreferenceStringValue(this, "user_agent", BrandMain.APP_USER_AGENT);

            SipConfigManager.setPreferenceBooleanValue(this, "enable_stun", false);

            SipConfigManager.setPreferenceBooleanValue(this, "integrate_with_native_dialer", false);

            //Set g729 in wb and nb to priority 255
            String codecKey = SipConfigManager.getCodecKey("G729/8000/1", "wb");
            SipConfigManager.setPreferenceIntegerValue(this, codecKey, 255);
            codecKey = SipConfigManager.getCodecKey("G729/8000/1", "nb");
            SipConfigManager.setPreferenceIntegerValue(this, codecKey, 255);

            String WB_PCMA = SipConfigManager.getCodecKey("PCMA/8000/1", "wb");
            String NB_PCMA = SipConfigManager.getCodecKey("PCMA/8000/1", "nb");

            // These current PCMA and PCMU priorities are read only to appear in the log line
            // before they are overwritten.
            int WBPCMA = SipConfigManager.getPreferenceIntegerValue(this, WB_PCMA);
            int NBPCMA = SipConfigManager.getPreferenceIntegerValue(this, NB_PCMA);

            String WB_PCMU = SipConfigManager.getCodecKey("PCMU/8000/1", "wb");
            String NB_PCMU = SipConfigManager.getCodecKey("PCMU/8000/1", "nb");

            int WBPCMU = SipConfigManager.getPreferenceIntegerValue(this, WB_PCMU);
            int NBPCMU = SipConfigManager.getPreferenceIntegerValue(this, NB_PCMU);

            // disable the g711 codecs
            Log.d("Login", "g711 codec priorities:\n" + WB_PCMA + " " + WBPCMA + "\n" + NB_PCMA + " " + NBPCMA + "\n" + WB_PCMU + " " + WBPCMU + "\n" + NB_PCMU + " " + NBPCMU );
            SipConfigManager.setPreferenceIntegerValue(this, WB_PCMA, 0);
            SipConfigManager.setPreferenceIntegerValue(this, NB_PCMA, 0);
            SipConfigManager.setPreferenceIntegerValue(this, WB_PCMU, 0);
            SipConfigManager.setPreferenceIntegerValue(this, NB_PCMU, 0);

            SipConfigManager.setPreferenceBooleanValue(this, "enable_tls", true);

            // Mark the initial setup as done
            if (!SipConfigManager.getPreferenceBooleanValue(this, "has_already_setup", false)) {
                // The flag is written only when it is still false, so an existing true value is
                // never rewritten.
                SipConfigManager.setPreferenceBooleanValue(this, "has_already_setup", true);
            }
    }

    /**
     * Registers the registration receiver before starting the service, so no registration-changed
     * broadcast sent after start is missed. It then starts the service and binds with
     * BIND_AUTO_CREATE; because of the explicit start, the service keeps running after onPause
     * unbinds.
     */
    public void startSipService()
    {

        Log.d("Login", "Starting SipService");
        registerReceiver(regStateReceiver, new IntentFilter("com.csipsimple.service.REGISTRATION_CHANGED"));
        m_SipService = new Intent("com.csipsimple.service.SipService");
        startService(m_SipService);

            bindService(m_SipService, connection, Context.BIND_AUTO_CREATE);
        Log.d("Account Status", AccountListUtils.getAccountDisplay(this, standardProfileId).statusLabel);


    }

    /**
     * Unbinds only if this screen started the service. The exception thrown when the connection is
     * not currently bound is caught and logged.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if(m_SipService != null) {
            if(connection != null) {
                try {
                    unbindService(connection);

                } catch (Exception e) {
                  Log.d("Login", "service not bound on pause ");

                }
            }
        }


    }


    /**
     * Rebinds when returning to the foreground, but only after startSipService has created the
     * intent.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if(m_SipService != null) {
            if(connection != null) {

                try {
                    bindService(m_SipService, connection, Context.BIND_AUTO_CREATE);

                } catch (Exception e) {
                    Log.d("Login", "error binding service on resume ");

                }


            }
        }


    }


    /**
     * Unbinds one last time and clears both references, so the null checks stop any later unbind
     * or bind attempt.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if(m_SipService != null) {
            if(connection != null) {
                try {
                    unbindService(connection);
                } catch (Exception e) {
                    Log.d("Login", "service not bound on destroy ");

                }
              m_SipService = null;
              connection = null;
            }
        }

    }



    /**
     * Reads the old log file from external storage, keeping a newline after each line; a read
     * error yields whatever text was read before it. It then posts the text on a background thread
     * with REQUEST_ID 7, so the reply routes to handleLogfileUploadResponse. Nothing is sent when
     * the text is empty.
     */
    private void postLogs()
    {

        if (Constants.CALL_TRACE_ENABLED) Log.d("DEVTEST-CALL", "Login::postLogs() on Thread " + android.os.Process.myTid());

        req = new HttpRequest(this);
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + "acmevoice" + "Log_old.txt");
        StringBuilder text = new StringBuilder();
        BufferedReader br;
        try
        {
            br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null)
            {
                text.append(line);
                text.append('\n');
            }
            br.close();
        }
        catch (IOException e) {}
        Log.i("Log file text :: ", "****" + text);
        final String logText = text.toString();

        new Thread() {

            public void run() {

                logReqNo = 0;
                String url = createFormattedURL(APIBean.getInstance().getLogUrls().get(0),"log");

                // The static id has to be set before post, because notifyResponse routes the reply
                // by whatever value it holds when the reply arrives.
                HttpRequest.REQUEST_ID = 7;

                if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
                    Utils.writeLog("----------------------Log upload Request------------ ");
                    Utils.writeLog("log upload url ::--- " + url);
                }

                // Only the first element is filled with the log text; the second stays null.
                String[] params = new String[2];
                params[0] = logText;
                if(!logText.equals("")) {
                    req.post(url, params);
                }
            }
        }.start();


    }


    /**
     * Runs when either the observer or the receiver sees "Registered". Cancelling pd also fires
     * the login dialog's cancel listener, which calls finish(). The guard ensures the receiver is
     * unregistered and BrandMain is started only once.
     */
    public void hasRegistered()
    {
        if (Constants.CALL_TRACE_ENABLED) Log.d("QATEST-CALL", "Login::hadRegistered() on Thread " + android.os.Process.myTid());

        if(null != pd) {
            pd.cancel();
        }

        if(DIALER_LAUNCHED == false) {
            //remove receiver before launching next activity
            unregisterReceiver(regStateReceiver);
            DIALER_LAUNCHED = true;

            if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
                Utils.writeLog("Registration successful..." + "... starting home activity ");
            }

            //Launch The Brand Main Activity
            Intent intent = new Intent(Login.this, BrandMain.class);

            // Tells BrandMain to make its balance call and which provider row holds the registered
            // account.
            intent.putExtra(BALANCE_API_CALL_NEEDED, 1);
            intent.putExtra(REGISTERED_ACCOUNT_ID, standardProfileId);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Callback from HttpRequest for every reply. Replies starting with "ERR:" are shown in an
     * alert. A reply containing authenticate and nonce tags, for any request other than id 1, is
     * treated as a challenge and the pending request is replayed. Anything else is routed by
     * REQUEST_ID. UI work is posted through runOnUiThread. The result is dereferenced directly, so
     * getResult must not return null.
     */
    public void notifyResponse(HttpRequest obj) {

        if (Constants.CALL_TRACE_ENABLED) Log.d("DEVTEST-CALL", "Login::notifyResponse() on Thread " + android.os.Process.myTid());

        String result = obj.getResult();

        Log.i("Api Result" + HttpRequest.REQUEST_ID,"* "+result);

        //processing error occured
        if (result.startsWith("ERR:")) {

            //show alert
            runOnUiThread(new Runnable() {
                public void run() {
                    if (pd != null) {
                        pd.dismiss();
                    }

                    AlertDialog alertFailed = new AlertDialog.Builder(Login.this)
                    .setMessage(result)
                    .setTitle("Info")
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton("OK", null)
                    .create();
                    alertFailed.show();
                }
            });


            //handle authentication response to get the nonce
        } else if (result.contains("<authenticate>") && result.contains("<nonce>") &&
                   HttpRequest.REQUEST_ID != 1) {

            // The id is saved now because doSessionRequest below sets REQUEST_ID to 2 before the
            // replay switch reads it.
            IS_RE_REQUEST = true;
            RE_REQUEST_ID = HttpRequest.REQUEST_ID;

            try {
               //parse the response and export nonce, realm, qop
                Xml.parse(result,  new AuthHandler(this.getApplicationContext()));
            } catch (SAXException s) {
                s.printStackTrace();
            }
            if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
               Utils.writeLog("Result " + result + "\n got auth challange. refreshing nonce");
            }

            // A fresh nonce restarts the count at 0. createFormattedURL increments before use, so
            // the first request under the new nonce carries nc 00000001.
            BrandMain.nc = 0;

            // When the challenge has no stale tag, a new session request is sent before the
            // original request is replayed.
            if (!result.contains("<stale>")) {
                if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
                    Utils.writeLog("found stale true ----- rerequesting session again.");
                }
                BrandMain.nc = 0;
                doSessionRequest();
            }

            // re request the action

            switch(RE_REQUEST_ID) {

                // Replays the log upload, reading Log.txt and posting it with REQUEST_ID 7 when
                // the text is not empty. The id is static, so replies are routed by whichever
                // request set it last.
                case 7:

                    File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + "acmevoice" + "Log.txt");
                    StringBuilder text = new StringBuilder();
                    BufferedReader br;
                    try
                    {
                        br = new BufferedReader(new FileReader(file));
                        String line;
                        while ((line = br.readLine()) != null)
                        {
                            text.append(line);
                            text.append('\n');
                        }
                        br.close();
                    }
                    catch (IOException e) {}
                    final String logText = text.toString();

                    new Thread() {

                        public void run() {

                            logReqNo = 0;
                            String url = createFormattedURL(APIBean.getInstance().getLogUrls().get(0),"log");

                            HttpRequest.REQUEST_ID = 7;

                            if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
                                Utils.writeLog("----------------------Log upload Request------------ ");
                                Utils.writeLog("log upload url ::--- " + url);
                            }

                            String[] params = new String[2];
                            params[0] = logText;
                            if(!logText.equals("")) {
                                req.post(url, params);
                            }
                        }
                    }.start();
                break;
                // Replays the signup with the values still held in the signup dialog's fields.
                case NEW_ACCOUNT_REQUEST_ID:
                    newaccountrequest();
                break;
            }
        } else {
           //processing succeded handle each result
            switch (HttpRequest.REQUEST_ID) {
                // Successful replies are routed by the current static id; ids with no case are
                // ignored.
                case 2:
                    handleSessionResponse(result);
                    break;
                case 7:
                    handleLogfileUploadResponse(result);
                    break;
                case NEW_ACCOUNT_REQUEST_ID:
                    handleNewAccountRequestResponse(result);
                    break;
            }
        }
        // Cleared on every path, including error alerts and non-challenge replies.
        IS_RE_REQUEST = false;
    }

    /*
     * Handles response from the session request
     * @param result the response
     * @return void
     */

    public void handleSessionResponse(String result) {

        // On an error reply, the session request is retried against the next URL in
        // BrandMain.arAuthList, wrapping back to index 0 after the last one. For example, with
        // three URLs the index goes 0, 1, 2, then 0 again. No retry happens when the list is null.
        // A reply containing a session id tag is parsed by SessionHandler.
        if (Constants.CALL_TRACE_ENABLED) Log.d("DEVTEST-CALL", "Login::handleSessionResponse() on Thread " + android.os.Process.myTid());

        if(result.startsWith("error")) {

            if (BrandMain.arAuthList != null) {
                // Set again because the retried request must route back here as a session reply.
                HttpRequest.REQUEST_ID = 2;
                if(BrandMain.arSessionRequestNo < (BrandMain.arAuthList.size() - 1)) {
                    BrandMain.arSessionRequestNo++;

                    String url = createFormattedURL(BrandMain.arAuthList.get(BrandMain.arSessionRequestNo),"session");
                    if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
                        Utils.writeLog("re request session request url " + url);
                    }
                    req.request(url);

                } else {
                    BrandMain.arSessionRequestNo = 0; //RESTATE TO INITIAL VALUE
                    String url = createFormattedURL(BrandMain.arAuthList.get(BrandMain.arSessionRequestNo),"session");
                    if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
                        Utils.writeLog("re request session request url " + url);
                    }
                    req.request(url);
                }

            }
        }
        if (result.contains("<session_id>")) {

            try {

                Xml.parse(result,  new SessionHandler(this.getApplicationContext()));

            } catch (SAXException s) {
                s.printStackTrace();
            }
        }
    }


    /*
     * Create a session request
     * @return void
     */
    public void doSessionRequest() {

        // Builds a session URL from the first auth-list entry, or from a built-in endpoint when
        // the list is null or empty. It resets the failover index, sets REQUEST_ID to 2 and sends
        // the request through req, which must already exist.
        if (Constants.CALL_TRACE_ENABLED) Log.d("DEVTEST-CALL", "Login::doSessionRequest() on Thread " + android.os.Process.myTid());

        String url = "";

        if (BrandMain.arAuthList  == null || BrandMain.arAuthList.size() == 0) {
            url =  "https://auth.acmevoice.example:56921/auth?";
            // Drops the trailing "?" so that createFormattedURL can append its own query string.
            url = createFormattedURL(url.substring(0,url.indexOf("?")),"session");
        } else {
            url = createFormattedURL(BrandMain.arAuthList.get(0),"session");
            BrandMain.arSessionRequestNo = 0;
        }
        HttpRequest.REQUEST_ID = 2;
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
            Utils.writeLog("----------------------Session Request------------ ");
        }

        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
            Utils.writeLog("Session url  : " + url);
        }
        req.request(url);

    }

    /*
     * Handles log file upload response from the brand server
     * @param result the response
     * @return void
     */

    private void handleLogfileUploadResponse(String result) {

        // On an error reply, the upload moves to the next log URL by advancing BrandMain.logReqNo,
        // then re-reads Log.txt and posts it again. After the last URL a failure toast is shown.
        // On success the progress dialog is cancelled and a success toast is shown.
        if (Constants.CALL_TRACE_ENABLED) Log.d("DEVTEST-CALL", "Login::handleLogFileUploadResponse() on Thread " + android.os.Process.myTid());

        if (result.startsWith("error")) {

            if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
                Utils.writeLog("Log file upload result." + result);
            }

            // With two log URLs, index 0 fails over to 1; a failure at index 1 falls through to
            // the final message.
            if (BrandMain.logReqNo < (APIBean.getInstance().getLogUrls().size() - 1)) {

                BrandMain.logReqNo++;

                File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + "acmevoice" + "Log.txt");
                StringBuilder text = new StringBuilder();
                BufferedReader br;
                try
                {
                    br = new BufferedReader(new FileReader(file));
                    String line;
                    while ((line = br.readLine()) != null)
                    {
                        text.append(line);
                        text.append('\n');
                    }
                    br.close();
                }
                catch (IOException e) {}
                final String logText = text.toString();

                new Thread() {

                    public void run() {

                        String url = createFormattedURL(APIBean.getInstance().getLogUrls().get(BrandMain.logReqNo),"log");

                        HttpRequest.REQUEST_ID = 7;

                        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
                            Utils.writeLog("----------------------Log upload Request------------ ");
                            Utils.writeLog("log upload url ::--- " + url);
                        }

                        String[] params = new String[2];
                        params[0] = logText;
                        if(!logText.equals("")) {
                            req.post(url, params);
                        }
                    }
                }.start();

            } else {
                //show message
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.i("Log result ::",result);
                        Toast.makeText(Login.this, "Log file upload unsuccessful.error <4444>", Toast.LENGTH_LONG).show();
                    }
                });
            }

        } else {

            //show message
            runOnUiThread(new Runnable() {
                public void run() {
                    if (pd != null)
                        pd.cancel();
                    Log.i("Log result ::",result);
                    Toast.makeText(Login.this, "Log file uploaded successfully", Toast.LENGTH_LONG).show();
                }
            });

        }
    }

    /*
     * Refromatting the URl for session request auth request and log details upload
     * @param url server url ,  requestType
     * @return formatted programmed url String
     */

    public String createFormattedURL(String url ,String requestType) {
        // Builds a signed query string in the form of an HTTP digest response. HA1 is MD5 of a
        // fixed user, the stored realm and a built-in constant. HA2 is MD5 of "GET:" plus the
        // request path. The response is MD5 of HA1, the stored nonce, the nonce count, a random
        // cnonce, the stored qop and HA2. An unknown request type returns an empty string.
        String formatedURL = "";
        String HA1 = MD5.asHex(MD5.digest("acmetel" + ":" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("realm", "") + ":" +"API_SECRET_PLACEHOLDER"));
        String requestPath = "";

        if( url.contains("//")) {
            requestPath = url.substring(url.indexOf("//")+2);
            Log.i("Request Path",""+requestPath);
        }

        if( requestPath.contains("/")) {
            requestPath = requestPath.substring(requestPath.indexOf("/"));
        }

        Log.i("Request Path",""+requestPath);

        String HA2 = MD5.asHex(MD5.digest("GET" + ":" + requestPath));
        String cnonce = Utils.createRandomString(8).trim();

        // Every call uses up one count, so a URL should be built only once per request sent. For
        // example, a count of 10 becomes the hex "a", padded by Utils.leftPad to 8 characters.
        BrandMain.nc++;

        String response = MD5.asHex(MD5.digest(HA1 + ":" +
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("nonce","") + ":" +
                Utils.leftPad(8, Integer.toHexString(BrandMain.nc)) + ":" +
                cnonce + ":" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("qop","")+ ":" + HA2));

        if (requestType.equals("log")) {

            // Log uploads carry the session id, the response, the nonce count, the cnonce, the
            // saved username and the file name.
            formatedURL = url + "?" +"session_id="+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", "") +"&"+"response="+response+"&"+"nc="+
                Utils.leftPad(8, Integer.toHexString(BrandMain.nc))+"&"+"cnonce="+cnonce+"&"+"account="+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "")+"&"+
                "filename="+"acmevoice"+"Log_old.txt";
        } else if (requestType.equals("newaccount")) {

            //Usernames and Passwords are sent in plaintext, these are url encoded before building the formttedURL

            formatedURL = url + "?" +"session_id="+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", "") +"&"+"response="+response+"&"+"nc="+
                Utils.leftPad(8, Integer.toHexString(BrandMain.nc))+"&"+"cnonce="+cnonce+"&"+"account="+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "")+"&"+
                "brand="+"acmevoice"+"&newusername="+strNewUsername+"&newpassword="+strNewPassword+"&email="+strNewEmailAddress+"&country="+strCountry+"&city="+"Dialer"+"&language="+strLanguage;

            if(bTermsOfService) {
                formatedURL = formatedURL + "&termsandconditions=1";
            }

            // The mobile number is added only when it is non-null and non-empty, so a blank field
            // adds no parameter.
            if(null != strNewMobilePhone) {
                if (0 != strNewMobilePhone.length()) {

                    formatedURL = formatedURL + "&mobilephone=" + strNewMobilePhone;
                }
            }

        } else if (requestType.equals("session")) {
            // Session requests send the fixed user name and the stored nonce, and only this form
            // lowercases the response hash.
            formatedURL = url + "?" +"username="+"acmetel"+"&"+"nonce="+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("nonce","") +"&"+
                          "response="+response.toLowerCase()+"&"+"nc="+Utils.leftPad(8, Integer.toHexString(BrandMain.nc))+
                          "&"+"cnonce="+cnonce;
        }
        return formatedURL;
    }

    /* 
     * Check network availability
     * @param 
     * @return true if network connection present 
     * @return false if network connection doesnot present
     */ 
    public boolean haveNetworkConnection() {

        // Scans every network and reports true if any network typed WIFI or MOBILE is connected;
        // other network types do not count.
        if (Constants.CALL_TRACE_ENABLED) Log.d("DEVTEST-CALL", "Login::haveNetworkConnection() on Thread " + android.os.Process.myTid());

        boolean HaveConnectedWifi = false;
        boolean HaveConnectedMobile = false;

        ConnectivityManager cm =  (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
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

    /*
     * create a new account request
     * @param null
     * @return void
     */

    private void newaccountrequest() {

        // Reads the signup fields and checks them in order, showing the first failure as a toast
        // and stopping there. If all pass, it URL-encodes the values, shows a progress dialog, and
        // sends the request from a new thread to the first registration URL with REQUEST_ID 8.
        if (Constants.CALL_TRACE_ENABLED) Log.d("DEVTEST-CALL", "Login::newAccountRequest()");

        txtNewUsername = (EditText)signup_dialog.findViewById(R.id.txtNewUsername);
        txtNewPassword = (EditText)signup_dialog.findViewById(R.id.txtNewPassword);
        txtNewConfirmPassword = (EditText)signup_dialog.findViewById(R.id.txtNewConfirmPassword);
        txtNewEmail = (EditText)signup_dialog.findViewById(R.id.txtNewEmail);
        txtNewMobilePhone = (EditText)signup_dialog.findViewById(R.id.txtNewMobilePhone);

        if (0 == txtNewUsername.getText().length()) {
            Toast.makeText(Login.this, "You must provide a username.", Toast.LENGTH_LONG).show();
        } else if (0 == txtNewPassword.getText().length()) {
            Toast.makeText(Login.this, "You must provide a password.", Toast.LENGTH_LONG).show();
        } else if (!txtNewConfirmPassword.getText().toString().equals(txtNewPassword.getText().toString())) {
            Toast.makeText(Login.this, "Your passwords do not match.", Toast.LENGTH_LONG).show();
        } else if (0 == txtNewEmail.getText().length()) {
            Toast.makeText(Login.this, "You must provide an email address.", Toast.LENGTH_LONG).show();
        } else if (0 == strCountry.length() || "select+country".equals(strCountry)) {
            Toast.makeText(Login.this, "You must select a country.", Toast.LENGTH_LONG).show();
        } else if (0 == strLanguage.length() || "select+language".equals(strLanguage)) {
            Toast.makeText(Login.this, "You must select a language.", Toast.LENGTH_LONG).show();
        } else if (!Boolean.TRUE.equals(bTermsOfService)) {
            Toast.makeText(Login.this, "You must agree to the terms of service.", Toast.LENGTH_LONG).show();
        } else {

            try {
                    //urlEncode all plain text password and authentication information
                    strNewUsername = URLEncoder.encode(txtNewUsername.getText().toString(), "UTF-8");
                    strNewPassword = URLEncoder.encode(txtNewPassword.getText().toString(), "UTF-8");
                    strNewEmailAddress = URLEncoder.encode(txtNewEmail.getText().toString(), "UTF-8");
                    strNewMobilePhone = URLEncoder.encode(txtNewMobilePhone.getText().toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                   e.printStackTrace();
                }

            //show loading progress dialog
            runOnUiThread(new Runnable() {
                public void run() {

                   // A new dialog is created only when none is showing, so a second send does not
                   // stack another dialog on top.
                   if (pd == null || pd.isShowing() == false) {
                       pd = new ProgressDialog(Login.this);
                       pd.setMessage("Please wait...");
                       pd.show();
                    }
                }
            });

            new Thread() {

                public void run() {

                    // A new client is created for each signup, and the failover index starts at
                    // the first registration URL.
                    req = new HttpRequest(Login.this);
                    newAcctReqNo = 0;
                    String url = createFormattedURL(APIBean.getInstance().getRegisterUserUrls().get(0),"newaccount");
                    HttpRequest.REQUEST_ID = NEW_ACCOUNT_REQUEST_ID;
                    if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
                        Utils.writeLog("----------------------New Account Request------------ ");
                        Utils.writeLog("New Account Request sent");
                    }
                    req.request(url);
                }
            }.start();
        }
    }

    /*
    * Handles New Account response from the brand server
    * @param result the response
    * @return void
    */

    private void handleNewAccountRequestResponse(String result) {

        // First, on the UI thread, closes the progress and signup dialogs, copies the new username
        // into the login field and clears the password field. An error reply then fails over to
        // the next registration URL, or shows an alert after the last one. Success fills both
        // login fields and clicks login to sign in with the new account.
        if (Constants.CALL_TRACE_ENABLED) Log.d("DEVTEST-CALL", "Login::handleNewAccountRequestResponse() on Thread " + android.os.Process.myTid());

        //Close the progress dialog, display the credentials in the login fields, close the signup dialog

        runOnUiThread(new Runnable() {
            public void run() {
                if (pd != null)
                    pd.dismiss();
                edtUser.setText(txtNewUsername.getText().toString());
                edtPwd.setText("");
                signup_dialog.dismiss();
                edtPwd.requestFocus();
            }
        });



        if (result.startsWith("error")) {

            if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
                Utils.writeLog("New Account request result." + result);
            }

            // With three registration URLs, errors advance the index 0 to 1 to 2; an error at
            // index 2 shows the final alert.
            if (newAcctReqNo < (APIBean.getInstance().getRegisterUserUrls().size() - 1)) {
                newAcctReqNo++;
                // The URL is built on the calling thread, which uses up one nonce count before the
                // worker thread sends it.
                final String url = createFormattedURL(APIBean.getInstance().getRegisterUserUrls().get(newAcctReqNo),"newaccount");

                new Thread() {
                    public void run() {
                            HttpRequest.REQUEST_ID = NEW_ACCOUNT_REQUEST_ID;
                            if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
                                Utils.writeLog("----------------------New Account Request------------ ");
                                Utils.writeLog("New Account Request sent");
                            }
                            req.request(url);
                    }
                }.start();

            } else {

                //show message
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (pd != null)
                            pd.dismiss();
                        AlertDialog alertFailed = new AlertDialog.Builder(Login.this)
                        .setMessage("Error (4444) : New Account Request unsuccessful")
                        .setTitle("Info")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton("OK", null)
                        .create();
                        alertFailed.show();
                    }
                });
            }

        } else {

            //show message
            runOnUiThread(new Runnable() {
                public void run() {
                    if (pd != null)
                        pd.dismiss();
                    Toast.makeText(Login.this, "Your account has been created and may take up to a minute to become active.", Toast.LENGTH_SHORT).show();
                    edtUser.setText(txtNewUsername.getText().toString());
                    edtPwd.setText(txtNewPassword.getText().toString());
                    // The one-second sleep runs on the UI thread, before the signup dialog is
                    // dismissed and the login is triggered.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    signup_dialog.dismiss();
                    btnOk.performClick();
                }
            });

        }
    }


    /**
     * Returns the device's reported line number, which can be null or empty. The signup dialog
     * treats both as having no number.
     */
    private String getMyPhoneNumber(){

        if (Constants.CALL_TRACE_ENABLED) Log.d("DEVTEST-CALL", "Login::getMyPhoneNumber() on Thread " + android.os.Process.myTid());

        TelephonyManager mTelephonyMgr;

        mTelephonyMgr = (TelephonyManager)
                        getSystemService(Context.TELEPHONY_SERVICE);
            return mTelephonyMgr.getLine1Number();
    }

    //Get the sip account status
    private SipProfileState getAccountInfo(long accId) {
        // Queries the status row for the given account id. It returns a state built from the first
        // row, or null when the cursor is null or empty or reading it throws. The cursor is always
        // closed in the finally block.
        Cursor c = getContentResolver().query(ContentUris.withAppendedId(SipProfile.ACCOUNT_STATUS_ID_URI_BASE, accId), null, null,
      null, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    return new SipProfileState(c);

                }
            } catch (Exception e) {
          Log.e("Login", "Error on looping over sip profiles states", e);
        } finally {
          c.close();
        }
    }
        return null;
    }

}
