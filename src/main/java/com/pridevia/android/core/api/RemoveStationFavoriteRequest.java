/*
 * Request with the removeStationFavorite action and a station identity; its Response declares no
 * fields, so only base reply fields are read.
 */
package com.pridevia.android.core.api;

public final class RemoveStationFavoriteRequest extends AbstractStationIdentifiedAlphaApiRequest<RemoveStationFavoriteRequest.Response> {

    private static final String ACTION = "removeStationFavorite";
    
    public RemoveStationFavoriteRequest(String stationIdentity) {
        super(ACTION, stationIdentity);
    }
    
    @Override
    public Class<RemoveStationFavoriteRequest.Response> getResponseClass() {
        return RemoveStationFavoriteRequest.Response.class;
    }
    
    public static final class Response extends PrideviaAlphaApiResponse {}
    
}
