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

	public static final AtomicLong samples = new AtomicLong();
	/** The track written to last. */
	public static volatile AudioOut playing;
	public volatile float volume = 1;

	@RealObject
	private AudioTrack track;

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
		samples.addAndGet(size);
		playing = this;
		try {
			Thread.sleep(size * 1000L / (track.getSampleRate() * track.getChannelCount()));
		} catch (InterruptedException e) {
		}
		return size;
	}

	@Implementation
	protected void native_setVolume(float left, float right) {
		volume = left;
	}

	/**
	 * The host's media engine: Robolectric's MediaPlayer prepares a URL only once it has read from
	 * it (it never prepares one it cannot reach), then plays it for an hour.
	 */
	public static void mediaPlayerReadsUrls() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			int delay;
			try (InputStream in = new URL(ReflectionHelpers.<String>getField(source, "dataSource")).openStream()) {
				delay = in.read() < 0 ? -1 : 0;
			} catch (IOException e) {
				delay = -1;
			}
			return new ShadowMediaPlayer.MediaInfo(3600000, delay);
		});
	}
}
