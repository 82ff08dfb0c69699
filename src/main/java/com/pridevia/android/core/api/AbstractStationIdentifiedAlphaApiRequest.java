/*
 * Base for alpha API requests that carry a station identity along with the action name. Subclasses
 * either pass a station explicitly or fall back to the null default.
 */
package com.pridevia.android.core.api;

abstract class AbstractStationIdentifiedAlphaApiRequest<T extends PrideviaAlphaApiResponse>
    extends PrideviaAlphaApiRequest<T> {
  /**
   * The identity of the station.
   */
  public static final String DEFAULT_STATION_IDENTITY = null;
  public final String stationIdentity;

  protected AbstractStationIdentifiedAlphaApiRequest(String action,
                                                     String stationIdentity) {
    super(action);
    this.stationIdentity = stationIdentity;
  }

  protected AbstractStationIdentifiedAlphaApiRequest(String action) {
    // Delegates with DEFAULT_STATION_IDENTITY, so stationIdentity is left null.
    this(action, DEFAULT_STATION_IDENTITY);
  }
}
