/*
 * User-property update carrying a station identity; its Response has a single authenticationToken
 * field, left null when the reply lacks it. The constructor passes nothing to the base class.
 */
package com.pridevia.android.core.api;

public class SetCurrentStationRequest extends AbstractSetUserPropertiesRequest<SetCurrentStationRequest.Response> {

    public final String stationIdentity;
    
    public SetCurrentStationRequest(String stationIdentity) {
        this.stationIdentity = stationIdentity;
    }

    @Override
    public Class<Response> getResponseClass() {
        return Response.class;
    }

    public static final class Response extends PrideviaAlphaApiResponse {
        
        public final String authenticationToken = null;
        
        Response() {}
    }
}
