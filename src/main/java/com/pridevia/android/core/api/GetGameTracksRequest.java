/*
 * Describes a single "getGameTracks" request that asks for three groups of tracks on a station at
 * once: the track on air, the on-deck tracks and a paged list of candidate tracks. Each group has
 * its own property list, while page number and page size apply only to the candidate list. Both
 * short constructors forward to the seven-argument one with the DEFAULT_ values. Builder mirrors
 * those defaults with chainable setters, and Response mirrors the three groups, with a single
 * Track for on air and lists for the other two.
 */
package com.pridevia.android.core.api;

import java.util.List;

public final class GetGameTracksRequest extends AbstractStationIdentifiedAlphaApiRequest<GetGameTracksRequest.Response> {

    public static final String ACTION = "getGameTracks";
    public static final int DEFAULT_PAGE_NUM = 1;
    public static final int DEFAULT_PAGE_SIZE = 15;
    /**
     * False in both short constructors and in Builder, so only the seven-argument constructor can
     * set it to true.
     */
    public static final boolean DEFAULT_INCLUDE_TOTAL_NUM_CANDIDATES = false;
    /**
     * The on-air names carry an "onAir" prefix (onAirVote, onAirRocketerIdentity) where the other
     * lists use plain names; the list matches GetOnAirTrackRequest's private default name for
     * name.
     */
    public static final String[] DEFAULT_ON_AIR_PROPERTY_LIST = new String[]{
            "title",
            "artist",
            "artistUrlName",
            "featured",
            "onAirVote",
            "imageSizeSevenUrl",
            "onAirPopularity",
            "onAirPopularitySensitivityForPositivePopularity",
            "onAirPopularitySensitivityForNegativePopularity",
            "userGender",
            "onAirRocketerIdentity",
            "onAirRocketerUserName",
            "onAirRocketerDisplayName",
            "onAirRocketerPhotoSizeTwoUrl",
            "onAirRocketerPhotoSizeFourUrl",
            "onAirRocketerGender",
            "lastPlayTime",
            "favorited",
            "onAirDedications",
            "imageSizeFourUrl",
            "numRocketsForRocketPlay",
            "numRocketsForRocketFullRocks",
            "onAirRemainingSeconds",
            "playDuration",
            "mediaType",
            "isNewInCatalog",
            "onAirVoteable",
            "onAirRocketerClient",
            "favoriteable",
            "amazonBuyLink",
            "amazonBuyPrice",
            "itunesBuyLink",
            "itunesBuyPrice",
            "onAirRocketed",
    };
    /**
     * Same names as the candidate list except that it adds "stationIdentity", leaves out
     * "rocketLifeRemainingSeconds" and lists them in another order.
     */
    public static final String[] DEFAULT_ON_DECK_PROPERTY_LIST = new String[]{
            "stationIdentity",
            "artist",
            "artistUrlName",
            "favorited",
            "dedicatable",
            "dedicated",
            "dedicatedFromMe",
            "featured",
            "rocketable",
            "bombable",
            "imageSizeFourUrl",
            "imageSizeThreeUrl",
            "isNewInCatalog",
            "inCurrentCatalog",
            "blocked",
            "lastPlayTime",
            "rocketed",
            "rocketerClient",
            "rocketerIdentity",
            "score",
            "title",
            "totalNumPlays",
            "userGender",
            "vote",
            "amazonBuyLink",
            "amazonBuyPrice",
            "itunesBuyLink",
            "itunesBuyPrice",
            "imageSizeSevenUrl",
            "rocketAgeInSeconds",
    };
    /**
     * Matches DEFAULT_TRACK_PROPERTY_LIST of GetTracksRequest, GetPlayedTracksRequest and
     * GetOnDeckTracksRequest name for name.
     */
    public static final String[] DEFAULT_CANDIDATE_PROPERTY_LIST = new String[]{
            "title",
            "artist",
            "artistUrlName",
            "score",
            "vote",
            "rocketerClient",
            "rocketerIdentity",
            "rocketed",
            "featured",
            "rocketable",
            "bombable",
            "imageSizeThreeUrl",
            "imageSizeFourUrl",
            "userGender",
            "totalNumPlays",
            "lastPlayTime",
            "favorited",
            "dedicatable",
            "dedicated",
            "dedicatedFromMe",
            "isNewInCatalog",
            "inCurrentCatalog",
            "blocked",
            "amazonBuyLink",
            "amazonBuyPrice",
            "itunesBuyLink",
            "itunesBuyPrice",
            "imageSizeSevenUrl",
            "rocketAgeInSeconds",
            "rocketLifeRemainingSeconds"
    };
    /**
     * Paging applies to the candidate list only; the on-air and on-deck groups take no page
     * settings.
     */
    public final int candidatePageNum;
    public final int candidatePageSize;
    public final boolean includeTotalNumCandidates;
    public final String[] onAirPropertyList;
    public final String[] onDeckPropertyList;
    public final String[] candidatePropertyList;

    /**
     * Arrays are stored by reference, so a caller that later edits a passed array changes this
     * request; the DEFAULT_ arrays are shared the same way by every request built with defaults.
     */
    public GetGameTracksRequest(final int candidatePageNum,
                                final int candidatePageSize,
                                final boolean includeTotalNumCandidates,
                                final String[] onAirPropertyList,
                                final String[] onDeckPropertyList,
                                final String[] candidatePropertyList,
                                final String stationIdentity) {
        super(ACTION, stationIdentity);
        this.candidatePageNum = candidatePageNum;
        this.candidatePageSize = candidatePageSize;
        this.includeTotalNumCandidates = includeTotalNumCandidates;
        this.onAirPropertyList = onAirPropertyList;
        this.onDeckPropertyList = onDeckPropertyList;
        this.candidatePropertyList = candidatePropertyList;
    }

    public GetGameTracksRequest() {
        this(DEFAULT_PAGE_NUM, DEFAULT_PAGE_SIZE, DEFAULT_INCLUDE_TOTAL_NUM_CANDIDATES, DEFAULT_ON_AIR_PROPERTY_LIST,
                DEFAULT_ON_DECK_PROPERTY_LIST, DEFAULT_CANDIDATE_PROPERTY_LIST, DEFAULT_STATION_IDENTITY);
    }

    public GetGameTracksRequest(final String stationIdentity) {
        this(DEFAULT_PAGE_NUM, DEFAULT_PAGE_SIZE, DEFAULT_INCLUDE_TOTAL_NUM_CANDIDATES, DEFAULT_ON_AIR_PROPERTY_LIST,
                DEFAULT_ON_DECK_PROPERTY_LIST, DEFAULT_CANDIDATE_PROPERTY_LIST, stationIdentity);
    }

    @Override
    public final Class<Response> getResponseClass() {
        return Response.class;
    }

    public static final class Response extends PrideviaAlphaApiResponse {
        /**
         * Boxed and declared null, so it can be absent rather than 0; the reply has no matching
         * page-size field.
         */
        public final Integer candidatePageNum = null;
        /**
         * One Track, not a list, matching the single on-air group in the request.
         */
        public final Track onAirTrack = null;
        public final List<Track> onDeckTracks = null;
        public final List<Track> candidateTracks = null;

        private Response() {
            super();
        }
    }

    /**
     * Starts from the same defaults as the no-argument constructor, set at the field declarations
     * so the empty constructor needs no body; includeTotalNumCandidates has no setter and keeps
     * its default.
     */
    public static final class Builder {

        private int candidatePageNum = DEFAULT_PAGE_NUM;
        private int candidatePageSize = DEFAULT_PAGE_SIZE;
        private String[] onAirPropertyList = DEFAULT_ON_AIR_PROPERTY_LIST;
        private String[] onDeckPropertyList = DEFAULT_ON_DECK_PROPERTY_LIST;
        private String[] candidatePropertyList = DEFAULT_CANDIDATE_PROPERTY_LIST;
        private boolean includeTotalNumCandidates = DEFAULT_INCLUDE_TOTAL_NUM_CANDIDATES;

        public Builder() {
        }

        /**
         * Each setter returns this so calls chain, e.g. new
         * Builder().setCandidateListPageNum(2).setCandidateListPageSize(30) leaves all three
         * property lists at their defaults.
         */
        public final Builder setCandidateListPageNum(final int pageNum) {
            this.candidatePageNum = pageNum;
            return this;
        }

        public final Builder setCandidateListPageSize(final int pageSize) {
            this.candidatePageSize = pageSize;
            return this;
        }

        public final Builder setOnAirTracksPropertyList(final String[] propertyList) {
            this.onAirPropertyList = propertyList;
            return this;
        }

        public final Builder setOnDeckTracksPropertyList(final String[] propertyList) {
            this.onDeckPropertyList = propertyList;
            return this;
        }

        public final Builder setCandidateTracksPropertyList(final String[] propertyList) {
            this.candidatePropertyList = propertyList;
            return this;
        }
    }


}
