package com.selveren;

import android.app.ListActivity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dralario.db.SMSBean;
import com.dralario.db.SMSDataSource;
import com.dralario.util.Constants;

import java.util.List;

/**
 * Shows the SMS thread for the stored username and keeps the list in step with the database.
 */
public class SMS extends ListActivity {

  private SMSDataSource datasource;
  /**
   * Static, so one adapter is shared across instances and outlives the activity. recievedSMS
   * writes to whichever adapter onCreate built last.
   */
  private static SMSThreadedItemAdapter adapter;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
	if (Constants.CALL_TRACE_ENABLED) Log.d("DEVTEST-CALL", "SMS::onCreate()");

    super.onCreate(savedInstanceState);
    setContentView(R.layout.sms_thread);
    // The data source must be open before reading. onResume reopens it and onPause closes it.
    datasource = new SMSDataSource(this);
    datasource.open();

    // Read smses from database & get them in a list.
    List<SMSBean> values = datasource.getAllSMSByContact(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", ""),"%");

    // use the SMSThreadedItemAdapter to show the
    // elements in a ListView
    adapter = new SMSThreadedItemAdapter(getApplicationContext(), values);
    setListAdapter(adapter);
  }

  // Deletes the clicked sms
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
		if (Constants.CALL_TRACE_ENABLED) Log.d("DEVTEST-CALL", "SMS::onListItemClicked()");
    Log.d("DEVTEST-SMS",l.getItemAtPosition(position).toString());
    // The clicked message is deleted from the database first, then from the list, and the list is
    // then redrawn.
    SMSBean localbean = (SMSBean) l.getItemAtPosition(position);
    datasource.deleteSMS(localbean);
    adapter.remove(localbean);
    adapter.notifyDataSetChanged();
    
  }

  /**
   * Only the sendSMS button adds a message, but the list is refreshed for any view id.
   */
  public void onClick(View view) {
  	if (Constants.CALL_TRACE_ENABLED) Log.d("DEVTEST-CALL", "SMS::onClick()");

  	SMSBean message;
    EditText txtSmsMessageBody= (EditText)findViewById(R.id.smsMessageBody);
    
    switch (view.getId()) {
    case R.id.sendSMS:
      String smsmessage = txtSmsMessageBody.getText().toString();
      Log.d("DEVTEST-SMS",smsmessage);
      // save the new smses to the database
      message = datasource.createSMS(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", ""), "demoContact", smsmessage, false);
      // The saved record is appended so it shows without reloading from the database.
      adapter.add(message);
      
      break;
    }
    adapter.notifyDataSetChanged();
  }
  
	/**
	 * Appends an incoming message through the static adapter, so onCreate must already have run.
	 */
	public void recievedSMS(SMSBean message) {
		if (Constants.CALL_TRACE_ENABLED) Log.d("DEVTEST-CALL", "SMS::recievedSMS()");

		adapter.add(message);
		adapter.notifyDataSetChanged();
	}
	
	public static void sendSMS() {
		if (Constants.CALL_TRACE_ENABLED) Log.d("DEVTEST-CALL", "SMS::sendSMS()");
	    
	}
  // Will be called when the activity is resumed
  // or started.
  @Override
  protected void onResume() {
  	if (Constants.CALL_TRACE_ENABLED) Log.d("DEVTEST-CALL", "SMS::onResume()");
    datasource.open();
    super.onResume();
  }

  // Will be called when the activity is closed
  // or paused.
  @Override
  protected void onPause() {
	if (Constants.CALL_TRACE_ENABLED) Log.d("DEVTEST-CALL", "SMS::onPause()");
    datasource.close();
    super.onPause();
  }
}
