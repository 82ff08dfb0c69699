package com.pridevia.android.core.api;

/**
 * Connects a Facebook account using the Facebook user identity (uid) and access token.
 */
public final class ConnectFacebookAccountRequest extends PrideviaAlphaApiRequest<ConnectFacebookAccountRequest.Response> {
  private static final String ACTION = "connectFacebookAccount";

  /**
   * Facebook user identity.
   */
  public final String facebookUid;

  /**
   * Facebook access token for the Pridevia user.
   */
  public final String facebookAccessToken;

  /**
   * Both values are stored as given. Nothing here checks them for null.
   */
  public ConnectFacebookAccountRequest(String facebookUid, String facebookAccessToken) {
    super(ACTION);
    this.facebookUid = facebookUid;
    this.facebookAccessToken = facebookAccessToken;
  }

  @Override
  public Class<Response> getResponseClass() {
    return Response.class;
  }

  /**
   * Returns the same user fields as the authentication requests. Any field the server omits is
   * null.
   */
  public static final class Response extends AbstractUserAuthenticationResponse {
  }
}
