/*
 * Renegade API request asking the ui-manager service of the pridevia:ui namespace for an asset's
 * base URL. The asset id is wrapped in Parameters and serialized under the asset-id key. The
 * reply's data block is read into ResponseData, whose base-url key fills baseUrl.
 */
package com.pridevia.android.core.api;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

public class AssetRootRequest extends PrideviaRenegadeApiRequest<AssetRootRequest.Response, AssetRootRequest.Parameters> {
  public AssetRootRequest(String assetId) {
    super("pridevia:ui", "ui-manager", "get-asset-root", null, new Parameters(assetId));
  }

  @Override
  public Class<Response> getResponseClass() {
    return Response.class;
  }

  public static final class Parameters {
    @JsonProperty("asset-id")
    public final String assetId;

    Parameters(String assetId) {
      this.assetId = assetId;
    }
  }

  public static final class Response extends PrideviaRenegadeApiResponse<ResponseData, Map<String, String>> {

  }

  public static final class ResponseData {
    @JsonProperty("base-url")
    public final String baseUrl = null;

    /**
     * Private, so ResponseData is created only by deserialization.
     */
    private ResponseData() {
    }
  }
}
