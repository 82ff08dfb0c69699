/*
 * Bundles several alpha API requests into one batch call and routes each part of the reply back to
 * its own response type. The constructor wraps every request in a ServiceCall with its service
 * path. It also records, in a static map keyed by path plus action, which response class to
 * expect. When the reply is read, BatchResponseDeserializer rebuilds that key from each element's
 * serviceUri and action fields. A batch must therefore be constructed before its reply is
 * deserialized.
 */
package com.pridevia.android.core.api;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.deser.std.StdDeserializer;
import org.codehaus.jackson.node.ObjectNode;

public class BatchRequest extends PrideviaAlphaApiRequest<BatchRequest.Response> {

  private static final String ACTION = "batch";
  /**
   * Keys have the form service path, slash, action name. The map is shared by all batches; entries
   * are only ever added, and a later put for the same key replaces the class.
   */
  static HashMap<String,Class<? extends PrideviaAlphaApiResponse>> requestPathToResponseClassMap = new HashMap<String, Class<? extends PrideviaAlphaApiResponse>>();
  final public ServiceCall[] serviceCalls;

  public BatchRequest(List<PrideviaAlphaApiRequest<?>> requests) {
    super(ACTION);

    // The array length equals the list size, and index fills it in list order, so the service
    // calls keep the order of the requests.
    this.serviceCalls = new ServiceCall[requests.size()];

    int index = 0;

    for (PrideviaAlphaApiRequest<?> request : requests) {
      String requestPath = PrideviaApiHttpTransport.getServicePathForRequestClass(request.getClass());
      this.serviceCalls[index++] = new ServiceCall(requestPath, request);

      //save the response class for later deserialization of the response
      requestPathToResponseClassMap.put(requestPath + "/" + request.action,request.getResponseClass());
    }
  }

  @Override
  public Class<Response> getResponseClass() {
    return Response.class;
  }

  public static final class Response extends PrideviaAlphaApiResponse {
    /**
     * Each list element goes through BatchResponseDeserializer instead of being bound to the
     * abstract base type.
     */
    @JsonDeserialize(contentUsing = BatchResponseDeserializer.class)
    public final List<PrideviaAlphaApiResponse> serviceCallResponses = null;

    private Response() {
    }
  }

  public static class ServiceCall {
    public final String serviceUri;
    public final PrideviaAlphaApiRequest<?> post;

    public ServiceCall(String serviceUri, PrideviaAlphaApiRequest<?> post) {
      this.serviceUri = serviceUri;
      this.post = post;
    }
  }

  public static class BatchResponseDeserializer extends StdDeserializer<PrideviaAlphaApiResponse> {

    public BatchResponseDeserializer() {
      super(PrideviaAlphaApiResponse.class);
    }

    @Override
    public PrideviaAlphaApiResponse deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
        throws IOException, JsonProcessingException {
      // Reads the element as a tree first, so serviceUri and action can be inspected before the
      // target class is chosen.
      ObjectMapper mapper = (ObjectMapper) jsonParser.getCodec();
      ObjectNode root = (ObjectNode) mapper.readTree(jsonParser);
      Class<? extends PrideviaAlphaApiResponse> responseClass = null;
      JsonNode serviceUrlNode = root.get("serviceUri");
      String serviceUrl = serviceUrlNode.getTextValue();
      String action = root.get("action").getTextValue();

      // Builds the same key as the constructor: for service path p and action addTrackFavorite,
      // the key is p/addTrackFavorite.
      if (serviceUrl != null) {
        responseClass = requestPathToResponseClassMap.get(serviceUrl + "/" + action);
      }

      // Binds the same tree again, this time to the class recorded for that key.
      return mapper.readValue(root, responseClass);
    }
  }
}
