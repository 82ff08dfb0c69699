/*
 * Request for the tracks currently on air, optionally for one station, naming the properties
 * wanted for each track. Both shorter constructors fall back to DEFAULT_PROPERTY_LIST, and the
 * no-argument one also uses the null default station. The reply's stations array is read into
 * StationOnAirTrackData entries.
 */
package com.pridevia.android.core.api;

import org.codehaus.jackson.annotate.JsonProperty;

public final class GetAllOnAirTracksRequest extends AbstractStationIdentifiedAlphaApiRequest<GetAllOnAirTracksRequest.Response> {
  private static final String ACTION = "getAllOnAirTracks";
  private static final String[] DEFAULT_PROPERTY_LIST = {"title", "artist", "imageSizeFourUrl"};
  public final String[] propertyList;

  public GetAllOnAirTracksRequest() {
    this(DEFAULT_PROPERTY_LIST, DEFAULT_STATION_IDENTITY);
  }

  public GetAllOnAirTracksRequest(String stationIdentity) {
    this(DEFAULT_PROPERTY_LIST, stationIdentity);
  }

  public GetAllOnAirTracksRequest(String[] propertyList, String stationIdentity) {
    super(ACTION, stationIdentity);
    // The array is stored as given, not copied.
    this.propertyList = propertyList;
  }

  @Override
  public Class<Response> getResponseClass() {
    return Response.class;
  }

  public static final class Response extends PrideviaAlphaApiResponse {
    /**
     * A shared zero-length array, so stationOnAirTrackData starts empty rather than null if the
     * reply has no stations key.
     */
    private static final StationOnAirTrackData[] EMPTY_STATION_ARRAY = new StationOnAirTrackData[0];

    @JsonProperty("stations")
    public final StationOnAirTrackData[] stationOnAirTrackData = EMPTY_STATION_ARRAY;

    private Response() {
    }
  }
}
