/*
 * Robolectric shadows for audio output. Writes of 16-bit samples to an AudioTrack are counted in a
 * shared counter, take as long as their samples would take to play, and mark that track as the one
 * playing. Each track keeps the volume last set on it. mediaPlayerReadsUrls installs a provider
 * that decides, per source, whether a MediaPlayer prepares.
 */
package com.pridevia.audio;

import android.media.AudioTrack;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's sound output. Robolectric's AudioTrack drops 16-bit writes; this one counts the
 * samples written, plays them out in real time (a write lasts as long as its samples do, as a full
 * track's buffer makes it) and keeps each track's volume.
 */
@Implements(AudioTrack.class)
public class AudioOut extends ShadowAudioTrack {

	/**
	 * The total count of shorts written by every track. Nothing here ever resets it.
	 */
	public static final AtomicLong samples = new AtomicLong();
	/** The track written to last. */
	public static volatile AudioOut playing;
	/**
	 * The left-channel volume last set on this track, 1 until it is set.
	 */
	public volatile float volume = 1;

	@RealObject
	private AudioTrack track;

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
		// The count rises before the sleep, so a reader sees the samples as soon as the write
		// begins.
		samples.addAndGet(size);
		playing = this;
		try {
			// Sleeps size × 1000 / (rate × channels) ms: 88,200 shorts at 44,100 Hz stereo sleep
			// 1,000 ms. An interrupt ends the sleep early and is ignored.
			Thread.sleep(size * 1000L / (track.getSampleRate() * track.getChannelCount()));
		} catch (InterruptedException e) {
		}
		// Reports every sample as written, so the caller never retries part of a write.
		return size;
	}

	@Implementation
	protected void native_setVolume(float left, float right) {
		// Only the left value is kept.
		volume = left;
	}

	/**
	 * The host's media engine, opening a source as SDK 35 does: an http(s) URL is prepared only
	 * once it has been read from (one it cannot reach never is), then plays for the given time; a
	 * source with no scheme is a file, which is not there, and is refused.
	 */
	public static void mediaPlayerReadsUrls(int millis) {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			// The source's address is read from its private dataSource field.
			String url = ReflectionHelpers.getField(source, "dataSource");
			if (!url.matches("https?://.*")) {
				// A null MediaInfo is how a source is refused.
				return null;
			}
			int delay;
			try (InputStream in = new URL(url).openStream()) {
				// Reads one byte. An empty stream, or one that cannot be opened, gives a
				// preparation delay of −1, and the player never prepares; any byte read gives 0,
				// and the player prepares at once.
				delay = in.read() < 0 ? -1 : 0;
			} catch (IOException e) {
				delay = -1;
			}
			return new ShadowMediaPlayer.MediaInfo(millis, delay);
		});
	}
}
