/*
 * Genre reference built only by JSON deserialization; both fields start null.
 */
package com.pridevia.android.core.api;

public final class Genre {
  public final String name = null;
  public final String urlName = null;

  private Genre() {
  }
}
