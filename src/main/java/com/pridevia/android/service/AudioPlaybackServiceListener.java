/*
 * Callbacks for one stream's state as playback changes. Every method names the stream by URL, and
 * the buffering call also reports a percent and whether the stream is playing.
 */
package com.pridevia.android.service;

/**
 * Receives the state changes of the stream that AudioPlaybackService plays. Each call carries the
 * stream's URL.
 */
public interface AudioPlaybackServiceListener {

	void onStreamStart(String url);

	void onStreamStop(String url);

	void onStreamError(String url);

	void onStreamMute(String url);

	void onStreamUnmute(String url);

	void onStreamBuffer(String url, int percent, boolean isPlaying);
}
