package com.selveren;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import com.csipsimple.api.SipCallSession;
import com.csipsimple.api.SipConfigManager;
import com.dralario.http.HttpListener;
import com.dralario.util.Constants;
import com.dralario.util.Utils;
import java.util.ArrayList;

/**
 * Main tabbed page with the dialpad, history, contacts, funds and more tabs.
 */
public class BrandMain extends TabActivity implements View.OnClickListener, HttpListener {
	
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult.
	 */
	public static  int RESULT_CONTACT_ADD = 2;
	public static  int RESULT_EDIT_CONTACT = 3;
	private CallStateReceiver _callStateReceiver;
	EditText edtSearch;
	TextView txtBalance;
	TextView txtNumber;
	Dialog dialog;
	TabHost tabHost;

	/**
	 * When true, the contact list shows only entries with a selveren account.
	 */
	boolean brandButtonPushed = false;
	
	private ViewTab dialpadView = null;
	private ViewTab historyView = null;
	private ViewTab contactsView = null;
	private ViewTab fundsView = null;
	private ViewTab moreView = null;
	public static String CALL_NUMBER = "";
	
	/**
	 * Assumes exactly five tabs in the order of the five ViewTabs. selection is the tab index, 0
	 * to 4, that gets the selected background.
	 */
	public void changeTabs(ViewTab viewTab, int selection) {
		dialpadView.setIcon(false);
		historyView.setIcon(false);
		contactsView.setIcon(false);
		fundsView.setIcon(false);
		moreView.setIcon(false);
		
		viewTab.setIcon(true);
		int tabCount = 5;
		for (int i = 0; i < tabCount; i++) {
			if (i != selection)
				tabHost.getTabWidget().getChildAt(i).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg));	
			else
				tabHost.getTabWidget().getChildAt(i).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_sel));	
		}
		
		//hide the soft keyboard of the search field
		if (edtSearch != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered once and only removed in onDestroy, so call events still
		// arrive while paused. The null check stops a second registration on every resume.
		if(_callStateReceiver == null){
			_callStateReceiver = new CallStateReceiver();
			registerReceiver(_callStateReceiver, new IntentFilter("com.csipsimple.service.CALL_CHANGED"));
		}
	}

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

	private class CallStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Expects every CALL_CHANGED broadcast to carry a "call_info" session.
			SipCallSession call_info = (SipCallSession) intent.getExtras().getParcelable("call_info");
			
			currentCallId = call_info.getCallId(); 
			if(call_info.isAfterEnded()){
				currentCallId = -1;
				// Any progress dialog still showing is closed first, so only one is ever on
				// screen.
				if(pd != null){
					pd.dismiss();
					pd = null;
				}
				pd = new ProgressDialog(BrandMain.this);
				pd.setMessage("Getting call data...");
				pd.show();
				requestCallInfo();
			}
			
			// Set for every call-state broadcast, not only for ended calls.
			callStateChanged = true;
		}
	}
	
	@Override
	protected void onStart()
	{
		if(Constants.CALL_TRACE_ENABLED)
			Log.d("SAMTEST-CALL", "Main::onStart() on Thread " + Process.myTid());
		// The dialled number is cleared on every start, before the base onStart runs.
		CALL_NUMBER = "";
		txtNumber.setText("");
		
		super.onStart();
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor edit = preferences.edit();
		// The reload flag is reset each time this screen starts.
		edit.putBoolean("RELOAD_NEEDED", false);
		edit.commit();
	
		String codecs =  SipConfigManager.getPreferenceStringValue(this, "codecs_list", "");
		Log.d("Available Codecs", codecs);
		
		// onStart runs on the UI thread, so runOnUiThread executes this at once. The balance shown
		// is the last cached value, or empty if none is stored.
		runOnUiThread(new Runnable(){
			@Override
			public void run()
			{
				
				txtBalance.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("balance", ""));				
			}});
		
	}

	
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    
		// After the contact editor returns, the list is rebuilt with the current brand-only
		// filter.
		if(requestCode == RESULT_CONTACT_ADD || requestCode == RESULT_EDIT_CONTACT)
		{
			getContacts(true, brandButtonPushed);
		}
	}

	
	private ListView contact;
	private Cursor cursor;
    private ArrayList<MyContact> contactList = null;
	private void getContacts(boolean reread, boolean filter)
	{
		if(contactList != null)
			contactList.clear();
		
		contact = (ListView) findViewById(R.id.contact_list);
		
		if(contactList == null)
		{
			contactList = new ArrayList<MyContact>();
		}
		
		// The list is replaced by a fresh one on each call, after the old one was emptied above.
		contactList = getMyContactList(this, filter);
		MyContactListAdapter itla_contact = new MyContactListAdapter(this, R.layout.contact_list_row, contactList);

		contact.setAdapter(itla_contact);
		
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
			int contactId = 0;
			list = new ArrayList<MyContact>();
			MyContact contactItem = null;
			int rawId;
			
					
			String[] projection = { ContactsContract.Data._ID,
					ContactsContract.Data.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Data.DATA6, ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.IN_VISIBLE_GROUP };
			// The sort by DISPLAY_NAME is what lets the lastName comparison below merge
			// duplicates, since equal names arrive next to each other.
			Cursor peopleCursor = context.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					projection, null, null, ContactsContract.Data.DISPLAY_NAME );
			
			boolean isBrandAccount;
			String lastName = "";
			while (peopleCursor.moveToNext()) 
			{
				contactId			= peopleCursor.getInt(0);
			    name 				= peopleCursor.getString(1);
			    String idPerson 	= peopleCursor.getString(2);
			    // Column 3 is DATA6, which for custom IM rows holds the protocol name checked
			    // below.
			    String provider 	= peopleCursor.getString(3);
			    rawId 				= peopleCursor.getInt(4);
			    int inVisibleGroup 	= peopleCursor.getInt(5);
			    
			    if(inVisibleGroup == 1)
			    {
				    isBrandAccount = provider != null && provider.toLowerCase().equals("selveren");
				    
				    if(!brandOnly || isBrandAccount )
				    {
					    // A nameless row gets a placeholder built from its raw id, for example raw
					    // id 17 gives "(No name - 17)". It is therefore never null past this
					    // point.
					    if(name == null)
					    		name = "(No name - " + rawId + ")";
				    	if(name != null)
				    	{
	
							if (!name.equals(lastName)) {
								contactItem = new MyContact();
								contactItem.setDataId(contactId);
								contactItem.setRawId(rawId);
								contactItem.setName(name);
								list.add(contactItem);
								lastName = name;
							} else { 
								//further rows of the same name overwrite the data id
								contactItem.setDataId(contactId);
								
							}
							
							// One "selveren" row anywhere in the run of a name marks the whole entry
							// as brand. Its value is never used as the number.
							if(isBrandAccount)
							{
								contactItem.setBrand(true);
							}
							else
							{
								//keep first phone number only
								if(contactItem.getNumber() == null)
									contactItem.setNumber(idPerson);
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
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    menu.setHeaderTitle("Contact options");
	    menu.add(0, 8, 0, "Call");
	    menu.add(0, 6, 0, "Add Selveren");
	    menu.add(0, 5, 0, "Details");
	    menu.add(0, 4, 0, "Edit");
	}

	final public void onDialFromCallDetail(final String destination)
	{
		// Callers may be off the UI thread. Both call_menu and the list refresh touch views, so
		// they are posted to it.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				call_menu(destination);
			}
		});
		
	}
	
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
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
	  
		// The menu position indexes the contact ListView adapter, so it must be the list the menu
		// was registered on in getContacts.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	  MyContact contactItem = (MyContact)contact.getItemAtPosition(info.position);

	  final String number, contactName;
	  contactName = contactItem.getName();
	  number = contactItem.getNumber();
	  int rawId = contactItem.getRawId();
	    ContentResolver cr = getContentResolver();
	    // The list keeps only raw ids, so the aggregate contact id used by edit, add and call is
	    // looked up here before the switch.
	    Cursor pCur = cr.query(ContactsContract.RawContacts.CONTENT_URI, null, ContactsContract.RawContacts._ID + " = ?", new String[]{String.valueOf(rawId)}, null);
	    if(pCur.moveToFirst()){
	       int idCol = pCur.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID);
	       contactItem.setId(pCur.getInt(idCol));
	    }
	    pCur.close();
	    final long _ID = contactItem.getId();

	    // These ids must match the ones added in onCreateContextMenu.
	    switch(item.getItemId()) {
	    case 4: //edit
	        Uri contact_uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, _ID);
	        Intent i = new Intent(Intent.ACTION_EDIT);
	        i.setData(contact_uri);
	        startActivityForResult(i, RESULT_EDIT_CONTACT);
	        break;
	    case 5: //details
	    	
	    	new ContactDetailDialog(this, null, contactItem).onCreate();

	        break;
	    case 6: //add brand
	    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    	final EditText input = new EditText(this);
	    	input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

	    	ContactAccount contactAccount = getContactAccount(_ID, getContentResolver());
	    	String name = getContactEntry((int)_ID, contactAccount);
	    	input.setText(name);
	    	alert.setView(input);
	    	alert.setTitle("Enter selveren account");

	    	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int whichButton) {
	    	  String value = input.getText().toString().trim();
	    	  // The account is fetched again at click time because the contact may have changed
	    	  // while the dialog was open.
	    	  ContactAccount contactAccount = getContactAccount(_ID, getContentResolver());
	    	  // Input is trimmed, and blank input closes the dialog without writing anything.
	    	  if(value != null && value.length() > 0)
	    	  {
		          createContactEntry((int)_ID, value, contactAccount);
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
	    case 8: //call
	    	// Passes the contact id as decimal text, for example 42 becomes "42".
	    	getNumberForContact(String.format("%s", _ID), contactName, number);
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
			String imProt = imCur.getString(
					imCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA6));
		    
			String imType = imCur.getString(
					imCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA2));
			
			Log.i("com.selveren", "name: " + imName + ", type: " + imType+ ", prot: " + imProt);		
			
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
		int contactIm = 0;
		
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
		
		if (imCur.moveToFirst()) {
			String imName = imCur.getString(
					imCur.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA1));
			// Email.DATA6 and Email.DATA2 are the shared DATA6/DATA2 columns. On IM rows DATA6 is
			// the custom protocol and DATA2 the type.
			String imProt = imCur.getString(
					imCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA6));
		    
			String imType = imCur.getString(
					imCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA2));
			
			Log.i("com.selveren", "name: " + imName + ", type: " + imType+ ", prot: " + imProt);		
			
			if(imProt != null && imProt.toUpperCase().contains("SELVEREN"))
			{
				
				ContentValues updateValues = new ContentValues();
				updateValues.put(ContactsContract.Data.DATA1, name);

				// Several rows can share the IM mime type, so narrow the update down
				// to this raw contact and protocol.
				String firstWhereClause = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND "
				        + ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.DATA6 + " = ?";

			    String[] firstArgs = new String[]
			    {
			    		contactAccount.rawContactId + "",		    	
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
			values.put(ContactsContract.Data.RAW_CONTACT_ID, contactAccount.rawContactId);
			values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
			
			values.put(ContactsContract.Data.DATA1, name);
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
	 * Takes the first raw contact of the contact. Returns null when there is none or the query
	 * throws, so callers that read rawContactId need a raw contact to exist.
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

	public class ContactAccount{
	    public String name;
	    public String type;
	    public long rawContactId;
	}

	 public void getNumberForContact(String id, String contactName, String contactNumber)
	 {
			ArrayList<ContactItem> list = getContactItems(id);
			
			// Each entry is "action:data". It is split at the first colon, so "selveren:a:b" shows
			// type "selveren" and address "a:b".
			String[] item = new String[list.size()];
			for(int i = 0; i < list.size(); i++)
			{	
				ContactItem testItem = list.get(i);
				item[i] = testItem.getAction() + ":" + testItem.getData();
			}
			
			ArrayAdapter<String> a_fwd;
			
        	a_fwd = new ArrayAdapter<String>(getApplicationContext(), R.layout.pick_address_row, item) {
        		
        		class ViewHolder {
        	         ImageView icon;
        	         TextView  title;
        	         TextView  type;
        	  }
        		
        		Drawable icon;
        		// One holder is shared by the adapter and rebound on every getView call, so it is
        		// only valid within that call.
        		ViewHolder holder;
        		
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );					
					View v;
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
						int newLine;
						entry = item[position];
						newLine = entry.indexOf(':');
						address = entry.substring(newLine + 1);
						addressType = entry.substring(0, newLine);
						
						holder.title.setText(address);
						holder.type.setText(addressType);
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
			dlg.setAdapter(a_fwd, new DialogInterface.OnClickListener() {
	 		    public void onClick(DialogInterface dialog, int which) {
	 		    	
	 		    	String selItem, action, destination;
	 		    	int newLine;
					selItem = a_fwd.getItem(which);
					newLine = selItem.indexOf(':');
					
					destination = selItem.substring(newLine + 1);
					action = selItem.substring(0, newLine);
					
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
}
