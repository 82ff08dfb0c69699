/*
 * Delivers pushes through PushManager and checks the notifications the app builds and the links
 * they open. push turns alternating key and value strings into the push extras and delivers them.
 * It then looks up the posted notification by the returned id, or gives null when the id is
 * negative. The first test follows a rocket push from its notification through the broadcast to
 * the station being tuned both in the app and on the server.
 */
package com.pridevia.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pridevia.AppHost;
import com.urbanairship.push.PushManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J19: a push becomes a notification, and opening it opens the app on the station it names.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	@After
	public void tearDown() {
		host.close();
	}

	private Notification push(String alert, String... extras) {
		Map<String, String> map = new HashMap<String, String>();
		// Extras are read as key, value pairs, so their count must be even.
		for (int i = 0; i < extras.length; i += 2) {
			map.put(extras[i], extras[i + 1]);
		}
		int id = PushManager.shared().deliverPush(alert, map);
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		return id < 0 ? null : shadowOf(nm).getNotification(id);
	}

	@Test
	public void openedRocketPushTunesItsStation() throws Exception {
		host.signIn("alex", "rainbow1");
		// Signing in sets the push alias to the user id with an android suffix.
		assertEquals("user_1_android", PushManager.shared().getAlias());
		PrideviaTabWidget tabs = host.launch();

		Notification note = push("rocket", "type", "rocket_onair", "station", "station_32", "station_name", "Spectrum Pop",
				"track_title", "Sugar Static");
		assertEquals("Your rocket is on the air!", note.tickerText);
		// The custom content view is inflated into a throwaway parent so the message the app put
		// in it can be read.
		View shown = note.contentView.apply(host.app, new FrameLayout(host.app));
		assertEquals("\"Sugar Static\" is now playing on Spectrum Pop",
				((TextView) shown.findViewById(com.pridevia.radio.R.id.message)).getText().toString());
		note.contentIntent.send();
		// The content intent is a broadcast; delivering broadcasts lets the app's receiver start
		// the activity with the station link.
		host.deliverBroadcasts();
		Intent opened = shadowOf(host.app).getNextStartedActivity();
		assertEquals("jelliradio://station/station_32", opened.getDataString());

		// Delivering the link to the running app tunes the station locally and on the server, and
		// shows the station screen in the tabs.
		host.deliver(opened);
		assertEquals("station_32", PrideviaUserProperties.getInstance().getCurrentStationIdentity());
		assertEquals("station_32", host.server.state().userProperties("user_1").get("stationIdentity"));
		assertEquals(PrideviaStationActivity.class, tabs.getCurrentActivity().getClass());
	}

	@Test
	public void pushKindsBuildTheirNotifications() throws Exception {
		// a new station opens through the newstation link, which refreshes the station data first
		push("new", "type", "new_station", "station", "station_33", "station_name", "Night Pulse").contentIntent.send();
		host.deliverBroadcasts();
		assertEquals("jelliradio://newstation/station_33", shadowOf(host.app).getNextStartedActivity().getDataString());
		// a generic push takes its title from the push and needs one; an unknown type shows nothing
		assertEquals("Hello", push("message", "type", "generic", "title", "Hello").tickerText);
		// A generic push without a title posts nothing.
		assertNull(push("message", "type", "generic"));
		assertNull(push("message", "type", "unknown"));
	}
}
