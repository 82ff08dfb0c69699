/*
 * Handles the broadcast sent when a push notification is opened. It starts PrideviaTabWidget with
 * a view intent, and adds a station URI when the push carries a station extra. Any other action is
 * only logged.
 */
package com.pridevia.android.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Receives the opening of a push notification that PrideviaPushNotificationBuilder built, and
 * opens the app on the station that the push names.
 */
public class PushNotificationIntentReceiver extends BroadcastReceiver {

	private static final String TAG = PushNotificationIntentReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "received " + intent.getAction() + " extras " + intent.getExtras());
		if ("com.urbanairship.push.NOTIFICATION_OPENED".equals(intent.getAction())) {
			Intent launch = new Intent(Intent.ACTION_VIEW);
			launch.setClass(context, PrideviaTabWidget.class);
			// A receiver context has no activity task to start into, so startActivity from here
			// needs the new task flag.
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			String station = intent.getStringExtra("station");
			// Without a station extra, the intent carries no data and only opens
			// PrideviaTabWidget.
			if (station != null) {
				// Example: type new_station with station 42 gives host newstation and path /42.
				// Any other type, or none, gives host station.
				String host = "new_station".equals(intent.getStringExtra("type")) ? "newstation" : "station";
				launch.setData(Uri.parse("jelliradio://" + host + "/" + station));
			}
			context.startActivity(launch);
		}
	}
}
