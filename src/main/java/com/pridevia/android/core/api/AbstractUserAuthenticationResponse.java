/*
 * Shared response shape for sign-in and account calls. Every field starts null and is filled only
 * by JSON deserialization, so any field the server omits stays null. Each concrete request nests
 * an empty Response subclass of this type.
 */
package com.pridevia.android.core.api;

/**
 * Fields are declared as null and filled in by JSON deserialization.
 */
public abstract class AbstractUserAuthenticationResponse extends PrideviaAlphaApiResponse {
  public final String authenticationToken = null;
  public final String newStyleAuthenticationToken = null;
  public final String userName = null;
  public final String displayName = null;
  public final String email = null;
  public final String stationIdentity = null;

  public final String identity = null;
  public final String token = null;
  public final String gender = null;
  public final String birthDate = null;
  public final String facebookUid = null;

  /**
   * Protected, so only subclasses are instantiated.
   */
  protected AbstractUserAuthenticationResponse() {
  }
}
