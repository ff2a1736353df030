/*
 * Holds the library's log tag string and a debug-logging switch, both compile-time constants.
 */
package com.zalmevia.ampslib;

public class DMOConstants {

	public static final String TAG = "AMPS";

	public static final boolean DEBUG_LOGGING = true;
}
