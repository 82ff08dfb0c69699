/*
 * Builds Urban Airship notifications from push extras. The "type" extra chooses the title, the
 * layout and the message text. An unknown or missing type, or a generic push without a title,
 * leaves title null, so buildNotification returns null. Every extra is copied into a broadcast
 * intent to PushNotificationIntentReceiver, so the receiver gets the whole payload when the
 * notification is opened.
 */
package com.pridevia.android.core;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import com.pridevia.radio.R;
import com.urbanairship.push.PushNotificationBuilder;

import java.util.Date;
import java.util.Map;

public class PrideviaPushNotificationBuilder implements PushNotificationBuilder {

  private static final String PUSH_NOTIFICATION_KEY_TITLE = "title";
  private static final String PUSH_NOTIFICATION_KEY_URL = "url";
  private static final String PUSH_NOTIFICATION_KEY_STATION_IDENTITY = "station";
  private static final String PUSH_NOTIFICATION_KEY_STATION_NAME = "station_name";
  private static final String PUSH_NOTIFICATION_KEY_TYPE = "type";
  private static final String PUSH_NOTIFICATION_KEY_TRACK_TITLE = "track_title";
  
  private static final String PUSH_NOTIFICATION_TYPE_GENERIC = "generic";
  private static final String PUSH_NOTIFICATION_TYPE_ROCKET_ONAIR = "rocket_onair";
  private static final String PUSH_NOTIFICATION_TYPE_FULL_ROCKS = "full_rocks";
  private static final String PUSH_NOTIFICATION_TYPE_NEW_STATION = "new_station";
  private static final String PUSH_NOTIFICATION_TYPE_EXPIRED_ROCKET_REFUND = "expired_rocket_refund";

  private final Context appContext;

  PrideviaPushNotificationBuilder(Context ctx) {
    this.appContext = ctx.getApplicationContext();
  }
  
  @Override
  public Notification buildNotification(String message, Map<String, String> extras) {
    String type = extras.get(PUSH_NOTIFICATION_KEY_TYPE);
    String title = null;
    String pushMessage = null;

    RemoteViews contentView = null;
    
    // A missing track or station extra is formatted by String.format as the text "null".
    if (PUSH_NOTIFICATION_TYPE_ROCKET_ONAIR.equals(type)) { 
      title = "Your rocket is on the air!";
      contentView = new RemoteViews(this.appContext.getPackageName(), R.layout.push_notification_rocket_on_air);
      String tname = extras.get(PUSH_NOTIFICATION_KEY_TRACK_TITLE);
      String sname = extras.get(PUSH_NOTIFICATION_KEY_STATION_NAME);
      pushMessage = String.format("\"%s\" is now playing on %s", tname, sname);
    }
    else if (PUSH_NOTIFICATION_TYPE_FULL_ROCKS.equals(type)) {
      title = "Bonus rocket!";
      contentView = new RemoteViews(this.appContext.getPackageName(), R.layout.push_notification_layout);
      
      String tname = extras.get(PUSH_NOTIFICATION_KEY_TRACK_TITLE);
      String sname = extras.get(PUSH_NOTIFICATION_KEY_STATION_NAME);
      pushMessage = String.format("\"%s\" just earned full rocks on %s", tname, sname);
    }
    else if (PUSH_NOTIFICATION_TYPE_EXPIRED_ROCKET_REFUND.equals(type)) {
      title = "Relaunch your rocket!";
      contentView = new RemoteViews(this.appContext.getPackageName(), R.layout.push_notification_layout);
      
      String tname = extras.get(PUSH_NOTIFICATION_KEY_TRACK_TITLE);
      pushMessage = String.format("Your rocket expired for \"%s\".  You got the rocket back, so let it fly!", tname);
    }
    else if (PUSH_NOTIFICATION_TYPE_NEW_STATION.equals(type)) {
      title = "There's a new Pridevia Station!";
      contentView = new RemoteViews(this.appContext.getPackageName(), R.layout.push_notification_layout);

      String sname = extras.get(PUSH_NOTIFICATION_KEY_STATION_NAME);
      pushMessage = String.format("Fresh Pridevia! Tune into all new %s", sname);
    }
    else if (PUSH_NOTIFICATION_TYPE_GENERIC.equals(type)) {
      title = extras.get(PUSH_NOTIFICATION_KEY_TITLE);
      contentView = new RemoteViews(this.appContext.getPackageName(), R.layout.push_notification_generic);
    }
    
    Notification note = null;
    // Each branch that can set a title also sets contentView, so contentView is non-null inside
    // this block.
    if (title != null) {
      CharSequence tickerText = title;
      long when = System.currentTimeMillis();
      CharSequence contentTitle = title;
      CharSequence contentText = null;
      if (null != pushMessage) {
        contentText = pushMessage;
      }
      else {
        contentText = message;
      }
      
      Intent notificationIntent = new Intent(appContext, PushNotificationIntentReceiver.class);
      notificationIntent.setAction("com.urbanairship.push.NOTIFICATION_OPENED");
      for (Map.Entry<String, String> entry : extras.entrySet()) {
        notificationIntent.putExtra(entry.getKey(), entry.getValue());
      }
      
      // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and replaces
      // its extras with this push's extras.
      PendingIntent pendingNotificationIntent = PendingIntent.getBroadcast(appContext, 0, 
              notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      
      note = new Notification();
      // Vibrate
      note.defaults |= Notification.DEFAULT_VIBRATE;
      // Auto-cancel removes the notification once the user taps it.
      note.flags |= Notification.FLAG_AUTO_CANCEL;
      note.contentIntent = pendingNotificationIntent;
      note.tickerText = tickerText;
      note.icon = R.drawable.options_aboutjelli;
      note.when = when;
      
      // Follows the device's 12- or 24-hour setting; this is the time of building, the same moment
      // as when.
      String timeStr = DateFormat.getTimeFormat(this.appContext).format(new Date());
      contentView.setTextViewText(R.id.subject, contentTitle);
      contentView.setTextViewText(R.id.message, contentText);
      contentView.setTextViewText(R.id.timestamp, timeStr);
      
      note.contentView = contentView;
    }
    
    return note;
  }

  @Override
  public int getNextId(String message, Map<String, String> extras) {
    // Every notification gets the same id, 100.
    return 100;
  }

}
