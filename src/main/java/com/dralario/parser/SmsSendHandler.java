/*
 * Keeps BalanceHandler's parsing unchanged, under its own name for the SMS answer.
 */
package com.dralario.parser;

import android.content.Context;

/**
 * Reads the new <balance> from the SMS send answer into the preference balance.
 */
public class SmsSendHandler extends BalanceHandler {
	public SmsSendHandler(Context context) {
		super(context);
	}
}
