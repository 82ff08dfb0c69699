package com.pridevia.tracklist;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * An interface to handle the various actions that can be triggered by user interactions.
 */
public interface TrackActionListener {

	/**
	 * Add/remove a minus one
	 * @param entry
	 * @param stationIdentity
	 * @param withAnimation
	 * @param guessedPosition The row position in the list
	 * @param callback optional callback to notify when operation is in progress and has ended
	 */
	public void onMinusOne(TrackListEntry entry, String stationIdentity, boolean withAnimation, int guessedPosition, TrackActionCallback callback);
	
	/**
	 * Add/remove a plus one
	 * @param entry
	 * @param stationIdentity
	 * @param alreadyRemoved Will be removed when true
	 * @param guessedPosition The row position in the list
	 * @param callback optional callback to notify when operation is in progress and has ended
	 */
	public void onPlusOne(TrackListEntry entry, String stationIdentity, boolean alreadyRemoved, int guessedPosition, TrackActionCallback callback);
	
	/**
	 * Make a rocket powerup
	 * @param entry A track list entry
	 * @param stationIdentity
	 * @param groupPosition The row position in the list
	 * @param rocketButton
	 * @param rocketsRemaining
	 * @param expandedOverlay
	 * @param callback optional callback to notify when operation is in progress and has ended
	 */
	public void onRocketPowerup(TrackListEntry entry, String stationIdentity, int groupPosition, Button rocketButton, TextView rocketsRemaining, ImageView expandedOverlay, TrackActionCallback callback);

	/**
	 * Make a Bomb!!! powerup
	 * @param entry A track list entry
	 * @param stationIdentity
	 * @param groupPosition The row position in the list
	 * @param bombButton
	 * @param bombsRemaining
	 * @param expandedOverlay
	 * @param callback optional callback to notify when operation is in progress and has ended
	 */
	public void onBombPowerup(TrackListEntry entry, String stationIdentity, int groupPosition, Button bombButton, TextView bombsRemaining, ImageView expandedOverlay, TrackActionCallback callback);
	
	/**
	 * Show more info about the entry
	 * @param entry
	 * @param stationIdentity
	 * @param groupPosition
	 * @param callback optional callback to notify when operation is in progress and has ended
	 */
	public void onShowMore(TrackListEntry entry, String stationIdentity, int groupPosition, TrackActionCallback callback);

	/**
	 * Add/remove track as favorite
	 * @param entry
	 * @param stationIdentity
	 * @param groupPosition
	 * @param callback
	 */
	public void onAddRemoveAsFavorite(TrackListEntry entry, String stationIdentity, int groupPosition, TrackActionCallback callback);
}
