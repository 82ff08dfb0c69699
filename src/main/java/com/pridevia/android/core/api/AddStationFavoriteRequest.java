/*
 * Request that favorites a station, naming it by identity. The reply is read into an empty
 * Response subtype that carries only the base response fields.
 */
package com.pridevia.android.core.api;

public final class AddStationFavoriteRequest extends AbstractStationIdentifiedAlphaApiRequest<AddStationFavoriteRequest.Response> {
  private static final String ACTION = "addStationFavorite";

  public AddStationFavoriteRequest(String stationIdentity) {
    super(ACTION, stationIdentity);
  }

  @Override
  public Class<Response> getResponseClass() {
    return Response.class;
  }

  public static final class Response  extends PrideviaAlphaApiResponse {
  }
}
