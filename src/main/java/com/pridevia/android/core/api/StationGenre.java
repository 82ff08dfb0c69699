/*
 * Pairs a Genre with the identities of its stations; the no-argument constructor gives a null
 * genre and an empty identity array, the other keeps both references as passed, null included.
 */
package com.pridevia.android.core.api;

@SuppressWarnings( { "ClassExplicitlyExtendsObject", "PublicInnerClass" } )
public final class StationGenre
{
    private static final String[] EMPTY_STATION_IDENTITIES_ARRAY = new String[0];

	public final Genre genre;
	public final String[] stationIdentities;

	
	public StationGenre( )
	{
		genre = null;
		stationIdentities = EMPTY_STATION_IDENTITIES_ARRAY;
	}
	
	public StationGenre( Genre genre, String[] stationIdentities )
	{
		this.genre = genre;
		this.stationIdentities = stationIdentities;
	}
}
