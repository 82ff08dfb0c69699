/*
 * Request for one page of candidate tracks on a station, naming the properties to return for each
 * track. The constructor takes the page number, page size and property list, and always sets
 * includeTotalNumCandidates to true. The reply carries the total count and that page of tracks.
 * Builder holds chained setters starting from page 1, 15 tracks per page and
 * DEFAULT_TRACK_PROPERTY_LIST.
 */
package com.pridevia.android.core.api;

import java.util.List;

public final class GetCandidateTracksRequest extends AbstractStationIdentifiedAlphaApiRequest<GetCandidateTracksRequest.Response> {
  public static final String ACTION = "getCandidateTracks";
  public final int pageNum;
  public final int pageSize;
  public final String[] propertyList;
  public final boolean includeTotalNumCandidates ;
  /**
   * Default first page; the Builder starts with page 1 and 15 tracks per page.
   */
  public static final int DEFAULT_PAGE_NUM = 1;
  public static final int DEFAULT_PAGE_SIZE = 15;
  public static final String[] DEFAULT_TRACK_PROPERTY_LIST = {"title", "artist", "artistUrlName",
    "score", "vote", "rocketerClient", "rocketerIdentity", "rocketed", "featured", "rocketable", "bombable",
    "imageSizeThreeUrl", "imageSizeFourUrl", "userGender", "totalNumPlays", "lastPlayTime", "favorited",
    "favoriteable", "dedicatable", "dedicated", "dedicatedFromMe", "isNewInCatalog", "inCurrentCatalog",
    "blocked", "amazonBuyLink", "amazonBuyPrice", "itunesBuyLink", "itunesBuyPrice",
    "imageSizeSevenUrl", "rocketAgeInSeconds", "rocketLifeRemainingSeconds" };

  public GetCandidateTracksRequest(int pageNum, int pageSize, String[] propertyList, String stationIdentity) {
    super(ACTION, stationIdentity);
    this.pageNum = pageNum;
    this.pageSize = pageSize;
    this.propertyList = propertyList;
    // No constructor argument controls this flag, so every request built here asks for the total
    // count.
    includeTotalNumCandidates = true;
  }

  @Override
  public final Class<Response> getResponseClass() {
    return Response.class;
  }

  public static final class Response extends PrideviaAlphaApiResponse {
    /**
     * Integer rather than int, so it stays null when the reply omits the count.
     */
    public final Integer totalNumCandidates = null ;
    public final List<Track> candidateTracks;

    private Response() {
      // Null until deserialization fills it from the candidateTracks key.
      this.candidateTracks = null;
    }
  }

  public static final class Builder {
    private int pageNum = DEFAULT_PAGE_NUM;
    private int pageSize = DEFAULT_PAGE_SIZE;
    private String[] propertyList = DEFAULT_TRACK_PROPERTY_LIST;
    /**
     * Starts true, the same value the request constructor always uses.
     */
    private boolean includeTotalNumCandidates = true;

    /**
     * Each setter stores its value and returns this, so calls chain, as in new
     * Builder().setPageNum(2).setPageSize(30).
     */
    public final Builder setPageNum(int pageNum) {
      this.pageNum = pageNum;
      return this ;
    }

    public final Builder setPageSize(int pageSize) {
      this.pageSize = pageSize;
      return this ;
    }

    public final Builder setIncludeTotalNumCandidates(boolean includeTotalNumCandidates) {
      this.includeTotalNumCandidates = includeTotalNumCandidates;
      return this ;
    }

    public final Builder setPropertyList(String[] propertyList) {
      this.propertyList = propertyList;
      return this ;
    }
  }
}
