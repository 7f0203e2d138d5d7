package com.selveren;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;
import com.dralario.http.HttpListener;
import com.dralario.http.HttpRequest;
import com.dralario.parser.CIDGetHandler;
import com.dralario.parser.SmsRateHandler;
import com.dralario.parser.SmsSendHandler;
import com.dralario.util.APIBean;
import com.dralario.util.Constants;
import com.dralario.util.Utils;
import java.text.DecimalFormat;

/**
 * Tab activity that also drives SMS sending and caller ID requests. Each request kind keeps its
 * own static index into its URL list from APIBean, so that an "error" response can fail over to
 * the next URL.
 */
public class BrandMain extends TabActivity implements View.OnClickListener, HttpListener {
    /**
     * These indices are static, so they are shared by every instance of this activity and survive
     * between requests.
     */
    public static int smsRateReqNo = 0;
    public static int smsSendReqNo = 0;
    public static int cidGetReqNo = 0;
    public static int cidRegisterReqNo = 0;
    public static int cidActivateReqNo = 0;
    public static int cidDeactivateReqNo = 0;
    HttpRequest req;
    ProgressDialog pd;

    private static String strSmsPhoneNumber = "";
    public static String strSmsRate = "";
    private static Dialog dialog_sms;
    /**
     * These stay null until a caller ID response sets them, so unboxing them before that throws.
     */
    public static Boolean bCallerIdRequested;
    public static Boolean bCallerIdActivated;


    // event handler of input SMS window
    private void smsSendRequest(String strPhone, String strMsg) {
        if (Constants.CALL_TRACE_ENABLED)
            Log.d("DEVTEST-CALL", "Main::smsSendRequest() on Thread "
                    + android.os.Process.myTid());

        Toast toastMsg;

        // Numbers shorter than 4 characters are rejected, not only empty ones. "123" fails and
        // "1234" passes.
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
            // Passing validation does not send anything yet. It only asks for the rate, and the
            // send starts only when the user presses Send in the rate dialog.
            smsRateRequest(strPhone);
        }
    }


    private void smsRateRequest(String strPhone) {
        if (Constants.CALL_TRACE_ENABLED)
            Log.d("DEVTEST-CALL", "Main::smsRateRequest() on Thread "
                    + android.os.Process.myTid());

        // The index restarts at the first SMS rate URL for every new rate request. The response
        // handler advances it on each error.
        smsRateReqNo = 0;
        pd = new ProgressDialog(this);
        pd.setMessage("Getting SMS Rate...");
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
                    // REQUEST_ID is a single static shared by every request kind: 9 rate, 10 send,
                    // 11 get, 12 register, 13 activate, 14 deactivate. Each first attempt and each
                    // retry sets it again just before calling req.request.
                    HttpRequest.REQUEST_ID = 9;
                    // An empty URL list makes get(0) throw, and the catch below then ends the
                    // process.
                    String url = (String) APIBean.getInstance().getSmsRateUrls().get(smsRateReqNo);
                    url = createFormattedURL(url, "sms_rate");

                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                    // Extra file logging happens only when the "Debug" preference is the string
                    // "1".
                    if (settings.getString("Debug", "").equals("1")) {
                        Utils.writeLog("----------------------Sms Rate Request------------ ");
                        Utils.writeLog("Sms Rate Url :  " + url);
                    }

                    Log.i("Formated url", "" + url);
                    Log.i("DEVTEST", "" + url);

                    req.request(url);
                } catch (Exception ex) {
                    // Any exception while building or sending the request ends the whole process
                    // rather than showing an error.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        }.start();
    }

    /**
     * Sends the SMS through the current send URL on a background thread. It is reached only from
     * the Send button of the rate dialog.
     */
    private void smsSendRequest(String strPhoneNumber) {
        if (Constants.CALL_TRACE_ENABLED)
            Log.d("DEVTEST-CALL", "Main::smsSendRequest() on Thread "
                    + android.os.Process.myTid());

        // The index restarts at the first send URL each time the user confirms a send.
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
                    String url = (String) APIBean.getInstance().getSmsSendUrls().get(smsSendReqNo);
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
     * the list is used up. Any other response is parsed and followed by a cost confirmation
     * dialog.
     */
    private void handleSmsRateResponse(String strResp) {
        if (Constants.CALL_TRACE_ENABLED)
            Log.d("DEVTEST-CALL", "Main::handleSmsRateResponse() on Thread "
                    + android.os.Process.myTid());

        // The progress dialog is cancelled as soon as any rate response arrives, so failover
        // retries run with no dialog shown.
        pd.cancel();

        if (strResp.startsWith("error")) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            if (settings.getString("Debug", "").equals("1")) {
                Utils.writeLog("Sms Rate request result." + strResp);
            }

            // Failover walks the SMS rate URL list in order. With 3 URLs, errors at index 0 and 1
            // move on to the next URL, and an error at index 2 shows the final alert.
            if (smsRateReqNo < APIBean.getInstance().getSmsRateUrls().size() - 1) {
                smsRateReqNo++;

                String url = (String) APIBean.getInstance().getSmsRateUrls().get(smsRateReqNo);
                final String urlString = createFormattedURL(url, "sms_rate");

                Thread th2 = new Thread() {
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
                th2.start();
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
                // A parse failure is only printed. The dialog below still opens using whatever
                // strSmsRate already holds.
                Xml.parse(strResp, new SmsRateHandler(getApplicationContext()));
            } catch (org.xml.sax.SAXException e) {
                e.printStackTrace();
            }

            runOnUiThread(new Runnable() {
                public void run() {
                    if (pd != null) {
                        pd.dismiss();
                    }

                    // A missing or empty rate falls back to "0.00" so Float.valueOf gets a number.
                    // Any other non-numeric text still makes it throw here on the UI thread. With
                    // "#.##", "1.239" shows as 1.24, "2" as 2 and "0.00" as 0.
                    if (BrandMain.strSmsRate == null || BrandMain.strSmsRate.equals("")) {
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
                                            // Send goes to the number held in the static
                                            // strSmsPhoneNumber, read when the button is pressed.
                                            smsSendRequest(BrandMain.strSmsPhoneNumber);
                                        }
                                    })

                            .setNegativeButton("Cancel", null).create().show();
                }
            });

        }
    }

    /**
     * Handles the send result, with the same failover rule as the rate response. On success it
     * shows a toast, closes the compose dialog and refreshes the balance.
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

            // Unlike the rate path, the progress dialog is not cancelled here, so it stays up
            // across send retries until the success or final-error branch dismisses it.
            if (smsSendReqNo < APIBean.getInstance().getSmsSendUrls().size() - 1) {
                smsSendReqNo++;

                String url = (String) APIBean.getInstance().getSmsSendUrls().get(smsSendReqNo);
                final String urlString = createFormattedURL(url, "sms_send");

                Thread th3 = new Thread() {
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
                th3.start();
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

            // The compose dialog is closed and the balance is refreshed only after a send that did
            // not start with "error". Both steps run on the thread that delivered the response,
            // after the toast has been posted to the UI thread.
            if (dialog_sms != null) {
                dialog_sms.dismiss();
            }

            doBalanceRequest();
        }
    }

    // Get Caller Id
    public void callerIdGet() {
        if (Constants.CALL_TRACE_ENABLED)
            Log.d("DEVTEST-CALL", "Main::callerIdGet() on Thread "
                    + android.os.Process.myTid());

        // This is the only request method here that dismisses an already showing progress dialog
        // before making a new one.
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
                    // cidGetReqNo is not reset in this method, so a Get starts from whichever
                    // index the last Get failover left.
                    String url = (String) APIBean.getInstance().getCallerIdGetUrls().get(cidGetReqNo);
                    url = createFormattedURL(url, "cid_get");

                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    if (settings.getString("Debug", "").equals("1")) {
                        Utils.writeLog("----------------------Get Caller ID Request------------ ");
                        Utils.writeLog("Get Caller ID Url :  " + url);
                    }

                    Log.i("Formated url", "" + url);
                    req.request(url);
                } catch (Exception ex) {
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
                    // cidRegisterReqNo is not reset in this method and is not advanced by any
                    // handler in this class.
                    String url = (String) APIBean.getInstance().getCallerIdRegisterUrls().get(cidRegisterReqNo);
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

        // The activate index restarts at the first URL each time activation is requested.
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
                    String url = (String) APIBean.getInstance().getCallerIdActivateUrls().get(cidActivateReqNo);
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

    public void callerIdDeactivate() {
        if (Constants.CALL_TRACE_ENABLED)
            Log.d("DEVTEST-CALL", "Main::calerIdDeactivate() on Thread "
                    + android.os.Process.myTid());

        // The deactivate index restarts at the first URL each time deactivation is requested.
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
                    String url = (String) APIBean.getInstance().getCallerIdDeactivateUrls().get(cidDeactivateReqNo);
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
     * Same failover rule as the SMS handlers, applied to the caller ID Get URL list.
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

            if (cidGetReqNo < APIBean.getInstance().getCallerIdGetUrls().size() - 1) {
                cidGetReqNo++;

                String url = (String) APIBean.getInstance().getCallerIdGetUrls().get(cidGetReqNo);
                final String urlString = createFormattedURL(url, "cid_get");
                Thread th2 = new Thread() {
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
                th2.start();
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
                // Caller ID state comes from CIDGetHandler. The UI is refreshed even when parsing
                // throws, using whatever state was left.
                Xml.parse(strResp, new CIDGetHandler(getApplicationContext()));
            } catch (org.xml.sax.SAXException e) {
                e.printStackTrace();
            }
            callerIdUpdateUI();
        }
    }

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

            // Same failover rule, applied to the deactivate URL list.
            if (cidDeactivateReqNo < APIBean.getInstance().getCallerIdDeactivateUrls().size() - 1) {
                cidDeactivateReqNo++;

                String url = (String) APIBean.getInstance().getCallerIdDeactivateUrls().get(cidDeactivateReqNo);
                final String urlString = createFormattedURL(url, "cid_deactivate");
                Thread th2 = new Thread() {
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
                th2.start();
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
            // Deactivation success is taken from the response not starting with "error". The body
            // is not parsed, and the flags are set directly before the UI refresh.
            BrandMain.bCallerIdActivated = false;
            BrandMain.bCallerIdRequested = true;
            callerIdUpdateUI();
        }
    }
}
