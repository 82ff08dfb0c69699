package com.pridevia.audio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public class MP3Decoder {

    /**
     * The native handle. 0 means released, so a second release() does nothing.
     */
    private long hDecoder;

    public MP3Decoder() {
        hDecoder = Engine.nativeMP3Decoder_create();
    }

    public void release() {
        if (hDecoder != 0) {
            Engine.nativeMP3Decoder_destroy(hDecoder);
            hDecoder = 0;
        }
    }

    /**
     * This and the remaining methods pass the handle unchecked, so do not call them after
     * release().
     */
    public void reset() {
        Engine.nativeMP3Decoder_reset(hDecoder);
    }

    /*
     * Decodes MP3 data from in into 16-bit samples in out.
     */
    public int decode(ByteBuffer in, ShortBuffer out) throws IOException {
        return Engine.nativeMP3Decoder_decode(hDecoder, in, out);
    }

    /* number of samples per second this decoder is set for */
    public int getSampleRate() {
        return Engine.nativeMP3Decoder_getSampleRate(hDecoder);
    }

    /*
     * Number of audio channels, typically 2 for stereo.
     */
    public int getNumChannels() {
        return Engine.nativeMP3Decoder_getNumChannels(hDecoder);
    }
}
