/*
 * Feeds MyContact items to a list view as contact_list_row rows with a quick-contact badge, a
 * name, a number and a brand indicator. For each row, getView first queries the raw contacts table
 * with the item's raw id and writes the contact id it finds back into the item. It then builds the
 * badge Uri from that id. The items live in the adapter's own list, which getCount and getItem
 * treat as empty when it is null.
 */
package com.selveren;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MyContactListAdapter extends ArrayAdapter<MyContact> {
	
    private static String LOGID = "com.selveren";
	
	private List<MyContact> _items = new ArrayList<MyContact>();
	private Context _context;
	private LayoutInflater _inflater;
	
	public MyContactListAdapter(Context aContext, int aTextViewResourceId, ArrayList<MyContact> aListItems) {
		super(aContext, aTextViewResourceId);
		_context = aContext;
		_items = aListItems;
		_inflater = (LayoutInflater) _context.
		  getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void addItem(MyContact anItem) { 
		_items.add(anItem); 
	}
	
	public void setListItems(List<MyContact> aListItems) { 
		_items = aListItems; 
	}
	
	public int getCount() { 		
		// A null list, for example after setListItems(null), reports zero rows instead of
		// throwing.
		return (_items != null ? _items.size() : 0); 
	}
	
	public MyContact getItem(int i) {		
		return (_items != null ? _items.get(i) : null);
	}
	
	public long getItemId(int position) {
		return position;
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	  View v = null;
   
	  // A fresh row is inflated on every call; convertView is not reused.
	  v = _inflater.inflate(R.layout.contact_list_row, null);

	  try {
		MyContact it = _items.get(position);
		
		// resolve the contact id from the raw contact id
		Cursor pCur = _context.getContentResolver()
			    .query(ContactsContract.RawContacts.CONTENT_URI, 
			    	   null,
			    	   ContactsContract.RawContacts._ID + " = ?", 
			    	   new String[]{String.valueOf(it.getRawId())}, 
			    	   null);
		// Only the first matching row is read. If none match, the item keeps the id it had, which
		// is 0 for a new MyContact.
		if (pCur.moveToFirst()) {
			it.setId(pCur.getInt(pCur.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID)));
		}
	    pCur.close();
		
		if (it != null) {
			
			String txtContact = it.getName();
			String txtNumber = it.getNumber();
			
			QuickContactBadge badge = (QuickContactBadge) v.
			  findViewById(R.id.item_badge);
			
			if (badge != null) {
			    
			    try {
					Uri lookupUri =
					  Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
					  it.getIdAsString());
			        badge.setMode(ContactsContract.QuickContact.MODE_SMALL);
				    badge.assignContactUri(lookupUri);
				    // A null number skips binding the badge to an email address or phone number,
				    // leaving only the contact Uri assigned.
				    if (txtNumber != null ) {
					    // Any "@" marks the value as an email address; otherwise it is treated as
					    // a phone number.
					    if (txtNumber.contains("@")) {
					        badge.assignContactFromEmail(txtNumber, true);
					    }
					    else {
					    	badge.assignContactFromPhone(txtNumber, true);
					    }
				    }
				    
				    InputStream input = ContactsContract.Contacts.
				    		openContactPhotoInputStream(_context.getContentResolver(),
				    		lookupUri);
				    if (input != null) {
					    badge.setImageBitmap(BitmapFactory.decodeStream(input));
					    input.close();
				    }
				    else {
				        // When no photo is stored, the stream is null and the generic person
				        // drawable is shown.
				        badge.setImageResource(R.drawable.ic_person);
				    }
			    }
			    catch (Exception ex) {
			    	Log.e(LOGID, "IconifiedTextListAdapter::getView badging: " + ex.getMessage());
			    }
			}	
			
			TextView text = (TextView) v.findViewById(R.id.contact_title);
			if (text != null) {
				text.setText(txtContact);
			}
			
			ImageView imageAttach = (ImageView) v.findViewById(R.id.attachment_indicator);
			if (imageAttach != null) {
				imageAttach.setVisibility(it.isBrand() ? View.VISIBLE : View.INVISIBLE);
			}
			
			text = (TextView) v.findViewById(R.id.contact_info);
			if (text != null) {
				text.setText(txtNumber);
			}
			
		}
	  }
	  catch (Exception ex) {
		  // Any failure, such as a bad position or a failed query, is logged, and the row is
		  // returned with whatever had been filled in up to that point.
		  Log.e(LOGID, "getView:" + "Message" + ex.getMessage());
	  }	  
	  return v;
    }

}
