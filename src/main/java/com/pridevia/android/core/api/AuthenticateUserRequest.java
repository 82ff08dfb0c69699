/*
 * Alpha API sign-in request taking a user name, email or identity plus a password. Both
 * constructors request DEFAULT_REQUEST_PARAMS, and the reply fills the shared authentication
 * response fields.
 */
package com.pridevia.android.core.api;

public final class AuthenticateUserRequest extends PrideviaAlphaApiRequest<AuthenticateUserRequest.Response> {
  private static final String ACTION = "authenticateUser2";
  /**
   * Each name matches a field of AbstractUserAuthenticationResponse.
   */
  private static final String[] DEFAULT_REQUEST_PARAMS = {"userName", "displayName", "email", "stationIdentity",
    "identity", "token", "gender", "birthDate", "facebookUid",
  };
  public final String userNameEmailOrIdentity;
  public final String password;
  public final String[] propertyList;

  /**
   * The protected no-argument form leaves both credentials null but still sets the default
   * property list.
   */
  protected AuthenticateUserRequest() {
    super(ACTION);
    userNameEmailOrIdentity = null;
    password = null;
    propertyList = DEFAULT_REQUEST_PARAMS;
  }

  public AuthenticateUserRequest(String userNameEmailOrIdentity, String password) {
    super(ACTION);
    this.userNameEmailOrIdentity = userNameEmailOrIdentity;
    this.password = password;
    this.propertyList = DEFAULT_REQUEST_PARAMS;
  }

  @Override
  public Class<Response> getResponseClass() {
    return Response.class;
  }

  public static final class Response extends AbstractUserAuthenticationResponse {
  }
}
