/*
 * Plain holder for one call as text from the server: parsers fill it through the setters, and the
 * history adapter and detail dialog read it through the getters.
 */
package com.dralario.bean;

/**
 * One call record from the server: the history list rows and their detail dialog.
 */
public class CallBean {
	/**
	 * Every field starts as an empty string, so a value the server never sent shows as blank text
	 * instead of null.
	 */
	private String destinationName = "";
	private String number = "";
	private String cost = "";
	private String duration = "";

	public String getDestinationName() {
		return destinationName;
	}

	public void setDestinationName(String destinationName) {
		this.destinationName = destinationName;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getCost() {
		return cost;
	}

	public void setCost(String cost) {
		this.cost = cost;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}
}
