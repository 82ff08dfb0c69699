/*
 * Java side of the native audio library. It loads the library once, when the class is first used,
 * and tracks whether the native engine is running. init and shutdown are guarded by these flags,
 * and the MP3 decoder natives take a handle returned by nativeMP3Decoder_create.
 */
package com.pridevia.audio;

import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public class Engine {

    protected final static String TAG = Engine.class.getSimpleName();

    protected static boolean isLibraryLoaded = false;
    protected static boolean isEngineInitialized = false;

    static {
        try {
            System.loadLibrary("native-audio-jni");
            isLibraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            // Load failure is only logged. isLibraryLoaded stays false, and init then returns
            // false without calling native code.
            Log.e(TAG, "couldn't load native audio library", e);
        }
    }

    public static boolean init() {
        Log.v(TAG, "called: init");
        if (isEngineInitialized) {
            Log.i(TAG, "init called again - ignore");
        } else if (! isLibraryLoaded ) {
            Log.i(TAG, "init called, native lib could not be loaded");
        } else {
            // The engine counts as initialized only if the native call returns true, and a false
            // result lets a later init retry.
            isEngineInitialized = nativeEngine_init();
        }
        return isEngineInitialized;
    }

    public static void shutdown() {
        Log.v(TAG,"called: shutdown");
        if (!isEngineInitialized) {
            Log.i(TAG, "shutdown called but not initialized - ignore");
        } else {
            nativeEngine_shutdown();
            isEngineInitialized = false;
        }
    }

    /* Native methods, provided by the native-audio-jni library */
    protected static native boolean nativeEngine_init();
    protected static native boolean nativeEngine_shutdown();

    protected static native long nativeMP3Decoder_create();
    protected static native void nativeMP3Decoder_destroy(long decoder);
    protected static native void nativeMP3Decoder_reset(long decoder);
    protected static native int nativeMP3Decoder_decode(long decoder, ByteBuffer rawData, ShortBuffer frameData) throws IOException;
    protected static native int nativeMP3Decoder_getSampleRate(long decoder);
    protected static native int nativeMP3Decoder_getNumChannels(long decoder);
}
