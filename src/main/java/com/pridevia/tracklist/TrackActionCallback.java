package com.pridevia.tracklist;

/**
 * Interface to call back after a user has called certain actions on a list item
 * 
 */
public interface TrackActionCallback {
	
	/** a local change has started */
	public void onLocalChangeStarted();

	/** hide waiting indicators now */
	public void onLocalChangeCompleted();

}
