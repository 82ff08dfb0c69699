/*
 * Paged track search bound to a station identity, carrying a keyword, a page number, a page size
 * and the track properties to return. The Response reads a total match count and one page of
 * tracks. The Builder holds the defaults and chained setters for the four search values.
 */
package com.pridevia.android.core.api;

import java.util.List;

public final class SearchTracksRequest extends AbstractStationIdentifiedAlphaApiRequest<SearchTracksRequest.Response>{

    public static final String ACTION = "searchTracks";
    public static final int DEFAULT_PAGE_NUM = 1;
    public static final int DEFAULT_PAGE_SIZE = 15;
    /**
     * Default track properties used when none are set; the Builder keeps a reference to this same
     * array, so writing into it would change the default for every Builder made afterwards.
     */
    public static final String[] DEFAULT_TRACK_PROPERTY_LIST =
            new String[] { "title", "artist", "artistUrlName", "score", "vote", "rocketerClient", "rocketerIdentity",
                            "rocketed", "featured", "rocketable", "bombable", "imageSizeThreeUrl",
                            "imageSizeFourUrl", "userGender", "totalNumPlays", "lastPlayTime",
                            "favorited", "favoriteable", "dedicatable", "dedicated", "dedicatedFromMe",
                            "isNewInCatalog", "inCurrentCatalog", "blocked", "amazonBuyLink", "amazonBuyPrice",
                            "itunesBuyLink", "itunesBuyPrice", "imageSizeSevenUrl","rocketAgeInSeconds","rocketLifeRemainingSeconds" };

    public final String keyword;
    public final int pageNum;
    public final int pageSize;
    public final String[] propertyList;

    /**
     * Stores values as given, with no range checks; propertyList is kept by reference.
     */
    public SearchTracksRequest(String keyword, int pageNum, int pageSize, String[] propertyList, String stationIdentity) {
        super(ACTION, stationIdentity);
        this.keyword = keyword;
        this.pageNum = pageNum;
        this.pageSize = pageSize;
        this.propertyList = propertyList;
    }

    @Override
    public final Class<Response> getResponseClass() {
        return Response.class;
    }

    public static final class Response extends PrideviaAlphaApiResponse {
        /**
         * Integer rather than int, so a reply without a count leaves null instead of zero.
         */
        public final Integer totalNumMatches = null;
        public final List<Track> tracks = null;

        private Response() {}
    }

    public static final class Builder {

        private int pageNum;
        private int pageSize;
        private String keyword;
        private String[] propertyList;

        /**
         * Defaults: page 1, 15 per page and the full default property list; keyword stays null
         * until it is set.
         */
        public Builder() {
            this.pageNum = DEFAULT_PAGE_NUM;
            this.pageSize = DEFAULT_PAGE_SIZE;
            this.keyword = null;
            this.propertyList = DEFAULT_TRACK_PROPERTY_LIST;
        }

        /**
         * Setters return this for chaining and accept any value, including zero or negative page
         * numbers.
         */
        public final Builder setPageNum(int pageNum) {
            this.pageNum = pageNum;
            return this;
        }

        public final Builder setPageSize(int pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        public final Builder setKeyword(String keyword){
            this.keyword = keyword;
            return this;
        }

        public final Builder setPropertyList(String[] propertyList){
            this.propertyList = propertyList;
            return this;
        }
    }
}
