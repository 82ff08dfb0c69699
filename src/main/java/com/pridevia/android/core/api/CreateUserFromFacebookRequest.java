/*
 * Request that creates a user from a Facebook uid and access token. The reply is read into the
 * shared authentication response fields.
 */
package com.pridevia.android.core.api;

public final class CreateUserFromFacebookRequest extends PrideviaAlphaApiRequest<CreateUserFromFacebookRequest.Response> {
  private static final String ACTION = "createUserFromFacebook";

  /**
   * Facebook user identity.
   */
  public final String facebookUid;

  /**
   * Facebook access token for the Pridevia user.
   */
  public final String facebookAccessToken;

  public CreateUserFromFacebookRequest(String facebookUid, String facebookAccessToken) {
    super(ACTION);
    this.facebookUid = facebookUid;
    this.facebookAccessToken = facebookAccessToken;
  }

  @Override
  public Class<Response> getResponseClass() {
    return Response.class;
  }

  public static final class Response extends AbstractUserAuthenticationResponse {
  }
}
