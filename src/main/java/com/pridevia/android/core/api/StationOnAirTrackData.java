/*
 * Pairs a station identity with its on-air Track; TunerState turns an array of these into an
 * identity-to-track map.
 */
package com.pridevia.android.core.api;

@SuppressWarnings( { "ClassExplicitlyExtendsObject" } )
public final class StationOnAirTrackData
{
    public final String stationIdentity = null;
    public final Track onAirTrack = null;


    private StationOnAirTrackData( ) {}
}
