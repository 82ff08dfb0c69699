/*
 * Drives the audio test screen's two play buttons against a local server on port 80. Each button
 * must open the stream once, reach playing, and stop on a second tap. The label shares a parent
 * with the buttons, so children 1 and 2 of that parent are the decoder button and the MediaPlayer
 * button. AudioOut.samples is zeroed first, so any count above zero comes from this run.
 */
package com.pridevia.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridevia.AppHost;
import com.pridevia.radio.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J22: the audio test screen plays its fixed stream address, radio-stream.example on port 80,
 * which the test JVM's hosts file (pom.xml) points at this machine: through the native decoder,
 * then through MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTestTest {

	private AppHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void decoderTestThenMediaPlayerTestPlayTheStream() throws Exception {
		host = new AppHost(80);
		// Set before the activity is built, so the MediaPlayer path later in the test already sees
		// it.
		AudioOut.mediaPlayerReadsUrls(3600000);
		AudioOut.samples.set(0);
		AudioTest screen = Robolectric.buildActivity(AudioTest.class).setup().get();
		TextView label = screen.findViewById(R.id.bufferlabel);
		ViewGroup buttons = (ViewGroup) label.getParent();

		buttons.getChildAt(1).performClick();
		// The sample count starts at zero, so a positive value shows that data reached AudioOut
		// and not just that the connection opened.
		assertTrue(host.until(() -> AudioOut.samples.get() > 0));
		assertEquals(1, host.heard("STREAM /stream/station_31 -> playing"));
		// Advances the main looper a second so that pending main-thread updates to the label have
		// run before its text is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(label.getText().toString().matches("player running, buffer filled: \\d+ %"));
		// A second tap on the same button stops the player, and the label then shows a fixed text
		// instead of the buffer percentage.
		buttons.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("player stopped", label.getText().toString());

		buttons.getChildAt(2).performClick();
		assertTrue(host.until(() -> screen.mediaPlayer.isPlaying()));
		// The count covers the whole test, so 2 means the MediaPlayer button opened exactly one
		// new stream connection.
		assertEquals(2, host.heard("STREAM /stream/station_31 -> playing"));
		buttons.getChildAt(2).performClick();
		// Stopping through the button clears the screen's mediaPlayer field rather than leaving a
		// stopped player in it.
		assertNull(screen.mediaPlayer);
	}
}
