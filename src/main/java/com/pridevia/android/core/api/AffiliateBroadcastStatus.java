/*
 * Per-affiliate entry in a broadcast-status reply, mapping hyphenated JSON keys onto Java fields.
 */
package com.pridevia.android.core.api;

import org.codehaus.jackson.annotate.JsonProperty;

public class AffiliateBroadcastStatus {
  @JsonProperty("affiliate-name")
  public final String affiliateName = null;

  @JsonProperty("is-broadcasting")
  public final boolean isBroadcasting;

  public AffiliateBroadcastStatus() {
    // The final field needs a value; false stays until deserialization overwrites it.
    this.isBroadcasting = false;
  }
}
