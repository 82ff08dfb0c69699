/*
 * User-property update carrying one text value in aboutMe; its Response has a single
 * authenticationToken field, left null when the reply lacks it.
 */
package com.pridevia.android.core.api;

public class SetAboutMeRequest extends AbstractSetUserPropertiesRequest<SetAboutMeRequest.Response> {

    public final String aboutMe;
    
    public SetAboutMeRequest(String aboutMe) {
        this.aboutMe = aboutMe;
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
