package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics agent: sends nothing, only writes what it is given to the log.
 */
public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	public static void setVersionName(String versionName) {
		Log.v(TAG, "version name " + versionName);
	}

	public static void setUserId(String userId) {
		Log.v(TAG, "user id " + userId);
	}

	public static void setGender(byte gender) {
		Log.v(TAG, "gender " + gender);
	}

	public static void setAge(int age) {
		Log.v(TAG, "age " + age);
	}

	/**
	 * Only logs here; the Flurry agent opens a session and reports it, and every logged event, to
	 * Flurry's servers.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.v(TAG, "start session " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.v(TAG, "end session");
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.v(TAG, "event " + eventId + " " + parameters);
	}

	public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
		Log.v(TAG, (timed ? "timed event " : "event ") + eventId + " " + parameters);
	}

	public static void endTimedEvent(String eventId) {
		Log.v(TAG, "end timed event " + eventId);
	}

	public static void onError(String errorId, String message, String errorClass) {
		Log.v(TAG, "error " + errorId + " " + errorClass + ": " + message);
	}
}
