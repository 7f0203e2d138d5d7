/*
 * Plain holder for one contact entry: an integer kind taken from the CONTACT_ITEM_TYPE constants,
 * a data string, an action string and an icon. Each of these is read and replaced through its own
 * getter and setter.
 */
package com.selveren;

import android.graphics.drawable.Drawable;

public class ContactItem {

	public static int CONTACT_ITEM_TYPE_MAIN_PHONE = 0;
	public static int CONTACT_ITEM_TYPE_HOME_PHONE = 1;
	public static int CONTACT_ITEM_TYPE_WORK_PHONE = 2;
	public static int CONTACT_ITEM_TYPE_MOBILE_PHONE = 3;
	public static int CONTACT_ITEM_TYPE_FAX = 4;
	public static int CONTACT_ITEM_TYPE_HOME_EMAIL = 5;
	public static int CONTACT_ITEM_TYPE_WORK_EMAIL = 6;

	public static int CONTACT_ITEM_TYPE_CUSTOM_PHONE = 7;
	public static int CONTACT_ITEM_TYPE_CUSTOM_EMAIL = 8;

	/* contact is a brand */
	public static int CONTACT_ITEM_TYPE_BRAND = 9;
	
	/**
	 * Starts at -1, outside the 0 to 9 range of the type constants, so an item made with the
	 * no-argument constructor has no valid kind until setType is called.
	 */
	private int _type = -1;
	private String _data = null;
	private String _action = null;
	private Drawable _icon = null;

	public ContactItem() {
		super();
		
	}
	
	public ContactItem(int aType, String aData, String anAction, Drawable anIcon) {
		super();
		_type = aType;
		_data = aData;
		_action = anAction;
		_icon = anIcon;
	}

	public int getType() {
		return _type;
	}

	public void setType(int _type) {
		this._type = _type;
	}

	public String getData() {
		return _data;
	}

	public void setData(String _data) {
		this._data = _data;
	}

	public String getAction() {
		return _action;
	}

	public void setAction(String _action) {
		this._action = _action;
	}

	public Drawable getIcon() {
		return _icon;
	}

	public void setIcon(Drawable _icon) {
		this._icon = _icon;
	}
}
