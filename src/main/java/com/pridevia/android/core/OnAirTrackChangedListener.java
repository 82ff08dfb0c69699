package com.pridevia.android.core;

import com.pridevia.android.core.api.Track;

/**
 * <p>
 * Interface to receive notification when the track that is being broadcast
 * to the user's device has changed.
 * </p>
 */
public interface OnAirTrackChangedListener {

	/**
	 * Invoked when the track that is being broadcast to the user's device has
	 * changed.
	 * 
	 * @param theTrack
	 *            the new track
	 * @param theStartTime
	 *            the start time for the new track
	 */
	void onTrackChanged(Track theTrack, long theStartTime);

}
