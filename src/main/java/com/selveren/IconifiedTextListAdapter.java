/*
 * Feeds IconifiedText items to a list view, turning each one into a contact_list_row with a
 * quick-contact badge, a name, a destination and a brand indicator. The items live in the
 * adapter's own list, not in the ArrayAdapter's, so getCount, getItem and getView read that list,
 * and addItem and setListItems change it directly. Each item's text must hold "name~destination".
 * The part after the tilde decides whether the badge is tied to an email address or a phone
 * number.
 */
package com.selveren;

import android.content.Context;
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

public class IconifiedTextListAdapter extends ArrayAdapter<IconifiedText> {
	
    private static String LOGID = "com.selveren";
	
	private List<IconifiedText> _items = new ArrayList<IconifiedText>();
	private Context _context;
	private LayoutInflater _inflater;
	
	public IconifiedTextListAdapter(Context aContext, int aTextViewResourceId, ArrayList<IconifiedText> aListItems) {
		super(aContext, aTextViewResourceId);
		_context = aContext;
		// The caller's list is held by reference, so changes the caller makes to it later show up
		// here on the next refresh.
		_items = aListItems;
		_inflater = (LayoutInflater) _context.
		  getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void addItem(IconifiedText anItem) { 
		_items.add(anItem); 
	}
	
	public void setListItems(List<IconifiedText> aListItems) { 
		_items = aListItems; 
	}
	
	public int getCount() { 
		return _items.size(); 
	}
	
	public IconifiedText getItem(int i) {
		return _items.get(i); 
	}
	
	public boolean areAllItemsSelectable() { 
		return false; 
	}
	
	/**
	 * An index outside the list falls back to the base adapter's isEnabled instead of throwing.
	 */
	public boolean isSelectable(int position) {
		boolean flag;
		   try {
		      IconifiedText it = _items.get(position);
		      flag = it.isSelectable();
		   } catch (IndexOutOfBoundsException ex) {
		      flag = super.isEnabled(position);
		   }
		   return (flag);
	} 
	
	public long getItemId(int position) {
		return position;
	}
	
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
	  View v = null;
	  
	  // A new row is inflated on every call and convertView is not reused, so each row starts from
	  // the layout's defaults.
	  v = _inflater.inflate(R.layout.contact_list_row, null);

	  try {
		IconifiedText it = _items.get(position);
		if (it != null) {
			
			// item text has the form "name~destination"
			String txtContact = it.getText().
					substring(0, it.getText().indexOf("~"));
			String txtNumber = it.getText().
			       		substring(it.getText().indexOf("~") + 1);
			
			QuickContactBadge badge = (QuickContactBadge) v.
			  findViewById(R.id.item_badge);
			
			if (badge != null) {
			    
			    try {
					Uri lookupUri =
					  Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
					  it.getContactIdStr());
			        badge.setMode(ContactsContract.QuickContact.MODE_SMALL);
				    badge.assignContactUri(lookupUri);
				    // An "@" anywhere in the destination marks it as an email address; anything
				    // else is looked up as a phone number.
				    if (txtNumber.contains("@")) {
				        badge.assignContactFromEmail(txtNumber, true);
				    }
				    else {
				    	badge.assignContactFromPhone(txtNumber, true);
				    }
				    
				    InputStream input = ContactsContract.Contacts.
				    		openContactPhotoInputStream(_context.getContentResolver(),
				    		lookupUri);
				    // When no contact photo is stored, the stream is null and the generic person
				    // drawable is shown instead.
				    if (input != null) {
					    badge.setImageBitmap(BitmapFactory.decodeStream(input));
					    input.close();
				    }
				    else {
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
				imageAttach.setVisibility(it.hasBrand() ? View.VISIBLE : View.INVISIBLE);
			}
			
			text = (TextView) v.findViewById(R.id.contact_info);
			if (text != null) {
				text.setText(txtNumber);
			}
			
		}
	  }
	  catch (Exception ex) {
		  Log.e(LOGID, "getView:" + "Message" + ex.getMessage());
	  }	  
	  return v;
  }

}
