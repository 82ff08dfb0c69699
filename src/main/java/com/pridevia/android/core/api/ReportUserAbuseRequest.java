/*
 * Request with the reportUserAbuse action, a user identity and free report text; its Response
 * declares no fields, so only base reply fields are read.
 */
package com.pridevia.android.core.api;

public class ReportUserAbuseRequest extends PrideviaAlphaApiRequest<ReportUserAbuseRequest.Response> {

    private static final String ACTION = "reportUserAbuse";
    
    public final String userIdentity;
    public final String reportText;
    
    public ReportUserAbuseRequest(String userIdentity, String reportText) {
        super(ACTION);
        this.userIdentity = userIdentity;
        this.reportText = reportText;
    }
    
    @Override
    public Class<Response> getResponseClass() {
        return Response.class;
    }
    
    public static final class Response extends PrideviaAlphaApiResponse {}
    
}
