/*
 * Indexes a snapshot of stations for fast lookups. The Builder takes raw arrays, and build()
 * derives a station-by-identity map, its key set, genre name to station identities, the stations
 * whose affiliates report broadcasting, and each station's on-air track, then passes them to the
 * private constructor. build() needs stations, stationOnAirTrackData and
 * affiliateBroadcastStatusData set to non-null arrays, since each is looped over; stationGenres is
 * only passed through.
 */
package com.pridevia.android.core.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings( {
    "PublicInnerClass",
    "ClassExplicitlyExtendsObject",
} )
public class TunerState
{
    public static final class Builder
    {
        /**
         * Raw inputs set by the setters; nothing is computed until build().
         */
        private Station[] stations;
        private StationGenre[] stationGenres;
        private StationOnAirTrackData[] stationOnAirTrackData;
        private AffiliateBroadcastStatus[] affiliateBroadcastStatusData;


        /**
         * Derived fields, filled only by build() and then read by the TunerState constructor.
         */
        private Set<String> allStationIdentities;
        private Set<String> broadcastingStationIdentities;
        private Map<String, List<String>> genreStationIdentityListMap;
        private Map<String, Track> stationIdentityOnAirTrackMap;
        private Map<String, Station> stationIdentityStationMap;


        public Builder setStations( Station[] stations )
        {
            this.stations = stations;
            return this;
        }


        public Builder setStationGenres( StationGenre[] stationGenres )
        {
            this.stationGenres = stationGenres;
            return this;
        }


        public Builder setStationOnAirTrackData( StationOnAirTrackData[] stationOnAirTrackData )
        {
            this.stationOnAirTrackData = stationOnAirTrackData;
            return this;
        }


        @SuppressWarnings( { "UnusedDeclaration" } )
        public Builder setAffiliateBroadcastStatusData( AffiliateBroadcastStatus[] affiliateBroadcastStatusData )
        {
            this.affiliateBroadcastStatusData = affiliateBroadcastStatusData;
            return this;
        }


        public TunerState build( )
        {
            // The affiliate map is built first because computeBroadcastingStationIdentitySet
            // resolves affiliate names through it.
            Map<String, String> affiliateStationIdentityMap = buildAffiliateStationIdMap( stations );
            stationIdentityStationMap = buildStationIdMap( stations );
            // keySet() is a view backed by the map, so allStationIdentities always matches
            // stationIdentityStationMap, including removals made through either.
            allStationIdentities = stationIdentityStationMap.keySet();

            genreStationIdentityListMap = computeGenreStationIdentityListMap( stations );

            broadcastingStationIdentities = computeBroadcastingStationIdentitySet( affiliateStationIdentityMap, affiliateBroadcastStatusData );

            stationIdentityOnAirTrackMap = buildStationIdOnAirTrackMap( stationOnAirTrackData );

            return new TunerState( this );
        }


        /**
         * Maps each broadcaster name to the station listing it; if two stations list one name the
         * later station in the array wins. Example: A with ["x"] then B with ["x","y"] gives x→B
         * and y→B.
         */
        private static Map<String, String> buildAffiliateStationIdMap( Station[] stations )
        {
            Map<String, String> affiliateStationMap = new HashMap<>();
            for ( Station station : stations )
            {
                for ( String affiliateName : station.broadcasters )
                {
                    affiliateStationMap.put( affiliateName, station.identity );
                }
            }
            return Collections.unmodifiableMap( affiliateStationMap );
        }


        /**
         * Duplicate identities keep the last station in the array, and a null identity becomes a
         * single null key.
         */
        private static Map<String, Station> buildStationIdMap( Station[] stations )
        {
            Map<String, Station> stationIdMap = new HashMap<>();
            for ( Station station : stations )
            {
                stationIdMap.put( station.identity, station );
            }
            return stationIdMap;
        }



        /**
         * A later entry for the same station overwrites an earlier one; a null onAirTrack is
         * stored as a mapped null, which get() cannot tell from an absent station.
         */
        private static Map<String, Track> buildStationIdOnAirTrackMap( StationOnAirTrackData[] stationOnAirTrackData )
        {
            Map<String, Track> stationIdOnAirTrackMap = new HashMap<>();
            for ( StationOnAirTrackData datum : stationOnAirTrackData )
            {
                stationIdOnAirTrackMap.put( datum.stationIdentity, datum.onAirTrack );
            }
            return stationIdOnAirTrackMap;
        }


        /**
         * A station is kept only if its affiliate name is known and reports broadcasting, and
         * several such affiliates of one station give one entry. Example: x broadcasting and y
         * not, both mapped to B, plus unknown z, gives {B}.
         */
        private static Set<String> computeBroadcastingStationIdentitySet( Map<String, String> affiliateStationIdentityMap, AffiliateBroadcastStatus[] broadcastStatusData )
        {
            Set<String> stationIdentitySet = new HashSet<>();
            for ( AffiliateBroadcastStatus datum : broadcastStatusData )
            {
                String stationIdentity = affiliateStationIdentityMap.get( datum.affiliateName );
                if ( stationIdentity != null && datum.isBroadcasting )
                {
                    stationIdentitySet.add( stationIdentity );
                }
            }
            return stationIdentitySet;
        }


        /**
         * Groups station identities under each current genre name in station order. Example: A
         * with rock and pop, then B with rock, gives rock→[A,B] and pop→[A]; a station listing one
         * genre twice appears twice in that list.
         */
        private static Map<String, List<String>> computeGenreStationIdentityListMap( Station[] stations )
        {
            Map<String, List<String>> result = new HashMap<>();
            for ( Station station : stations )
            {
                for ( TrendingStationGenre genre : station.currentGenres )
                {
                    List<String> genreStationIdentityList = result.get( genre.name );
                    if ( genreStationIdentityList == null )
                    {
                        genreStationIdentityList = new ArrayList<>();
                        result.put( genre.name, genreStationIdentityList );
                    }
                    genreStationIdentityList.add( station.identity );
                }
            }
            return result;
        }
    }


    // These are the builder's own collections, not copies, and none of them is wrapped
    // unmodifiable.
    public final Set<String> allStationIdentities;
    public final Set<String> broadcastingStationIdentities;
    public final Map<String, List<String>> genreStationIdentityListMap;
    public final Map<String, Track> stationIdentityOnAirTrackMap;
    public final Map<String, Station> stationIdentityStationMap;
    // Taken straight from setStationGenres without processing; null if never set.
    public final StationGenre[] stationGenres;


    private TunerState( Builder builder )
    {
        allStationIdentities = builder.allStationIdentities;
        broadcastingStationIdentities = builder.broadcastingStationIdentities;
        genreStationIdentityListMap = builder.genreStationIdentityListMap;
        stationIdentityOnAirTrackMap = builder.stationIdentityOnAirTrackMap;
        stationIdentityStationMap = builder.stationIdentityStationMap;
        stationGenres = builder.stationGenres;
    }
}
