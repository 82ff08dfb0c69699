/*
 * Renegade API request that exchanges a login and password for an auth token from
 * identity-service. The Credentials object is the payload. The reply's data block is read into
 * AuthData, whose auth-token key fills authToken.
 */
package com.pridevia.android.core.api;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

public final class AuthenticateUserRenegadeRequest extends PrideviaRenegadeApiRequest<AuthenticateUserRenegadeRequest.Response, AuthenticateUserRenegadeRequest.Credentials> {

  public AuthenticateUserRenegadeRequest(String login, String password) {
    super("pridevia:identity", "identity-service", "get-user-authentication", null, new Credentials(login, password));
  }

  @Override
  public Class<Response> getResponseClass() {
    return Response.class;
  }

  public static final class Response extends PrideviaRenegadeApiResponse<AuthData, Map<String, String>> {

  }

  public static final class AuthData {
    @JsonProperty("auth-token")
    public final String authToken = null;
  }

  public static class Credentials {
    public final String login;
    public final String password;

    /**
     * Private, so credentials are built only through the outer request's constructor.
     */
    private Credentials(String login, String password) {
      this.login = login;
      this.password = password;
    }
  }
};
