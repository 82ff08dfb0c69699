/*
 * Exercises the session of the host's playback service through playStream, stop and getState.
 * Whether the service is in the foreground stands for whether its now-playing notification is up.
 * The play helper always names station_31. tearDown stops playback before closing the host, so no
 * stream outlives a test.
 */
package com.pridevia.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.pridevia.AppHost;
import com.pridevia.android.core.api.GetStationStreamUrlRequest;
import com.pridevia.audio.SimplePrideviaPlayer.PlayerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The playback service's session around a stream: the Wi-Fi lock and the now-playing notification
 * that a play takes and a stop gives back, and the station it holds meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackServiceTest {

	private AppHost host;
	private String stream;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		// The stream address points at the host server's stream port, with station_31 as the path.
		stream = "http://localhost:" + host.server.streamPort() + "/stream/station_31";
	}

	@After
	public void tearDown() {
		host.playbackService.stop();
		host.close();
	}

	private boolean play(String url) {
		return host.playbackService.playStream(url, "station_31", "Pride Rock");
	}

	private boolean inForeground() {
		// Reads the shadow's record of whether the service was last stopped from the foreground.
		return !shadowOf(host.playbackService).isForegroundStopped();
	}

	@Test
	public void theStationAskedForAgainWhileBufferingKeepsBuffering() throws Exception {
		// on EDGE the player waits for a faster network, buffering
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// An active mobile EDGE connection, which the player treats as too slow to start on.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED));
		assertTrue(play(stream));
		// A second request for the same stream returns false and starts nothing new, and the first
		// stays in PREPARING.
		assertFalse(play(stream));
		host.settle();
		assertEquals(PlayerState.PREPARING, host.playbackService.getState());
		assertTrue(inForeground());
	}

	@Test
	public void aStreamThatCannotStartLeavesTheStationFree() throws Exception {
		// The space makes the address unusable: play returns false and the service never enters
		// the foreground. A later valid address still plays.
		assertFalse(play(stream.replace("station_31", "station 31")));
		assertFalse(inForeground());
		assertTrue(play(stream));
		// until polls the condition instead of settling once, because playback starts on other
		// threads.
		assertTrue(host.until(() -> host.playbackService.isPlaying()));
	}

	@Test
	public void theStationImageArrivingAfterAStopBringsNoNotificationBack() throws Exception {
		// the stations' stream and image addresses are known, as once the tuner has loaded
		assertTrue(play(host.request(new GetStationStreamUrlRequest("station_31")).streamUrl));
		host.playbackService.stop();
		host.settle();
		assertFalse(inForeground());
	}

	@Test
	public void aStationAskedForBeforeTheGameServiceConnectsIsNotPlayed() throws Exception {
		// buildService makes the service without creating it, and onCreate is then called by hand.
		ServiceController<AudioPlaybackService> started = Robolectric.buildService(AudioPlaybackService.class);
		// Android creates the service; its game service connection comes later
		started.get().onCreate();
		// The request comes before any game service connection, so the player stays IDLE.
		started.get().playStationStream("station_31", "Pride Rock");
		host.settle();
		assertEquals(PlayerState.IDLE, started.get().getState());
		started.destroy();
	}
}
