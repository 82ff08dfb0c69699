/*
 * Renegade API request asking broadcast-status-service in the pridevia:scheduling namespace
 * whether the named affiliates are broadcasting. The names are sent under the affiliate-list key.
 * The reply's data block is read as an array of AffiliateBroadcastStatus.
 */
package com.pridevia.android.core.api;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

public final class GetBroadcastStatusRequest
    extends PrideviaRenegadeApiRequest<GetBroadcastStatusRequest.Response,
      GetBroadcastStatusRequest.Affiliates> {

  public GetBroadcastStatusRequest(String[] affiliateList) {
    super("pridevia:scheduling", "broadcast-status-service", "get-broadcast-status", null,
      new Affiliates(affiliateList));
  }

  @Override
  public Class<GetBroadcastStatusRequest.Response> getResponseClass() {
    return GetBroadcastStatusRequest.Response.class;
  }

  public static final class Response extends
    PrideviaRenegadeApiResponse<AffiliateBroadcastStatus[], Map<String, String>> {

  }

  /**
   * Package-private wrapper whose only job is to put the names under the hyphenated key.
   */
  static final class Affiliates {
    @JsonProperty("affiliate-list")
    public final String[] affiliateList;

    Affiliates(String[] affiliateList) {
      // The array is stored as given, not copied.
      this.affiliateList = affiliateList;
    }
  }
}
