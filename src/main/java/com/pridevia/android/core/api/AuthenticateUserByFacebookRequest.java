/*
 * Request that signs a user in with a Facebook uid and access token, naming the user properties it
 * wants back. The three-argument constructor supplies the default property list, and the reply
 * fills the shared authentication response fields.
 */
package com.pridevia.android.core.api;

/**
 * Uses Facebook user identity (uid) and access token to fetch details of the Pridevia user.
 */
public final class AuthenticateUserByFacebookRequest extends PrideviaAlphaApiRequest<AuthenticateUserByFacebookRequest.Response> {
  private static final String ACTION = "authenticateUserByFacebookCredentials";
  /**
   * Each name matches a field of AbstractUserAuthenticationResponse, so the default asks for every
   * one of those fields except the two token fields that come first there.
   */
  private static final String[] DEFAULT_REQUEST_PARAMS = {"userName", "displayName", "email", "stationIdentity", "identity", "token", "gender", "birthDate", "facebookUid"};

  /**
   * Facebook user identity.
   */
  public final String facebookUid;

  /**
   * Facebook access token for the Pridevia user.
   */
  public final String facebookAccessToken;
  public final boolean autoReconnect;

  public final String[] propertyList;

  public AuthenticateUserByFacebookRequest(String facebookUid, String facebookAccessToken, boolean autoReconnect) {
    this(facebookUid, facebookAccessToken, autoReconnect, DEFAULT_REQUEST_PARAMS);
  }

  public AuthenticateUserByFacebookRequest(String facebookUid, String facebookAccessToken, boolean autoReconnect, String[] userPropertyList) {
    super(ACTION);
    this.facebookUid = facebookUid;
    this.facebookAccessToken = facebookAccessToken;
    this.autoReconnect = autoReconnect;
    // The array is stored as given, not copied, so later changes the caller makes to it show up in
    // this request.
    this.propertyList = userPropertyList;
  }

  @Override
  public Class<Response> getResponseClass() {
    return Response.class;
  }

  public static final class Response extends AbstractUserAuthenticationResponse {
  }
}
