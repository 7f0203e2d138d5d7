package com.selveren;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.csipsimple.api.ISipService;
import com.dralario.bean.CallBean;
import com.dralario.http.HttpListener;
import com.dralario.http.HttpRequest;
import com.dralario.util.APIBean;
import com.dralario.util.Constants;
import com.dralario.util.Utils;
import java.util.ArrayList;

public class BrandMain extends TabActivity implements OnClickListener,HttpListener
{
	//Controls
    TabHost tabHost;
    Button btnRecharge,btnSettings;
    TextView txtNumber;
    Button btnCall;
    Button btnDel, btnSMS;
    Button btnStar,btnHash;
    ViewFlipper flipper;
    Dialog dialog;
    ListView call_list;
    ProgressBar pb;
    TextView txtCallEmpty;
    RelativeLayout parentCalllog;
    
    //Array of buttons
    private Button [] btns = new Button[10];
	
    //Global variables
    public static int call_history_count=10;
    HttpRequest req;
    ProgressDialog pd;
    
    //Static varibales
 	public static ArrayList<CallBean> callLog;
 	
 	public static ArrayList<String> arAuthList;
	public static int arAuthRequestNo=0;
	
 	private static ISipService service;
    private int currentCallId = -1;
    
    private static String strSmsPhoneNumber=""; 

    private ArrayList<ContactItem> getContactItems(String id)
	{
		  ArrayList<ContactItem> arrAlNumbersList = new ArrayList<ContactItem>();
	      Cursor pCur = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
	      // Each phone row's TYPE is read as a string and parsed as an int. Rows whose type is not
	      // listed below are skipped.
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
	      // The cursor is closed only after the loop finishes, so an exception while reading a row
	      // leaves it open.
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
	      
		// The result is empty when the contact has no phone or email rows of a listed type.
		return arrAlNumbersList;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		if (Constants.CALL_TRACE_ENABLED) Log.d("ALANTEST-CALL", "Main::onPrepareOptionsMenu() on Thread " + Process.myTid());
		
		// The menu is cleared and rebuilt on every call so the items match the current tab. Item
		// id 2 is Exit and id 3 is More, which must match the cases in onOptionsItemSelected.
		menu.clear();
		boolean result = super.onPrepareOptionsMenu(menu);
		if (tabHost.getCurrentTab()==0) 
		{
			
			MenuItem m = menu.add(0, 2, 0, "Exit");
			m.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		}
		else if (tabHost.getCurrentTab()==1)
		{
			menu.add(0, 3, 0, "More").setIcon(android.R.drawable.ic_menu_add);
			menu.add(0, 2, 0, "Exit").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		}
		else
		{
			MenuItem m = menu.add(0, 2, 0, "Exit");
			m.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		}
    return result;
	}
  
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		if (Constants.CALL_TRACE_ENABLED) Log.d("ALANTEST-CALL", "Main::onOptionsItemSelected()");
		
		switch (item.getItemId()) 
		{
			case 2:
				new AlertDialog.Builder(this)
		    	.setMessage("Are you sure want to exit the application?")
		    	.setCancelable(false)
		    	.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
		    	{
		    	    public void onClick(DialogInterface dialog, int id) 
		    	    {
		    	    	// The order matters: hang up first, then stop the SIP service, then finish
		    	    	// the activity, then kill the process. Any exception skips the remaining
		    	    	// steps and is swallowed, so the app keeps running.
		    	    	try
		    	    	{
	    	    			//Disconnect any existing conference-calls or 1-1 calls
	    	    			service.hangup(currentCallId,200);
		    	    	
		    	    		//Stop the sip service
		    	    		Intent sipService=new Intent("com.csipsimple.service.SipService");
		    	    		BrandMain.this.stopService(sipService);
		    	    	
		    	    		//Finish & exit the application
		    	    		BrandMain.this.finish();
		    	    		// Killing the process also ends any request or tone threads still
		    	    		// running.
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
				
			case 3:
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
	    		    	LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    		    	lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    		    	lp.addRule(RelativeLayout.CENTER_VERTICAL);
	    		    	
	    		    	// Each "More" press grows the requested history by ten with no upper
	    		    	// bound, for example 10, then 20, then 30.
	    		    	call_history_count=call_history_count+10;
	    		    	pb=new ProgressBar(BrandMain.this);
	    		    	pb.setProgressDrawable(getResources().getDrawable(R.drawable.pb));
	    		    	// A new ProgressBar is created and added on every "More" press. It is
	    		    	// brought to front so it draws over the list.
	    		    	parentCalllog.addView(pb,lp);
	    		    	pb.setVisibility(View.VISIBLE);
	    		    	parentCalllog.bringChildToFront(pb);
	    		    	
	    		    	final Thread callt=new Thread()
	    		    	{
	    		    		public void run()
	    		    		{
	    		    			// As in getApis, the static REQUEST_ID is set just before the
	    		    			// request on the same thread.
	    		    			HttpRequest.REQUEST_ID=5;
	    		    			String URL;
	    		    			URL = createFormattedURL(APIBean.getInstance().getCallHistoryUrls().get(0), "call_history");
	    		    			
	    		    			String debugData = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "");
								if(debugData.equals("1"))
								{
									Utils.writeLog("----------------------Call history Request------------ ");
									Utils.writeLog("Call history Url :  " + URL);
								}
	    		    			// The request runs off the UI thread, so the response is delivered
	    		    			// through the HttpListener callbacks.
	    		    			req.request(URL);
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
		
		try
		{
			//Request the auth url asynchronously
			final Thread t = new Thread()
			{
				public void run()
				{
					// REQUEST_ID is a static field on HttpRequest, so it is set on this thread
					// right before req.request so the value is in place when the request goes out.
					HttpRequest.REQUEST_ID=1;
	        
					String url;
					// An empty or missing "auth_key_url" preference falls back to the fixed
					// default auth URL.
					if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("auth_key_url","").equals(""))
					{    
						req.request("https://auth.example:56921/auth?username=demoaccount");
					}
					else
					{	
						url=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("auth_key_url", "");	
						// Text after the last "~~~~" is always dropped, so a list must end with
						// the separator to keep its last entry. For example "a~~~~b~~~~" becomes
						// "a~~~~b" and then splits into two URLs, "a" and "b".
						if(url.contains("~~~~"))
							url = url.substring(0, url.lastIndexOf("~~~~"));
           		
						arAuthList = new ArrayList<String>();
           		
						if(url.contains("~~~~"))
						{
							String strUrls[] = url.split("~~~~");
							int noOfUrls = strUrls.length;
							for (int i = 0; i < noOfUrls; i++)
								arAuthList.add(strUrls[i]);
             		 
							// The index is reset to 0 to match the entry that is requested first.
							// Only that first URL is requested here.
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
  
	private void getCallLog(ArrayList<CallBean> callLogList, boolean isResponse) 
	{
		if (Constants.CALL_TRACE_ENABLED) Log.d("ALANTEST-CALL", "Main::getCallLog() on Thread " + Process.myTid());
		
		CallAdapter callAdapter = new CallAdapter(BrandMain.this,R.layout.call_view, callLogList);
		call_list.setAdapter(callAdapter);
		if(callLogList.size()==0)            
		{
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
		    		    	LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		    		    	lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		    		    	lp.addRule(RelativeLayout.CENTER_VERTICAL);
		    		    	// Only a server response shows the empty-log text. Otherwise an empty
		    		    	// list just hides it.
		    		    	if(isResponse)
		    		    	{
		    		    		// The view is removed before it is added again because addView
		    		    		// throws IllegalStateException for a child that already has a
		    		    		// parent.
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
			// The row position indexes the static callLog, not callLogList, so callLog must hold
			// the same entries in the same order as the list given to the adapter.
			final CallBean bean = callLog.get(pos);
			final Dialog dialog = new Dialog(BrandMain.this);
			dialog.setTitle("Call Detail");
			dialog.setContentView(R.layout.call_detail);
                
			// The view with id btnCallDetailCancel acts as the call button and is moved to the
			// right edge. The close button is hidden.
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
				// The dialog is dismissed before placing the call, and the number is taken from
				// the dialog's text view.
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
			// The user name is checked before the password. Input that is only whitespace counts
			// as empty.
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
			// Cancelling the login closes the whole activity, not just the dialog.
			BrandMain.this.finish();
		}
		});
		dialog.setOnKeyListener(new OnKeyListener()
		{ 
    		public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) 
    		{
    			switch(keyCode)
    			{
    				// Back dismisses the dialog and finishes the activity. Returning false still
    				// lets the event continue to default handling.
    				case KeyEvent.KEYCODE_BACK :
                	
                		dialog.dismiss();
                		BrandMain.this.finish();
    				
    			}
                        		
    			return false;
    		}
		});
    }
    
 
	@Override
	public void onClick(View v) 
	{
		if(v==flipper)
		{
       
		}
		else
		{
			// Each btns index equals the digit it appends, so the array must be filled in digit
			// order.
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
       		 // The last character is removed only when the field is not empty. Pressing delete on
       		 // an empty number does nothing.
       		 if(txtNumber.getText().length()>0)
       		 {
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
				// The stored SMS number is cleared so the SMS screen opens without a preset
				// recipient.
				strSmsPhoneNumber="";
				showSmsScreen();
			}
		}
	}


	private void playTone(final int tone, View v)
	{
		Thread t = new Thread()
		{
			public void run()
			{
				try
				{
					// The tone plays on its own thread for 250 ms and is then stopped and
					// released. MediaPlayer.create returns null on failure, and the resulting
					// exception is caught and ignored, so a missing tone is silent.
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
}
