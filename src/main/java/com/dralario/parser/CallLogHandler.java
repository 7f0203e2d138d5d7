/*
 * Rebuilds the call history. Construction replaces BrandMain.callLog, start opens a CallBean at
 * each call element, the child elements fill it, and the closing call element appends it.
 */
package com.dralario.parser;

import android.content.Context;

import com.dralario.bean.CallBean;
import com.selveren.BrandMain;

import java.util.ArrayList;

/**
 * Reads <calls><call><name/><number/><cost/><duration/></call>...</calls> into a new
 * BrandMain.callLog, newest first as the server sends them.
 */
public class CallLogHandler extends TextHandler {
	/**
	 * The call being filled; null outside call elements.
	 */
	private CallBean call;

	public CallLogHandler(Context context) {
		super(context);
		// A fresh list per handler, so a parse never appends to the last history, and an answer
		// with no call elements leaves it empty.
		BrandMain.callLog = new ArrayList<CallBean>();
	}

	@Override
	void start(String name) {
		if (name.equals("call")) {
			call = new CallBean();
		}
	}

	@Override
	void element(String name, String value) {
		// Elements outside a call, such as calls itself, are skipped.
		if (call == null) {
			return;
		}
		if (name.equals("name")) {
			call.setDestinationName(value);
		} else if (name.equals("number")) {
			call.setNumber(value);
		} else if (name.equals("cost")) {
			call.setCost(value);
		} else if (name.equals("duration")) {
			call.setDuration(value);
		} else if (name.equals("call")) {
			BrandMain.callLog.add(call);
			// Cleared so stray elements after this call cannot change the bean already in the
			// list.
			call = null;
		}
	}
}
