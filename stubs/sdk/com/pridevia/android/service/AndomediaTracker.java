package com.pridevia.android.service;

import android.util.Log;

/**
 * Stand-in for the Andomedia listen-measurement tracker: measures and sends nothing, only logs
 * which station's listening it would track.
 */
class AndomediaTracker {

	private static final String TAG = "AndomediaTracker";

	private String currentId;

	void initialize() {
		Log.i(TAG, "initialize");
	}

	void shutDown() {
		stopCurrentTrackerTask();
		Log.i(TAG, "shut down");
	}

	void startNewTrackerTask(String andomediaId) {
		stopCurrentTrackerTask();
		currentId = andomediaId;
		Log.i(TAG, "tracking " + andomediaId);
	}

	void stopCurrentTrackerTask() {
		if (currentId != null) {
			Log.i(TAG, "stopped tracking " + currentId);
			currentId = null;
		}
	}
}
