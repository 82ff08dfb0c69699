package com.pridevia.android.core;

import com.pridevia.android.core.api.Track;

/**
 * Pairs a station with the track currently on air. The adapter creates entries with a null track
 * until on-air tracks are updated.
 */
public class StationTunerListEntry {

	private PrideviaStation station;
    private Track onAirTrack;



    /**
	 * Create an entry for a station and its on air track
	 *
	 * @param station
	 * @param onAirTrack
	 */
	public StationTunerListEntry(final PrideviaStation station, final Track onAirTrack) {
		// Goes through the setters, so any logic added to them also applies at construction.
		setStation(station);
		setOnAirTrack(onAirTrack);
	}

	/**
	 * @return the station
	 */
	public PrideviaStation getStation() {
		return station;
	}

	/**
	 * @param station the station to set
	 */
	public void setStation(final PrideviaStation station) {
		this.station = station;
	}

	/**
	 * @return the onAirTrack
	 */
	public Track getOnAirTrack() {
		return onAirTrack;
	}

	/**
	 * @param onAirTrack the onAirTrack to set
	 */
	public void setOnAirTrack(final Track onAirTrack) {
		this.onAirTrack = onAirTrack;
	}

	@Override
	public String toString() {
		return "StationTunerListEntry [station=" + station + ", onAirTrack=" + onAirTrack + "]";
	}

}
