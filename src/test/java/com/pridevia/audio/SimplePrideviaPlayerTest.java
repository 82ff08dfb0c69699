/*
 * Starts the playback service on a local stream under different simulated networks. The player's
 * lowWaterMark is read through reflection to see how much it buffers before playing. network
 * replaces the active NetworkInfo that the ConnectivityManager shadow returns. It is set before
 * play, so the mark read right after playStream reflects it. Each test gets a fresh host and a
 * zeroed sample counter, and tearDown stops the service before closing the host.
 */
package com.pridevia.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.pridevia.AppHost;
import com.pridevia.audio.SimplePrideviaPlayer.PlayerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The stream player's network rules, through the playback service: how much it buffers on which
 * network, waiting for a usable one, and connecting again when the stream drops.
 */
@RunWith(RobolectricTestRunner.class)
public class SimplePrideviaPlayerTest {

	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		AudioOut.samples.set(0);
	}

	@After
	public void tearDown() {
		host.playbackService.stop();
		host.close();
	}

	/**
	 * type is a ConnectivityManager constant and subtype a TelephonyManager one; the info is
	 * always reported as connected and available.
	 */
	private void network(int type, int subtype) {
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype,
				true, NetworkInfo.State.CONNECTED));
	}

	/** Plays the stand-in's stream; returns how many bytes the player buffers before it plays. */
	private int play() {
		host.playbackService.playStream("http://localhost:" + host.server.streamPort() + "/stream/station_31", "station_31", "Pride Rock");
		// The player field is private, so it is read by name; this relies on playStream having
		// created the player already.
		return ReflectionHelpers.<SimplePrideviaPlayer>getField(host.playbackService, "simplePrideviaPlayer").lowWaterMark;
	}

	@Test
	public void waitsForAFastEnoughNetworkAndBuffersMoreOnASlowOne() throws Exception {
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
		// EDGE gives 80000 bytes, four times the 20000 used on the default network in the other
		// test.
		assertEquals(80000, play());
		// 2.5 s later the player is still PREPARING and has not even opened the stream, so on EDGE
		// it waits rather than plays.
		host.settle(2500);
		assertEquals(PlayerState.PREPARING, host.playbackService.getState());
		assertEquals(0, host.heard("STREAM /stream/station_31 -> playing"));
		// Switching to Wi-Fi lets the same request connect and play, with no second playStream
		// call.
		network(ConnectivityManager.TYPE_WIFI, 0);
		assertTrue(host.until(() -> host.playbackService.isPlaying() && AudioOut.samples.get() > 0));
		assertEquals(1, host.heard("STREAM /stream/station_31 -> playing"));
	}

	@Test
	public void connectsAgainWhenTheStreamDrops() throws Exception {
		// With no network set by the test, the player buffers 20000 bytes.
		assertEquals(20000, play());
		assertTrue(host.until(() -> host.playbackService.isPlaying() && AudioOut.samples.get() > 0));
		// dropStreams cuts the open stream; a second STREAM log line shows that the player
		// connected again by itself.
		host.server.dropStreams();
		assertTrue(host.until(() -> host.heard("STREAM /stream/station_31 -> playing") == 2));
		// The count is sampled after the reconnect, so the next wait proves that audio flows again
		// and not merely that the counter was above zero before.
		long before = AudioOut.samples.get();
		assertTrue(host.until(() -> host.playbackService.isPlaying() && AudioOut.samples.get() > before));
	}
}
