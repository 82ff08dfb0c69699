/*
 * Request with the removeTrackFavorite action, keeping the track identity in the public field
 * track; its Response declares no fields, so only base reply fields are read.
 */
package com.pridevia.android.core.api;

public final class RemoveTrackFavoriteRequest extends PrideviaAlphaApiRequest<RemoveTrackFavoriteRequest.Response> {

    private static final String ACTION = "removeTrackFavorite";
    
    public final String track;
    
    public RemoveTrackFavoriteRequest(String trackIdentity) {
        super(ACTION);
        this.track = trackIdentity;
    }
    
    @Override
    public Class<RemoveTrackFavoriteRequest.Response> getResponseClass() {
        return RemoveTrackFavoriteRequest.Response.class;
    }
    
    public static final class Response extends PrideviaAlphaApiResponse {}
    
}
