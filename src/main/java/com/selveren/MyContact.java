/*
 * Holds one contact's ids, display name, number or email address, brand flag, and a list of data
 * row ids that only grows.
 */
package com.selveren;

import java.util.ArrayList;

public class MyContact {
   
	/**
	 * Stays 0 until it is set. The list adapter fills it from the raw contact's CONTACT_ID before
	 * it builds the badge Uri.
	 */
	private int _id = 0;
	private int _rawId = 0;
	private String _name = null;
	private String _number = null;
    private boolean _brand = false;
	
	private ArrayList<Integer> _dataIds = null;
    
    public MyContact() {
    	super();
    	
    	if (_dataIds == null) {
    		_dataIds = new ArrayList<Integer>();
    	}
    }

	/**
	 * Returns a copy, so changing the returned list leaves the stored ids untouched; setDataId is
	 * the way to append one.
	 */
	public ArrayList<Integer> getDataIds() {
		return new ArrayList<Integer>(_dataIds);
	}

	public void setDataId(Integer dataId) {
		if (_dataIds == null) {
    		_dataIds = new ArrayList<Integer>();
    	}
		_dataIds.add(dataId);
	}

	public String getIdAsString() {
		return String.valueOf(_id);
	}
	public int getId() {
		return _id;
	}

	public void setId(int id) {
		this._id = id;
	}

	public int getRawId() {
		return _rawId;
	}

	public void setRawId(int rawId) {
		this._rawId = rawId;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		this._name = name;
	}

	public String getNumber() {
		return _number;
	}

	public void setNumber(String number) {
		this._number = number;
	}

	public boolean isBrand() {
		return _brand;
	}

	public void setBrand(boolean brand) {
		this._brand = brand;
	}
}
