/*
 * Request with the resendConfirmation2 action and one user lookup string kept in
 * userNameEmailOrIdentity; its Response takes all its fields from
 * AbstractUserAuthenticationResponse.
 */
package com.pridevia.android.core.api;

public final class ResendConfirmationRequest extends PrideviaAlphaApiRequest<ResendConfirmationRequest.Response> {
    
    private final static String ACTION = "resendConfirmation2";
    
    public final String userNameEmailOrIdentity;
    
    public ResendConfirmationRequest(String userNameOrEmail) {
        super(ACTION);
        this.userNameEmailOrIdentity = userNameOrEmail;
    }
    
    @Override
    public Class<Response> getResponseClass() {
        return ResendConfirmationRequest.Response.class;
    }
    
    public static final class Response extends AbstractUserAuthenticationResponse {}
}
