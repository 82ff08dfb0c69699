/*
 * Request that applies a rocket to a track, optionally on a named station. The reply is read as a
 * PowerupApplyResponse subtype.
 */
package com.pridevia.android.core.api;

public final class ApplyRocketRequest extends AbstractStationIdentifiedAlphaApiRequest<ApplyRocketRequest.Response> {
  private static final String ACTION = "applyRocket";
  public final String track;

  public ApplyRocketRequest(String trackIdentity) {
    // Without a station argument, the null DEFAULT_STATION_IDENTITY is used.
    this(trackIdentity, DEFAULT_STATION_IDENTITY);
  }

  public ApplyRocketRequest(String trackIdentity, String stationIdentity) {
    super(ACTION, stationIdentity);
    this.track = trackIdentity;
  }

  @Override
  public Class<Response> getResponseClass() {
    return Response.class;
  }

  public static final class Response extends PowerupApplyResponse {

  }
};
