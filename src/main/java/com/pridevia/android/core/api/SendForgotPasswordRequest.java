/*
 * Request with the sendForgotPasswordEmail2 action and one user lookup string; its Response
 * declares no fields, so only base reply fields are read.
 */
package com.pridevia.android.core.api;

public class SendForgotPasswordRequest extends PrideviaAlphaApiRequest<SendForgotPasswordRequest.Response> {

    private static final String ACTION = "sendForgotPasswordEmail2";
    
    public final String userNameEmailOrIdentity;
    
    public SendForgotPasswordRequest(String userNameEmailOrIdentity) {
        super(ACTION);
        this.userNameEmailOrIdentity = userNameEmailOrIdentity;
    }
    
    @Override
    public Class<Response> getResponseClass() {
        return Response.class;
    }
    
    public static final class Response extends PrideviaAlphaApiResponse {}
    
}
