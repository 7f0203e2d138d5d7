/*
 * Compile-time feature switches that the UI code reads to decide which buttons and traces exist.
 */
package com.dralario.util;

/**
 * Build switches. CALL_TRACE_ENABLED logs a trace line as most methods start; each ENABLE_* flag
 * shows its feature's button, and false hides it.
 */
public class Constants {
	/**
	 * As static final booleans these are inlined where they are read, so a changed value takes
	 * effect only after the classes that use it are rebuilt.
	 */
	public static final boolean CALL_TRACE_ENABLED = false;

	public static final boolean ENABLE_SIGNUP = true;
	public static final boolean ENABLE_MYPLAN = true;
	public static final boolean ENABLE_SETTINGS = true;
	public static final boolean ENABLE_SMS = true;
	public static final boolean ENABLE_ABOUT = true;
	public static final boolean ENABLE_FAQ = true;
	public static final boolean ENABLE_LOGOUT = true;
	public static final boolean ENABLE_CID = true;
	public static final boolean ENABLE_RECHARGE = true;
	/** Its button only shows a "coming soon" toast. */
	public static final boolean ENABLE_FIND_AGENTS = true;

	// Off: BrandMain has no handler behind these, or an empty one.
	public static final boolean ENABLE_RATE_CHECK = false;
	public static final boolean ENABLE_ACCT_INFO = false;
	public static final boolean ENABLE_ISSUE_TICKETING = false;
	/** The recharge request sends only the coupon, never the voucher fields. */
	public static final boolean ENABLE_FUND_VOUCHER = false;
}
