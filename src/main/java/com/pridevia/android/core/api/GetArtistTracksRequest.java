/*
 * Request for one artist's tracks on a station, naming the artist by URL name and listing the
 * track properties to return. The constructor always sorts by title ascending, and the reply's
 * tracks list is filled by deserialization. Builder holds chained setters for the URL name, sort
 * and property list, starting from the default property list.
 */
package com.pridevia.android.core.api;

import java.util.List;

public final class GetArtistTracksRequest extends AbstractStationIdentifiedAlphaApiRequest<GetArtistTracksRequest.Response> {
  public static final String ACTION = "getArtistTracks";
  public static final String DEFAULT_SORT_BY = "byTitleAscending";
  public final String sortAlbumBy;
  public final String urlName;
  public final String[] propertyList;
  /**
   * Same names in the same order as the candidate-tracks default, plus album at the end.
   */
  public static final String[] DEFAULT_TRACK_PROPERTY_LIST = {"title", "artist", "artistUrlName",
    "score", "vote", "rocketerClient", "rocketerIdentity", "rocketed", "featured", "rocketable", "bombable",
    "imageSizeThreeUrl", "imageSizeFourUrl", "userGender", "totalNumPlays", "lastPlayTime", "favorited",
    "favoriteable", "dedicatable", "dedicated", "dedicatedFromMe", "isNewInCatalog", "inCurrentCatalog",
    "blocked", "amazonBuyLink", "amazonBuyPrice", "itunesBuyLink", "itunesBuyPrice",
    "imageSizeSevenUrl", "rocketAgeInSeconds", "rocketLifeRemainingSeconds", "album"};

  public GetArtistTracksRequest(String urlName, String[] propertyList, String stationIdentity) {
    super(ACTION, stationIdentity);
    // Always DEFAULT_SORT_BY, because the constructor takes no sort argument.
    this.sortAlbumBy = DEFAULT_SORT_BY;
    this.urlName = urlName;
    this.propertyList = propertyList;
  }

  @Override
  public final Class<Response> getResponseClass() {
    return Response.class;
  }

  public static final class Response extends PrideviaAlphaApiResponse {
    /**
     * Stays null unless the reply supplies tracks.
     */
    public final List<Track> tracks = null;

    private Response() {
    }
  }

  public static final class Builder {
    /**
     * Both urlName and sortBy start null, while propertyList starts at the default list.
     */
    private String urlName = null;
    private String sortBy = null;
    private String[] propertyList = DEFAULT_TRACK_PROPERTY_LIST;

    /**
     * Each setter returns this, so calls chain, as in new Builder().setUrlName(u).setSortBy(s).
     */
    public final Builder setUrlName(String urlName) {
      this.urlName = urlName;
      return this;
    }

    public final Builder setSortBy(String sortBy) {
      this.sortBy = sortBy;
      return this;
    }

    public final Builder setPropertyList(String[] propertyList) {
      this.propertyList = propertyList;
      return this;
    }
  }
}
