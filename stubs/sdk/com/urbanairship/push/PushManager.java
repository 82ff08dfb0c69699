package com.urbanairship.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.urbanairship.Logger;
import com.urbanairship.UAirship;

import java.util.Map;

/**
 * Stand-in for Urban Airship's PushManager (push service): no network. It keeps the alias, and
 * deliverPush shows a push on this machine as the service would once push is enabled: the
 * registered builder makes the notification, which is posted with NotificationManager. Opening it
 * sends ACTION_NOTIFICATION_OPENED with the push's extras to the registered intent receiver.
 */
public class PushManager {

	private static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";

	private static final PushManager instance = new PushManager();

	private boolean enabled;
	private Class<?> intentReceiver;
	private PushNotificationBuilder notificationBuilder;
	private String alias;

	public static void enablePush() {
		// Only sets the flag that deliverPush checks; the library's enablePush also registers the
		// device for pushes.
		instance.enabled = true;
		Logger.info("push enabled");
	}

	public static PushManager shared() {
		return instance;
	}

	public void setIntentReceiver(Class<?> receiver) {
		intentReceiver = receiver;
	}

	public void setNotificationBuilder(PushNotificationBuilder builder) {
		notificationBuilder = builder;
	}

	public void setAlias(String alias) {
		// Kept locally only; the library also sends the alias to its server with the device
		// registration.
		this.alias = alias;
		Logger.info("alias " + alias);
	}

	public String getAlias() {
		return alias;
	}

	/**
	 * Shows a push that arrived with this alert and extras.
	 * @return the notification's id, or -1 when push is off or the builder made no notification
	 */
	public int deliverPush(String alert, Map<String, String> extras) {
		Notification note = enabled ? notificationBuilder.buildNotification(alert, extras) : null;
		if (note == null) {
			Logger.info("push not shown: " + alert);
			return -1;
		}
		Context context = UAirship.getApplicationContext();
		if (note.contentIntent == null) {
			Intent opened = new Intent(context, intentReceiver).setAction(ACTION_NOTIFICATION_OPENED);
			for (Map.Entry<String, String> extra : extras.entrySet()) {
				opened.putExtra(extra.getKey(), extra.getValue());
			}
			note.contentIntent = PendingIntent.getBroadcast(context, 0, opened, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		int id = notificationBuilder.getNextId(alert, extras);
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, note);
		Logger.info("push shown with id " + id);
		return id;
	}
}
