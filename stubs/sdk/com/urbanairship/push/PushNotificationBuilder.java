package com.urbanairship.push;

import android.app.Notification;

import java.util.Map;

/**
 * Stand-in for Urban Airship's PushNotificationBuilder (push service): makes the notification
 * shown for a push, and its id.
 */
public interface PushNotificationBuilder {

	Notification buildNotification(String alert, Map<String, String> extras);

	int getNextId(String alert, Map<String, String> extras);
}
