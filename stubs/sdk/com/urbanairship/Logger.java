package com.urbanairship;

import android.util.Log;

/**
 * Stand-in for Urban Airship's Logger (push service): the stand-in's messages are logged when
 * logLevel lets them through.
 */
public class Logger {

	private static final String TAG = "UrbanAirship";

	public static int logLevel = Log.INFO;

	public static void info(String message) {
		if (logLevel <= Log.INFO) {
			Log.i(TAG, message);
		}
	}
}
