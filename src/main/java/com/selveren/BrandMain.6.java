package com.selveren;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.dralario.bean.CallBean;
import com.dralario.http.HttpListener;
import com.dralario.http.HttpRequest;
import com.dralario.parser.AuthHandler;
import com.dralario.parser.BalanceHandler;
import com.dralario.parser.CallLogHandler;
import com.dralario.parser.ProvisionHandler;
import com.dralario.parser.RechargeHandler;
import com.dralario.parser.SessionHandler;
import com.dralario.util.APIBean;
import com.dralario.util.Constants;
import com.dralario.util.Utils;
import java.util.ArrayList;

import org.xml.sax.SAXException;

/**
 * Failover state lives in static fields, so it is shared by every instance and outlives the
 * activity. Each request first sets HttpRequest.REQUEST_ID: 1 auth, 2 session, 3 provision, 4
 * balance, 5 call log, 6 recharge.
 */
public class BrandMain extends TabActivity implements View.OnClickListener, HttpListener {

    public static ArrayList<String> arAuthList;
    public static ArrayList<String> arProvisionList;

    /**
     * Each counter is an index into its URL list and points at the URL currently being tried.
     */
    public static int arAuthRequestNo = 0;
    public static int arProvisionRequestNo = 0;
    public static int arSessionRequestNo = 0;
    public static int rechargeReqNo = 0;
    public static int balanceReqNo = 0;

    public static ArrayList<CallBean> callLog;
    RelativeLayout parentCalllog;

    HttpRequest req;

    TextView txtBalance;
    ProgressDialog pd;
    ProgressBar pb;
    public boolean isSettingOpen = false;
    public boolean isRechargeOpen = false;

    public static String about_content = "";
    public static String faq_content = "";
    public static boolean IS_RE_REQUEST = false;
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
        if (result.startsWith("error")) {
            if (PreferenceManager.getDefaultSharedPreferences(
                    getApplicationContext()).getString("Debug", "").equals("1")) {
                Utils.writeLog("Recharge request result." + result);
            }

            // rechargeReqNo is never reset in this class. Once the last fund URL has failed, later
            // failures go straight to the error dialog.
            if (rechargeReqNo < APIBean.getInstance().getFundUrls().size() - 1) {
                rechargeReqNo++;
                final String t = APIBean.getInstance().getFundUrls().get(rechargeReqNo);
                final String url = createFormattedURL(t, "recharge");
                // The retry runs on a new thread, so req.request is never called on the thread
                // that delivered this result.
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
                // Dialogs and views may only be touched on the UI thread, and this handler can run
                // on a worker thread.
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
        if (result.startsWith("error")) {
            if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug",
                    "").equals("1")) {
                Utils.writeLog("balance request result." + result);
            }
            if (APIBean.getInstance().getBalanceUrls() != null) {
                HttpRequest.REQUEST_ID = 4;
                // Failover needs at least two balance URLs and a next index. With 3 URLs, failures
                // at index 0 and 1 move on to the next URL; a failure at index 2 stores and shows
                // the error text.
                if (APIBean.getInstance().getBalanceUrls().size() != 0
                        && APIBean.getInstance().getBalanceUrls().size() != 1
                        && balanceReqNo < APIBean.getInstance().getBalanceUrls().size() - 1) {
                    balanceReqNo++;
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
        // This runs after the error branch too, so an error result is also handed to the parser.
        // The refresh below is posted after the error runnable, so it reads the "Error (4444)"
        // value that runnable committed.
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
        if (result.startsWith("error")) {
            if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug",
                    "").equals("1")) {
                Utils.writeLog("call log request result." + result);
            }
            if (APIBean.getInstance().getBalanceUrls() != null) {
                HttpRequest.REQUEST_ID = 5;
                if (APIBean.getInstance().getCallHistoryUrls().size() == 0
                        || APIBean.getInstance().getCallHistoryUrls().size() == 1) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(BrandMain.this);
                    alert.setMessage("Error getting calllog.error<4444>").setTitle("Info")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton("OK", null).create().show();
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
                // The progress bar is removed before the list is redrawn.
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
            if (arAuthList != null) {
                HttpRequest.REQUEST_ID = 1;
                // Auth failover has no end state. After the last URL it wraps to index 0, so
                // failures keep producing new requests.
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

            // When IS_RE_REQUEST is set, the parsed auth result is kept but no session request
            // follows.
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


        String url = "";
        // A session always starts from the first auth URL and resets the session failover index.
        if ((arAuthList != null) && (arAuthList.size() != 0)) {
            url = arAuthList.get(0);
            url = createFormattedURL(url, "session");
            arSessionRequestNo = 0;
        } else {
            // With no auth URLs, the built-in default is used with its "?" and everything after it
            // removed.
            String appendUrl = "https://api.voip.example:56921/auth?";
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
        if (result.startsWith("error")) {
            if (arAuthList != null) {
                HttpRequest.REQUEST_ID = 2;
                // Same wrap-around as auth: with 2 auth URLs, a failure cycles the index 0, 1, 0,
                // 1, and so on.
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

        // This check does not depend on the error branch above. A reply carrying a nonce instead
        // of a session id goes through the auth handler, which starts a new session request unless
        // IS_RE_REQUEST is set.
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

    public void doProvisionRequest() {
        if (Constants.CALL_TRACE_ENABLED) {
            Log.d("TRACE-CALL", "Main::doProvisioinRequest() on Thread "
                    + Process.myTid());
        }
        String original_url = "";
        // "provision_key_url" holds one URL or several joined by "~~~~". An empty value falls back
        // to the built-in default with its query part removed.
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

            // Example: "a~~~~b~~~~" is cut to "a~~~~b" and split into [a, b], so the list starts
            // at a. A lone "a~~~~" becomes "a" and skips the list, leaving arProvisionList as it
            // was.
            if (url.contains("~~~~")) {
                arProvisionList = new ArrayList<String>();
                String[] strUrls = url.split("~~~~");
                int len = strUrls.length;
                for (int i = 0; i < len; i++) {
                    arProvisionList.add(strUrls[i]);
                }
                arProvisionRequestNo = 0;
                original_url = arProvisionList.get(0);
            } else if (!url.trim().equals("")) {
                original_url = url;

            }
        }

        // Provisioning has no failover in this class. Only the first URL is requested here, and
        // arProvisionRequestNo is only reset.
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

        // faq and about content are cut out by plain string search before the full parse, and each
        // is updated only when both of its tags are present.
        if (result.contains("<faq>") && result.contains("</faq>")) {
            // 5, 7 and 9 are the lengths of "<faq>", "<about>" and "<content>", so each substring
            // starts just after its opening tag. Only the first occurrence of each tag is used.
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
            Xml.parse(result, new ProvisionHandler(getApplicationContext()));
            // The progress dialog is cancelled before the key check, so it is gone before the
            // fatal key dialog appears.
            if (pd != null)
                pd.cancel();

            // Without an encryption key the app cannot continue. The dialog cannot be cancelled,
            // and its only button ends the process.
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
            String url = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("auth_key_url", "");
            // drop the trailing separator before splitting
            if (url.contains("~~~~"))
                url = url.substring(0, url.lastIndexOf("~~~~"));

            // The auth list is rebuilt on every provisioning response. It is left empty when
            // "auth_key_url" is blank, and doSessionRequest then falls back to the default URL.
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
            HttpRequest.REQUEST_ID = 4;
            // balanceReqNo picks the URL. Any exception while building or sending the request,
            // such as a missing list or an index out of range, ends the process.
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


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // Back from the recharge or settings screen returns to the parent tab screen, and
                // super is not called.
                if (isRechargeOpen) {
                    showFundScreen();
                    return false;
                } else if (isSettingOpen) {
                    showMoreScreen();
                    return false;
                }
                    // Otherwise the task moves to the background and the key event still reaches
                    // super.
                    moveTaskToBack(false);
            }
        }
        return super.onKeyDown(keyCode, event);
    }


}
