/*
 * Runs the native decoder first on random bytes, then on a real MP3 file. Input goes through a
 * direct buffer and output into a heap buffer of 44100 samples. Unusable input is consumed without
 * output, valid frames fill the PCM buffer and report the stream's format, and after reset only
 * whole frames are decoded from a partial buffer. Engine.init must succeed before any decoder is
 * made.
 */
package com.pridevia.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The native decoder on the stand-in's tone (MPEG-1 Layer III, 64 kbit/s, 44.1 kHz mono, 1152
 * samples a frame) and on bytes that are no MP3.
 */
@RunWith(RobolectricTestRunner.class)
public class MP3DecoderTest {

	@Test
	public void skipsBadDataDecodesWholeFramesAndStartsOverOnReset() throws Exception {
		assertTrue(Engine.init());
		byte[] mp3 = Files.readAllBytes(Paths.get("stubs/server/www/tone.mp3"));
		byte[] junk = new byte[5000];
		// A fixed seed gives the same junk bytes on every run.
		new Random(7).nextBytes(junk);
		MP3Decoder decoder = new MP3Decoder();
		// The input side is a direct buffer; the PCM side is a heap buffer because its backing
		// array is scanned below.
		ByteBuffer raw = ByteBuffer.allocateDirect(100000);
		ShortBuffer pcm = ShortBuffer.allocate(44100);

		raw.put(junk).flip();
		// All 5000 bytes are consumed and no samples come out: the position moves to the limit, so
		// nothing is retried.
		assertEquals(0, decoder.decode(raw, pcm));
		assertEquals(5000, raw.position());
		raw.clear();
		raw.put(mp3).flip();
		// Decoding stops when the PCM buffer is full at 44100 samples, one second of the 44.1 kHz
		// mono tone.
		assertEquals(44100, decoder.decode(raw, pcm));
		assertEquals(44100, pcm.position());
		assertEquals(44100, decoder.getSampleRate());
		assertEquals(1, decoder.getNumChannels());
		short loudest = 0;
		for (short s : pcm.array()) {
			loudest = (short) Math.max(loudest, Math.abs(s));
		}
		// A peak above 1000 shows a tone rather than near silence.
		assertTrue(loudest > 1000);

		// 1000 bytes hold four whole frames; the rest waits for more input
		decoder.reset();
		raw.clear();
		raw.put(mp3, 0, 1000).flip();
		pcm.clear();
		// 4 × 1152 = 4608 samples; the bytes of the fifth frame stay unconsumed, so a second call
		// with no new input yields 0.
		assertEquals(4 * 1152, decoder.decode(raw, pcm));
		assertEquals(0, decoder.decode(raw, pcm));
		decoder.release();
	}
}
