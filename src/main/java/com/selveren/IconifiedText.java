/*
 * Holds one list row's text, icon and a flag telling whether the contact has a brand, plus
 * optional identifiers: a Uri, or a lookup id with numeric and string contact ids. Each of the
 * three constructors fills a different subset and leaves the rest at their defaults. Instances are
 * ordered by their text through compareTo.
 */
package com.selveren;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public class IconifiedText implements Comparable<IconifiedText> {
   
	private String  _lookupId  = "";
	private long    _contactId = 0;
	/**
	 * Stays empty unless the second constructor or setContactIdStr fills it. The list adapter
	 * appends it to the contacts content Uri to address the contact for the badge.
	 */
	private String  _contactIdStr = "";
    private boolean _selectable = true;
    private Uri     _uri = null;
    private String  _text = "";
    private Drawable _icon;
    private boolean  _hasBrand;
    
    public IconifiedText(Uri aUri, String aText, Drawable aBullet, boolean aHasBrand) {
      _uri = aUri;
      _icon = aBullet;
      _text = aText;
      _hasBrand = aHasBrand;
    }

    public IconifiedText(String aLookupId, long aContactId, String anIdStr, String aText,
    		Drawable aBullet, boolean aHasBrand) {
    		_lookupId = aLookupId;
    		_contactId = aContactId;
    		_contactIdStr = anIdStr;
    		_uri = null;
    		_icon = aBullet;
    		_text = aText;
    		_hasBrand = aHasBrand;
    }
    
    public IconifiedText(String aText, Drawable aBullet) {
      _icon = aBullet;
      _text = aText;
      _uri = null;
      _hasBrand = false;
    }
   
    public boolean isSelectable() {
		return _selectable;
	}
	
	public void setSelectable(boolean selectable) {
		_selectable = selectable;
	}
	
	public Uri getUri() {
		return _uri;
	}

	public void setUri(Uri aUri) {
		_uri = aUri;
	}

	public String getText() {
      return _text;
    }
    
    public void setText(String aText) {
      _text = aText;
    }
    
    public String getLookupId() {
        return _lookupId;
    }
    
    public void setLookupId(String s) {
        _lookupId= s;
    }
    
    public long getContactId() {
        return _contactId;
    }
    
    public void setContactId(long id) {
        _contactId = id;
    }
    
    public String getContactIdStr() {
        return _contactIdStr;
    }
    
    public void setContactIdStr(String idStr) {
        _contactIdStr = idStr;
    }
    
    public void setIcon(Drawable anIcon) {
      _icon = anIcon;
    }
    public Drawable getIcon() {
      return _icon;
    }
    
    public void setBrand(boolean aFlag) {
        _hasBrand = aFlag;
      }
    
    public boolean hasBrand() {
        return _hasBrand;
      }
   
    /**
     * Orders with String.compareTo, so the ordering is case-sensitive. A null text on this item
     * throws IllegalArgumentException, while a null text on the other item fails inside
     * String.compareTo.
     */
    public int compareTo(IconifiedText other) {
      if(this._text != null)
        return this._text.compareTo(other.getText()); 
      else 
        throw new IllegalArgumentException();
    }
}
