/*
 * Mutable row object that SMSDataSource fills one column at a time through the setters. Readers
 * use the short accessors, and the inbound column is kept as the database int but read back as a
 * boolean.
 */
package com.dralario.db;

/**
 * One stored SMS row, filled by SMSDataSource column by column.
 */
public class SMSBean {
	private long id;
	private String account;
	private String contact;
	private String message;
	/**
	 * Starts as FLAG_UNSET, so a row whose flag was never set reads as not inbound.
	 */
	private int inboundFlag = SMSDatabaseHelper.FLAG_UNSET;
	private String created;

	public long _id() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String message() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean inboundFlag() {
		// Only FLAG_SET gives true; any other stored int, FLAG_UNSET included, gives false.
		return inboundFlag == SMSDatabaseHelper.FLAG_SET;
	}

	public void setInboundFlag(int inboundFlag) {
		this.inboundFlag = inboundFlag;
	}

	public String created() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}
}
