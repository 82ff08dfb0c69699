/*
 * Marks the native library as not loaded so that the playback service plays through MediaPlayer.
 * It then plays a station from the title bar and counts the listen-event calls the server logs.
 * idle moves the main looper's clock and then lets background work settle, so the 10 s continue
 * cadence can be checked on both sides of the mark, at 9 s and at 10 s.
 */
package com.pridevia.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;

import com.pridevia.AppHost;
import com.pridevia.android.core.PrideviaTabWidget;
import com.pridevia.android.core.api.SetCurrentStationRequest;
import com.pridevia.radio.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Without the native decoder library the service plays through MediaPlayer; the listen events keep
 * their time: a start once playing, a continue every 10 s, one stop, then none until playing again
 * starts a new event.
 */
@RunWith(RobolectricTestRunner.class)
public class ListenEventTaskTest {

	private AppHost host;

	@After
	public void tearDown() {
		// Engine's flags are static, so this puts the library flag back for later tests even when
		// this one fails.
		Engine.isLibraryLoaded = true;
		host.close();
	}

	/**
	 * Moving the looper clock only runs the due callbacks; settle(300) gives work started by them
	 * time to reach the server before the counts are read.
	 */
	private void idle(int seconds) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		host.settle(300);
	}

	@Test
	public void mediaPlayerPlaysWithoutTheLibraryAndListenEventsKeepTime() throws Exception {
		// as if System.loadLibrary had failed when Engine was loaded
		Engine.isLibraryLoaded = false;
		// Also cleared, so that nothing treats the engine as already set up by an earlier test.
		Engine.isEngineInitialized = false;
		AudioOut.mediaPlayerReadsUrls(3600000);
		host = new AppHost();
		// Stores station_31 as alex's current station between two sign-ins, so the launch starts
		// with it tuned.
		host.signIn("alex", "rainbow1");
		host.request(new SetCurrentStationRequest("station_31"));
		host.signIn("alex", "rainbow1");
		PrideviaTabWidget tabs = host.launch();
		Button play = tabs.findViewById(R.id.playButton);

		play.performClick();
		assertTrue(host.until(() -> host.playbackService.isPlaying()));
		assertEquals(1, host.heard("STREAM /stream/station_31 -> playing"));
		assertTrue(host.until(() -> host.heard("recordStationStartListenEvent -> ok") == 1));
		// At 9 s no continue event has been sent; the next second crosses the 10 s mark and the
		// first one follows.
		idle(9);
		assertEquals(0, host.heard("recordStationListenEvent -> ok"));
		idle(1);
		assertTrue(host.until(() -> host.heard("recordStationListenEvent -> ok") == 1));
		// Another 10 s of clock gives the second continue event.
		idle(10);
		assertTrue(host.until(() -> host.heard("recordStationListenEvent -> ok") == 2));

		// A second tap stops the playback and sends exactly one stop event.
		play.performClick();
		assertTrue(host.until(() -> host.heard("recordStationStopListenEvent -> ok") == 1));
		// 30 quiet seconds after the stop, none of the three counts moves, so the 10 s timer does
		// not outlive the stop.
		idle(30);
		assertEquals(1, host.heard("recordStationStartListenEvent -> ok"));
		assertEquals(2, host.heard("recordStationListenEvent -> ok"));
		assertEquals(1, host.heard("recordStationStopListenEvent -> ok"));

		// playing again opens an event of its own, not a continue of the stopped one
		play.performClick();
		assertTrue(host.until(() -> host.heard("recordStationStartListenEvent -> ok") == 2));
		// The new start is not followed at once by a continue, so the continue count stays at 2.
		assertEquals(2, host.heard("recordStationListenEvent -> ok"));
	}
}
