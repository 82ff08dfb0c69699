package com.pridevia.android.core;

/**
 * Allow other classes/companents to update the station.
 *
 */
public interface UpdateStation {
	//Updates the station
	public void onUpdateStation();
}
