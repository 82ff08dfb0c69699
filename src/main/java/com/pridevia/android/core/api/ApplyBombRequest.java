/*
 * Request that applies a bomb to a track, optionally on a named station. The reply is read as a
 * PowerupApplyResponse subtype.
 */
package com.pridevia.android.core.api;

public final class ApplyBombRequest extends AbstractStationIdentifiedAlphaApiRequest<ApplyBombRequest.Response> {
  private static final String ACTION = "applyBomb";
  public final String track;

  public ApplyBombRequest(String trackIdentity) {
    // Without a station argument, the null DEFAULT_STATION_IDENTITY is used.
    this(trackIdentity, DEFAULT_STATION_IDENTITY);
  }

  public ApplyBombRequest(String trackIdentity, String stationIdentity) {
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
