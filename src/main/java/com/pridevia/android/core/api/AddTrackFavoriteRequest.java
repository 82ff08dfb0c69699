/*
 * Request that favorites a track, sending its identity in the track field. The reply is read into
 * an empty Response subtype.
 */
package com.pridevia.android.core.api;

public final class AddTrackFavoriteRequest extends PrideviaAlphaApiRequest<AddTrackFavoriteRequest.Response> {
  private static final String ACTION = "addTrackFavorite";
  /**
   * Holds the identity passed to the constructor.
   */
  public final String track;

  public AddTrackFavoriteRequest(String trackIdentity) {
    super(ACTION);
    this.track = trackIdentity;
  }

  @Override
  public Class<Response> getResponseClass() {
    return Response.class;
  }

  public static final class Response extends PrideviaAlphaApiResponse {

  }
};
