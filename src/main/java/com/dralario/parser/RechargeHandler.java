/*
 * Keeps BalanceHandler's parsing unchanged, under its own name for the recharge answer.
 */
package com.dralario.parser;

import android.content.Context;

/**
 * Reads the new <balance> from the recharge answer into the preference balance.
 */
public class RechargeHandler extends BalanceHandler {
	public RechargeHandler(Context context) {
		super(context);
	}
}
