/*
 * Request that creates an account from a user name, email, password and gender. The reply fills
 * the shared authentication response fields.
 */
package com.pridevia.android.core.api;

import com.pridevia.android.core.PrideviaUserProperties;

public final class CreateUserAccountRequest extends PrideviaAlphaApiRequest<CreateUserAccountRequest.Response> {
  private static final String ACTION = "createUserAccount2";
  public final String userName;
  public final String email;
  public final String password;
  public final String passwordAgain;
  public final PrideviaUserProperties.Gender gender;

  /**
   * The protected no-argument form leaves every field null.
   */
  protected CreateUserAccountRequest() {
    super(ACTION);
    userName = null;
    email = null;
    password = null;
    passwordAgain = null;
    gender = null;
  }

  public CreateUserAccountRequest(String userName, String email, String password, PrideviaUserProperties.Gender gender) {
    super(ACTION);
    this.userName = userName;
    this.email = email;
    this.password = password;
    // Set from the same argument, so the confirmation field always equals password.
    this.passwordAgain = password;
    this.gender = gender;
  }

  @Override
  public Class<Response> getResponseClass() {
    return Response.class;
  }

  public static final class Response extends AbstractUserAuthenticationResponse {
  }
}
