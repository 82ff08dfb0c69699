/*
 * Paged artist search bound to a station identity, carrying a keyword, a page number, a page size
 * and the artist properties to return. The Response reads a total match count and one page of
 * artists. The Builder holds the defaults and chained setters for the four search values.
 */
package com.pridevia.android.core.api;

import java.util.List;

public final class SearchArtistsRequest extends AbstractStationIdentifiedAlphaApiRequest<SearchArtistsRequest.Response> {

    public static final String ACTION = "searchArtists";
    public static final int DEFAULT_PAGE_NUM = 1;
    public static final int DEFAULT_PAGE_SIZE = 15;
    /**
     * The Builder keeps a reference to this same array, so writing into it would change the
     * default for every Builder made afterwards.
     */
    public static final String[] DEFAULT_ARTIST_PROPERTY_LIST = 
        new String[] { "name", "urlName" };

    public final String keyword;
    public final int pageNum;
    public final int pageSize;
    public final String[] propertyList;
    
    /**
     * Stores values as given, with no range checks; propertyList is kept by reference.
     */
    public SearchArtistsRequest(String keyword, int pageNum, int pageSize, String[] propertyList, String stationIdentity) {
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
         * Integer rather than int, so a reply without a count leaves null instead of a misleading
         * zero.
         */
        public final Integer totalNumMatches = null;
        public final List<Artist> artists = null;

        private Response() {}
    }

    public static final class Builder {

        private int pageNum;
        private int pageSize;
        private String keyword;
        private String[] propertyList;
        
        /**
         * Defaults: page 1, 15 per page, name and urlName; keyword stays null until it is set.
         */
        public Builder() {
            this.pageNum = DEFAULT_PAGE_NUM;
            this.pageSize = DEFAULT_PAGE_SIZE;
            this.keyword = null;
            this.propertyList = DEFAULT_ARTIST_PROPERTY_LIST;
        }
        
        /**
         * Setters return this for chaining and accept any value, including zero or negative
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
